package com.syrerio.xtela.stm.stmp.handler;

import com.ibm.logging.TraceLogger;
import com.syrerio.xtela.stm.stmp.transaction.STMAbstractTransaction;
import com.syrerio.xtela.stm.stmp.util.Queue;
import com.syrerio.xtela.stm.stmp.util.STMLogger;
import com.syrerio.xtela.stm.stmp.util.STMProperties;

/**
 * A thread which manages uploading events from a queue.
 */

public class EventHandler extends Thread
{
    /**
     * The three limits are read once, when the class loads, so property changes made later have no
     * effect on handlers already running.
     */
    private static final int MAX_UPLOADS = STMProperties.getMaxEventRetrys();
    private static final int EVENT_RETRY_INTERVAL = STMProperties.getEventRetryInterval();
    private static final int EVENT_UPLOAD_FAILURE_LIMIT = STMProperties.getEventUploadFailureLimit();

    private static final String CLASS_NAME = "EventHandler";

    private STMAbstractTransaction transaction;
    private Queue              eventQueue;
    private TraceLogger        trcLogger;
    /**
     * Both flags are written by one thread and read by another through terminate and
     * isEventInProgress, so they are volatile.
     */
    private volatile boolean   stopThread = false;
    private volatile boolean   eventInProgress = false;
    /**
     * Counts dropped events for the life of this handler and is never reset, so after the limit is
     * reached no further notifications are sent.
     */
    private int                eventUploadFailures;
    private String             jobName;


    /**
     * Default constructor created to prevent inadvertent use of this method <br>
     */
    private EventHandler()
    {
        // empty constructor

    }


    /**
     * Constructor for class EventHandler.
     * 
     * @param     sub  S/TM transaction object
     * @param     queue event queue
     */

    public EventHandler( STMAbstractTransaction sub, Queue queue )
    {
        // The logger is taken from the transaction's task ID, so a null transaction fails here,
        // before any thread is started.
        this.trcLogger = STMLogger.getLogger( sub.getTaskID() );

        if( trcLogger.isLogging )
        {
            trcLogger.entry( 128L,
                    CLASS_NAME, "constructor" );
        }
        // Save input parameters in object
        transaction = sub;
        eventQueue  = queue;

        // The thread starts from inside the constructor, so run may begin before the caller
        // receives the reference; all fields it reads are assigned above this call.
        start();
    }


    /**
     * Run method for the event handler
     *
     * @see java.lang.Thread
     */

    public void run()
    {
        String         endPointID;
        Event          event = null;


        // Read once before the loop so the abort notice in the catch block can name the endpoint
        // without calling back into the transaction.
        endPointID = transaction.getEndPointID();
        try
        {
            while( true )
            {
                if( trcLogger.isLogging )
                {
                    trcLogger.text( 
                            65536L,
                            CLASS_NAME,
                            "eventHandler",
                            "***** Waiting for event *****" );
                }
                // check if running flag is reset

                if( stopThread )
                {
                    if( trcLogger.isLogging )
                    {
                        trcLogger.text( 
                                65536L,
                                CLASS_NAME,
                                "eventHandler",
                                "***** Stopping event handler for task# " 
                                + transaction.getTaskID() + " *****" );
                    }
                    return;
                }

                // take the next event from the queue

                event = (Event) eventQueue.dequeue();

                // Marked before the null check so that terminate does not see an empty queue and
                // an idle handler while a dequeued event has not yet been uploaded or requeued.
                eventInProgress = true;

                // A null from dequeue is logged and skipped; the loop then checks the stop flag
                // and waits again.
                if ( event == null )
                {
                    if ( trcLogger.isLogging )
                        trcLogger.text( 512L,
                                CLASS_NAME,  "eventHandler",
                                "Synchronization error: Returned null event!" );

                    // reset eventInProgress flag

                    eventInProgress = false; 
                    continue;
                }

                if ( trcLogger.isLogging )
                {
                    trcLogger.text( 1024L,
                            CLASS_NAME, "eventHandler",
                            "Event retrieved from queue => " + event );
                }

                // before the first upload attempt of an event, wait a bit
                // if no other events are queued

                if( (event.getUploadFailures() == 0) && eventQueue.isEmpty() )
                {
                    try
                    {
                        if( trcLogger.isLogging )
                        {
                            trcLogger.text( 1024L,
                                    CLASS_NAME, "eventHandler", 
                                    "Waiting for " + EVENT_RETRY_INTERVAL
                                    + " msecs before making first attempt to upload event" );
                        }

                        // An interrupt cuts the pause short and the upload goes ahead; the
                        // interrupt is logged and not passed on.
                        Thread.sleep( EVENT_RETRY_INTERVAL );
                    }
                    catch ( InterruptedException e )
                    {
                        if ( trcLogger.isLogging )
                        {
                            trcLogger.text( 512L,
                                    CLASS_NAME,  "eventHandler",
                                    "Failed to wait before first attempt to upload event" );
                            trcLogger.exception( 512L,
                                    CLASS_NAME, "eventHandler", e );
                        }
                    }
                }

                if ( event.upload() )
                {
                    if( trcLogger.isLogging )
                    {
                        trcLogger.text( 65536L,
                                CLASS_NAME, "eventHandler", 
                                "Upload of event successful after " 
                                + event.getUploadFailures() + " failures!!!" );
                        trcLogger.text( 65536L,
                                CLASS_NAME, "eventHandler", 
                                "Event => \n" + event.formatEvent() );
                    }

                    // reset eventInProgress flag

                    eventInProgress = false;

                    continue;
                }
                else // event upload failed *************************************
                {
                    // Once an event has failed MAX_UPLOADS times it is
                    // dropped and the administrator is notified; these
                    // notifications stop after EVENT_UPLOAD_FAILURE_LIMIT
                    // dropped events.  Otherwise the event is requeued,
                    // after a delay if no other events are waiting.

                    if( trcLogger.isLogging )
                    {
                        trcLogger.text( 65536L,
                                CLASS_NAME, "eventHandler", 
                                "Failed on " + event.getUploadFailures() +
                                " attempts to upload event!!!" );
                    }
                    // Compared against the event's own failure count, so each event gets its own
                    // MAX_UPLOADS attempts before it is dropped.
                    if ( event.getUploadFailures() >= MAX_UPLOADS )
                    {
                        if( trcLogger.isLogging )
                        {
                            trcLogger.text( 512L,
                                    CLASS_NAME, "eventHandler",
                                    "Failed to upload event "
                                    + event.getUploadFailures() 
                                    + " times... Limit exceeded" );
                        }

                        // notify the admin only up to EVENT_UPLOAD_FAILURE_LIMIT times
                        if( ++eventUploadFailures < EVENT_UPLOAD_FAILURE_LIMIT )
                        {
                            EventForwarder.uploadTaskEvent( 
                                    50, endPointID,
                                    transaction.getName(), 
                                    "Application Error: Failed to upload event",
                                    trcLogger, transaction.getEventForwarder().getEventFile() );
                        }
                        else if( eventUploadFailures == EVENT_UPLOAD_FAILURE_LIMIT )
                        {
                            // Both branches send the same endpoint ID; this one reads it again
                            // from the transaction rather than using endPointID.
                            EventForwarder.uploadTaskEvent( 
                                    50, 
                                    transaction.getEndPointID(),
                                    transaction.getName(), 
                                    "Application Error: Failed to upload event "
                                    + "- last notification",
                                    trcLogger, transaction.getEventForwarder().getEventFile() );
                        }

                        // drop this event and start over again without
                        // reseting count of failures

                        // reset eventInProgress flag

                        eventInProgress = false;

                        continue;
                    }
                    else if( eventQueue.isEmpty() )
                    {
                        try
                        {
                            if( trcLogger.isLogging )
                            {
                                trcLogger.text( 1024L,
                                        CLASS_NAME, "eventHandler", 
                                        "Waiting for " + EVENT_RETRY_INTERVAL
                                        + " msecs before queueing event" );
                            }

                            Thread.sleep( EVENT_RETRY_INTERVAL );
                        }
                        catch ( InterruptedException e )
                        {
                            if ( trcLogger.isLogging )
                            {
                                trcLogger.text( 512L, 
                                        CLASS_NAME, "eventHandler",
                                        "Unable to schedule task interval" );
                                trcLogger.exception( 512L, 
                                        CLASS_NAME, "eventHandler", e );
                            }
                        }
                    }

                    // requeue the message  if this point is reached

                    if( trcLogger.isLogging )
                    {
                        trcLogger.text( 65536L, CLASS_NAME,
                                "eventHandler", "Requeueing upload event" );
                    }
                    // Requeued at the tail, so other events waiting in the queue are tried before
                    // this one is tried again.
                    eventQueue.enqueue( event );
                }                                    // end upload event failed
                eventInProgress = false;             // reset eventInProgress flag

            }
        }
        catch ( Exception e )
        {
            // Any exception, including one from a queue or upload call, ends the thread for good;
            // it is not restarted, and a notice is sent after logging. The event being handled is
            // lost, and no longer counts as in progress.
            eventInProgress = false;
            if ( trcLogger.isLogging )
            {
                trcLogger.text( 512L, CLASS_NAME, "run",
                        "Failed maintaining execution in event handler thread;  " +
                        "Execution aborted." );
                trcLogger.exception( 512L, CLASS_NAME,
                        "run", e );
            }

            // notify the admin

            EventForwarder.uploadTaskEvent( 
                    50, 
                    endPointID, transaction.getName(),
                    "Application Error: Event thread aborted", trcLogger, transaction.getEventForwarder().getEventFile() );
        }
    }


    /**
     * Determine if an event is waiting to be uploaded
     *
     * @return     <code>true</code> if event processing in progress;  
     * otherwise <code>false</code>
     */

    public boolean isEventInProgress()
    {
        return eventInProgress;
    }


    /**
     * Set the state of the event handler so that it will exit event processing
     * after all events on the queue have been processed successfully.
     * <P>Successfully indicates that the event queue is emptied and the value
     * of eventInProgress is false.  The value of eventInProgress is set 
     * indirectly in the run method and indicates whether or not there is an
     * event being processed.  If there is an event being processed, eventInProgress
     * shall indicate this with a boolean value of true. After the successful
     * upload of an event, this attribute shall be set to false.
     * The handler also stops if the queue is not cleared within the
     * maximum time to clear events.
     */

    public void terminate()
    {
        // Called on the caller's thread and blocks it until the queue drains or the maximum wait
        // has passed.
        int interval,
        maxWaitTime,
        elapsedTime;

        elapsedTime = 0;

        maxWaitTime = STMProperties.getMaxTimeToClearEvents();
        interval    = STMProperties.getPollingIntervalToClearEvents();

        while( true )
        {
            // Both conditions are needed: the queue is empty while the handler holds an event it
            // dequeued, until that event is uploaded, dropped or requeued.
            if(( eventQueue.isEmpty() ) && ( !eventInProgress ) )
            {
                if( trcLogger.isLogging )
                {
                    trcLogger.text( 512L, CLASS_NAME,
                            "terminate",
                            "Event Queue is empty and there are no events in "
                            + "progress");
                }

                break;
            }

            try
            {
                if( trcLogger.isLogging )
                {
                    trcLogger.text( 1024L, CLASS_NAME,
                            "terminate",
                            "Waiting " + (interval / 1000) + " seconds before "
                            + "checking for empty event queue");
                }

                // An interrupt is swallowed and the full interval is still added, so interrupts
                // shorten the real wait but not the counted time.
                Thread.sleep( interval );
            }
            catch( InterruptedException e ) { }                  // don't log exception

            // The elapsed time counts only sleep intervals, not time spent on checks. For example,
            // with a 5000 ms interval and a 12000 ms maximum, the loop stops after three sleeps.
            elapsedTime += interval;

            // A zero or negative interval never advances toward the limit in real time; with a
            // zero interval the loop spins until the limit test or the drain check ends it.
            if( elapsedTime < maxWaitTime )
                continue;
            else   // maximum wait time exceeded
            {
                if( trcLogger.isLogging )
                {
                    trcLogger.text( 512L, CLASS_NAME, "execute",
                            "Failed emptying event queue");
                }

                break;
            }
        }

        if( trcLogger.isLogging )
        {
            trcLogger.text( 1024L, CLASS_NAME,
                    "terminate", "Event queue is empty..." );
        }
        // Set both after a drain and after a timeout; in the timeout case, events still in the
        // queue are not uploaded once the thread sees the flag.
        stopThread = true;                              // stop the handler thread
    }

} // end class EventHandler
