/*
 * Stand-in for the endpoint scheduler of the management server (not rebuilt here): one short
 * example that plays its part for STMTask and no more.
 */
package com.syrerio.xtela.core.task;

import com.syrerio.xtela.core.objectmodel.stm.StmTaskConstraints;
import com.syrerio.xtela.core.objectmodel.stm.StmTaskParameters;
import com.syrerio.xtela.core.objectmodel.stm.StmTransConstraints;
import com.syrerio.xtela.stm.stmp.controller.STMTask;

import java.util.Vector;

/**
 * Creates an STMTask, starts it, marks it pending and executes it a number of times, and stops it.
 * Arguments: the transaction definition's http URL, its number of requests, and optionally the
 * number of executions (default 1), the stop reason (1 end of life, 2 shutdown with state saved,
 * 3 abort; default 1) and the task schedule (e.g. "1m@2026-12-12T07:00:00Z").
 * Each request may answer neither 404 nor 500 and must take at most 2000 ms; the whole
 * transaction at most 10000 ms.
 */
public class EndpointScheduler {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("Usage: EndpointScheduler <definition URL> <requests> [<executions> [<stop reason> [<schedule>]]]");
            return;
        }
        int requests = Integer.parseInt(args[1]);
        int executions = (args.length > 2) ? Integer.parseInt(args[2]) : 1;
        int stopReason = (args.length > 3) ? Integer.parseInt(args[3]) : 1;

        Vector transConstraints = new Vector();
        for (int i = 0; i < requests; i++) {
            transConstraints.addElement(new StmTransConstraints("TransConstraints" + i, "Constraints00", i,
                    new String[0], new String[0], new String[] {"404", "500"}, 2000, -1));
        }

        STMTask task = new STMTask("stmTask#0");
        task.setName("stmJob#0");
        task.setEndPointID("EndPoint00");
        task.setParameters(new StmTaskParameters("Parameters00", args[0]));
        task.setTaskConstraints(new StmTaskConstraints("Constraints00", 10000, -1, transConstraints));
        task.setTaskSchedule((args.length > 4) ? args[4] : null);

        task.start();
        for (int i = 0; i < executions; i++) {
            try {
                // The scheduler queues the run, marking the task pending, then executes it.
                task.markTaskPending();
                task.execute();
            } catch (ExecutionFailedException e) {
                System.out.println("Execution failed => " + e.getMessage());
            }
        }
        task.stop(stopReason);
        System.out.println("Task stopped for reason " + stopReason);
    }
}
