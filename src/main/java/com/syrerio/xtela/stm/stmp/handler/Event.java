package com.syrerio.xtela.stm.stmp.handler;

import com.ibm.logging.TraceLogger;
import com.syrerio.xtela.core.framework.event.EventDispatcherProxy;
import com.syrerio.xtela.core.objectmodel.kernel.PDDateTime;
import com.syrerio.xtela.stm.stmp.transaction.STMSubTransaction;
import com.syrerio.xtela.stm.stmp.util.FormatterHelper;
import com.syrerio.xtela.stm.stmp.util.STMLogger;

import java.util.Date;

/**
 * An event is built per sub-transaction and later sent by upload(); the endpoint, record and
 * constraint IDs are read from the sub-transaction at send time, not at construction.
 */
public class Event {
    // Private instance variables
    private EventDispatcherProxy eventDispatcher;
    private String eventType;
    private int priority;
    private String annotation;
    // Track upload failures for a single event
    private int uploadFailures;
    // Container for data needed to create an Event
    private STMSubTransaction subTransaction;
    // Event class name for logging
    private static final String CLASS_NAME = "Event";                 
    // TraceLogger instance
    private TraceLogger trcLogger;                                 
    /**
     * Event - Constructor.
     * @param initEventDispatcher - Event dispatcher.
     * @param initEventType - Event type.
     * @param initEventPriority - Event priority.
     * @param initAnnotation - Event annotation.
     * @param initSubTransaction - Event subtransaction with needed data.
     */
    public Event(STMSubTransaction initSubTransaction,
                 String initEventType,
                 int initEventPriority,
                 String initAnnotation,
                 EventDispatcherProxy initEventDispatcher) {
        // Hold the Subtransaction, type, priority, annotation, and dispatcher.
        subTransaction = initSubTransaction;
        eventType = initEventType;
        priority = initEventPriority;
        annotation = initAnnotation;
        eventDispatcher = initEventDispatcher;
        // Get the per-task Logger
        trcLogger = STMLogger.getLogger(initSubTransaction.getTaskID());
        // Trace the creation of the object
        if (trcLogger.isLogging)
            trcLogger.text(2048L, CLASS_NAME, "constructor", "Object created");
    }
    /**
     * upload - Attempts to upload the XTela event.
     * @return True if SUCCESS or False if FAILURE.
     */
    public boolean upload() {
        // Return code
        boolean returnCode = false;
        // Trace method entry
        if (trcLogger.isLogging)
            trcLogger.entry(128L, CLASS_NAME, "upload");
        // Any exception from notify is caught here, so upload never throws; a failure shows only
        // as a false return and one more in uploadFailures.
        try {
            // Send the event
            eventDispatcher.notify(eventType, 
                                   priority, 
                                   subTransaction.getEndPointID(), 
                                   FormatterHelper.getHostIP(), 
                                   PDDateTime.toValue(new Date()).toString(), 
                                   subTransaction.getRecordID(), 
                                   subTransaction.getTaskConstraintsID(), 
                                   annotation);
            // Set the return code
            returnCode = true;
        } catch (Exception exception) {
            // Trace the method exception
            if (trcLogger.isLogging)
                trcLogger.text(16L, CLASS_NAME, "upload", "IO error uploading event");
            // Call error handler
            handleException(exception);
        }
        // Trace method exit
        if (trcLogger.isLogging)
            trcLogger.exit(256L, CLASS_NAME, "upload");
        // True only when notify returned without throwing; the caller decides whether to retry,
        // and each failed try adds one to the failure count.
        return returnCode;
    }

    /**
     * getUploadFailures - Returns the count of attempted uploads that failed.
     * @return The count of attempted uploads that failed.
     */
    public int getUploadFailures() {
        // Counts failed upload calls on this instance only; it is never reset, so it grows across
        // retries of the same event.
        return uploadFailures;
    }
    
    /**
     * getEventTypeDescriptor - Interprets the eventType parameter as an XTela event type.
     *                          Returns a string indicating the appropriate event type.
     * @param eventType - The eventType to be interpreted.
     * @return The textual interpretation of the eventType.
     */
    static String getEventTypeDescriptor(String eventType) {
        // Stays null for any code outside the listed set, so callers that concatenate it print
        // "null" rather than failing.
        String eventTypeDescriptor = null;

        // Matching is exact and case-sensitive: "0x4000A" or "0x40001 " map to null. A null
        // eventType throws NullPointerException here.
        if (eventType.equals("0x40000")) {
            eventTypeDescriptor = "TASKEVENT";
        } else if (eventType.equals("0x40001")) {
            eventTypeDescriptor = "RTTVIOLATION";
        } else if (eventType.equals("0x40002")) {
            eventTypeDescriptor = "RTTRECOVERY";
        } else if (eventType.equals("0x40003")) {
            eventTypeDescriptor = "STVIOLATION";
        } else if (eventType.equals("0x40004")) {
            eventTypeDescriptor = "STRECOVERY";
        } else if (eventType.equals("0x40005")) {
            eventTypeDescriptor = "RCVIOLATION";
        } else if (eventType.equals("0x40006")) {
            eventTypeDescriptor = "RCRECOVERY";
        } else if (eventType.equals("0x40007")) {
            eventTypeDescriptor = "SSVVIOLATION";
        } else if (eventType.equals("0x40008")) {
            eventTypeDescriptor = "SSVRECOVERY";
        } else if (eventType.equals("0x40009")) {
            eventTypeDescriptor = "SSAVIOLATION";
        } else if (eventType.equals("0x4000a")) {
            eventTypeDescriptor = "SSARECOVERY";
        } else if (eventType.equals("0x4000b")) {
            eventTypeDescriptor = "URLVIOLATION";
        } else if (eventType.equals("0x4000c")) {
            eventTypeDescriptor = "URLRECOVERY";
        }
        return(eventTypeDescriptor);
    }
    /**
     * getEventPriorityDescriptor - Interprets the priority parameter as an XTela event priority.
     *                          Returns a string indicating the appropriate event priority.
     * @param priority - The eventPriority to be interpreted.
     * @return The textual interpretation of the priority.
     */
    static String getEventPriorityDescriptor(int priority) {
        // Only multiples of ten from 0 to 60 are named; any other value, such as 15 or -1, falls
        // to the default text rather than throwing.
        String priorityDescriptor = null;
        switch (priority) {
        case 0:
            priorityDescriptor = "Post-Assignment";
            break;
        case 10:
            priorityDescriptor = "EVENT_PRIORITY_UNKNOWN";
            break;
        case 20:
            priorityDescriptor = "EVENT_PRIORITY_HARMLESS";
            break;
        case 30:
            priorityDescriptor = "EVENT_PRIORITY_WARNING";
            break;
        case 40:
            priorityDescriptor = "EVENT_PRIORITY_MINOR";
            break;
        case 50:
            priorityDescriptor = "EVENT_PRIORITY_CRITICAL";
            break;
        case 60:
            priorityDescriptor = "EVENT_PRIORITY_FATAL";
            break;
        default:
            priorityDescriptor = "This is an invalid event priority assignment!!!";
            break;
        }
        return (priorityDescriptor);
    }
    /**
     * formatEvent - Output the event as a formatted string.
     * @return The event elements as a formatted string.
     */
    public String formatEvent() {
        // The date stamp is taken when this string is built, not when the event was created or
        // sent, so a logged failure shows the time of logging.
        return ("eventType = "    + eventType    + " : " + getEventTypeDescriptor(eventType)    + "\n" +
                "priority = "     + priority     + " : " + getEventPriorityDescriptor(priority) + "\n" +
                "endpointID = "   + subTransaction.getEndPointID()      + "\n" +
                "hostIP = "       + FormatterHelper.getHostIP()         + "\n" +
                "dateStamp = "    + PDDateTime.toValue(new Date()).toString() + "\n" +
                "recordID = "     + subTransaction.getRecordID()        + "\n" +
                "constraintID = " + subTransaction.getTaskConstraintsID() + "\n" +
                "annotation = "   + annotation);
    }  	
    /**
     * handleException - Logs the exception.
                         Increments the uploadFailures count.
     * @param caughtException - The exception to be handled.
     * @see java.lang.Exception
     */
    private void handleException(Exception caughtException) {
        // The event text is only built when tracing is on, so formatEvent is not called in the
        // normal failure path.
        if (trcLogger.isLogging) {
            trcLogger.exception(16L, CLASS_NAME, "handleException", caughtException);
            trcLogger.text(16L, CLASS_NAME, "handleException", formatEvent());
        }
        // Incremented whether or not tracing is on, so the count stays accurate with logging
        // disabled.
        uploadFailures++;
    }
    /**
     * Event - Default Constructor.
     * Prevent implicit instantiation.
     */
    private Event() {
    }
}
