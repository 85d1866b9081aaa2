package com.syrerio.xtela.stm.stmp.transaction;

import com.ibm.logging.TraceLogger;
import com.syrerio.xtela.core.objectmodel.stm.StmTaskConstraints;
import com.syrerio.xtela.core.objectmodel.stm.StmTransConstraints;
import com.syrerio.xtela.stm.stmp.util.FormatterHelper;
import com.syrerio.xtela.stm.stmp.util.STMLogger;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Encapsulates the data needed for all the various types of constraints used
 * to evaulate a transaction and task.  The various data types are: round trip time,
 * service time, response code list, search string violation constraint list, and
 * search string affirmation constraint list.
 * <p>
 * Each constraint is collected during the task initialization and parsing phase for
 * each task, either from a StmTransConstraints or StmTaskConstraints object or while
 * parsing command line arguments.
 * <p>
 * On the command line several response codes can be given in one argument, separated
 * by a colon ( : ), and several search strings can be given in one argument, separated
 * by the two character sequence \n.  Each value is placed in a list for subsequent
 * constraint evaluation.
 *
 */
public class STMConstraint
{
    private final static String   CLASS_NAME = "STMConstraint";
	
    private TraceLogger trcLogger                          = null;
    private STMSubTransaction subTransaction                        = null;
    private Vector affirmationStringConstraints = new Vector();
    private Vector violationStringConstraints    = new Vector();
    /**
     * Index 0 holding -1 is the marker for an empty list; evaluate() and evaluateResponseCode()
     * test only element 0.
     */
    private int responseCodeConstraints[] = { -1 };   // an integer array is used here since there can be one or more values for this constraint
    private long roundTripTimeConstraint                = -1;
    private long serviceTimeConstraint                  = -1;
    
    /**
     * Constructor for the STM Constraint.
     * @param subTrans
     */
    public STMConstraint( STMSubTransaction subTrans )
    {
    	this.subTransaction = subTrans;
    	
        trcLogger = STMLogger.getLogger( subTrans.getTaskID() );
        
        if( trcLogger.isLogging )
        {
            trcLogger.text( 2048L,
                            CLASS_NAME,
                            "constructor",
                            "Object created" );
        }
    }
    
    /**
     * Initializes the instance of STMConstraint.
     * @param transConstraints
     */
    public void init( StmTransConstraints transConstraints )
    {
        String affirmationStrings[] = null;
        String violationStrings[] = null;
        String responseCodeStrings[] = null;
        int responseCodes[] = null;

        if( trcLogger.isLogging )
        {
            trcLogger.entry( 128L,
                             CLASS_NAME,
                             "init" );
        }
        
        // The strings are added to the lists already present, not put in their place, so calling
        // init more than once piles up entries.
        affirmationStrings = transConstraints.getSearchStringAffirmList();
        
        for( int i = 0 ; i < affirmationStrings.length ; i++ )
        {
        	affirmationStringConstraints.addElement( affirmationStrings[ i ] );
        }
        
        if( trcLogger.isLogging )
        {
	        if( affirmationStrings.length == 0 )
	        {
	            trcLogger.text( 1024L,
	                            CLASS_NAME,
	                            "init",
	                            "No data in search string affirmation constraint" );
	        }
	        else
	        {
	            trcLogger.text( 1024L,
	                            CLASS_NAME,
	                            "init",
	                            "affirmationStringConstraints: " + FormatterHelper.createString( affirmationStrings ));
	        }
        }
        
        violationStrings = transConstraints.getSearchStringViolateList();
        
        for( int i = 0 ; i < violationStrings.length ; i++ )
        {
        	violationStringConstraints.addElement( violationStrings[ i ] );
        }
        
        if( trcLogger.isLogging )
        {
	        if( violationStrings.length == 0 )
	        {
	            trcLogger.text( 1024L,
	                            CLASS_NAME,
	                            "init",
	                            "No data in search string violation constraint" );
	        }
	        else
	        {
	            trcLogger.text( 1024L,
	                            CLASS_NAME,
	                            "init",
	                            "violationStringConstraints: " + FormatterHelper.createString( violationStrings ));
	        }
        }
        
        // convert response code strings from strings to ints
        responseCodeStrings = transConstraints.getResponseCodeList();
        
        // An empty list becomes {-1}, never a zero-length array, because evaluate() reads element
        // 0 without checking the length. A value that is not a number throws NumberFormatException
        // out of this method.
        if( responseCodeStrings.length != 0 )
        {
            responseCodes = new int[responseCodeStrings.length];
            
            for( int i = 0 ; i < responseCodeStrings.length ; i++ )
            {
                responseCodes[i] = Integer.parseInt( responseCodeStrings[i] );
            }
        }
        else
        {
            // empty set
            responseCodes = new int[] {-1};
        }
            
        if( trcLogger.isLogging )
        {
            trcLogger.text( 1024L,
                            CLASS_NAME,
                            "init",
                            "responseCodeConstraints:" + FormatterHelper.createString( responseCodes ));
        }

        setResponseCodeConstraints( responseCodes ); // update response code list

 // get round trip time
        
        roundTripTimeConstraint = transConstraints.getRoundTripTimeConstraint();
        
        if( trcLogger.isLogging )
        {
	        trcLogger.text( 1024L,
	                        CLASS_NAME,
	                        "init",
	                        "roundTripTimeConstraint = " + roundTripTimeConstraint );
        }
        
// get service time
        
        serviceTimeConstraint = transConstraints.getServiceTimeConstraint();
        
        if( trcLogger.isLogging )
        {
	        trcLogger.text( 1024L,
	                        CLASS_NAME,
	                        "init",
	                        "serviceTimeConstraint = " + serviceTimeConstraint );
        
	        trcLogger.exit( 256L,
	                        CLASS_NAME,
	                        "init" );
        }
    }
    
    /**
     * Initializes the instance of STMConstraint.
     * @param taskConstraints
     */
    public void init( StmTaskConstraints taskConstraints )
    {
        if( trcLogger.isLogging )
        {
            trcLogger.entry( 128L,
                             CLASS_NAME,
                             "init" );
        }

// get round trip time
        
        roundTripTimeConstraint = taskConstraints.getRoundTripTimeConstraint();
        
        if( trcLogger.isLogging )
        {
	        trcLogger.text( 1024L,
	                        CLASS_NAME,
	                        "init",
	                        "roundTripTimeConstraint = " + roundTripTimeConstraint );
        }
        
// get service time
        
        serviceTimeConstraint = taskConstraints.getServiceTimeConstraint();
        
        if( trcLogger.isLogging )
        {
	        trcLogger.text( 1024L,
	                        CLASS_NAME,
	                        "init",
	                        "serviceTimeConstraint = " + serviceTimeConstraint );
        
	        trcLogger.exit( 256L,
	                        CLASS_NAME,
	                        "init" );
        }
    }
    
    /**
     * Initializes the instance of STMConstraint.
     * @param args
     */
    public void init( String args[] )
    {
        // parse arguments

        if( trcLogger.isLogging )
        {
            trcLogger.entry( 128L,
                             CLASS_NAME,
                             "init" );
        }
        
        for ( int i = 0 ; i < args.length ; i++ )
        {
            // get search strings
            if( args[i].equals( "-ssv" ) || args[i].equals( "-ssa" ))
            {
                boolean affirmSearch = args[i].equals( "-ssa" );

                // A quoted string may have been split by the shell into several args. If the first
                // token opens a quote and lacks a closing one, the following tokens are joined with
                // single spaces until one ends in a quote or the args run out. For example, "a, b"
                // becomes a b. An unquoted value is the one token.
                // A lone token made of just one quote has its quote removed twice: as a leading
                // quote, and then again as a trailing quote.
                String searchStringConstraint = args[++i];
                boolean quoted = searchStringConstraint.startsWith( "\"" );

                // strip leading quote if present

                if ( quoted )
                {
                    searchStringConstraint = searchStringConstraint.substring( 1, searchStringConstraint.length() );
                }

                // strip trailing quote if present
                if ( searchStringConstraint.endsWith( "\"" )) // at end of current arg
                {
                    searchStringConstraint = searchStringConstraint.substring( 0, searchStringConstraint.length() - 1 );
                }
                else if ( quoted )
                {
                    while ( ++i < args.length  )
                    {
                        // continue building string
                        searchStringConstraint = searchStringConstraint + " " + args[i];

                        // have we reached the end (proper trailing quote)
                        if ( args[i].endsWith( "\"" ))
                        {
                            searchStringConstraint = searchStringConstraint.substring( 0, searchStringConstraint.length() - 1 );
                            break;
                        }
                    }
                }

                // add search string(s) to appropriate list

                String searchString = null;
                Vector stringToSearch = affirmSearch? affirmationStringConstraints : violationStringConstraints;

                // The separator is the two characters backslash and n, not a newline. For example,
                // foo\nbar\nbaz gives three entries. An empty part between two separators is added
                // as an empty string, while a trailing separator adds nothing more.
                while ( searchStringConstraint != null && searchStringConstraint.length() >  0 )
                {
                    // determine if another value is present in arg based on "\n"
                    int valueEnd = searchStringConstraint.indexOf( "\\n" );
                    
                    if ( valueEnd > -1 ) // found "\n"
                    {
                        searchString = searchStringConstraint.substring( 0, valueEnd );
                        stringToSearch.addElement( searchString );
                        searchStringConstraint = searchStringConstraint.substring( valueEnd + 2);
						
						if( trcLogger.isLogging )
                        {
                        	trcLogger.text( 1024L,
                            				CLASS_NAME,
                            				"init",
                            				"SS Token: " + searchString);                            
                        } 
						                       
                    }
                    else
                    {
                        // process remaining string
                        searchString = searchStringConstraint;
                        stringToSearch.addElement( searchString );
                        
                        if( trcLogger.isLogging )
                        {
                        	trcLogger.text( 1024L,
                            				CLASS_NAME,
                            				"init",
                            				"SS Token: " + searchString);                            
                        } 
                        break;
                    }
                }
            }
            else if ( args[i].equals( "-rc" ))
            {
            	// get the response code(s)
                
            	int rspCodeArray[];          // set of response codes
            	int rspIndex = 0;            // set index number            	
            	int tokenCount = 0;          // number of tokens in response code argument                
            	// The array is sized from the token count before any parsing. If a token is not a
            	// number, its slot is left at 0 and 0 becomes a constraint. An empty argument
            	// gives the empty set {-1}, as evaluate() reads element 0.
            	StringTokenizer st = new StringTokenizer( args[++i], ":" ); // parse out response code list
           	
            	// allocate array 
            	tokenCount = st.countTokens();
                rspCodeArray = new int[tokenCount]; 
                
                while(st.hasMoreElements())
                {                	
	            	// convert string to int and place in array
                    try
                    {
		                rspCodeArray[rspIndex++] = Integer.parseInt( st.nextToken() );
                    }
                    catch ( NumberFormatException e )
                    {
                    	if( trcLogger.isLogging )
                        {                        	
                			trcLogger.text( 512L,
                							CLASS_NAME,
	                		                "init",
		                                    "Error processing response code option" );
							trcLogger.exception( 512L,
	                            				CLASS_NAME,
	                            				"init",
	                            				e );
                		}                        
                    }
            	}
            	responseCodeConstraints = ( tokenCount == 0 ) ? new int[] { -1 } : rspCodeArray; // update set of response codes
            	if( trcLogger.isLogging )
                {
	            	if( tokenCount == 0 )
	                {
	    	            trcLogger.text( 1024L,
	    	                            CLASS_NAME,
	    	                            "init",
	    	                            "No data in response code constraint list" );
	             
	                }
	                else
	                {	                
	                    trcLogger.text( 1024L,
	                                    CLASS_NAME,
	                                    "init",
	                                    "responseCodeConstraints:" + FormatterHelper.createString( responseCodeConstraints ));
	                }
                }
            }
            else if ( args[i].equals( "-rt" ))    
            {
                try
                {
                	roundTripTimeConstraint = Long.parseLong( args[++i] );
                	
                	if( trcLogger.isLogging )
                    {
	                	trcLogger.text( 1024L,
	                					CLASS_NAME,
	                					"init",
	                					"response time constraint: " + roundTripTimeConstraint );
                    }
                }
                catch ( NumberFormatException | ArrayIndexOutOfBoundsException e )
                {
                	if( trcLogger.isLogging )
                    {
	                      	trcLogger.text( 512L,
	                      					CLASS_NAME,
	                      					"init",
	                      					"Error processing response time option" );
	                      	trcLogger.exception( 512L,
	                      						 CLASS_NAME,
	                      						 "init",
	                      						 e );
                    }
                   roundTripTimeConstraint = -1;
                }
            }
            else if ( args[i].equals( "-trt" ))    
            {
                try
                {
                    roundTripTimeConstraint = Long.parseLong( args[++i] );
                    
                    if( trcLogger.isLogging )
                    {
	                    trcLogger.text( 1024L,
	                    				CLASS_NAME,
	                    				"init",
	                    				"total response time constraint: " + roundTripTimeConstraint );
                    }
                }
                catch ( NumberFormatException | ArrayIndexOutOfBoundsException e )
                {
                	if( trcLogger.isLogging )
                    {
	                      	trcLogger.text( 512L,
	                    				CLASS_NAME,
	                    				"init",
	                    				"Error processing response time option" );
	                	
	                      	trcLogger.exception( 512L,
	                    		                 CLASS_NAME,
	                      					    "init",
	                      					    e );
                    }
                   roundTripTimeConstraint = -1;
                }
            }
            else if ( args[i].equals( "-st" ))    
            {
                try
                {
                	serviceTimeConstraint = Long.parseLong( args[++i] );
                	
                	if( trcLogger.isLogging )
                    {
	                	trcLogger.text( 1024L,
	                					CLASS_NAME,
	                					"init",
	                					"service time constraint: " + serviceTimeConstraint );
                    }
                }
                catch ( NumberFormatException | ArrayIndexOutOfBoundsException e )
                {
                	if( trcLogger.isLogging )
                    {
	                      	trcLogger.text( 512L,
	                      					CLASS_NAME,
	                      					"init",
	                      					"Error processing service time option" );
	                      	trcLogger.exception( 512L,
	                      						 CLASS_NAME,
	                      						 "init",
	                      						 e );
                    }
                   serviceTimeConstraint = -1;
                }
            }
            else if ( args[i].equals( "-tst" ))    
            {
                try
                {
                    serviceTimeConstraint = Long.parseLong( args[++i] );
                    
                    if( trcLogger.isLogging )
                    {
	                    trcLogger.text( 1024L,
	                    				CLASS_NAME,
	                    				"init",
	                    				"total service time constraint: " + serviceTimeConstraint );
                    }
                }
                catch ( NumberFormatException | ArrayIndexOutOfBoundsException e )
                {
                	if( trcLogger.isLogging )
                    {
	                      	trcLogger.text( 512L,
	                      					CLASS_NAME,
	                      					"init",
	                      					"Error processing service time option" );
	                      	trcLogger.exception( 512L,
	                      						 CLASS_NAME,
	                      						 "init",
	                      						 e );
                    }
                   serviceTimeConstraint = -1;
                }
            }
        }
        
        if( trcLogger.isLogging )
        {
	        trcLogger.exit( 256L,
	                        CLASS_NAME,
	                        "init" );
        }
    }
    
    /**
     * Evaluates all of the constraints for a specific transaction and task.
     */
    public void evaluate()
    {
        if( trcLogger.isLogging )
        {
            trcLogger.entry( 128L,
                             CLASS_NAME,
                             "evaluate" );
        }
        
// analyze round trip time
        
        if ( roundTripTimeConstraint > -1 )     
        {
            if( trcLogger.isLogging )
            {
                trcLogger.text( 1024L,
                                CLASS_NAME,
                                "evaluate",
                                "Evaluating constraint against round trip time => " + subTransaction.getResponse().getRoundTripTime());
            }
            
            subTransaction.getMonitor().setRoundTripTimeProperty( subTransaction.getResponse().getRoundTripTime() > roundTripTimeConstraint );
        }
        
// analyze service time
        
        if ( serviceTimeConstraint > -1 )     
        {
            if( trcLogger.isLogging )
            {
                trcLogger.text( 1024L,
                                CLASS_NAME,
                                "evaluate",
                                "Evaluating constraint against service time => " + subTransaction.getResponse().getServiceTime());
            }
            
            subTransaction.getMonitor().setServiceTimeProperty( subTransaction.getResponse().getServiceTime() > serviceTimeConstraint );
        }
        
// analyze response code
        
        if( responseCodeConstraints[0] != -1 )     
        { 
            if( trcLogger.isLogging )
            {
                trcLogger.text( 1024L,
                                CLASS_NAME,
                                "evaluate",
                                "Evaluating constraint against response code => " + subTransaction.getResponse().getResponseCode());
            }
                    
            subTransaction.getMonitor().setResponseCodeProperty( IsResponseCodeViolated( subTransaction.getResponse().getResponseCode() ));
        }
        
// analyze search strings violation constraints
        
        if( !violationStringConstraints.isEmpty() )
        {
            // test for the presence of any of the violation strings in the response content
            if( trcLogger.isLogging )
            {
                trcLogger.text( 1024L,
                                CLASS_NAME,
                                "evaluate",
                                "Evaluating constraint against undesired content found => " + subTransaction.getResponse().getViolationStrings().toString());
            }
                    
            // Relies on the response having already collected whichever violation strings it
            // found; any of them found marks a violation.
            subTransaction.getMonitor().setSearchStringViolationProperty( !subTransaction.getResponse().getViolationStrings().isEmpty() );
        }
        
// analyze search strings affirmation constraints
        
        if ( !affirmationStringConstraints.isEmpty() )
        { 
            // test for the presence of any of the affirmation strings in the response content
            if( trcLogger.isLogging )
            {
                trcLogger.text( 1024L,
                                CLASS_NAME,
                                "evaluate",
                                "Evaluating constraint against desired content not found => " + subTransaction.getResponse().getAffirmationStrings().toString());
            }
                    
            // The property is set to true when the response's affirmation list is not empty, so
            // what that list holds, found or missing strings, decides what true means here.
            subTransaction.getMonitor().setSearchStringAffirmationProperty( !subTransaction.getResponse().getAffirmationStrings().isEmpty() );
        }
        
        if( trcLogger.isLogging )
        {
	        trcLogger.exit( 256L,
	                        CLASS_NAME,
	                        "evaluate" );
        }
    }
    
    /**
     * This method tests whether a response code constraint
     * was violated.
     * <p>
     * The constraint list and input response code are evaluated against
     * each other.  If any of the value(s) in the constraint list matches
     * the input response code value, then a <code>true</code> is returned.
     * Otherwise the response code constraint has not been violated
     * and a <code>false</code> value is returned.
     *
     * @param responseCode - the input response code to be evaluated against the constraint list.
     * @return Returns <code>true</code> if the constraint is violated,
     * otherwise returns <code>false</code>.
     */
    public boolean evaluateResponseCode( int responseCode )
    {
        boolean responseCodeLimitViolated = false;
        
        if( trcLogger.isLogging )
        {
            trcLogger.entry( 128L,
                             CLASS_NAME,
                             "evaluateResponseCode" );
        }
        
        if( getResponseCodeConstraints()[0] != -1 )     
        { 
        	if( trcLogger.isLogging )
            {
                trcLogger.text( 1024L,
                                CLASS_NAME,
                                "evaluateResponseCode",
                                "Response code => " + responseCode );
            }
            
            if( trcLogger.isLogging )
            {
	            trcLogger.text( 1024L,
	                 	            CLASS_NAME,
	                 	            "evaluateResponseCode",
	                 	            "Response code constraint(s):  " +  FormatterHelper.createString( getResponseCodeConstraints() ));
            }
            
            // test for the presence of any of the response code constraints
            responseCodeLimitViolated = IsResponseCodeViolated( responseCode );
       
            subTransaction.getMonitor().setResponseCodeProperty( responseCodeLimitViolated );
        }
        else
        {
            responseCodeLimitViolated = false; // satisfied (no constraints set)
        }
        
        if( trcLogger.isLogging )
        {
	        trcLogger.exit( 256L,
	                        CLASS_NAME,
	                        "evaluateResponseCode" );
        }        
	        
        return responseCodeLimitViolated;
    }
    
    /**
     * Return the textual representation of the STMContraint object.
     * @return String object
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        
        buf.append( "    Round Trip Time:  " + roundTripTimeConstraint );
        buf.append( "\n    Service Time:  " + serviceTimeConstraint );
        buf.append( "\n    Response Code List:  " );
        
        for (int i = 0; i < responseCodeConstraints.length; i++ )
        {
            buf.append( responseCodeConstraints[i] + " " );
        }
        
        buf.append( "\n" );
        
        buf.append( "    Search String Violation List:" );
        
        int i = 0;

        for ( ; i < violationStringConstraints.size(); i++ )
        {
            buf.append( "  \"" + violationStringConstraints.elementAt(i) + "\"" );
        }

        // After the loop, i equals the list size, so zero means the list was empty; "null" is
        // printed then as a label, not a null value.
        if( i == 0 )
        {
            buf.append ( "  null" );
        }
        else
        {
            buf.append( "\n" );
        }
        
        buf.append ( "\n    Search String Affirmation List:" );
        
        for( i = 0; i < affirmationStringConstraints.size(); i++ )
        {
            buf.append( "  \"" + affirmationStringConstraints.elementAt(i) + "\"" );
        }
        
        if ( i == 0 )
        {
            buf.append ( "  null" );
        }
       
        return buf.toString();
    }
    
// Public Get Methods 
    
    /**
     * Gets current round trip time constraint.
     * @return The round trip time
     */
    public long getRoundTripTimeConstraint()
    {
        return roundTripTimeConstraint;
    }
    
    /**
     * Gets current service time constraint.
     * @return The service time
     */
    public long getServiceTimeConstraint()
    {
        return serviceTimeConstraint;
    }
    
    /**
     * Gets current response code constraint list.
     * @return The response code.
     */
    public int[] getResponseCodeConstraints()
    {
        return responseCodeConstraints;
    }
    
    /**
     * Gets current search string violation constraint list.
     * @return The violation search list of strings.
     */
    public Vector getViolationStringConstraints()
    {
        return violationStringConstraints;
    }

    /**
     * Gets current search string affirmation constraint list.
     * @return The affirmation search list of strings.
     */
    public Vector getAffirmationStringConstraints()
    {
        return affirmationStringConstraints;
    }
    
// Private Set Methods
    
    private void setViolationStringConstraints( Vector violationStrings  )
    {
        this.violationStringConstraints = violationStrings;
    }
    
    private void setAffirmationStringConstraints( Vector affirmationStrings  )
    {
        this.affirmationStringConstraints = affirmationStrings;
    }
    
    
    private void setResponseCodeConstraints( int responseCodes[]  )
    {
        this.responseCodeConstraints = responseCodes;
    }
    
    /**
     * Response code -1 (none received) never counts as a violation, even when -1 is in the list.
     * Otherwise a code violates the constraint when it matches any entry in the list, so the list
     * names codes that are not wanted.
     */
    private boolean IsResponseCodeViolated( int responseCode )
    {
        int length = responseCodeConstraints.length;
        
        if ( responseCode != -1 ) // test for default condition when no rsp code content present
        {
            for (int index = 0; index < length; index++ )
            {
                if ( responseCodeConstraints[index] == responseCode )
                {
        			if( trcLogger.isLogging )
                    {
	                    trcLogger.text( 1024L,
	                                    CLASS_NAME,
	                                    "IsResponseCodeViolated",
	                                    "Response code violated" );
                    }
                    return true;
                }
            }
        }
        else
        {
            return false;
        }
            
        return false;
    }
        
}
