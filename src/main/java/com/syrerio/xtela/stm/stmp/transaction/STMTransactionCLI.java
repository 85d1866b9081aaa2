package com.syrerio.xtela.stm.stmp.transaction;

import com.syrerio.xtela.stm.stmp.controller.STMTaskCLI;
import com.syrerio.xtela.stm.stmp.dynamic.DynamicModule;
import com.syrerio.xtela.stm.stmp.handler.EventForwarder;
import com.syrerio.xtela.stm.stmp.handler.RecordForwarder;
import com.syrerio.xtela.stm.stmp.handler.Report;
import com.syrerio.xtela.stm.stmp.handler.STMMonitor;
import com.syrerio.xtela.stm.stmp.parser.ResponseParser;
import com.syrerio.xtela.stm.stmp.util.ResourceMonitor;
import com.syrerio.xtela.stm.stmp.util.STMLogger;
import com.syrerio.xtela.stm.stmp.util.STMProperties;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/** 
 * A CLI-based transaction object, representing the transaction to be executed against the target system.
 */
public class STMTransactionCLI extends STMAbstractTransaction
{
	private static final String CLASS_NAME = "STMTransactionCLI";
	
	private static final String[] defaultOverallTransactionRecord  = {"-trt", "-1", "-tst", "-1"};
	
	/**
	 * This transaction's associated task object.
	  */
	private STMTaskCLI task;
	
    /** 
     * Command tokens of the overall subtransaction, including its transaction constraints.
     */
    private String [] overallTransactionRecord;
	/**
	 * Constructor.
	 * @param task the task object associated with this transaction
	 */
	public STMTransactionCLI(STMTaskCLI task)
	{
		this.task = task;
		this.jobName = task.getName();
		this.taskID = task.getTaskID();
		this.taskParametersID = task.getTaskParametersID();
		this.taskConstraintsID = task.getTaskConstraintsID();
		this.endPointID = task.getEndPointID();
		this.trcLogger = STMLogger.getLogger(task.getTaskID());
		this.availAndPerfReport = new Report(this);
		this.recordForwarder = new RecordForwarder(this);
		this.eventForwarder = new EventForwarder(this);
		// Restored once the event forwarder exists: a failure to resume is reported through it.
		resumeTransactionState();
		this.dynamicModule = new DynamicModule(this);
		this.monitors = new Vector();
		SubTransactionFactory.logResourceInfo(trcLogger);
		if(trcLogger.isLogging)trcLogger.text(2048L, CLASS_NAME, "constructor", "Object created");
	}
	/**
	 * Initializes this transaction and creates all of its components subtransactions and requests.
	 * @throws TransactionInitException
	 * @throws ResourceAvailabilityException
	 */
	public void init() throws TransactionInitException, ResourceAvailabilityException
	{
		if(trcLogger.isLogging)trcLogger.entry(128L, CLASS_NAME, "init");
        
        // Start from the defaults so that a file without constraint lines, or no file at all,
        // still gives the overall subtransaction the "-1" response and service time values.
        overallTransactionRecord = defaultOverallTransactionRecord;
		
		// transaction file is scanned for overall transaction constraints
		Vector commandArgs = processTransactionFile();
		Vector requests = new Vector();
		// On failure in memory-optimized mode, execution is pended and initialization continues;
		// without that mode, the call fails here before any components are created.
		if(allocateTransaction(commandArgs, requests) == false)
		{ 
			if(trcLogger.isLogging)trcLogger.text(2048L, CLASS_NAME, "init", "Resources not available to support transaction");
			if(STMProperties.getMemoryOptimized() == false)
			{
				throw new ResourceAvailabilityException("Inadaquate memory to start transaction");
			}
			else
			{
				System.out.println("Deferring transaction " + this.getTaskID() + " to start execution");
				pendTransactionExecution();
			}
		}
		// A fresh vector is made on every init, but monitors are kept, so a repeat init reuses the
		// monitors made on the first run.
		this.transaction = new Vector();
		this.responseParser = new ResponseParser(this);
		this.availAndPerfReport.init();
		this.recordForwarder.init();
		this.eventForwarder.init();
		this.dynamicModule.init();
		// this method will create the subtransactions that make up an overall transaction
		if(task.getXmlFilename() != null)
		{
			createSubTransactionsFromXML(commandArgs, requests);
		}
		else
		{
			createSubTransactions(commandArgs, commandArgs.size());
		}
		
		if(trcLogger.isLogging)trcLogger.exit(256L, CLASS_NAME, "init");
	}
	/**
	 * Parses the tranaction file identified by the associated task, picking up any overall transaction constraints.
	 * 
	 * @return the tokens of each request line, one String[] per subtransaction
	 */
	private Vector processTransactionFile() throws TransactionInitException
	{
		if(trcLogger.isLogging)trcLogger.entry(128L, CLASS_NAME, "processTransactionFile");
		Vector transactionArgs = new Vector();
		try
		{
			// need to parse the command file to detect any constraints as appropriate
				if(task.getTransactionFilename() != null)
				{
					BufferedReader br = new BufferedReader(new FileReader(task.getTransactionFilename()));
					try
					{
						String line;
						StringTokenizer st;
						while((line = br.readLine()) != null)
						{
							// go through each command line checking for monitor keys
							if(line.startsWith("#") || line.trim().length() == 0)
							{
								continue;
							}
							st = new StringTokenizer(line);
							String [] tkns = new String[st.countTokens()];
							int i=0;
							while(st.hasMoreElements())
							{
								tkns[i] = st.nextToken();
								i++;
							}
							// A line that carries "-trt" or "-tst" holds the overall constraints, and a
							// later such line replaces an earlier one, so the last one in the file
							// wins; every other line is one request.
							if(transactionParametersPresent(tkns))
							{
									// The whole line's tokens are kept, not just the constraint
									// pairs, and they are passed as-is to the overall
									// subtransaction's init.
									overallTransactionRecord = tkns;
							}
							else
							{
									transactionArgs.addElement(tkns);
							}
						}
					}
					finally
					{
						br.close();
					}
				}
				else
				{
					if(trcLogger.isLogging)trcLogger.text(65536L, CLASS_NAME, 
					"processTransactionFile", "No command-line transaction file specified; HTTP requests will be create from XML-based transaction; No constraints will be applied to transaction");
					// With no transaction file, the defaults stay in force and the empty vector is
					// returned at once.
					return transactionArgs;
				}
		}
		catch(FileNotFoundException fnfe)
		{
			// The file holds the requests, so a missing file fails the init.
			processException("processTransactionFile", "Transaction specification file not found.", fnfe);
			throw new TransactionInitException("Failed to initialize transaction.");
		}
		catch(Exception e)
		{
			processException("processTransactionFile", "Error in processing transaction file.", e);
		}
		if(trcLogger.isLogging)trcLogger.exit(256L, CLASS_NAME, "processTransactionFile");
		return transactionArgs;
	}
	/**
	 * Creates the subtransactions that make up the overall transaction.
	 * @param commandArgs a vector where each element is a set of arguments describing a subtransaction
	 * @param numComps number of component subtransactions to create
	 * @return number of subtransactions that were created
	* @throws TransactionInitException
	 */
	private int createSubTransactions(Vector commandArgs, int numComps)
	throws TransactionInitException
	{
		if(trcLogger.isLogging)trcLogger.entry(128L, CLASS_NAME, "createSubTransactions");
		int subTransactionCount=0;
		if(trcLogger.isLogging)trcLogger.text(65536L, CLASS_NAME, "createSubTransactions", "Building subtransaction components");
        // Monitors are made only when none exist yet, one per subtransaction index plus one for
        // the overall record; on later runs the existing monitors are reused by index.
        boolean isFirstRun = false;
        if(monitors.isEmpty()) isFirstRun = true;
		try
		{
            for(subTransactionCount=0; subTransactionCount < numComps; subTransactionCount++) {
                STMSubTransaction stmst = SubTransactionFactory.getInstance(trcLogger);
                // commandArgs must hold at least numComps String[] elements, or elementAt throws.
                String[] tkns = (String[])commandArgs.elementAt(subTransactionCount);
                if(isFirstRun) {
                    STMMonitor monitor = new STMMonitor(this, subTransactionCount);
                    monitors.addElement(monitor);
                }
                // A request line is parsed into its request, which is then initialized with its
                // subtransaction as an XML request is.
                STMRequest request = new STMRequest(trcLogger);
                request.init(tkns);
                stmst.init(this, request, tkns, subTransactionCount);
                transaction.addElement(stmst);
                ResourceMonitor.logStatus("STMTransactionCLI:createSubTransactions; Created subtransaction #" + subTransactionCount, trcLogger);
            }
		}
		catch(SubTransactionInitException | MalformedURLException cte)
		{
			processException("createSubTransactions", "Failed initializing subtransaction.", cte);
			throw new TransactionInitException("Failed to initialize transaction.");						
		}

        /*
         * Now create an overall transaction as subtransaction.
         */
        STMSubTransaction stmst = SubTransactionFactory.getInstance(trcLogger);
        if(isFirstRun) {
            STMMonitor monitor = new STMMonitor(this, subTransactionCount);
            monitors.addElement(monitor);
        }
        try {
            stmst.init(this, overallTransactionRecord, subTransactionCount);
        } catch(SubTransactionInitException cte) {
            processException("createSubTransactions", "Failed initializing subtransaction.", cte);
            throw new TransactionInitException("Failed to initialize transaction.");
        }
        transaction.addElement(stmst);
        ResourceMonitor.logStatus("STMTransactionCLI:createSubTransactions; Created overall subtransaction #" + subTransactionCount, trcLogger);

		if(trcLogger.isLogging)trcLogger.exit(256L, CLASS_NAME, "createSubTransactions");
		return subTransactionCount;
	}
	/**
	 * Creates the subtransactions that make up the overall transaction.
	 * The overall transaction is build from a XML-based transaction.
	 * @param commandArgs a vector where each element is a set of arguments describing a subtransaction
	 * @param requests a vector of HTTP request objects that this transaction contains
	* @throws TransactionInitException
	 */
	private void createSubTransactionsFromXML(Vector commandArgs, Vector requests)
	throws TransactionInitException
	{
		if(trcLogger.isLogging)trcLogger.entry(128L, CLASS_NAME, "createSubTransactionsFromXML");
		int i;
		
		if(trcLogger.isLogging)trcLogger.text(65536L, CLASS_NAME, "createSubTransactionsFromXML", "Building subtransaction components");
        boolean isFirstRun = false;
        if(monitors.isEmpty()) isFirstRun = true;
		try
		{
            int numComps = requests.size();
			for(i=0; i < numComps; i++)
			{
				STMSubTransaction stmst = SubTransactionFactory.getInstance(trcLogger);
                String[] tkns = null;
                // When there are more XML requests than command-line records, each missing record
                // falls back to an empty token array instead of failing.
                try	{
                    tkns = (String[])commandArgs.elementAt(i);	
                } catch(Exception e) {
                    tkns = new String[0];
                }
                if(isFirstRun) {
                    STMMonitor monitor = new STMMonitor(this, i);
                    monitors.addElement(monitor);
                }
				// Each subtransaction's index matches its monitor's index and its position in the
				// transaction vector; the overall one is last, at numComps.
				stmst.init(this, (STMRequest)requests.elementAt(i), tkns, i);
				transaction.addElement(stmst);
				ResourceMonitor.logStatus("STMTransactionCLI:createSubTransactionsFromXML; Created subtransaction #" + i, trcLogger);
			}
            /*
             * Now create an overall transaction as subtransaction.
             */
            STMSubTransaction overallSubTr = SubTransactionFactory.getInstance(trcLogger);
            if(isFirstRun) {
                STMMonitor monitor = new STMMonitor(this, numComps);
                monitors.addElement(monitor);
            }
            try {
                overallSubTr.init(this, overallTransactionRecord, numComps);
            } catch(SubTransactionInitException cte) {
                processException("createSubTransactionsFromXML", "Failed initializing subtransaction.", cte);
                throw new TransactionInitException("Failed to initialize transaction.");
            }
            transaction.addElement(overallSubTr);
            ResourceMonitor.logStatus("STMTransactionCLI:createSubTransactionsFromXML; Created overall subtransaction #" + numComps, trcLogger);
		}
		catch(SubTransactionInitException cte)
		{
			processException("createSubTransactionsFromXML", "Failed initializing subtransaction.", cte);
			throw new TransactionInitException("Failed to initialize transaction.");						
		}
		if(trcLogger.isLogging)trcLogger.exit(256L, CLASS_NAME, "createSubTransactionsFromXML");
	}

	/**
	 * Returns true if any token is "-trt" or "-tst". A missing or non-numeric value after the flag
	 * still counts as found; only the logging of the parsed value is skipped.
	 */
	private boolean transactionParametersPresent(String [] tkns)
	{
		boolean foundConstraint = false;
		long aLong;
		for(int i=0; i<tkns.length; i++)
		{
			if(tkns[i].equals("-trt"))
			{
				foundConstraint = true;
				try
				{
					// Skips past the value token. If the flag is the last token, there is no value
					// to log.
					aLong = Long.parseLong(tkns[++i]);
					if(trcLogger.isLogging)trcLogger.text(1024L, CLASS_NAME, "transactionParametersPresent", "total response time constraint: " + aLong);
				}
				catch(NumberFormatException | ArrayIndexOutOfBoundsException nfe)
				{}	
			}
			else if(tkns[i].equals("-tst"))
			{
				foundConstraint = true;
				try
				{
					aLong = Long.parseLong(tkns[++i]);
					if(trcLogger.isLogging)trcLogger.text(1024L, CLASS_NAME, "transactionParametersPresent", "total service time constraint: " + aLong);
				}
				catch(NumberFormatException | ArrayIndexOutOfBoundsException nfe)
				{}	
			}
		}
		return foundConstraint;
	}
	private void processException(String methodName, String msgTxt, Exception e)
	{
		if(trcLogger.isLogging)trcLogger.text(512L, CLASS_NAME, methodName, msgTxt);
		if(trcLogger.isLogging)trcLogger.exception(512L, CLASS_NAME, methodName, e);
	}
	/**
	 * Reserves the subtransaction objects needed to execute the overall transaction.
	 * @param commandArgs set of subtransactions that this transaction will perform
	 * @param requests receives the HTTP requests of the XML-based transaction
	 * @return true if the subtransaction objects could be reserved
	 */
	private boolean allocateTransaction(Vector commandArgs, Vector requests) throws TransactionInitException
	{
		if(trcLogger.isLogging)trcLogger.entry(128L, CLASS_NAME, "allocateTransaction");
		boolean success = false;
		if(task.getXmlFilename() != null)
		{
            Enumeration taskRequests = getTaskRequests(task.getXmlFilename(), trcLogger);
            while(taskRequests.hasMoreElements())
            {
                requests.addElement(taskRequests.nextElement());
            }
            // One slot per XML request plus one for the overall subtransaction. For example, 4
            // requests reserve 5 instances.
            transactionSize = requests.size() + 1;
            if(SubTransactionFactory.reserveInstances(transactionSize, trcLogger))
            {
                success = true;
                if(trcLogger.isLogging)trcLogger.text(65536L, CLASS_NAME, "allocateTransaction",
                        "Reserved " + transactionSize + " subtransaction objects");                       
            }
            else
            {
                if(trcLogger.isLogging)trcLogger.text(65536L, CLASS_NAME, "allocateTransaction",
                "Resources not available to support this transaction!!!!");
            }
		}
		else
		{
            // One slot per request line plus one for the overall subtransaction.
            transactionSize = commandArgs.size() + 1;
            if(SubTransactionFactory.reserveInstances(transactionSize, trcLogger))
            {
                success = true;                       
            }
            else
            {
                if(trcLogger.isLogging)trcLogger.text(65536L, CLASS_NAME, "allocateTransaction",
                "Resources not available to support this transaction!!!!");
            }
		}
		
		if(trcLogger.isLogging)trcLogger.exit(256L, CLASS_NAME, "allocateTransaction");
		return success;
	}
	
}
