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
	 * Only static methods are used, so no instances are created.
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
		
		// The fields are joined by spaces; a missing value is written as "-", as in Common Log
		// Format.
		logRecordContents.append(new StringBuffer().append(subTransaction.getRecordID()).append(" ").toString());
		logRecordContents.append(new StringBuffer().append(subTransaction.getTaskID()).append(" ").toString());
		logRecordContents.append(new StringBuffer().append(FormatterHelper.getHostIP()).append(" ").toString());
		
		// Fixed "-" for the ident field.
		logRecordContents.append("- ");
		
		if (subTransaction.getRequest().getAuthorizedUser() == null) {
			logRecordContents.append("- ");
		} else {
			logRecordContents.append(new StringBuffer().append(subTransaction.getRequest().getAuthorizedUser()).append(" ").toString());
		}
		
		logRecordContents.append('['); 
		clfTimestamper.appendCurrentTimestamp(logRecordContents);
		logRecordContents.append("] "); 
		
		String requestMethod = subTransaction.getRequest().getRequestMethod();
		if (requestMethod == null) requestMethod = "-";
		// The opening quote of the request field; the closing quote comes after the protocol
		// version or after the "-" placeholder.
		logRecordContents.append(new StringBuffer().append('\"').append(requestMethod).append(" ").toString()); 
		
		URL url = subTransaction.getRequest().getURL();
		if (url != null) {
			logRecordContents.append(new StringBuffer().append(url.getFile()).append(" ").toString());
			logRecordContents.append(new StringBuffer().append(subTransaction.getRequest().getProtocolVersion()).append('\"').append(" ").toString());
		} else {
			logRecordContents.append("- ");  // url was invalid
			logRecordContents.append("-\" ");  // url was invalid
			
		}
		
		logRecordContents.append(new StringBuffer().append(subTransaction.getResponse().getResponseCode()).append(" ").toString());
		logRecordContents.append(new StringBuffer().append(subTransaction.getResponse().getContentLength()).append(" ").toString());
		logRecordContents.append(new StringBuffer().append(subTransaction.getSessionID()).append(" ").toString());
		
		// Timing and search-string results go in a single trailing field as &-joined key=value
		// pairs with no space between them.
		logRecordContents.append(new StringBuffer().append("RTT=").append(subTransaction.getResponse().getRoundTripTime()).toString());
		logRecordContents.append(new StringBuffer().append("&ST=").append(subTransaction.getResponse().getServiceTime()).toString());
		
		if (subTransaction.getResponse().getViolationStrings().isEmpty()) {
			logRecordContents.append("&SSV=\"" + "-" + "\"");
		} else {
			logRecordContents.append(new StringBuffer().append("&SSV=")
					        .append("\"")
					        .append( FormatterHelper.createString(subTransaction.getResponse().getViolationStrings()))
					        .append("\"").toString());
		}

		if (subTransaction.getResponse().getAffirmationStrings().isEmpty()) {
			logRecordContents.append("&SSA=\"" + "-" + "\"");
		} else {
			logRecordContents.append(new StringBuffer().append("&SSA=")
					        .append("\"").append(FormatterHelper.createString(subTransaction.getResponse().getAffirmationStrings()))
					        .append("\"").toString());
		}	
				
		// The record ends with a NUL character, which also stays in the returned string.
		logRecordContents.append('\0');
		
		String record = logRecordContents.toString();
		
		subTransaction.getTransaction().getRecordForwarder().uploadRecord(subTransaction, record, isFlushAllowed);
		// The same timestamper is kept so that logTransaction can print a timestamp next to this
		// record's time; so create must run before logTransaction.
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
		transactionData.append(new StringBuffer().append(subTransaction.getRecordID()).append(" ").toString());
		transactionData.append(new StringBuffer().append(subTransaction.getTaskID()).append(" ").toString());
		transactionData.append(new StringBuffer().append(FormatterHelper.getHostIP()).append(" ").toString());
		transactionData.append('['); 
		subTransaction.getRecordTimestamp().appendCurrentTimestamp(transactionData);
		transactionData.append("] "); 
		transactionData.append(new StringBuffer().append("SessionID=>").append(subTransaction.getSessionID()).append("; ").toString());
		transactionData.append(new StringBuffer().append("Availability=>").append(report.getAvailability()).append("; ").toString());
		transactionData.append(new StringBuffer().append("RTT Performance=>").append(report.getRoundTripPerformance()).append("; ").toString());
		transactionData.append(new StringBuffer().append("RTT=>").append(subTransaction.getResponse().getRoundTripTime()).append("; ").toString());
		transactionData.append(new StringBuffer().append("RTT Constraint=>").append(subTransaction.getConstraint().getRoundTripTimeConstraint()).append("; ").toString());
		transactionData.append(new StringBuffer().append("ST Performance=>").append(report.getServiceTimePerformance()).append("; ").toString());
		transactionData.append(new StringBuffer().append("ST=>").append(subTransaction.getResponse().getServiceTime()).append("; ").toString());
		transactionData.append(new StringBuffer().append("ST Constraint=>").append(subTransaction.getConstraint().getServiceTimeConstraint()).toString());
		subTransaction.getTransaction().getRecordForwarder().logRecord(transactionData.toString());
	}
}
