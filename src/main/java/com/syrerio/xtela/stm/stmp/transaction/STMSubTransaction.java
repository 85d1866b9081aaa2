package com.syrerio.xtela.stm.stmp.transaction;

import com.ibm.logging.TraceLogger;
import com.syrerio.xtela.availability.util.CLFTimestamper;
import com.syrerio.xtela.availability.util.Monitor;
import com.syrerio.xtela.availability.util.MonitorException;
import com.syrerio.xtela.availability.util.ThreadTimeoutException;
import com.syrerio.xtela.core.objectmodel.stm.StmTaskConstraints;
import com.syrerio.xtela.core.objectmodel.stm.StmTransConstraints;
import com.syrerio.xtela.core.util.CommonUUID;
import com.syrerio.xtela.stm.stmp.controller.TaskExecuteException;
import com.syrerio.xtela.stm.stmp.handler.EventForwarder;
import com.syrerio.xtela.stm.stmp.handler.STMMonitor;
import com.syrerio.xtela.stm.stmp.handler.STMRecord;
import com.syrerio.xtela.stm.stmp.util.STMLogger;
import com.syrerio.xtela.stm.stmp.util.STMProperties;

import java.net.MalformedURLException;

/**
 * A subtransaction is one individual request made as part of a transaction.
 *     
 * To initialize an object instance of this class, call the init method with the initializing parameter which
 * specifies what kind of execution the subtransaction will perform.  Once initialized, the object can be reused
 * to perform rounds of executions.  After all the executions have been performed,
 * call STMSubTransaction.completeExecution() to release the per-run objects.
 *
 */
public class STMSubTransaction
{
	private static final String CLASS_NAME = "STMSubTransaction";
	private static final int NOT_EXECUTED  = 1;
	private static final int SUCCESS = 2;
	private static final int NON_FATAL_ERROR = 3;
	private static final int FATAL_ERROR = 4;
	  
	private TraceLogger trcLogger;
	// used by entire subtransaction run
	private STMAbstractTransaction transaction;
	private STMRequest request;
	private STMResponse response;
	private STMConstraint constraint;
	private STMMonitor monitor;
	private String sessionID; // this gets set every round of execution
	private String recordID; // this gets set after every round of execution
	private CLFTimestamper recordTimestamp; // this gets set after every round of execution
	private int transactionIndex; // index of this subtransaction in the transaction's monitors

	/**
	 * Initialize a subtransaction for testing.
	 * @param transaction The transaction instance to which this subtransaction belongs.
	 * @param request An already initialized request for this subtransaction
	 * @param constraints A set of constraints to assign to this subtransaction
	 * @param transactionIndex The index of this subtransaction
	 */
	public void init( STMAbstractTransaction transaction, STMRequest request, StmTransConstraints constraints, int transactionIndex )
			throws SubTransactionInitException
	{
		this.transaction = transaction;
		this.trcLogger = STMLogger.getLogger( transaction.getTaskID() );
													  
	    if( trcLogger.isLogging )
    		trcLogger.entry( 128L, CLASS_NAME, "init" ); 		
		
		this.request = request;
		this.transactionIndex = transactionIndex;
		this.response = new STMResponse( this );
		this.constraint = new STMConstraint( this );
		// The subtransaction index selects its monitor in the transaction's monitor list, so the
		// index must be within that list or elementAt throws. The monitor is bound before the
		// request is initialized, which reports a missing URL through it.
		monitor = (STMMonitor)transaction.getMonitors().elementAt(transactionIndex);
		monitor.init( this );
		try
		{
			// Request, response and constraint are initialized in this order after all three
			// objects exist, because each is built with a reference back to this subtransaction;
			// any failure is reported only as an init exception.
			request.init( this );
			response.init();
			constraint.init( constraints );
		}
		catch( Exception e )
		{
	    	if( trcLogger.isLogging ) {
	    		trcLogger.text( 512L, CLASS_NAME, "init", "Failed to initialize subtransaction" );
	    		trcLogger.exception( 512L, CLASS_NAME, "init", e );
	    	}
			throw new SubTransactionInitException( "Failed to initialize request." );
		}

		
	    if( trcLogger.isLogging ) 
	    	trcLogger.exit( 256L, CLASS_NAME, "init" );
	}
	
	/**
	 * Initialize a subtransaction for testing.
	 * @param transaction The transaction instance to which this subtransaction belongs.
	 * @param constraints A set of constraints to assign to this subtransaction
	 * @param transactionIndex The index of this subtransaction
	 */
	public void init( STMAbstractTransaction transaction, StmTaskConstraints constraints, int transactionIndex )
	{
		this.transaction = transaction;
		this.trcLogger = STMLogger.getLogger( transaction.getTaskID() );
													  
	    if( trcLogger.isLogging )
    		trcLogger.entry( 128L, CLASS_NAME, "init" ); 		
		
		this.transactionIndex = transactionIndex;
		this.request = new STMRequest( this );
		this.response = new STMResponse( this );
		this.constraint = new STMConstraint( this );
		// This variant creates an uninitialized request and does not wrap constraint failures in
		// an init exception.
		constraint.init( constraints );
		
		monitor = (STMMonitor)transaction.getMonitors().elementAt( transactionIndex );
		monitor.init( this );
		
	    if( trcLogger.isLogging ) 
	    	trcLogger.exit( 256L, CLASS_NAME, "init" );
	}

	/**
	 * Initialize a task to be executed by test.
	 * @param transaction The transaction object to which this subtransaction belongs.
	 * @param request The request to be executed for this subtransaction
	 * @param parameters A set of parameters to assign to this subtransaction
	 * @param transactionIndex The index of this subtransaction
	 */
	public void init( STMAbstractTransaction transaction, STMRequest request, String[] parameters, int transactionIndex )
			throws SubTransactionInitException
	{
		this.transaction = transaction;
		this.trcLogger = STMLogger.getLogger( transaction.getTaskID() );
													  
	    if( trcLogger.isLogging )
    		trcLogger.entry( 128L, CLASS_NAME, "init" ); 		
		
		this.request = request;
		this.transactionIndex = transactionIndex;
		this.response = new STMResponse( this );
		this.constraint = new STMConstraint( this );
		monitor = (STMMonitor)transaction.getMonitors().elementAt(transactionIndex);
		monitor.init( this );

		try
		{
			request.init( this );
			response.init();
			constraint.init( parameters );
		}
		catch( Exception e )
		{
	    	if( trcLogger.isLogging ) {
	    		trcLogger.text( 512L, CLASS_NAME, "init", "Failed to initialize subtransaction" );
	    		trcLogger.exception( 512L, CLASS_NAME, "init", e );
	    	}
			throw new SubTransactionInitException( "Failed to initialize request." );
		}
		
	    if( trcLogger.isLogging ) 
	    	trcLogger.exit( 256L, CLASS_NAME, "init" );			
	}
	
	/**
	 * Initialize a task to be executed by test.
	 * @param transaction The transaction object to which this subtransaction belongs.
	 * @param parameters A set of parameters to assign to this subtransaction
	 * @param transactionIndex The index of this subtransaction
	 */
	public void init( STMAbstractTransaction transaction, String[] parameters, int transactionIndex )
			throws SubTransactionInitException
	{
		this.transaction = transaction;
		this.trcLogger = STMLogger.getLogger( transaction.getTaskID() );
													  
	    if( trcLogger.isLogging )
    		trcLogger.entry( 128L, CLASS_NAME, "init" ); 		
		
		this.request = new STMRequest( this );
		this.transactionIndex = transactionIndex;
		this.response = new STMResponse( this );
		this.constraint = new STMConstraint( this );

		try
		{
			// Only a malformed URL is caught here; exceptions from response or constraint
			// initialization below propagate unchanged.
			request.init( parameters );
		}
		catch( MalformedURLException mue )
		{
	    	if( trcLogger.isLogging ) {
	    		trcLogger.text( 512L, CLASS_NAME, "init", "Failed to initialize request" );
	    		trcLogger.exception( 512L, CLASS_NAME, "init", mue );
	    	}
			throw new SubTransactionInitException( "Failed to initialize request." );
		}
		response.init();
		constraint.init( parameters );
		
		
		monitor = (STMMonitor)transaction.getMonitors().elementAt(transactionIndex);
		monitor.init( this );
		
	    if( trcLogger.isLogging ) 
	    	trcLogger.exit( 256L, CLASS_NAME, "init" );			
	}
	
	/**
	 * Execute this subtransaction for testing.
	 */
	public void execute() throws TaskExecuteException, SubTransactionExecuteException
	{
		if( trcLogger.isLogging ){
		 trcLogger.entry( 128L, CLASS_NAME, "execute" );
		 trcLogger.text( 1024L, CLASS_NAME, "execute", "*************** START EXECUTION OF SUBTRANSACTION #"+transactionIndex+" ***************" );
		}
		
		int attempt;
		// Starts as NOT_EXECUTED so the default branch of the switch can detect a loop that never
		// ran.
		int requestState = NOT_EXECUTED;
		
		// reset response for this individual subtransaction instance
		this.response.reset();
		
		// create a new sessionID for this individual subtransaction instance
		createSubTransactionSessionID( transactionIndex );
		
		// Read on every execution, so a change to the property affects the next run; a value below
		// 1 skips the loop and leaves the state NOT_EXECUTED.
		int maxAttempts = STMProperties.getMaxHttpRequests();
		for( attempt=1; attempt<=maxAttempts; attempt++ )
		{
			try
			{
				request.execute();
				requestState = SUCCESS;
				break;
			}
			catch( TaskExecuteException te )
			{
	    		if( trcLogger.isLogging ) {
		    		trcLogger.text( 16L, CLASS_NAME, "execute", "Caught TaskExecuteException; re-throwing" );
	    		}
				// A task-level failure aborts the whole retry loop and is rethrown as a new
				// exception carrying only the original's text.
				throw new TaskExecuteException( "Fatal error in http request, Exception => " + te );
			}
			catch( SubTransactionExecuteException stee )
			{
	    		if( trcLogger.isLogging ) {
		    		trcLogger.text( 16L, CLASS_NAME, "execute", "Fatal error in HTTP request; abort this HTTP request" );
	    		}
	    		// Fatal per-request errors stop retrying immediately so no further requests are
	    		// sent after one.
	    		requestState = FATAL_ERROR;
    			break; // break out of for loop so no successive requests are made after fatal error
			}
			catch( HttpConnectionException hce )
			{
				// continue to next pass through for loop
				if( trcLogger.isLogging ) {
		    		trcLogger.text( 16L, CLASS_NAME, "execute", "Failed to execute request " + attempt + " times" );
				}
				// Connection and other non-fatal failures fall through to the next attempt; if
				// every attempt fails the state stays NON_FATAL_ERROR.
				requestState = NON_FATAL_ERROR;
			}
			catch( Exception e )
			{
				// continue to next pass through for loop
				if( trcLogger.isLogging ) {
		    		trcLogger.text( 16L, CLASS_NAME, "execute", "Failed to execute request " + attempt + " times" );
				}
				requestState = NON_FATAL_ERROR;
			}
		} // end for (request execute loop)
		
		// check results of execution
		switch( requestState )
		{
			case SUCCESS:
				if( trcLogger.isLogging ) {
					// Success also breaks before the increment, so attempt is the exact count; a
					// retry-based success is logged at a different trace level than a first-try
					// success.
					if( attempt > 1 )
						trcLogger.text( 16L, CLASS_NAME, "execute", "****** Subtransaction #"+transactionIndex+" successful after "+attempt+" attempts ******" );
					else
						trcLogger.text( 1024L, CLASS_NAME, "execute", "****** Subtransaction #"+transactionIndex+" successful after "+attempt+" attempts ******" );
				}
				break;
				
			case NON_FATAL_ERROR:
	    		if( trcLogger.isLogging ) {
		    		// The loop exits with attempt one past the last try after exhausting retries,
		    		// so it is decremented here to report the real count; with 3 max attempts the
		    		// loop ends at 4 and this logs 3.
		    		trcLogger.text( 512L, CLASS_NAME, "execute", "****** Subtransaction #"+transactionIndex+" failed after "+(--attempt)+" attempts ******" );
	    		}
				// if we have a response code, the request must have been
				// reached the destination successfully, so judge failure
				// based on response; otherwise we should report an error
				MonitoredResponseCodeRequest monitoredRequest = null;
				boolean status = true;
				boolean monitorSuccess = true;
				// if no response code was returned
				if( response.getResponseCode() == -1 )
				{
					monitoredRequest = new MonitoredResponseCodeRequest( this );
					try
					{
						Monitor.monitor( monitoredRequest,
								STMProperties.getHttpResponseTimeout() );
					}
					catch( IllegalArgumentException iae )
					{
			    		if( trcLogger.isLogging ) {
				    		trcLogger.text( 16L, CLASS_NAME, "execute", "Illegal argument used to monitor http response attempting to retrieve response code" );
				    		trcLogger.exception( 16L, CLASS_NAME, "execute", iae );
			    		}
						monitorSuccess = false;
					}
					catch( ThreadTimeoutException tte )
					{
			    		if( trcLogger.isLogging ) {
				    		trcLogger.text( 16L, CLASS_NAME, "execute", "Timeout in monitored response attempting to retrieve response code" );
				    		trcLogger.exception( 16L, CLASS_NAME, "execute", tte );
			    		}
						monitorSuccess = false;
					}
					catch( MonitorException me )
					{
			    		if( trcLogger.isLogging ) {
				    		trcLogger.text( 16L, CLASS_NAME, "execute", "General exception occurred in monitored response attempting to retrieve response code" );
				    		trcLogger.exception( 16L, CLASS_NAME, "execute", me );
			    		}
						monitorSuccess = false;
					}
				} // end if no response code

				// Any monitor failure (bad argument, timeout or general error) marks the request
				// as failed regardless of what the monitored request recorded.
				if( !monitorSuccess )
					status = false;
				else if( monitoredRequest != null )
					status = monitoredRequest.getStatus();
				
				// With status true, a record is still created and the response code evaluated, but
				// no exception is thrown; with false it throws SubTransactionExecuteException out
				// of execute.
				completeExecuteOnError( status );
				
				break;
				
			case FATAL_ERROR:
	    		if( trcLogger.isLogging ) {
		    		// A fatal error breaks out of the loop before the increment, so attempt
		    		// already equals the number of tries made.
		    		trcLogger.text( 512L, CLASS_NAME, "execute", "****** Subtransaction #"+transactionIndex+" failed after "+attempt+" attempts ******" );
	    		}
				completeExecuteOnError( false );
				
				break;
				
			default:
	    		if( trcLogger.isLogging ) {
		    		// Reached only when the loop body never ran (max attempts below 1), leaving
		    		// attempt at 1 and state NOT_EXECUTED; the decrement reports 0 attempts.
		    		trcLogger.text( 512L, CLASS_NAME, "execute", "****** Subtransaction #"+transactionIndex+" made "+(--attempt)+" attempts to execute ******" );
	    			trcLogger.text( 512L, CLASS_NAME, "execute", "ERROR: State of subtransaction is unknown!!!!" );
	    		}
				EventForwarder.uploadTaskEvent( 60, 
						getEndPointID(), transaction.getName(), "Application Error: State of subtransaction execution undefined", trcLogger,
						transaction.getEventForwarder().getEventFile() );
				break;
		} // end switch
		
		if( trcLogger.isLogging )
		 trcLogger.exit( 128L, CLASS_NAME, "execute");
	}

	/**
	 * Complete this subtransaction run.  This should be called
	 * to clear information that was specific to this run of the
	 * subtransaction.
	 */
	public void completeExecution()
	{
		// Clears the per-run objects; execute or getters called after this without a new init will
		// see null fields, while the transaction, index, session ID and record ID are kept.
		this.request = null;
		this.response = null;
		this.constraint = null;
		this.monitor = null;
		this.recordTimestamp = null;
	}
	
	/**
	 * @return The transaction to which this subtransaction belongs.
	 */
	public STMAbstractTransaction getTransaction()
	{
		return transaction;
	}
	
	/**
	 * @return The index of this subtransaction
	 */
	public int getTransactionIndex()
	{
		return transactionIndex;
	}

	/**
	 * @return The request associated with this subtransaction.
	 */
	public STMRequest getRequest()
	{
		return request;
	}

	/**
	 * @return The data associated with this subtransaction's response.
	 */
	public STMResponse getResponse()
	{
		return response;
	}

	/**
	 * @return The set of constraints associated with this subtransaction.
	 */
	public STMConstraint getConstraint()
	{
		return constraint;
	}
	
	/** 
	 * @return The monitor from the transaction corresponding 
	 * to this subtransaction.
	 */
	public STMMonitor getMonitor()
	{
		return monitor;
	}

	/**
	 * @return The taskID associated with this subtransaction.
	 */
	public String getTaskID()
	{
		return transaction.getTaskID();
	}
	
	/**
	 * @return The taskParametersID associated with this subtransaction.
	 */
	public String getTaskParametersID()
	{
		return transaction.getTaskParametersID();
	}

	/**
	 * @return The taskConstraintsID associated with this subtransaction.
	 */
	public String getTaskConstraintsID()
	{
		return transaction.getTaskConstraintsID();
	}
	
	/**
	 * @return The endPointID associated with this subtransaction.
	 */
	public String getEndPointID()
	{
		return transaction.getEndPointID();
	}
	
	/**
	 * @return The sessionID associated with this individual subtransaction run.
	 * This value is the last sessionID created by createSubTransactionSessionID().
	 */
	public String getSessionID()
	{
		return sessionID;
	}
	
	/**
	 * @return The recordID associated with this individual subtransaction run.
	 */
	public String getRecordID()
	{
		return recordID;
	}
	
	/**
	 * @return The CLFTimestamper associated with this subtransaction.
	 * The record timestamper should be set for individual subtransactions,
	 * not for the entire task.
	 */
	public CLFTimestamper getRecordTimestamp()
	{
		// Creates a timestamper on demand when none was set for this run, so callers always get a
		// non-null value.
		if( recordTimestamp == null ){
			// this is an app error, but we can compensate
    		if( trcLogger.isLogging ) {
	    		trcLogger.text( 512L, CLASS_NAME, "getRecordTimestamp", "Application Error: No timestamp associated with transaction record; creating one" );
    		}
			recordTimestamp = new CLFTimestamper();
		}
		return( recordTimestamp );
	}
	
	/**
	 * Set the recordID associated with this round of subtransaction execution.
	 * @param recordID The recordID to use with this subtransaction run.
	 */
	public void setRecordID( String recordID )
	{
		this.recordID = recordID;
	}
	
	/**
	 * Set the recordTimestamping object associated with this round of task execution.
	 * @param recordTimestamp The timestamper to use with this task execution.
	 */
	public void setRecordTimestamp( CLFTimestamper recordTimestamp )
	{
		this.recordTimestamp = recordTimestamp;
	}

	/**
	 * Sets the sessionID for this subtransaction to be used during this run of the subtransaction.
	 * The sessionID is the transaction's sequence number without its last three
	 * characters, followed by ":" and the two-digit index (":-1" for index -1).
	 * An index below -1 clears the sessionID.
	 * @param index The index of the subtransaction run.
	 */
	protected void createSubTransactionSessionID( int index )
	{
		String id = transaction.getSequenceNumber();
		
		// Indices below -1 leave no session ID; callers reading getSessionID afterwards get null.
		if( index < -1 ){
			if( trcLogger.isLogging )
				trcLogger.text( 512L, CLASS_NAME, "setSubTransactionSessionID", "Invalid index specified for sessionID modification" );
			sessionID = null;
			return;
		}
		else
		{
			// The last three characters of the sequence number are dropped before the index is
			// appended; for a sequence number "12345678" and index 3 this gives "12345:03", and
			// for index 12 "12345:12". A sequence number shorter than three characters makes
			// substring throw.
			if( index == -1 )
				sessionID = id.substring( 0, id.length()-3 ).trim() + ":-1";
			else if( index<10 )
				sessionID = id.substring( 0, id.length()-3 ).trim() + ":0" + index;
			else
				sessionID = id.substring( 0, id.length()-3 ).trim() + ":" + index;
		}
	}

	/**
	 * Complete the subtransaction execution when an error has occurred
	 * This will create a record for the failed transaction and evaluate the
	 * response code.
	 */
	private void completeExecuteOnError( boolean requestSucceeded ) throws SubTransactionExecuteException
	{
	  if(trcLogger.isLogging)
	   trcLogger.entry( 128L, CLASS_NAME, "completeExecuteOnError" );
	  
		// generate the record
		setRecordID( CommonUUID.newUUID() );
		// The record ID must be set before the record is created, since the record is built from
		// this subtransaction's state.
		STMRecord.create( this, true );
		
		constraint.evaluateResponseCode( response.getResponseCode() );
		if( !requestSucceeded ){
			// Set only on failure, and before throwing, so the monitor reflects the failure even
			// though the caller receives an exception.
			monitor.setUrlProperty( true );
			throw new SubTransactionExecuteException( "Failed to execute subtransaction" );
		}
		
	  if(trcLogger.isLogging)
   	trcLogger.exit( 256L, CLASS_NAME, "completeExecuteOnError" );
	}
	
}
