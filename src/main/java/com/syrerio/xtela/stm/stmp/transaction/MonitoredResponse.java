/*
 * Runs one HTTP exchange on a connection the caller has already configured, as a Monitorable, and
 * stores the response code, content and round-trip time in the subtransaction's STMResponse. run
 * works in three stages in a fixed order: connect (sending POST data if the request has any), read
 * the response code, then read the content. A failure at any stage is traced, status is set to
 * false and run returns early, so fields of later stages stay unset in the response. Content is
 * always written to the dynamic module's log, and to the trace only when the logContent property
 * is set. A caller checks getStatus after run, and can use cleanup to stop the thread running it.
 */
package com.syrerio.xtela.stm.stmp.transaction;

import com.ibm.logging.TraceLogger;
import com.syrerio.xtela.availability.net.HttpURLConnectionHelper;
import com.syrerio.xtela.availability.util.Monitorable;
import com.syrerio.xtela.stm.stmp.util.STMLogger;
import com.syrerio.xtela.stm.stmp.util.STMProperties;

import java.net.HttpURLConnection;
import java.net.UnknownHostException;

class MonitoredResponse 
  implements Monitorable
{
  
  private static final String CLASS_NAME = "MonitoredResponse";

  private TraceLogger trcLogger;
  
  /**
   * The subtransaction supplies the request (URL and POST body), the response to fill, the task ID
   * for logging and the transaction index used in log banners.
   */
  private STMSubTransaction subTransaction;
  private STMResponse response;
  
  private HttpURLConnection webConnection;
  
  /**
   * Starts as true and is set to false only by a failing stage in run; getStatus reports it.
   */
  private boolean status = true;

  /*
   * This flag reflects whether we should
   * log the content or not.
   */
  private boolean logContent = STMProperties.getLogContent();

  public MonitoredResponse(STMSubTransaction subTransaction, HttpURLConnection webConnection)
  {
    this.subTransaction = subTransaction;
    // Keeps the subtransaction's own response object, so each setter call in run updates what the
    // subtransaction holds.
    response = subTransaction.getResponse();
    this.webConnection = webConnection;
    trcLogger = STMLogger.getLogger(subTransaction.getTaskID());
    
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

    // The clock starts before connect, so the stored round-trip time covers the connection, the
    // response code and the whole content read.
    long startTime = System.currentTimeMillis();

    try 
    {
      // connect turns every failure into a plain Exception, after tracing whether the host was
      // unknown or the server unreachable.
      connect(webConnection);
    }
    catch (Exception e)
    {
      if (trcLogger.isLogging)
      {
        trcLogger.text(
          16L,
          CLASS_NAME,
          "run",
          "Exception occurred while processing HTTP request" 
        );
        
        trcLogger.exception(
          16L, 
          CLASS_NAME, 
          "run", 
          e
        );
      }
      status = false;
      return;
    }
    
    // extract response information from connection
    try 
    {
      // Reading the response code waits for the server's status line; a failure here returns
      // before any content is stored.
      response.setResponseCode(webConnection.getResponseCode());
      
      if (trcLogger.isLogging)
      {
        trcLogger.text(
          1024L,
          CLASS_NAME,
          "run",
          "Saving response code => " + response.getResponseCode() 
        );
      } 
    } 
    catch (Exception e)
    {
      if (trcLogger.isLogging)
      {
        trcLogger.text(
          16L,
          CLASS_NAME,
          "run",
          "Exception getting response code from HTTP connection; Response code => " + response.getResponseCode() 
        );
        
        trcLogger.exception(
          16L, 
          CLASS_NAME, 
          "run", 
          e
        );
      }
      status = false;
      return;
    }

    try
    {
      // The helper reads the body from the connection; an exception leaves the content unset and
      // status false.
      response.setContent(HttpURLConnectionHelper.getContent(webConnection));


      String contentToLog = response.getContent();
      // An empty body is replaced by a visible marker for the log text only, and the response
      // keeps the empty string.
      contentToLog = (contentToLog.equals("") ? "\n                No content!!!! \n" : contentToLog ); 
      // This log entry is written whether trace logging is on or off, framed by banners that carry
      // the request's transaction index.
      subTransaction.getTransaction().getDynamicModule().log(
          "\n**************************** Saving response content for request#"
                       + subTransaction.getTransactionIndex() + " ****************************\n"
                       + contentToLog                         +
          "\n**************************** End of response content for request#"
                       + subTransaction.getTransactionIndex() + " ****************************");

      if (trcLogger.isLogging)
      {
        // With logContent off, large bodies stay out of the trace and only a one-line note is
        // written.
        if (logContent)
          trcLogger.text(
              1024L,
              CLASS_NAME,
              "run",
              "**************************** Saving response content for request#"
                                                + subTransaction.getTransactionIndex() + " ****************************\n"
                                                + contentToLog                         +
              "\n**************************** End of response content for request#"
                                                + subTransaction.getTransactionIndex() + " ****************************"
          ); 
        else
          trcLogger.text(
              1024L,
              CLASS_NAME,
              "run",
              "Saving response content" 
          ); 
      }
    }
    catch (Exception e)
    {
      if (trcLogger.isLogging)
      {
        trcLogger.text(
          16L,
          CLASS_NAME,
          "run",
          "Exception occurred getting content from HTTP connection" 
        );
         
        trcLogger.exception(
          16L, 
          CLASS_NAME, 
          "run", 
          e
        );
      }
      status = false;
      return;
    }
    
    
    long endTime = System.currentTimeMillis();

    if (trcLogger.isLogging)
    {
      trcLogger.text(
        1024L,
        CLASS_NAME,
        "run",
        "Saving response time => " + (endTime - startTime)
      );
    }
    
    if (status) 
    {
      // The round-trip time is end minus start in milliseconds; for example, a start of 1000 and
      // an end of 1250 store 250.
      response.setRoundTripTime(endTime - startTime);
    } 
    else 
    {
      response.setRoundTripTime(0L);
    }

    // Tracing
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
    // Stops the thread given by the monitor that is running this task, so a hung request does not
    // keep holding its connection.
    th.stop();
  }
  

  public boolean getStatus()
  {
    return status;
  }


  private void connect(HttpURLConnection webConnection) throws Exception
  {
    // Trace enter
    if (trcLogger.isLogging)
    {
      trcLogger.entry(
        128L,
        CLASS_NAME,
        "connect"
      );
    }
    
    // An empty POST body picks a plain connect, and any other body is sent through the helper; an
    // exception here, including from a null body, goes to the catch below.
    String postData = subTransaction.getRequest().getPostContent();

    try 
    { 
      if (postData.length() == 0) 
      {
        // Trace the request type
        if (trcLogger.isLogging)
        {
          trcLogger.text(
              1024L,
              CLASS_NAME,
              "connect",
              "Execute HTTP request with no message body"
          );
        }
          
        // Perform the connect operation
        webConnection.connect();
     
      } 
      else 
      {
        // posting content to the client
        // Trace the request type and its body
        if (trcLogger.isLogging)
        {
          trcLogger.text(
              1024L,
              CLASS_NAME,
              "connect",
              "Execute HTTP request with a message body"
          );
          
          trcLogger.text(
              1024L,
              CLASS_NAME,
              "connect",
              "POST data => " + postData
          );
                        
          // Traces the body as encoded in the platform default charset, printed as a decimal byte
          // array; for example, "ab" appears as [97, 98].
          trcLogger.text(
              1024L,
              CLASS_NAME,
              "connect",
              "POST data (encoded) => " + java.util.Arrays.toString(postData.getBytes())
          );
        }
                      
        // The helper is handed the connection and the body string; the shown code does not set the
        // HTTP method for this request.
        HttpURLConnectionHelper.connectWithPostData(webConnection, postData);
                        
      }
    } 
    catch(Exception e) 
    {
      if (trcLogger.isLogging)
      {
        trcLogger.exception(
            16L,
            CLASS_NAME,
            "connect",
            e
        );
      }
        
      // Only the trace text depends on the type; either way the original exception is replaced by
      // a plain Exception thrown to run.
      if(e instanceof UnknownHostException) 
      {
        if (trcLogger.isLogging)
        {
          trcLogger.text(
              16L,
              CLASS_NAME,
              "connect",
              "Unknown host exception: " + subTransaction.getRequest().getURL().toString()
          );
        }
      } 
      else 
      {
        if (trcLogger.isLogging)
        {
          trcLogger.text(
              16L,
              CLASS_NAME,
              "connect",
              "Server Unreachable: " + subTransaction.getRequest().getURL().toString()
          );
        }
      }
          
      // Exception connecting to the server
      throw new Exception();
    }
    
    // Trace exit
    if (trcLogger.isLogging)
    {
      trcLogger.exit(
        256L,
        CLASS_NAME,
        "connect"
      );
    }
  }
  
  
}
