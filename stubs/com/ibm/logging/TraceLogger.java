/*
 * Stand-in: small working replacement for the third-party trace toolkit com.ibm.logging, which no
 * registry serves. Only the members STM calls are here.
 */
package com.ibm.logging;

/**
 * A named logger for trace records.
 */
public class TraceLogger extends Logger {

    public TraceLogger(String name, String description) {
    }
}
