package com.syrerio.xtela.stm.stmp.dynamic;

import com.ibm.logging.TraceLogger;
import com.syrerio.xtela.availability.module.Module;
import com.syrerio.xtela.availability.module.ModuleConfiguration;
import com.syrerio.xtela.availability.module.event.ModuleEventBroadcaster;
import com.syrerio.xtela.stm.stmp.transaction.STMAbstractTransaction;
import com.syrerio.xtela.stm.stmp.util.STMLogger;
import com.syrerio.xtela.stm.stmp.util.STMProperties;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * This class is responsible for handling all event logging for a specified STM user task.
 */
class DynamicLogger  {


	private static final String CLASS_NAME = "DynamicLogger";

	/**
	 * a boolean flag indicating whether dynamic playback logging is enabled for this logger
	 */
	private boolean dynamicLogging = false;

	/**
	 * The PrintWriter stream used to write out the dynamic events to a text file
	 */
	private PrintWriter dynamicFile;

	/**
	 * the transaction whose task ID names the logger and the log file
	 */
	private STMAbstractTransaction transaction;

	/**
	 * the TraceLogger object used to determine if logging is enabled
	 */
	private TraceLogger trcLogger;

	private LoggingListener loggingListener;

	/**
	 * the DynamicProperties object used for retrieiving running with the current dynamic 
	 * playback logging settings
	 */
	private DynamicProperties dynamicProperties;

	/**
	 * Constructor for the dynamic logger callback class
	 * @param transaction the transaction being played back
	 */
	DynamicLogger(STMAbstractTransaction transaction) {
		
		this.transaction = transaction;
		trcLogger = STMLogger.getLogger(transaction.getTaskID());
		dynamicProperties = new DynamicProperties(trcLogger);
		
		/** grab the dynamic logging setting */
		dynamicLogging = dynamicProperties.getDynamicPlaybackLogging();
		
		/** create the actual dynamic logging file */
		createLog();
		
		/** instantiate the listener for playback logging events */
		loggingListener = new LoggingListener(this);

		/** log object creation */
		if ( this.trcLogger.isLogging ) {
			trcLogger.text( 2048L, CLASS_NAME, "constructor", "Object created" );
		}
	}

	/**
	 * This method is called to log information to the dynamic file
	 * 
	 * @param msg                    the message to log
	 */
	void log(String msg) {
		// The flag is this logger's own, so another logger's setting or failed file creation
		// leaves it as it is.
		if (dynamicLogging) {
			try {
				// Flushing after each message keeps the file current if the process stops without
				// closeLog.
				dynamicFile.write(msg + '\n');
				dynamicFile.flush();
			} catch (Exception e) {
				if ( this.trcLogger.isLogging ) {
					trcLogger.text( 512L, CLASS_NAME, "logDynamic", "Bad message" );
					trcLogger.exception( 512L, CLASS_NAME, "logDynamic", e );
				}
			}
		}
	}

	/**
	 * This method is called to log exceptions information to the dynamic file
	 * 
	 * @param eventName                   the name of the event logged
	 * @param e                           the exception whose stack trace is written
	 */
	void logException(String eventName, Exception e) {

		if (dynamicLogging) {
			log("Exception event: " + eventName);
			// The stack trace is not flushed here and reaches the file on the next log call or on
			// close.
			e.printStackTrace(dynamicFile);
		}
	}

	/**
	 * This method closes the dynamic file's stream when task based logging is in use
	 */
	void closeLog() {
		final String method = "closeLog";
		if ( this.trcLogger.isLogging ){
			trcLogger.entry( 128L, CLASS_NAME, method );
		}
		// The stream is closed only when task based logging is on; otherwise it stays open after
		// this call.
		if (dynamicLogging && STMProperties.getTaskBasedLogging()) {
			
			if ( this.trcLogger.isLogging ){
				trcLogger.text( 65536L, CLASS_NAME, method, "Closing dynamic logging stream" );
			}
			
			try {
				dynamicFile.close();
			} catch (Exception e) {
				if ( this.trcLogger.isLogging ) {
					trcLogger.text( 16L, CLASS_NAME, method, "Unable to close dynamic file" );
					trcLogger.exception( 16L, CLASS_NAME, method, e );
				}
			}
		}
		if ( this.trcLogger.isLogging ) {
			trcLogger.exit( 256L, CLASS_NAME, method );
		}
	}

	/**
	 * This method sets the configuration properties expressing interest in the debug
	 * and exception events of the module this logger will listen to.
	 * 
	 * @param moduleConf the module configuration to update
	 */
	void setLoggingEvents(ModuleConfiguration moduleConf) {
		// These properties ask the module for debug and exception events, which the listener
		// writes to the dynamic file.
		moduleConf.setProperty("debug", "true");
		moduleConf.setProperty("exception", "true");

		if ( this.trcLogger.isLogging ){
			trcLogger.text( 1024L, CLASS_NAME, "setLoggingEvents", "Set properties expressing interest in logging debug and exception events" );
		}
	}


	/**
	 * This method is used to subscribe for interested events.
	 * 
	 * @param dispatcher the module whose events are subscribed to
	 */
	void subscribe(Module dispatcher) {
		if (dynamicLogging) {
			// With dynamic logging off no listener is attached, yet the success message below is
			// still traced; the dispatcher must be a ModuleEventBroadcaster or the cast fails.
			if (!((ModuleEventBroadcaster) dispatcher).subscribeListener(loggingListener) ) {
				
				if ( this.trcLogger.isLogging ){
					trcLogger.text( 1024L, CLASS_NAME, "subscribe", "ERROR: Failed to subscribe logger as listener to module events" );
				}
			}
		}

		if ( this.trcLogger.isLogging ){
			trcLogger.text( 1024L, CLASS_NAME, "subscribe", "Subscribed for logging debug and exception events" );
		}
	}

	/**
	 * This private helper method is called by the constructor to create and initialize
	 * the stream that logs the dynamic events for this playback.
	 */
	private void createLog() {

		final String method = "createLog";
		if ( this.trcLogger.isLogging ){
			trcLogger.entry( 128L, CLASS_NAME, method );
		}

		// The file is named after the task ID with a ".dynamic" suffix in the logging directory,
		// and an existing file of that name is overwritten.
		String fileName = STMProperties.getLoggingDirectory() + 
			File.separator + transaction.getTaskID() + ".dynamic";
		
		if (dynamicLogging) {
			try {
				dynamicFile = new PrintWriter(new FileWriter(fileName));

				
				if ( this.trcLogger.isLogging ){
					trcLogger.text( 1024L, CLASS_NAME, method, "Created file: " + fileName + " for dynamic playback logging" );
				}
				
			} catch (IOException e) {
				if ( this.trcLogger.isLogging ) {
					trcLogger.text( 512L, CLASS_NAME, method, "Unable to create file" );
					trcLogger.exception( 512L, CLASS_NAME, method, e );
				}
				// Turning this logger's flag off on failure keeps log and closeLog from using a null
				// stream.
				dynamicLogging = false;
			}
		}

		if ( this.trcLogger.isLogging ) {
			trcLogger.exit( 256L, CLASS_NAME, method );
		}
	}


}
