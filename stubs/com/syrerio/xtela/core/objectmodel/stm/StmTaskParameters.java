/*
 * Stand-in for the endpoint agent and management server that host STM (not rebuilt here): a
 * plain replacement that lets the project's code run.
 */
package com.syrerio.xtela.core.objectmodel.stm;

/**
 * The parameters of a task: where its transaction definition is served.
 */
public class StmTaskParameters {

    private String uuid;
    private String xmlTransDefUrl;

    public StmTaskParameters(String uuid, String xmlTransDefUrl) {
        this.uuid = uuid;
        this.xmlTransDefUrl = xmlTransDefUrl;
    }

    public String getUUID() {
        return uuid;
    }

    public String getXmlTransDefUrl() {
        return xmlTransDefUrl;
    }
}
