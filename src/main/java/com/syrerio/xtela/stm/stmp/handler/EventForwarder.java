package com.syrerio.xtela.stm.stmp.handler;

import com.ibm.logging.TraceLogger;
import com.syrerio.xtela.core.framework.event.EventDispatcherProxy;
import com.syrerio.xtela.core.objectmodel.kernel.PDDateTime;
import com.syrerio.xtela.stm.stmp.transaction.STMAbstractTransaction;
import com.syrerio.xtela.stm.stmp.transaction.STMSubTransaction;
import com.syrerio.xtela.stm.stmp.util.FormatterHelper;
import com.syrerio.xtela.stm.stmp.util.Queue;
import com.syrerio.xtela.stm.stmp.util.STMLogger;
import com.syrerio.xtela.stm.stmp.util.STMProperties;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * Per-transaction front end for events: with the subsystem enabled it queues events for an
 * EventHandler thread, and with event logging enabled it also writes each event to a file.
 */
public class EventForwarder {
    // Internal data members
    protected Queue eventQueue;
    protected EventHandler eventHandler;
    private EventDispatcherProxy eventDispatcher;
    private FileWriter eventFile;
    /**
     * Both flags are read once when the class loads and are shared by every instance; eventLogging
     * can also be switched off for all instances when the shared file cannot be opened.
     */
    private static boolean eventSubsystemEnabled = STMProperties.getEventSubsystemEnabled();
    private static boolean eventLogging = STMProperties.getEventLogging();
    // Class name for logging
    private static final String CLASS_NAME = "EventForwarder";
    // TraceLogger instance
    private TraceLogger trcLogger;
    // The transaction with the data needed to create an Event
    private STMAbstractTransaction transaction;

    /**
     * EventForwarder - Creates and initializes the various components required
     *                  to submit and process STM events.
     * @param initTransaction - Transaction to be used with each event submitted.
     */
    public EventForwarder(STMAbstractTransaction initTransaction) {
        // Hold the STMAbstractTransaction
        transaction = initTransaction;
        // Get the per-task Logger
        trcLogger = STMLogger.getLogger(transaction.getTaskID());
        // Trace the creation of the object
        if (trcLogger.isLogging) {
            trcLogger.entry(128L, CLASS_NAME, "constructor");
            trcLogger.text(1024L, CLASS_NAME, "constructor", "Event system enabled status => " + eventSubsystemEnabled);
            trcLogger.text(1024L, CLASS_NAME, "constructor", "Event Logging => " + eventLogging);
        }
        // Open the event logging stream if event logging is enabled
        if (eventLogging) createEventFile();
    }
    /**
     * init - Create and initialize various objects used to submit events.
     */
    public void init() {
        if (trcLogger.isLogging)
            trcLogger.entry(128L, CLASS_NAME, "init");
        // Check if the event subsystem is available and enabled
        if (eventSubsystemEnabled) {
            // If the proxy cannot be created, eventDispatcher stays null but the queue and handler
            // are still made, so queued events will fail when they upload.
            try {
                // Open output stream for event reporting
                eventDispatcher = new EventDispatcherProxy();                               
            } catch (IOException exception) {
                if (trcLogger.isLogging) {
                    trcLogger.text(512L, CLASS_NAME, "constructor", "Failed opening output stream for event reporting.");
                    trcLogger.exception(512L, CLASS_NAME, "constructor", exception);
                }
            }
            // Create an event handler queue
            if (trcLogger.isLogging)
                trcLogger.text(65536L, CLASS_NAME, "constructor", "Creating event queue");
            // init must run before uploadEvent or completeExecution when the subsystem is enabled,
            // or eventQueue and eventHandler are still null.
            eventQueue = new Queue(trcLogger);
            // Create and start an event handler
            if (trcLogger.isLogging)
                trcLogger.text(65536L, CLASS_NAME, "constructor", "Creating and starting event handler");
            eventHandler = new EventHandler(transaction, eventQueue);
        }                                                                                   
        // Trace method exit
        if (trcLogger.isLogging)
            trcLogger.exit(256L, CLASS_NAME, "init");
    }

    /**
     * uploadEvent - Called by objects that constitute an STMSubTransaction collection.
     *               The client provides the transaction and event data, but this method
     *               detects if the event and event logging subsystems are enabled/disabled.
     * @param registeredTransaction
     * @param eventType
     * @param eventPriority
     * @param eventAnnotation
     */
    public void uploadEvent(STMSubTransaction registeredTransaction, String eventType, int eventPriority, String eventAnnotation) {
        // Trace method entry
        if (trcLogger.isLogging)
            trcLogger.entry(128L, CLASS_NAME, "uploadEvent");

        Event newEvent = null;
        // Upload to EventDispatcher or write to log stream depending on the detected subsystems
        if (eventSubsystemEnabled) {           
            // Create event object
            if (trcLogger.isLogging)
                trcLogger.text(65536L, CLASS_NAME, "uploadEvent", "Creating event for dispatching; annotation => " + eventAnnotation);
            // The event holds the dispatcher current at this point; if init has not run or the
            // proxy failed, that is null.
            newEvent = new Event(registeredTransaction, eventType, eventPriority, eventAnnotation, eventDispatcher);
            // Place the event on the queue for dispatching
            eventQueue.enqueue(newEvent);
        }
        // Event logging
        logEvent(registeredTransaction, eventType, eventPriority, eventAnnotation);
        // Trace method exit
        if (trcLogger.isLogging)
            trcLogger.exit(256L, CLASS_NAME, "uploadEvent");
    }

    /**
     * logEvent - Responsible for logging STM events.
     * @param registeredTransaction
     * @param eventType
     * @param eventPriority
     * @param eventAnnotation
     */
    public void logEvent(STMSubTransaction registeredTransaction, String eventType, int eventPriority, String eventAnnotation) {

        // An eventLogging flag that was turned off by a failed shared file open, or a task file that
        // could not be opened, makes this a no-op for all later events.
        if(eventLogging && eventFile != null) {
            // Write the event information to a file
            try {
                String logRecord = "\nEVENT========================================\n" +
                                   formatEvent(registeredTransaction, eventType, eventPriority, eventAnnotation);
                // Flushed after each record so the file stays complete up to the last event even
                // if the task ends abruptly.
                eventFile.write(logRecord);
                eventFile.flush();
            } catch (IOException exception) {
                if (trcLogger.isLogging) {
                    trcLogger.text(512L, CLASS_NAME, "logEvent", "Bad record");
                    trcLogger.exception(512L, CLASS_NAME, "logEvent", exception);
                }
            }
        }
    }
    /*
     * uploadTaskEvent - Static method for uploading task events without an EventForwarder object.
     * Instead of using an event queue and handler thread, the caller uploads the event itself. 
     */
    public static void uploadTaskEvent(int eventPriority, String eventEndPointID, String jobName, String eventAnnotation,
            TraceLogger trcLogger, FileWriter eventLogFile) {
        // Annotation
        String annotation = "Job Name=\"" + jobName + "\" " + eventAnnotation;
        
        if (eventSubsystemEnabled) {
            if (trcLogger.isLogging) trcLogger.text(65536L, CLASS_NAME, "uploadTaskEvent",
                    "Uploading task event, annotation = " + annotation);
            // Task events use the fixed type "0x40000" and a fresh dispatcher per call; a failure
            // is only traced, never thrown to the caller.
            if (!uploadEvent("0x40000", eventPriority, eventEndPointID, annotation, trcLogger) 
                    && trcLogger.isLogging)
                trcLogger.text(512L, CLASS_NAME, "uploadTaskEvent", "Event notification was not successful");
        }
        // Logged whether or not the upload worked, so the file records attempted events, not
        // delivered ones.
        logEvent("0x40000", eventPriority, eventEndPointID, annotation, trcLogger, eventLogFile);
    }
    /**
     * completeExecution - Signal the event handler that there is nothing more to process.
     */
    public void completeExecution() {
        // Trace method entry
        if (trcLogger.isLogging)
            trcLogger.entry(128L, CLASS_NAME, "completeExecution");
        // Shutdown the event queue in an orderly manner
        if (eventSubsystemEnabled) {
            // Shutdown the event handler
            if (trcLogger.isLogging)
                trcLogger.text(1024L, CLASS_NAME, "terminate", "***** Terminating event handler for task# " + transaction.getTaskID() + " *****");

            // The handler is told to stop before the queue is unblocked, so a thread waiting on
            // the queue wakes and sees the stop request instead of waiting again.
            eventHandler.terminate();
            eventQueue.unblock();
        }
        // Trace method exit
        if (trcLogger.isLogging)
            trcLogger.exit(256L, CLASS_NAME, "completeExecution");
    }
    /**
     * terminate - Return event system resources.
     *             Resources to return include:
     *               - EventForwarder queue and handler resources (unless memory optimized)
     *               - Per-task event stream resources
     */
    public void terminate() {
        // Trace method entry
        if (trcLogger.isLogging)
            trcLogger.entry(128L, CLASS_NAME, "terminate");
        // With memory optimization on, the handler and queue are not shut down here and must be
        // ended through completeExecution elsewhere.
        if (STMProperties.getMemoryOptimized() == false) completeExecution();
        // Close the per-task event logging stream if this task opened one
        if ((eventFile != null) && (STMProperties.getTaskBasedLogging())) {
	        // Only the per-task file is closed; the shared aggregate file from STMLogger is left
	        // open because other tasks write to it.
	        if (trcLogger.isLogging)
	            trcLogger.text(65536L, CLASS_NAME, "terminate", "Closing event logging stream");
	        try {
	            eventFile.close();
	        } catch (IOException exception) {
	            if (trcLogger.isLogging) {
	                trcLogger.text(16L, CLASS_NAME, "terminate", "Unable to execute transaction");
	                trcLogger.exception(16L, CLASS_NAME, "terminate", exception);
	            }
	        }
        }
        // Trace method exit
        if (trcLogger.isLogging)
            trcLogger.exit(256L, CLASS_NAME, "terminate");
    }
    /**
     * getEventQueue - Returns this EventForwarder's event queue.
     * @return This EventForwarder's event queue.
     */
    public Queue getEventQueue() {
        return eventQueue;
    }
    /**
     * getEventDispatcher - Returns this EventForwarder's event dispatcher.
     * @return This EventForwarder's event dispatcher.
     */
    public EventDispatcherProxy getEventDispatcher() {
        return eventDispatcher;
    }
    /**
     * getEventHandler - Returns this EventForwarder's event handler.
     * @return This EventForwarder's event handler.
     */
    public EventHandler getEventHandler() {
        return eventHandler;
    }
    /**
     * getEventFile - Returns this EventForwarder's event file.
     * @return This EventForwarder's event file.
     */
    public FileWriter getEventFile() {
        return eventFile;
    }
    
    /*
     * uploadEvent - Uploads an event directly through a newly created dispatcher proxy.
     */
    private static boolean uploadEvent (String eventType, int eventPriority, String eventEndPointID, 
            String eventAnnotation, TraceLogger trcLogger) {
        boolean uploadSuccessful = false;
        EventDispatcherProxy eventDispatcher = null;
        // Check if the event subsystem is available and enabled
        if (eventSubsystemEnabled) {
            // A new proxy is made on every call, so no dispatcher is kept between task events.
            try {
                // Open output stream for event reporting
                eventDispatcher = new EventDispatcherProxy();                               
            } catch (IOException exception) {
                if (trcLogger.isLogging) {
                    trcLogger.text(512L, CLASS_NAME, "uploadEvent", "EventDispatcherProxy error");
                    trcLogger.text(512L, CLASS_NAME, "uploadEvent", "Failed opening output stream for event reporting.", exception);
                }
            }
            // Upload the event
            if (trcLogger.isLogging)
                trcLogger.text(1024L, CLASS_NAME, "uploadEvent",
                               formatEvent(eventType, eventPriority, eventEndPointID, eventAnnotation));
            try {
                // If the proxy constructor failed, eventDispatcher is null and this throws; the
                // general catch below turns that into a false return.
                eventDispatcher.notify(eventType, eventPriority, eventEndPointID, PDDateTime.toValue(new Date()).toString(), eventAnnotation);
                uploadSuccessful = true;
            } catch (Exception exception) {
                if (trcLogger.isLogging) {
                    trcLogger.text(512L, CLASS_NAME, "uploadEvent", "IO error");
                    trcLogger.exception(512L, CLASS_NAME, "uploadEvent", exception);
                    trcLogger.text(65536L, CLASS_NAME, "uploadEvent",
                                   formatEvent(eventType, eventPriority, eventEndPointID, eventAnnotation));
                }
            }
        }
        return uploadSuccessful;
    }

    /*
     * logEvent - Writes a task event to the given event log file.
     */
    private static void logEvent(String eventType, int eventPriority, String eventEndPointID, String eventAnnotation, TraceLogger trcLogger, FileWriter eventLogFile) {
            if(eventLogging) {
                // Write the event information to a file
                try {
                    String logRecord = new StringBuffer("\nEVENT========================================\n").
                    append(formatEvent(eventType, eventPriority, eventEndPointID, eventAnnotation)).toString();
                    eventLogFile.write(logRecord);
                    eventLogFile.flush();
                } catch (IOException exception) {
                    if (trcLogger.isLogging) {
                        trcLogger.text(512L, CLASS_NAME, "logEvent", "Bad record");
                        trcLogger.exception(512L, CLASS_NAME, "logEvent", exception);
                    }
                } catch (Exception exception) {
                    if (trcLogger.isLogging) {
                        trcLogger.text(16L, CLASS_NAME, "logEvent", "General exception");
                        trcLogger.exception(16L, CLASS_NAME, "logEvent", exception);
                    }
                }
            }
    }
    
    /**
     * Short form for task events: no host IP, record ID or constraint ID, since no sub-transaction
     * is available.
     */
    private static String formatEvent(String eventType,
            int eventPriority, 
            String eventEndPointID,
            String eventAnnotation) {
        return ("eventType = "    + eventType    + " : " + Event.getEventTypeDescriptor(eventType)    + "\n" +
                "priority = "     + eventPriority     + " : " + Event.getEventPriorityDescriptor(eventPriority) + "\n" +
                "endpointID = "   + eventEndPointID + "\n" +
                "dateStamp = "    + PDDateTime.toValue(new Date()).toString() + "\n" +
                "annotation = "   + eventAnnotation);
    }  	    

    private static String formatEvent(STMSubTransaction registeredTransaction, 
                                      String eventType,
                                      int eventPriority,
                                      String eventAnnotation) {
        return ("eventType = "    + eventType    + " : " + Event.getEventTypeDescriptor(eventType)    + "\n" +
                "priority = "     + eventPriority     + " : " + Event.getEventPriorityDescriptor(eventPriority) + "\n" +
                "endpointID = "   + registeredTransaction.getEndPointID() + "\n" +
                "hostIP = "       + FormatterHelper.getHostIP()         + "\n" +
                "dateStamp = "    + PDDateTime.toValue(new Date()).toString() + "\n" +
                "recordID = "     + registeredTransaction.getRecordID() + "\n" +
                "constraintID = " + registeredTransaction.getTaskConstraintsID() + "\n" +
                "annotation = "   + eventAnnotation);
    }  	    
    /**
     * createEventFile - Creates and opens an output stream for event logging.
     */
    private void createEventFile() {
            // Create file name
            String fileName = STMProperties.getLoggingDirectory() + File.separator + transaction.getTaskID() + ".event";
            // Individual file for each task
            if (STMProperties.getTaskBasedLogging()) {
            // File name is the task ID plus ".event" in the logging directory; an existing file of
            // that name is overwritten, not appended.
            try {
                // Create and open event file
                eventFile = new FileWriter(fileName);
                if (trcLogger.isLogging)
                    trcLogger.text(1024L, CLASS_NAME, "createEventFile", "Created file: " + fileName + " for event logging");
            } catch (IOException exception) {
                if (trcLogger.isLogging) {
                    trcLogger.text(512L, CLASS_NAME, "createEventFile", "Unable to create file");
                    trcLogger.exception(512L, CLASS_NAME, "createEventFile", exception);
                }
                // eventFile stays null, so only this task logs no events.
            }
            // Aggregate file for all tasks
            } else {
                // Get event file
                eventFile = STMLogger.getEventFile();
                // A missing shared file turns event logging off globally in the same way as a
                // failed per-task open.
                if (eventFile == null) eventLogging = false;
            }
        
    }
}
