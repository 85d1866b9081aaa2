/*
 * Runs one scheduled job through a lifecycle kept in the volatile taskState field. The constructor
 * sets CREATED. start() builds the STMTransaction and initializes it unless memory-optimized mode
 * is on. execute() runs it, initializing it first in memory-optimized mode, and then
 * finalizeTaskExecution readies the task for the next call or completes a deferred stop. stop()
 * goes through the synchronized stopTask, which either defers the stop by setting STOP_PENDING or
 * drains the event queue, posts an event for the reason and sets STOPPED. Failures go to
 * process*Failure helpers, which set ERROR, report an event and free the transaction's allocated
 * transactions.
 */
package com.syrerio.xtela.stm.stmp.controller;

import com.ibm.logging.TraceLogger;
import com.syrerio.xtela.core.objectmodel.kernel.PDDateTime;
import com.syrerio.xtela.core.objectmodel.stm.StmAbstractTask;
import com.syrerio.xtela.core.task.ExecutionFailedException;
import com.syrerio.xtela.core.util.CrossSiteURLStreamHandlerFactory;
import com.syrerio.xtela.stm.stmp.handler.EventForwarder;
import com.syrerio.xtela.stm.stmp.transaction.ResourceAvailabilityException;
import com.syrerio.xtela.stm.stmp.transaction.STMTransaction;
import com.syrerio.xtela.stm.stmp.transaction.SubTransactionFactory;
import com.syrerio.xtela.stm.stmp.transaction.TransactionExecuteException;
import com.syrerio.xtela.stm.stmp.transaction.TransactionInitException;
import com.syrerio.xtela.stm.stmp.util.ResourceMonitor;
import com.syrerio.xtela.stm.stmp.util.STMLogger;
import com.syrerio.xtela.stm.stmp.util.STMProperties;

import java.io.Serializable;
import java.net.URL;

/**
 * Task driven by the endpoint scheduler. Calls received by the task are delegated to
 * an STMTransaction object to be executed; the task tracks its own lifecycle state
 * (created, started, initializing, not executing, execution pending, executing,
 * stop pending, stopped, error).
 */
public class STMTask extends StmAbstractTask implements Serializable {
  private static final String CLASS_NAME="STMTask";
  /**
   * State codes for taskState. The usual path is CREATED, STARTED, then NOT_EXECUTING (or back to
   * STARTED in memory-optimized mode) between runs, EXECUTING during a run, and STOP_PENDING then
   * STOPPED when a stop arrives during a run.
   */
  private static final int CREATED            = 1;
  private static final int STARTED            = 2;
  private static final int INITIALIZING       = 3;
  private static final int NOT_EXECUTING      = 4;
  private static final int EXECUTION_PENDING  = 5;
  private static final int EXECUTING          = 6;
  private static final int STOP_PENDING       = 7;
  private static final int STOPPED            = 8;
  private static final int ERROR              = 9;

  /**
   * Set in the constructor. Every method tests trcLogger.isLogging before tracing, so all of them
   * expect it to be non-null.
   */
  private TraceLogger trcLogger = null;
  private STMTransaction transaction;
  /**
   * Volatile because stopTask polls it in a sleep loop while another call, such as init() inside
   * execute(), moves it on.
   */
  private volatile int taskState;
  /**
   * Saved by stop() so that finalizeTaskExecution can replay stopTask with the same reason when
   * the stop was deferred as STOP_PENDING.
   */
  private int stopReason;
  /**
   * Same value as the context name; passed to transaction.terminate and printed in console error
   * lines.
   */
  private String taskID;
  
  /**
   * Any Exception or OutOfMemoryError here goes to a failure handler that leaves the task in
   * ERROR. A later start() then sees a state other than CREATED and returns without building a
   * transaction, and execute() throws at once.
   */
  public STMTask(String contextName) {
	super(contextName);
    try {
      this.taskID = contextName;
      if (trcLogger == null) {
         trcLogger = STMLogger.createLogger(contextName);
      }

      if (trcLogger.isLogging) {
         trcLogger.text(128L,CLASS_NAME,CLASS_NAME,"Initialized Logging");
      }

      try {
         // URL.setURLStreamHandlerFactory can be set only once per JVM and throws an Error on a
         // second call. Throwable is caught, not just Exception, so later tasks in the same JVM
         // are still created.
         URL.setURLStreamHandlerFactory(new CrossSiteURLStreamHandlerFactory());
      }
      catch(Throwable th) {
         if (trcLogger.isLogging) {
            trcLogger.text(16L,CLASS_NAME,CLASS_NAME,"Failed in setup of URL stream handler factory, " +
                           "assuming it is already been created");
         }
      }
             
      if (trcLogger.isLogging) {
         trcLogger.text(2048L,CLASS_NAME,"constructor","Object created");
         trcLogger.text(65536L,CLASS_NAME,"constructor",
                       "**** Waiting for start() from endpoint scheduler ****");
      }

      ResourceMonitor.logStatus("STMTask:constructor; Resource status at task creation",trcLogger);
      
      // Flags an active task before the state becomes CREATED; stop() clears the flag again with
      // resetActiveTask.
      SubTransactionFactory.setActiveTask();     
      taskState = CREATED;
   } catch (Exception initEx) {
     processCreateTaskFailure(initEx);
   } catch (OutOfMemoryError initErr) {
     processOutOfMemoryError(initErr);
   }   
  }

  /**
   * Returns true on every path that returns, including when initialization fails; a failure shows
   * up only as the ERROR state, which makes execute() throw.
   */
  public boolean start() {
   try {
    if (trcLogger.isLogging) {
      trcLogger.entry(128L,CLASS_NAME,"start");
      trcLogger.text(65536L,CLASS_NAME,"start","*************** START TASK *******************");
    }

    // Only a CREATED task starts. A repeated start(), a start after a failed constructor or one
    // after stop() returns without doing anything.
    if (taskState != CREATED) {
      if (trcLogger.isLogging) {
        trcLogger.text(512L,CLASS_NAME,"start","Task start aborted; Task not created");
      }

      return true;
    }

    taskState = STARTED;

      // Initialize transaction.   
    transaction = new STMTransaction(this);
    
    if (!STMProperties.getMemoryOptimized()) {
      taskState = INITIALIZING;
      transaction.init();
      taskState = NOT_EXECUTING;
    }

    // A sequence number of "0" picks the "New task" event text; any other value picks "Resumed
    // task".
    if (transaction.getSequenceNumber().equals("0")) {
      EventForwarder.uploadTaskEvent(20,this.getEndPointID(), this.getName(),
                                     "Job Started: New task", trcLogger,transaction.getEventForwarder().getEventFile());
    } else {
      EventForwarder.uploadTaskEvent(20,this.getEndPointID(), this.getName(),
                                     "Job Started: Resumed task", trcLogger,transaction.getEventForwarder().getEventFile());
    }

    ResourceMonitor.logStatus("STMTask:start; Resource status at task startup",trcLogger);
   }
   catch (OutOfMemoryError initErr) {
     processOutOfMemoryError(initErr);
   } catch (Exception startEx) {   
     // A ResourceAvailabilityException gets the lack-of-memory message and every other exception
     // the generic one; both paths end in ERROR.
     if (startEx instanceof ResourceAvailabilityException) {
        processStartTaskFailure(startEx,"Application Error: Task failed due to lack of memory resources");
     } else {
        processStartTaskFailure(startEx,"Application Error: Failed initializing task");
     }
   }

   if (trcLogger.isLogging) {
     trcLogger.exit(256L,CLASS_NAME,"start");
   }

    return true;
  }

  /**
   * Flow: refuse an ERROR task, initialize in memory-optimized mode, run the transaction (plus the
   * internal schedule if enabled), clear the active-transaction flag, then finalize. Fatal
   * failures set ERROR and throw ExecutionFailedException. Other exceptions are logged, and the
   * task stays usable for the next call.
   */
  public void execute() throws ExecutionFailedException {
   try {   
    // ERROR may come from any earlier failure handler. The check runs before anything touches
    // transaction, which is still null if start() failed early.
    if (taskState == ERROR) {
      throw new ExecutionFailedException("STI Task failed due to internal error");
    }

    if (trcLogger.isLogging) {
      trcLogger.entry(128L,CLASS_NAME,"execute");
      trcLogger.text(65536L,CLASS_NAME,"start",
                     "*************** EXECUTE TASK #" + transaction.getReport().getTotalTransactions() + " *******************");
    }

    ResourceMonitor.logStatus("STMTask:execute; Resource status prior to transaction execute",trcLogger);   

    // If STMP is configured to be memory optimized, initialize the transaction just before executing it.
    if (STMProperties.getMemoryOptimized()) {    
      try {
       // A stop taken while the task was pending has set STOP_PENDING, which init() keeps.
       if (taskState != STOP_PENDING) {
         taskState = INITIALIZING;
       }
       transaction.init();
       // stop() may have run before or during init(). If stopTask saw EXECUTION_PENDING or
       // INITIALIZING it set STOP_PENDING, so the transaction is freed and finalized here without
       // ever executing.
       if (taskState == STOP_PENDING) {
         try {
           transaction.freeTransaction();
	   finalizeTaskExecution();
           SubTransactionFactory.logManagementInfo(trcLogger);
           return;
         } catch (Exception finalizeErr) {
           processExecuteTaskFailure(finalizeErr);
           return;
         }
       }    
       taskState = NOT_EXECUTING;

       ResourceMonitor.logStatus("STMTask:execute; Resource status after transaction init",trcLogger);   
      } catch (ResourceAvailabilityException rae) {
        processStartTaskFailure(rae,"Application Error: Task failed due to lack of memory resources");
        throw new ExecutionFailedException("STI Task failed due to lack of memory resources");
      } catch (TransactionInitException tie) {
        // Status code 1 is treated as fatal: the task goes to ERROR and the call throws. For any
        // other code the allocated transactions are freed and the state stays INITIALIZING, so
        // executeTransaction throws TaskExecuteException and the run ends through the fatal catch
        // below. A STOP_PENDING state is kept, so the deferred stop still completes.
        if (tie.getStatusCode() == 1) {
           processStartTaskFailure(tie,"Application Error: Failed initializing task");
           throw new ExecutionFailedException("Fatal error initializing STM task, Exception => "+tie);
        } else  {   
           if (transaction != null) {
              transaction.freeAllocatedTransactions();
           }
           SubTransactionFactory.logManagementInfo(trcLogger);
        }           
      } catch (Exception initErr) {         
        processStartTaskFailure(initErr,"Application Error: Failed initializing task");
        throw new ExecutionFailedException("Fatal error initializing STM task, Exception => "+initErr);
      }
    }

    // Mark a transaction as active while the subtransactions execute.
    SubTransactionFactory.setActiveTransaction();

    try {
      executeTransaction();

      // Called after the first run, so one execute() call makes 1 + getTaskIterations() runs. For
      // example, 3 iterations gives four transaction executions. The scheduled runs call
      // transaction.execute() directly, without the state check in executeTransaction.
      if (STMProperties.getTaskScheduling()) {
        executeFromInternalSchedule();
      }
    } catch (TaskExecuteException | ExecutionFailedException tee) {
      // A fatal error in a run of the internal schedule aborts the task as one in the first run
      // does.
      if (trcLogger.isLogging) {
         trcLogger.text(16L,CLASS_NAME,"execute",
                        "Fatal application error; aborting task");
      }
        
      // The active-transaction flag is cleared here because this path throws before the reset
      // shared by the other paths.
      SubTransactionFactory.resetActiveTransaction(trcLogger);

      processExecuteTaskFailure(tee);

      throw new ExecutionFailedException("Fatal error executing STM task, Exception => "+tee);
    } catch (Exception executeEx) {         
      if (trcLogger.isLogging) {
         trcLogger.text(512L,CLASS_NAME,"execute","Unable to execute task");
         trcLogger.exception(512L,CLASS_NAME,"execute",executeEx);
      }

      if (transaction != null) {
         transaction.freeAllocatedTransactions();
      }

      SubTransactionFactory.logManagementInfo(trcLogger);
    }

    SubTransactionFactory.resetActiveTransaction(trcLogger);

    try {
      // Returns the state to STARTED or NOT_EXECUTING for the next scheduled call. If a stop
      // arrived during the run, it completes that stop instead and leaves STOPPED.
      finalizeTaskExecution();
      SubTransactionFactory.logManagementInfo(trcLogger);

      // A task stopped during finalization returns here, skipping the resource log and the exit
      // trace.
      if (taskState == STOPPED) {
        SubTransactionFactory.logManagementInfo(trcLogger);
        return;
      }
    } catch (Exception finalizeErr) {
      processExecuteTaskFailure(finalizeErr);
    }

    ResourceMonitor.logStatus("STMTask:execute; Resource status after transaction execute",trcLogger);   

    if (trcLogger.isLogging) {
      trcLogger.exit(256L,CLASS_NAME,"execute");
    }
   }
   catch (OutOfMemoryError execErr) {
     processOutOfMemoryError(execErr);
   }   
  }

  public void stop(int reason) {
   try {
    if (trcLogger.isLogging) {
      trcLogger.entry(128L,CLASS_NAME,"stop");
      trcLogger.text(65536L,CLASS_NAME,"stop","*************** STOP TASK PENDING *******************");
    }

    try {
      // Saved before stopTask runs, so a stop deferred as STOP_PENDING can be finished later with
      // the same reason.
      this.stopReason = reason;

      // The active-task flag is cleared even when the stop is only deferred or stopTask later
      // fails.
      SubTransactionFactory.resetActiveTask(trcLogger);

      stopTask(reason);
    } catch (Exception taskStopEx) {
      processStopTaskFailure(taskStopEx);
    }

    // Teardown happens here only when stopTask reached STOPPED within this call. A deferred stop
    // leaves freeing and terminate() to finalizeTaskExecution, and a CREATED task has no
    // transaction to tear down.
    if (taskState == STOPPED) {
      if (transaction != null) {
        transaction.freeAllocatedTransactions();
      }
     
      SubTransactionFactory.logManagementInfo(trcLogger);   

      transaction.terminate(taskID);
      return;
    }

    if (trcLogger.isLogging) {
      trcLogger.exit(128L,CLASS_NAME,"stop");
    }
   }
   catch (OutOfMemoryError stopErr) {
     processOutOfMemoryError(stopErr);
   }   
  }

  public void markTaskPending() {
    if (trcLogger.isLogging) {
       trcLogger.text(16L,CLASS_NAME,CLASS_NAME,"Marking state of task as \"execution pending\"");
    }

    // Lets stopTask treat a task queued for execution like one that is running: the stop only
    // marks STOP_PENDING. A failed, stopped or stopping task keeps its state, which execute() acts
    // on.
    if (taskState != ERROR && taskState != STOPPED && taskState != STOP_PENDING) {
      taskState = EXECUTION_PENDING;
    }
  }

  /**
   * True only while a stop is deferred. Once finalizeTaskExecution completes it, the state is
   * STOPPED and this returns false.
   */
  public boolean isStopPending() {
    return taskState == STOP_PENDING;
  }

  //
  // This routine executes STMTransactions based on the interval and iteration variables
  // specified in the STMP configuration file.
  //
  private void executeFromInternalSchedule() throws ExecutionFailedException {
    // A value of zero or less skips the loop. The sleep follows every run, including the last. For
    // example, 3 iterations at 1000 ms give three runs and about 3 s of sleeping.
    int taskIterations = STMProperties.getTaskIterations();
    int taskInterval   = STMProperties.getTaskInterval();

    for (int i=0;i<taskIterations; ++i) {
       try { 
         transaction.execute();
       } catch (TaskExecuteException texp) {
         if (trcLogger.isLogging) {
            trcLogger.text(16L,CLASS_NAME,"executeFromInternalSchedule",
                           "Fatal application error; aborting task");
         }

         throw new ExecutionFailedException("Fatal error in STM task, Exception => "+texp);
       } catch (TransactionExecuteException texp) {
         if (trcLogger.isLogging) {
            trcLogger.text(512L,CLASS_NAME,"executeFromInternalSchedule",
                           "Unable to execute transaction");
            trcLogger.exception(512L,CLASS_NAME,"executeFromInternalSchedule",texp);
         }
       }

       try {
         Thread.sleep(taskInterval);
       } catch (InterruptedException ie) {
         if (trcLogger.isLogging) {
            trcLogger.text(16L,CLASS_NAME,"executeFromInternalSchedule",
                           "Unable to schedule task interval");
            trcLogger.exception(16L,CLASS_NAME,"executeFromInternalSchedule",ie);
         }
       }
    }
  }

  /**
   * This routine executes STMTransactions. A task in the NOT_EXECUTING or EXECUTION_PENDING state
   * is moved to EXECUTING and its transaction is executed. A task in the STOP_PENDING state
   * returns without executing; a stopped or uninitialized task fails with a TaskExecuteException.
   */
  private void executeTransaction() throws TaskExecuteException, TransactionExecuteException {
    // Only NOT_EXECUTING, or EXECUTION_PENDING for a task the scheduler queued, runs the
    // transaction. STOP_PENDING returns quietly so finalization can complete the stop. STOPPED and
    // any other state, such as INITIALIZING after a failed init, throw.
    if (taskState == NOT_EXECUTING || taskState == EXECUTION_PENDING) {
       // EXECUTING is set before the run, so a concurrent stopTask only marks STOP_PENDING instead
       // of tearing the task down mid-run.
       taskState = EXECUTING;   
       transaction.execute();
       return;
    }
    else if (taskState == STOP_PENDING) {
       if (trcLogger.isLogging) {
          trcLogger.text(512L, CLASS_NAME,"executeTransaction","STMTask called to stop after task called to " +
	                 "execute but before task executed. Task is complete; terminate transaction.");
       }

       return;
    } else if (taskState == STOPPED) {
       if (trcLogger.isLogging) {
          trcLogger.text(512L,CLASS_NAME,"executeTransaction","STMTask commanded to execute after being stopped");
       }

       throw new TaskExecuteException("STMTask commanded to execute after being stopped");
    }

    if (trcLogger.isLogging) {
       trcLogger.text(512L,CLASS_NAME,"executeTransaction","STMTask execution failed to initialize");
    }

    throw new TaskExecuteException("STMTask execution failed to initialize");
  }

  /**
   * Ends a run. In memory-optimized mode it calls completeExecution first. A pending stop is then
   * replayed through stopTask with the saved reason; with the state STOP_PENDING this reaches the
   * event drain and sets STOPPED, and then the transaction is terminated. Otherwise the state goes
   * back to STARTED, so the next execute() initializes again, or to NOT_EXECUTING.
   */
  private void finalizeTaskExecution() {   
    if (STMProperties.getMemoryOptimized()) {
      transaction.completeExecution();
    }

    if (taskState == STOP_PENDING) {
      stopTask(stopReason);   

      transaction.terminate(taskID);   
      return;
    }

    if (STMProperties.getMemoryOptimized()) {
      taskState = STARTED;
    } else {
      taskState = NOT_EXECUTING;
    }
  }

  /**
   * Synchronized so that concurrent stop() and finalizeTaskExecution() calls do not interleave
   * their state changes. CREATED, EXECUTION_PENDING and EXECUTING return early without the final
   * steps; INITIALIZING waits for init() and is then stopped for the state reached. Only STARTED,
   * NOT_EXECUTING, STOP_PENDING or an unknown state fall through to the event drain, the reason
   * handling and STOPPED.
   */
  private synchronized void stopTask(int reason) {
    if (trcLogger.isLogging) {
      trcLogger.entry(128L,CLASS_NAME,"stopTask");
    }
    switch (taskState) {
    case CREATED:
      if (trcLogger.isLogging) {
         trcLogger.text(65536L,CLASS_NAME,"stopTask","Task is called to stop before it is started");
      }

      stopTaskOnCreate();
    
      return;
    case STARTED:
      if (trcLogger.isLogging) {
         trcLogger.text(65536L,CLASS_NAME,"stopTask","Task is called to stop in \"started\" state");
      }

      if (trcLogger.isLogging) {
        trcLogger.text(65536L,CLASS_NAME,"stopTask","****************** STOPPING TASK *******************");
      }

      break;
    case INITIALIZING:
      if (trcLogger.isLogging) {
         trcLogger.text(65536L,CLASS_NAME,"stopTask","Task is ititializing; waiting until initialization " +
                        "is complete before setting task state to \"stop pending\"");
      }

      // Polls every 100 ms, at most 600 times, which is about 60 s. For example, if init()
      // finishes after 250 ms, the third poll sees the new state and logs 300 milliseconds.
      for (int waitCount=0;waitCount<600;++waitCount) {
         try {
           // An interrupt only cuts that poll short. It is logged and polling continues.
           Thread.sleep(100);
         } catch (InterruptedException ie) {
           if (trcLogger.isLogging) {
              trcLogger.text(512L,CLASS_NAME,"stopTask","Error occurred in scheduling exceution");
              trcLogger.exception(512L,CLASS_NAME,"stopTask",ie);
           }
         }

         if (taskState == INITIALIZING) {
           continue;
         }

         if (trcLogger.isLogging) {
           trcLogger.text(65536L,CLASS_NAME,"stopTask","Waited " + (100*(waitCount+1)) +
                          " milliseconds for initialization is complete");
         }
           
         break;
      }

      // Still initializing after the 600th poll: execute() sees STOP_PENDING right after init()
      // and tears the task down there instead of running it. Otherwise the stop is taken for the
      // state the task has reached since.
      if (taskState == INITIALIZING) {
        taskState = STOP_PENDING;
        return;
      }
      // Re-enters the switch with the state the task has now reached. This is allowed because
      // synchronized locks are reentrant. For example, NOT_EXECUTING gets the full stop, and
      // EXECUTING is deferred as STOP_PENDING.
      stopTask(reason);
     
      return;
    case EXECUTION_PENDING:
      if (trcLogger.isLogging) {
         trcLogger.text(65536L,CLASS_NAME,"stopTask","Task is called to stop in \"execution pending\" state");
      }

      // The stop is completed later: either execute() sees STOP_PENDING after init(), or
      // executeTransaction returns quietly and finalizeTaskExecution replays the stop.
      taskState = STOP_PENDING;
    
      return;
    case EXECUTING:
      if (trcLogger.isLogging) {
         trcLogger.text(65536L,CLASS_NAME,"stopTask","Task is executing; set task state to \"stop pending\"");
      }

      // The execute() call that is running finishes the stop in finalizeTaskExecution, using the
      // saved stopReason.
      taskState = STOP_PENDING;

      return;
    case NOT_EXECUTING:
    case STOP_PENDING:
    default:
  
      if (trcLogger.isLogging) {
         trcLogger.text(65536L,CLASS_NAME,"stopTask","Task is called to stop in a \"not executing\" or \"stop pending\" state");
         trcLogger.text(65536L,CLASS_NAME,"stopTask","****************** STOPPING TASK *******************");
      }

      if (trcLogger.isLogging) {
         trcLogger.text(65536L,CLASS_NAME,"stopTask","Checking event queue for events waiting for upload");
      }

      // Counts only the summed sleep time, not the time spent checking the queue.
      int curTime = 0;
      int maxTimeToClearEvents          = STMProperties.getMaxTimeToClearEvents();
      int pollingIntervalToClearEvents  = STMProperties.getPollingIntervalToClearEvents();
      
      // Waits until the event queue is empty and no event is still uploading, so the stop events
      // below are not lost. It gives up once the summed polling time reaches
      // getMaxTimeToClearEvents(). For example, a 5000 ms interval and a 30000 ms maximum allow at
      // most 6 sleeps. With the event subsystem off there is no queue to wait for.
      while (true) {
        // && binds tighter than ||, so the loop ends when there is no queue at all, or when the
        // queue is empty and no event is still in progress.
        if ( transaction.getEventForwarder().getEventQueue() == null ||
             transaction.getEventForwarder().getEventQueue().isEmpty() && 
            !transaction.getEventForwarder().getEventHandler().isEventInProgress()) {
          if (trcLogger.isLogging) {
            trcLogger.text(512L,CLASS_NAME,"stopTask","Event Queue is empty and there are no events in progress");
          }

          break;
        }

        try {
          if (trcLogger.isLogging) {
            trcLogger.text(1024L,CLASS_NAME,"stopTask","Waiting " + (pollingIntervalToClearEvents / 1000) +
                           " seconds before checking for empty event queue");
          }

          Thread.sleep(pollingIntervalToClearEvents);
        } catch (InterruptedException intExp) {
        }

        curTime+=pollingIntervalToClearEvents;

        if (curTime >= maxTimeToClearEvents) {
          if (trcLogger.isLogging) {
            trcLogger.text(512L,CLASS_NAME,"stopTask","Failed emptying event queue");
          }

          break;
        }       
      }

      if (trcLogger.isLogging) {
        trcLogger.text(1024L,CLASS_NAME,"stopTask","Event queue is empty...");         
      }
    }

    // Reasons 1, 2 and 3 each post their own event. Any other reason posts none, but still logs
    // the historical report and sets STOPPED.
    switch (reason) {
      case 1:
        if (trcLogger.isLogging) {
           trcLogger.text(65536L,CLASS_NAME,"stopTask","Task stopping for reason: END_OF_LIFE");
        }

        EventForwarder.uploadTaskEvent(20,this.getEndPointID(), this.getName(),
                                       "Job Completed: Task state released", trcLogger,transaction.getEventForwarder().getEventFile());
        break;
      case 2:
        if (trcLogger.isLogging) {
           trcLogger.text(65536L,CLASS_NAME,"stopTask","Task stopping for reason: SHUTDOWN");
        }

        EventForwarder.uploadTaskEvent(20,this.getEndPointID(), this.getName(),
                                       "Job Shutdown: Task state saved",trcLogger,transaction.getEventForwarder().getEventFile());

        // Only reason 2 saves the transaction state, after its event is uploaded. The other
        // reasons report the state as released.
        transaction.saveTransactionState();

        break;
      case 3:
        if (trcLogger.isLogging) {
           trcLogger.text(65536L,CLASS_NAME,"stopTask","Task stopping for reason: ABORT");
        }

        EventForwarder.uploadTaskEvent(30,this.getEndPointID(), this.getName(),
                                       "Job Aborted: Task state released", trcLogger,transaction.getEventForwarder().getEventFile());
        break;
      default:
    }

    transaction.getReport().logHistoricalReport();
    SubTransactionFactory.logManagementInfo(trcLogger);
    // Set last, after the events and reports, because stop() and execute() test for STOPPED to
    // decide whether teardown is finished.
    taskState = STOPPED;

    if (trcLogger.isLogging) {
      trcLogger.exit(256L,CLASS_NAME,"stopTask");
    }
  }

  // 
  // Called when the task is stopped before it was started; reports the abort event
  // and logs the management info.
  // 
  private void stopTaskOnCreate() {
    try {
       if (trcLogger.isLogging) {
         trcLogger.entry(128L,CLASS_NAME,"stopTaskOnCreate");
       }

       // With the event subsystem off, no event is posted. An IOException returns early and skips
       // the management-info log.
       if (STMProperties.getEventSubsystemEnabled()) {
         try {
           // Posts the event directly through EventDispatcherProxy because there is no transaction
           // whose event forwarder could be used before start().
           com.syrerio.xtela.core.framework.event.EventDispatcherProxy edp = new com.syrerio.xtela.core.framework.event.EventDispatcherProxy();

           edp.notify("0x40000", 30, this.getEndPointID(),
                      PDDateTime.toValue(new java.util.Date()).toString(),
                      "Job Name=\"" + this.getName() + "\" Job Aborted: Task state released");
         } catch (java.io.IOException ioExp) {
           if (trcLogger.isLogging) {
             trcLogger.text(16L,CLASS_NAME,"stopTaskOnCreate","Failed opening output stream for event reporting.");
             trcLogger.exception(16L,CLASS_NAME,"stopTaskOnCreate",ioExp);
           }

           //
           // Cannot upload event; abort task.
           //
           return;
         }
       }

       SubTransactionFactory.logManagementInfo(trcLogger);

       if (trcLogger.isLogging) { 
          trcLogger.text(16L,CLASS_NAME,"stopTaskOnCreate","Task terminated");  
       }
    } catch (Exception stopTaskEx) {
      if (trcLogger.isLogging) {
         trcLogger.text(16L,CLASS_NAME,"stopTaskOnCreate",
                        "Task called to stop before it was started; aborting task");
         trcLogger.exception(16L,CLASS_NAME,"stopTaskOnCreate",stopTaskEx);
      }
    }
  }

  /**
   * ERROR is set first, so start() returns without work and execute() throws. The console line is
   * repeated in the catch so it appears even when logging fails.
   */
  private void processCreateTaskFailure(Exception createEx) {
    try {
      taskState = ERROR;
      if (trcLogger.isLogging) {
         trcLogger.text(512L,CLASS_NAME,"processCreateTaskFailure","Failure experienced in creating task");
         trcLogger.exception(512L,CLASS_NAME,"processCreateTaskFailure",createEx);
      }

      System.out.println("STIP ERROR: Failed creating task "+taskID);
      SubTransactionFactory.logManagementInfo(trcLogger);
    } catch (Exception finalizeEx) {
      System.out.println("STIP ERROR: Failed creating task "+taskID);
    }
  }

  /**
   * Sets ERROR and reports errMsg. With no transaction yet, it is posted directly and only if the
   * event subsystem is on; otherwise it goes through the transaction's forwarder. Freeing and the
   * management-info log come after the try, so they run even when the upload throws. The one
   * exception is the early return on an IOException.
   */
  private void processStartTaskFailure(Exception startEx, String errMsg) {
    try {
      taskState = ERROR;

      if (trcLogger.isLogging) {
         trcLogger.text(512L,CLASS_NAME,"processStartTaskFailure",startEx.getMessage());
         trcLogger.exception(512L,CLASS_NAME,"processStartTaskFailure",startEx);
      }

      if (transaction == null) {
        if (STMProperties.getEventSubsystemEnabled()) {
          try {
            com.syrerio.xtela.core.framework.event.EventDispatcherProxy edp = new com.syrerio.xtela.core.framework.event.EventDispatcherProxy();
     
            edp.notify("0x40000", 
                       60, this.getEndPointID(),
                       PDDateTime.toValue(new java.util.Date()).toString(),errMsg);
          } catch (java.io.IOException ioExp) {
             if (trcLogger.isLogging) {
               trcLogger.text(512L,CLASS_NAME,"processStartTaskFailure",
                              "Failed opening output stream for event reporting.");
               trcLogger.exception(512L,CLASS_NAME,"processStartTaskFailure",ioExp);
             }

             //
             // Cannot upload event; abort task.
             //
             return;
          }
        }
      } else {
         EventForwarder.uploadTaskEvent(60,this.getEndPointID(), this.getName(),
                                        errMsg,trcLogger,transaction.getEventForwarder().getEventFile());
      }
    } catch (Exception finalizeEx) {
      System.out.println("STIP ERROR: Failed to initialize task "+taskID);
    }

    if (transaction != null) {
       transaction.freeAllocatedTransactions();
    }

    SubTransactionFactory.logManagementInfo(trcLogger);
  }

  /**
   * ERROR is set first, so the next execute() call throws at once. The freeing after the try runs
   * even when reporting the event fails.
   */
  private void processExecuteTaskFailure(Exception execEx) {
    try {
      taskState = ERROR;

      if (trcLogger.isLogging) {
         trcLogger.text(512L,CLASS_NAME,"processExecuteTaskFailure","Unable to execute task");
         trcLogger.exception(512L,CLASS_NAME,"processExecuteTaskFailure",execEx);
      }

      EventForwarder.uploadTaskEvent(60,this.getEndPointID(), this.getName(),
                                     "Application Error: Failed executing task", trcLogger,
				     transaction.getEventForwarder().getEventFile());

      SubTransactionFactory.logManagementInfo(trcLogger);
    } catch (Exception finalizeEx) {
      System.out.println("STIP ERROR: Failed to execute task "+taskID);
    }

    if (transaction != null) {
      transaction.freeAllocatedTransactions();
    }

    SubTransactionFactory.logManagementInfo(trcLogger);
  }

  /**
   * Like the execute-failure handler, but it posts its own event code and message. Because the
   * task ends in ERROR, the STOPPED branch in stop() is skipped.
   */
  private void processStopTaskFailure(Exception stopEx) {
    try {
      taskState = ERROR;

      if (trcLogger.isLogging) {
         trcLogger.text(512L,CLASS_NAME,"processStopTaskFailure","Unable to stop task");
         trcLogger.exception(512L,CLASS_NAME,"processStopTaskFailure",stopEx);
      }

      EventForwarder.uploadTaskEvent(50,this.getEndPointID(), this.getName(),
                                     "Application Error: Failed stopping task", trcLogger,
                                     transaction.getEventForwarder().getEventFile());
      SubTransactionFactory.logManagementInfo(trcLogger);
    } catch (Exception finalizeEx) {
      System.out.println("STIP ERROR: Failed to stop task "+taskID);
    }

    if (transaction != null) {
      transaction.freeAllocatedTransactions();
    }

    SubTransactionFactory.logManagementInfo(trcLogger);
  }

  /**
   * Sets ERROR and prints to the console before any event work. Unlike the other handlers, it has
   * no outer try, but it catches any Exception from the direct notify and returns early in that
   * case, which skips freeing and the management-info log.
   */
  private void processOutOfMemoryError(OutOfMemoryError outOfMemErr) {
    taskState = ERROR;

    System.out.println("STIP ERROR: FATAL OUT OF MEMORY ERROR!!!");

    if (transaction == null) {
      if (STMProperties.getEventSubsystemEnabled()) {
        try {
          com.syrerio.xtela.core.framework.event.EventDispatcherProxy edp = new com.syrerio.xtela.core.framework.event.EventDispatcherProxy();
    
          edp.notify("0x40000", 
                     60, this.getEndPointID(),
                     PDDateTime.toValue(new java.util.Date()).toString(),
                     "Application Error: Out of memory condition; task abort; user must restart endpoint!!!");
        } catch (Exception ioExp) {
           if (trcLogger.isLogging) {
             trcLogger.text(512L,CLASS_NAME,"processOutOfMemoryError",
                            "Failed opening output stream for event reporting.");
             trcLogger.exception(512L,CLASS_NAME,"processOutOfMemoryError",ioExp);
           }

           //
           // Cannot upload event; abort task.
           //
           return;
        }
      }
    }
    else {
       EventForwarder.uploadTaskEvent(60,this.getEndPointID(), this.getName(),
                                      "Application Error: Out of memory condition; task abort; user must restart endpoint!!!",
                                      trcLogger,transaction.getEventForwarder().getEventFile());
    }

    if (transaction != null) {
       transaction.freeAllocatedTransactions();
    }

    SubTransactionFactory.logManagementInfo(trcLogger);
  }
}
