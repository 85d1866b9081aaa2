package com.syrerio.xtela.stm.stmp.transaction;

import com.ibm.logging.TraceLogger;
import com.syrerio.xtela.availability.module.HttpHeader;
import com.syrerio.xtela.availability.util.Monitor;
import com.syrerio.xtela.availability.util.MonitorException;
import com.syrerio.xtela.availability.util.ThreadTimeoutException;
import com.syrerio.xtela.core.util.CommonUUID;
import com.syrerio.xtela.stm.stmp.controller.TaskExecuteException;
import com.syrerio.xtela.stm.stmp.handler.EventForwarder;
import com.syrerio.xtela.stm.stmp.handler.STMRecord;
import com.syrerio.xtela.stm.stmp.util.STMLogger;
import com.syrerio.xtela.stm.stmp.util.STMProperties;

import java.net.HttpURLConnection;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Holds the outcome of one HTTP request of a subtransaction: timings, status code, headers, body,
 * and the violation and affirmation strings matched against the body. One instance is reused
 * across runs, so reset() and execute() must restore a clean state before each request.
 */
public class STMResponse {

	private static final String CLASS_NAME = "STMResponse"; //$NON-NLS-1$
	private TraceLogger trcLogger;
	private HttpURLConnection webConnection;
	private STMSubTransaction subTransaction;
	private STMConstraint constraint;
	private ResponseContent webContent;
	/**
	 * A value of -1 in these three fields means not yet measured; reset() sets them back to it.
	 */
	private long roundTripTime = -1;
	private long serviceTime = -1;
	private int responseCode = -1;
	private Vector violationStrings;
	private Vector affirmationStrings;
	private Vector responseHeaders;

	public STMResponse(STMSubTransaction cSubTransaction) {
		subTransaction = cSubTransaction;

		trcLogger = STMLogger.getLogger(subTransaction.getTaskID());
		violationStrings = new Vector();
		affirmationStrings = new Vector();
		responseHeaders = new Vector();
		webContent = new ResponseContent(subTransaction);

		if (trcLogger.isLogging)
			trcLogger.text(2048L, CLASS_NAME, "constructor", "Object created"); //$NON-NLS-1$ //$NON-NLS-2$
		
	}

	/**
	 * Must run before execute(), which uses the constraint without a null check to log and
	 * evaluate the result.
	 */
	public void init() {
		if (trcLogger.isLogging)
			trcLogger.text(128L, CLASS_NAME, "init", //$NON-NLS-1$
					"Initializing response object"); //$NON-NLS-1$

		constraint = subTransaction.getConstraint();
	}

	/**
	 * Clears the per-request vectors and values. The body is not cleared here; execute() clears it
	 * itself before reading.
	 */
	public void reset() {
		if (trcLogger.isLogging)
			trcLogger.text(128L, CLASS_NAME, "reset", //$NON-NLS-1$
					"Resetting response object"); //$NON-NLS-1$

		violationStrings.removeAllElements();
		affirmationStrings.removeAllElements();
		responseHeaders.removeAllElements();

		roundTripTime = -1;
		serviceTime = -1;
		responseCode = -1;
	}

	/**
	 * The order of steps matters. The monitored read must finish before the headers, cookies and
	 * body are used. The connection headers must be saved before the dynamic module is asked for
	 * headers, because it receives this object and its return value replaces the saved vector. The
	 * record ID must be set before STMRecord.create stores the record, and evaluation runs only
	 * after the record exists.
	 */
	public void execute(HttpURLConnection webConnection)
			throws TaskExecuteException, SubTransactionExecuteException,
			HttpConnectionException {

		this.webConnection = webConnection;

		if (trcLogger.isLogging)
			trcLogger.entry(128L, CLASS_NAME, "execute"); //$NON-NLS-1$

		MonitoredResponse trackResponse = new MonitoredResponse(
				subTransaction, webConnection);

		// The content object is reused between runs, so it is emptied first; otherwise the text of
		// the previous request would be searched.
		webContent.clear();

		try {

			/*
			 * Ensures that a lengthy read will not hang the process.
			 */
			if (trcLogger.isLogging)
				trcLogger.text(1024L, CLASS_NAME, "execute", //$NON-NLS-1$
						"Setting up monitor with timeout => " //$NON-NLS-1$
								+ STMProperties.getHttpResponseTimeout());
			Monitor.monitor(trackResponse, STMProperties
					.getHttpResponseTimeout());

		} catch (IllegalArgumentException iae) {
			if (trcLogger.isLogging) {
				trcLogger.text(16L, CLASS_NAME, "execute", //$NON-NLS-1$
						"Illegal argument used to monitor http response"); //$NON-NLS-1$
				trcLogger.exception(16L, CLASS_NAME, "execute", //$NON-NLS-1$
						iae);
			}

			// Upload event about task.
			EventForwarder.uploadTaskEvent(60,
					subTransaction.getEndPointID(), subTransaction
							.getTransaction().getName(),
					"Application Error: Illegal operation", //$NON-NLS-1$
					trcLogger, subTransaction.getTransaction()
							.getEventForwarder().getEventFile());

			// Write the failure to the dynamic module log.
			subTransaction
					.getTransaction()
					.getDynamicModule()
					.log(
							"\n**************************** Saving response content for request#" + //$NON-NLS-1$
									subTransaction.getTransactionIndex() +
									" ****************************\n" //$NON-NLS-1$
									+ "\n                Request failed => IllegalArgumentException on monitored response\n" //$NON-NLS-1$
									+ "\n**************************** End of response content for request#" + //$NON-NLS-1$
									subTransaction.getTransactionIndex() +
									" ****************************"); //$NON-NLS-1$

			// An illegal monitor argument raises a task-level exception, reported as an event, so
			// the whole task stops rather than only this request.
			throw new TaskExecuteException(
					"Fatal error - Illegal argument used to monitor http response"); //$NON-NLS-1$
		} catch (ThreadTimeoutException ttoe) {
			if (trcLogger.isLogging) {
				trcLogger.text(16L, CLASS_NAME, "execute", //$NON-NLS-1$
						"Timeout in monitored response"); //$NON-NLS-1$
				trcLogger.exception(16L, CLASS_NAME, "execute", //$NON-NLS-1$
						ttoe);
			}
			subTransaction
					.getTransaction()
					.getDynamicModule()
					.log(
							"\n**************************** Saving response content for request#" + //$NON-NLS-1$
									subTransaction.getTransactionIndex() +
									" ****************************\n" //$NON-NLS-1$
									+ "\n                Request failed => ThreadTimeoutException on monitored response\n" //$NON-NLS-1$
									+ "\n**************************** End of response content for request#" + //$NON-NLS-1$
									subTransaction.getTransactionIndex() +
									" ****************************"); //$NON-NLS-1$
			// A timeout fails only this subtransaction and raises a different exception type than
			// the task-level failure above.
			throw new SubTransactionExecuteException(
					"Fatal error - Timeout in monitored response"); //$NON-NLS-1$
		} catch (MonitorException me) {
			if (trcLogger.isLogging) {
				trcLogger.text(16L, CLASS_NAME, "execute", //$NON-NLS-1$
						"General exception occurred in monitored response"); //$NON-NLS-1$
				trcLogger.exception(16L, CLASS_NAME, "execute", //$NON-NLS-1$
						me);
			}
			subTransaction
					.getTransaction()
					.getDynamicModule()
					.log(
							"\n**************************** Saving response content for request#" + //$NON-NLS-1$
									subTransaction.getTransactionIndex() +
									" ****************************\n" //$NON-NLS-1$
									+ "\n                Request failed => MonitorException on monitored response\n" //$NON-NLS-1$
									+ "\n**************************** End of response content for request#" + //$NON-NLS-1$
									subTransaction.getTransactionIndex() +
									" ****************************"); //$NON-NLS-1$
			// A general monitor failure becomes an HttpConnectionException, which the message
			// marks as non-fatal.
			throw new HttpConnectionException(
					"Non-fatal error - General exception occurred in monitored response"); //$NON-NLS-1$
		}

		// The monitor can return normally while the tracked request itself failed, so the status
		// must be checked separately.
		if (!trackResponse.getStatus()) {

			if (trcLogger.isLogging)
				trcLogger
						.text(16L, CLASS_NAME, "execute", //$NON-NLS-1$
								"Monitored operation failed; abort operation"); //$NON-NLS-1$

			subTransaction
					.getTransaction()
					.getDynamicModule()
					.log(
							"\n**************************** Saving response content for request#" + //$NON-NLS-1$
									subTransaction.getTransactionIndex() +
									" ****************************\n" //$NON-NLS-1$
									+ "\n                Request failed!!!! \n" //$NON-NLS-1$
									+ "\n**************************** End of response content for request#" + //$NON-NLS-1$
									subTransaction.getTransactionIndex() +
									" ****************************"); //$NON-NLS-1$

			throw new HttpConnectionException("Non-fatal error in http response"); //$NON-NLS-1$
		}

		if (trcLogger.isLogging)
			trcLogger.text(1024L, CLASS_NAME, "execute", //$NON-NLS-1$
					"Round trip time: " //$NON-NLS-1$
							+ roundTripTime
							+ "  Round trip time constraint: " + constraint.getRoundTripTimeConstraint()); //$NON-NLS-1$

		// Get all of the response headers

		saveResponseHeaders(webConnection);

		// Process the cookies, if present

		subTransaction.getTransaction().getCookieJar().processResponse(
				webConnection, subTransaction.getRequest().getURL());

		// Get all of the dynamic response headers

		responseHeaders = subTransaction.getTransaction().getDynamicModule()
				.getResponseHeaders(this);

		// Parse web response for the search strings

		parseForSearchStrings(webContent.get());

		// If QoS is set then execute QoS scenario
		if (subTransaction.getTransaction().getQOSMode())
			executeQOS(webContent.get());

		// Save task record

		subTransaction.setRecordID(CommonUUID.newUUID());

		// The record gets a fresh UUID on every execution, so repeated runs of one subtransaction
		// never share a record ID.
		STMRecord.create(subTransaction, true);

		// Evaluate the pass fail status of the task
		constraint.evaluate();

		if (trcLogger.isLogging)
			trcLogger.text(1024L, CLASS_NAME, "execute", //$NON-NLS-1$
					"Setting valid URL property"); //$NON-NLS-1$

		subTransaction.getMonitor().setUrlProperty(false);

		if (trcLogger.isLogging)
			trcLogger.exit(256L, CLASS_NAME, "execute"); //$NON-NLS-1$

	}
	
	/*
	 * Extracts the service time from the content of a QoS enabled web site.
	 */
	public void executeQOS(String content) {
		if (trcLogger.isLogging)
			trcLogger.entry(128L, CLASS_NAME, "executeQOS"); //$NON-NLS-1$
		
		if (content == null) {
			if (trcLogger.isLogging)
				trcLogger.exit(256L, CLASS_NAME, "executeQOS"); //$NON-NLS-1$
			return;
		}

		// Check to see if the web site is QoS enabled

		int startCharacters = content.indexOf("location=\""); //$NON-NLS-1$

		// The service time is sought only after a location=" marker, "?RTT=" only after that
		// marker, and "&ST=" only after "?RTT=". If any marker is missing, serviceTime keeps its
		// previous value.
		if (startCharacters > -1) {

			int beginIndex = content.indexOf("?RTT=", startCharacters); //$NON-NLS-1$
			if (beginIndex > -1) {
				int endIndex = content.indexOf("&ST=", beginIndex); //$NON-NLS-1$
				// parseForServiceTime returns -1 when "&REC=" is missing, so in that case a stored
				// service time is overwritten with -1.
				if (endIndex > -1)
					serviceTime = parseForServiceTime(content, endIndex);
				else if (trcLogger.isLogging)
					trcLogger.text(1024L, CLASS_NAME,
							"executeQOS", "Search string (&ST=) not found"); //$NON-NLS-1$ //$NON-NLS-2$
			} else
				if (trcLogger.isLogging)
					trcLogger
							.text(1024L, CLASS_NAME,
									"executeQOS", "Search string (?RTT=) not found"); //$NON-NLS-1$ //$NON-NLS-2$

		} else
			if (trcLogger.isLogging)
				trcLogger.text(1024L, CLASS_NAME,
						"executeQOS", "Not a QoS enabled web site"); //$NON-NLS-1$ //$NON-NLS-2$
		
		if (trcLogger.isLogging)
			trcLogger.exit(256L, CLASS_NAME, "executeQOS"); //$NON-NLS-1$
	}
	
	/*
	 * Reads the service time between "&ST=" and "&REC=", or returns -1 if
	 * "&REC=" is not present.
	 */
	private long parseForServiceTime(String content, int endOfStringIndex) {

		if (trcLogger.isLogging)
			trcLogger.entry(128L, CLASS_NAME,
					"parseForServiceTime"); //$NON-NLS-1$

		long serviceTime = -1;

		int recIndex = content.indexOf("&REC=", endOfStringIndex); //$NON-NLS-1$

		// Example: for "...?RTT=120&ST=45&REC=..." the index points at "&ST=", and skipping its
		// four characters leaves "45" before "&REC=". Text there that is not a number makes
		// Long.valueOf throw NumberFormatException, which is not caught here.
		if (recIndex > -1) {
			// Advance four characters to skip over "&ST="
			serviceTime = Long.valueOf(
					content.substring(endOfStringIndex + 4, recIndex))
					.intValue();
			if (trcLogger.isLogging)
				trcLogger.text(1024L, CLASS_NAME,
						"parseForServiceTime", "Service time retrieved from http content => " + serviceTime); //$NON-NLS-1$ //$NON-NLS-2$
		} else
			if (trcLogger.isLogging)
				trcLogger.text(1024L, CLASS_NAME,
						"parseForServiceTime", "Search string (&REC=) not found"); //$NON-NLS-1$ //$NON-NLS-2$

		if (trcLogger.isLogging)
			trcLogger.exit(256L, CLASS_NAME,
					"parseForServiceTime"); //$NON-NLS-1$

		return serviceTime;
	}

	/**
	 * Headers are appended to the current vector, so reset() must run first or headers from the
	 * previous request stay in it.
	 */
	public void saveResponseHeaders(HttpURLConnection webConnection) {

		if (trcLogger.isLogging)
			trcLogger.entry(128L, CLASS_NAME,
					"saveResponseHeaders"); //$NON-NLS-1$

		// Save the response headers

		/*
		 * In addition to returning pair-values of keys and headers by field
		 * index, the HTTPUrlConnection can also provide the header fields by
		 * specifiying the key associated with the desired field. By iterating
		 * over the headers using an index, we are able to circumvent the need
		 * to know the key values of the headers prior to execution. The loop
		 * exits when there are no more header fields available.
		 */

		for (int headerIndex = 0; webConnection
				.getHeaderField(headerIndex) != null; headerIndex++) {
			// Index 0 of an HttpURLConnection is usually the status line, whose key is null, so
			// the first saved header may have no name.
			String key = webConnection.getHeaderFieldKey(headerIndex);
			String value = webConnection.getHeaderField(headerIndex);
			HttpHeader header = new HttpHeader(key, value);
			if (trcLogger.isLogging)
				trcLogger
						.text(
								1024L,
								CLASS_NAME,
								"saveResponseHeaders", //$NON-NLS-1$
								"Saving response header field #" //$NON-NLS-1$
										+ headerIndex + ":" //$NON-NLS-1$ 
										+ "\nKey => " //$NON-NLS-1$
										+ header.getName()
										+ ";  Value => " //$NON-NLS-1$
										+ header.getValue());
			responseHeaders.addElement(header);
		}

		// Add the headers found in the response body that are not already
		// among the connection's response headers.

		Enumeration bodyHeaders = webContent.getResponseHeaders().elements();
		while (bodyHeaders.hasMoreElements()) {
			HttpHeader bodyHeader = (HttpHeader) bodyHeaders.nextElement();
			// Duplicates are judged by HttpHeader equality and Vector.contains. A body header is
			// added only when no equal connection header exists.
			if (!responseHeaders.contains(bodyHeader)) {
				if (trcLogger.isLogging)
					trcLogger
							.text(
									1024L,
									CLASS_NAME,
									"saveResponseHeaders", //$NON-NLS-1$
									"Adding response header with value from response body: " //$NON-NLS-1$
											+ " Key => " //$NON-NLS-1$ 
											+ bodyHeader.getName()
											+ "; Value => " //$NON-NLS-1$ 
											+ bodyHeader.getValue());
				responseHeaders.addElement(bodyHeader);
			} else {
				if (trcLogger.isLogging)
					trcLogger
							.text(
									1024L,
									CLASS_NAME,
									"saveResponseHeaders", //$NON-NLS-1$
									"Response header: Key => " //$NON-NLS-1$
											+ bodyHeader.getName()
											+ ";  Value => " //$NON-NLS-1$
											+ bodyHeader.getValue()
											+ " from response body already contained in response header"); //$NON-NLS-1$
			}
		}
		
		if (trcLogger.isLogging)
			trcLogger.text(1024L, CLASS_NAME,
					"saveResponseHeaders", "Saved " + responseHeaders.size() //$NON-NLS-1$ //$NON-NLS-2$
							+ " response header fields"); //$NON-NLS-1$

		if (trcLogger.isLogging)
			trcLogger.exit(256L, CLASS_NAME,
					"saveResponseHeaders"); //$NON-NLS-1$

	}

	// Accessor methods

	public int getContentLength() {
		// These accessors return the live vectors and content object, not copies; changes made by
		// callers affect this response.
		return webContent.getLength();
	}

	public String getContent() {
		return webContent.get();
	}

	public Vector getResponseHeaders() {
		return responseHeaders;
	}

	public ResponseContent getResponseContent() {
		return webContent;
	}

	public long getRoundTripTime() {
		return roundTripTime;
	}

	public long getServiceTime() {
		return serviceTime;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public Vector getViolationStrings() {
		return violationStrings;
	}

	public Vector getAffirmationStrings() {
		return affirmationStrings;
	}

	// Mutator methods

	public void setRoundTripTime(long rtt) {
		roundTripTime = rtt;
	}

	public void setServiceTime(long st) {
		serviceTime = st;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public void setContent(String content) {
		webContent.set(content);
	}

	public void setAvailability(int status) {
		responseCode = status;
		if (trcLogger.isLogging)
			trcLogger.text(1024L, CLASS_NAME,
					"setAvailability", "Setting availability property with " + status); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Only the first slot is handled. An empty vector receives the string; otherwise the first
	 * element is replaced by it.
	 */
	public void setRoundTripTimePerformance(String string) {

		if (violationStrings.isEmpty())
			violationStrings.addElement(string);

		else {
			if (trcLogger.isLogging)
				trcLogger.text(1024L, CLASS_NAME,
						"setRoundTripTimePerformance", //$NON-NLS-1$
						"Setting RTT performance property with " + string); //$NON-NLS-1$
			violationStrings.setElementAt(string, 0);
		}

	}

	/**
	 * Follows the same first-slot rule as setRoundTripTimePerformance, but for the affirmation
	 * vector.
	 */
	public void setServiceTimePerformance(String string) {

		if (affirmationStrings.isEmpty())
			affirmationStrings.addElement(string);

		else {
			if (trcLogger.isLogging)
				trcLogger.text(1024L, CLASS_NAME,
						"setServiceTimePerformance", //$NON-NLS-1$
						"Setting ST performance property with " + string); //$NON-NLS-1$
			affirmationStrings.setElementAt(string, 0);
		}

	}

	private boolean IsStringInContent(String content,
			String searchString) {

		boolean result = false;

		// Null content never matches. As a result, every violation string counts as absent and
		// every affirmation string counts as missing.
		if (content == null)
			return false;

		// Both sides are lowercased, so case-insensitive search needs no special matching later.
		if (!STMProperties.getCaseSensitiveSearch()) {
			content = content.toLowerCase();
			searchString = searchString.toLowerCase();
		}

		if (STMProperties.getIgnoreWhitespaceSearch()) {
			result = searchIgnoringWhitespace(content, searchString);
		} else {
			// no need to ignore white space - uses faster approach
			if (content.indexOf(searchString) > -1)
				result = true;
		}

		return result;
	}

	/**
	 * Splits the search string on StringTokenizer's default whitespace delimiters: space, tab,
	 * newline, carriage return and form feed. The first token then locates where a match can start
	 * in the content.
	 */
	private boolean searchIgnoringWhitespace(String content,
			String searchString) {

		int firstTokenIndex = 0;
		boolean result = false;
		if (content == null)
			return false;

		// tokenize the search string
		StringTokenizer tokenizer = new StringTokenizer(searchString);

		String[] searchStringTokens = new String[tokenizer.countTokens()];
		int count = 0;
		while (tokenizer.hasMoreTokens()) {

			searchStringTokens[count] = tokenizer.nextToken();
			count++;
		}

		// search for the beginning of the search string
		String matchingStrings = null;
		firstTokenIndex = content.indexOf(searchStringTokens[0]);
		// A lone search token is also the last one, which only needs to begin its content token,
		// as it does from firstTokenIndex.
		if (firstTokenIndex > -1 && searchStringTokens.length == 1)
			return true;
		// while the first token occurs within the content, search the
		// part of the content that begins with it

		while (firstTokenIndex > -1 && !result) {
			// The content from each occurrence of the first token onward is tokenized in turn, so
			// a match is tried from every place the first token occurs.
			matchingStrings = content.substring(firstTokenIndex);
			tokenizer = new StringTokenizer(matchingStrings);
			if (tokenSearch(tokenizer, searchStringTokens))
				result = true;
			firstTokenIndex = content.indexOf(searchStringTokens[0], firstTokenIndex + 1);
		}
		return result;

	}

	/**
	 * The first content token must equal the first search token, and the following content tokens
	 * are then compared in order. The last search token only needs to begin its content token.
	 * Example: "total price" matches "total   prices:" but not "total cost". Only the match from
	 * the first content token is tried; the caller tries each later start.
	 */
	private boolean tokenSearch(StringTokenizer tokenizer,
			String[] searchStringTokens) {

		boolean result = false;
		if (tokenizer.hasMoreTokens()) {
			String currentToken = tokenizer.nextToken();

			if (currentToken.equals(searchStringTokens[0])) {

				// check if the following strings in the tokenizer match are the
				// same in the searchstringtokenizer
				for (int h = 1; h < searchStringTokens.length; h++) {
					if (tokenizer.hasMoreTokens()) {

						String tokensToCompare = tokenizer.nextToken();
						if (h == searchStringTokens.length - 1) {
							// the last search token only needs to begin the content token
							if (tokensToCompare
									.startsWith(searchStringTokens[h])) {
								result = true;
							} else {
								// reset h to 0
								h = 0;

							}
						}

						if (!tokensToCompare.equals(searchStringTokens[h])) {
							break;
						}
					} else {
						break;
					}
				}
			} // end if

		} // end if

		return result;

	}

	/**
	 * Each matched violation string and each missing affirmation string is appended, so both
	 * vectors list the failing constraints by name for evaluation.
	 */
	private void parseForSearchStrings(String content) {

		if (trcLogger.isLogging)
			trcLogger.entry(128L, CLASS_NAME,
					"parseForSearchStrings"); //$NON-NLS-1$

		/*
		 * Record the violation strings found in the content and the
		 * affirmation strings missing from it.
		 */

		Vector violationStringVctr = constraint.getViolationStringConstraints();
		// An empty constraint vector skips the search entirely and adds nothing.
		if (!violationStringVctr.isEmpty()) {
			boolean flag = false;
			for (int a = 0; a < violationStringVctr.size(); a++) {
				if (IsStringInContent(content, (String) violationStringVctr
						.elementAt(a))) {
					violationStrings.addElement(violationStringVctr
							.elementAt(a));

					flag = true;
					if (trcLogger.isLogging)
						trcLogger.text(1024L, CLASS_NAME,
								"parseForSearchStrings", "Violation string found => " //$NON-NLS-1$ //$NON-NLS-2$
										+ violationStringVctr
												.elementAt(a));
				}
			}
			if (trcLogger.isLogging) {
				if (flag) {
					trcLogger.text(1024L, CLASS_NAME,
							"parseForSearchStrings", //$NON-NLS-1$
							"Violation String Constraints: " //$NON-NLS-1$
									+ violationStringVctr);
				}
			}
		}

		Vector affirmationStringVctr = constraint
				.getAffirmationStringConstraints();
		if (!affirmationStringVctr.isEmpty()) {
			boolean flag = false;
			for (int b = 0; b < affirmationStringVctr.size(); b++) {
				if (!IsStringInContent(content, (String) affirmationStringVctr
						.elementAt(b))) {
					affirmationStrings.addElement(affirmationStringVctr
							.elementAt(b));

					flag = true;
					if (trcLogger.isLogging)
						trcLogger.text(1024L, CLASS_NAME,
								"parseForSearchStrings", //$NON-NLS-1$
								"Affirmation string not found => " //$NON-NLS-1$
										+ affirmationStringVctr
												.elementAt(b));
				}
			}
			if (trcLogger.isLogging) {
				if (flag) {
					trcLogger.text(1024L,
							CLASS_NAME,
							"parseForSearchStrings", //$NON-NLS-1$
							"Affirmation String Constraints: " //$NON-NLS-1$
									+ affirmationStringVctr);
				}
			}
		}

		if (trcLogger.isLogging)
			trcLogger.exit(256L, CLASS_NAME,
					"parseForSearchStrings"); //$NON-NLS-1$

	}
}
