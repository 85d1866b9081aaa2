/*
 * Stand-in: small working replacement for the third-party trace toolkit com.ibm.logging, which no
 * registry serves. Only the members STM calls are here.
 */
package com.ibm.logging;

import java.util.Enumeration;

/**
 * Writes trace records to its handlers; each call takes the record type mask first. Nothing is
 * written while isLogging is false.
 */
public class Logger extends LoggerCfg {

    public void text(long type, String className, String methodName, String message) {
        log(type, className, methodName, message, null);
    }

    public void text(long type, String className, String methodName, String message, Object parameter) {
        log(type, className, methodName, message + " " + parameter, null);
    }

    public void exception(long type, String className, String methodName, Throwable throwable) {
        log(type, className, methodName, "Exception => " + throwable, throwable);
    }

    public void entry(long type, String className, String methodName) {
        log(type, className, methodName, "Entry", null);
    }

    public void exit(long type, String className, String methodName) {
        log(type, className, methodName, "Exit", null);
    }

    private void log(long type, String className, String methodName, String message, Throwable throwable) {
        if (!isLogging) {
            return;
        }
        Enumeration e = getHandlers();
        while (e.hasMoreElements()) {
            ((FileHandler) e.nextElement()).write(type, className + "." + methodName + ": " + message, throwable);
        }
    }
}
