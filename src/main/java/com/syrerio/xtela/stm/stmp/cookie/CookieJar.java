package com.syrerio.xtela.stm.stmp.cookie;

import com.ibm.logging.TraceLogger;
import com.syrerio.xtela.availability.module.HttpHeader;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class is used to parse responses, cache cookies and prepare requests in the proper
 * format given the cookies stored in its cache.
 * 
 */
public class CookieJar {
	private static final String CLASS_NAME = "CookieJar";

	// A vector holding all cookies to be used in applications
	// Cookies are added, removed, updated, etc. accordingly as they are
	// parsed in the Set-Cookie header of messages
	private Vector cookies;

	// local trace logger
	private TraceLogger trcLogger;

	/**
	 * public constructor
	 * @param logger trace logger being used for this logging instance
	 */
	public CookieJar(TraceLogger logger) {
		this.trcLogger = logger;

		if ( this.trcLogger.isLogging ) {
			trcLogger.text( 2048L, CLASS_NAME, "constructor", "Object created" );
		}
		cookies = new Vector();
	}

	/**
	 * This method is used to parse one or more of the "Set-Cookie" headers
	 * that may have been returned in an http(s) response
	 * 
	 * @param con the HttpURLConnection receiving the response
	 * @param url the url to which the request was sent (this is used to determine
	 *  the host at which this resource lives)
	 */
	public void processResponse(HttpURLConnection con, URL url){
		final String method = "processResponse";
		if ( this.trcLogger.isLogging ){
			trcLogger.entry( 128L, CLASS_NAME, method );
		}
		int processedCookies = 0;
		int i = 0;
		// The loop ends at the first index with no header value, which for HttpURLConnection is
		// past the last header; index 0 is usually the status line, whose key is null and is
		// skipped by the null check.
		while(con.getHeaderField(i) != null){
			String key = con.getHeaderFieldKey(i);
			// Header names are compared without case, so "set-cookie" and "Set-Cookie" are both
			// handled; every matching header is parsed separately.
			if(key != null && key.equalsIgnoreCase("Set-Cookie")){
				String cookie = con.getHeaderField(i);				
				
				if ( this.trcLogger.isLogging ) {
					trcLogger.text( 128L, CLASS_NAME, method, "Retrieved cookie from http response => " + cookie );
				}
				parseCookieResponse(cookie, url);
				processedCookies++;
			}else{
				
				if ( this.trcLogger.isLogging ) {
					trcLogger.text( 128L, CLASS_NAME, method, "Header => " + key + " ....dropping on floor" );
				}
			}
			i++;
		}
		
		if ( this.trcLogger.isLogging ) {
			trcLogger.text( 128L, CLASS_NAME, method, "Processed " + processedCookies + " Set-Cookie headers; processing complete" );
			trcLogger.exit( 256L, CLASS_NAME, method );
		}
	}

	/**
	 * This method is used to parse one or more of the "Set-Cookie" headers
	 * that may have been returned in an http(s) response
	 * 
	 * @param headers the HttpHeader objects of the response
	 * @param url the url to which the request was sent (this is used to determine
	 *  the host at which this resource lives)
	 */
	public void processResponse(Vector headers, URL url){
		final String method = "processResponse";
		if ( this.trcLogger.isLogging ){
			trcLogger.entry( 128L, CLASS_NAME, method );
		}
		int processedCookies = 0;
		for(Enumeration e = headers.elements(); e.hasMoreElements(); ){
			HttpHeader header = (HttpHeader)e.nextElement();
			String key = header.getName();
			
			// Each header is expected to have a non-null name, since a null name would throw here.
			if(key.equalsIgnoreCase("Set-Cookie")){
				String cookie = header.getValue();				
				
				if ( this.trcLogger.isLogging ) {
					trcLogger.text( 128L, CLASS_NAME, method, "Retrieved cookie from http response => " + cookie );
				}
				parseCookieResponse(cookie, url);
				processedCookies++;
			}else{
				
				if ( this.trcLogger.isLogging ) {
					trcLogger.text( 128L, CLASS_NAME, method, "Header => " + key + " ....dropping on floor" );
				}
			}
		}
		
		if ( this.trcLogger.isLogging ) {
			trcLogger.text( 128L, CLASS_NAME, method, "Processed " + processedCookies + " Set-Cookie headers; processing complete" );
			trcLogger.exit( 256L, CLASS_NAME, method );
		}
	}

	/**
	 * This method figures out which (if any) cookies should be sent as part
	 * of this request. It then adds the cookie line in the appropriate format
	 * to the HttpURLConnection's "Cookie" header.
	 * 
	 * Cookies whose path or domain does not apply to the url are ignored.
	 * @param con the HttpURLConnection object representing this http(s) request
	 * @param url the url to which this request is being sent (used for determining which cookies
	 * are applicable to this url).
	 * @return the cookie header value, an empty string if no cookie applies, or null if the jar is empty
	 */
	public String prepareRequest(HttpURLConnection con, URL url){
		String result = null;
		final String method = "prepareRequest";
		if ( this.trcLogger.isLogging ){
			trcLogger.entry( 128L, CLASS_NAME, method );
		}

		// An empty jar returns null and leaves the connection untouched, which callers can tell
		// apart from the empty string returned when cookies exist but none match.
		if(cookies.isEmpty()){
			
			if ( this.trcLogger.isLogging ){
				trcLogger.text( 1024L, CLASS_NAME, method, "No cookie in cookie jar... return" );
			}
			return result;
		}
		StringBuffer cookieHeader = new StringBuffer();
		
		
		// The match uses only the host and the directory part of the path, so the query and the
		// port play no part in choosing cookies.
		String domain = url.getHost();
		if ( this.trcLogger.isLogging ){
			trcLogger.text( 1024L, CLASS_NAME, method, "Domain criterion => " + domain );
		}
		String path = getPath(url);
		if ( this.trcLogger.isLogging ){
			trcLogger.text( 1024L, CLASS_NAME, method, "Path criterion => " + path );
		}
		for(Enumeration e = cookies.elements(); e.hasMoreElements(); ){
			Cookie c = (Cookie)e.nextElement();
			if(c.appliesToRequest(path, domain)){
				cookieHeader.append(c.toString());
				
				
				if ( this.trcLogger.isLogging ){
					trcLogger.text( 1024L, CLASS_NAME, method, "Cookie applicable to request; " + c.getContents() );
				}
			}else{
				
				if ( this.trcLogger.isLogging ){
					trcLogger.text( 1024L, CLASS_NAME, method, "Cookie not applicable to request; " + c.getContents() );
				}				
			}
		}
		// The Cookie request property is set only when at least one cookie matched.
		if(cookieHeader.length() == 0){
			result = "";
			
			if ( this.trcLogger.isLogging ){
				trcLogger.text( 1024L, CLASS_NAME, method, "No cookie header created" );
			}
			
		}else{
			// replace the trailing separator before trimming
			cookieHeader.setCharAt(cookieHeader.length()-1, ' ');
			// Each appended cookie string is expected to end in a separator; overwriting the last
			// character with a space and trimming drops the final one, so "a=1; b=2;" becomes
			// "a=1; b=2".
			result = cookieHeader.toString();
			result = result.trim();
			
			if ( this.trcLogger.isLogging ){
				trcLogger.text( 1024L, CLASS_NAME, method, "Setting request's \"Cookie\" header => " + result );
			}

			con.setRequestProperty("Cookie", result);
		}
		if ( this.trcLogger.isLogging ) {
			trcLogger.exit( 256L, CLASS_NAME, method );
		}
		return result;
	}

	
	/**
	 * This method manufactures a string representation of the cookies def by this CookieJar.
	 * @return the cookie jar as a string
	 */
	public String getCookies(){
		StringBuffer ret = new StringBuffer();
		// Every cached cookie is listed, without any path or domain filtering, each followed by
		// ";", for example "a=1;b=2;".
		for(Enumeration e = cookies.elements(); e.hasMoreElements(); ){
			Cookie c = (Cookie)e.nextElement();
			ret.append(c.getNameValuePair() + ";");
		}
		return ret.toString();
	}
	/**
	 * This convenience method is used to determine the path
	 * component of the url.  If the path is not explained by the url
	 * then the default path is "/".  If the "file" component does not end in 
	 * "/" then the "dir" path will be used.
	 * 
	 * @param url the url whose path is wanted
	 * @return the directory path of the url, ending in "/"
	 */
	static String getPath(URL url){
		String path = null;
		String file = url.getPath();
		int sepPos = file.lastIndexOf("/");
		if (sepPos == -1) {
			path = "/";
		}else{
			path = (file.substring(0, sepPos + 1));
		}
		return path;
	}		

 
	/**
	 * This method is responsible for "populating" the cookie cache 
	 * (the Vector "cookies") during execution.  Essentially
	 * it is the one-stop caching point for establishing, maintaining and refreshing
	 * the cache
	 * 
	 * @param responseHeader    the "Set-Cookie" header just retrieved in the HttpURLConnection response
	 * @param url               the URL to which the request was sent (used when adding the cookie to the cache)
	 * @return the net number of cookies added to the cache
	 */
	private int parseCookieResponse(String responseHeader, URL url) {
		final String method = "parseCookieResponse";
		int newCookies = 0;
		String unrecognizedAttribute = null;

		// The first token is handed to the Cookie constructor and init() then reads further tokens
		// from the same tokenizer, so one header can yield several cookies in turn.
		StringTokenizer st = new StringTokenizer(responseHeader, ";");
		while (st.hasMoreTokens()) {

			Cookie newCookie = new Cookie(st.nextToken(), url, trcLogger);
			unrecognizedAttribute = newCookie.init(st);

			// Matching depends on Cookie.equals; a match always removes the old entry, and the new
			// one is stored only if not already expired, so an expired Set-Cookie acts as a delete
			// and the count can go negative.
			if (cookies.contains(newCookie)) {
				
				int removeIndex = cookies.indexOf(newCookie);
				
				if ( this.trcLogger.isLogging ){
					trcLogger.text( 1024L, CLASS_NAME, method, "\"Old\" cookie removed from cache => \n" + 
						cookies.elementAt(removeIndex) );
				}
				
				cookies.removeElementAt(removeIndex);
				newCookies -= 1;

				if (newCookie.isExpired() == false) {
					cookies.addElement(newCookie);
					newCookies += 1;
					
					if ( this.trcLogger.isLogging ){
						trcLogger.text( 1024L, CLASS_NAME, method, "\"Old\" cookie replaced with \"new\" cookie " +
								"retrived from Set-Cookie header => \n" + newCookie.toString() );
					}
				}

			} else {
				cookies.addElement(newCookie);
				newCookies += 1;
				
				if ( this.trcLogger.isLogging ){
					trcLogger.text( 1024L, CLASS_NAME, method, "Cookie added to cache => \n" + newCookie.toString() );
				}
			}

			// Once init stops at an attribute it does not recognize, the rest of the header is not
			// parsed.
			if (unrecognizedAttribute != null){
				break;
			}
		}
		
		if ( this.trcLogger.isLogging ){
			trcLogger.text( 1024L, CLASS_NAME, method, "Cookies processed in Set-Cookie header => " + newCookies );
		}
		
		return newCookies;
	}
	
}
