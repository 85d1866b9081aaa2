/*
 * Parses the text of a web response into a Vector of results, using a SAX parser that
 * ParserFactory builds from the HTMLParser class. The parser sends its document events to a
 * DocumentEventMulticaster, which passes them on to a single ResponseContentHandler; that handler
 * collects the results. The constructor takes the trace logger for the requesting transaction's
 * task before setupParser runs, because setupParser traces through it. One parser and one handler
 * serve every parseContent call, so each call resets the handler before parsing.
 */
package com.syrerio.xtela.stm.stmp.parser;

import com.ibm.logging.TraceLogger;
import com.syrerio.xtela.core.appsupport.parser.sax.util.DocumentEventMulticaster;
import com.syrerio.xtela.stm.stmp.transaction.STMAbstractTransaction;
import com.syrerio.xtela.stm.stmp.util.STMLogger;

import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.ParserFactory;

public class ResponseParser 
{

  private static final String CLASS_NAME = "ResponseParser";
  private TraceLogger trcLogger;
  
  private Parser parser;
  private DocumentEventMulticaster documentEventMulticaster;
  /**
   * Lives for the whole life of this object and collects results across one parse at a time;
   * parseContent clears it with init before each parse.
   */
  private ResponseContentHandler responseContentHandler;
  
  public ResponseParser(STMAbstractTransaction requestor) 
  {
    // This must come before setupParser, which reads trcLogger on its first line.
    trcLogger = STMLogger.getLogger(requestor.getTaskID());

    setupParser();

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
  
  
  public Vector parseContent(String content)
  {
    // A null response gives a new empty Vector, and neither the parser nor the handler is touched.
    if (content == null)
    {
      return new Vector();
    }

    InputSource source = new InputSource();
    source.setCharacterStream(new StringReader(content));
    
    // Clears whatever the previous call collected, so results from one response do not appear in
    // the next.
    responseContentHandler.init();
    
    try 
    {
      // Events go to documentEventMulticaster and then to responseContentHandler; nothing is
      // returned from here.
      parser.parse(source);
    } 
    catch (SAXException se) 
    {
      // A parse error is only traced, and the method still goes on to return what the handler
      // collected before the failure.
      if (trcLogger.isLogging) 
      {
        trcLogger.text(
          16L,
          CLASS_NAME,
          "parseContent",
          "SAX Exception: Failed to parse web response."
        );

        trcLogger.exception(
          16L, 
          CLASS_NAME, 
          "parseContent", 
          se
        );
      }
    } 
    catch (IOException ioe) 
    {
      if (trcLogger.isLogging) 
      {
        trcLogger.text(
          16L, 
          CLASS_NAME, 
          "parseContent", 
          "Failed to parse web response."
        );
        
        trcLogger.exception(
          16L, 
          CLASS_NAME, 
          "parseContent", 
          ioe
        );
      }
    }
      
    // Returns the handler's results whether the parse finished or stopped on a SAXException or
    // IOException.
    return responseContentHandler.getResults();
    
  }
  
      
  private void setupParser() 
  {
    if (trcLogger.isLogging) 
    {
      trcLogger.entry(
        128L,
        CLASS_NAME,
        "setupParser"
      );
    }
    
    // Asks java.lang.Compiler to compile the HTML parser class ahead of use; the boolean only
    // decides which trace message is written, and setup goes on either way.
    boolean succeeded = Compiler.compileClasses("com.syrerio.xtela.core.appsupport.parser.sax.HTMLParser");
    
    if (trcLogger.isLogging) 
    {
      if(succeeded) 
      {
        trcLogger.text(
          1024L,
          CLASS_NAME,
          "setupParser",
          "Attempt to compile parser and handler classes was successful.(JIT VM installed)"
        );
      } 
      else
      {
        trcLogger.text(
          1024L,
          CLASS_NAME,
          "setupParser",
          "Attempt to compile parser and handler classes failed. (JIT VM either not installed or disabled.)"
        );
      }
    }
    
    // Go ahead and configure the parser to use HTMLParser, even if compile failed
    try 
    {
      // create a parser
      parser = ParserFactory.makeParser("com.syrerio.xtela.core.appsupport.parser.sax.HTMLParser");
      // The multicaster wraps the parser and becomes its document handler; the content handler is
      // then registered with it, so events reach the handler only after all three steps.
      documentEventMulticaster = new DocumentEventMulticaster(parser);
      parser.setDocumentHandler(documentEventMulticaster);
      responseContentHandler = new ResponseContentHandler(trcLogger);
      documentEventMulticaster.addHandler(responseContentHandler);
    } 
    catch(IllegalAccessException iae) 
    {
      if(trcLogger.isLogging) 
      {
        trcLogger.text(
          1024L,
          CLASS_NAME,
          "setupParser",
          "Not allowed to bind parser in this environment!"
        );
      }
    } 
    catch(InstantiationException ie) 
    {
      if(trcLogger.isLogging) 
      {
        trcLogger.text(
          1024L,
          CLASS_NAME,
          "setupParser",
          "Not able to instantiate parser!"
        );
      }
    } 
    catch(ClassNotFoundException ce) 
    {
      if(trcLogger.isLogging) 
      {
        trcLogger.text(
          1024L,
          CLASS_NAME,
          "setupParser",
          "Not able to find class!"
        );
      }
    }
    
    if (trcLogger.isLogging) 
    {
      trcLogger.exit(
        256L,
        CLASS_NAME,
        "setupParser"
      );
    }
  }
    
  
}
