/*
 * Stand-in: small working replacement for the third-party trace toolkit com.ibm.logging, which no
 * registry serves. Only the members STM calls are here.
 */
package com.ibm.logging;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The handlers a logger writes its records to.
 */
public class LoggerCfg extends Gate {

    protected Vector handlers = new Vector();

    public void addHandler(FileHandler handler) {
        handlers.addElement(handler);
    }

    public Enumeration getHandlers() {
        return handlers.elements();
    }
}
