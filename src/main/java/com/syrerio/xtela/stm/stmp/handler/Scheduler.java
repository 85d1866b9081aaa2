package com.syrerio.xtela.stm.stmp.handler;

import com.ibm.logging.TraceLogger;
import com.syrerio.xtela.stm.stmp.transaction.STMAbstractTransaction;
import com.syrerio.xtela.stm.stmp.transaction.SubTransactionFactory;
import com.syrerio.xtela.stm.stmp.util.STMLogger;
import com.syrerio.xtela.stm.stmp.util.STMProperties;

/**
 * The Scheduler is a singleton thread which takes pending transactions
 * from the scheduler queue and notifies each one to start its execution
 * once enough subtransaction instances could be reserved for it.
 * 
 * 
 */
public class Scheduler extends Thread {
	
	private static final String CLASS_NAME = "Scheduler";
	
	/**
	 * Read once when the class loads; a later change to the property has no effect.
	 */
	private static final int POLLING_INTERVAL = STMProperties.getSchedulerPollingInterval();
	
	private static Scheduler scheduler = null;
	private static SchedulerQueue schedulerQueue = null;
	private static boolean stopThread = false;
	
	/**
	 * Creates the scheduler queue and starts the scheduler thread.
	 */
	private Scheduler() {
		Scheduler.schedulerQueue = new SchedulerQueue();
		
		this.start();
	}
	
	/**
     * Gets an instance of the singleton Scheduler.
	 * @return	scheduler	a Scheduler instance
	 */
	public static synchronized Scheduler getInstance() {
		// Synchronized, so two threads calling this at the same time share one scheduler thread.
		if (scheduler == null) {
			scheduler = new Scheduler();
		}
		return scheduler;
	}
	
	/**
	 * Places the specified transaction into the scheduler queue. The 
	 * queue is maintained by the SchedulerQueue class.
	 * 
	 * @param   transaction STMAbstractTransaction
	 */
	public static void scheduleTransaction(STMAbstractTransaction transaction) {
		// getInstance must have run first, because the queue is only created by the constructor.
		schedulerQueue.enqueue(transaction);
	}


	/**
	 * Executed by the Scheduler instance thread. Each pass through the 
	 * thread removes the next transaction from the queue and waits until
	 * it can be started. While the transaction cannot be started, the
	 * thread sleeps for the polling interval and tries again.
	 */
	public void run() {

		boolean notEnoughResources = true;
		
		while (true) {
			STMAbstractTransaction initiatedTransaction =  schedulerQueue.dequeue();
			// Dequeue blocks until an entry is there or until terminate unblocks it, and returns
			// null when woken with nothing queued.
			if (initiatedTransaction == null) {
				if (stopThread) break;
				continue;
			}
			TraceLogger trcLogger = STMLogger.getLogger(initiatedTransaction.getTaskID());
			if (trcLogger.isLogging) trcLogger.text(1024L, CLASS_NAME, "run", "Dequeued a pending transaction from scheduler queue");
			
			// A transaction dequeued after terminate is dropped without being notified.
			if (stopThread) {
				if (trcLogger.isLogging) trcLogger.text(1024L, CLASS_NAME, "run", "Stopping scheduler thread");			
				break;
			} 
			
			// Waits on this one transaction until enough subtransaction instances can be reserved,
			// so the transactions behind it wait even if they are smaller.
			while (notEnoughResources) {
				if (SubTransactionFactory.reserveInstances(initiatedTransaction.getTransactionSize(), trcLogger)) {

					// notify needs the transaction's monitor; the waiting thread wakes only if it
					// is already in wait() on the same object.
					synchronized (initiatedTransaction) {
						if (trcLogger.isLogging) trcLogger.text(1024L, CLASS_NAME, "run", "Notifying pending transaction to start execution");
                        
                        if (STMProperties.getStandAloneMode()) {
                            System.out.println("Notifying pending transaction " + initiatedTransaction.getTaskID() + " to start execution");
                        }
                        
						initiatedTransaction.notify();
					}		
					notEnoughResources = false;
				} else {
					try {
						Thread.sleep(POLLING_INTERVAL);
					} catch(InterruptedException e) {
						if (trcLogger.isLogging) {
							trcLogger.text(16L, CLASS_NAME, "run", "Unable to schedule polling interval");
							trcLogger.exception(16L, CLASS_NAME, "run", e);
						}
					}
				}
			}
			// Reset for the next transaction in the queue.
			notEnoughResources = true;
		}
	}
	
	/**
	 * Removes the specified transaction from the scheduler queue.
	 * 
	 * @param   transaction 	transaction to be removed from queue
	 * @return  boolean			returns true if transaction was removed
	 */
	public boolean removeTransaction(STMAbstractTransaction transaction) {
		return schedulerQueue.removeTransaction(transaction);
	}
	
	/**
	 * Terminates the scheduler thread.
	 */
	public synchronized void terminate() {
		stopThread = true;
		// A non-empty queue lets run dequeue its next entry and reach the stop check; an empty one
		// is unblocked instead.
		if (schedulerQueue.isEmpty()) {
			schedulerQueue.unblock();
		}
	}

}
