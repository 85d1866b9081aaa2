package com.syrerio.xtela.stm.stmp.handler;

import com.ibm.logging.TraceLogger;
import com.syrerio.xtela.core.uploader.BatchOutputStream;
import com.syrerio.xtela.stm.stmp.transaction.STMAbstractTransaction;
import com.syrerio.xtela.stm.stmp.transaction.STMSubTransaction;
import com.syrerio.xtela.stm.stmp.util.STMLogger;
import com.syrerio.xtela.stm.stmp.util.STMProperties;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/*
 *
 * RecordForwarder.java
 *
 * The RecordForwarder handles local logging and uploading of
 * statistics records.
 */
public class RecordForwarder {
    
    
    private final static String CLASS_NAME = "RecordForwarder";
    
    // number of failed record uploads after which no further
    // application notifications of the failure are sent
    private final static int RECORD_UPLOAD_FAILURE_LIMIT =
            STMProperties.getRecordUploadFailureLimit();
    
    // store global state of the uploader and record logging subsystems
    private static boolean recordSubsystemEnabled =
            STMProperties.getUploaderSubsystemEnabled();
    private static boolean recordLogging =
            STMProperties.getRecordLogging();
    
    
    private TraceLogger trcLogger; // this instances logger
    private FileWriter   recordFile;  // file used for logging
    private STMAbstractTransaction transaction; // link back to parent
    private BatchOutputStream batchOutputStream; // uploader stream
    /**
     * This counter is kept per instance and starts at zero. It is never reset, so the notification
     * limit applies over the forwarder's whole life.
     */
    private int recordUploadFailures; // record upload failure counter
    
    
    /**
     * Creates a new instance of RecordForwarder.
     *
     * @param   transaction   The parent transaction
     *
     * @see #recordUploadFailures
     * @see #recordSubsystemEnabled
     */
    public RecordForwarder(STMAbstractTransaction transaction) {
        this.transaction = transaction;
        this.trcLogger = STMLogger.getLogger(transaction.getTaskID());
        
        if (trcLogger.isLogging) {
            trcLogger.entry(128L, CLASS_NAME, "constructor");
            trcLogger.text(1024L, CLASS_NAME, "constructor",
                    "Record system enabled status => " +
                    recordSubsystemEnabled);
            trcLogger.text(1024L, CLASS_NAME, "constructor",
                    "Record Logging => " + recordLogging);
        }
        
        // The record file is opened here, but the upload stream is opened only in init. init must
        // run before uploadRecord or completeExecution whenever the upload subsystem is enabled.
        if (recordLogging) {
            createRecordFile();
        }
    }
    
    /* Initialize the record forwarding method, including uploader system */
    public void init() {
        if (trcLogger.isLogging) {
            trcLogger.entry(128L, CLASS_NAME, "init");
        }
        
        if (recordSubsystemEnabled) {
            try {
                // If opening fails, the failure is reported as a task event instead of being
                // thrown, and batchOutputStream stays null.
                batchOutputStream = openUploadStream();
            } catch (IOException e) {
                if (trcLogger.isLogging) {
                    trcLogger.text(512L,
                            CLASS_NAME, "constructor",
                            "Failed opening output stream for statistics reporting.");
                    trcLogger.exception(512L,
                            CLASS_NAME, "constructor", e);
                }
                EventForwarder.uploadTaskEvent(
                        50,
                        transaction.getEndPointID(),
                        transaction.getName(),
                        "Application Error: " +
                        "Failed opening output stream for statistics reporting",
                        trcLogger, transaction.getEventForwarder().getEventFile()
                        );
                
            }
        }
        
        if (trcLogger.isLogging) {
            trcLogger.exit(256L, CLASS_NAME, "init");
        }
    }
    
    /**
     * Upload the transaction record.
     *
     * @param   subtransaction  The sub transaction
     * @param   stringified     The stringified record to upload
     * @param   logEvent        TRUE if the record should be logged locally, FALSE otherwise
     */
    public void uploadRecord(STMSubTransaction subtransaction,
            String stringified, boolean logEvent) {
        
        if (trcLogger.isLogging) {
            trcLogger.entry(128L, CLASS_NAME, "uploadRecord");
            trcLogger.text(65536L, CLASS_NAME, "uploadRecord",
                    "Uploading Stringified record => " + stringified);
        }
        
        // If logging locally, store the record in a local file
        if (logEvent) {
            logRecord(stringified);
        }
        
        // If the upload subsystem is enabled and its stream was opened, send the record
        // to the uploader stream
        if (recordSubsystemEnabled && batchOutputStream != null) {
            try {
                // markRecord follows each write so that the bytes just written are treated as one
                // record by the stream.
                batchOutputStream.write(stringified.getBytes());
                batchOutputStream.markRecord();
            } catch (IOException e) {
                if (trcLogger.isLogging) {
                    trcLogger.text(512L,
                            CLASS_NAME, "uploadRecord",
                            "IOException uploading transaction record");
                    trcLogger.exception(512L,
                            CLASS_NAME, "uploadRecord", e);
                }
                
                // Record upload failures
                recordUploadFailures +=1;
                
                // This test is strict less-than, so the equality branch below fires exactly once:
                // on the failure that reaches the limit.
                if (recordUploadFailures < RECORD_UPLOAD_FAILURE_LIMIT) {
                    EventForwarder.uploadTaskEvent(
                            50,
                            transaction.getEndPointID(),
                            transaction.getName(),
                            "Application Error: " +
                            "Failed to upload statistics record",
                            trcLogger, transaction.getEventForwarder().getEventFile()
                            );
                } else if (recordUploadFailures ==
                        RECORD_UPLOAD_FAILURE_LIMIT) {
                    EventForwarder.uploadTaskEvent(
                            50,
                            transaction.getEndPointID(),
                            transaction.getName(),
                            "Application Error: " +
                            "Failed to upload statistics record - last notification",
                            trcLogger, transaction.getEventForwarder().getEventFile()
                            );
                }
            }
        }
        if (trcLogger.isLogging) {
            trcLogger.exit(256L, CLASS_NAME, "uploadRecord");
        }
    }
    
    /**
     *  Flush the upload stream.
     */
    public void flushUploadStream() {
        if (trcLogger.isLogging) {
            trcLogger.entry(128L, CLASS_NAME, "flushUploadStream");
        }
        
        if (recordSubsystemEnabled && batchOutputStream != null) {
            try {
                if (trcLogger.isLogging) {
                    trcLogger.text(1024L, CLASS_NAME, "flushUploadStream",
                            "Flushing upload stream before sending event");
                }
                // This is a flush only. The stream stays open for further records.
                batchOutputStream.flush(false);
            } catch (IOException e) {
                if (trcLogger.isLogging) {
                    trcLogger.text(512L, CLASS_NAME, "flushUploadStream",
                            "IOException flushing upload stream");
                    trcLogger.exception(512L, CLASS_NAME,
                            "flushUploadStream", e);
                }
            }
        }
        if (trcLogger.isLogging) {
            trcLogger.exit(256L, CLASS_NAME, "flushUploadStream");
        }
    }
    
    
    /**
     * Log the record.
     *
     * @param   record  The stringified record to log
     */
    public void logRecord(String record) {
        if (recordLogging && recordFile != null) {
            logRecord(record, recordFile);
        }
    }
    
    /**
     * Release the batch uploader.
     */
    public void completeExecution() {
        
        if (trcLogger.isLogging) {
            trcLogger.entry(128L, CLASS_NAME, "completeExecution");
        }
        
        // If the upload subsystem is enabled and its stream was opened,
        // flush and close the uploader stream.
        if (recordSubsystemEnabled && batchOutputStream != null) {
            try {
                // The stream is flushed before it is closed so that buffered records are sent; it
                // is closed even when the flush fails. An exception from either call is only traced.
                try {
                    batchOutputStream.flush(false);
                } finally {
                    batchOutputStream.close();
                }
            } catch (IOException e) {
                if (trcLogger.isLogging) {
                    trcLogger.text(512L, CLASS_NAME, "terminate",
                            "Unable to close batch output stream");
                    trcLogger.exception(512L,
                            CLASS_NAME, "terminate", e);
                }
            }
        }
        // The reference is cleared even when flush or close threw, so this instance no longer
        // holds the stream.
        batchOutputStream = null;
        if (trcLogger.isLogging) {
            trcLogger.exit(256L, CLASS_NAME, "completeExecution");
        }
    }
    
    
    /**
     * Complete the execution of the transaction. This method is responsible for tidying
     * up any remaining stream resources opened by this transaction.
     */
    public void terminate() {
        
        if (trcLogger.isLogging) {
            trcLogger.entry(128L, CLASS_NAME, "terminate");
        }
        
        // Flush and close the uploader stream, unless memory optimization already did so at the
        // end of the run.
        if (STMProperties.getMemoryOptimized() == false) completeExecution();
        
        // If this instance uses task based logging and opened its file,
        // close the file being written to.
        if ((recordFile != null) && (STMProperties.getTaskBasedLogging())) {
            if (trcLogger.isLogging) {
                trcLogger.text(65536L, CLASS_NAME, "terminate",
                        "Closing record logging stream");
            }
            try {
                recordFile.close();
            } catch (IOException e) {
                if (trcLogger.isLogging) {
                    trcLogger.text(16L, CLASS_NAME, "terminate",
                            "Unable to close log file");
                    trcLogger.exception(16L,
                            CLASS_NAME, "terminate", e);
                }
            }
        }
        if (trcLogger.isLogging) {
            trcLogger.exit(256L, CLASS_NAME, "terminate");
        }
    }
    
    /**
     * Open a pipe to the XTELA uploader sub system to send statistics
     * records.
     *
     * @return  A pipe to the uploader subsystem
     */
    private BatchOutputStream openUploadStream()
            throws IOException {
        BatchOutputStream fos;
        try {
            fos = new BatchOutputStream("com.syrerio.xtela.core.appsupport.parser.STMParserService", false);
            if (trcLogger.isLogging) {
                trcLogger.text(65536L, CLASS_NAME, "openUploadStream",
                        "Opening batch output stream: " + fos);
            }
        } catch (IOException e) {
            if (trcLogger.isLogging) {
                trcLogger.text(512L, CLASS_NAME, "openUploadStream",
                        "Unable to create batch output stream");
                trcLogger.exception(512L,
                        CLASS_NAME, "openUploadStream", e);
            }
            // The exception is rethrown after tracing so that init can turn the failure into a
            // task event.
            throw new IOException("Unable to create batch output stream");
        }
        return fos;
    }
    
    
    /**
     * Create a task based record file if task based logging is enabled,
     * otherwise use the shared record file.
     */
    private void createRecordFile() {
        
        // Create a log file
        String logFile = STMProperties.getLoggingDirectory() + File.separator +
                transaction.getTaskID() + ".record";
        
        if (STMProperties.getTaskBasedLogging()) {
            try {
                recordFile = new FileWriter(logFile);
                if (trcLogger.isLogging) {
                    trcLogger.text(1024L, CLASS_NAME, "createRecordFile",
                            "Created file: " + logFile +
                            " for statistics record logging");
                }
            } catch (IOException e) {
                if (trcLogger.isLogging) {
                    trcLogger.text(512L,
                            CLASS_NAME, "createRecordFile",
                            "Unable to create file");
                    trcLogger.exception(512L,
                            CLASS_NAME, "createRecordFile", e);
                }
                // recordFile stays null, so only this forwarder logs no records.
            }
        } else {
            recordFile = STMLogger.getRecordFile();
            // A null shared file disables logging, so logRecord never writes to a null writer.
            if (recordFile == null) {
                recordLogging = false;
            }
        }
    }
    
    
    /**
     * Log an record in the given file.
     *
     * @param   record      The stringified record to log
     * @param   destFile    The file to log the record in
     */
    private void logRecord(String record, FileWriter destFile) {
        
        try {
            // Each record goes on its own line. The flush after every write keeps the file current
            // if the process stops. Errors are only traced and never reach the caller.
            destFile.write(record + "\n");
            destFile.flush();
        } catch (IOException e) {
            if (trcLogger.isLogging) {
                trcLogger.text(512L,
                        CLASS_NAME, "logRecord",
                        "Failed to log record");
                trcLogger.exception(512L,
                        CLASS_NAME, "logRecord", e);
                
            }
            
        } catch (Exception e) {
            if (trcLogger.isLogging) {
                trcLogger.text(16L,
                        CLASS_NAME, "logEvent",
                        "General exception");
                trcLogger.exception(16L,
                        CLASS_NAME, "logEvent", e);
            }
        }
    }
}
