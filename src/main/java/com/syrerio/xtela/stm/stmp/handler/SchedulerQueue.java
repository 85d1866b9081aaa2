package com.syrerio.xtela.stm.stmp.handler;

import com.ibm.logging.TraceLogger;
import com.syrerio.xtela.stm.stmp.transaction.STMAbstractTransaction;
import com.syrerio.xtela.stm.stmp.util.STMLogger;

import java.util.Vector;

/**
 *
 * This class allow to manage a queue of requests to be executed when resources of interfaces,
 * which transaction requires, are unlocked.
 *
 */
public class SchedulerQueue {

  // ---- Attributes ---- //

  private static final String CLASS_NAME = "SchedulerQueue";

  // ---- Vector which represents requests collection ---- //
  private Vector queue;

  /**
   *
   * Constructor for this class.
   *
   */
  public SchedulerQueue() {

    // ---- creates new collection vector ---- //
    queue = new Vector();

  }

  /**
   *
   * Enqueues a transaction.
   *
   * @param   STMAbstractTransaction
   *
   */
  public synchronized void enqueue(STMAbstractTransaction transaction) {
    TraceLogger trcLogger = STMLogger.getLogger(transaction.getTaskID());

    // ---- this request is pending in a queue, throw away ---- //
    if(queue.contains(transaction)) {

      // ---- trace message ---- //
      if (trcLogger.isLogging) {
        trcLogger.text(1024L,
                       CLASS_NAME,
                       "enqueue",
            "Failed to enqueue transaction; already pending...");
      }

      // A duplicate is dropped and reported as a missed execution interval, so one transaction is
      // never queued twice.
      EventForwarder.uploadTaskEvent(50,
                                     transaction.getEndPointID(),
                                     transaction.getName(),
                                     new StringBuffer("Application Error: Missed execution interval running task ").append(transaction.getTaskID()).toString(),
                                     trcLogger,
                                     (transaction.getEventForwarder()).getEventFile());

      // ---- exit method ---- //
      return;
    }

    // ---- trace message ---- //
    if (trcLogger.isLogging) {
      trcLogger.text(1024L,
                     CLASS_NAME,
                     "enqueue",
          "Enqueuing transaction for execution when resources become available");
    }

    queue.addElement(transaction);

    // Wakes one thread blocked in dequeue; called while holding this monitor, as wait/notify
    // require.
    notify();
  }

  /**
   *
   * Dequeues a transaction.
   *
   * @return transaction STMAbstractTransaction; dequeued transaction, or null if woken while empty
   *
   */
  public synchronized STMAbstractTransaction dequeue() {
    // Stays null when the wait ends with nothing queued; callers must handle that.
    STMAbstractTransaction transaction = null;

    if(queue.isEmpty()) {

      // Any exception, including interruption, is swallowed and the method falls through to return
      // null.
      try {
        // Waits only once, not in a loop, so a wake from unblock or a spurious wakeup returns with
        // the queue still empty.
        wait();
      }
      catch(Exception e) {
        // ---- not interesting exception ---- //
      }
    }

    // ---- get first element of collection ---- //
    if(!queue.isEmpty()) {

      // Oldest entry first, giving first-in first-out order.
      transaction = (STMAbstractTransaction)queue.elementAt(0);

      queue.removeElementAt(0);
    }

    return transaction;
  }

  /**
   *
   * Unblocks an empty queue.
   *
   * @return boolean; true if unblock is done, else false
   *
   */
  public synchronized boolean unblock() {
    boolean retCode = false;
    // Notifies only when empty, so a waiting consumer is woken to receive null instead of a
    // transaction.
    if(queue.isEmpty()) {
      // ---- awakes dequeue function ---- //
      notify();
      retCode = true;
    }

    return retCode;
  }

  /**
   *
   * Removes a transaction from the queue.
   *
   * @param   STMAbstractTransaction
   *
   * @return  boolean; true if the transaction was removed, else false
   *
   */
  public synchronized boolean removeTransaction(STMAbstractTransaction transaction) {
      // Removes the first entry equal to the argument; false if it was not queued.
      return queue.removeElement(transaction);
  }

  /**
   *
   * Checks if queue is empty.
   *
   * @return boolean; true or false
   *
   */
  public boolean isEmpty() {
      // Not synchronized; the answer may be stale by the time the caller acts on it.
      return queue.isEmpty();
  }

}
