/*
 * Provides the program's settings as static values that are read lazily. Each getter reads one key
 * from the "stm" resource bundle loaded in the static initializer, parses it, caches the result in
 * a static field and raises a companion ...Set flag, so later calls return the cached value. When
 * a key is absent, the getter prints a message to standard output and keeps the field's
 * initializer value. Two getters turn a configured path into an absolute one and create its
 * directories on disk. setStandAloneMode and disableDynamicPlayback override the bundle: the first
 * forces the event and uploader subsystem getters to return false, and the second fixes dynamic
 * playback to false.
 */
package com.syrerio.xtela.stm.stmp.util;

import java.io.File;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * Lazily reads configuration values from the "stm" resource bundle, falling
 * back to built-in defaults when a key is missing.
 */
public class STMProperties {

    /**
     * Logging level constants numbered 1 to 5; loggingLevel starts at ERRORS, the lowest of them.
     */
    public static final int ERRORS = 1;

    public static final int WARNINGSandERRORS = 2;

    public static final int INFORMATIONAL = 3;

    public static final int DETAILED = 4;

    public static final int EVERYTHING = 5;

    /**
     * Folder names joined under xs.user.dir. LOG_DIR and STATE_DIR build the default logging and
     * state directories, and CONFIG_DIR is placed in front of a configured transaction file name.
     */
    public static final String LOG_DIR = "logs";

    public static final String STATE_DIR = "tmp";

    public static final String CONFIG_DIR = "configuration";

    /**
     * Assigned once by the static initializer and read by every getter; the getters never reassign
     * it.
     */
    private static ResourceBundle configuration = null;

    /**
     * False until setStandAloneMode is called, and nothing in this class clears it again.
     */
    private static boolean standAloneMode;

    private static boolean taskScheduling;

    /**
     * Each setting is a value field holding its built-in default plus a ...Set flag. The flag
     * turns true on the first getter call whether or not the bundle supplied the key, so the
     * bundle is consulted at most once per setting.
     */
    private static boolean taskSchedulingSet;

    private static int taskIterations = 10;

    private static boolean taskIterationsSet;

    private static int taskInterval = 5000;

    private static boolean taskIntervalSet;

    private static int initialObjectAllocation = 60000;

    private static boolean initialObjectAllocationSet;

    private static int initialReservedMemory = 60;

    private static boolean initialReservedMemorySet;

    private static int reservedMemory = 50;

    private static boolean reservedMemorySet;

    private static int baseMemoryAllocation = 1500000;

    private static boolean baseMemoryAllocationSet;

    private static int allocationPerTransaction = 50000;

    private static boolean allocationPerTransactionSet;

    private static int allocationPerSubtransaction = 3500;

    private static boolean allocationPerSubtransactionSet;

    private static int evaluationMargin = 50;

    private static boolean evaluationMarginSet;

    private static int runningAverage = 5;

    private static boolean runningAverageSet;

    private static boolean dynamicPlaybackEnabled;

    private static boolean dynamicPlaybackEnabledSet;

    private static boolean eventSubsystemEnabled = true;

    private static boolean eventSubsystemEnabledSet;

    private static boolean eventLogging;

    private static boolean eventLoggingSet;

    private static String eventFilename = "stip.event";

    private static boolean eventFilenameSet;

    private static int maxEventRetrys = 5;

    private static boolean maxEventRetrysSet;

    private static int eventRetryInterval = 1000;

    private static boolean eventRetryIntervalSet;

    private static int eventUploadFailureLimit = 5;

    private static boolean eventUploadFailureLimitSet;

    /**
     * 30 * 1000 evaluates to 30000; getMaxTimeToClearEvents replaces it with the bundle's integer
     * when the key exists.
     */
    private static int maxTimeToClearEvents = 30 * 1000;

    private static boolean maxTimeToClearEventsSet;

    private static int pollingIntervalToClearEvents = 2000;

    private static boolean pollingIntervalToClearEventsSet;

    private static boolean uploaderSubsystemEnabled = true;

    private static boolean uploaderSubsystemEnabledSet;

    private static boolean recordLogging;

    private static boolean recordLoggingSet;

    private static String recordFilename = "stip.record";

    private static boolean recordFilenameSet;

    private static int recordUploadFailureLimit = 5;

    private static boolean recordUploadFailureLimitSet;

    private static String userAgent = "";

    private static boolean userAgentSet;

    private static boolean xmlParsing;

    private static boolean xmlParsingSet;

    private static String transactionFilename = "transactionSpec.txt";

    private static boolean transactionFilenameSet;

    private static int maxHttpRequests = 3;

    private static boolean maxHttpRequestsSet;

    private static boolean followRedirects;

    private static boolean followRedirectsSet;

    /**
     * QOSMode, runToEndOfTransaction, logging, taskBasedLogging and the two subsystem flags
     * default to true. A present key whose text is anything but "true" in any case still turns
     * them false.
     */
    private static boolean QOSMode = true;

    private static boolean QOSModeSet;

    private static boolean runToEndOfTransaction = true;

    private static boolean runToEndOfTransactionSet;

    /**
     * Computed when the class loads. If xs.user.dir is unset, the empty fallback puts the
     * separator first, so with "/" as separator the default is "/tmp/Sti". The getter returns this
     * default unchanged and creates no directory for it.
     */
    private static String stateDirectory = System.getProperty("xs.user.dir", "") + File.separator
            + STATE_DIR + File.separator + "Sti";

    private static boolean stateDirectorySet;

    /**
     * Held as a long, but getHttpResponseTimeout parses the bundle text with Integer.parseInt, so
     * a configured value must fit in an int.
     */
    private static long httpResponseTimeout = 30 * 1000; // 30 seconds

    private static boolean httpResponseTimeoutSet;

    private static long tcdAccessTimeout = 10 * 1000; // 10 seconds

    private static boolean tcdAccessTimeoutSet;

    private static boolean logging = true;

    private static boolean loggingSet;

    private static boolean taskBasedLogging = true;

    private static boolean taskBasedLoggingSet;

    /**
     * Built the same way as stateDirectory. With xs.user.dir unset and "/" as separator it becomes
     * "/logs/Sti", and it is never created on disk by this class.
     */
    private static String loggingDirectory = System.getProperty("xs.user.dir", "") + File.separator
            + LOG_DIR + File.separator + "Sti";

    private static boolean loggingDirectorySet;

    private static String loggingFilename = "stip.log";

    private static boolean loggingFilenameSet;

    /**
     * A configured loggingLevel replaces this with any integer, including one outside the five
     * constants.
     */
    private static int loggingLevel = ERRORS;

    private static boolean loggingLevelSet;

    private static boolean logContent;

    private static boolean logContentSet;

    private static boolean caseSensitiveSearch;

    private static boolean caseSensitiveSearchSet;

    private static boolean ignoreWhitespaceSearch;

    private static boolean ignoreWhitespaceSearchSet;

    private static boolean memoryOptimized;

    private static boolean memoryOptimizedSet;

    private static int schedulerPollingInterval = 2000;

    private static boolean schedulerPollingIntervalSet;

    /**
     * Private, so the class is used only through its static members.
     */
    private STMProperties() {
    };

    static {
        // Loads the bundle for the default locale when the class is first initialized. If no "stm"
        // bundle exists, getBundle throws MissingResourceException and initialization of
        // STMProperties fails, so the getters' catch blocks only cover keys that are missing from
        // a bundle that was found.
        configuration = ResourceBundle.getBundle("stm");
    }

    /**
     * No method resets the flag. getEventSubsystemEnabled and getUploaderSubsystemEnabled test it
     * before their caches, so they return false from the first call after this one, even if they
     * had already cached true.
     */
    public static void setStandAloneMode() {
        standAloneMode = true;
    }

    /**
     * Reports the flag only; standalone mode is never read from the bundle.
     */
    public static boolean getStandAloneMode() {
        return standAloneMode;
    }

    /**
     * The pattern that every bundle-backed getter below follows. Under the class monitor, a raised
     * Set flag returns the cached value at once. Otherwise the flag is raised first, the key is
     * read and parsed, and a missing key leaves the default in place and prints a message.
     */
    public static synchronized boolean getTaskScheduling() {
        if (taskSchedulingSet)
            return taskScheduling;
        // Raising the flag before the try means a failed lookup is not retried: the message prints
        // once, and later calls return the default silently.
        taskSchedulingSet = true;
        try {
            // Boolean.parseBoolean yields true only for "true", ignoring case. Any other text,
            // including a typo, silently gives false, not the default.
            taskScheduling = Boolean.parseBoolean(configuration.getString("taskScheduling"));
        } catch (MissingResourceException e) {
            // The printed value is still the field's initializer default, because getString threw
            // before the assignment could run.
            System.out.println("STIP ERROR: Could not process resource file for taskScheduling; using default value of "
                    + taskScheduling);
        }

        return taskScheduling;
    }

    /**
     * The catch covers only MissingResourceException. A key present with non-numeric text makes
     * Integer.parseInt throw NumberFormatException to the caller. Because taskIterationsSet is
     * already true, the next call returns the default 10 without reading again. The same holds for
     * every int and long getter here.
     */
    public static synchronized int getTaskIterations() {
        if (taskIterationsSet)
            return taskIterations;
        taskIterationsSet = true;
        try {
            taskIterations = Integer.parseInt(configuration.getString("taskIterations"));
        } catch (MissingResourceException e) {
            System.out.println("STIP ERROR: Could not process resource file for taskIterations; using default value of "
                    + taskIterations);
        }

        return taskIterations;
    }

    /**
     * Same lookup as getTaskIterations, for key taskInterval. For example, taskInterval=2500 in
     * the bundle makes every call return 2500, while an absent key keeps 5000.
     */
    public static synchronized int getTaskInterval() {
        if (taskIntervalSet)
            return taskInterval;
        taskIntervalSet = true;
        try {
            taskInterval = Integer.parseInt(configuration.getString("taskInterval"));
        } catch (MissingResourceException e) {
            System.out.println("STIP ERROR: Could not process resource file for taskInterval; using default value of "
                    + taskInterval);
        }

        return taskInterval;
    }

    /**
     * Key initialObjectAllocation, default 60000. The parsed value is not range-checked, so zero
     * or a negative number is returned as given.
     */
    public static synchronized int getInitialObjectAllocation() {
        if (initialObjectAllocationSet)
            return initialObjectAllocation;
        initialObjectAllocationSet = true;
        try {
            initialObjectAllocation = Integer.parseInt(configuration.getString("initialObjectAllocation"));
        } catch (MissingResourceException e) {
            System.out.println("STIP ERROR: Could not process resource file for initialObjectAllocation; using default value of "
                    + initialObjectAllocation);
        }

        return initialObjectAllocation;
    }

    /**
     * Key initialReservedMemory, default 60. It has its own cache flag, separate from
     * reservedMemory, so either one may come from the bundle while the other keeps its default.
     */
    public static synchronized int getInitialReservedMemory() {
        if (initialReservedMemorySet)
            return initialReservedMemory;
        initialReservedMemorySet = true;
        try {
            initialReservedMemory = Integer.parseInt(configuration.getString("initialReservedMemory"));
        } catch (MissingResourceException e) {
            System.out.println("STIP ERROR: Could not process resource file for initialReservedMemory; using default value of "
                    + initialReservedMemory);
        }

        return initialReservedMemory;
    }

    /**
     * Key reservedMemory, default 50.
     */
    public static synchronized int getReservedMemory() {
        if (reservedMemorySet)
            return reservedMemory;
        reservedMemorySet = true;
        try {
            reservedMemory = Integer.parseInt(configuration.getString("reservedMemory"));
        } catch (MissingResourceException e) {
            System.out.println("STIP ERROR: Could not process resource file for reservedMemory; using default value of "
                    + reservedMemory);
        }

        return reservedMemory;
    }

    /**
     * Key baseMemoryAllocation, default 1500000. Bundle text above 2147483647 does not fit an int
     * and makes Integer.parseInt throw.
     */
    public static synchronized int getBaseMemoryAllocation() {
        if (baseMemoryAllocationSet)
            return baseMemoryAllocation;
        baseMemoryAllocationSet = true;
        try {
            baseMemoryAllocation = Integer.parseInt(configuration.getString("baseMemoryAllocation"));
        } catch (MissingResourceException e) {
            System.out.println("STIP ERROR: Could not process resource file for baseMemoryAllocation; using default value of "
                    + baseMemoryAllocation);
        }

        return baseMemoryAllocation;
    }

    /**
     * Key allocationPerTransaction, default 50000.
     */
    public static synchronized int getAllocationPerTransaction() {
        if (allocationPerTransactionSet)
            return allocationPerTransaction;
        allocationPerTransactionSet = true;
        try {
            allocationPerTransaction = Integer.parseInt(configuration.getString("allocationPerTransaction"));
        } catch (MissingResourceException e) {
            System.out.println("STIP ERROR: Could not process resource file for allocationPerTransaction; using default value of "
                    + allocationPerTransaction);
        }

        return allocationPerTransaction;
    }

    /**
     * Key allocationPerSubtransaction, default 3500.
     */
    public static synchronized int getAllocationPerSubtransaction() {
        if (allocationPerSubtransactionSet)
            return allocationPerSubtransaction;
        allocationPerSubtransactionSet = true;
        try {
            allocationPerSubtransaction = Integer.parseInt(configuration.getString("allocationPerSubtransaction"));
        } catch (MissingResourceException e) {
            System.out.println("STIP ERROR: Could not process resource file for allocationPerSubtransaction; using default value of "
                    + allocationPerSubtransaction);
        }

        return allocationPerSubtransaction;
    }

    /**
     * Key evaluationMargin, default 50.
     */
    public static synchronized int getEvaluationMargin() {
        if (evaluationMarginSet)
            return evaluationMargin;
        evaluationMarginSet = true;
        try {
            evaluationMargin = Integer.parseInt(configuration.getString("evaluationMargin"));
        } catch (MissingResourceException e) {
            System.out.println("STIP ERROR: Could not process resource file for evaluationMargin; using default value of "
                    + evaluationMargin);
        }

        return evaluationMargin;
    }

    /**
     * Key runningAverage, default 5. If the bundle text has spaces around the number,
     * Integer.parseInt throws NumberFormatException, as described for getTaskIterations.
     */
    public static synchronized int getRunningAverage() {
        if (runningAverageSet)
            return runningAverage;
        runningAverageSet = true;
        try {
            runningAverage = Integer.parseInt(configuration.getString("runningAverage"));
        } catch (MissingResourceException e) {
            System.out.println("STIP ERROR: Could not process resource file for runningAverage; using default value of "
                    + runningAverage);
        }

        return runningAverage;
    }

    /**
     * Key dynamicPlaybackEnabled, default false. A call to disableDynamicPlayback beforehand means
     * this lookup never happens.
     */
    public static synchronized boolean getDynamicPlaybackEnabled() {
        if (dynamicPlaybackEnabledSet)
            return dynamicPlaybackEnabled;
        dynamicPlaybackEnabledSet = true;
        try {
            dynamicPlaybackEnabled = Boolean.parseBoolean(configuration.getString("dynamicPlaybackEnabled"));
        } catch (MissingResourceException e) {
            System.out.println("STIP ERROR: Could not process resource file for dynamicPlaybackEnabled; using default value of "
                    + dynamicPlaybackEnabled);
        }

        return dynamicPlaybackEnabled;
    }

    /**
     * Forces the cached value to false and raises the flag, so the bundle is never consulted
     * afterwards. If getDynamicPlaybackEnabled has already read true, later calls still return
     * false.
     */
    public static synchronized void disableDynamicPlayback() {
        dynamicPlaybackEnabledSet = true;
        dynamicPlaybackEnabled = false;
    }

    /**
     * The standalone test runs before the cache test and does not raise eventSubsystemEnabledSet.
     * In standalone mode the key is never read, and the method returns false however it is
     * configured.
     */
    public static synchronized boolean getEventSubsystemEnabled() {
        if (standAloneMode)
            return false;
        if (eventSubsystemEnabledSet)
            return eventSubsystemEnabled;
        eventSubsystemEnabledSet = true;
        try {
            eventSubsystemEnabled = Boolean.parseBoolean(configuration.getString("eventSubsystemEnabled"));
        } catch (MissingResourceException e) {
            System.out.println("STIP ERROR: Could not process resource file for eventSubsystemEnabled; using default value of "
                    + eventSubsystemEnabled);
        }

        return eventSubsystemEnabled;
    }

    /**
     * Key eventLogging, default false.
     */
    public static synchronized boolean getEventLogging() {
        if (eventLoggingSet)
            return eventLogging;
        eventLoggingSet = true;
        try {
            eventLogging = Boolean.parseBoolean(configuration.getString("eventLogging"));
        } catch (MissingResourceException e) {
            System.out.println("STIP ERROR: Could not process resource file for eventLogging; using default value of "
                    + eventLogging);
        }

        return eventLogging;
    }

    /**
     * Reads key eventLogFile rather than eventFilename. The text is returned with no directory
     * prefix, unlike getTransactionFilename.
     */
    public static synchronized String getEventFilename() {
        if (eventFilenameSet)
            return eventFilename;
        eventFilenameSet = true;
        try {
            eventFilename = configuration.getString("eventLogFile");
        } catch (MissingResourceException e) {
            System.out.println("STIP ERROR: Could not process resource file for eventLogFile; using default value of "
                    + eventFilename);
        }

        return eventFilename;
    }

    /**
     * Key maxEventRetrys, default 5.
     */
    public static synchronized int getMaxEventRetrys() {
        if (maxEventRetrysSet)
            return maxEventRetrys;
        maxEventRetrysSet = true;
        try {
            maxEventRetrys = Integer.parseInt(configuration.getString("maxEventRetrys"));
        } catch (MissingResourceException e) {
            System.out.println("STIP ERROR: Could not process resource file for maxEventRetrys; using default value of "
                    + maxEventRetrys);
        }

        return maxEventRetrys;
    }

    /**
     * Key eventRetryInterval, default 1000.
     */
    public static synchronized int getEventRetryInterval() {
        if (eventRetryIntervalSet)
            return eventRetryInterval;
        eventRetryIntervalSet = true;
        try {
            eventRetryInterval = Integer.parseInt(configuration.getString("eventRetryInterval"));
        } catch (MissingResourceException e) {
            System.out.println("STIP ERROR: Could not process resource file for eventRetryInterval; using default value of "
                    + eventRetryInterval);
        }

        return eventRetryInterval;
    }

    /**
     * Key eventUploadFailureLimit, default 5.
     */
    public static synchronized int getEventUploadFailureLimit() {
        if (eventUploadFailureLimitSet)
            return eventUploadFailureLimit;
        eventUploadFailureLimitSet = true;
        try {
            eventUploadFailureLimit = Integer.parseInt(configuration.getString("eventUploadFailureLimit"));
        } catch (MissingResourceException e) {
            System.out.println("STIP ERROR: Could not process resource file for eventUploadFailureLimit; using default value of "
                    + eventUploadFailureLimit);
        }

        return eventUploadFailureLimit;
    }

    /**
     * Key maxTimeToClearEvents; the default is the 30000 computed in the field.
     */
    public static synchronized int getMaxTimeToClearEvents() {
        if (maxTimeToClearEventsSet)
            return maxTimeToClearEvents;
        maxTimeToClearEventsSet = true;
        try {
            maxTimeToClearEvents = Integer.parseInt(configuration.getString("maxTimeToClearEvents"));
        } catch (MissingResourceException e) {
            System.out.println("STIP ERROR: Could not process resource file for maxTimeToClearEvents; using default value of "
                    + maxTimeToClearEvents);
        }

        return maxTimeToClearEvents;
    }

    /**
     * Key pollingIntervalToClearEvents, default 2000.
     */
    public static synchronized int getPollingIntervalToClearEvents() {
        if (pollingIntervalToClearEventsSet)
            return pollingIntervalToClearEvents;
        pollingIntervalToClearEventsSet = true;
        try {
            pollingIntervalToClearEvents = Integer.parseInt(configuration.getString("pollingIntervalToClearEvents"));
        } catch (MissingResourceException e) {
            System.out.println("STIP ERROR: Could not process resource file for pollingIntervalToClearEvents; using default value of "
                    + pollingIntervalToClearEvents);
        }

        return pollingIntervalToClearEvents;
    }

    /**
     * Same standalone short-circuit as getEventSubsystemEnabled: it returns false without reading
     * or caching key uploaderSubsystemEnabled.
     */
    public static synchronized boolean getUploaderSubsystemEnabled() {
        if (standAloneMode)
            return false;
        if (uploaderSubsystemEnabledSet)
            return uploaderSubsystemEnabled;
        uploaderSubsystemEnabledSet = true;
        try {
            uploaderSubsystemEnabled = Boolean.parseBoolean(configuration.getString("uploaderSubsystemEnabled"));
        } catch (MissingResourceException e) {
            System.out.println("STIP ERROR: Could not process resource file for uploaderSubsystemEnabled; using default value of "
                    + uploaderSubsystemEnabled);
        }

        return uploaderSubsystemEnabled;
    }

    /**
     * Key recordLogging, default false.
     */
    public static synchronized boolean getRecordLogging() {
        if (recordLoggingSet)
            return recordLogging;
        recordLoggingSet = true;
        try {
            recordLogging = Boolean.parseBoolean(configuration.getString("recordLogging"));
        } catch (MissingResourceException e) {
            System.out.println("STIP ERROR: Could not process resource file for recordLogging; using default value of "
                    + recordLogging);
        }

        return recordLogging;
    }

    /**
     * Reads key recordLogFile and returns the text unchanged, with no path added.
     */
    public static synchronized String getRecordFilename() {
        if (recordFilenameSet)
            return recordFilename;
        recordFilenameSet = true;
        try {
            recordFilename = configuration.getString("recordLogFile");
        } catch (MissingResourceException e) {
            System.out.println("STIP ERROR: Could not process resource file for recordLogFile; using default value of "
                    + recordFilename);
        }

        return recordFilename;
    }

    /**
     * Key recordUploadFailureLimit, default 5.
     */
    public static synchronized int getRecordUploadFailureLimit() {
        if (recordUploadFailureLimitSet)
            return recordUploadFailureLimit;
        recordUploadFailureLimitSet = true;
        try {
            recordUploadFailureLimit = Integer.parseInt(configuration.getString("recordUploadFailureLimit"));
        } catch (MissingResourceException e) {
            System.out.println("STIP ERROR: Could not process resource file for recordUploadFailureLimit; using default value of "
                    + recordUploadFailureLimit);
        }

        return recordUploadFailureLimit;
    }

    /**
     * Key userAgent; the text is returned exactly as the bundle holds it.
     */
    public static synchronized String getUserAgent() {
        if (userAgentSet)
            return userAgent;
        userAgentSet = true;
        try {
            userAgent = configuration.getString("userAgent");
        } catch (MissingResourceException e) {
            System.out.println("STIP ERROR: Could not process resource file for userAgent; using default value of "
                    + userAgent);
        }

        return userAgent;
    }

    /**
     * Key xmlParsing, default false.
     */
    public static synchronized boolean getXmlParsing() {
        if (xmlParsingSet)
            return xmlParsing;
        xmlParsingSet = true;
        try {
            xmlParsing = Boolean.parseBoolean(configuration.getString("xmlParsing"));
        } catch (MissingResourceException e) {
            System.out.println("STIP ERROR: Could not process resource file for xmlParsing; using default value of "
                    + xmlParsing);
        }

        return xmlParsing;
    }

    /**
     * Only a configured name is placed under the configuration folder. With xs.user.dir=/opt/app,
     * transactionFilename=spec.txt and "/" as separator, the result is
     * /opt/app/configuration/spec.txt. A missing key returns the bare relative default
     * transactionSpec.txt.
     */
    public static synchronized String getTransactionFilename() {
        if (transactionFilenameSet)
            return transactionFilename;
        transactionFilenameSet = true;
        try {
            // getString is evaluated inside the concatenation, so a missing key throws before the
            // field changes. If xs.user.dir is unset, the empty fallback makes the result begin
            // with the separator.
            transactionFilename = System.getProperty("xs.user.dir", "") + File.separator + CONFIG_DIR
                    + File.separator + configuration.getString("transactionFilename");
        } catch (MissingResourceException e) {
            System.out.println("STIP ERROR: Could not process resource file for transactionFilename; using default value of "
                    + transactionFilename);
        }

        return transactionFilename;
    }

    /**
     * Key maxHttpRequests, default 3.
     */
    public static synchronized int getMaxHttpRequests() {
        if (maxHttpRequestsSet)
            return maxHttpRequests;
        maxHttpRequestsSet = true;
        try {
            maxHttpRequests = Integer.parseInt(configuration.getString("maxHttpRequests"));
        } catch (MissingResourceException e) {
            System.out.println("STIP ERROR: Could not process resource file for maxHttpRequests; using default value of "
                    + maxHttpRequests);
        }

        return maxHttpRequests;
    }

    /**
     * Key followRedirects, default false.
     */
    public static synchronized boolean getFollowRedirects() {
        if (followRedirectsSet)
            return followRedirects;
        followRedirectsSet = true;
        try {
            followRedirects = Boolean.parseBoolean(configuration.getString("followRedirects"));
        } catch (MissingResourceException e) {
            System.out.println("STIP ERROR: Could not process resource file for followRedirects; using default value of "
                    + followRedirects);
        }

        return followRedirects;
    }

    /**
     * Key QOSMode, default true.
     */
    public static synchronized boolean getQOSMode() {
        if (QOSModeSet)
            return QOSMode;
        QOSModeSet = true;
        try {
            QOSMode = Boolean.parseBoolean(configuration.getString("QOSMode"));
        } catch (MissingResourceException e) {
            System.out.println("STIP ERROR: Could not process resource file for QOSMode; using default value of "
                    + QOSMode);
        }

        return QOSMode;
    }

    /**
     * Key runToEndOfTransaction, default true.
     */
    public static synchronized boolean getRunToEndOfTransaction() {
        if (runToEndOfTransactionSet)
            return runToEndOfTransaction;
        runToEndOfTransactionSet = true;
        try {
            runToEndOfTransaction = Boolean.parseBoolean(configuration.getString("runToEndOfTransaction"));
        } catch (MissingResourceException e) {
            System.out.println("STIP ERROR: Could not process resource file for runToEndOfTransaction; using default value of "
                    + runToEndOfTransaction);
        }

        return runToEndOfTransaction;
    }

    /**
     * Unlike the other string getters, this one rebuilds the configured path token by token and
     * makes directories along the way. The default in the field is returned without touching the
     * disk.
     */
    public static synchronized String getStateDirectory() {
        if (stateDirectorySet)
            return stateDirectory;
        stateDirectorySet = true;
        // Collects the rebuilt path. It is copied into stateDirectory only after every token has
        // been processed; until then the field holds the raw configured text.
        StringBuffer dir = new StringBuffer();
        try {
            stateDirectory = configuration.getString("stateDirectory");
            // A relative path is resolved against xs.user.dir; every path
            // component is created if it does not exist yet.
            StringTokenizer out = new StringTokenizer(stateDirectory, "/\\",
                    true);
            // Only the first token decides between an absolute and a relative path. For "tmp/Sti"
            // the tokens are tmp, / and Sti, so dir becomes xs.user.dir + separator + "tmp", then
            // a separator, then "Sti", and both levels are created.
            if (out.hasMoreTokens()) {
                String temp = out.nextToken();
                // A leading / or \ becomes the platform separator, so a value such as "/var/sti"
                // stays rooted and gets no xs.user.dir prefix.
                if (temp.equals("/") || temp.equals("\\"))
                    dir.append(File.separator);
                else {
                    dir.append(System.getProperty("xs.user.dir", "") + File.separator + temp);
                    // Each prefix is created with mkdir, one level at a time, so a parent exists
                    // before its child. The prefix for the first token includes xs.user.dir, which
                    // itself is never created here.
                    if (!(new File(dir.toString()).isDirectory()))
                        new File(dir.toString()).mkdir();
                }
            }
            // Slashes and backslashes in the rest of the value are both rewritten to
            // File.separator, so the same setting works with either separator.
            while (out.hasMoreTokens()) {
                String temp = out.nextToken();
                if (temp.equals("/") || temp.equals("\\"))
                    dir.append(File.separator);
                else {
                    // The path built so far is tested as a directory before mkdir. mkdir's boolean
                    // result is ignored, so a level that cannot be created does not stop the walk
                    // or change the returned text.
                    dir.append(temp);
                    if (!(new File(dir.toString()).isDirectory()))
                        new File(dir.toString()).mkdir();
                }
            }
            // An empty configured value produces no tokens, so the result is the empty string, not
            // the default.
            stateDirectory = dir.toString();
        } catch (MissingResourceException e) {
            // Reached only when the key is missing. The field then still holds its class-load
            // default, and no directory is created.
            System.out.println("STIP ERROR: Could not process resource file for stateDirectory; using default value of "
                    + stateDirectory);
        }

        return stateDirectory;
    }

    /**
     * The bundle text is parsed as an int and widened to long; the field keeps 30000 when the key
     * is missing.
     */
    public static synchronized long getHttpResponseTimeout() {
        if (httpResponseTimeoutSet)
            return httpResponseTimeout;
        httpResponseTimeoutSet = true;
        try {
            httpResponseTimeout = Integer.parseInt(configuration.getString("httpResponseTimeout"));
        } catch (MissingResourceException e) {
            System.out.println("STIP ERROR: Could not process resource file for httpResponseTimeout; using default value of "
                    + httpResponseTimeout);
        }

        return httpResponseTimeout;
    }

    /**
     * Key tcdAccessTimeout, parsed as an int and widened like getHttpResponseTimeout; the default
     * is 10000.
     */
    public static synchronized long getTcdAccessTimeout() {
        if (tcdAccessTimeoutSet)
            return tcdAccessTimeout;
        tcdAccessTimeoutSet = true;
        try {
            tcdAccessTimeout = Integer.parseInt(configuration.getString("tcdAccessTimeout"));
        } catch (MissingResourceException e) {
            System.out.println("STIP ERROR: Could not process resource file for tcdAccessTimeout; using default value of "
                    + tcdAccessTimeout);
        }

        return tcdAccessTimeout;
    }

    /**
     * Reads key logging, not traceLogging, into the logging field; the default is true.
     */
    public static synchronized boolean getTraceLogging() {
        if (loggingSet)
            return logging;
        loggingSet = true;
        try {
            logging = Boolean.parseBoolean(configuration.getString("logging"));
        } catch (MissingResourceException e) {
            System.out.println("STIP ERROR: Could not process resource file for logging; using default value of "
                    + logging);
        }

        return logging;
    }

    /**
     * Key taskBasedLogging, default true.
     */
    public static synchronized boolean getTaskBasedLogging() {
        if (taskBasedLoggingSet)
            return taskBasedLogging;
        taskBasedLoggingSet = true;
        try {
            taskBasedLogging = Boolean.parseBoolean(configuration.getString("taskBasedLogging"));
        } catch (MissingResourceException e) {
            System.out.println("STIP ERROR: Could not process resource file for taskBasedLogging; using default value of "
                    + taskBasedLogging);
        }

        return taskBasedLogging;
    }

    /**
     * Same path rebuilding and directory creation as getStateDirectory, applied to key
     * loggingDirectory. For example, "logs/Sti" with xs.user.dir=/opt/app yields
     * /opt/app/logs/Sti, with both levels created.
     */
    public static synchronized String getLoggingDirectory() {
        if (loggingDirectorySet)
            return loggingDirectory;
        loggingDirectorySet = true;
        StringBuffer dir = new StringBuffer();
        try {
            loggingDirectory = configuration.getString("loggingDirectory");
            // A relative path is resolved against xs.user.dir; every path
            // component is created if it does not exist yet.
            StringTokenizer out = new StringTokenizer(loggingDirectory, "/\\",
                    true);
            if (out.hasMoreTokens()) {
                String temp = out.nextToken();
                if (temp.equals("/") || temp.equals("\\"))
                    dir.append(File.separator);
                else {
                    // For a relative value, the property prefix and the first name are joined
                    // before the first mkdir, so only levels below xs.user.dir are made.
                    dir.append(System.getProperty("xs.user.dir", "") + File.separator + temp);
                    if (!(new File(dir.toString()).isDirectory()))
                        new File(dir.toString()).mkdir();
                }
            }
            while (out.hasMoreTokens()) {
                String temp = out.nextToken();
                if (temp.equals("/") || temp.equals("\\"))
                    dir.append(File.separator);
                else {
                    dir.append(temp);
                    if (!(new File(dir.toString()).isDirectory()))
                        new File(dir.toString()).mkdir();
                }
            }
            // Replaces the raw configured string stored above, so whenever the key exists the
            // caller gets the rebuilt path.
            loggingDirectory = dir.toString();
        } catch (MissingResourceException e) {
            // A missing key leaves the class-load default in place, and this class creates no
            // directory for it.
            System.out.println("STIP ERROR: Could not process resource file for loggingDirectory; using default value of "
                    + loggingDirectory);
        }

        return loggingDirectory;
    }

    /**
     * Key loggingFilename, default stip.log. It is returned on its own; this class never joins it
     * with the logging directory.
     */
    public static synchronized String getLoggingFilename() {
        if (loggingFilenameSet)
            return loggingFilename;
        loggingFilenameSet = true;
        try {
            loggingFilename = configuration.getString("loggingFilename");
        } catch (MissingResourceException e) {
            System.out.println("STIP ERROR: Could not process resource file for loggingFilename; using default value of "
                    + loggingFilename);
        }

        return loggingFilename;
    }

    /**
     * Key loggingLevel, default ERRORS. Any integer parses, so the result may fall outside ERRORS
     * through EVERYTHING.
     */
    public static synchronized int getLoggingLevel() {
        if (loggingLevelSet)
            return loggingLevel;
        loggingLevelSet = true;
        try {
            loggingLevel = Integer.parseInt(configuration.getString("loggingLevel"));
        } catch (MissingResourceException e) {
            System.out.println("STIP ERROR: Could not process resource file for loggingLevel; using default value of "
                    + loggingLevel);
        }

        return loggingLevel;
    }

    /**
     * Key logContent, default false.
     */
    public static synchronized boolean getLogContent() {
        if (logContentSet)
            return logContent;
        logContentSet = true;
        try {
            logContent = Boolean.parseBoolean(configuration.getString("logContent"));
        } catch (MissingResourceException e) {
            System.out.println("STIP ERROR: Could not process resource file for logContent; using default value of "
                    + logContent);
        }

        return logContent;
    }

    /**
     * Key caseSensitiveSearch, default false.
     */
    public static synchronized boolean getCaseSensitiveSearch() {
        if (caseSensitiveSearchSet)
            return caseSensitiveSearch;
        caseSensitiveSearchSet = true;
        try {
            caseSensitiveSearch = Boolean.parseBoolean(configuration.getString("caseSensitiveSearch"));
        } catch (MissingResourceException e) {
            System.out.println("STIP ERROR: Could not process resource file for caseSensitiveSearch; using default value of "
                    + caseSensitiveSearch);
        }

        return caseSensitiveSearch;
    }

    /**
     * Key ignoreWhitespaceSearch, default false.
     */
    public static synchronized boolean getIgnoreWhitespaceSearch() {
        if (ignoreWhitespaceSearchSet)
            return ignoreWhitespaceSearch;
        ignoreWhitespaceSearchSet = true;
        try {
            ignoreWhitespaceSearch = Boolean.parseBoolean(configuration.getString("ignoreWhitespaceSearch"));
        } catch (MissingResourceException e) {
            System.out.println("STIP ERROR: Could not process resource file for ignoreWhitespaceSearch; using default value of "
                    + ignoreWhitespaceSearch);
        }

        return ignoreWhitespaceSearch;
    }

    /**
     * Key memoryOptimized, default false.
     */
    public static synchronized boolean getMemoryOptimized() {
        if (memoryOptimizedSet)
            return memoryOptimized;
        memoryOptimizedSet = true;
        try {
            memoryOptimized = Boolean.parseBoolean(configuration.getString("memoryOptimized"));
        } catch (MissingResourceException e) {
            System.out.println("STIP ERROR: Could not process resource file for memoryOptimized; using default value of "
                    + memoryOptimized);
        }

        return memoryOptimized;
    }

    /**
     * Key schedulerPollingInterval, default 2000. Like every int getter here, it throws
     * NumberFormatException for text that is not a number, and the default stays cached
     * afterwards.
     */
    public static synchronized int getSchedulerPollingInterval() {
        if (schedulerPollingIntervalSet)
            return schedulerPollingInterval;
        schedulerPollingIntervalSet = true;
        try {
            schedulerPollingInterval = Integer.parseInt(configuration.getString("schedulerPollingInterval"));
        } catch (MissingResourceException e) {
            System.out.println("STIP ERROR: Could not process resource file for schedulerPollingInterval; using default value of "
                    + schedulerPollingInterval);
        }

        return schedulerPollingInterval;
    }

}
