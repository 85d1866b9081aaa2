/*
 * Stand-in for the endpoint agent and management server that host STM (not rebuilt here): a
 * plain replacement that lets the project's code run.
 */
package com.syrerio.xtela.core.objectmodel.kernel;

/**
 * Thrown when the object model can not be read.
 */
public class DBSyncException extends Exception {

    public DBSyncException(String message) {
        super(message);
    }
}
