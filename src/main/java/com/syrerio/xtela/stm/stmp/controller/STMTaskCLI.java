package com.syrerio.xtela.stm.stmp.controller;

import com.ibm.logging.TraceLogger;
import com.syrerio.xtela.core.task.ExecutionFailedException;
import com.syrerio.xtela.stm.stmp.handler.EventForwarder;
import com.syrerio.xtela.stm.stmp.transaction.ResourceAvailabilityException;
import com.syrerio.xtela.stm.stmp.transaction.STMTransactionCLI;
import com.syrerio.xtela.stm.stmp.transaction.SubTransactionFactory;
import com.syrerio.xtela.stm.stmp.transaction.TransactionExecuteException;
import com.syrerio.xtela.stm.stmp.transaction.TransactionInitException;
import com.syrerio.xtela.stm.stmp.util.STMLogger;
import com.syrerio.xtela.stm.stmp.util.STMProperties;

/**
 * Implements the controls functions for a task.  Manages the task state and the state of
 * its transaction. Provides access to related information (e.g., endpoint ID, task ID).
 * Implements the command line task.  Parses command line and passes to transaction object.
 **/
public class STMTaskCLI {

    // general op constants
    private static final String CLASS_NAME = "STMTaskCLI";
    /**
     * Exit conditions accepted by stop(int); only SHUTDOWN triggers any action.
     */
    private static final int END_OF_LIFE = 1;
    private static final int SHUTDOWN = 2;
    private static final int ABORT = 3;

    private TraceLogger trcLogger;

    private String jobName;
    private String taskID;
    private String taskParametersID;
    private String taskConstraintsID;
    private String endPointID;
    private STMTransactionCLI transaction;

    private String filename;
    private String xmlFilename;
    /**
     * Defaults come from STMProperties and may be overridden by -fr, -qos or -xfn in
     * processCommandLine.
     */
    private boolean followRedirects = STMProperties.getFollowRedirects();
    private boolean QOSMode = STMProperties.getQOSMode();
    private boolean xmlParsing = STMProperties.getXmlParsing();
    private boolean shutdownMode = false;


    /**
     * Constructor: Creates a new STMTaskCLI object of the given name and ID. Obtains the
     * task's logger and creates the STMTransactionCLI object.
     *
     * @param name         name of the task
     * @param taskID       the ID of the task to schedule
     **/
    public STMTaskCLI(String name, String taskID) {
        // Every public lifecycle method catches OutOfMemoryError and only reports it, so callers
        // continue as if the call returned normally.
        try {
            // create the logger
            this.trcLogger = STMLogger.getLogger(taskID);

            this.jobName = name;
            this.taskID = taskID;
            // Fixed IDs are used for the endpoint, parameters and constraints because this
            // command-line task has no scheduler supplying them.
            this.taskParametersID = "Parameters00";
            this.taskConstraintsID = "Constraints00";
            this.endPointID = "EndPoint00";

            // create the transaction object
            this.transaction = new STMTransactionCLI(this);

            // If construction runs out of memory, trcLogger or transaction may be left null and
            // later methods will fail on them.
            if (this.trcLogger.isLogging) {
                this.trcLogger.text(2048, CLASS_NAME, "constructor", "Object created");
            }
        } catch (OutOfMemoryError err) {
            processOutOfMemoryError(err);
        }
    }


    /**
     * Method which starts to up a task, but does not execute it.
     *
     * @param arg - String[].  Command line arguments passed to the transaction object
     * @throws TaskInitException
     **/
    public void start(String arg[]) throws TaskInitException {

        try {
            // true suppresses the printed option summary.
            boolean silentMode = true;
            if (this.trcLogger.isLogging) {
                this.trcLogger.entry(128, CLASS_NAME, "start");
            }

            // process command line with silent mode enabled. A non-null xmlFilename will enable xml parsing.
            if (!processCommandLine(arg, silentMode)) {
                // Fails when an option value is missing or neither -fn nor -xfn was given.
                throw new TaskInitException("Failed to initialize task.");
            }

            // setup the QOS mode and follow redirects option
            this.transaction.setFollowRedirects(this.followRedirects);
            this.transaction.setQOSMode(this.QOSMode);

            // initialize the transaction, then display its results
            if (!STMProperties.getMemoryOptimized()) {
                try {
                    transaction.init();
                } catch (TransactionInitException e) {
                    if (this.trcLogger.isLogging) {
                        this.trcLogger.text(512, CLASS_NAME, "start", e.getMessage());
                        this.trcLogger.exception(512, CLASS_NAME, "start", e);
                    }
                    throw new TaskInitException("Failed to initialize task");
                } catch (ResourceAvailabilityException e) {
                    if (this.trcLogger.isLogging) {
                        this.trcLogger.text(512, CLASS_NAME, "start", e.getMessage());
                        this.trcLogger.exception(512, CLASS_NAME, "start", e);
                    }
                    throw new TaskInitException("Failed to initialize task");
                }
                // display the start-up values
                transaction.display();
            }

            // indicate entry to task
            EventForwarder.uploadTaskEvent(20, this.getEndPointID(), getName(), "Job Started: New task",
                    this.trcLogger, transaction.getEventForwarder().getEventFile());
            // increment the active task count
            SubTransactionFactory.setActiveTask();
            if (this.trcLogger.isLogging) {
                this.trcLogger.exit(256, CLASS_NAME, "start");
            }
        } catch (OutOfMemoryError err) {
            processOutOfMemoryError(err);
        }
    }


    /**
     * Method which actually executes the launched task.
     *
     * @throws com.syrerio.xtela.core.task.ExecutionFailedException
     **/
    public void execute() throws ExecutionFailedException {

        try {
            if (this.trcLogger.isLogging) {
                this.trcLogger.entry(128, CLASS_NAME, "execute");
            }

            // If operating in memory optimized mode then reinitialize the transaction.
            if (STMProperties.getMemoryOptimized()) {
                try {
                    transaction.init();
                } catch (TransactionInitException e) {
                    if (this.trcLogger.isLogging) {
                        this.trcLogger.text(512, CLASS_NAME, "execute", e.getMessage());
                        this.trcLogger.exception(512, CLASS_NAME, "execute", e);
                    }
                    throw new ExecutionFailedException("Failed to initialize task.");
                } catch (ResourceAvailabilityException e) {
                    if (this.trcLogger.isLogging) {
                        this.trcLogger.text(512, CLASS_NAME, "execute", e.getMessage());
                        this.trcLogger.exception(512, CLASS_NAME, "execute", e);
                    }
                    throw new ExecutionFailedException("Failed to initialize task.");
                }
            }

            // increment the active transaction count
            SubTransactionFactory.setActiveTransaction();

            try {
                transaction.execute();
            } catch (TaskExecuteException e) {
                if (this.trcLogger.isLogging) {
                    this.trcLogger.text(16, CLASS_NAME, "execute", "Application error; abort task");
                }
                SubTransactionFactory.resetActiveTransaction(this.trcLogger);
                throw new ExecutionFailedException("Fatal application error, Exception => " + e);
            } catch (TransactionExecuteException e) {
                if (this.trcLogger.isLogging) {
                    this.trcLogger.text(512, CLASS_NAME, "execute", "Failed to execute transaction");
                    this.trcLogger.exception(512, CLASS_NAME, "execute", e);
                }
            }

            // Completed task, now selectively log results
            long responseTime = transaction.getTotalRoundTripTime();
            if (this.trcLogger.isLogging) {
                this.trcLogger.text(65536, CLASS_NAME, "execute", "Total response time: " + responseTime);
            }

            // reset the active transaction (and subtransaction count)
            SubTransactionFactory.resetActiveTransaction(this.trcLogger);

            if (STMProperties.getMemoryOptimized()) {
                transaction.completeExecution();
            }

            if (this.trcLogger.isLogging) {
                this.trcLogger.exit(256, CLASS_NAME, "execute");
            }
        } catch (OutOfMemoryError err) {
            processOutOfMemoryError(err);
        }

    }


    /**
     * Stops the task.
     *
     **/
    public void stop() {

        try {
            if (this.trcLogger.isLogging) {
                this.trcLogger.entry(128, CLASS_NAME, "stop");
            }

            // there are exit conditions other than END_OF_LIFE. if applicable, perform those behaviors
            if (this.shutdownMode) {
                // freeze transaction's state
                stop(SHUTDOWN);
            }

            // output historical report
            transaction.getReport().logHistoricalReport();

            // indicate exit from task
            EventForwarder.uploadTaskEvent(20, this.getEndPointID(), getName(), "Job Completed: Task state released", this.trcLogger, transaction.getEventForwarder().getEventFile());

            // now terminate transaction
            transaction.terminate(this.taskID);

            // decrement the active task count
            SubTransactionFactory.resetActiveTask(this.trcLogger);

            // perform transaction post-mortem
            if (!STMProperties.getMemoryOptimized()) {
                // Only freed here in the default mode; memory-optimized mode releases per run in
                // execute().
                transaction.freeTransaction(0);
            }

            if (this.trcLogger.isLogging) {
                this.trcLogger.exit(256, CLASS_NAME, "stop");
            }
        } catch (OutOfMemoryError err) {
            processOutOfMemoryError(err);
        }
    }


    /**
     * Process command line options.
     *
     * @param taskOptions  the command line arguments
     * @param silentMode   if false, the recognized options are printed to standard output
     * @return false if an option value is missing or no file name was given
     **/
    public boolean processCommandLine(String taskOptions[], boolean silentMode) {

        if (this.trcLogger.isLogging) {
            this.trcLogger.entry(128, CLASS_NAME, "processCommandLine");
        }
        boolean returnValue = true;


        StringBuffer msgBuffer = new StringBuffer();
        msgBuffer.append("\nCommand line options:");

        int i = 0;
        while (i < taskOptions.length) {
            // get the transaction filename
            if (taskOptions[i].equals("-fn")) {
                i++;
                if (i >= taskOptions.length) {
                    returnValue = false;
                    // A trailing -fn or -xfn with no value fails the whole parse, unlike -rf and
                    // -rn below.
                    break;
                }
                this.filename = taskOptions[i];
                msgBuffer.append("\n\"fn\" option specified; filename => " + this.filename);
                if (this.trcLogger.isLogging) {
                    this.trcLogger.text(16, CLASS_NAME, "processCommandLine", "Parameter: Filename specifying transaction set at => " + this.filename);
                }
            } else if (taskOptions[i].equals("-xfn")) {
                i++;
                if (i >= taskOptions.length) {
                    returnValue = false;
                    break;
                }
                this.xmlFilename = taskOptions[i];
                msgBuffer.append("\n\"xfn\" option specified; XML filename => " + this.xmlFilename);
                if (this.trcLogger.isLogging) {
                    this.trcLogger.text(16, CLASS_NAME, "processCommandLine", "Parameter: XML transaction file specified; XML parsing enabled");
                }
                // Giving -xfn makes getParameters return the XML filename even if -fn was also
                // given.
                this.xmlParsing = true;
            }
            // get the repetition frequency for this task
            if (taskOptions[i].equals("-rf")) {
                i++;
                if (i >= taskOptions.length) {
                    // A trailing -rf or -rn just ends the scan without failing the parse.
                    break;
                }
                // The parsed value is only printed and logged; it is not stored on the task.
                long reps = 0;
                try {
                    reps = Long.parseLong(taskOptions[i]);
                    msgBuffer.append("\n\"rf\" option specified; repeat frequency => " + reps);
                    if (this.trcLogger.isLogging) {
                        this.trcLogger.text(16, CLASS_NAME, "processCommandLine", "Parameter: Repeat frequency set at => " + reps);
                    }
                } catch (NumberFormatException e) {
                    if (this.trcLogger.isLogging) {
                        this.trcLogger.text(512, CLASS_NAME, "processCommandLine", "Error processing option specifying repeat frequency; \nParameter: Repeat frequency set at => " + reps);
                        this.trcLogger.exception(512, CLASS_NAME, "processCommandLine", e);
                    }
                }
            }
            // get the number of iterations
            if (taskOptions[i].equals("-rn")) {
                i++;
                if (i >= taskOptions.length) {
                    break;
                }
                int numReps = 0;
                try {
                    numReps = Integer.parseInt(taskOptions[i]);
                    msgBuffer.append("\n\"rn\" option specified; number of iterations => " + numReps);
                    if (this.trcLogger.isLogging) {
                        this.trcLogger.text(16, CLASS_NAME, "processCommandLine", "Parameter: Repeat number set at => " + numReps);
                    }
                } catch (NumberFormatException e) {
                    if (this.trcLogger.isLogging) {
                        this.trcLogger.text(512, CLASS_NAME, "processCommandLine", "Error processing option specifying repeat number; \nParameter: Repeat number set at => " + numReps);
                        this.trcLogger.exception(512, CLASS_NAME, "processCommandLine", e);
                    }
                }
            } else if (taskOptions[i].equals("-fr")) {
                this.followRedirects = true;
                msgBuffer.append("\n\"fr\" option specified; follow redirects => " + this.followRedirects);
                if (this.trcLogger.isLogging) {
                    this.trcLogger.text(16, CLASS_NAME, "processCommandLine", "Parameter: Follow redirect option enabled");
                }
            } else if (taskOptions[i].equals("-qos")) {
                this.QOSMode = true;
                msgBuffer.append("\n\"qos\" option specified; QOS mode => " + this.QOSMode);
                if (this.trcLogger.isLogging) {
                    this.trcLogger.text(16, CLASS_NAME, "processCommandLine", "Parameter: QOS option enabled");
                }
            } else if (taskOptions[i].equals("-shutdown")) {
                this.shutdownMode = true;
                msgBuffer.append("\n\"shutdown\" option specified; shutdown mode => " + this.shutdownMode);
                if (this.trcLogger.isLogging) {
                    this.trcLogger.text(16, CLASS_NAME, "processCommandLine", "Parameter: Shutdown option enabled");
                }
            } else {
                // enable logging for this task
                if (taskOptions[i].equals("-log")) {
                    msgBuffer.append("\n\"log\" option specified; logging => enabled");
                    try {
                        STMLogger.enableLogging(this.taskID);
                        if (this.trcLogger.isLogging) {
                            this.trcLogger.text(65536, CLASS_NAME, "processCommandLine", "Parameter: Log option enabled");
                        }
                    } catch (Exception e) {
                        if (this.trcLogger.isLogging) {
                            this.trcLogger.text(512, CLASS_NAME, "processCommandLine", "Logging service failed to startup");
                            this.trcLogger.exception(512, CLASS_NAME, "processCommandLine", e);
                        }
                    }
                } else if (taskOptions[i].equals("-debug")) {
                    msgBuffer.append("\n\"debug\" option specified; logging => enabled");
                    try {
                        STMLogger.enableLogging(this.taskID);
                        if (this.trcLogger.isLogging) {
                            this.trcLogger.text(65536, CLASS_NAME, "processCommandLine", "Parameter: Debug option enabled");
                        }
                    } catch (Exception e) {
                        if (this.trcLogger.isLogging) {
                            this.trcLogger.text(512, CLASS_NAME, "processCommandLine", "Logging service failed to startup");
                            this.trcLogger.exception(512, CLASS_NAME, "processCommandLine", e);
                        }
                    }
                } else {
                    if (this.trcLogger.isLogging) {
                        this.trcLogger.text(16, CLASS_NAME, "processCommandLine", "Unrecognized command line option => " + taskOptions[i]);
                    }
                }
            }
            // Moves past the option just handled; for options with a value the index was already
            // advanced onto the value.
            i++;
        }//while

        // Output command line options here
        if (!silentMode) {
            msgBuffer.append("\n");
            System.out.println(msgBuffer.toString());
        }

        // At least one transaction file is required; this check runs even when an earlier option
        // already failed.
        if (this.filename == null && this.xmlFilename == null) {
            if (this.trcLogger.isLogging) {
                this.trcLogger.text(65536, CLASS_NAME, "processCommandLine", "File name not specified!");
            }
            returnValue = false;
        }

        if (this.trcLogger.isLogging) {
            this.trcLogger.exit(256, CLASS_NAME, "processCommandLine");
        }

        return returnValue;
    }

    /**
     * Get job name of this task
     *
     * @return String   jobName
     **/
    public String getName() {
        return this.jobName;
    }


    /**
     * Get task ID of this task
     *
     * @return String   taskID
     **/
    public String getTaskID() {
        return this.taskID;
    }


    /**
     * Get task parameter ID of this transaction where applicable
     *
     * @return String   taskParametersID
     **/
    public String getTaskParametersID() {
        return taskParametersID;
    }


    /**
     * Get task constraints ID of this transaction where applicable
     *
     * @return String   taskConstraintsID
     **/
    public String getTaskConstraintsID() {
        return taskConstraintsID;
    }


    /**
     * Get endpoint ID of this transaction where applicable
     *
     * @return String   endPointID
     **/
    public String getEndPointID() {
        return endPointID;
    }


    /**
     * Gets the current parameters. Actually gets the location of the parameters so
     * they can be fetched by the transaction object.
     *
     * @return String
     **/
    public String getParameters() {
        String parameters = null;

        // Selects the XML filename when XML parsing is on and an XML file was given; XML parsing
        // may also come from STMProperties without any -xfn, and then the transaction file is used.
        if (this.xmlParsing && this.xmlFilename != null) {
            parameters = this.xmlFilename;
        } else {
            parameters = this.filename;
        }
        return parameters;
    }


    /**
     * Returns whether the transaction is operating with XML or text parsing enabled.
     *
     * @return boolean:  true if XML parsing enabled, false otherwise
     **/
    public boolean getXmlParsing() {
        return this.xmlParsing;
    }


    /**
     * Gets the transaction filename currently active for this task.
     *
     * @return String:   transaction filename
     **/
    public String getTransactionFilename() {
        return filename;
    }


    /**
     * Gets the XML filename currently active for this task.
     *
     * @return String:   XML filename
     **/
    public String getXmlFilename() {
        return xmlFilename;
    }


    /**
     * Stops the task based on caller condition.
     *
     * @param condition the condition:
     *            END_OF_LIFE.  Standard task life cycle.  No action taken.
     *            SHUTDOWN.  Transaction shutdown.  Save transaction state.
     *            ABORT.  No action taken.
     **/
    private void stop(int condition) {

        switch (condition) {
            // NORMAL operations. No actions taken
            case END_OF_LIFE:
                break;
            case ABORT:
                break;
            case SHUTDOWN:
                // then write out state
                transaction.saveTransactionState();
                EventForwarder.uploadTaskEvent(20, this.getEndPointID(), getName(), "Job Shutdown: Task state saved", this.trcLogger, transaction.getEventForwarder().getEventFile());
                break;
        }
    }


    /**
     * ------------------ Private methods ------------------
     **/

    private void processOutOfMemoryError(Throwable err) {
        System.out.println("FATAL OUT OF MEMORY ERROR!!!");
        err.printStackTrace();
    }

}
