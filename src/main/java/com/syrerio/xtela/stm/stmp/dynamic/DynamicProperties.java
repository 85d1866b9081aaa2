package com.syrerio.xtela.stm.stmp.dynamic;

import com.ibm.logging.TraceLogger;
import com.syrerio.xtela.stm.stmp.util.STMProperties;

import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class is responsible for retrieving and interpreting 
 * the properties of the dynamic playback STIP module, which are
 * supplied in the form of resource bundle files.
 * 
 * The application bundle ("stm") names the module bundle through its
 * "globalProperties" entry.  If that bundle can not be accessed, the
 * default module bundle ("dynamic") is used instead.
 */
class DynamicProperties {
	private static final String CLASS_NAME = "DynamicProperties";
	
	/*
	 * Number of components in a pattern: search pattern, replace pattern,
	 * search group and replace group.
	 */
    private static final int PATTERN_PARTS = 4;


	/*
	 * Names of the application bundle and of the default module bundle.
	 */
    private static final String appConfigName = "stm";

    private static final String moduleConfigName = "dynamic";
     

	private static ResourceBundle appConfig = null;
    
	private static ResourceBundle moduleConfig = null;

	private static String moduleConfigVersionMod = "No Version-Mod configuration information";
    
    private static boolean dynamicPlaybackLogging = false;
    
    private static boolean dynamicPlaybackLoggingSet = false;

    private static boolean refreshHeaderProcessing = false;
    
    private static boolean refreshHeaderProcessingSet = false;
    
    private static String dynamicFilename = "stip.dynamic";

    private static boolean dynamicFilenameSet = false;

	private static String shortCircuitModuleChainClass = null;

	private static String moduleChainClass = null;

	private static String moduleClass = null;

	private static String moduleType = null;

	private static String moduleName = null;

	private static boolean propertiesInitialized = false;

	private TraceLogger trcLogger = null;
    
	static {
		// Runs once per class load. If the application bundle is missing, moduleConfig stays null
		// and every getter here then fails with a NullPointerException.
		init(); // Initialize the property objects
	}

    /**
     * Constructs a D.P. properties object that traces through the given logger.
     */
    DynamicProperties(TraceLogger logger) {
    	trcLogger = logger;
    }

	/**
	 * Retrieves the comma-separated list of pattern names stored under the
	 * given key and returns the components of each named pattern.
	 */
    Vector getModulePatterns(String key) throws MissingResourceException {
		if (trcLogger.isLogging) trcLogger.entry(128L, CLASS_NAME, "getModulePatterns");			

		Vector patterns = new Vector();
		int patternCtr = 0;

		// Throws MissingResourceException when the key is absent; the caller must handle it.
		String patternStg = moduleConfig.getString(key);

		if (trcLogger.isLogging) 
			trcLogger.text(1024L, CLASS_NAME, "getModulePatterns", 
				"Contents of pattern \"" + key + "\" => " + patternStg);

		// Extract and store the patterns therein as retrievable strings

		StringTokenizer st = new StringTokenizer(patternStg, ",");

		// Tokens are trimmed, so "a, b" yields the patterns "a" and "b". An empty string yields an
		// empty Vector.
		while (st.hasMoreTokens()) {
			String pattern = (st.nextToken()).trim();
			// An element is null when the pattern has no direct entry and no ".search" entry, so
			// callers must expect null elements in the returned Vector.
			patterns.addElement(getPatternComponents(pattern));
			patternCtr++;
		}

		if (trcLogger.isLogging) {
			trcLogger.text(1024L, CLASS_NAME, "getModulePatterns", 
				"Patterns processed => " + patternCtr);

			trcLogger.exit(256L, CLASS_NAME, "getModulePatterns");
		}			
		
		return patterns;
    }

	/**
	 * Retrieves the comma-separated short circuit settings stored under the
	 * given key; elements that are missing are set to "never".
	 */
	String[] getShortCircuitProperties(String key, int propCount) {
		if (trcLogger.isLogging) {
			trcLogger.entry(128L, CLASS_NAME, "getShortCircuitProperties");
		}

		String[] properties = new String[propCount];

		String patternStg = null;

		try {
			// The key is suffixed, so pattern "p" reads "p$ShortCircuit"; a missing entry is
			// treated as the single value "never".
			patternStg = moduleConfig.getString(key + "$ShortCircuit");
		}
		catch (MissingResourceException mre) {
			patternStg = "never";
		}

		StringTokenizer st = new StringTokenizer(patternStg, ",");

		// The result always has exactly propCount elements. With "always,never" and propCount 3,
		// element 2 becomes "never"; tokens beyond propCount are ignored, and tokens are not
		// trimmed.
		for (int ctr = 0; ctr < propCount; ctr++) {
			if (st.hasMoreTokens()) {
				properties[ctr] = st.nextToken();

				if (trcLogger.isLogging) {
					trcLogger.text(1024L, CLASS_NAME, 
						"getShortCircuitProperties", 
						"Retrieved short circuit element#" + ctr + " => " 
						+ properties[ctr]);
				}
			}
			else {
				properties[ctr] = "never";

				if (trcLogger.isLogging) {
					trcLogger.text(1024L, CLASS_NAME, 
						"getShortCircuitProperties", 
						"Setting short circuit element#" + ctr 
						+ " to its default value => " + properties[ctr]);
				}
			}
		}

		if (trcLogger.isLogging) {
			trcLogger.exit(256L, CLASS_NAME, "getShortCircuitProperties");
		}

		return properties;
	}

    /**
     * Responsible for extracting the dynamic playback logging property from
     * the module's property resource bundle.  If the property is not 
     * found, simply uses the default boolean value defined for this object.
     */
    boolean getDynamicPlaybackLogging() {
        if (dynamicPlaybackLoggingSet) {
			return dynamicPlaybackLogging;
        }

        // The flag is set before the lookup, so a missing property is looked up only once and the
        // default is cached. The statics are shared by all instances and are not synchronized.
        dynamicPlaybackLoggingSet = true; // First time access

        try {
			// Any text other than "true" (ignoring case) gives false.
			dynamicPlaybackLogging = Boolean.parseBoolean(moduleConfig.getString("dynamicPlaybackLogging"));
		}
        catch (MissingResourceException mre) {
			if (trcLogger.isLogging) {
				trcLogger.text(512L, CLASS_NAME, 
					"getDynamicPlaybackLogging", "\"dynamicPlaybackLogging\" property not found; using default value => " 
					+ dynamicPlaybackLogging);
			}
        }

        return dynamicPlaybackLogging;
    }

    /**
     * Responsible for extracting the refresh header processing property from
     * the module's property resource bundle.  If the property is not 
     * found, simply uses the default boolean value defined for this object.
     */
    public boolean getRefreshHeaderProcessing() {
        if (refreshHeaderProcessingSet) {
			return refreshHeaderProcessing;
        }

        refreshHeaderProcessingSet = true; // First time access

        try {
			refreshHeaderProcessing = Boolean.parseBoolean(moduleConfig.getString("refreshHeaderProcessing"));
		}
        catch (MissingResourceException mre) {
			// This reports to standard output rather than the trace logger, so the message appears
			// even when tracing is off.
			System.out.println("STIP ERROR: Could not process resource file for getRefreshHeaderProcessing; using default value of " + refreshHeaderProcessing);
        }

        return refreshHeaderProcessing;
    }

    /**
     * Responsible for picking up the file name for the dynamic log file.
     */
    String getDynamicFilename() {
        if (dynamicFilenameSet) {
			return dynamicFilename;
        }

        dynamicFilenameSet = true; // First time access

        try {
			// The bundle key is "dynamicLogFile", although the trace message below names
			// "dynamicFilename".
			dynamicFilename = moduleConfig.getString("dynamicLogFile");
		}
        catch (MissingResourceException mre) {
			if (trcLogger.isLogging) {
				trcLogger.text(512L, CLASS_NAME, "getDynamicFilename", 
				"\"dynamicFilename\" property not found; using default value => " 
				+ dynamicFilename);
			}
        }

        return dynamicFilename;
    }

    /**
     * Retrieves the class name of the short circuit module chain.
     */
    String getShortCircuitModuleChainClass() {
		// Unlike the cached getters, this re-reads the bundle on every call; on a missing key it
		// returns the last value found, or null.
		try {
			shortCircuitModuleChainClass = moduleConfig.getString("shortCircuitModuleChainClass");
		}
		catch (MissingResourceException mre) {
			if (trcLogger.isLogging) {
				trcLogger.text(512L, CLASS_NAME, 
					"getShortCircuitModuleChainClass", 
					"\"shortCircuitModuleChainClass\" property not found");
			}
		}

		return shortCircuitModuleChainClass;
    }
	

    /**
     * Retrieves the class name of the module chain; dynamic playback is
     * disabled if the property is missing.
     */
	String getModuleChainClass()  {
		try {
			// Returns null when the key has never been found; the caller receives null even after
			// playback has been disabled.
			moduleChainClass = moduleConfig.getString("moduleChainClass");
		}
		catch (MissingResourceException mre) {
			if (trcLogger.isLogging) {
				trcLogger.text(512L, CLASS_NAME, 
					"getModuleChainClass", 
					"ERROR: \"moduleChainClass\" property not found; disabling dynamic playback capability");
			}
			STMProperties.disableDynamicPlayback();
		}	

		return moduleChainClass;
	}
	
	
    /**
     * Retrieves the class name of the module; dynamic playback is
     * disabled if the property is missing.
     */
	String getModuleClass() {
		try {
			moduleClass = moduleConfig.getString("moduleClass");
		}
		catch (MissingResourceException mre) {
			if (trcLogger.isLogging) {
				trcLogger.text(512L, CLASS_NAME, 
					"getModuleClass", 
					"ERROR: \"moduleClass\" property not found; disabling dynamic playback capability");
			}
			STMProperties.disableDynamicPlayback();
		}	

		return moduleClass;
	}


    /**
     * Retrieves the type of the module; dynamic playback is disabled if
     * the property is missing.
     */
	String getModuleType() {
		try {
			moduleType = moduleConfig.getString("moduleType");
		}
		catch (MissingResourceException mre) {
			if (trcLogger.isLogging) {
				trcLogger.text(512L, CLASS_NAME, 
					"getModuleType", 
					"ERROR: \"moduleType\" property not found; disabling dynamic playback capability");
			}
			STMProperties.disableDynamicPlayback();
		}	

		return moduleType;
	}
	

    /**
     * Retrieves the name of the module; dynamic playback is disabled if
     * the property is missing.
     */
	String getModuleName() {
		try {
			moduleName = moduleConfig.getString("moduleName");
		}
		catch (MissingResourceException mre) {
			if (trcLogger.isLogging) {
				trcLogger.text(512L, CLASS_NAME, 
					"getModuleName", 
					"ERROR: \"moduleName\" property not found; disabling dynamic playback capability");
			}
			STMProperties.disableDynamicPlayback();
		}	

		return moduleName;
	}
	
 
    /**
     * Loads the application-level resource bundle and, through its
     * "globalProperties" entry, the module-level resource bundle.  If the
     * latter can not be accessed, the default module bundle is used.
     */
    private static void init() {
        try {
			appConfig = ResourceBundle.getBundle(appConfigName);
        }       
        catch (Exception e) {
			System.out.println("STIP ERROR: Could not access resource bundle defining application properties");
			e.printStackTrace();
			STMProperties.disableDynamicPlayback();
			// Returning here skips the module bundle load, leaving moduleConfig null.
			return;
        }

        try {
			moduleConfig = ResourceBundle.getBundle(appConfig.getString("globalProperties"));
        }
        catch (Exception e) {
			// A missing default bundle as well disables dynamic playback, as a missing application
			// bundle does.
			try {
				moduleConfig = ResourceBundle.getBundle(moduleConfigName);
				System.out.println("STIP WARNING: Could not access resource bundle; using default module properties => " + moduleConfigName);
			}
			catch (Exception e2) {
				System.out.println("STIP ERROR: Could not access resource bundle defining module properties");
				STMProperties.disableDynamicPlayback();
			}
        }
    }
	
	/*
	 * Turns a patterns string into the four parts of a pattern.
	 */
    private String[] getPatternComponents(String pattern) {
		if (trcLogger.isLogging) trcLogger.entry(128L, CLASS_NAME, "getPatternComponents");			

		String[] parts = new String[PATTERN_PARTS];

		if (trcLogger.isLogging) 
			trcLogger.text(1024L, CLASS_NAME, "getPatternComponents", 
				"Getting components for pattern => " + pattern);

        try {
			/* 
			 * A pattern defined directly under its own name is used as both
			 * the search and the replace pattern, with both groups set to 0.
			 * Otherwise its components are looked up under the suffixed keys.
			 */
			parts[0] = moduleConfig.getString(pattern);
			parts[1] = parts[0];
			parts[2] = "0";
			parts[3] = "0";	    
			return parts;
        }
		catch (MissingResourceException mre) {
			try {
				parts[0] = moduleConfig.getString(pattern + ".search");

				if (trcLogger.isLogging) {
					trcLogger.text(1024L, CLASS_NAME, "getPatternComponents", 
					"\"Search\" pattern component found => " + parts[0]);
				}
			}
			catch (MissingResourceException mre2) {
				if (trcLogger.isLogging) {
					trcLogger.text(512L, CLASS_NAME, "getPatternComponents", 
					"ERROR: \"Search\" pattern can not be found");
				}

				// Only the search component is mandatory; replace defaults to the search pattern
				// and both groups default to "0".
				return null; // All processing stops
			}

			try {
				parts[1] = moduleConfig.getString(pattern + ".replace");

				if (trcLogger.isLogging) {
					trcLogger.text(1024L, CLASS_NAME, "getPatternComponents", 
					"\"Replace\" pattern component found => " + parts[1]);
				}
			}
			catch (MissingResourceException mre2) {
				if (trcLogger.isLogging) {
					trcLogger.text(16L, CLASS_NAME, "getPatternComponents", 
					"WARNING: \"Replace\" pattern can not be found; assumming same as search pattern");
				}
				parts[1] = parts[0];
			}

			try {
				parts[2] = moduleConfig.getString(pattern + ".searchGroup");

				if (trcLogger.isLogging) {
					trcLogger.text(1024L, CLASS_NAME, "getPatternComponents", 
					"\"SearchGroup\" pattern component found => " + parts[2]);
				}
			}
			catch (MissingResourceException mre2) {
				if (trcLogger.isLogging) {
					trcLogger.text(1024L, CLASS_NAME, "getPatternComponents", 
					"\"SearchGroup\" pattern can not be found; setting it to group => 0");
				}
				parts[2] = "0";
			}

			try {
				parts[3] = moduleConfig.getString(pattern + ".replaceGroup");

				if (trcLogger.isLogging) {
					trcLogger.text(1024L, CLASS_NAME, "getPatternComponents", 
					"\"ReplaceGroup\" pattern component found => " + parts[3]);
				}
			}
			catch (MissingResourceException mre2) {
				if (trcLogger.isLogging) {
					trcLogger.text(1024L, CLASS_NAME, "getPatternComponents", 
					"\"ReplaceGroup\" pattern can not be found; setting it to group => 0");
				}
				parts[3] = "0";
			}
		}


		if (trcLogger.isLogging) trcLogger.exit(256L, CLASS_NAME, "getPatternComponents");			

		return parts;
    }

	/**
	 * Re-reads on each call; a missing key keeps the previous value or the placeholder text.
	 */
	private String getModuleConfigVersionMod() {
		try {
			moduleConfigVersionMod = moduleConfig.getString("moduleConfigVersionMod");
		}
		catch (MissingResourceException mre) { }

		return moduleConfigVersionMod;
	}
}
