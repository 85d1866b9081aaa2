package com.syrerio.xtela.stm.stmp.util;

import com.ibm.logging.AnyMaskFilter;
import com.ibm.logging.FileHandler;
import com.ibm.logging.TraceLogger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class STMLogger
{

  private static final String CLASS_NAME = "STMLogger";

  //Hashtable where Trace Loggers are associated with an ID
  //associated with that logger (e.g. if task based logging,
  //could be the taskID or if consolidated logging, could be
  //the name of the instance STM is running under).
  private static Hashtable loggers;

  /**
   * Counts task loggers still open; stopTaskLogger shuts down handlers and the consolidated files
   * when it reaches zero.
   */
  private static int loggersCreated;

  /**
   * Reference count of users of the consolidated logger; stopConsolidatedLogger releases it at
   * zero.
   */
  private static int consolidatedTasks;
  private static TraceLogger consolidatedLogger;
  private static String consolidatedLoggerID;
  private static FileWriter consolidatedEventFile;
  private static FileWriter consolidatedRecordFile;
  private static FileWriter rawConsolidatedRecordFile;


  /**************************************************************************
   * Static initialization of variables.
   ***************************************************************************/
  static
  {
    loggers = new Hashtable();
    loggersCreated = 0;
    consolidatedTasks = 0;
  }


  private STMLogger() { /* No constructor needed */ }


  /**************************************************************************
   * Create a Trace Logger for a given ID and set it to the appropriate state.
   * @param id Task ID or String used to identify logger.
   * @return Trace Logger.
   ***************************************************************************/
  public synchronized static TraceLogger createLogger(String id)
  {
    TraceLogger trcLogger = null;

    // Task-based logging takes precedence over consolidated trace logging.
    if (STMProperties.getTaskBasedLogging())
    {
      trcLogger = createTaskLogger(id);

      if (trcLogger.isLogging)
      {
        trcLogger.text(512L,
                       CLASS_NAME,
                       "createLogger",
                       "Task logger created for taskID => " + id);
      }
    }
    else
    {
      if (STMProperties.getTraceLogging())
      {
        //Create the logger if necessary.  If it is being logged
        //to, then just use it.
        trcLogger = createConsolidatedLogger(id);

        if (trcLogger.isLogging)
        {
          trcLogger.text(512L,
                         CLASS_NAME,
                         "createLogger",
                         "Consolidated logger created for taskID => " + id);
        }
      }
      else
      {
        //No logs... just create trace logger w/o handlers
        trcLogger = new TraceLogger("TrcLogger", "STI Trace Logger");
      }
    }
    return trcLogger;
  }


  /**************************************************************************
   * Get the Trace Logger for a given ID.
   * @param id ID.
   * @return Trace Logger.
   ***************************************************************************/
  public synchronized static TraceLogger getLogger(String id)
  {
    TraceLogger trcLogger = null;

    if (STMProperties.getTaskBasedLogging())
    {
      // Under task-based logging a logger must already have been made by createLogger; otherwise
      // null is returned and a message goes to stdout.
      trcLogger = (TraceLogger) loggers.get(id);
      if (trcLogger == null)
      {
        System.out.println("STIP ERROR: logger needs to be created before it is used for task => " + id);
      }
      else if (trcLogger.isLogging)
      {
        trcLogger.text(32L,
                       CLASS_NAME,
                       "getLogger",
                       "Logger handle retrieved for taskID => " + id);
      }
    }
    else
    {
      if (STMProperties.getTraceLogging())
      {
        // Before the shared logger is created there is no ID to look it up by.
        trcLogger = (consolidatedLoggerID == null) ? null : (TraceLogger) loggers.get(consolidatedLoggerID);

        if (trcLogger == null)
        {
          // Falls back to creating the shared logger, which also raises the consolidated task
          // count.
          trcLogger = createLogger(id);
        }
        else if (trcLogger.isLogging)
        {
          trcLogger.text(32L,
                         CLASS_NAME,
                         "getLogger",
                         "Logger handle retrieved for taskID => " + id);
        }

      }
      else
      {
        //No logs... just create trace logger w/o handlers
        trcLogger = new TraceLogger("TrcLogger", "STI Trace Logger");
      }
    }
    return trcLogger;
  }


  /**************************************************************************
   * Enable logging for a specified task/Trace Logger id.
   * @param id ID.
   ***************************************************************************/
  public static void enableLogging(String id)
  {
    TraceLogger trcLogger = (TraceLogger) loggers.get(id);

    if (trcLogger != null)
    {
      trcLogger.isLogging = true;
      trcLogger.text(65536L,
                     CLASS_NAME,
                     "enableLogging",
                     "Logger enabled for task => " + id);
    }
  }


  /**************************************************************************
   * Disable logging for a specified task/Trace Logger id.
   * @param id ID.
   ***************************************************************************/
  public static void disableLogging(String id)
  {
    TraceLogger trcLogger = (TraceLogger) loggers.get(id);

    if (trcLogger != null)
    {
      trcLogger.isLogging = false;
      // The text is written after disabling, so whether it appears depends on how TraceLogger
      // treats isLogging.
      trcLogger.text(65536L,
                     CLASS_NAME,
                     "getLogger",
                     "Logger disabled for task => " + id);
    }
  }


  /**************************************************************************
   * Close a Trace Logger corresponding to a task.  This should only be called
   * if logging to separate files on a per-task basis is enabled.
   * @param id Task ID.
   ***************************************************************************/
  public static void stopLogger(String id)
  {
    if (STMProperties.getTaskBasedLogging())
    {
      stopTaskLogger(id);
    }
  }


  /**************************************************************************
   * If using a single file for logging, this will return a file that should
   * be used for creating a single event logging file.
   * @return Event file.
   ***************************************************************************/
  public synchronized static FileWriter getEventFile()
  {
    // Lazy creation is synchronized, so concurrent first calls open the file once.
    if (consolidatedEventFile == null)
    {
      StringBuffer buf = new StringBuffer();
      buf.append(STMProperties.getLoggingDirectory()).append(File.separator).append(STMProperties.getEventFilename());

      try
      {
        // FileWriter truncates any existing file with this name.
        consolidatedEventFile = new FileWriter(buf.toString());
      }
      catch(IOException e)
      {
        // consolidatedLogger is null unless the consolidated logger was created; the failure is
        // then not traced.
        if (consolidatedLogger != null && consolidatedLogger.isLogging)
        {
          consolidatedLogger.text(512L,
                                  CLASS_NAME,
                                  "getEventFile",
                                  "Unable to create event logging file");
          consolidatedLogger.exception(512L,
                                       CLASS_NAME,
                                       "getEventFile",
                                       e);
        }
      }
    }
    return consolidatedEventFile;
  }
  
  
  /**************************************************************************
   * If using a single file for logging, this will return a file that should
   * be used for creating a single record logging file.
   * @return Record file.
   ***************************************************************************/
  public synchronized static FileWriter getRecordFile()
  {
    if (consolidatedRecordFile == null)
    {
      StringBuffer buf = new StringBuffer();
      buf.append(STMProperties.getLoggingDirectory()).append(File.separator).append(STMProperties.getRecordFilename());
      
      try
      {
        consolidatedRecordFile = new FileWriter(buf.toString());
      }
      catch(IOException e)
      {
        if (consolidatedLogger != null && consolidatedLogger.isLogging)
        {
          consolidatedLogger.text(512L,
                                  CLASS_NAME,
                                  "getRecordFile",
                                  "Unable to create record logging file");
          consolidatedLogger.exception(512L,
                                       CLASS_NAME,
                                       "getRecordFile",
                                       e);
        }
      }
    }
    return consolidatedRecordFile;
  }
  
  
  /**************************************************************************
   * Create (if not yet created) the single logger shared by all tasks.
   * @param id ID to associate with the shared logger.
   ***************************************************************************/
  private static TraceLogger createConsolidatedLogger(String id)
  {
    // Only the first caller's id becomes the key; later ids are ignored and all share the one
    // logger.
    if (consolidatedLogger == null)
    {
      consolidatedLogger = new TraceLogger("TrcLogger", "STI Trace Logger");
      StringBuffer buf = new StringBuffer();

      buf.append(STMProperties.getLoggingDirectory()).append(File.separator)
         .append(STMProperties.getLoggingFilename());

      if (createFileHandler(consolidatedLogger, buf.toString(), id) != null)
      {
        consolidatedLogger.isLogging = true;
        setLoggingLevel(consolidatedLogger);
      }

      //Associate this logger with all tasks since this will be
      //the only shared logger.
      consolidatedLoggerID = id;
    }

    // Every call counts as a user, so each createLogger needs a matching stop for the count to
    // return to zero.
    consolidatedTasks++;
    loggers.put(consolidatedLoggerID, consolidatedLogger);
    return consolidatedLogger;
  }


  /**************************************************************************
   * Create a logger that is assumed to be personal (i.e. used by a single
   * task.
   * @param taskID Corresponding task ID.
   ***************************************************************************/
  private static TraceLogger createTaskLogger(String taskID)
  {
    TraceLogger trcLogger = new TraceLogger("TrcLogger", "STI Trace Logger");

    StringBuffer buf = new StringBuffer();
    buf.append(STMProperties.getLoggingDirectory()).append(File.separator).append(taskID).append(".log");

    // Logging follows the logging setting once a file handler was attached; otherwise the logger
    // stays silent.
    if (createFileHandler(trcLogger, buf.toString(), taskID) != null)
    {
      trcLogger.isLogging = STMProperties.getTraceLogging();
      setLoggingLevel(trcLogger);
    }

    // Counts task loggers still open so the last stop can close the shared files.
    loggersCreated++;
    loggers.put(taskID, trcLogger);
    return trcLogger;
  }


  private static FileHandler createFileHandler(TraceLogger trcLogger, String filename, String id)
  {
    FileHandler fileHandler = null;

    try
    {
      fileHandler = new FileHandler("TrcLog",
                                    "Trace Log",
                                    filename);
      //Start with a clean file for EVERY run since otherwise it could get overwhelming.
      fileHandler.deleteLog();

      // attach the file handler to the logger
      trcLogger.addHandler(fileHandler);
    }
    catch(NullPointerException npe)
    {
      //Something is wrong
      System.out.println("STIP ERROR: Logger failed to initialize for taskID => " + id);
    }
    return fileHandler;
  }


  private static void setLoggingLevel(TraceLogger trcLogger)
  {
    int logLevel = STMProperties.getLoggingLevel();
    // Levels 1 to 5 map to masks that widen progressively; any other value leaves the handler
    // filters as they were.
    switch (logLevel)
    {
      //Errors Only
      case STMProperties.ERRORS:
        setLog(trcLogger, 512L);
        if (trcLogger.isLogging)
        {
          trcLogger.text(512L,
                         CLASS_NAME,
                         "setLoggingLevel",
                         "Logging level set to Errors Only");
        }
        break;

      //Warnings/Errors
      case STMProperties.WARNINGSandERRORS:
        setLog(trcLogger, 528L);
        if (trcLogger.isLogging)
        {
          trcLogger.text(512L,
                         CLASS_NAME,
                         "setLoggingLevel",
                         "Logging level set to Warnings/Errors");
        }
        break;

      //Informational
      case STMProperties.INFORMATIONAL:
        setLog(trcLogger, 66064L);
        if (trcLogger.isLogging)
        {
          trcLogger.text(512L,
                         CLASS_NAME,
                         "setLoggingLevel",
                         "Logging level set to Informational");
        }
        break;

      //Detailed
      case STMProperties.DETAILED:
        setLog(trcLogger, 67088L);
        if (trcLogger.isLogging)
        {
          trcLogger.text(512L,
                         CLASS_NAME,
                         "setLoggingLevel",
                         "Logging level set to Detailed");
        }
        break;

      //Everything
      case STMProperties.EVERYTHING:
        setLog(trcLogger, 69552L);
        if (trcLogger.isLogging)
        {
          trcLogger.text(512L,
                         CLASS_NAME,
                         "setLoggingLevel",
                         "Logging level set to Everything");
        }
        break;

      //Unknown level: filters are left unchanged
      default:
        if (trcLogger.isLogging)
        {
          trcLogger.text(512L,
                         CLASS_NAME,
                         "setLoggingLevel",
                         "Logging level incorrectly defined; Logging level is set to " + logLevel);
        }
        break;
    }
  }


  /**************************************************************************
   * Because the underlying log files are shared, do this method as synchronized.
   * @param trcLogger Log file being used.
   * @param logMask Mask that should be used for filter.
   ***************************************************************************/
  private synchronized static void setLog(TraceLogger trcLogger, long logMask)
  {
    // Assumes every handler is a FileHandler; any other handler type would cause a
    // ClassCastException.
    Enumeration enumeration = trcLogger.getHandlers();
    while (enumeration.hasMoreElements())
    {
      FileHandler fH = (FileHandler) enumeration.nextElement();

      // Existing filters are removed first so the new mask replaces rather than adds to them.
      fH.removeAllFilters();
      fH.addFilter(new AnyMaskFilter("AnyMaskFilter", "Log specified types", logMask));
    }
  }


  /*
   * Because the underlying log files are shared, do this method as synchronized.
   */
  private synchronized static void setLogAll(TraceLogger trcLogger)
  {
    Enumeration enumeration = trcLogger.getHandlers();
    while (enumeration.hasMoreElements())
    {
      FileHandler fH = (FileHandler) enumeration.nextElement();

      fH.removeAllFilters();
      fH.addFilter(new AnyMaskFilter("AnyMaskFilter", "Log all types", 130992L));
    }
  }


  private synchronized static void stopConsolidatedLogger()
  {
    // Decrements before checking, so a stop called more times than create drives the count
    // negative; the error branch then applies only once the count is exactly zero.
    consolidatedTasks--;

    if (consolidatedTasks == 0)
    {
      TraceLogger trcLogger = (TraceLogger) loggers.get(consolidatedLoggerID);
      if (trcLogger != null && trcLogger.isLogging)
      {
        trcLogger.text(65536L,
                       CLASS_NAME,
                       "stopConsolidatedLogger",
                       "Stopping consolidated logging");
      }

      if (trcLogger == null)
      {
        System.out.println("STIP ERROR: Can not retrieve handle to trace logger... "
                                             + "fail to stop/release handlers associated with logger");
        return;
      }

      if (consolidatedTasks < 0)
      {
        System.out.println("STIP ERROR: Attempting to stop consolidated logger after "
                                             + "it has already been closed");
        return;
      }

      //Release this logger from persistence and release all handlers
      loggers.remove(consolidatedLoggerID);
      Enumeration enumeration = trcLogger.getHandlers();
      while (enumeration.hasMoreElements())
      {
        FileHandler fH = (FileHandler) enumeration.nextElement();
        fH.stop();
      }
      trcLogger = null;
    }
  }


  private synchronized static void stopTaskLogger(String taskID)
  {
    TraceLogger trcLogger = (TraceLogger) loggers.get(taskID);

    if (trcLogger == null)
    {
      System.out.println("STIP ERROR: Can not retrieve handle to trace logger... fail to stop/release handlers associated with logger");
      return;
    }

    // Unlike other logging here, isLogging is not checked before writing this.
    trcLogger.text(65536L,
                   CLASS_NAME,
                   "stopTaskLogger",
                   "Stopping task logger associated with taskID => " + taskID);

    //Release this logger from persistence and release all handlers
    loggers.remove(taskID);

    //Release all handlers that were associated with logger and thus, release log files
    loggersCreated--;
    // The last task logger to stop also closes the consolidated event and record files.
    if (loggersCreated <= 0)
    {
      Enumeration enumeration = trcLogger.getHandlers();
      while (enumeration.hasMoreElements())
      {
        FileHandler fH = (FileHandler) enumeration.nextElement();
        fH.stop();
      }

      //Close files associated with consolidated logging; a later task opens them anew
      try
      {
        if (consolidatedEventFile != null)
        {
          consolidatedEventFile.close();
          consolidatedEventFile = null;
        }
        if (consolidatedRecordFile != null)
        {
          consolidatedRecordFile.close();
          consolidatedRecordFile = null;
        }
      }
      catch(IOException e)
      {
        // trcLogger's handlers were stopped just above, so this error text may not reach a file.
        if (trcLogger.isLogging)
        {
          trcLogger.text(512L,
                         CLASS_NAME,
                         "stopLogger",
                         "Failed to close file stream");
          trcLogger.exception(512L,
                              CLASS_NAME,
                              "stopLogger",
                              e);
        }
      }
      //Let garbage collection do it's work
      trcLogger = null;
    }
    else if (consolidatedLogger == null)
    {
      //All logs associated with a personal trace logger should be closed
      Enumeration enumeration = trcLogger.getHandlers();
      while (enumeration.hasMoreElements())
      {
        FileHandler fH = (FileHandler) enumeration.nextElement();
        fH.stop();
      }
      //Let garbage collection do it's work
      trcLogger = null;
    }


    //May still have another handle, so don't nullify variable
    if ((trcLogger != null) && (trcLogger.isLogging))
    {
      trcLogger.exit(256L,
                     CLASS_NAME,
                     "stopLogger");
    }
  }
}
