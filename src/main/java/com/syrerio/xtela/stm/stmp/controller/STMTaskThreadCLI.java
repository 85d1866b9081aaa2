package com.syrerio.xtela.stm.stmp.controller;

import com.ibm.logging.TraceLogger;
import com.syrerio.xtela.core.task.ExecutionFailedException;
import com.syrerio.xtela.stm.stmp.transaction.SubTransactionFactory;
import com.syrerio.xtela.stm.stmp.util.ResourceMonitor;
import com.syrerio.xtela.stm.stmp.util.STMLogger;

import java.util.Date;

/**
 * Controls thread execution of task.
 */
public class STMTaskThreadCLI extends Thread {
	
	/* Constants */
	private static final String CLASS_NAME = "STMTaskThreadCLI";
	
	/* Duration of time between subsequent task runs */
	private static final int EXECUTION_FREQUENCY = 300000;  // in millisecs; set at 5 mins

	/* Flag that controls one time display output when task executed iteratively */
	private static boolean displayArgs = true;
	
	/* TraceLogger */
	private TraceLogger trcLogger = null;
	
	/* Parsed command line arguments that determine the executed task */
	private String[] args;
	
	/* Name of task */
	private String jobName;

	/* ID assigned to a particular task
	 *   A task may run one or many times reflecting iterative transactions
	 *   The taskID identifies the task rather than individual transactions 
	 */
	private String taskID;

	/* The completion status of the task distinguishing if a task finished 
	 * or not. 
	 */ 
	private volatile boolean status = false;
	
	/**
	 * Constructor
	 */
	private STMTaskThreadCLI() {
	}
	
	/**
	 * Constructor
	 * @param args          String[]
	 * @param jobName       String
	 * @param taskID        String
	 */
	public STMTaskThreadCLI(String[] args, String jobName, String taskID) {

		// The logger is created before any field is set because run() reads trcLogger on the new
		// thread as soon as start() below is called.
		this.trcLogger = STMLogger.createLogger(taskID);
				
		/* Initialize fields with values specified as input on command line */
		this.args = args;
		// These fields must be assigned before start(); run() reads jobName, taskID and args on
		// the new thread.
		this.jobName = jobName;
		this.taskID = taskID;
		
		/* Start thread of execution */
		start();  // Thread API startup of thread
		
	}
	
	/**
	 * Executes the process that completes a transaction, and then waits for one 
	 * repeat cycle before executing again.
	 * The end of the specified amount of time marks the beginning of the next 
	 * cycle.
	 */
	public void run() {

		// Every trace call is guarded by isLogging so the message strings are not built when
		// tracing is off.
		if (trcLogger.isLogging) trcLogger.entry(128L, CLASS_NAME, "run");
		
		/* Initialize task thread */
		STMTaskCLI cli = new STMTaskCLI(jobName, taskID);

		/* Log resource status */
		ResourceMonitor.logStatus("STM:main; Resource status prior to starting task", trcLogger);
		
		try {
			cli.start(args);
			

			/* Show input task data - print one time only. */
			synchronized (STMTaskThreadCLI.class) {
				// displayArgs is static, so only the first task thread in the process prints its
				// arguments; the class lock serializes separate threads.
				if(displayArgs) {
					displayArgs = false;
					/* Display name-value pairs for task. */
					cli.processCommandLine(args, false);
				}
			}
		} catch (TaskInitException tie) {
			// An init failure marks the task finished (status true) and returns without waiting,
			// so no later notify is needed for this thread.
			if (trcLogger.isLogging) {
				trcLogger.text(512L, CLASS_NAME, "run", "PANIC: task => " + taskID + " aborted");
				trcLogger.exception(512L, CLASS_NAME, "run", tie);
			}
			/* Display message to console */
			System.out.println("******** Error initializing task# " + taskID + "********");
			/* Set completion status indicating task is finished */
			status = true;
			return;
		}
		
		try {
			// If this throws, the active task count is reset and the thread ends without waiting.
			executeSchedule(cli, args);
			
			/* Log resource status */
			ResourceMonitor.logStatus("STM:main; Resource status prior to stopping task", trcLogger);

		} catch (Exception e) {
			if (trcLogger.isLogging) {
				trcLogger.text(512L, CLASS_NAME, "run", "Failure executing task schedule... Terminating thread");
				trcLogger.exception(512L, CLASS_NAME, "run", e);
			}
			/* The task did not shut down gracefully; let the SubTransactionFactory
			 * reset its active task count.
			 */
			SubTransactionFactory.resetActiveTask(trcLogger);
			/* Set completion status; returning here skips the wait below */
			status = true;
			return;
		}
		
		/* Thread cannot terminate until it is notified to stop. */
		if (trcLogger.isLogging) {
			trcLogger.text(512L, CLASS_NAME, "run", "Task thread complete; waiting for notification to exit thread" );
		}
		
		/* Wait for notification to terminate thread */
		try {
			// The thread blocks here until another thread calls notify on this object; cli.stop()
			// runs only after that notification. The status is set under the same lock, so the
			// notify it brings can only come once this thread waits.
			synchronized(this) {
				/* Set completion status indicating task is finished and being terminated */
				status = true;
				wait();
			}
			if (trcLogger.isLogging) trcLogger.text(65536L, CLASS_NAME, "run", "Task thread notified; exiting..." );
			// If wait() throws, control skips this call, so the cli is not stopped on that path.
			cli.stop();  // Cleanup cli utility
		} catch (Exception e) {
			if (trcLogger.isLogging) {
				trcLogger.text(512L, CLASS_NAME, "run", "Failed to wait... Ignore" );
				trcLogger.exception(512L, CLASS_NAME, "run", e);
			}
		}
		
		if (trcLogger.isLogging) {
			trcLogger.exit(256L, CLASS_NAME, "run");
		}
	}

	/**
	 * Forces the given thread to stop in an attempt to recover resources.
	 * @param thread
	 */
	public void cleanup(Thread thread) {
		if (trcLogger.isLogging) trcLogger.text(16L, CLASS_NAME, "cleanup", "Forcing thread to stop in an attempt to recover resources in response to exception in monitor thread");
		// Thread.stop() ends the target thread at once by throwing ThreadDeath in it, without
		// running its normal shutdown steps.
		thread.stop();
	}

	/**
	 * Returns the task status.
	 * A status of true indicates the task finished.
	 * @return boolean 
	 */
	public boolean getCompletionStatus() {
		// True after an init failure, after the schedule fails, or once the schedule completed and
		// the thread waits to be notified.
		return status;
	}

	/**
	 * Returns the taskID.
	 * @return String 
	 */
	public String getTaskID() {
		return taskID;
	}

	/**
	 * Calculates time between subsequent executions.
	 * Executes the transaction defined by the task arguments.
	 * Waits for time period between transactions to complete.
	 * @param stm         STMTaskCLI that executes the task transaction
	 * @param args        The parsed command line arguments defining the task 
	 */
	private void executeSchedule(STMTaskCLI stm, String[] args) {

		/* Execute transaction repeat number of times at specified interval */
		long repeatFrequency = getScheduleInterval();
		// A repeat count of zero or less means the loop body never runs and no transaction
		// executes.
		int repeatNumber = getScheduleIterations();

		long actualTimeInterval = 0l;
		for(int i = 0; i < repeatNumber; i++) {

			/* Log resource status */
			ResourceMonitor.logStatus("STMTaskThreadCLI:executeSchedule; Resource status prior to executing task", trcLogger);

			/* Calculate time to begin processing the next task transaction */
			long currentTime = new Date().getTime();
			// The next start time is fixed before executing, so execution time counts against the
			// interval. For example, with 300000 ms and a 20000 ms run, the sleep is 280000 ms.
			long nextTime = currentTime + repeatFrequency;
			
			// Only ExecutionFailedException ends the schedule here; other exceptions propagate to
			// run().
			try {
				if (trcLogger.isLogging) {
					trcLogger.text(1024L, CLASS_NAME, "executeSchedule", "Executing transaction #" + i);
				}
				System.out.println("Executing transaction #" +i +" for task "+ taskID);

				/* Execute */
				stm.execute();
			} catch (ExecutionFailedException efe) {
				if (trcLogger.isLogging) {
					trcLogger.text(512L, CLASS_NAME, "executeSchedule", "Unrecoverable error occurred in executing task");
					trcLogger.exception(512L, CLASS_NAME, "executeSchedule", efe);
				}
				/* Error occurred processing current transaction.  Terminate the
				 * task because an unrecoverable problem occurred. 
				 */
				return;
			}
			
			// The last iteration breaks right after its transaction, so no sleep follows it.
			long newTime = new Date().getTime();
			
			/* Stop processing tasks when finished last iteration */
			if(i >= repeatNumber-1 ) break;
			
			/* Wait for the next run, or issue warning if the interval was exceeded */
			if(newTime <= nextTime) {
				
				/* Determine delay time between repeats */
				long delTime = nextTime - newTime;
				
				// The transaction number printed is that of the one just completed, not the next
				// one.
				System.out.println("Waiting "+delTime +" millisecs before starting transaction #" + i +" for task "+ taskID);
				if (trcLogger.isLogging) {
					trcLogger.text(1024L, CLASS_NAME, "executeSchedule", "Sleep - calculated: " + delTime);
				}
				/* Wait for time to schedule next execution */
				try {
					// An interrupt only cuts this sleep short; the loop goes on to the next
					// transaction at once.
					Thread.sleep(delTime);
				} catch (InterruptedException ie) {
					if (trcLogger.isLogging) {
						trcLogger.text(512L, CLASS_NAME, "executeSchedule", "Error occurred in scheduling exceution");
						trcLogger.exception(512L, CLASS_NAME, "executeSchedule", ie);
					}
				}

			} else {
				// The actual interval is the full span from this transaction's start to its end.
				// For example, 300000 + (350000 - 300000) = 350000 ms; the next transaction starts
				// with no delay.
				actualTimeInterval = repeatFrequency + (newTime - nextTime);

				if (trcLogger.isLogging) {
					trcLogger.text(1024L, CLASS_NAME, "executeSchedule", "Failed to execute transaction within its expected interval");
				}

				System.out.println("\n***** Failed to execute transaction " + taskID
						+ " within its scheduled interval => " + repeatFrequency
						+ "; actual interval => " + actualTimeInterval + " *****\n");
			}
		}
		
	}


	/**
	 * Determines rate a task repeats processing a transaction.
	 * @return long
	 */
	private long getScheduleInterval() {

		// Only the first "-rf" option is read; the loop breaks after it even if no value follows.
		long repeatFrequency = EXECUTION_FREQUENCY;  // Default time is 5 minutes in millisecs
		
		/* Look for command line parm specifying time interval between
		 * subsequent executions.
		 */

		String parm = null;

		for(int i = 0; i < args.length; i++ ) {
			parm = args[i];
			if(parm.equals("-rf")) {
				if(++i < args.length) {
					try {
						// A negative value parses successfully; in executeSchedule it makes
						// nextTime earlier than the start, so every interval is reported as
						// exceeded and there is no sleep.
						repeatFrequency = Long.parseLong(args[i]);
						if (trcLogger.isLogging) {
							trcLogger.text(16L, CLASS_NAME, "executeSchedule", "Parameter: Repeat frequency set at => " + repeatFrequency);

						}
					} catch (NumberFormatException e) {
						if (trcLogger.isLogging) {
							trcLogger.text(512L, CLASS_NAME, "executeSchedule", "Error processing option specifying repeat frequency; \n" +
								"Parameter: Repeat frequency set at => " + repeatFrequency);
							trcLogger.exception(512L, CLASS_NAME, "executeSchedule", e);
						}
						/* A non-parsible argument causes repetitions to execute at
						 * frequency of once per millisecond.
						 */
						repeatFrequency = 1;
					}
					
				}
				break;
			}
		}
		
		return repeatFrequency;
	}


	/**
	 * Determines number of times to repeat processing a transaction.
	 * The default number of repeats is 1.
	 * @return int
	 */
	private int getScheduleIterations() {
		/* Look for command line parm specifying number of executions */
		int repeatNumber = 1;

		String parm = null;

		for(int i = 0; i < args.length; i++ ) {
			parm = args[i];
			if(parm.equals("-rn")) {
				if(++i < args.length) {
					try {
						// Zero or a negative count parses successfully and makes executeSchedule
						// run no transaction.
						/* Force number of iterations to execute */
						repeatNumber = Integer.parseInt(args[i]);

						if (trcLogger.isLogging) {
							trcLogger.text(16L, CLASS_NAME, "executeSchedule", "Parameter: Repeat number set at => " + repeatNumber);

						}
					} catch (NumberFormatException e) {
						if (trcLogger.isLogging) {
							trcLogger.text(512L, CLASS_NAME, "executeSchedule", "Error processing option specifying repeat number; \n" +
									"Parameter: Repeat number set at => " + repeatNumber);
							trcLogger.exception(512L, CLASS_NAME, "executeSchedule", e);
						}
						/* A non-parsible argument causes number of repetitions
						 * to run only once.
						 */
						repeatNumber = 1;
					}
				}
				// Only the first "-rn" option is considered.
				break;
			}
		}
		
		return repeatNumber;
	}

}
