package com.syrerio.xtela.stm.stmp.handler;

import com.ibm.logging.TraceLogger;
import com.syrerio.xtela.stm.stmp.transaction.STMAbstractTransaction;
import com.syrerio.xtela.stm.stmp.util.FormatterHelper;
import com.syrerio.xtela.stm.stmp.util.STMLogger;
import com.syrerio.xtela.stm.stmp.util.STMProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Object which holds the states of properties monitored by S/TM.
 */

public class PropertyChangeState implements Serializable
{
    private static final String CLASS_NAME = "PropertyChangeState";

    /**
     * The six flags are the only persisted state, and default Java serialization writes them;
     * renaming or adding fields changes the serialized form that older state files hold.
     */
    private boolean responseCodeViolated;
    private boolean searchViolationViolated;
    private boolean searchAffirmationViolated;
    private boolean roundTripTimeViolated;
    private boolean serviceTimeViolated;
    private boolean urlViolated;

    /**
     * Activate the state of the event subsystem.
     *
     * @return     Class object which monitors the state of the property
     *             violation events.
     * @param      sub S/TM transaction object
     * @param      i number of subtransaction
     */

    public static PropertyChangeState activate( STMAbstractTransaction sub, int i )
    {
        File                 file;
        FileInputStream      fis;
        ObjectInput          objin;
        PropertyChangeState  pchs = null;
        TraceLogger          trcLogger;
        String               fileName;

        trcLogger = STMLogger.getLogger( sub.getTaskID() );
        if( trcLogger.isLogging )
        {
            trcLogger.entry( 128L,
                    PropertyChangeState.CLASS_NAME, "activate" );
        }

        // The path comes from the same helper and state directory used by deactivate; both must
        // stay in step or saved state is never found.
        fileName = STMProperties.getStateDirectory() + File.separator +
            FormatterHelper.getSerialFilename( sub, i );

        try
        {
            fis      = new FileInputStream( fileName );
        }
        catch( SecurityException e )
        {
            if ( trcLogger.isLogging )
            {
                trcLogger.text( 512L, CLASS_NAME, "activate",
						"File can not be read due to security reasons" );
                trcLogger.exception( 512L, CLASS_NAME, "activate", e );
            }

            EventForwarder.uploadTaskEvent( 
                    50, sub.getEndPointID(),
                    sub.getName(), 
                    "Application Error: Failed to access file used to resume task",
					trcLogger, sub.getEventForwarder().getEventFile() );

            // The file could not be read, so it is deleted to keep a later activation from hitting
            // the same file again.
            file = new File( fileName );
            try
            {
                file.delete(); // no use having a bogus file laying around...
            }
            catch( SecurityException exp )
            {
                if( trcLogger.isLogging )
                {
                    trcLogger.text( 512L, CLASS_NAME,
                            "activate", "Unable to delete activation file" );
                    trcLogger.exception( 512L, CLASS_NAME, 
                            "activate", exp );
                }

                EventForwarder.uploadTaskEvent( 
                        50, sub.getEndPointID(),
                        sub.getName(), 
                        "Application Error: Failed to delete file used to resume task",
						trcLogger, sub.getEventForwarder().getEventFile()  );
            }

            if( trcLogger.isLogging )
            {
                trcLogger.exit( 256L,
                        PropertyChangeState.CLASS_NAME, "activate" );
            }
            // Still null at this point, so the caller sees the same result as when no file exists.
            return pchs;                                     // return immediately
        }
        catch ( FileNotFoundException e )
        {
            if ( trcLogger.isLogging )
            {
                trcLogger.text( 65536L, CLASS_NAME, "activate",
                        "No serialization files present... returning " +
                        "from call to activate monitor object" );
                trcLogger.exit( 256L, CLASS_NAME, "activate" );
            }

            return pchs;
        }

        try
        {
            objin    = new ObjectInputStream( fis );
            // A file holding a different type throws ClassCastException, which the general catch
            // below handles, leaving pchs null.
            pchs     = (PropertyChangeState) objin.readObject();
            objin.close();
        }
        catch ( ClassNotFoundException e )
        {
            if ( trcLogger.isLogging )
            {
                trcLogger.text( 512L, CLASS_NAME, "activate",
                        "Unable to reactivate state of event subsystem" );
                trcLogger.exception( 512L, CLASS_NAME,
                        "activate", e );
            }
        }
        catch ( Exception e )
        {
            if ( trcLogger.isLogging )
            {
                trcLogger.text( 512L, CLASS_NAME, "activate",
                        "Unable to reactivate state of event subsystem" );
                trcLogger.exception( 512L, CLASS_NAME,
                        "activate", e );
            }
        }

        // the serialization file has been read (or could not be restored),
        // so it is closed, also after a read failure, and deleted

        try
        {
            fis.close();
        }
        catch( IOException e ) { }

        file = new File( fileName );

        try
        {
            // File.delete reports failure by returning false, which is ignored here; only a
            // SecurityException is handled.
            file.delete();
        }
        catch( SecurityException e )
        {
            if( trcLogger.isLogging )
            {
                trcLogger.text( 512L, CLASS_NAME,
                        "activate", "Unable to delete activation file" );
                trcLogger.exception( 512L, CLASS_NAME, "activate", e );
            }

            EventForwarder.uploadTaskEvent( 
                    50, sub.getEndPointID(),
                    sub.getName(), 
                    "Application Error: Failed to delete file used to resume task",
                    trcLogger, sub.getEventForwarder().getEventFile() );
        }

        if( trcLogger.isLogging )
        {
            trcLogger.exit( 256L, CLASS_NAME, "activate" );
        }
        return pchs;                                       // return state object
    }


    /**
     * Deactivate the state of the event subsystem
     *
     * @param      monitor S/TM monitor object
     * @param      trcLogger trace logger object
     */

    public void deactivate( STMMonitor monitor, TraceLogger trcLogger )
    {
        String           fileName;
        FileOutputStream fos = null;
        ObjectOutput     objout;

        if( trcLogger.isLogging )
        {
            trcLogger.entry( 128L, CLASS_NAME, "deactivate" );
        }
        // pickup the current state of property violation events

        getState( monitor );                        // encapsulate state information

        // Construct the file name
        fileName = STMProperties.getStateDirectory() + File.separator 
        + FormatterHelper.getSerialFilename
        (
                monitor.getSubTransaction().getTransaction(),
                monitor.getSubTransaction().getTransactionIndex() 
        );

        try
        {
            fos     = new FileOutputStream( fileName );
            objout  = new ObjectOutputStream( fos );

            // Writes this object, and its flags must be filled in before the write; a write
            // failure is only logged, and the previous file may be partly overwritten.
            objout.writeObject( this );
            objout.flush();
            objout.close();

            if ( trcLogger.isLogging )
            {
                trcLogger.text( 1024L, CLASS_NAME,
                        "deactivate", "State of event subsystem saved successfully" );
            }
        }
        catch( Exception e )
        {
            if ( trcLogger.isLogging )
            {
                trcLogger.text( 512L, CLASS_NAME, "deactivate",
                        "Unable to save state of event subsystem" );

                trcLogger.exception( 512L, CLASS_NAME,
                        "deactivate", e );
            }
        }
        finally
        {
            // The file is closed whether or not the state was written.
            try
            {
                if ( fos != null ) fos.close();
            }
            catch( IOException e ) { }
        }

        if( trcLogger.isLogging )
        {
            trcLogger.exit( 256L, CLASS_NAME, "deactivate" );
        }
    }


    /**
     * Get the state of the response code property violation event
     */

    public boolean getResponseCodeProperty()
    {
        return responseCodeViolated;
    }


    /**
     * Get the state of the negative searchstring property violation event
     */

    public boolean getSearchStringViolationProperty()
    {
        return searchViolationViolated;
    }


    /**
     * Get the state of the positive searchstring property violation event
     */

    public boolean getSearchStringAffirmationProperty()
    {
        return searchAffirmationViolated;
    }


    /**
     * Get the state of the RoundTripTime property violation event
     */

    public boolean getRoundTripTimeProperty()
    {
        return roundTripTimeViolated;
    }


    /**
     * Get the state of the service time property violation event
     */

    public boolean getServiceTimeProperty()
    {
        return serviceTimeViolated;
    }


    /**
     * Get the state of the URL property violation event
     */

    public boolean getUrlProperty()
    {
        return urlViolated;
    }


    /**
     * Private method used to encapsulate the current state of all
     * property change event objects
     * @param     m monitor object
     */

    private void getState( STMMonitor m )
    {
        responseCodeViolated      = m.getResponseCodeProperty();
        searchViolationViolated   = m.getSearchStringViolationProperty();
        searchAffirmationViolated = m.getSearchStringAffirmationProperty();
        roundTripTimeViolated     = m.getRoundTripTimeProperty();
        serviceTimeViolated       = m.getServiceTimeProperty();
        urlViolated               = m.getUrlProperty();
    }


    /**
     * Private method used to restore the saved state of all
     * property change event objects into the monitor
     * @param     m monitor object
     */

    private void putState( STMMonitor m )
    {
        m.setResponseCodeProperty( responseCodeViolated );
        m.setSearchStringViolationProperty( searchViolationViolated );
        m.setSearchStringAffirmationProperty( searchAffirmationViolated );
        m.setRoundTripTimeProperty( roundTripTimeViolated );
        m.setServiceTimeProperty( serviceTimeViolated );
        m.setUrlProperty( urlViolated );
    }
}
