/*
 * Stand-in for the endpoint agent and management server that host STM (not rebuilt here): a
 * plain replacement that lets the project's code run.
 */
package com.syrerio.xtela.core.framework.event;

import java.io.IOException;

/**
 * The management server's event dispatcher: here each event it is handed is printed.
 */
public class EventDispatcherProxy {

    public EventDispatcherProxy() throws IOException {
    }

    public void notify(String eventType, int priority, String endPointID, String dateStamp, String annotation) {
        System.out.println("EVENT " + eventType + " priority=" + priority + " endpoint=" + endPointID
                + " date=" + dateStamp + " " + annotation);
    }

    public void notify(String eventType, int priority, String endPointID, String hostIP, String dateStamp,
            String recordID, String constraintID, String annotation) {
        System.out.println("EVENT " + eventType + " priority=" + priority + " endpoint=" + endPointID + " host=" + hostIP
                + " date=" + dateStamp + " record=" + recordID + " constraint=" + constraintID + " " + annotation);
    }
}
