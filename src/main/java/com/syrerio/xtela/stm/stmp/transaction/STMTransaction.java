package com.syrerio.xtela.stm.stmp.transaction;

import com.syrerio.xtela.core.objectmodel.kernel.DBSyncException;
import com.syrerio.xtela.core.objectmodel.stm.StmTaskConstraints;
import com.syrerio.xtela.core.objectmodel.stm.StmTaskParameters;
import com.syrerio.xtela.core.objectmodel.stm.StmTransConstraints;
import com.syrerio.xtela.stm.stmp.controller.STMTask;
import com.syrerio.xtela.stm.stmp.dynamic.DynamicModule;
import com.syrerio.xtela.stm.stmp.handler.EventForwarder;
import com.syrerio.xtela.stm.stmp.handler.RecordForwarder;
import com.syrerio.xtela.stm.stmp.handler.Report;
import com.syrerio.xtela.stm.stmp.handler.STMMonitor;
import com.syrerio.xtela.stm.stmp.parser.ResponseParser;
import com.syrerio.xtela.stm.stmp.util.FormatterHelper;
import com.syrerio.xtela.stm.stmp.util.STMLogger;
import com.syrerio.xtela.stm.stmp.util.STMProperties;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class STMTransaction extends STMAbstractTransaction
{
    private static final String CLASS_NAME = "STMTransaction";

    private static final int WAIT_INTERVAL = 2;
	private static final int WAIT_MAXIMUM = 20;
  
    private STMTask   task;
    private StmTaskParameters taskParameters;
    private StmTaskConstraints taskConstraints;
    private long      scheduleStart;
    private long      scheduleInterval;
    private long      endOfInterval;
	private int transactionsAllocated;
    
    /**
     * Constructor for the STMTransaction class
     */
    public STMTransaction(STMTask task)
    {
      this.task = task;
      
      trcLogger    = STMLogger.getLogger(task.getTaskID());
      jobName      = task.getName();
      taskID       = task.getUUID();
      taskParametersID = task.getTaskParametersID();
      taskConstraintsID = task.getTaskConstraintsID();
      endPointID   = task.getEndPointID();
      
      this.initScheduleParameters();
      
      if (trcLogger.isLogging)
      {
        trcLogger.text(2048L,CLASS_NAME,"constructor","Object created");
		trcLogger.text(2048L,CLASS_NAME,"constructor","" +
		"Component ID's of Task object:\n" +
		"Task ID = "+taskID+"\n" +
		"Task Parameters ID = "+taskParametersID+"\n" +
		"Task Constraints ID = "+taskConstraintsID+"\n" +
		"Endpoint ID = "+endPointID+"");
      }
      
      availAndPerfReport = new Report(this);
      recordForwarder = new RecordForwarder(this);
      eventForwarder = new EventForwarder(this);
	  // Saved transaction state is restored once the event forwarder exists, which reports a
	  // failure to resume, and before the monitor list is created.
	  this.resumeTransactionState(); 
      dynamicModule = new DynamicModule(this);
      monitors = new Vector();
      taskParameters = (StmTaskParameters) task.getParameters();
      
      if (trcLogger.isLogging){
        trcLogger.text(65536L,CLASS_NAME,"init","" +
        "Transaction Parameters retrieved: \n"+
        " UUID: "+taskParameters.getUUID()+"\n"+
        " XmlTransDefUrl: "+taskParameters.getXmlTransDefUrl()+"");
      }
      taskConstraints = (StmTaskConstraints) task.getTaskConstraints();
	  
	  SubTransactionFactory.logResourceInfo(trcLogger);
      
      if (trcLogger.isLogging){
        trcLogger.text(65536L,CLASS_NAME,"init","" +
        "Transaction constraints retrieved: \n"+
        " UUID: "+taskConstraints.getUUID()+"\n"+
        " serviceTimeConstraint: "+taskConstraints.getServiceTimeConstraint()+"\n"+
        " roundTripTimeConstraint: "+taskConstraints.getRoundTripTimeConstraint()+"");
      }
    } // end constructor
        
    /**
     * Reserves resources, builds the subtransaction components and
     * initializes the handlers of this transaction.
     *
     * @throws TransactionInitException
     * @throws ResourceAvailabilityException
     */ 
    public void init()
    throws TransactionInitException, ResourceAvailabilityException
    {
      if (trcLogger.isLogging){trcLogger.entry(128L,CLASS_NAME,"init");}
      
      // set followRedirect mode
      this.setFollowRedirects(STMProperties.getFollowRedirects());
	 
	 // set qos mode
      this.setQOSMode(STMProperties.getQOSMode());
		
      // The handlers are ready before the TCD is processed, so its failure is reported and the
      // task stopped through them.
      transaction = new Vector();
      responseParser = new ResponseParser(this);
      availAndPerfReport.init();
      recordForwarder.init();
      eventForwarder.init();
      dynamicModule.init();

      // One reserved slot per request of the transaction definition, plus one for the overall
      // component that init appends last. With three requests, 4 objects are reserved.
      Vector taskRequests = getTaskRequestVector();
      transactionSize = taskRequests.size()+1;
	  if (!this.allocateTransaction(transactionSize, 0)){
        if (trcLogger.isLogging){
          trcLogger.text(2048L,CLASS_NAME,"init",
		  "Resources not available to support transaction");
        }
        // If we are memory optimized,
        // place the transaction execution into a pending state
        if (STMProperties.getMemoryOptimized())
        {
          task.markTaskPending();
          // In memory-optimized mode the task is marked pending and execution is deferred instead
          // of failing, and init keeps running afterward.
          pendTransactionExecution(task);
        }
      } // end if transactionSize not allocated

      if (!validateSchedule())
      { // task executed past its scheduled period
        // create error record
        EventForwarder.uploadTaskEvent(30, getEndPointID(), getName(), "Application Error: Transaction executing after scheduled time period", trcLogger, this.getEventForwarder().getEventFile());
      } // end if transaction executed past scheduled time
	  
	  // If reservation failed and memory optimization is off, init stops here, after the handlers
	  // have been initialized. In memory-optimized mode the transaction continues with
	  // transactionsAllocated at 0.
	  if (transactionsAllocated == 0 && !STMProperties.getMemoryOptimized()) {
        throw new ResourceAvailabilityException("Inadaquate memory to start transaction");
	  }

  	  // Store status, if monitors empty
	  boolean needMonitor = false;
	  // The monitor check is taken before createSubTransactions adds per-subtransaction monitors.
	  // On a later init call, an already populated list means no monitors are added, including the
	  // overall one.
	  if (monitors.isEmpty()) {
 	    needMonitor = true;
	  }

	  // will be a component of overall transaction component
	  STMSubTransaction subTransaction;

	  // Get and build subtransaction list
	  int index = createSubTransactions(taskRequests.elements());
	  if (trcLogger.isLogging){
	    trcLogger.text(1024L,CLASS_NAME,"init",
		index+" subtransaction components created "+
		"(not including overall component)");
	  }

	  // Get subtransaction instance
	  subTransaction = SubTransactionFactory.getInstance(trcLogger);

	  // create monitor for total execution
	  if (needMonitor) {
		STMMonitor monitor = new STMMonitor(this, index);
		monitors.addElement(monitor);
      }

  	  // Initialize the overall component
      subTransaction.init(this, taskConstraints, index);
      transaction.addElement(subTransaction);
      
      this.log();
    
      if (trcLogger.isLogging){trcLogger.exit(256L,CLASS_NAME,"init");}
    } // end init

	public long getScheduleInterval() {
		return scheduleInterval;
	}
	
	public STMTask getTask() {
		return task;
	}

	/**
	 * Method freeAllocatedTransactions.
	 */
	public void freeAllocatedTransactions()
	{
		// Frees one pooled object per reserved slot, in order, using the count recorded by
		// allocateTransaction. If the reservation failed the count is 0 and nothing is returned,
		// even when the transaction vector holds components. A vector emptied at the end of a
		// memory-optimized run, whose objects the run freed itself, returns nothing either.
		for (int i=0; i<transactionsAllocated && i<transaction.size(); i++){
	        // Return the pooled object
	        SubTransactionFactory.freeInstance((STMSubTransaction)transaction.elementAt(i), trcLogger);
            if (trcLogger.isLogging){
              trcLogger.text(1024L,CLASS_NAME,"freeAllocatedTransactions",
              "Returned object to pool; reserve count => "+SubTransactionFactory.getReserveCount()+
              ";  pool count => "+SubTransactionFactory.getInstanceCount());
            }
		} // end transactionsAllocated loop
	}
 
  /**
   * Method validateSchedule.
   * If execution is past the scheduled execution time, attempt to resynch
   * the scheduling interval.
   * @return boolean
   */
  private boolean validateSchedule()
  {
    if (trcLogger.isLogging){trcLogger.entry(128L,CLASS_NAME,"validateSchedule");}
    
    boolean valid = true;
    // Validation is skipped when either value is 0. This happens when the schedule could not be
    // parsed, or when the inner unit is not 1, 2 or 3, which leaves scheduleInterval at 0.
    if ((endOfInterval != 0L) && (scheduleInterval !=0L)) {
      // increment end of scheduled interval to next interval
      endOfInterval = endOfInterval + scheduleInterval;
      // check if current execution is not past scheduled end of interval
      if ((new Date()).getTime() > endOfInterval) {
        valid = false;
        // resynch scheduling period
        resynchSchedule();
      }
    } // end if valid interval
    
    if (trcLogger.isLogging){trcLogger.exit(256L,CLASS_NAME,"validateSchedule");}
    return valid;
  } // end method validateSchedule
  
  /**
   * Method resynchSchedule.
   * Method to realign scheduled execution if current time has exceeded scheduled time
   */
  private void resynchSchedule()
  {
    if (trcLogger.isLogging){trcLogger.entry(128L,CLASS_NAME,"resynchSchedule");}
    
    long currentExecutionTime = (new Date()).getTime();
    
    // Integer division gives the number of whole intervals already missed. Example: with an
    // interval of 60000 ms and the current time 150000 ms past endOfInterval, the adjustment is 2,
    // which moves the end forward by 120000 ms.
    long primaryAdjustment = (currentExecutionTime - endOfInterval) / scheduleInterval;
    endOfInterval = endOfInterval + (scheduleInterval * primaryAdjustment);

    if (trcLogger.isLogging && primaryAdjustment > 0){
      trcLogger.text(16L,CLASS_NAME,"resynchSchedule",
      "Actual time was ahead of scheduled endtime by "+
      primaryAdjustment+" time intervals of "+scheduleInterval+" milliseconds");
    }
    // till end of interval is clearly after current time, advance testing interval
    do {
      endOfInterval = endOfInterval + scheduleInterval;
      if (trcLogger.isLogging){
        trcLogger.text(16L,CLASS_NAME,"resynchSchedule",
        "Resynching scheduled end time; end time => "+endOfInterval);
      }
    } while ((new Date()).getTime() > endOfInterval);
    
    if (trcLogger.isLogging){trcLogger.exit(256L,CLASS_NAME,"resynchSchedule");}
  } // end method resynchSchedule
  
  /**
   * Method initScheduleParameters.
   * method sets scheduleStart and scheduleInterval
   * used to validate time of execution
   * if invalid attributes are encountered, assume execution cannot be validated
   * therefore endOfInterval is set to 0, and validation is bypassed - no error record
   * is generated for such a condition.
   */
  private void initScheduleParameters()
  {
    if (trcLogger.isLogging){trcLogger.entry(128L,CLASS_NAME,"initScheduleParameters");}
    
    com.syrerio.xtela.core.task.StandardTaskSchedule schedule = null;
    try {
      schedule = new com.syrerio.xtela.core.task.StandardTaskSchedule(task.getTaskSchedule());
    }
    catch (java.text.ParseException e)
    {
      processException("initScheduleParameters","Failed to create task schedule object",e);
      // since task scheduling cannot be assured, all errors should be automatically suppressed
      if (trcLogger.isLogging){
        trcLogger.text(16L,CLASS_NAME,"initScheduleParameters",
        "Task scheduling errors will not be monitored" );
      }
      // bypass all validation
      endOfInterval = 0L;
      return;
    } // end of schedule creation exception
    
    com.syrerio.xtela.core.task.CalendarSpot startCS = schedule.getStartCS();
    if (startCS == null) {
      // set start date to now
      scheduleStart = (new Date()).getTime();
      if (trcLogger.isLogging){
        trcLogger.text(16L,CLASS_NAME,"initScheduleParameters",
        "Schedule starting date (defined now) => "+(new Date()).toString());
      }
    } // end startCS not defined
    else {
      // The start calendar is read in GMT, so the result is milliseconds since the epoch and is
      // independent of the local zone.
      scheduleStart = (startCS.getCalendar(java.util.TimeZone.getTimeZone("GMT"))).getTime().getTime();
      // A negative start means a date before the epoch, and it is replaced with the current time.
      if (scheduleStart < 0L) {
        // invalid date
        if (trcLogger.isLogging){
          trcLogger.text(512L,CLASS_NAME,"initScheduleParameters",
          "Schedule starting date was specified with negative value => "+
          startCS.toString());
        }
        // set scheduleStart to now
        scheduleStart = (new Date()).getTime();
      } // end of less than 0 time
      if (trcLogger.isLogging){
        trcLogger.text(16L,CLASS_NAME,"initScheduleParameters",
        "Schedule starting date (task defined) => " +startCS.toString());
      }
    } // end of startCS defined
    
    // inner unit: 1 = seconds, 2 = minutes, 3 = hours
    switch (schedule.getInnerUnit()) {
      case 1 :
        // The product is computed in long, so very large unit counts do not overflow.
        scheduleInterval = schedule.getInnerNumUnits() * 1000L;
        break;
      case 2 :
        scheduleInterval = schedule.getInnerNumUnits() * 60000L;
        break;
      case 3 :
        scheduleInterval = schedule.getInnerNumUnits() * 3600000L;
        break;
      // Unknown units leave scheduleInterval at its previous value, 0 on first use, which disables
      // schedule validation.
      default:
    }
    
    // set endOfInterval to start time of scheduled task - will be incremented into the future
    endOfInterval = scheduleStart;

    if (trcLogger.isLogging){
      trcLogger.text(65536L,CLASS_NAME,"initScheduleParameters",
      "Schedule start time => " +scheduleStart+" (milliseconds since epoch)");
      trcLogger.text(65536L,CLASS_NAME,"initScheduleParameters",
      "Schedule interval => " +scheduleInterval+" (milliseconds)");
      trcLogger.exit(256L,CLASS_NAME,"initScheduleParameters");
    }
  } // end initScheduleParameters
  
  /**
   * The timeOut argument is not used. On failure transactionsAllocated is reset to 0, and
   * freeAllocatedTransactions relies on this.
   */
  private boolean allocateTransaction(int transactionSize, int timeOut)
  throws TransactionInitException
  {
  	
	if (trcLogger.isLogging){trcLogger.entry(128L,CLASS_NAME,"allocateTransaction");}

	boolean transactionAvailable = true;
	// Check for resources necessary for transaction
	if (SubTransactionFactory.reserveInstances(transactionSize, trcLogger)) {
	  if (trcLogger.isLogging) {
	    trcLogger.text(65536L,CLASS_NAME,"allocateTransaction",
		  "Reserved "+transactionSize+" subtransaction objects");
      }
	  transactionsAllocated = transactionSize;
	} else {
	  if (trcLogger.isLogging){
		trcLogger.text(65536L,CLASS_NAME,"allocateTransaction",
		"Resources not available to support this transaction; requires "+
		transactionSize+" subtransaction objects");
	  }
      transactionsAllocated = 0;
      transactionAvailable = false;
	}

    if (trcLogger.isLogging){trcLogger.exit(256L,CLASS_NAME,"allocateTransaction");}
    return transactionAvailable;
  } 

  /**
   * Fetches and parses the TCD.
   * @return the requests of the transaction definition
   */
  private Vector getTaskRequestVector()
  throws TransactionInitException
  {
	  Enumeration taskRequests = null;
      
  	  // Process the TCD
  	  try {
		taskRequests = getTaskRequests(taskParameters.getXmlTransDefUrl(), trcLogger);
      } catch (TransactionInitException e) {
		// A failure while a stop is pending is reported with the coded exception, so callers can
		// tell it apart from a real configuration error.
		if (task.isStopPending())
		{
			// Task is stopping; log a different error message
			if (trcLogger.isLogging) {
				trcLogger.text(16L, CLASS_NAME, "createSubTransactions",
				"Error processing TCD after task has been called to stop");
			}
			throw new TransactionInitException(2);
		} else {
			if (trcLogger.isLogging){trcLogger.text(16L,CLASS_NAME,"createSubTransactions",
			    "Error processing TCD during transaction initialization");}

				throw new TransactionInitException(
					"Failed to process transaction configuration document");
        }
	  }
	  Vector requests = new Vector();
	  while (taskRequests.hasMoreElements()) {
		requests.addElement(taskRequests.nextElement());
	  }
	  return requests;
  }

  private int createSubTransactions(Enumeration taskRequests)
  throws TransactionInitException
  {
      if (trcLogger.isLogging){trcLogger.text(65536L,CLASS_NAME,"createSubTransactions",
      "Building subtransaction components");}

  	  // Build list of subtransaction components

  	  // Store status, if monitors empty
	  boolean needMonitor = false;
	  if (monitors.isEmpty()) {
 	    needMonitor = true;
	  }

	  STMSubTransaction subTransaction;
	  STMRequest request;
	  StmTransConstraints transConstraints = null;

  	  // Move through list of task requests
	  int index = 0;
      while (taskRequests.hasMoreElements())
      {
		// Get subtransaction instance
		subTransaction = SubTransactionFactory.getInstance(trcLogger);
		request = (STMRequest) taskRequests.nextElement();

  	    // Get transaction constraints
  	    try {
          // Constraints are looked up by the request's position, so the order of requests in the
          // document must match the constraint indices.
          transConstraints = StmTransConstraints.readByIndex(taskConstraints.getUUID(), index);
          if (transConstraints == null)
          {
            // notify exception to user
            if (trcLogger.isLogging){
              trcLogger.text(16L,CLASS_NAME,"init",
              "No constraint object supplied" );
            }
            // In standalone mode a missing constraint ends the list early and returns the count
            // built so far. The pooled instance already obtained for this pass is not added to the
            // transaction vector, so it goes back to the pool.
            SubTransactionFactory.freeInstance(subTransaction, trcLogger);
            if (STMProperties.getStandAloneMode())
            {
            	// The returned index counts only the components added to the vector. This keeps
            	// the overall component's index consistent.
            	return index;
            }
            else {
              throw new TransactionInitException("Invalid transaction");
            }
          } // end transaction constraints object null check
			if (trcLogger.isLogging){
			    trcLogger.text(1024L,CLASS_NAME,"createSubTransactions",
				"" +
				"Subtransaction constraints retrieved: \n"+
				" Subtransaction index: "+index+"\n"+
				
				" UUID: "+transConstraints.getUUID()+"\n"+
				" StmTaskConstrId: "+transConstraints.getStmTaskConstrId()+"\n"+
				" searchStringAffirmList: "+FormatterHelper.createString(transConstraints.getSearchStringAffirmList())+"\n"+
				" searchStringViolateList: "+FormatterHelper.createString(transConstraints.getSearchStringViolateList())+"\n"+
				" responseCodeList: "+FormatterHelper.createString(transConstraints.getResponseCodeList())+"\n"+
				" serviceTimeConstraint: "+transConstraints.getServiceTimeConstraint()+"\n"+
				" roundTripTimeConstraint: "+transConstraints.getRoundTripTimeConstraint()+"\n"+
				" transIndex: "+transConstraints.getTransIndex()+"");
			}
			
        } catch (DBSyncException e) {
          processException("createSubTransactions","Failed retrieving transaction constraints.",e);
          SubTransactionFactory.freeInstance(subTransaction, trcLogger);
          throw new TransactionInitException("Failed to initialize transaction.");
        } // end constraint retrieval try

		// create monitor for this subtransaction
		if (needMonitor) {
		  STMMonitor monitor = new STMMonitor(this, index);
		  monitors.addElement(monitor);
        }

  	  	// Initialize the subtransaction
        try {
			subTransaction.init(this, request, transConstraints, index);
        } catch (Exception e) {
          processException("createSubTransactions","Failed to initialize subtransaction.",e);
          SubTransactionFactory.freeInstance(subTransaction, trcLogger);
          throw new TransactionInitException("Failed to initialize transaction.");
		}
        transaction.addElement(subTransaction);
		// The index is incremented only after a successful add, so it always equals the number of
		// request components in the vector.
		index++;
      } // end task request loop
	  return index;
  }

  /**
   * Method getTaskRequests.
   * @return Enumeration
   */
  private Enumeration getTaskRequests()
  throws TransactionInitException
  {
    Vector taskRequests = new Vector();
	STMRequest request;
    String command = null;
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new FileReader(STMProperties.getTransactionFilename()));
      
      while ((command = reader.readLine()) != null)
      {
        // Lines starting with "#" and empty lines are skipped. A line holding only whitespace is
        // not skipped and yields an empty token array.
        if (command.startsWith("#") || command.length() == 0)
        {
          // comment or empty line
        } // ignore comment or empty line
        else
        {
          StringTokenizer tokens = new StringTokenizer(command);
          // The array is sized from countTokens before iterating, so it exactly fits the
          // whitespace-separated tokens of the line.
          String[] commandTokens = new String[tokens.countTokens()];
          int tokenIndex = 0;
          while (tokens.hasMoreElements())
          {
            commandTokens[tokenIndex] = tokens.nextToken();
            tokenIndex++;
          } // end of token addition to string command array 
          
          try {
            request = new STMRequest(trcLogger);
	    request.init(commandTokens);
          }
          catch (java.net.MalformedURLException e)
          {
            processException("getTaskRequests","Malformed URL specified during processing of task requests.",e);
            throw new TransactionInitException("Failed to initialize transaction.");
          } // end malformed URL exception on request creation  
          taskRequests.addElement(request);
        } // end not a comment line
      }
    }
    catch (java.io.FileNotFoundException e) {
      processException("getTaskRequests","Transaction file not found.",e);
      throw new TransactionInitException("Failed to initialize transaction.");
    }
    catch (Exception e) {
      processException("getTaskRequests","Failed to process transaction file.",e);
      throw new TransactionInitException("Failed to initialize transaction.");
    }
    
    return taskRequests.elements();
  } // end method getTaskRequests
  
  /**
   * Errors are recorded only when tracing is enabled. Callers still throw their own exception
   * afterward.
   */
  private void processException(String method,String error, Exception e)
  {
    if (trcLogger.isLogging){
      trcLogger.text(512L,CLASS_NAME,method,
      error);
      trcLogger.exception(512L,CLASS_NAME,method,e);
    }
    
  } // end exception reporter method
  
} // end class STMTransaction
