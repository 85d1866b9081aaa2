/*
 * Rewrites parts of a replayed HTTP request (protocol, host, port, URI, method, headers, body) and
 * the response headers by passing each part through a Module chosen per operation. The modules are
 * built from the dynamic playback properties. init() must run first: it fills the modules table
 * keyed by operation name. init(STMRequest) then registers each request with every module and
 * feeds it the previous response's content, and the get* methods look up their key and fall back
 * to the recorded value when there is no module or the module returns null. Each public get*
 * returns its input unchanged when the global dynamic playback flag is off, and the request-side
 * ones also do so for "static" requests. completeExecution() drops the table and terminate()
 * closes the dynamic log.
 */
package com.syrerio.xtela.stm.stmp.dynamic;

import com.ibm.logging.TraceLogger;
import com.syrerio.xtela.availability.module.HttpHeader;
import com.syrerio.xtela.availability.module.Module;
import com.syrerio.xtela.availability.module.ModuleConfiguration;
import com.syrerio.xtela.availability.module.ModuleManager;
import com.syrerio.xtela.stm.stmp.transaction.STMAbstractTransaction;
import com.syrerio.xtela.stm.stmp.transaction.STMRequest;
import com.syrerio.xtela.stm.stmp.transaction.STMResponse;
import com.syrerio.xtela.stm.stmp.util.STMLogger;
import com.syrerio.xtela.stm.stmp.util.STMProperties;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.Vector;

/**
 * One instance serves one transaction; its trace logger is obtained for that transaction's task
 * ID, and the previous-response lookups in init(STMRequest) go through that same transaction.
 */
public class DynamicModule {
    private static final String CLASS_NAME = "DynamicModule";

    /**
     * The index into this array is the operation key. The get* methods address entries by position
     * (0 protocol, 1 host, 2 port, 3 uri, 4 requestMethod, 5 requestHeaders, 6 requestContent) or,
     * for the response headers, by name, so reordering the array changes which module handles
     * which part of the request.
     */
    private static final String[] allowedOperations = {"protocol", "host", "port", "uri", "requestMethod",
                                                        "requestHeaders", "requestContent", "responseHeaders"};
    /**
     * Maps operation name to Module, for example "host" to the module that rewrites the host. It
     * is null until init() runs and again after completeExecution(). It only holds operations that
     * had a non-empty pattern list and whose module was acquired.
     */
    private Hashtable modules;
    /**
     * Created only when dynamic playback is enabled at construction, otherwise null; init()
     * rechecks the flag before reading it.
     */
    private DynamicProperties dynamicProperties;
    private STMAbstractTransaction transaction;
    private TraceLogger trcLogger;
    /**
     * Null when playback was disabled at construction; log() and terminate() test for null, so
     * they become no-ops in that case.
     */
    private DynamicLogger dynamicLogger;

    public DynamicModule(STMAbstractTransaction theTransaction) {
        transaction           = theTransaction;
        trcLogger             = STMLogger.getLogger(transaction.getTaskID());

        // The flag is read at construction and again at the start of every public method, so both
        // helpers exist only for objects built while playback was on.
        if (STMProperties.getDynamicPlaybackEnabled()) {
            dynamicLogger = new DynamicLogger(transaction);
            dynamicProperties = new DynamicProperties(trcLogger);
        } else {
            if(trcLogger.isLogging)
                trcLogger.text(65536L, CLASS_NAME, "constructor",
                               "Dynamic playback is disabled; object will not support dynamic operations");
        }

        if(trcLogger.isLogging)
            trcLogger.text(2048L, CLASS_NAME, "constructor",
                           "Object created");
    }

    /**
     * Creates one Module (or module chain) per allowed operation from the dynamic playback
     * property specification. Operations without patterns get no module.
     */
    public final void init() {
        if(trcLogger.isLogging)
            trcLogger.entry(128L, CLASS_NAME, "init");

        // The table is created before the enabled check, so after init() it is empty rather than
        // null even when playback is off.
        modules = new Hashtable();

        if(trcLogger.isLogging)
            trcLogger.text(1024L, CLASS_NAME, "init",
               "Creating global dynamic module from property specification");

        if (!STMProperties.getDynamicPlaybackEnabled()) {
            if(trcLogger.isLogging)
            trcLogger.text(16L, CLASS_NAME, "init",
               "Dynamic playback property not enabled; dynamic playback module not created");

            return;
        }

        String moduleClass = dynamicProperties.getModuleClass();
        String moduleType = dynamicProperties.getModuleType();

        String modName = null;

        if(trcLogger.isLogging)
            trcLogger.text(1024L, CLASS_NAME, "init",
                           "Retrieved dynamic playback module initialization parameters:\n" +
                           "Class Name => " + moduleClass + "\n" +
                           "Module type => " + moduleType);

        // A missing module type is caught by the guard further down.
        if ("python".equalsIgnoreCase(moduleType)) {
            // here we obtain the name of the python module
            modName = dynamicProperties.getModuleName();

            // A missing name is only traced here; createModule and createModuleChain read the
            // module name from dynamicProperties again when they set the "module" property.
            if (modName == null) {
                if(trcLogger.isLogging)
                    trcLogger.text(512L, CLASS_NAME, "init",
                               "No module name provided for python module");
            } else {
                if(trcLogger.isLogging)
                    trcLogger.text(1024L, CLASS_NAME, "init",
                               "Setting module name => " + modName + " for python module");
            }
        }

        // Verify that the pre-requisite set of properties is set
        if (moduleClass != null && moduleType != null) {
            // Visits all eight operations in array order and looks up the property key formed from
            // the name plus "$Patterns", for example "uri$Patterns".
            for(int i = 0; i < allowedOperations.length; ++i) {
                Module module = null;
                Vector appendVect = null;

                // Verify that the pre-requisite "patterns" property is also set correspondingly
                try {
                    // Each vector element is a String[] handed to setRegexpProperty: search,
                    // replace, search group, replace group. A lookup that throws is handled like
                    // an empty list, and either way the operation gets no module.
                    appendVect = dynamicProperties.getModulePatterns(allowedOperations[i] + "$Patterns");
                    if(appendVect.isEmpty()) {
                        if(trcLogger.isLogging)
                            trcLogger.text(1024L, CLASS_NAME, "init",
                                "Dynamic module patterns list is empty; dynamic playback module not created for operation => " + allowedOperations[i]);
                        continue;
                    }
                } catch (Exception e) {
                    if(trcLogger.isLogging)
                        trcLogger.text(1024L, CLASS_NAME, "init",
                            "Dynamic module patterns not specified; dynamic playback module not created for operation => " + allowedOperations[i]);
                    continue;
                }

                // One pattern entry gives a single module. Several entries give a chain with one
                // child per entry and one short-circuit string per entry; for example, three
                // entries give children moduleInstance#0 to #2 and a request for three
                // short-circuit strings.
                if (appendVect.size() == 1) {
                    module = createModule(appendVect, moduleClass, moduleType, modName);
                } else {
                    String[] scStrings = dynamicProperties.getShortCircuitProperties(allowedOperations[i],
                                                                      appendVect.size());
                    module = createModuleChain(appendVect, scStrings, moduleClass, moduleType, modName);
                }

                // createModule and createModuleChain return null when acquisition failed or no
                // chain class was found; the operation then keeps its recorded value.
                if (module != null)
                    modules.put(allowedOperations[i], module);
            }

            if(trcLogger.isLogging)
                trcLogger.exit(256L, CLASS_NAME, "init");
        } else {
            if(trcLogger.isLogging)
                trcLogger.text(512L, CLASS_NAME, "init",
                    "ERROR: Dynamic playback properties not set; dynamic playback module not created");
        }
    }

    // Registers the given request with all the underlying modules
    public final void init(STMRequest req) throws Exception {
        // Relies on init() having filled modules; with playback on and init() not yet called,
        // modules is still null.
        if (!STMProperties.getDynamicPlaybackEnabled())
            return;

        // Check to see if the request type is "static" - in which case, nothing is registered
        if(req.getRequestType().equalsIgnoreCase("static")) {
            if(trcLogger.isLogging)
                trcLogger.text(1024L, CLASS_NAME, "init",
                           "Static request type; dynamic module not initailized");

            return;
        }

        if(trcLogger.isLogging)
            trcLogger.text(1024L, CLASS_NAME, "init",
                           "Retrieved index of this transaction = > " +
                           req.getSubTransaction().getTransactionIndex());

        // Register the request with all the underlying modules
        Enumeration elements = modules.elements();
        // Each module first registers the request and then receives the body of the previous
        // response, so modules can pull values from the last reply before any get* call rewrites
        // this request.
        while(elements.hasMoreElements()) {
            Module m = (Module) elements.nextElement();

            m.process("registerRequest", req);

            // Load the content from the previous transaction
            m.processResponseContent(transaction.getPreviousResponse(req).getContent());

            if(trcLogger.isLogging)
                trcLogger.text(1024L, CLASS_NAME, "init",
                           "Retrieved content from previous transaction");
        }
    }

    public final URL getURL(STMRequest req, URL url) throws Exception {
        if(trcLogger.isLogging)
            trcLogger.entry(128L, CLASS_NAME, "getURL");

        if (!STMProperties.getDynamicPlaybackEnabled())
            return url;

        // Check to see if the request type is "static" - in which case, return the original url
        if(req.getRequestType().equalsIgnoreCase("static")) {
            if(trcLogger.isLogging)
                trcLogger.text(1024L, CLASS_NAME, "getURL",
                               "Static request type; returning original URL");
            return url;
        }

        if(trcLogger.isLogging)
            trcLogger.text(1024L, CLASS_NAME, "getURL",
                           "Retrieved index of this transaction = > " +
                           req.getSubTransaction().getTransactionIndex());

        // Process protocol
        String protocol = null;
        // Protocol is handled before host on purpose. The referer written here still uses the old
        // host, and the host step below rewrites the referer with the protocol already stored in
        // req.
        if (modules.containsKey(DynamicModule.allowedOperations[0])) {
            protocol = ((Module)modules.get(DynamicModule.allowedOperations[0])).processProtocol(req.getProtocol());
        }

        // Default protocol is the protocol specified in the request
        if (protocol == null) {
            protocol = req.getProtocol();
        } else {
            // update the referer with what will in this instance be the new protocol://host
            req.updateRequestHeader("referer",
                                    protocol + "://" + req.getHost());
        }
        req.setProtocol(protocol);

        // Process host
        String hostname = null;
        if (modules.containsKey(DynamicModule.allowedOperations[1])) {
            hostname = ((Module)modules.get(DynamicModule.allowedOperations[1])).processHost(req.getHost());
        }

        // Default hostname is the host specifed in the request
        if (hostname == null) {
            hostname = req.getHost();
        } else {
            req.updateRequestHeader("host", hostname);
            req.updateRequestHeader("referer",
                                    req.getProtocol() + "://" + hostname);
        }
        req.setHost(hostname);

        // Process port
        String port = null;
        if (modules.containsKey(DynamicModule.allowedOperations[2])) {
            port = ((Module)modules.get(DynamicModule.allowedOperations[2])).processPort(req.getPort());
        }

        // Default port number is whatever was specifed in the request
        if (port == null) {
            port = req.getPort();
        }
        req.setPort(port);

        // Process URI
        String uri = null;
        if (modules.containsKey(DynamicModule.allowedOperations[3])) {
            uri = ((Module)modules.get(DynamicModule.allowedOperations[3])).processRequestUri(req.getURI());
        }

        // Default URI is whatever was specifed in the request object
        if (uri == null) {
            uri = req.getURI();
        }
        req.setURI(uri);

        String returnUrl = null;
        // The port segment appears only when the final port is non-null; a port module that
        // returns null falls back to the request's own port.
        if (port != null) {
            returnUrl = protocol + "://" + hostname + ":" + port + uri;
        } else {
            returnUrl = protocol + "://" + hostname + uri;
        }

        if(trcLogger.isLogging) {
            trcLogger.text(1024L, CLASS_NAME, "getURL",
                           "Returning runtime URL:\n" +
                           "Original URL => " + url + "\n" +
                           "Dynamic URL  => " + returnUrl);
        }

        // Writes the same before-and-after URLs to the dynamic playback log as well as to the
        // trace, so the rewrite can be checked per request index.
        log("\nReturning runtime URL for request#" +
                       req.getSubTransaction().getTransactionIndex() + ":\n" +
                       "Original URL => " + url + "\n" +
                       "Dynamic URL  => " + returnUrl);

        if(trcLogger.isLogging)
            trcLogger.exit(256L, CLASS_NAME, "getURL");

        // The string is parsed here, so a malformed combination of module outputs surfaces as an
        // exception to the caller.
        return new URL(returnUrl);
    }

    public String getRequestMethod(STMRequest req, String method) {
        if(trcLogger.isLogging)
            trcLogger.entry(128L, CLASS_NAME, "getRequestMethod");

        if (!STMProperties.getDynamicPlaybackEnabled())
            return method;

        // Check to see if the request type is "static" - in which case, return the original request method
        if(req.getRequestType().equalsIgnoreCase("static")) {
            if(trcLogger.isLogging)
                trcLogger.text(1024L, CLASS_NAME, "getRequestMethod",
                               "Static request type; returning original request method");
            return method;
        }

        String requestMethod = null;
        if (modules.containsKey(DynamicModule.allowedOperations[4])) {
            // The module is given an empty string, not the recorded method; its return value is
            // the new method, and null keeps the original.
            requestMethod = ((Module)modules.get(DynamicModule.allowedOperations[4])).processRequestLine("");
        }

        // Default request method is whatever was specifed in the request
        if (requestMethod == null) {
            requestMethod = method;
        }

        if(trcLogger.isLogging)
            trcLogger.exit(256L, CLASS_NAME, "getRequestMethod");

        return requestMethod;
    }

    /**
     * Returns the original Vector object when nothing changes. When the module returns an array,
     * it returns a new Vector holding that array's elements, which replace the whole header list.
     */
    public Vector getRequestHeaders(STMRequest req, Vector headers) {
        if(trcLogger.isLogging)
            trcLogger.entry(128L, CLASS_NAME, "getRequestHeaders");

        if (!STMProperties.getDynamicPlaybackEnabled())
            return headers;

        // Check to see if the request type is "static" - in which case, return the original request headers
        if(req.getRequestType().equalsIgnoreCase("static")) {
            if(trcLogger.isLogging)
                trcLogger.text(1024L, CLASS_NAME, "getRequestHeaders",
                               "Static request type; returning original request headers");

            return headers;
        }

        // Process headers
        HttpHeader[] newHeaders = null;
        Vector returnHeaders = new Vector();
        if (modules.containsKey(DynamicModule.allowedOperations[5])) {
            // Convert the headers vector to HttpHeader[]
            Enumeration elements = headers.elements();
            // The array is sized from headers.size(), and every element must be an HttpHeader or
            // the cast fails with ClassCastException.
            HttpHeader[] tempHeaders = new HttpHeader[headers.size()];
            int index = 0;
            while(elements.hasMoreElements()) {
                HttpHeader h = (HttpHeader) elements.nextElement();
                tempHeaders[index++] = h;
            }

            newHeaders = ((Module)modules.get(DynamicModule.allowedOperations[5])).processRequestHeaders(tempHeaders);
        }

        if (newHeaders != null) {
            for(int i = 0; i < newHeaders.length; ++i) {
                returnHeaders.addElement(newHeaders[i]);
            }
        } else {
            returnHeaders = headers;
        }

        if(trcLogger.isLogging)
            trcLogger.exit(256L, CLASS_NAME, "getRequestHeaders");

        return returnHeaders;
    }

    /**
     * Returns the same StringBuffer when no module applies or the module returns null, and a new
     * StringBuffer otherwise, so callers must use the returned object.
     */
    public StringBuffer getRequestContent(STMRequest req, StringBuffer content) {
        if(trcLogger.isLogging)
            trcLogger.entry(128L, CLASS_NAME, "getRequestContent");

        if (!STMProperties.getDynamicPlaybackEnabled())
            return content;

        // Check to see if the request type is "static" - in which case, return the original request content
        if(req.getRequestType().equalsIgnoreCase("static")) {
            if(trcLogger.isLogging)
                trcLogger.text(1024L, CLASS_NAME, "getRequestContent",
                               "Static request type; returning original request content");

            return content;
        }

        String newContent = null;

        if (modules.containsKey(DynamicModule.allowedOperations[6])) {
            // The module works on a String copy of the buffer; the caller's buffer itself is never
            // modified.
            newContent = ((Module)modules.get(DynamicModule.allowedOperations[6])).processRequestContent(content.toString());
        }

        // Default content is whatever the application requested
        if (newContent == null) {
            if(trcLogger.isLogging)
                trcLogger.exit(256L, CLASS_NAME, "getRequestContent");

            return content;
        }

        if(trcLogger.isLogging)
            trcLogger.exit(256L, CLASS_NAME, "getRequestContent");

        return new StringBuffer(newContent);
    }

    /**
     * Unlike the request-side getters, this has no static-request check, and it looks its module
     * up by the literal name "responseHeaders" rather than by index into allowedOperations.
     */
    public Vector getResponseHeaders(STMResponse res) {
        if(trcLogger.isLogging)
            trcLogger.entry(128L, CLASS_NAME, "getResponseHeaders");

        if (!STMProperties.getDynamicPlaybackEnabled())
            return res.getResponseHeaders();

        // If the response headers are to be processed, update the
        // headers with the headers generated from the module.
        if (!modules.containsKey("responseHeaders"))
            return res.getResponseHeaders();

        HttpHeader[] newHeaders = null;
        Vector returnHeaders = new Vector();

        // Convert the headers vector to HttpHeader[]
        Vector resHeaders = res.getResponseHeaders();
        Enumeration elements = resHeaders.elements();
        HttpHeader[] tempHeaders = new HttpHeader[resHeaders.size()];
        int index = 0;
        while(elements.hasMoreElements()) {
            HttpHeader h = (HttpHeader) elements.nextElement();
            tempHeaders[index++] = h;
        }

        // Whatever the module returns replaces the full response header list; the converted input
        // array is in the order the response Vector held them.
        newHeaders = ((Module)modules.get("responseHeaders")).processResponseHeaders(tempHeaders);

        for(int i = 0; i < newHeaders.length; ++i) {
            returnHeaders.addElement(newHeaders[i]);
        }

        if(trcLogger.isLogging)
            trcLogger.exit(256L, CLASS_NAME, "getResponseHeaders");

        return returnHeaders;
    }

    /**
     * Quietly ignored when playback was disabled at construction, because no dynamic logger exists
     * then.
     */
    public void log(String message) {
        if(dynamicLogger != null)
            dynamicLogger.log(message);
    }

    /**
     * After this, init() must run again before the modules are used; the dynamic log stays open
     * until terminate().
     */
    public void completeExecution() {
        // Release underlying resources
        modules = null;
    }

    public void terminate() {
        if(dynamicLogger != null)
            dynamicLogger.closeLog();
    }

    /**
     * Builds one configuration named "moduleInstance" from the first pattern entry, the shared
     * class and the type. It wires in logging events, acquires the module through a new
     * ModuleManager and subscribes the dynamic logger. If acquisition throws, it traces the error
     * and returns null.
     */
    private Module createModule(Vector appendVect, String moduleClass, String moduleType, String modName) {
        if(trcLogger.isLogging)
            trcLogger.entry(128L, CLASS_NAME, "createModule");

        String modInstance = "moduleInstance";
        Module module = null;
        ModuleManager modMgr = new ModuleManager();

        ModuleConfiguration modConf = new ModuleConfiguration(modInstance, moduleClass, moduleType);
        // Only the first element is read, which matches the caller sending a one-element vector
        // here.
        setRegexpProperty(modConf, (String[])appendVect.firstElement());

        // set up logging events for this module
        dynamicLogger.setLoggingEvents(modConf);

        if (moduleType.equalsIgnoreCase("python")) {
            String mod = dynamicProperties.getModuleName();

            if(trcLogger.isLogging)
                trcLogger.text(1024L, CLASS_NAME, "createModule",
                               "Setting module name => " + mod + " for python module");

            modConf.setProperty("module", mod);
        }

        if(trcLogger.isLogging)
            trcLogger.text(1024L, CLASS_NAME, "createModule",
                           "Module Instance => " + modInstance + "\n" +
                           "Module Class => " + moduleClass + "\n" +
                           "Module Type => " + moduleType);


        try {
            module = modMgr.acquireModule(modConf);
            if(trcLogger.isLogging)
                trcLogger.text(512L, CLASS_NAME, "createModule",
                               "Subscribing dynamic logger as listener to events for module");

            // Subscribing runs only after a successful acquire. If subscribe itself throws, the
            // catch traces the error but the already acquired module is still returned.
            dynamicLogger.subscribe(module);
        } catch (Exception e) {
            if(trcLogger.isLogging) {
                trcLogger.text(512L, CLASS_NAME, "createModule",
               "ERROR: Dynamic playback properties not set; dynamic playback module not created");
                trcLogger.exception(512L, CLASS_NAME,
                                    "createModule", e);
            }
        }

        if(trcLogger.isLogging)
            trcLogger.exit(256L, CLASS_NAME, "createModule");

        return module;
    }

    /**
     * Builds a parent "chain" configuration plus one child configuration per pattern entry, each
     * child created with the parent as its first constructor argument. Only the parent is passed
     * to acquireModule. It returns null when neither chain class can be found or acquisition
     * fails.
     */
    private Module createModuleChain(Vector appendVect, String[] shortCircuitString,
                                    String moduleClass, String moduleType, String modName) {
        if(trcLogger.isLogging)
            trcLogger.entry(128L, CLASS_NAME, "createModuleChain");

        Module module = null;
        ModuleManager modMgr = new ModuleManager();

        String className = null;
        String modInstance = null;
        ModuleConfiguration modChainProp = null;

        // Prefer the short-circuit chain class; fall back to the generic chain class
        try {
            // A MissingResourceException leaves className null, which selects the generic chain
            // class below; if this returns null without throwing, the fallback also replaces the
            // configuration built here.
            className = dynamicProperties.getShortCircuitModuleChainClass();
            modInstance = "shortCircuitChainModule";
            modChainProp = new ModuleConfiguration(modInstance, className, "chain");
        } catch (MissingResourceException mre) {
        }

        if (className == null) {
            try {
                className = dynamicProperties.getModuleChainClass();
                modInstance = "genericChainModule";
                modChainProp = new ModuleConfiguration(modInstance, className, "chain");
            } catch (MissingResourceException mre) {
                if(trcLogger.isLogging) {
                    trcLogger.text(512L, CLASS_NAME, "createModuleChain",
                       "ERROR: Module not specified; dynamic playback module not created");
                    trcLogger.exception(512L, CLASS_NAME,
                                        "createModuleChain", mre);
                }
                // Returns null here because module has not been assigned yet, so init() skips the
                // operation.
                return module;
            }
        }

        if(trcLogger.isLogging)
            trcLogger.text(1024L, CLASS_NAME, "createModuleChain",
                           "Module chain configuration created\n" +
                           "Module Instance => " + modInstance + "\n" +
                           "Module Class => " + className + "\n" +
                           "Module Type => chain");

        // set up logging events for this module chain
        dynamicLogger.setLoggingEvents(modChainProp);

        for (int i = 0; i < appendVect.size(); ++i) {
            String modTagName = "moduleInstance#" + i;
            ModuleConfiguration moduleProperty = new ModuleConfiguration(modChainProp, modTagName, moduleClass, moduleType);
            setRegexpProperty(moduleProperty, (String[])appendVect.elementAt(i));

            // set up logging events for this module
            dynamicLogger.setLoggingEvents(moduleProperty);

            // Only a short-circuit chain gets per-child shortCircuit values. shortCircuitString
            // must hold at least appendVect.size() entries, which init() requests by passing that
            // size.
            if (modInstance.equalsIgnoreCase("shortCircuitChainModule")) {
                moduleProperty.setProperty("shortCircuit", shortCircuitString[i]);
                if(trcLogger.isLogging)
                    trcLogger.text(1024L, CLASS_NAME, "createModuleChain",
                             "Setting shortCircuit property to " + shortCircuitString[i] + " for module# " + i);
            }

            if (moduleType.equalsIgnoreCase("python")) {
                String mod = dynamicProperties.getModuleName();
                if(trcLogger.isLogging)
                    trcLogger.text(1024L, CLASS_NAME, "createModuleChain",
                                   "Setting module name => " + mod + " for python module");

                moduleProperty.setProperty("module", mod);
            }

            if(trcLogger.isLogging)
                trcLogger.text(1024L, CLASS_NAME, "createModuleChain",
                               "Module Instance => " + modTagName + "\n" +
                               "Module Class => " + moduleClass + "\n" +
                               "Module Type => " + moduleType);
        }

        try {
            // Failure is caught below and turned into a null result, so one bad chain does not
            // stop init() from building the other operations.
            module = modMgr.acquireModule(modChainProp);
            if(trcLogger.isLogging)
                trcLogger.text(512L, CLASS_NAME, "createModuleChain",
                               "Subscribing dynamic logger as listener to events for module chain");

            dynamicLogger.subscribe(module);
        } catch (Exception e) {
            if(trcLogger.isLogging) {
                trcLogger.text(512L, CLASS_NAME, "createModuleChain",
               "ERROR: Dynamic playback properties not set; dynamic playback module not created");
                trcLogger.exception(512L, CLASS_NAME,
                                    "createModuleChain", e);
            }
        }

        if(trcLogger.isLogging)
            trcLogger.exit(256L, CLASS_NAME, "createModuleChain");

        return module;
    }

    /**
     * Requires an array of at least four elements. Search and replace must both be non-null,
     * otherwise nothing is set and an error is traced. The two groups are optional; for example,
     * {search, replace, "1", null} sets regexpSearch, regexpReplace and searchGroup but no
     * replaceGroup.
     */
    private void setRegexpProperty(ModuleConfiguration modProp, String[] patterns) {
        if(trcLogger.isLogging)
            trcLogger.entry(128L, CLASS_NAME, "setRegexpProperty");

        if (patterns[0] != null && patterns[1] != null) {
            modProp.setProperty("regexpSearch", patterns[0]);
            modProp.setProperty("regexpReplace", patterns[1]);
            if(trcLogger.isLogging) {
                trcLogger.text(1024L, CLASS_NAME, "setRegexpProperty",
                        "Search pattern property set for composite search&replace capability\n" +
                        "regexpSearch => " + patterns[0] + "\n" +
                        "regexpReplace => " + patterns[1]);
            }

            if (patterns[2] != null) {
                modProp.setProperty("searchGroup", patterns[2]);
                if(trcLogger.isLogging)
                    trcLogger.text(1024L, CLASS_NAME, "setRegexpProperty",
                               "Search group property set for composite search&replace capability; " +
                               "searchGroup => " + patterns[2]);
            }

            if (patterns[3] != null) {
                modProp.setProperty("replaceGroup", patterns[3]);
                if(trcLogger.isLogging)
                    trcLogger.text(1024L, CLASS_NAME, "setRegexpProperty",
                               "Replace group property set for composite search&replace capability; " +
                               "replaceGroup => " + patterns[3]);
            }
        } else {
            if(trcLogger.isLogging)
                trcLogger.text(512L, CLASS_NAME, "setRegexpProperty",
                               "ERROR: Qualified search/replace pattern description incorrect");
        }

        if(trcLogger.isLogging)
            trcLogger.exit(256L, CLASS_NAME, "setRegexpProperty");
    }
}
