/*
 * Turns the parse events of a transaction-spec document into a list of STMRequest objects. Each
 * do_X method is called with OPEN or CLOSE for its tag. REQUEST opens a fresh request, and child
 * tags such as URI, HL, METHOD and W3C_ENC fill either that request or the tmp host, port,
 * protocol and URI fields. REQUEST's close builds the URL, picks a module and appends the request
 * to the iterator. MODULE and PARAMETER build a module configuration, which becomes the global
 * module when no request is open and the request's local module otherwise. HTTP_TRANSACTION must
 * open before any request so that the iterator exists.
 */
package com.syrerio.xtela.stm.stmp.parser;

import com.ibm.logging.TraceLogger;
import com.syrerio.xtela.availability.module.Module;
import com.syrerio.xtela.availability.module.ModuleConfiguration;
import com.syrerio.xtela.availability.module.ModuleException;
import com.syrerio.xtela.availability.module.ModuleManager;
import com.syrerio.xtela.stm.stmp.transaction.STMRequest;
import com.syrerio.xtela.stm.stmp.util.STMProperties;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.StringTokenizer;

import org.xml.sax.AttributeList;

/**
 * Callback target for the transaction-spec parser: each do_X handler runs with phase OPEN when its
 * tag opens and phase CLOSE when it closes, and the tmp fields below carry one request's data
 * between those calls.
 */
public class RequestXMLCommands {

	private static final String CLASS_NAME		= "RequestXMLCommands";
	private TraceLogger trcLogger;
	private RequestIterator theIterator;
	private Module globalModule;
	private ModuleManager moduleManager;
	/**
	 * Incremented on each REQUEST open, so the first request is numbered 0 and the count logged at
	 * transaction close is this value plus one.
	 */
	private int transactionIndex = -1;
	/**
	 * Read once when the object is created; do_HL appends it to any User-Agent header found in the
	 * spec.
	 */
	private String userAgent = STMProperties.getUserAgent();

	// These variables hold the temporarily stored data for a specific transaction
	private STMRequest tmpRequest;
	/**
	 * Protocol defaults to http and is reset to it after each request, while host, port and URI
	 * are reset to null; a null port leaves the port out of the URL.
	 */
	private String tmpProtocol = "http", tmpHost, tmpPort, tmpURI;
	/**
	 * Local module for the open request, set by a MODULE close inside that request and cleared at
	 * request close.
	 */
	private Module tmpModule;
	/**
	 * Built at MODULE open, filled by PARAMETER opens and cleared at MODULE close.
	 */
	private ModuleConfiguration tmpModuleConfiguration;


	public RequestXMLCommands(TraceLogger trcLogger) {
		this.trcLogger = trcLogger;
		moduleManager = new ModuleManager();
		if (trcLogger.isLogging)
			trcLogger.text(2048L, CLASS_NAME, "constructor", "Object created");
	}

	/**
	 * Returns a clone of the iterator built by the parse, cast to Enumeration; theIterator is null
	 * until HTTP_TRANSACTION has opened.
	 */
	public Enumeration requests() {
		return (Enumeration) theIterator.clone();
	}


	// Method to find an attribute in the Attribute Table XMLCommand holds
	private static String findAttributeFromList(AttributeList attrs, String inKey){

		// Returns an empty string, not null, when the key is absent. Names match ignoring case,
		// and when a name appears twice the last match wins because the loop never stops early.
		String outKey	= "";
		for (int attrIndex = 0; attrIndex < attrs.getLength(); attrIndex++){
			if (inKey.equalsIgnoreCase(attrs.getName(attrIndex))){
				outKey	= attrs.getValue(attrIndex);
			}
		}
		return outKey;
	}

	public void do_HTTP_TRANSACTION(int phase, NodeState state){
		if (phase==GenericXMLCommandHandler.OPEN) {
			// Replaces any earlier iterator, so requests() only sees requests added after this
			// point.
			theIterator = new RequestIterator();
		}
		else if(phase==GenericXMLCommandHandler.CLOSE) {
			if (trcLogger.isLogging) trcLogger.text(1024L, CLASS_NAME, "do_HTTP_TRANSACTION", "End of transaction configuration; TCD processing completed; Processed "+ (transactionIndex+1) +" HTTP requests");
		}
	}

	public void do_REQUEST(int phase, NodeState state){
		if (phase==GenericXMLCommandHandler.OPEN) {
			// Every request child handler writes into this object, so those tags only work between
			// a REQUEST open and its close.
			tmpRequest = new STMRequest(trcLogger);
			transactionIndex++;
		}
		else if(phase==GenericXMLCommandHandler.CLOSE){

			try{

				String urlString;
				if (tmpPort != null) urlString = tmpProtocol+"://"+tmpHost+":"+tmpPort+tmpURI;
				else urlString = tmpProtocol+"://"+tmpHost+tmpURI;

				// If the URL is malformed, the setters below are skipped, but the request is still
				// added to the iterator after the catch.
				tmpRequest.setURL(new URL(urlString));

				tmpRequest.setProtocol(tmpProtocol);
				tmpRequest.setHost(tmpHost);
				tmpRequest.setPort(tmpPort);
				tmpRequest.setURI(tmpURI);

				if (trcLogger.isLogging) trcLogger.text(32L, CLASS_NAME, "do_REQUEST", "URL parsed from transaction spec = "+tmpRequest.getURL());

			} catch (MalformedURLException murle){
				// log this error
				if (trcLogger.isLogging) trcLogger.text(512L, CLASS_NAME, "do_REQUEST", "Could not set the URL of STMRequest!");
				if (trcLogger.isLogging) trcLogger.exception(512L, CLASS_NAME, "do_REQUEST", murle);
			}

			// For dynamic requests, a local module from a MODULE inside this request wins, then
			// the global module from a MODULE outside any request; with neither, the request is
			// downgraded to static.
			if (tmpRequest.getRequestType().equalsIgnoreCase("dynamic")) {

				if (tmpModule != null) {
					if (trcLogger.isLogging) trcLogger.text(32L, CLASS_NAME, "do_REQUEST", "Local module specified for dynamic request# " + transactionIndex);
					tmpRequest.setModule(tmpModule);
				}
				else if (globalModule != null) {
					if (trcLogger.isLogging) trcLogger.text(32L, CLASS_NAME, "do_REQUEST", "No local module specified for request# " + transactionIndex + "; applying global module definition");
					tmpRequest.setModule(globalModule);
				}
				else {
					if (trcLogger.isLogging) trcLogger.text(512L, CLASS_NAME, "do_REQUEST", "ERROR: Request# " + transactionIndex + " was specified as dynamic, however, no module definition was specified - resetting request type to static");
					tmpRequest.setRequestType("static");			// Update the tmpRequest to denote the actual request type - static!
				}
			}

			// Tmp state is cleared after the add so the next request starts from the http default
			// and does not inherit a host, port, URI or module.
			theIterator.addRequest(tmpRequest);
			tmpProtocol		= "http";
			tmpHost			= null;
			tmpPort			= null;
			tmpURI				= null;
			tmpRequest		= null;
			tmpModule		= null;
		}
	}


	public void do_URI(int phase, NodeState state){
		if (phase==GenericXMLCommandHandler.OPEN) {
		}
		else if(phase==GenericXMLCommandHandler.CLOSE){
			// The tag's text is only complete in the buffer at CLOSE; it is trimmed here and
			// appended after host and port at request close.
			tmpURI = (state.getBuffer()).trim();
				if (trcLogger.isLogging) trcLogger.text(32L, CLASS_NAME, "do_URI", "URI parsed from transaction spec = "+tmpURI);
		}
	}

	public void do_METHOD(int phase, NodeState state){
		if (phase==GenericXMLCommandHandler.OPEN) {
		}
		else if(phase==GenericXMLCommandHandler.CLOSE){
			tmpRequest.setRequestMethod((state.getBuffer()).trim());
				if (trcLogger.isLogging) trcLogger.text(32L, CLASS_NAME, "do_METHOD", "METHOD parsed from transaction spec = "+tmpRequest.getRequestMethod());
		}
	}

	public void do_REQUEST_LINE(int phase, NodeState state){
		if (phase==GenericXMLCommandHandler.OPEN) {
			// The name attribute of the request line sets the request type that do_REQUEST later
			// tests for dynamic.
			String tmpString =	findAttributeFromList(state.getAttributeList(), "name");
			if (tmpString != null) tmpRequest.setRequestType(tmpString);
		}
	}

	public void do_PROT_VER(int phase, NodeState state){
		if (phase==GenericXMLCommandHandler.OPEN){
		}
		else if (phase==GenericXMLCommandHandler.CLOSE){
			String tmpString =	state.getBuffer().trim();
			tmpRequest.setProtocolVersion(tmpString);
				if (trcLogger.isLogging) trcLogger.text(32L, CLASS_NAME, "do_PROT_VER", "Protocol/version parsed from transaction spec = " + tmpString);
		}
	}

	// Null method placed into call table - this is an intermediate node in the TCD
	public void do_HEADERS(int phase, NodeState state){
	}

	public void do_HL(int phase, NodeState state){

		if (phase==GenericXMLCommandHandler.OPEN) {
		}
		else if (phase==GenericXMLCommandHandler.CLOSE){
			try{
				String buffer = state.getBuffer();
				// Break up the buffer into key, value
				int index = buffer.indexOf(":");
				// The line is split at its first colon, so Host: a.example:80 gives key Host and
				// value a.example:80. A line without a colon makes substring throw, which the
				// catch logs, and no header is added.
				String key = buffer.substring(0,index).trim();
				String value = buffer.substring(index+1).trim();	// Gets the entire line minus the first key

				// Set the request attribute based on name of the key in the HL
				if (key.equalsIgnoreCase("Host")){
					tmpHost = value;
					if (trcLogger.isLogging) trcLogger.text(32L, CLASS_NAME, "do_HL", "Host parsed from transaction spec => "+tmpHost);
				} else if (key.equalsIgnoreCase("Port")){
					tmpPort = value;
					if (trcLogger.isLogging) trcLogger.text(32L, CLASS_NAME, "do_HL", "Port parsed from transaction spec => "+tmpPort);
				} else if (key.equalsIgnoreCase("Referer")){
					tmpProtocol = (value.substring(0,value.indexOf(":"))).trim();
					if (trcLogger.isLogging) trcLogger.text(32L, CLASS_NAME, "do_HL", "Protocol parsed from transaction spec => "+tmpProtocol);
				} else if (key.equalsIgnoreCase("User-Agent")) {
					// The configured agent is appended after the spec's value, and the combined
					// string is what gets stored as the header below.
					value = value +" "+ userAgent;
					if (trcLogger.isLogging) trcLogger.text(32L, CLASS_NAME, "do_HL", "User agent parsed from transaction spec => "+userAgent);
				} else if (key.equalsIgnoreCase("Authorization")){

					String authType = null, userValue = null, pwdValue = null;
					// Only the Basic scheme is decoded, by passing the token after Basic to the
					// request; other schemes and a missing token are only logged.
					StringTokenizer st = new StringTokenizer(value);

					// The Base 64 encoded string is second token of this parse
					if (st.hasMoreTokens()) {
						authType = st.nextToken();

						if (authType.equalsIgnoreCase("Basic")){

							if (st.hasMoreTokens()){
								String encodedBytes = st.nextToken();
								// Set this on STMRequest
								tmpRequest.decodeAuthorizationHeader(encodedBytes);
								if (trcLogger.isLogging) trcLogger.text(32L, CLASS_NAME, "do_HL", "Authorization header parsed => Basic");
							}
							else {
								if (trcLogger.isLogging) trcLogger.text(16L, CLASS_NAME, "do_HL", "Failed to parse authorization header");
							}
						}
						else{
							if (trcLogger.isLogging) trcLogger.text(16L, CLASS_NAME, "do_HL", "Authorization type is "+authType+"; Authorization not processed");

						}
					}
					else {
						if (trcLogger.isLogging) trcLogger.text(32L, CLASS_NAME, "do_HL", "Failed to parse authorization header");
					}
				}

				// Every parsed line, Host, Port, Referer and Authorization included, is also
				// stored as an extra header with its possibly changed value.
				tmpRequest.setAdditionalRequestHeaders(key, value);

				// Credentials are not written to the trace
				if (trcLogger.isLogging) trcLogger.text(32L, CLASS_NAME, "do_HL", "Header line parsed from transaction spec: Name = " + key + "; Value = "+(key.equalsIgnoreCase("Authorization") ? "<hidden>" : value));

			}catch (Exception exc) {
				// Any exception while parsing this line is caught here, so one bad header line
				// does not stop the rest of the spec from being processed.
				if (trcLogger.isLogging) trcLogger.text(512L, CLASS_NAME, "do_HL", "Could not set host value of STMRequest!");
				if (trcLogger.isLogging) trcLogger.exception(512L,CLASS_NAME,"do_HL",exc);
			}
		}
	}


	// Null method placed into call table - this is an intermediate node in the TCD
	public void do_CONTENT(int phase, NodeState state){
	}

	public void do_W3C_ENC(int phase, NodeState state){
		if (phase==GenericXMLCommandHandler.OPEN) {
		}
		else if (phase==GenericXMLCommandHandler.CLOSE){
			// The buffer is passed untrimmed, unlike the other text tags, so surrounding
			// whitespace stays in the post content.
			tmpRequest.setAdditionalPostContent(state.getBuffer());
			if (trcLogger.isLogging) trcLogger.text(32L, CLASS_NAME, "do_W3C_ENC", "Content retrieved from transaction spec");
		}
	}
	// ---------- Module Tag Processing methods ------------
	public void do_MODULE(int phase, NodeState state){

		if (phase==GenericXMLCommandHandler.OPEN) {

			// Missing attributes come back as empty strings from findAttributeFromList.
			String instance		= findAttributeFromList(state.getAttributeList(), "instance");
			String className	= findAttributeFromList(state.getAttributeList(), "classname");
			String type			= findAttributeFromList(state.getAttributeList(), "type");

			tmpModuleConfiguration								= new ModuleConfiguration(instance,className,type);
		}
		else if(phase==GenericXMLCommandHandler.CLOSE){

			if (trcLogger.isLogging) {
				trcLogger.text(32L, CLASS_NAME, "do_MODULE", "Module parsing complete");
				trcLogger.text(32L, CLASS_NAME, "do_MODULE", " Module configuration attributes:" +
						"\nClass Name => " + tmpModuleConfiguration.getClassName() +
						"\nInstance => " + tmpModuleConfiguration.getInstanceName() +
						"\nModule Type => " + tmpModuleConfiguration.getType() +
						"\nModule Name => " + tmpModuleConfiguration.getProperty("module"));
			}

			// Set the globalModule in the case where tmpRequest == null - this is the global Module case
			if (tmpRequest == null) {
				// tmpRequest is null before the first request opens and between requests, so a
				// module declared there becomes the default for every later dynamic request
				// without its own module.
				try {
					globalModule = moduleManager.acquireModule(tmpModuleConfiguration);
					if (trcLogger.isLogging) trcLogger.text(32L, CLASS_NAME, "do_MODULE", "Global module created");
				} catch (ModuleException me) {
					// Problem getting the global Module from the moduleManager
					if (trcLogger.isLogging) {
						trcLogger.text(512L, CLASS_NAME, "do_MODULE", "ERROR: Could not acquire global module from module manager!");
						trcLogger.exception(512L,CLASS_NAME,"do_MODULE",me);
					}
				}
			}
			else {	// Else a local Module is being built
				if (trcLogger.isLogging) trcLogger.text(32L, CLASS_NAME, "do_MODULE", "Global module created");
				try {
					// A local module overrides the global one for this request when do_REQUEST
					// closes; if acquisition fails, tmpModule stays null and the global module or
					// the static fallback applies.
					tmpModule = moduleManager.acquireModule(tmpModuleConfiguration);
				} catch (ModuleException me) {
					// Problem getting the local Module from the moduleManager
					if (trcLogger.isLogging) {
						trcLogger.text(512L, CLASS_NAME, "do_MODULE", "Could not acquire local module from module configuration!");
						trcLogger.exception(512L,CLASS_NAME,"do_MODULE",me);
					}
				}
			}
			// Set flag on the STMRequest object to indicate that the tcd has changed
			if (tmpRequest != null) tmpRequest.setTcdModified(true);
			// Cleared so that a PARAMETER outside a MODULE finds no configuration and is only
			// logged.
			tmpModuleConfiguration = null;
		}

	}

	// Currently this handles the parameter tag of the module structure
	public void do_PARAMETER(int phase, NodeState state){
		if (phase==GenericXMLCommandHandler.OPEN) {
			String name  = findAttributeFromList(state.getAttributeList(), "name");
			String value = findAttributeFromList(state.getAttributeList(), "value");

			if ( tmpModuleConfiguration != null) {
				// Parameters go into the configuration opened by the enclosing MODULE; the module
				// property is read back for the trace.
				tmpModuleConfiguration.setProperty(name, value);
				if (trcLogger.isLogging) trcLogger.text(32L, CLASS_NAME, "do_PARAMETER", " Parameter attribute set: " + " Module Name => " + tmpModuleConfiguration.getProperty("module"));
			}
			else
				if (trcLogger.isLogging) trcLogger.text(512L, CLASS_NAME, "do_PARAMETER", "ERROR: Property not set; ModuleConfiguration object does not exist:\nModule Name => " + name + "   Module Value => " + value);
		}
		else if (phase==GenericXMLCommandHandler.CLOSE) {
			if (trcLogger.isLogging) trcLogger.text(32L, CLASS_NAME, "do_PARAMETER", "CLOSE called - no processing performed");
		}
	}

	// Currently this handles the include tag of the module structure
	public void do_INCLUDE(int phase, NodeState state){
		if (phase==GenericXMLCommandHandler.OPEN) {
			String instance = findAttributeFromList(state.getAttributeList(), "instance");
			if (trcLogger.isLogging) trcLogger.text(32L, CLASS_NAME, "do_INCLUDE", " 'include' attribute retrieved => " + tmpModuleConfiguration.getProperty("instance"));
		}
		else if (phase==GenericXMLCommandHandler.CLOSE) {
			if (trcLogger.isLogging) trcLogger.text(32L, CLASS_NAME, "do_INCLUDE", "CLOSE called - no processing performed");
		}
	}

	// Currently this handles the exclude tag of the module structure
	public void do_EXCLUDE(int phase, NodeState state){
		if (phase==GenericXMLCommandHandler.OPEN) {
			String instance = findAttributeFromList(state.getAttributeList(), "instance");
			if (trcLogger.isLogging) trcLogger.text(32L, CLASS_NAME, "do_EXCLUDE", " 'exclude' attribute retrieved => " + tmpModuleConfiguration.getProperty("instance"));
		}
		else if (phase==GenericXMLCommandHandler.CLOSE) {
			if (trcLogger.isLogging) trcLogger.text(32L, CLASS_NAME, "do_EXCLUDE", "CLOSE called - no processing performed");
		}
	}
}
