/*
 * Stand-in for the endpoint agent and management server that host STM (not rebuilt here): a
 * plain replacement that lets the project's code run.
 */
package com.syrerio.xtela.core.objectmodel.stm;

import com.syrerio.xtela.core.objectmodel.kernel.DBSyncException;

/**
 * The constraints of one request of a task's transaction.
 */
public class StmTransConstraints {

    private String uuid;
    private String stmTaskConstrId;
    private int transIndex;
    private String[] searchStringAffirmList;
    private String[] searchStringViolateList;
    private String[] responseCodeList;
    private long roundTripTimeConstraint;
    private long serviceTimeConstraint;

    public StmTransConstraints(String uuid, String stmTaskConstrId, int transIndex, String[] searchStringAffirmList,
            String[] searchStringViolateList, String[] responseCodeList, long roundTripTimeConstraint, long serviceTimeConstraint) {
        this.uuid = uuid;
        this.stmTaskConstrId = stmTaskConstrId;
        this.transIndex = transIndex;
        this.searchStringAffirmList = searchStringAffirmList;
        this.searchStringViolateList = searchStringViolateList;
        this.responseCodeList = responseCodeList;
        this.roundTripTimeConstraint = roundTripTimeConstraint;
        this.serviceTimeConstraint = serviceTimeConstraint;
    }

    /**
     * @return the constraints of request index of the given task constraints, or null if it has none
     * @throws DBSyncException if the object model holds no such task constraints
     */
    public static StmTransConstraints readByIndex(String stmTaskConstrId, int index) throws DBSyncException {
        StmTaskConstraints taskConstraints = (StmTaskConstraints) StmTaskConstraints.objectModel.get(stmTaskConstrId);
        if (taskConstraints == null) {
            throw new DBSyncException("No task constraints " + stmTaskConstrId + " in the object model");
        }
        if (index < 0 || index >= taskConstraints.getTransConstraints().size()) {
            return null;
        }
        return (StmTransConstraints) taskConstraints.getTransConstraints().elementAt(index);
    }

    public String getUUID() {
        return uuid;
    }

    public String getStmTaskConstrId() {
        return stmTaskConstrId;
    }

    public int getTransIndex() {
        return transIndex;
    }

    public String[] getSearchStringAffirmList() {
        return searchStringAffirmList;
    }

    public String[] getSearchStringViolateList() {
        return searchStringViolateList;
    }

    public String[] getResponseCodeList() {
        return responseCodeList;
    }

    public long getRoundTripTimeConstraint() {
        return roundTripTimeConstraint;
    }

    public long getServiceTimeConstraint() {
        return serviceTimeConstraint;
    }
}
