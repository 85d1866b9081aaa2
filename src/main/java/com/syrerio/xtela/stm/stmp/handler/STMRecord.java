/*
 * Builds the per-request access-log line for one subtransaction in a Common Log Format layout with
 * extra timing and search-string fields, and uploads it through the transaction's record
 * forwarder. A second method writes a status summary line through the same forwarder. create
 * stores its timestamper on the subtransaction and logTransaction reads that timestamper back, so
 * create must run first for a subtransaction.
 */
package com.syrerio.xtela.stm.stmp.handler;

import com.syrerio.xtela.availability.util.CLFTimestamper;
import com.syrerio.xtela.stm.stmp.transaction.STMSubTransaction;
import com.syrerio.xtela.stm.stmp.util.FormatterHelper;

import java.net.URL;

/**
 * This class is a helper class for creating an Access Log record.
 * 
 * 
 */
public class STMRecord {
		
	private static final String CLASS_NAME = "STMRecord";

	private STMSubTransaction subTransaction;
	
	/**
	 * Private so the class is used only through its static methods.
	 */
	private STMRecord() {}
	
	/**
	 * Creates an Access Log Record.
	 *     
	 * @return  String   Access Log record in Common Log Format
	 */
	public static String create(STMSubTransaction subTransaction, boolean isFlushAllowed) {
		
		CLFTimestamper clfTimestamper = new CLFTimestamper();
		
		StringBuffer logRecordContents = new StringBuffer();
		
		logRecordContents.append(subTransaction.getRecordID() + " ");
		logRecordContents.append(subTransaction.getTaskID() + " ");
		logRecordContents.append(FormatterHelper.getHostIP() + " ");
		
		// A fixed dash fills the identity field that Common Log Format places before the user
		// name.
		logRecordContents.append("- ");
		
		if (subTransaction.getRequest().getAuthorizedUser() == null) {
			logRecordContents.append("- ");
		} else {
			logRecordContents.append(subTransaction.getRequest().getAuthorizedUser() + " ");
		}
		
		logRecordContents.append('['); 
		clfTimestamper.appendCurrentTimestamp(logRecordContents);
		logRecordContents.append("] "); 
		
		String requestMethod = subTransaction.getRequest().getRequestMethod();
		if (requestMethod == null) requestMethod = "-";
		// Method, path and protocol form the quoted request field, and a missing method prints
		// "-".
		logRecordContents.append("\"" + requestMethod + " "); 
		
		URL url = subTransaction.getRequest().getURL();
		if (url != null) {
			logRecordContents.append(url.getFile() + " ");
			logRecordContents.append(subTransaction.getRequest().getProtocolVersion() + "\"" + " ");
		} else {
			// With no URL, path and protocol both become dashes, e.g. "GET - -", so the number of
			// fields stays the same.
			logRecordContents.append("- ");  // url was invalid
			logRecordContents.append("-\" ");  // url was invalid
			
		}
		
		logRecordContents.append(subTransaction.getResponse().getResponseCode() + " ");
		logRecordContents.append(subTransaction.getResponse().getContentLength() + " ");
		logRecordContents.append(subTransaction.getSessionID() + " ");
		
		// Timing and search-string data follow as one ampersand-joined field; with no strings
		// found it reads e.g. RTT=120&ST=80&SSV="-"&SSA="-".
		logRecordContents.append("RTT=" + subTransaction.getResponse().getRoundTripTime());
		logRecordContents.append("&ST=" + subTransaction.getResponse().getServiceTime());
		
		if (subTransaction.getResponse().getViolationStrings().isEmpty()) {
			logRecordContents.append("&SSV=\"" + "-" + "\"");
		} else {
			logRecordContents.append("&SSV=" + "\"" + FormatterHelper.createString(subTransaction.getResponse().getViolationStrings()) + "\"");
		}

		if (subTransaction.getResponse().getAffirmationStrings().isEmpty()) {
			logRecordContents.append("&SSA=\"" + "-" + "\"");
		} else {
			logRecordContents.append("&SSA=" + "\"" + FormatterHelper.createString(subTransaction.getResponse().getAffirmationStrings()) + "\"");
		}	
				
		// A trailing NUL character ends every record and is part of both the uploaded and the
		// returned string.
		logRecordContents.append('\0');
		
		String record = logRecordContents.toString();
		
		// isFlushAllowed is passed unchanged to the forwarder.
		subTransaction.getTransaction().getRecordForwarder().uploadRecord(subTransaction, record, isFlushAllowed);
		// The timestamper is kept so that logTransaction can stamp its summary line with the same
		// object.
		subTransaction.setRecordTimestamp(clfTimestamper);
		
		return record;
		
	}
	
	
	/**
	 * Logs information on the current status of this subtransaction
	 * 
	 * @param report	Report for this transaction
	 */
	public static void logTransaction(STMSubTransaction subTransaction, Report report) {
		
		StringBuffer transactionData = new StringBuffer();
		transactionData.append(subTransaction.getRecordID() + " ");
		transactionData.append(subTransaction.getTaskID() + " ");
		transactionData.append(FormatterHelper.getHostIP() + " ");
		transactionData.append('['); 
		// Reads the timestamper stored by create, so create must already have run for this
		// subtransaction.
		subTransaction.getRecordTimestamp().appendCurrentTimestamp(transactionData);
		transactionData.append("] "); 
		transactionData.append("SessionID=>" + subTransaction.getSessionID() + "; ");
		transactionData.append("Availability=>" + report.getAvailability() + "; ");
		transactionData.append("RTT Performance=>" + report.getRoundTripPerformance() + "; ");
		transactionData.append("RTT=>" + subTransaction.getResponse().getRoundTripTime() + "; ");
		transactionData.append("RTT Constraint=>" + subTransaction.getConstraint().getRoundTripTimeConstraint() + "; ");
		transactionData.append("ST Performance=>" + report.getServiceTimePerformance() + "; ");
		transactionData.append("ST=>" + subTransaction.getResponse().getServiceTime() + "; ");
		transactionData.append("ST Constraint=>" + subTransaction.getConstraint().getServiceTimeConstraint());
		// The summary goes through logRecord, a different forwarder method from the uploadRecord
		// call used by create.
		subTransaction.getTransaction().getRecordForwarder().logRecord(transactionData.toString());
	}
}
