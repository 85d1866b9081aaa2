/*
 * Command-line entry point that builds a number of STMTaskThreadCLI task objects from the same
 * arguments and then polls them until every one reports completion. The constructor runs first; it
 * initializes ResourceMonitor, sets stand-alone mode in STMProperties and installs the URL stream
 * handler factory. main reads only -usage and -tx itself and hands the full argument array to each
 * task. checkStatus shares the task Vector with main, notifying and removing finished tasks. When
 * the Vector is empty, main prints the SubTransactionFactory counters and exits the JVM.
 */
package com.syrerio.xtela.stm.stmp.controller;

import com.syrerio.xtela.core.util.CrossSiteURLStreamHandlerFactory;
import com.syrerio.xtela.stm.stmp.transaction.SubTransactionFactory;
import com.syrerio.xtela.stm.stmp.util.ResourceMonitor;
import com.syrerio.xtela.stm.stmp.util.STMProperties;

import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class STM {

    //   Constants
    private static final String CLASS_NAME = "STM";
    private static final String jobName = "stiJob#";
    private static final String taskID = "sti#";

    public STM() {
        ResourceMonitor.init();
        STMProperties.setStandAloneMode();
        try {
            // The JVM accepts this factory only once and throws an Error on a second call, so any
            // Throwable is caught and start-up continues.
            URL.setURLStreamHandlerFactory(new CrossSiteURLStreamHandlerFactory());
        } catch (Throwable t) {
            System.out.println("Failed in setup of URL stream handler factory, assuming it is already been created");
        }
    }

    /**
     * Handles command line parameters
     **/
    public static void main(String args[]) {
        // check if -usage was requested
        if (checkForUsage(args)) {
            // A -usage option anywhere prints the usage line and exits with status 0 before any
            // task object is created.
            System.out.println("\n*** Application stopped successfully; processing complete ***");
            System.exit(0);
        }

        // Create a STM Agent...
        new STM();
        // create a vector to store multiple task objects
        Vector tasks = new Vector();
        // check for multiple tasks...
        int taskCount = getNumberOfTasks(args);
        System.out.println("Number of tasks scheduled to run => " + taskCount);
        // Now create each task and immediately launch it.
        System.out.println("Launching task threads at " + (new Date()).toString());
        SubTransactionFactory.logResourceInfo(null);
        STMTaskThreadCLI tt = null;
        // Each task gets the loop index as a suffix; for example, with -tx 3 the names are
        // stiJob#0 to stiJob#2 and the IDs are sti#0 to sti#2.
        for (int i = 0; i < taskCount; i++) {
            // create a new task...
            tt = new STMTaskThreadCLI(args, jobName + i, taskID + i);
            System.out.println("Create task thread => " + taskID + i);
            tasks.addElement(tt);
        }

        // This loop ends only through System.exit. The Vector is checked every five seconds.
        while (true) {
            STM.checkStatus(tasks);
            if ( tasks.isEmpty()) {
                System.out.println("All tasks completed");
                // all tasks are done, time to quit...
                System.out.println("\nStopping.......");
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    System.out.println("Unable to sleep waiting for task completion");
                    e.printStackTrace();
                }
                System.out.println("\nNumber of active tasks => " + SubTransactionFactory.getActiveTasks());
                System.out.println("Number of active transactions => " + SubTransactionFactory.getActiveTransactions());
                System.out.println("Number of active subtransactions => " + SubTransactionFactory.getActiveSubtransactions());
                System.out.println("Number of objects reserved => " + SubTransactionFactory.getReserveCount());
                System.out.println("Total objects allocated => " + SubTransactionFactory.getInstanceCount());
                System.out.println("Maximum objects for allocation => " + SubTransactionFactory.getInstanceLimit());
                System.out.println("\n\n*** Application stopped successfully; processing complete ***");
                System.exit(0);
            }
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                System.out.println("Unable to sleep waiting for task completion");
                e.printStackTrace();
            }
        }
    }


    /**
     * Each task's monitor is held while its completion flag is read and notify is called; notify
     * outside the monitor would throw IllegalMonitorStateException. Removing the current element
     * shifts later ones down, so the task after it may be checked only on the next poll.
     */
    private static void checkStatus(Vector tasks) {
        Enumeration e = tasks.elements();
        STMTaskThreadCLI tt;
        while (e.hasMoreElements()) {
            tt = (STMTaskThreadCLI) e.nextElement();
            // sync first
            synchronized (tt) {
                // check if done
                if (tt.getCompletionStatus()) {
                    // All done. release thread lock
                    tt.notify();
                    tasks.removeElement(tt);
                    System.out.println("Terminating thread => " + tt.getTaskID() + ";  Task complete at " + (new Date()).toString());
                }
            }
        }
    }


    /**
     * Defaults to 1, and the last -tx wins. A trailing -tx with no value ends the scan and keeps
     * the earlier value. A non-numeric value resets the count to 1. With -tx 0 or a negative
     * value, no tasks are created, so the first poll finds the Vector empty and the program stops.
     */
    private static int getNumberOfTasks(String[] args) {
        int numberOfTasks = 1;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-tx")) {
                if (++i >= args.length) {
                    break;
                }
                try {
                    numberOfTasks = Integer.parseInt(args[i]);
                } catch (NumberFormatException e) {
                    numberOfTasks = 1;
                    System.out.println("Error processing option specifying repeat frequency; \nParameter: Repeat frequency set at => " + numberOfTasks);
                    e.printStackTrace();
                }
            }
        }
        return numberOfTasks;
    }


    private static boolean checkForUsage(String[] args) {
        boolean usageDisplayed = false;

        for (int i = 0; i < args.length; i++) {
            // Scanning stops at the first match, so the usage line prints once.
            if (args[i].equals("-usage")) {
                STM.usage();
                usageDisplayed = true;
                break;
            }
        }
        return usageDisplayed;
    }


    private static void usage() {
        // Usage goes to standard error, while all other status messages go to standard output.
        System.err.println("Usage: -fn <URL and policy filename> and/or -xfn <XML transaction file>  [-tx <number of tasks>] [-rf <repetition value>]  [-rn <repetition number>]  [-fr]  [-qos]  [-shutdown]  [-usage]  [-debug | -log]");
    }

}
