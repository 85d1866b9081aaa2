package com.syrerio.xtela.stm.stmp.transaction;

import com.ibm.logging.TraceLogger;
import com.syrerio.xtela.availability.util.Monitor;
import com.syrerio.xtela.availability.util.MonitorException;
import com.syrerio.xtela.availability.util.ThreadTimeoutException;
import com.syrerio.xtela.core.util.CommonUUID;
import com.syrerio.xtela.stm.stmp.controller.STMTask;
import com.syrerio.xtela.stm.stmp.controller.TaskExecuteException;
import com.syrerio.xtela.stm.stmp.cookie.CookieJar;
import com.syrerio.xtela.stm.stmp.dynamic.DynamicModule;
import com.syrerio.xtela.stm.stmp.handler.EventForwarder;
import com.syrerio.xtela.stm.stmp.handler.RecordForwarder;
import com.syrerio.xtela.stm.stmp.handler.Report;
import com.syrerio.xtela.stm.stmp.handler.STMRecord;
import com.syrerio.xtela.stm.stmp.handler.Scheduler;
import com.syrerio.xtela.stm.stmp.parser.GenericXMLCommandHandler;
import com.syrerio.xtela.stm.stmp.parser.RequestXMLCommands;
import com.syrerio.xtela.stm.stmp.parser.ResponseParser;
import com.syrerio.xtela.stm.stmp.util.ResourceMonitor;
import com.syrerio.xtela.stm.stmp.util.STMLogger;
import com.syrerio.xtela.stm.stmp.util.STMProperties;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import org.xml.sax.Parser;
import org.xml.sax.helpers.ParserFactory;

/**
 * Base class for transactions made of a sequence of subtransactions followed by an "overall" transaction.
 *
 */
public abstract class STMAbstractTransaction
{
	// instance variables
	protected TraceLogger trcLogger;
	protected Vector monitors;
	protected RecordForwarder recordForwarder;
	protected EventForwarder eventForwarder;
	protected DynamicModule dynamicModule; 
	protected ResponseParser responseParser; 
	protected Report availAndPerfReport;
	private CookieJar cookieJar;
	private boolean followRedirects = true;
	private boolean QOSMode = true;
	protected String jobName;
	protected String taskID;
	protected String taskParametersID;
	protected String taskConstraintsID;
	protected String endPointID;
	protected int transactionSize;
	private String sequenceNumber = "0";
	private long totalRoundTripTime;
	private long totalServiceTime;
	protected Vector transaction;
	private boolean runToEndOfTransaction = STMProperties.getRunToEndOfTransaction();

	// constants
	private final static String CLASS_NAME = "STMAbstractTransaction";
	private final static String parserClass = "org.apache.xerces.parsers.SAXParser";
	private final static int WAIT_ON_DEFERRED_TASK = 10;
	private final static int TRANSACTION_INDEX = -1;


	// debugging
	private static boolean displayControl = true;
	
	/**
	 * Initialize the transaction instance
	 */
	public abstract void init() throws TransactionInitException, ResourceAvailabilityException;

	
	/**
	 * Execute the transaction.
	 * @throws TaskExecuteException is thrown when a fatal error occurs in a subtransaction's request
	 * @throws TransactionExecuteException is thrown when a subtransaction fails and the transaction is not run to its end
	 */
	public void execute() throws TaskExecuteException, TransactionExecuteException
	{
		if (trcLogger.isLogging)
			trcLogger.entry(128L, CLASS_NAME, "execute");
		ResourceMonitor.logStatus(CLASS_NAME + ":execute; " + "Execution of transaction initiated", trcLogger);
		availAndPerfReport.init();
		STMSubTransaction subTransaction;
		// The vector always ends with the "overall" entry, so this local counts only the real
		// subtransactions; e.g. 4 elements gives 3 subtransactions executed, and index 3 is the
		// overall one. It shadows the field of the same name, which freeTransaction still reads.
		int transactionSize = this.transaction.size() - 1;	// last element in vector is "overall" transaction
		totalRoundTripTime = 0;
		totalServiceTime = 0;

		// set transaction wide sequence number
		createSequenceNumber();

		// set transaction cookie jar
		cookieJar = new CookieJar(trcLogger);

		// Declared outside the loop because after it ends i equals transactionSize, and
		// cleanupSubTransaction(i) then frees the last executed subtransaction (index
		// transactionSize - 1).
		int i;
		for (i=0; i<transactionSize; i++)
		{
			subTransaction = (STMSubTransaction)this.transaction.elementAt(i);
			try
			{
				ResourceMonitor.logStatus(CLASS_NAME + ":execute; " + "About to execute subtransaction #" + i, trcLogger);
				// Marks a subtransaction as active in the factory; every path below must pair this
				// with resetActiveSubtransaction through one of the cleanup methods.
				SubTransactionFactory.setActiveSubtransaction();
				subTransaction.execute();
				if (trcLogger.isLogging)
					trcLogger.text(1024L, CLASS_NAME, "execute", "Subtransaction completed successfully; Request => \n" + subTransaction.getRequest().toString());
				// Round trip time is summed only when a subtransaction completes without an
				// exception; failed subtransactions contribute nothing even when running to the
				// end.
				totalRoundTripTime += subTransaction.getResponse().getRoundTripTime();
				
				// add service time
				if (QOSMode)
				{
					long serviceTime = subTransaction.getResponse().getServiceTime();
					// Zero or negative service times are skipped, so one unmeasured subtransaction
					// does not drag the total down.
					if (serviceTime > 0)
						totalServiceTime += serviceTime;
				}
				
				// free previous subtransaction if memory being optimized
				cleanupSubTransaction(i);
			}
			catch(TaskExecuteException te)
			{
				if (trcLogger.isLogging)
					trcLogger.text(16L, CLASS_NAME, "execute", "Caught TaskExecuteException; re-throwing");

				// free subtransaction instances if memory being optimized
				cleanupSubTransactionOnException(i);

				// The original exception survives only as text in the message; the stack trace of
				// te is not chained.
				throw new TaskExecuteException("Fatal error in http request, Exception => " + te);
			}
			catch(Exception e)
			{
				if (trcLogger.isLogging)
				{
					trcLogger.text(16L, CLASS_NAME, "execute", "Failed to execute subtransaction.");
					trcLogger.exception(16L, CLASS_NAME, "execute", e);
				}
				
				// stop if indicated
				if (!runToEndOfTransaction)
				{
					if (trcLogger.isLogging)
						trcLogger.text(512L, CLASS_NAME, "execute", "Subtransaction failed... aborting transaction");
					// The aborted report must be produced before the cleanup below, because
					// cleanup may free the overall subtransaction whose response this reads.
					processAbortedTransaction(transactionSize, totalRoundTripTime, totalServiceTime);

					// free subtransaction instances if memory being optimized
					cleanupSubTransactionOnException(i);

					throw new TransactionExecuteException("Failed to execute subtransaction.");
				}
				else
				{
					// free previous subtransaction if memory being optimized and keep collecting data
					cleanupSubTransaction(i);
				}
			}
		}

		// free last executed subtransaction if memory being optimized
		cleanupSubTransaction(i);


		if (trcLogger.isLogging)
			trcLogger.text(65536L, CLASS_NAME, "execute", "Subtransaction execution complete... process overall transaction");
		
		ResourceMonitor.logStatus(CLASS_NAME + ":execute; " + "About to execute overall subtransaction #" + transactionSize, trcLogger);
		// Runs even if every subtransaction failed while runToEndOfTransaction is set; totals then
		// hold only the successful parts, or 0.
		processOverallTransaction(transactionSize, totalRoundTripTime, totalServiceTime);

		ResourceMonitor.logStatus(CLASS_NAME + ":execute; " + "Execution of transaction completed", trcLogger);

		// free overall report transaction if memory being optimized
		if (STMProperties.getMemoryOptimized())
			SubTransactionFactory.freeInstance((STMSubTransaction)this.transaction.elementAt(transactionSize), trcLogger);

		if (trcLogger.isLogging)
			trcLogger.exit(256L, CLASS_NAME, "execute");
	}

	/**
	 * Save the task state to disk.
	 */
	public void saveTransactionState()
	{
		if (trcLogger.isLogging)
			trcLogger.text(1024L, CLASS_NAME, "saveTransactionState", "Saving state of transaction");

		STMSubTransaction subTransaction;
		Enumeration subTransactions = this.transaction.elements();
		while(subTransactions.hasMoreElements())
		{
			subTransaction = (STMSubTransaction)subTransactions.nextElement();
			// Monitors are deactivated before the state file is written, so no subtransaction
			// keeps running against the state being saved.
			subTransaction.getMonitor().deactivate();
		}

		// save transaction state to disk
		String seperator = File.separator;
		// The file is named from taskID, so resumeTransactionState finds it only if taskID is set
		// the same way on the next run.
		String stateFile = STMProperties.getStateDirectory() + seperator + taskID + ".ser";
		FileWriter outputFile = null;		
		try
		{
			outputFile = new FileWriter(stateFile);
			// The layout is Properties-compatible: a '#' comment line, a "sequenceNumber = value"
			// pair, then the historical report; resumeTransactionState reads back only
			// sequenceNumber.
			outputFile.write("#State file for task ID: " + taskID);
			outputFile.write("\nsequenceNumber = " + sequenceNumber);
			outputFile.write("\n\n" + availAndPerfReport.createHistoricalReport());
			outputFile.flush();
		}
		catch(IOException e)
		{
			if (trcLogger.isLogging)
			{
				trcLogger.text(512L, CLASS_NAME, "saveTransactionState", "Unable to save transaction state");
				trcLogger.exception(512L, CLASS_NAME, "saveTransactionState", e);
			}
		}
		finally
		{
			// The file is closed whether or not the state was written.
			try { if (outputFile != null) outputFile.close(); } catch(IOException e) {}
		}
	}

	/**
	 * Retrieve the task state from disk.
	 */
	public void resumeTransactionState()
	{
		if (trcLogger.isLogging)
			trcLogger.text(1024L, CLASS_NAME, "resumeTransactionState", "Reclaiming state of transaction");

		Properties previousRunProps = null;
		String seperator = File.separator;
		String stateFile = STMProperties.getStateDirectory() + seperator + taskID + ".ser";
		BufferedInputStream stateStream = null;

		try
		{
			stateStream = new BufferedInputStream(new FileInputStream(stateFile));
		}
		catch(Exception e)
		{	
			if (trcLogger.isLogging)
				trcLogger.text(1024L, CLASS_NAME, "resumeTransactionState", "Unable to process file");
			// A missing state file is the normal case for a new task, so it returns quietly and
			// keeps the current sequence number.
			return;
		}

		previousRunProps = new Properties();
		// retrieve the sequence number
		try
		{
			previousRunProps.load(stateStream);
			// Defaults to "0" when the key is absent; createSequenceNumber then produces 1000 on
			// the next execute.
			sequenceNumber = previousRunProps.getProperty("sequenceNumber", "0");
		}
		catch(Exception e)
		{
			if (trcLogger.isLogging)
			{
				trcLogger.text(512L, CLASS_NAME, "resumeTransactionState", "Unable to retrieve transaction state");
				trcLogger.exception(512L, CLASS_NAME, "resumeTransactionState", e);
			}
			// upload event indicating we cannot resume properly
			String message = "Application Error: Failed to resume task; treating as new task";
			// Load failure keeps the earlier sequence number and only raises an event; the task
			// then carries on as a new one.
			EventForwarder.uploadTaskEvent(50, getEndPointID(), getName(), message, trcLogger, getEventForwarder().getEventFile());
		}


		// close file
		try
		{
			stateStream.close();
		}
		catch(Exception e)
		{
			if (trcLogger.isLogging)
			{
				trcLogger.text(16L, CLASS_NAME, "resumeTransactionState", "Unable to close stream");
				trcLogger.exception(16L, CLASS_NAME, "resumeTransactionState", e);
			}
		}

		// delete activation file
		File activationFile = new File(stateFile); 
		try
		{			
			// File.delete returns false rather than throwing on most failures; only a
			// SecurityException reaches the event below.
			activationFile.delete();
		}
		catch(SecurityException e)
		{
			if (trcLogger.isLogging)
			{
				trcLogger.text(512L, CLASS_NAME, "resumeTransactionState", "Unable to delete activation file");
				trcLogger.exception(512L, CLASS_NAME, "resumeTransactionState", e);
			}
			// upload event indicating we had a file related error
			String message = "Application Error: Failed to delete file used to resume task";
			EventForwarder.uploadTaskEvent(50, getEndPointID(), getName(), message, trcLogger, getEventForwarder().getEventFile());
		}
	}

	/**
	 * Cleans up the transaction once its execution has completed.
	 */
	public void completeExecution()
	{
		ResourceMonitor.logStatus(CLASS_NAME + ":completeExecution; " + "About to complete transaction", trcLogger);

		// clean out transaction
		transaction.removeAllElements();

		// reset dynamic resource
		dynamicModule.completeExecution();
		
		// reset event forwarder
		eventForwarder.completeExecution();
		
		// reset record forwarder
		recordForwarder.completeExecution();

		// Forces finalization and collection after a run so the memory used by the freed
		// subtransactions is given back before the next scheduled execution.
		Runtime.getRuntime().runFinalization();
		Runtime.getRuntime().gc();
		
		ResourceMonitor.logStatus(CLASS_NAME + ":completeExecution; " + "Transaction completed", trcLogger);
	}
	
	/**
	 * Terminate the transaction 
	 */
	public void terminate(String traceID)
	{
		eventForwarder.terminate();
		recordForwarder.terminate();
		dynamicModule.terminate();

		if (trcLogger.isLogging)
			trcLogger.text(65536L, CLASS_NAME, "main", "Resource status prior to exiting application");
			
		// log resource information
		ResourceMonitor.logStatus(CLASS_NAME + ":terminate; " + "Resource status prior to exiting application", trcLogger);

		// stop logging
		STMLogger.stopLogger(traceID);
	}

	/**
	 * Display the overall transaction configuration once
	 */
	public void display()
	{
		if (trcLogger.isLogging)
			trcLogger.entry(128L, CLASS_NAME, "display");
		// The flag is static, so the configuration is printed once per JVM, not once per
		// transaction instance.
		if (displayControl)
		{
			displayControl = false;
			System.out.println("\n" + this.toString());
		}
	}

	/**
	 * Log the overall transaction configuration if tracing is enabled
	 */
	public void log()
	{
		if (trcLogger.isLogging)
		{
			trcLogger.entry(128L, CLASS_NAME, "log");
			trcLogger.text(1024L, CLASS_NAME, "log", this.toString());
		}
	}

	/**
	 * View the overall transaction configuration
	 */
	public String toString()
	{
		StringBuffer thisTransaction = new StringBuffer();
		thisTransaction.append("Overall Transaction: ");
		thisTransaction.append("\n    Follow Redirects = " + followRedirects);
		thisTransaction.append("\n    QOS Mode = " + QOSMode);
		thisTransaction.append("\n    TaskID = " + taskID);
		thisTransaction.append("\n    TaskParametersID = " + taskParametersID);
		thisTransaction.append("\n    TaskConstraintsID = " + taskConstraintsID);
		thisTransaction.append("\n    EndPoint ID = " + endPointID);

		// show the source of the http requests if XML parsing is enabled
		if (STMProperties.getXmlParsing())
			thisTransaction.append("\n    HTTP Request source = " + STMProperties.getTransactionFilename());

		// append each subtransaction's request and constraints
		STMSubTransaction subTransaction;
		Enumeration subTransactions = this.transaction.elements();
		int transactionIndex = 0;
		while(subTransactions.hasMoreElements())
		{
			subTransaction = (STMSubTransaction)subTransactions.nextElement();
			thisTransaction.append("\n\n******* Subtransaction #" + transactionIndex + " *********");
			thisTransaction.append("\nRequest:");
			thisTransaction.append("\n" + subTransaction.getRequest().toString());
			thisTransaction.append("\nConstraints: ");
			thisTransaction.append("\n" + subTransaction.getConstraint().toString());
			transactionIndex++;
		}

		return thisTransaction.toString();
	}

	/**
	 * Gets the event forwarder associated with this task
	 * @return the task's event forwarder
	 */
	public EventForwarder getEventForwarder()
	{
		return eventForwarder;
	}

	/**
	 * Gets the record forwarder associated with this task
	 * @return the task's record forwarder
	 */
	public RecordForwarder getRecordForwarder()
	{
		return recordForwarder;
	}
	
	/**
	 * Gets the dynamic module associated with this task 
	 * @return the task's dynamic resource manager
	 */
	public DynamicModule getDynamicModule()
	{
		return dynamicModule;
	}

	/**
	 * Get the transaction's cookie jar
	 * @return the cookie jar associated with the transaction
	 */
	public CookieJar getCookieJar()
	{
		return cookieJar;
	}

	/**
	 * Returns mode of QOS calculation
	 * @return the QOS calculation mode
	 */
	public boolean getQOSMode()
	{
		return QOSMode;
	}
	
	/**
	 * Returns the indicator for following redirects independent from the subtransactions
	 * @return indicator value
	 */
	public boolean getFollowRedirects()
	{
		return followRedirects;
	}

	/**
	 * Returns the "total" round trip time for the completed subtransactions
	 * @return transaction's cumulative subtransactions round trip time
	 */
	public long getTotalRoundTripTime()
	{
		return totalRoundTripTime;
	}

	/**
	 * Returns the "total" client service time for the completed subtransactions
	 * @return transaction's cumulative subtransactions service time
	 */
	public long getTotalServiceTime()
	{
		return totalServiceTime;
	}

	/**
	 * Gets the task's name 
	 * @return the task's name
	 */
	public String getName()
	{
		return jobName;
	}

	/**
	 * Get the ID associated with the task 
	 * @return task's ID
	 */
	public String getTaskID()
	{
		return taskID;
	}

	/**
	 * Get the ID associated with the task parameters requested
	 * @return task parameters ID
	 */
	public String getTaskParametersID()
	{
		return taskParametersID;
	}

	/**
	 * Get the ID associated with the task constraints 
	 * @return task constraints ID
	 */
	public String getTaskConstraintsID()
	{
		return taskConstraintsID;
	}

	 /**
	  * Get the endpoint to which this task should be executed on
	 * @return endpoint associated with the task
	 */
	public String getEndPointID()
	 {
		 return endPointID;
	 }
	 	
	 /**
	  * Get the sequence number associated with this transaction
	  * @return sequence number
	  */
	 public String getSequenceNumber()
	 {
		 return sequenceNumber;
	 }

	/**
	 * Get the response object from the previous subtransaction.
	 * @param request the request currently being processed.
	 * @return the last response returned for the subtransaction prior to the one being executed
	 */
	 public STMResponse getPreviousResponse(STMRequest request) throws Exception
	 {
		 int index = request.getSubTransaction().getTransactionIndex();
		 
		 // Index 0 has no previous subtransaction; any index of 0 or less throws instead of
		 // reading a neighbour.
		 if (index > 0)
			 return ((STMSubTransaction)transaction.elementAt(index-1)).getResponse();
		else
			throw new Exception("Invalid transaction index => " + index);
	 }

	 /**
	  * Gets the response parser being used by the transaction.
	 * @return the transaction's response parser.
	 */
	public ResponseParser getResponseParser()
	{
		 return responseParser;
	}

	/**
	 * Get the report for the complete transaction
	 * @return the transaction's report
	 */
	public Report getReport()
	{
		 return availAndPerfReport;
	}

	/**
	 * Gets the number of subtransactions associated with the transaction
	 * @return the transaction vector's size
	 */
	public int getTransactionSize()
	{
		return transactionSize;
	}

	/**
	 * Gets the monitors associated with the transaction. 
	 * @return vector of monitors
	 */
	public Vector getMonitors()
	{
		return monitors;
	}

	/**
	 * Sets mode of QOS calculation
	 * @param QOSMode the QOS calculation mode
	 */
	public void setQOSMode(boolean QOSMode)
	{
		this.QOSMode = QOSMode;
		if (trcLogger.isLogging)
			trcLogger.text(65536L, CLASS_NAME, "setQOSMode", "QOS Mode set to " + QOSMode);
	}
	
	/**
	 * Setter method to set following redirects to the specified state
	 * @param followRedirects indicates redirect actions
	 */
	public void setFollowRedirects(boolean followRedirects)
	{
		this.followRedirects = followRedirects;
		if (trcLogger.isLogging)
			trcLogger.text(65536L, CLASS_NAME, "setFollowRedirects", "Redirection set to " + followRedirects);
	}

	/**
	 * Used to set the sequence number value
	 */
	public void setSequenceNumber(String sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
	}
	
	/**
	 * This method parses the transaction definition for the given source
	 * @return sets of requests associated with the transaction
	 */
	protected static synchronized Enumeration getTaskRequests(String filename, TraceLogger trcLogger) throws TransactionInitException
	{
		if (trcLogger.isLogging)
			trcLogger.entry(128L, CLASS_NAME, "getTaskRequests");

		Parser parser = null;		
	
		// create Xerces parser
		RequestXMLCommands doc = new RequestXMLCommands(trcLogger);				
		try
		{
			parser = ParserFactory.makeParser(parserClass);
		}
		catch(Exception e)
		{
			if (trcLogger.isLogging)
			{
				trcLogger.text(512L, CLASS_NAME, "getTaskRequests", "Failed to create XML parser");
				trcLogger.exception(512L, CLASS_NAME, "getTaskRequests", e);
			}
			throw new TransactionInitException("Failed to initialize transaction.");
		}

		// parse file into task
		try
		{
			GenericXMLCommandHandler genericHandler = new GenericXMLCommandHandler(doc, trcLogger);
			if (trcLogger.isLogging)
				trcLogger.text(65536L, CLASS_NAME, "getTaskRequests", "Parsing transaction definition");
			if (parser != null)
			{
				parser.setDocumentHandler(genericHandler);
				
				// parse directly in stand-alone mode
				if (STMProperties.getStandAloneMode())
				{
					parser.parse(filename);
				}
				else		// perform parsing within a watchdog so a hang can be detected
				{
					// instantiate monitored transaction access to TCD
					MonitoredTransactionAccess tcdAccess = new MonitoredTransactionAccess(parser, filename, trcLogger);
					long startTime = System.currentTimeMillis();
					
					// start monitor with timeout value set by property
					try
					{
						if (trcLogger.isLogging)
							trcLogger.text(1024L, CLASS_NAME, "getTaskRequests", "Getting TCD with timeout set to " + 
											(STMProperties.getTcdAccessTimeout() / 1000L) + " seconds");
						Monitor.monitor(tcdAccess, STMProperties.getTcdAccessTimeout());
						
						if (trcLogger.isLogging)
							trcLogger.text(16L, CLASS_NAME, "getTaskRequests", "Actual time spent accessing TCD => " + 
								(System.currentTimeMillis() - startTime ) + " milliseconds");		
					}
					catch(IllegalArgumentException iae)
					{
						if (trcLogger.isLogging)
						{
							trcLogger.text(16L, CLASS_NAME, "getTaskRequests", "Illegal argument used to monitor http response");
							trcLogger.exception(16L, CLASS_NAME, "getTaskRequests", iae);
						}
						throw new TransactionInitException("Failed to process transaction document.");
					}
					catch(ThreadTimeoutException tte)
					{
						if (trcLogger.isLogging)
						{
							trcLogger.text(16L, CLASS_NAME, "getTaskRequests", "Timeout in monitored response");

							trcLogger.text(16L, CLASS_NAME, "getTaskRequests", "Time spent accessing TCD => " + 
									(System.currentTimeMillis() - startTime ) + " milliseconds");

							trcLogger.exception(16L, CLASS_NAME, "getTaskRequests", tte);
						}
						throw new TransactionInitException("Timed out processing transaction document.");
					}
					catch(MonitorException me)
					{
						if (trcLogger.isLogging)
						{
							trcLogger.text(16L, CLASS_NAME, "getTaskRequests", "General exception occurred in monitored response");
							trcLogger.exception(16L, CLASS_NAME, "getTaskRequests", me);
						}
						throw new TransactionInitException("Failed to access transaction document.");
					}
					
					// Monitor returning normally does not mean the parse worked; the access object
					// reports its own success.
					if(!tcdAccess.getStatus())
						throw new TransactionInitException("Failed to process transaction document.");
				}
			}
		}			
		catch (Exception e)
		{
			if (trcLogger.isLogging)
			{
				trcLogger.text(512L, CLASS_NAME, "getTaskRequests", "Failed to interpret transaction specification.");
				trcLogger.exception(512L, CLASS_NAME, "getTaskRequests", e);
			}
			throw new TransactionInitException("Failed to interpret transaction specification.");
		}
		
		if (trcLogger.isLogging)
			trcLogger.text(256L, CLASS_NAME, "getTaskRequests", "Parsing complete... returning requests");

		// return the set of requests for the subtransaction
		if (trcLogger.isLogging)
			trcLogger.exit(256L, CLASS_NAME, "getTaskRequests");
		// If parsing was skipped because parser is null, this returns whatever requests the empty
		// document holds.
		return doc.requests();
	}

	/**
	 * Pend the transaction execution
	 */
	protected void pendTransactionExecution()
	{
		if (trcLogger.isLogging)
			trcLogger.entry(128L, CLASS_NAME, "pendTransactionExecution");						
		
		// add this task to scheduler
		Scheduler.getInstance();
		try
		{
			synchronized(this)
			{
				// The task is scheduled while this object is locked; the scheduler locks it too
				// before it calls notify, so the notify can only come once this wait has started.
				Scheduler.scheduleTransaction(this);	// schedule transaction for processing			
				if (trcLogger.isLogging)
					trcLogger.text(65536L, CLASS_NAME, "pendTransactionExecution", "Waiting for notification to execute pending transaction");
				// A bare wait with no condition loop: a spurious wakeup is not guarded against.
				this.wait();
				if (trcLogger.isLogging)
					trcLogger.text(65536L, CLASS_NAME, "pendTransactionExecution", "Task thread notified to initiate pending execution");				
			}
		}
		catch(Exception e)
		{	
			if (trcLogger.isLogging)
			{
				trcLogger.text(512L, CLASS_NAME, "pendTransactionExecution", "Failed to wait... Ignore");
				trcLogger.exception(512L, CLASS_NAME, "pendTransactionExecution", e);
			}
		}
		
		if (trcLogger.isLogging)
			trcLogger.exit(256L, CLASS_NAME, "pendTransactionExecution");						
	}
	
	/**
	 * Pend the transaction execution
	 */
	protected void pendTransactionExecution(STMTask stmTask)
	{
		if (trcLogger.isLogging)
			trcLogger.entry(128L, CLASS_NAME, "pendTransactionExecution");						
		
		// add this task to scheduler
		Scheduler.getInstance();
		try
		{
			synchronized(this)
			{
				Scheduler.scheduleTransaction(this);	// schedule transaction for processing			
				if (trcLogger.isLogging)
					trcLogger.text(65536L, CLASS_NAME, "pendTransactionExecution", "Waiting for notification to execute pending transaction");
				this.wait();
				if (trcLogger.isLogging)
					trcLogger.text(65536L, CLASS_NAME, "pendTransactionExecution", "Task thread notified to initiate pending execution");				
			}
		}
		catch(InterruptedException iE)
		{
			// An interrupt here is treated as a possible stop request; the method returns either
			// way, so the caller proceeds whether or not a stop was seen.
			if (processInterruptOnDeferredTask(stmTask))
			{
				if (trcLogger.isLogging)
					trcLogger.text(1024L, CLASS_NAME, "pendTransactionExecution", "Successfully handled thread interruption on wait for stopping task");
			}
		}
		catch(Exception e)
		{	
			if (trcLogger.isLogging)
			{
				trcLogger.text(512L, CLASS_NAME, "pendTransactionExecution", "Failed to wait... Ignore");
				trcLogger.exception(512L, CLASS_NAME, "pendTransactionExecution", e);
			}
		}
		
		if (trcLogger.isLogging)
			trcLogger.exit(256L, CLASS_NAME, "pendTransactionExecution");						
	}

	
	/**
	 * Waits briefly for the task to report a pending stop.
	 * @return true if the task reported a pending stop
	 */
	public boolean processInterruptOnDeferredTask(STMTask stmTask)
	{
		// Ten attempts of 500 ms give the roughly 5 second limit; an interrupted sleep costs an
		// attempt but does not end the loop.
		final long PAUSE = 500;							// 0.5 second - 500 ms
		boolean interruptHandled = false;
		
		// will wait approx 5 seconds
		for (int i=0; i<WAIT_ON_DEFERRED_TASK; i++)
		{
			if (stmTask.isStopPending())
			{
				interruptHandled = true;
				break;
			}
			
			// wait 
			try
			{
				Thread.sleep(PAUSE);
			}
			catch(InterruptedException iE)
			{
				if (trcLogger.isLogging)
				{
					trcLogger.text(512L, CLASS_NAME, "processInterruptOnDeferredTask", "Error occurred in scheduling exceution");
					trcLogger.exception(512L, CLASS_NAME, "processInterruptOnDeferredTask", iE);
				}
			}
		}
		
		return interruptHandled;
	}
	

	// free instances of the transaction starting at the given index
	public void freeTransaction(int startingIndex)
	{
		// A negative start is clamped so callers can pass activeSubtransaction - 1 when the
		// failure was at index 0.
		if (startingIndex < 0)
			startingIndex = 0;
		
		// Uses the transactionSize field, not the vector size, so the range depends on what init
		// stored there.
		for (int i = startingIndex; i < transactionSize; i++)
			SubTransactionFactory.freeInstance((STMSubTransaction)transaction.elementAt(i), trcLogger);
	}

	// free all instances of the transaction
	public void freeTransaction()
	{
		for (int i = 0; i < transactionSize; i++)
			SubTransactionFactory.freeInstance((STMSubTransaction)transaction.elementAt(i), trcLogger);
	}
	
	// single cleanup method for subtransaction execution
	private void cleanupSubTransaction(int activeSubtransaction)
	{
		// for any subtransaction after the first, free the previous one and reset the active subtransaction
		if (activeSubtransaction != 0)
		{
			// free the previous subtransaction if memory being optimized
			if (STMProperties.getMemoryOptimized())
				SubTransactionFactory.freeInstance((STMSubTransaction)transaction.elementAt(activeSubtransaction - 1), trcLogger);
			SubTransactionFactory.resetActiveSubtransaction(trcLogger);
		}
	}

	// cleanup when dealing with an exception
	private void cleanupSubTransactionOnException(int activeSubtransaction)
	{
		// free subtransactions from the previous one onward if memory being optimized
		if (STMProperties.getMemoryOptimized())
			freeTransaction(activeSubtransaction - 1);
		
		// reset the active subtransaction state of the factory
		if (activeSubtransaction != 0)		
			SubTransactionFactory.resetActiveSubtransaction(trcLogger);
		// The reset runs a second time here whenever activeSubtransaction is not 0.
		SubTransactionFactory.resetActiveSubtransaction(trcLogger);
	}
	
	private void createSequenceNumber()
	{
		// Steps by 1000 per run; e.g. "0" becomes "1000", then "2000". A non-numeric string throws
		// NumberFormatException out of execute.
		sequenceNumber = String.valueOf(Long.parseLong(sequenceNumber) + 1000L);
	}

	private void processOverallTransaction(int transactionIndex, long totalRoundTripTime, long totalServiceTime)
	{
		if (trcLogger.isLogging)
			trcLogger.entry(128L, CLASS_NAME, "processOverallTransaction");						
		
		// assessing transaction performance and pumping out reports
		STMSubTransaction overallSubTransaction = (STMSubTransaction)transaction.elementAt(transactionIndex);

		// create session ID
		overallSubTransaction.createSubTransactionSessionID(TRANSACTION_INDEX);	
		overallSubTransaction.getResponse().setRoundTripTime(totalRoundTripTime);
		// -1 is written when QOS is off or no service time was measured, so reports can tell
		// "none" from a real total.
		if (QOSMode && (totalServiceTime > 0))
			overallSubTransaction.getResponse().setServiceTime(totalServiceTime);
		else
			overallSubTransaction.getResponse().setServiceTime(-1);
		// Assessment runs before the record ID and report are created, so the report includes the
		// overall result.
		availAndPerfReport.assessOverallTransaction(overallSubTransaction);	
		
		overallSubTransaction.setRecordID(CommonUUID.newUUID());
		availAndPerfReport.create(overallSubTransaction);
		STMRecord.create(overallSubTransaction, false);
		availAndPerfReport.logReport();
		STMRecord.logTransaction(overallSubTransaction, availAndPerfReport);
		recordForwarder.flushUploadStream();
		// Constraints are evaluated only after the records have been flushed.
		overallSubTransaction.getConstraint().evaluate();
		
		if (trcLogger.isLogging)
			trcLogger.exit(256L, CLASS_NAME, "processOverallTransaction");						
	}	

	private void processAbortedTransaction(int transactionIndex, long totalRoundTripTime, long totalServiceTime)
	{
		if (trcLogger.isLogging)
			trcLogger.entry(128L, CLASS_NAME, "processAbortedTransaction");						
		
		// pumping out reports for the incomplete transaction
		STMSubTransaction overallSubTransaction = (STMSubTransaction)transaction.elementAt(transactionIndex);

		// create session ID
		overallSubTransaction.createSubTransactionSessionID(TRANSACTION_INDEX);	
		overallSubTransaction.getResponse().setRoundTripTime(totalRoundTripTime);
		if (QOSMode && (totalServiceTime > 0))
			overallSubTransaction.getResponse().setServiceTime(totalServiceTime);
		else
			overallSubTransaction.getResponse().setServiceTime(-1);
		// Same steps as processOverallTransaction except assessOverallTransaction and the
		// constraint evaluation are skipped for an aborted run.
		overallSubTransaction.setRecordID(CommonUUID.newUUID());
		availAndPerfReport.create(overallSubTransaction);
		STMRecord.create(overallSubTransaction, false);
		availAndPerfReport.logReport();
		STMRecord.logTransaction(overallSubTransaction, availAndPerfReport);
		recordForwarder.flushUploadStream();
		
		if (trcLogger.isLogging)
			trcLogger.exit(256L, CLASS_NAME, "processAbortedTransaction");						
	}	

	// show the requests for this agent
	private void showRequests(String pathAndFilename, RequestXMLCommands doc)
	{
		Enumeration requestsList = doc.requests();

		System.out.println("Now setting up connection from: " + pathAndFilename + "\n");
		while (requestsList.hasMoreElements())

		{
			System.out.print("Request -> ");
			System.out.println(requestsList.nextElement());
		}
		System.out.println("\n");
	}
}
