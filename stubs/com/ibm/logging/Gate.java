/*
 * Stand-in: small working replacement for the third-party trace toolkit com.ibm.logging, which no
 * registry serves. Only the members STM calls are here.
 */
package com.ibm.logging;

/**
 * Holds the switch that callers test before building a trace message.
 */
public class Gate {

    public boolean isLogging = false;
}
