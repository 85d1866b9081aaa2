/*
 * Fetches the transaction configuration document from the URL in transDef with an HTTP GET
 * carrying Basic authorization from ClientCredentials, and feeds it to the SAX parser passed in,
 * as a Monitorable task. The handlers already set on that Parser receive the document's events;
 * this class only supplies the input and records the outcome. run stores in status whether the
 * parse completed without an exception, and callers read it through getStatus. getTransDefSource
 * traces and continues past setup and connect failures, and returns null when no input stream can
 * be obtained. The connection is disconnected on both the success and the exception paths of
 * parseTransDefURL.
 */
package com.syrerio.xtela.stm.stmp.transaction;

import com.ibm.logging.TraceLogger;
import com.syrerio.xtela.availability.util.Monitorable;
import com.syrerio.xtela.core.security.ClientCredentials;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;

/**
 * MonitoredTransactionAccess
 * 
 * Support for monitoring the time it takes to access the Transaction Configuration Document.
 * This may be accessed from a URL on the internet.
 **/
class MonitoredTransactionAccess 
    implements Monitorable
{

  private static final String CLASS_NAME = "MonitoredTransactionAccess";
  private TraceLogger trcLogger;
  
  /**
   * Caches the Basic credential string; it is filled on the first call to
   * getHttpAuthorizationString.
   */
  private String httpAuthorizationString;
  private String transDef;
  private Parser parser;
  /**
   * Starts as false, so a task that never runs, or that fails, reports failure.
   */
  private boolean status = false;
    
  /**
   * Constructor accepts the Parser, transaction definition URL (String)
   * and the Trace logger used for the transaction
   **/
  public MonitoredTransactionAccess(Parser parser, String transDef, TraceLogger trcLogger)
  {
    this.parser = parser;
    this.transDef = transDef;
    this.trcLogger = trcLogger;
    // Trace constructor
    if (trcLogger.isLogging)
    {
      trcLogger.text(
        2048L,
        CLASS_NAME,
        "constructor",
        "Object created"
      );
    }
  }

  public void run()
  {
      // Trace enter
      if (trcLogger.isLogging)
      {
        trcLogger.entry(
          128L,
          CLASS_NAME,
          "run"
        );
      }

      // Only this assignment changes status, so it reflects just the latest run.
      status = parseTransDefURL(parser, transDef);
     
      // Trace exit
      if (trcLogger.isLogging)
      {
        trcLogger.exit(
          256L,
          CLASS_NAME,
          "run"
        );
      }
  }
  
  
  public void cleanup(Thread th)
  {
    if (trcLogger.isLogging)
    {
      trcLogger.text(
        16L,
        CLASS_NAME,
        "cleanup",
        "Forcing thread to stop in an attempt to recover resources in response to exception in monitor thread"
      );
    }
    th.stop();
  }
  

  public boolean getStatus()
  {
    return status;
  }
  

  /**
   * Returns true only when the URL parses, the connection opens, the parser returns and the
   * connection is disconnected; any exception along the way gives false after a disconnect.
   */
  private boolean parseTransDefURL(Parser parser, String transDef)
  {
    URL transDefUrl;
    HttpURLConnection httpConnection = null;
    boolean result = false;
    // Trace enter
    if (trcLogger.isLogging)
    {
      trcLogger.entry(
        256L,
        CLASS_NAME,
        "parseTransDefURL"
      );
    }

    try
    {
      // A malformed transDef throws MalformedURLException, which the generic catch below turns
      // into a false result.
      transDefUrl = new URL(transDef);
      // Open the connection for input
      // The connection may not be truly open at this point
      if (trcLogger.isLogging)
      {
        trcLogger.text(
            1024L,
            CLASS_NAME,
            "parseTransDefURL",
            "Establishing connection with transaction configuration document"
        );
      }
      // openConnection does not contact the server yet; a URL that is not http or https fails the
      // cast and ends in the generic catch.
      httpConnection = (HttpURLConnection)transDefUrl.openConnection();

      // InputStream will block when we ask for it if the connection is NOT truly open
      if (trcLogger.isLogging)
      {
        trcLogger.text(
            1024L,
            CLASS_NAME,
            "parseTransDefURL",
            "Get input stream to the TCD"
        );
      }
      // The connection is actually made inside getTransDefSource, which may return null instead of
      // throwing.
      InputSource transDefSource = getTransDefSource(httpConnection, transDef);
      
      if (trcLogger.isLogging)
      {
        trcLogger.text(
            1024L,
            CLASS_NAME,
            "parseTransDefURL",
            "Parse TCD"
        );
      }
      parser.parse(transDefSource);
      if (trcLogger.isLogging)
      {
        trcLogger.text(
            1024L,
            CLASS_NAME,
            "parseTransDefURL",
            "TCD parsing completed; closing connection"
        );
      }
      
      // Disconnecting comes before result is set, so an exception here still leaves the result
      // false.
      httpConnection.disconnect();
      result = true;
    }
    catch (SAXException se)
    {
      if (trcLogger.isLogging)
      {
        trcLogger.text(
            512L,
            CLASS_NAME,
            "parseTransDefURL",
            "SAX exception processing transaction specification"
        );
        trcLogger.exception(
            512L, 
            CLASS_NAME, 
            "parseTransDefURL", 
            se
        );
      }
      // Ensure we close any HTTP connection
      if (httpConnection != null) httpConnection.disconnect();
      // Fail to indicate when we can't access the TCD
    }
    catch (Exception e)
    {
      if (trcLogger.isLogging)
      {
        trcLogger.text(
            512L,
            CLASS_NAME,
            "parseTransDefURL",
            "Failed to interpret transaction specification"
        );
        trcLogger.exception(
            512L, 
            CLASS_NAME, 
            "parseTransDefURL", 
            e
        );
      }
      // Ensure we close any HTTP connection
      if (httpConnection != null) httpConnection.disconnect();
      // Fail to indicate when we can't access the TCD
    }
    
    // Trace exit
    if (trcLogger.isLogging)
    {
      trcLogger.exit(
        256L,
        CLASS_NAME,
        "parseTransDefURL"
      );
    }
    return result;
    
  }      
  
  
  /**
   * Works in three independent steps: set GET with an Authorization header, connect, and open the
   * input stream. Failures in the first two are only traced, so the third step still runs. It
   * returns null if the stream cannot be opened.
   */
  private InputSource getTransDefSource(HttpURLConnection httpConnection, String transDef)
  {
    InputSource transaction = null;
    // Trace enter
    if (trcLogger.isLogging)
    {
      trcLogger.entry(
        128L,
        CLASS_NAME,
        "getTransDefSource"
      );
    }

    try 
    {
      // The method and header must be set before connect, because HttpURLConnection refuses to
      // change them once connected.
      httpConnection.setRequestMethod("GET");
      httpConnection.setRequestProperty("Authorization","Basic "+getHttpAuthorizationString());
    } 
    catch (Exception e) 
    {
      if (trcLogger.isLogging)
      {
        trcLogger.text(
            512L,
            CLASS_NAME,
            "getTransDefSource",
            "Exception setting up connection"
        );
        
        trcLogger.exception(
            512L,
            CLASS_NAME,
            "getTransDefSource",
            e
        );
      }
    }
    
    try 
    {
      // A failed connect is not rethrown; getInputStream below tries to connect again on its own
      // and reports the failure there.
      httpConnection.connect();
    } 
    catch (Exception e) 
    {
      if (trcLogger.isLogging)
      {
        trcLogger.text(
            512L,
            CLASS_NAME,
            "getTransDefSource",
            "Exception connecting to authorized source: " + transDef
        );
        
        trcLogger.exception(
            512L,
            CLASS_NAME,
            "getTransDefSource",
            e
        );
      }
    }

    try 
    {
      // HttpURLConnection throws here for error statuses such as 404, and that path falls into the
      // catch with transaction still null.
      InputStream inputStream = httpConnection.getInputStream(); 
      transaction = new InputSource(inputStream);
    } 
    catch (Exception e) 
    {
      if (trcLogger.isLogging)
      {
        trcLogger.text(
            512L,
            CLASS_NAME,
            "execute",
            "Exception getting content from HTTP connection"
        );
        
        trcLogger.exception(
            512L, 
            CLASS_NAME, 
            "execute", 
            e
        );
      }
      
      // The response code is read only so it appears in the trace; it does not change the value
      // returned.
      int responseCode;
      try{
          responseCode = httpConnection.getResponseCode();
          if (trcLogger.isLogging)  {
            trcLogger.text(
                512L,
                CLASS_NAME,
                "getTransDefSource",
                "Response code = " + responseCode
            );
          }
          
      }catch (Exception ex){
          if (trcLogger.isLogging)  {
            trcLogger.text(
                512L,
                CLASS_NAME,
                "getTransDefSource",
                "Exception getting response code"
            );
            
            trcLogger.exception(
                512L, 
                CLASS_NAME, 
                "getTransDefSource", 
                ex
            );
          }
      }
    }

    // Null when the input stream could not be opened; otherwise a source that wraps the live
    // stream, which the caller's parse consumes.
    return (transaction);
  }
  
  
  
  /**
   * Returns the basic authorization string of the client credentials,
   * fetched on first use and cached afterwards.
   */
  public String getHttpAuthorizationString()
  {
    // Create the basic AUTH string
    if (httpAuthorizationString == null)
    {
      // Fetched only while the cache is null, so a null from getBasicAuth would be fetched again
      // on the next call.
      httpAuthorizationString = ClientCredentials.instance().getBasicAuth();
        
      // Trace
      if (trcLogger.isLogging)
      {
        trcLogger.text(
            65536L,
            CLASS_NAME,
            "getHttpAuthorizationString",
            "Set HTTP authorization string"
        );
      }
    }
      
    return httpAuthorizationString;
  }
  
  
}
