/*
 * Holds the body and sorted headers of one HTTP(S) response for a sub-transaction. set() stores
 * the content and its length, passes the content to the owning transaction's response parser, and
 * process() sorts the returned headers into Set-Cookie headers, the latest Refresh header and all
 * other headers. The getters expose these results, and getRefreshURL() pulls a URL out of the
 * stored Refresh header. clear() returns every data field to the state the constructor leaves it
 * in.
 */
package com.syrerio.xtela.stm.stmp.transaction;

import com.ibm.logging.TraceLogger;
import com.syrerio.xtela.availability.module.HttpHeader;
import com.syrerio.xtela.stm.stmp.util.STMLogger;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class encapsulates all of the response data
 * for an HTTP(S) transaction.
 *
 */
 
public class ResponseContent
{
	static private final String CLASS_NAME = "ResponseContent";

    /**
     * Used by set() to reach the transaction's response parser.
     */
    private STMSubTransaction           subTransaction    = null;
    private TraceLogger                 trcLogger         = null;

    /**
     * Stays -1 until set() runs, and returns to -1 after clear().
     */
    private int                         contentLength     = -1;
	private String						content			  = null;
    private Vector                      cookieHeaders     = null;
    private HttpHeader                  refreshHeader     = null;
    private Vector                      responseHeaders   = null;


    public ResponseContent( STMSubTransaction subTrans )
    {
    	this.subTransaction = subTrans;
    	
    	// The logger is looked up per task ID, and every trace call below checks isLogging first.
    	trcLogger = STMLogger.getLogger( subTrans.getTaskID() );
    	
		if( trcLogger.isLogging )
        {
    		trcLogger.text( 2048L, CLASS_NAME, "constructor", "Object created" );
        }
		
		// Both vectors are created here, so clear() and process() never meet a null list.
		cookieHeaders = new Vector();
	   	responseHeaders = new Vector();
    }

    public void clear()
    {
        cookieHeaders.removeAllElements();
	   	responseHeaders.removeAllElements();
        refreshHeader = null;
		content = null;
    	contentLength = -1;
    }

	public String get()
	{
		return content;
	}

    public int getLength()
    {
        return contentLength;
    }

    /**
     * Returns the live vector, not a copy, so a later clear() empties the list a caller holds.
     */
    public Vector getCookies()
    {
        return cookieHeaders;
    }

    public HttpHeader getRefreshHeader()
    {
        return refreshHeader;
    }

    public Vector getResponseHeaders()
    {
       	return responseHeaders;
    }
	
    // if a URL can not be found in the "Refresh" tag, return null
    public String getRefreshURL()
    {
		String refreshTagValue = null;
        String refreshURL = null;
    	int urlIndex;
    	
    	if( trcLogger.isLogging )
        {
    		trcLogger.entry( 128L, CLASS_NAME, "getRefreshURL" );
        }
    	
    	if ( refreshHeader == null )
    	{
    		return null;
    	}
    	
    	refreshTagValue = refreshHeader.getValue();
    	
	    // 2 cases: http 
	    //          https
        
	    // set urlIndex for http
	    urlIndex = refreshTagValue.indexOf( "http://" );
	    if ( urlIndex > 0 )
	    {
	    	// found http://
            refreshURL = refreshTagValue.substring( urlIndex );
            if( trcLogger.isLogging )
            {
        	   trcLogger.text( 1024L,
        			           CLASS_NAME,
        			           "getRefreshURL",
        			           "URL found in \"Refresh\" tag, URL => " + refreshURL);
            }	    
	    }
	    else
	    {
	    	// redo search for https
	    	urlIndex = refreshTagValue.indexOf( "https://" );
	    	if ( urlIndex > 0 )
		    {
		    	// found https://
	            refreshURL = refreshTagValue.substring( urlIndex );
	            if( trcLogger.isLogging )
                {
                   trcLogger.text( 1024L,
                		           CLASS_NAME,
                		           "getRefreshURL",
                		           "URL found in \"Refresh\" tag, URL => " + refreshURL);
                }	    
		    }
	    	else
	    	{
	    		if( trcLogger.isLogging )
                {
		    		trcLogger.text( 1024L,
		    				        CLASS_NAME,
		    				        "getRefreshURL",
		    				        "URL not found in \"refresh\" tag, contents => " + refreshTagValue);
		    	}
	    		refreshURL = null;
	    	}
	    }
	    
	    if( trcLogger.isLogging )
    	{
    		trcLogger.exit( 256L,
    			        	CLASS_NAME,
    			        	"getRefreshURL" );
    	}
        
        return refreshURL;
   }

	public void set( String content )
	{
		this.content = content;

        // content must not be null here; the length is the String's UTF-16 char count, not a byte
        // count.
        contentLength = content.length();

		// The parser's result is read by process() as a Vector of HttpHeader objects.
		Vector result = subTransaction.getTransaction().getResponseParser().parseContent( content );
        
		// process() appends to the current lists, so a second set() without clear() in between
		// adds to the headers already stored.
		process( result );
	}

	// Process Http response headers
    private void process( Vector headers )
    {
        int headerCount = 0;
        int cookieCount = 0;
        int refreshCount = 0;

    	String name;
    	String value = null;
    	Enumeration headerEnum;
    	HttpHeader header;
    	
    	if( trcLogger.isLogging )
        {
    		trcLogger.entry( 128L, CLASS_NAME, "process" );
        }
    	
    	headerEnum = headers.elements();
    	
    	// Sort headers into cookie, refresh and other response headers

        while ( headerEnum.hasMoreElements() )
        {
        	header = ( HttpHeader ) headerEnum.nextElement();
        	name = header.getName();

        	// if Set-Cookie header then get value and store it
        	if ( name.equalsIgnoreCase("Set-Cookie") )
        	{
        		value = header.getValue();
        		if( trcLogger.isLogging )
                {
        			trcLogger.text( 1024L,
        					        CLASS_NAME,
        					        "process",
        					        "Retrieved cookie from http response => " + value);
                }

        		cookieHeaders.addElement( header );
        		cookieCount++;
        	}

        	// if Refresh tag then get value and store it
        	else if ( name.equalsIgnoreCase("Refresh") )
        	{
        		value = header.getValue();
        		if( trcLogger.isLogging )
                {
        			trcLogger.text( 1024L,
        					        CLASS_NAME,
							        "process",
							        "Retrieved \"Refresh\" tag from http response, contents => " + value);
                }
        		
        		// store last occurrence only
        		refreshHeader = header; 
        		// The count only drives the warning below; each new Refresh header replaces the
        		// one stored before it.
        		refreshCount++;
        		
        		if( refreshCount > 1 )
    			{
            		if( trcLogger.isLogging )
                    {
            			trcLogger.text( 16L,
	        					        CLASS_NAME,
	        					        "process",
	        					        "More than one \"Refresh\" header retrieved from response content; using latest header (i.e. this one)!!!");
                    }
    			}
        	}
        	else
        	{
        		value = header.getValue();
        		
	        		if( trcLogger.isLogging )
	                {
	        			trcLogger.text( 1024L,
	        					        CLASS_NAME,
	        					        "process",
	        					        "Retrieved header => " + name + "; Value => " + value + " from http response");
					}
        		
        		// Every header that is neither Set-Cookie nor Refresh is kept here, in the order
        		// the parser returned it.
        		responseHeaders.addElement( header );			
        	}

        	headerCount++;
        }

        if( trcLogger.isLogging )
        {
        	// headerCount also includes Refresh headers, which the summary does not list apart.
        	trcLogger.text( 1024L,
    		        	    CLASS_NAME,
				        	"process",
				        	"Processed " + headerCount + " headers from HTTP response of which " + cookieCount + " were Set-Cookie headers; processing complete");
        	trcLogger.exit( 256L,
			        		CLASS_NAME,
			        		"process" );
        }

    }
}
