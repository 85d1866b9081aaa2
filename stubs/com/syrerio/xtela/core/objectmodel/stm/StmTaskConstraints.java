/*
 * Stand-in for the endpoint agent and management server that host STM (not rebuilt here): a
 * plain replacement that lets the project's code run.
 */
package com.syrerio.xtela.core.objectmodel.stm;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The overall constraints of a task and its per-request constraints. Each one created is kept in
 * the object model under its UUID, where StmTransConstraints.readByIndex finds it.
 */
public class StmTaskConstraints {

    static Hashtable objectModel = new Hashtable();

    private String uuid;
    private long roundTripTimeConstraint;
    private long serviceTimeConstraint;
    private Vector transConstraints;

    public StmTaskConstraints(String uuid, long roundTripTimeConstraint, long serviceTimeConstraint, Vector transConstraints) {
        this.uuid = uuid;
        this.roundTripTimeConstraint = roundTripTimeConstraint;
        this.serviceTimeConstraint = serviceTimeConstraint;
        this.transConstraints = transConstraints;
        objectModel.put(uuid, this);
    }

    public String getUUID() {
        return uuid;
    }

    public long getRoundTripTimeConstraint() {
        return roundTripTimeConstraint;
    }

    public long getServiceTimeConstraint() {
        return serviceTimeConstraint;
    }

    public Vector getTransConstraints() {
        return transConstraints;
    }
}
