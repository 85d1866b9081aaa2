/*
 * Tracks six boolean violation flags for one subtransaction and turns each change into an uploaded
 * event. A setter stores the new flag, marks the transaction report failed in the matching
 * category when the flag is true, and fires through a PropertyChangeSupport that has this same
 * object as its listener, so propertyChange runs synchronously on the caller's thread.
 * propertyChange picks an event code from the property name and new value, and sendEvent builds an
 * annotation, flushes pending records and uploads the event. The constructor seeds the flags; init
 * must run before any setter, because the setters and the listener use the subtransaction, logger
 * and forwarder it sets; terminate stops event delivery.
 */
package com.syrerio.xtela.stm.stmp.handler;

import com.ibm.logging.TraceLogger;
import com.syrerio.xtela.stm.stmp.transaction.STMAbstractTransaction;
import com.syrerio.xtela.stm.stmp.transaction.STMConstraint;
import com.syrerio.xtela.stm.stmp.transaction.STMResponse;
import com.syrerio.xtela.stm.stmp.transaction.STMSubTransaction;
import com.syrerio.xtela.stm.stmp.util.FormatterHelper;
import com.syrerio.xtela.stm.stmp.util.STMLogger;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.URL;

/**
 * Uses the Java property change mechanism to track changes in various property 
 * settings that affect the health of the STM task.
 * 
 */
public class STMMonitor implements PropertyChangeListener {

	private static final String CLASS_NAME = "STMMonitor";
	
	/**
	 * Set by init, not the constructor, and null until then, so calling a setter with true before
	 * init, or triggering any event delivery before init, throws a NullPointerException.
	 */
	private STMSubTransaction subTransaction;
	/**
	 * Taken from the owning transaction in init, and sendEvent uploads every event through it.
	 */
	private EventForwarder eventForwarder;
	/**
	 * Per-task trace logger looked up in init; propertyChange, deactivate and terminate read its
	 * isLogging flag without a null check, so they also depend on init having run.
	 */
	private TraceLogger trcLogger;
	
	private String endPointID;
	private String taskConstraintsID;
	
	/**
	 * Carries changes from the setters to propertyChange; PropertyChangeSupport does not fire when
	 * the old and new values are equal, so only real transitions reach the listener.
	 */
	private PropertyChangeSupport propertyChangeSupport;
	
	/**
	 * Formatted violation strings captured when a search-violation event is annotated; the
	 * matching recovery annotation reuses this stored text. It stays null until such a violation
	 * has been annotated by this monitor.
	 */
	private String violationString;
	/**
	 * Formatted affirmation strings captured when an affirmation event is annotated, reused by the
	 * matching recovery annotation and null until the first such event.
	 */
	private String affirmationString; 
	
	/**
	 * Current violation flags, true meaning violated; they start false and the constructor may
	 * overwrite them from the activated PropertyChangeState.
	 */
	private boolean responseCodeViolated = false;
	private boolean searchViolationViolated = false;
	private boolean searchAffirmationViolated = false;
	private boolean roundTripTimeViolated = false;
	private boolean serviceTimeViolated = false;
	private boolean urlViolated = false;
	
	/**
	 * Constructor
	 * 
	 * @param transaction  complete transaction 
 	 * @param transactionIndex  index of the corresponding subtransaction
	 */	
	public STMMonitor(STMAbstractTransaction transaction, int transactionIndex) {
		
		// The support object names this monitor as event source, and the next line makes it the
		// listener as well, so firing a change calls straight back into propertyChange on the same
		// thread.
		this.propertyChangeSupport = new PropertyChangeSupport(this);
		propertyChangeSupport.addPropertyChangeListener(this);
		
		// Get state information from the initially defined property change state
		PropertyChangeState propertyChangeState = PropertyChangeState.activate(transaction, transactionIndex);
		
		// A null state leaves all six flags false; otherwise the starting values are copied, so
		// the first setter call compares against that state, e.g. a flag restored as true and then
		// set true again fires no event.
		if ( propertyChangeState != null ) {
			this.responseCodeViolated = propertyChangeState.getResponseCodeProperty();
			this.searchViolationViolated = propertyChangeState.getSearchStringViolationProperty();
			this.searchAffirmationViolated = propertyChangeState.getSearchStringAffirmationProperty();		
			this.roundTripTimeViolated = propertyChangeState.getRoundTripTimeProperty();
			this.serviceTimeViolated = propertyChangeState.getServiceTimeProperty();
			this.urlViolated = propertyChangeState.getUrlProperty();
		}
	}
	
	
	/**
	 * Additional initialization. Called by subtransaction after 
	 * its initialization.
	 * 
	 * @param subTransaction  subtransaction instance monitored by this instance
	 */	
	public void init(STMSubTransaction subTransaction) {
		
		final String METHOD_NAME = "constructor";
				
		// These assignments supply the report access, logger and forwarder that the setters,
		// propertyChange and sendEvent dereference, so init must precede any of them.
		this.subTransaction = subTransaction;	
		this.trcLogger = STMLogger.getLogger(subTransaction.getTaskID());
		if (trcLogger.isLogging) trcLogger.text (2048L, CLASS_NAME, METHOD_NAME, "Object created");

		this.taskConstraintsID = subTransaction.getTaskConstraintsID();
		this.endPointID = subTransaction.getEndPointID();
        // The forwarder reference is read once here and kept for the life of this monitor.
        this.eventForwarder = subTransaction.getTransaction().getEventForwarder();
	}
	
	/**
	 * Sets response code property
	 * @param value  true indicates that registered response codes had been received
	 */
	public void setResponseCodeProperty(boolean value) {

		// The old value is captured before overwriting so the event carries both; going from false
		// to true gives the listener a new value of true, which selects the violation code.
		boolean oldResponseCodeViolated = this.responseCodeViolated;

		this.responseCodeViolated = value;

		// The report is marked failed on every call with true, even when the flag was already
		// true, while the event below is fired only on an actual change; passing false does not
		// touch the report.
		if( responseCodeViolated == true ) {
			subTransaction.getTransaction().getReport().setAvailabilityFailed();
		}
		
		// Fires to this object's own propertyChange; equal old and new values produce no event.
		propertyChangeSupport.firePropertyChange("responseCode",
				                                  new Boolean(oldResponseCodeViolated), 
				                                  new Boolean(responseCodeViolated));
	}
	
	/**
	 * Gets response code property
	 * @return responseCodeViolated 
	 */
	public boolean getResponseCodeProperty() {
		return responseCodeViolated;
	}
	
	/**
	 * Sets search string violation property
	 * @param value  true indicates that values had been received
	 */
	public void setSearchStringViolationProperty(boolean value) {

		boolean oldSearchViolationViolated = this.searchViolationViolated;

		this.searchViolationViolated = value;

		// Search-string violations mark availability failed, as response-code and URL problems do.
		if( searchViolationViolated == true ) {
			subTransaction.getTransaction().getReport().setAvailabilityFailed();
		}
		
		propertyChangeSupport.firePropertyChange("searchViolation",
                                                 new Boolean(oldSearchViolationViolated), 
                                                 new Boolean(searchViolationViolated));
	}
	
	/**
	 * Gets search string violation property
	 * @return searchStringViolated
	 */
	public boolean getSearchStringViolationProperty() {
		return searchViolationViolated;
	}
	
	/**
	 * Sets search string affirmation property
	 * @param value  true indicates that values had been received
	 */
	public void setSearchStringAffirmationProperty(boolean value) {


		boolean oldSearchAffirmationViolated = this.searchAffirmationViolated;


		this.searchAffirmationViolated = value;

		// A failed affirmation check also marks availability failed.
		if( searchAffirmationViolated == true ) {
			subTransaction.getTransaction().getReport().setAvailabilityFailed();
		}
		
		propertyChangeSupport.firePropertyChange("searchAffirmation",
                                                 new Boolean(oldSearchAffirmationViolated), 
                                                 new Boolean(searchAffirmationViolated));
	}
	
	/**
	 * Gets search string affirmation property
	 * @return searchStringAffirmationViolated
	 */
	public boolean getSearchStringAffirmationProperty() {
		return searchAffirmationViolated;
	}
	/**
	 * Sets round trip time threshold property
	 * @param value  true indicates that threshold was violated
	 */
	public void setRoundTripTimeProperty(boolean value) {

		boolean oldRoundTripTimeViolated = this.roundTripTimeViolated;

		this.roundTripTimeViolated = value;

		// Round-trip violations mark round-trip performance failed rather than availability.
		if( roundTripTimeViolated == true ) {
			subTransaction.getTransaction().getReport().setRoundTripPerformanceFailed();
		}
		
		propertyChangeSupport.firePropertyChange("roundTripTime",
                                                 new Boolean(oldRoundTripTimeViolated), 
                                                 new Boolean(roundTripTimeViolated));
	}
	
	/**
	 * Gets round trip time threshold property
	 * @return roundTripTimeViolated
	 */
	public boolean getRoundTripTimeProperty() {
		return roundTripTimeViolated;
	}	
	
	/**
	 * Sets service time threshold property
	 * @param value  true indicates that threshold was violated
	 */
	public void setServiceTimeProperty(boolean value) {

		boolean oldServiceTimeViolated = this.serviceTimeViolated;

		this.serviceTimeViolated = value;

		// Service-time violations mark only the service-time performance category.
		if( serviceTimeViolated == true ) {
			subTransaction.getTransaction().getReport().setServiceTimePerformanceFailed();
		}
		
		propertyChangeSupport.firePropertyChange("serviceTime",
                                                 new Boolean(oldServiceTimeViolated), 
                                                 new Boolean(serviceTimeViolated));
	}
	
	/**
	 * Gets service time threshold property
	 * @return serviceTimeViolated
	 */
	public boolean getServiceTimeProperty() {
		return serviceTimeViolated;
	}
	
	/**
	 * Sets url property
	 * @param value  true indicates that malformed url was detected
	 */
	public void setUrlProperty(boolean value) {

		boolean oldUrlViolated = this.urlViolated;

		this.urlViolated = value;

		if( urlViolated == true ) {
			subTransaction.getTransaction().getReport().setAvailabilityFailed();
		}
		
		// Each property name fired by the setters must match a branch in propertyChange; a
		// mismatched name falls through to the undefined-event trace and sends nothing.
		propertyChangeSupport.firePropertyChange("url",
                                                 new Boolean(oldUrlViolated), 
                                                 new Boolean(urlViolated));
	}
	
	/**
	 * Gets url property
	 * @return urlViolated
	 */
	public boolean getUrlProperty() {
		return urlViolated;
	}
	
	/**
	 * Method invokd when any of the monitored properties change
	 * @param event  PropertyChangeEvent
	 */
	public void propertyChange(PropertyChangeEvent event) {
		
		final String METHOD_NAME = "propertyChange";
		
		if (trcLogger.isLogging) trcLogger.entry(128L, CLASS_NAME, METHOD_NAME);
		
		// Each property name maps to two event codes: the first branch runs when the new value is
		// true, a violation, and the second when it is false, a recovery. The Boolean cast holds
		// because every setter fires Boolean values.
		String propertyName = event.getPropertyName();
		
		if (propertyName.equals("roundTripTime")) {
			if ( ((Boolean)event.getNewValue()).booleanValue()) {
	            sendEvent("0x40001", event.getNewValue());
			} else {
	            sendEvent("0x40002", event.getNewValue());			
			}
		} else if (propertyName.equals("serviceTime")) {
			if ( ((Boolean)event.getNewValue()).booleanValue()) {
	            sendEvent("0x40003", event.getNewValue());
			} else {
	            sendEvent("0x40004", event.getNewValue());	
			}  
          
		} else if (propertyName.equals("responseCode")) {
			if ( ((Boolean)event.getNewValue()).booleanValue()) {
	            sendEvent("0x40005", event.getNewValue());
			} else {
	            sendEvent("0x40006", event.getNewValue());	
			}
		} else if (propertyName.equals("searchViolation")) {
			if ( ((Boolean)event.getNewValue()).booleanValue()) {
	            sendEvent("0x40007", event.getNewValue());
			} else {
	            sendEvent("0x40008", event.getNewValue());	
			}
		} else if (propertyName.equals("searchAffirmation")) {
			if ( ((Boolean)event.getNewValue()).booleanValue()) {
	            sendEvent("0x40009", event.getNewValue());
			} else {
	            sendEvent("0x4000a", event.getNewValue());	
			}
		} else if (propertyName.equals("url")) {
			if ( ((Boolean)event.getNewValue()).booleanValue()) {
	            sendEvent("0x4000b", event.getNewValue());
			} else {
	            sendEvent("0x4000c", event.getNewValue());	
			}
		} else {
			// Names other than the six fired by the setters send no event and are only traced.
			if (trcLogger.isLogging) trcLogger.text(16L, CLASS_NAME, METHOD_NAME, "Undefined event");
		}
		
		if (trcLogger.isLogging) trcLogger.exit(256L, CLASS_NAME, METHOD_NAME);
		
	}
	
	/**
	 * Gets STMSubTransaction for which this monitor is working
	 * 
	 * @return  subTransaction   STMSubTransaction
	 */
    public STMSubTransaction getSubTransaction() {
    	return subTransaction;
    }

	/**
	 * Deactivates property change tracking.
	 * 
	 */
    public void deactivate() {
    	
    	final String METHOD_NAME = "deactivate";
    	
		if (trcLogger.isLogging) trcLogger.entry(128L, CLASS_NAME, METHOD_NAME);    	
    	
		// Hands this monitor and its logger to a newly created PropertyChangeState; no exit trace
		// is written here and the listener stays registered.
		new PropertyChangeState().deactivate(this, trcLogger);
    }
    
    
	/**
	 * Terminates property change tracking.
	 * 
	 */
	public void terminate() {
		
		final String METHOD_NAME = "terminate";
		
		if (trcLogger.isLogging) trcLogger.text (65536L, CLASS_NAME, METHOD_NAME, 
				"Removing property change listener for subtransaction #" + subTransaction.getTransactionIndex());
		
		// After removal the setters still update the flags and the report, but propertyChange is
		// no longer called, so no further events are uploaded.
		propertyChangeSupport.removePropertyChangeListener(this);
	}
	
	/**
	 * Sends event corresponding to property change
	 * @param eventName  name of the xTela event 
	 */
	private void sendEvent(String eventName, Object newValue) {
		
		final String METHOD_NAME = "propertyChange";
		
		if (trcLogger.isLogging) trcLogger.entry(128L, CLASS_NAME, METHOD_NAME);
		
		// The annotation is built first because createAnnotationField also stores the violation or
		// affirmation text that later recovery events reuse.
		String annotation = createAnnotationField(eventName, newValue);
		// Stays 0 for every event code except the status code handled below.
		int statusCode = 0;
		
		// For status events, extract the status code
		if (eventName.equals("0x40000")) {
			String statusText = (String) newValue;
			int colonIndex = statusText.indexOf(":");
			
			// The status text must contain a colon with one separator character before it, e.g.
			// "200 : OK" has the colon at index 4, so substring(0, 3) gives "200" and statusCode
			// becomes 200; text without a colon makes substring throw, and that exception is not
			// caught here.
			String statusCodeAsString = statusText.substring(0, colonIndex -1);
			try {
				statusCode = Integer.parseInt(statusCodeAsString);
			} catch (NumberFormatException e) {
				if (trcLogger.isLogging) {
					trcLogger.text(512L, CLASS_NAME, "sendEvent", "Unable to create ");
					trcLogger.exception(512L, CLASS_NAME, "sendEvent", e);
				}
				// Text before the colon that is not an integer still uploads the event, with
				// status code 30.
				statusCode = 30;
			}
		}

        // Flush pending records before uploading the event
		subTransaction.getTransaction().getRecordForwarder().flushUploadStream();
        
		// The subtransaction, event code, status code and annotation go to the forwarder taken in
		// init.
		eventForwarder.uploadEvent(subTransaction, eventName, statusCode, annotation);
		
		if (trcLogger.isLogging) trcLogger.exit(256L, CLASS_NAME, METHOD_NAME);
	}
	
	/**
	 * Creates the annotation string that is part of the event.
	 * @param eventName  name of the xTela event
	 * @param newValue  new property value, or the status text for status events
	 * @return annotation  subtransaction related annotation string
	 */
	private String createAnnotationField(String eventName, Object newValue) {

		String locationField = null;
		String annotation = null;
		
		// Determine location
		URL url = subTransaction.getRequest().getURL();
		// Without a URL the location is a fixed label, "Bad_URL" only for the URL-violation code
		// and a transaction-wide label otherwise; with a URL it is the full URL text.
		if(url == null) {
			// If event corresponds to a url problem, enter "Bad_URL" else "Not Applicable - Overall Transaction"
			if (eventName.equals("0x4000b")) 
				locationField = "Bad_URL";
			else
				locationField = "Not Applicable - Overall Transaction";
		}
		else {
			locationField = url.toString();
		}
		
		// Retrieve response and constraint data
		STMResponse response = subTransaction.getResponse();
		// Violation codes read current values from the response, and every branch except the URL
		// and status codes reads the matching constraint, so both must be non-null for those
		// codes.
		STMConstraint constraint = subTransaction.getConstraint();
		
		String transactionName = (subTransaction.getTransaction()).getName();
		
		// Every annotation starts with the quoted job name and location; the time codes then add
		// the measured value unquoted after Violation= or Recovery=, plus the constraint, e.g. Job
		// Name="Shop" Location="Bad_URL" Violation=1200 Constraint=1000.
		if (eventName.equals("0x40001")) {
			annotation = new StringBuffer("Job Name=\"").append(transactionName).append("\"") 
			 .append(" Location=\"").append(locationField).append("\"")
			 .append(" Violation=").append(response.getRoundTripTime())
			 .append(" Constraint=").append(constraint.getRoundTripTimeConstraint())
			 .toString();			             
		} else if (eventName.equals("0x40002")) {
			annotation = new StringBuffer("Job Name=\"").append(transactionName).append("\"")  
			 .append(" Location=\"").append(locationField).append("\"")
			 .append(" Recovery=").append(response.getRoundTripTime())
			 .append(" Constraint=").append(constraint.getRoundTripTimeConstraint())
			 .toString();
		} else if (eventName.equals("0x40003")) {
			annotation = new StringBuffer("Job Name=\"").append(transactionName).append("\"")  
			 .append(" Location=\"").append(locationField).append("\"")
			 .append(" Violation=").append(response.getServiceTime())
			 .append(" Constraint=").append(constraint.getServiceTimeConstraint())
			 .toString();			
		} else if (eventName.equals("0x40004")) {
			annotation = new StringBuffer("Job Name=\"").append(transactionName).append("\"")  
			 .append(" Location=\"").append(locationField).append("\"") 
			 .append(" Recovery=").append(response.getServiceTime())
			 .append(" Constraint=").append(constraint.getServiceTimeConstraint())
			 .toString();	
		} else if (eventName.equals("0x40005")) {				
			// Response-code annotations quote both the received code and the formatted list of
			// configured codes.
			annotation = new StringBuffer("Job Name=\"").append(transactionName).append("\"")  
			 .append(" Location=\"").append(locationField).append("\"") 
			 .append(" Violation=\"").append(response.getResponseCode()).append("\"") 
			 .append(" Constraint=\"").append(FormatterHelper.createString(constraint.getResponseCodeConstraints()))
					                   .append("\"")
			 .toString();	
			
		} else if (eventName.equals("0x40006")) {
			annotation = new StringBuffer("Job Name=\"").append(transactionName).append("\"")  
			 .append(" Location=\"").append(locationField).append("\"") 
			 .append(" Recovery=\"").append(response.getResponseCode()).append("\"")
			 .append(" Constraint=\"").append(FormatterHelper.createString(constraint.getResponseCodeConstraints()))
					                   .append("\"")
			 .toString();	
		
		} else if (eventName.equals("0x40007")) {
			// Kept in the field so the recovery annotation for this property repeats the strings
			// that caused the violation.
			violationString = FormatterHelper.createString(response.getViolationStrings());
			annotation = new StringBuffer("Job Name=\"").append(transactionName).append("\"")  
			 .append(" Location=\"").append(locationField).append("\"") 
			 .append(" Violation=\"").append(violationString).append("\"")    
			 .append(" Constraint=\"").append(FormatterHelper.createString(constraint.getViolationStringConstraints()))
                                      .append("\"")
			 .toString();	
		} else if (eventName.equals("0x40008")) {
			// The recovery annotation uses the text stored by the last violation event, not the
			// current response.
			annotation = new StringBuffer("Job Name=\"").append(transactionName).append("\"") 
			 .append(" Location=\"").append(locationField).append("\"") 
			 .append(" Recovery=\"").append(violationString)
			 .append("\"")
			 .append(" Constraint=\"").append(FormatterHelper.createString(constraint.getViolationStringConstraints()))
                                       .append("\"")
			 .toString();
		} else if (eventName.equals("0x40009")) {
			// Kept in the field so the affirmation recovery annotation repeats this text.
			affirmationString = FormatterHelper.createString(response.getAffirmationStrings());
			annotation = new StringBuffer("Job Name=\"").append(transactionName).append("\"") 
			 .append(" Location=\"").append(locationField).append("\"") 
			 .append(" Violation=\"").append(affirmationString).append("\"") 
			 .append(" Constraint=\"").append(FormatterHelper.createString(constraint.getAffirmationStringConstraints()))
                                      .append("\"")
			 .toString();	
		} else if (eventName.equals("0x4000a")) {
			annotation = new StringBuffer("Job Name=\"").append(transactionName).append("\"")  
			 .append(" Location=\"").append(locationField).append("\"") 
			 .append(" Recovery=\"").append(affirmationString).append("\"")
			 .append(" Constraint=\"").append(FormatterHelper.createString(constraint.getAffirmationStringConstraints()))
                                       .append("\"")
			 .toString();
		} else if (eventName.equals("0x4000b")) {
			// The URL codes carry only the job name and location.
			annotation = new StringBuffer("Job Name=\"").append(transactionName).append("\"")
			 .append(" Location=\"").append(locationField).append("\"")
			 .toString();
		} else if (eventName.equals("0x4000c")) {
			annotation = new StringBuffer("Job Name=\"").append(transactionName).append("\"")
			 .append(" Location=\"").append(locationField).append("\"")
			 .toString();
		} else if (eventName.equals("0x40000")) {
			// The status text is split at its first colon, and the description keeps everything
			// after it, including any leading space, e.g. "200 : OK" yields " OK".
			String statusString = (String) newValue;
			int firstColonIndex = statusString.indexOf(":");
			String statusCode = statusString.substring(0,firstColonIndex - 1);
			String statusDescription = statusString.substring(firstColonIndex + 1, statusString.length());
			annotation = new StringBuffer("Job Name=\"").append(transactionName).append("\"")
			 .append(" Status=").append(statusDescription)
			 .toString();
		}
		// Stays null for any event code not handled above.
		return annotation;
	}
}
