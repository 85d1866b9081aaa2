/*
 * Stand-in for the endpoint agent and management server that host STM (not rebuilt here): a
 * plain replacement that lets the project's code run.
 */
package com.syrerio.xtela.core.objectmodel.stm;

/**
 * A task of the object model as the endpoint scheduler hands it over. The task ID and the UUID
 * are both the context name the task was created with.
 */
public abstract class StmAbstractTask {

    private String contextName;
    private String name;
    private String endPointID;
    private StmTaskParameters parameters;
    private StmTaskConstraints taskConstraints;
    private String taskSchedule;

    public StmAbstractTask(String contextName) {
        this.contextName = contextName;
    }

    public String getTaskID() {
        return contextName;
    }

    public String getUUID() {
        return contextName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEndPointID() {
        return endPointID;
    }

    public void setEndPointID(String endPointID) {
        this.endPointID = endPointID;
    }

    public Object getParameters() {
        return parameters;
    }

    public void setParameters(StmTaskParameters parameters) {
        this.parameters = parameters;
    }

    public String getTaskParametersID() {
        return parameters.getUUID();
    }

    public Object getTaskConstraints() {
        return taskConstraints;
    }

    public void setTaskConstraints(StmTaskConstraints taskConstraints) {
        this.taskConstraints = taskConstraints;
    }

    public String getTaskConstraintsID() {
        return taskConstraints.getUUID();
    }

    /**
     * @return the schedule in the form StandardTaskSchedule reads, or null if there is none
     */
    public String getTaskSchedule() {
        return taskSchedule;
    }

    public void setTaskSchedule(String taskSchedule) {
        this.taskSchedule = taskSchedule;
    }
}
