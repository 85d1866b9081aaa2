package com.syrerio.xtela.stm.stmp.transaction;

import com.ibm.logging.TraceLogger;
import com.syrerio.xtela.availability.net.HttpURLConnectionHelper;
import com.syrerio.xtela.availability.util.Monitorable;
import com.syrerio.xtela.stm.stmp.util.STMLogger;

import java.net.HttpURLConnection;

/**
 * MonitoredResponseCodeRequest 
 * 
 * This class is only useful if you want to perform a request purely to
 * obtain the HTTP response code (status).
 * It executes the HTTP request using the HEAD method. 
 * If the request is executed while monitored, the Monitor class will 
 * monitor the time it takes to retrieve the HTTP response code from the 
 * server.
 **/
class MonitoredResponseCodeRequest 
    implements Monitorable
{

  /**
   * Measures the time to obtain only the status code by reissuing the request with HEAD on a fresh
   * connection.
   */
  private static final String CLASS_NAME = "MonitoredResponseCodeRequest";
  private TraceLogger trcLogger;
  
  private STMSubTransaction subTransaction;
  private STMRequest request;
  
  private boolean status = true;

  /**
   * Constructor accepts the STMSubTransaction whose request defines the
   * information necessary to execute an HTTP request.
   * @param subTransaction the STMSubTransaction holding the request and
   * the response to update.
   **/
  public MonitoredResponseCodeRequest(STMSubTransaction subTransaction)
  {
    this.subTransaction = subTransaction;
    trcLogger = STMLogger.getLogger(subTransaction.getTaskID());
    request = subTransaction.getRequest();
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
      // Stays -1 when connecting fails or when the status is below 400.
      int code = getResponseCodeOnRetry();
      subTransaction.getResponse().setResponseCode(code);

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
   * Opens a new connection instead of reusing the original one. Authentication is applied only
   * when both the user and the password are present, and cookies are taken from the transaction's
   * cookie jar for the URL.
   */
  private int getResponseCodeOnRetry()
  {
    int code = -1;
    HttpURLConnection responseCodeConnection = null;
    if (trcLogger.isLogging)
    {
      trcLogger.text(
          65536L,
          CLASS_NAME,
          "execute",
          "Rerunning HTTP request as a HEAD request to obtain response code"
      );
      trcLogger.text(
          65536L,
          CLASS_NAME,
          "execute",
          "HTTP request attributes: " + "\n" + request.toString()
      );
    }
    
    // Make a connection to the server and set the request parameters
    try 
    {
      // Open connection
      // The connection may not be truly open at this point
      responseCodeConnection = 
          (HttpURLConnection)request.getURL().openConnection();

      // Set the HTTP connection authorization header
      if (request.getAuthorizedUser() != null && request.getAuthorizedPassword() != null)
      {
        HttpURLConnectionHelper.populateAuth(responseCodeConnection, request.getAuthorizedUser(), request.getAuthorizedPassword());
      }
      
      // Set the HTTP method to HEAD
      responseCodeConnection.setRequestMethod("HEAD");
      
      // Set the request headers for this retry
      request.setRequestHeaders(responseCodeConnection);

      // Set the cookieJar based on the request URL so that we get the cookies that map to the URL
      subTransaction.getTransaction().getCookieJar().prepareRequest(responseCodeConnection, request.getURL());
      
      // Use this connection to retrieve the HTTP response code from the server
      responseCodeConnection.connect();
    }
    catch(Exception ex) 
    {
      if (trcLogger.isLogging)
      {
        trcLogger.text(
            512L,
            CLASS_NAME,
            "getResponseCodeOnRetry",
            "Failed to connect in response to exception retrieving responseCode"
        );
        trcLogger.exception(
            512L,
            CLASS_NAME,
            "getResponseCodeOnRetry",
            ex
        );
      }
        
      // The connection may be null if openConnection itself threw.
      if (responseCodeConnection != null)
      {
        responseCodeConnection.disconnect();
      }
      status = false;
      return code;
    }

    // Good, we have connected, now extract the responseCode
    try
    {
      code = responseCodeConnection.getResponseCode(); 
      if (trcLogger.isLogging)
      {
        trcLogger.text(
            65536L,
            CLASS_NAME,
            "getResponseCodeOnRetry",
            "Response code on retry = " + code 
        );
      }

      // Only 400 and 500 series codes are reported; anything lower yields -1
      if (code < 400)
      {
        // For example, 200 or 302 becomes -1 while 404 or 500 is kept. Status stays true for these
        // codes.
        code = -1;
        status = true;
      }

    }
    catch(Exception ex)
    {
      if (trcLogger.isLogging)
      {
        trcLogger.text(
            512L,
            CLASS_NAME,
            "getResponseCodeOnRetry",
            "Exception occurred getting response from HTTP connection"
        );

        trcLogger.exception(
            512L, 
            CLASS_NAME, 
            "getResponseCodeOnRetry", 
            ex
        );
      }
      // Code keeps any value already read, so a failure after reading still returns that value.
      status = false;
    }

    // Disconnect the response code connection
    if (responseCodeConnection != null)
    {
      responseCodeConnection.disconnect();
    }
    return code;
  }
  

}
