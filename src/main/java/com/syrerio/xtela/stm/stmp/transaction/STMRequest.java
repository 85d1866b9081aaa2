/*
 * Holds and sends one HTTP request of a transaction being played back. Its settings come from
 * command-line style arguments, or from setters that clone uses. The init method that takes a
 * sub-transaction then binds the request to its transaction, dynamic module and redirect setting,
 * and marks it static or dynamic. execute lets the dynamic module rewrite the method, headers and
 * URL, and feeds the previous response's cookies into the shared cookie jar. It then opens the
 * connection and hands it to the sub-transaction's response to send and read. The tcdModified flag
 * is static, so it is shared by every instance.
 */
package com.syrerio.xtela.stm.stmp.transaction;

import com.ibm.logging.TraceLogger;
import com.syrerio.xtela.availability.module.HttpHeader;
import com.syrerio.xtela.availability.module.Module;
import com.syrerio.xtela.availability.net.HttpURLConnectionHelper;
import com.syrerio.xtela.core.util.BASE64Decoder;
import com.syrerio.xtela.stm.stmp.controller.TaskExecuteException;
import com.syrerio.xtela.stm.stmp.dynamic.DynamicModule;
import com.syrerio.xtela.stm.stmp.util.STMLogger;
import com.syrerio.xtela.stm.stmp.util.STMProperties;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class STMRequest implements Cloneable {
    private static final String CLASS_NAME = "STMRequest";

    /**
     * Static, so one setTcdModified call changes how init treats every request built afterwards,
     * not just the one it was called on.
     */
    private static boolean tcdModified = false;

    private STMSubTransaction subTransaction;
    private String cookieHeader;
    private DynamicModule dynamicModule;
    /**
     * The static URL captured by init. Each execute derives the URL sent from this value, so
     * dynamic rewrites do not build on one another.
     */
    private URL originalUrl;
    private String protocol;
    private String host;
    private String port;
    private String uri;
    /**
     * The URL actually connected to. It is set by the -u argument or setURL, and execute replaces
     * it with the dynamic module's result.
     */
    private URL url;
    private String authorizedUser;
    private String authorizedPassword;
    private Vector requestHeaders;
    private String requestMethod;
    private StringBuffer postContent;

    /**
     * Only ever set to "static" or "dynamic" here: init picks it from dynamic playback and
     * transaction index, and clone copies it.
     */
    private String requestType = "static";
    /**
     * Within this class it is only printed by toString and copied by clone; nothing here sends it.
     */
    private String protocolVersion = "HTTP/1.0";

    private Module module;

    private TraceLogger trcLogger = null;

    private HttpURLConnection webConnection = null;
    /**
     * Copied from the transaction by the sub-transaction constructor and by init. An instance
     * built with the logger-only constructor keeps the default false until init runs.
     */
    private boolean followRedirects;

    /**
     * Used by clone. It leaves the sub-transaction, dynamic module and original URL unset, so init
     * with a sub-transaction must run before execute.
     */
    public STMRequest(TraceLogger trcLogger) {
        this.trcLogger = trcLogger;
        if (trcLogger.isLogging) {
            trcLogger.text(2048L, CLASS_NAME, "constructor", "Object created");
        }

        requestHeaders = new Vector();
        postContent = new StringBuffer();
    }
    
    public STMRequest(STMSubTransaction subTransaction) {
        this.subTransaction = subTransaction;
        // The logger is looked up by the sub-transaction's task ID, so the trace output of every
        // request in a task goes to one logger.
        trcLogger = STMLogger.getLogger(subTransaction.getTaskID());

        if (trcLogger.isLogging) {
            trcLogger.text(2048L, CLASS_NAME, "constructor", "Object created");
        }

        followRedirects = (subTransaction.getTransaction()).getFollowRedirects();        

        requestHeaders = new Vector();
        postContent = new StringBuffer();
    }        

    //Method init called during initialization
    public void init(STMSubTransaction st) throws SubTransactionInitException {
        final String METHOD_NAME = "init";

        if (trcLogger.isLogging) {
            trcLogger.entry(128L, CLASS_NAME, METHOD_NAME);
        }
        subTransaction = st;

        followRedirects = (subTransaction.getTransaction()).getFollowRedirects();
        dynamicModule = (subTransaction.getTransaction()).getDynamicModule();

        //Static URL must be present
        if (url == null) {
            if (trcLogger.isLogging) {
                trcLogger.text(512L, CLASS_NAME, METHOD_NAME, "Static URL not specified in TCD");
            }
            // The monitor is flagged before throwing, so a missing URL is recorded even when the
            // caller only sees the exception.
            subTransaction.getMonitor().setUrlProperty(true);
            throw new SubTransactionInitException("Fatal error - Static URL not specified in TCD");
        }
        originalUrl = url;

        //A user modified TCD keeps its already initialized dynamic capability
        if (tcdModified == true) {
            if (trcLogger.isLogging) {
                trcLogger.text(1024L, CLASS_NAME, METHOD_NAME, "TCD is user modified; dynamic capability already initialized");
            }
        }
        else if (STMProperties.getDynamicPlaybackEnabled() == true) {
            // Index 0 stays static because the first request has no earlier response for the
            // dynamic module to work from; for example, index 2 becomes "dynamic".
            if (subTransaction.getTransactionIndex() == 0) {
                requestType = "static";
                if (trcLogger.isLogging) {
                    trcLogger.text(1024L, CLASS_NAME, METHOD_NAME, "Dynamic playback enabled");
                    trcLogger.text(1024L, CLASS_NAME, METHOD_NAME, "First request of transaction set to => " +
                                   requestType);
                }
                dynamicModule.log("First request of transaction set to => " + requestType);                
            }
            else {
                if (trcLogger.isLogging) {                
                    trcLogger.text(1024L, CLASS_NAME, METHOD_NAME, "Dynamic playback enabled");
                }

                requestType = "dynamic";
                if (trcLogger.isLogging) {
                    trcLogger.text(1024L, CLASS_NAME, METHOD_NAME, "Setting request type to => " +
                                   requestType);
                }
                dynamicModule.log("Setting request type to => " + requestType + " for request# " + subTransaction.getTransactionIndex());
            }
        }
        else {
            if (trcLogger.isLogging) {
                trcLogger.text(1024L, CLASS_NAME, METHOD_NAME, "Dynamic playback not enabled; " +
                               "Request# " + subTransaction.getTransactionIndex() + " will remain \"static\"");
            }
        }

        if (trcLogger.isLogging) {
            trcLogger.exit(256L, CLASS_NAME, METHOD_NAME);
        }
    }

    //Parses the request parameters from the argument list
    public void init(String reqArgs[]) throws MalformedURLException {
        final String METHOD_NAME = "init";

        if (trcLogger.isLogging) {
            trcLogger.text(1024L, CLASS_NAME, METHOD_NAME, "Initializing response parameters");
        }
        for (int i = 0; i < reqArgs.length; i++) {
            if (reqArgs[i].equals("-u")) {
                url = new URL(reqArgs[++i]);
                // The parts a dynamic URL is rebuilt from, as an XML request holds them
                protocol = url.getProtocol();
                host = url.getHost();
                port = (url.getPort() == -1) ? null : String.valueOf(url.getPort());
                uri = url.getFile();
            }

            else if (reqArgs[i].equals("-un")) {
                authorizedUser = reqArgs[++i];
            }

            else if (reqArgs[i].equals("-pw")) {
                authorizedPassword = reqArgs[++i];
            }

            else if (reqArgs[i].equals("-rm")) {
                requestMethod = reqArgs[++i];
            }

            else if (reqArgs[i].equals("-hd")) {
                // Builds a fresh list and assigns it at the end, so a later -hd replaces the
                // headers of an earlier one instead of adding to them.
                Vector hdrs = new Vector();
                String key = null;
                String value = null;
                String token = reqArgs[++i];

                //strip leading quote
                boolean quoted = token.startsWith("\"");
                if (quoted) {
                    token = token.substring(1, token.length());
                }

                //For a quoted value, the string (this or a next one) that ends with a double quote marks the end of the header string.
                while (quoted && !token.endsWith("\"") && i + 1 < reqArgs.length) {
                    token = token + " " + reqArgs[++i];
                }
                // Runs even for an unquoted token, so a trailing quote is always dropped.
                if (token.endsWith("\"")) {
                    token = token.substring(0, token.length() - 1);
                }

                //Prepare header
                while (token != null && token.length() > 0) {
                    //check for presence of "\n"
                    int index = token.indexOf("\\n");
                    if (index > -1) {
                        String keyValuePair = token.substring(0, index);

                        //Validate that keyValuePair includes ":"
                        StringTokenizer keyValue = new StringTokenizer(keyValuePair, ":", false);
                        // Exactly two colon-separated tokens are required. "Port:8080" is kept,
                        // but "Host:h:80" gives three tokens and is dropped. The value is not
                        // trimmed, so "Accept: text/html" keeps the leading space.
                        if (keyValue.countTokens() == 2) {
                            key = keyValue.nextToken();
                            value = keyValue.nextToken();
                            hdrs.addElement(new HttpHeader(key, value));
                        }

                        if (trcLogger.isLogging) {
                            trcLogger.text(65536L, CLASS_NAME, "createComponent",
                                           "key: " + key + " value: " + value);
                        }

                        //cut the string after "\n"
                        token = token.substring(index + 2); //plus "\n".length
                    }
                    else {
                        //Process last key/value
                        StringTokenizer keyValue = new StringTokenizer(token, ":", false);
                        if (keyValue.countTokens() == 2) {
                            key = keyValue.nextToken();
                            value = keyValue.nextToken();
                            hdrs.addElement(new HttpHeader(key, value));
                        }

                        if (trcLogger.isLogging) {
                            trcLogger.text(65536L, CLASS_NAME, "createComponent",
                                           "key: " + key + " value: " + value);
                        }

                        break;
                    }
                }
                requestHeaders = hdrs;
            }

            else if (reqArgs[i].equals("-cn")) {
                // Uses the same quote joining as -hd, but appends straight to postContent with no
                // "&". Repeated -cn arguments are therefore concatenated as they are.
                String token = reqArgs[++i];
                //strip leading quote
                boolean quoted = token.startsWith("\"");
                if (quoted) {
                    token = token.substring(1, token.length());
                }

                //For a quoted value, the string (this or a next one) that ends with a double quote marks the end of the string.
                while (quoted && !token.endsWith("\"") && i + 1 < reqArgs.length) {
                    token = token + " " + reqArgs[++i];
                }
                if (token.endsWith("\"")) {
                    token = token.substring(0, token.length() - 1);
                }
                postContent.append(token);

                if (trcLogger.isLogging) {
                    trcLogger.text(65536L, CLASS_NAME, "createComponent",
                                   "Content: " + postContent.toString());
                }
            }
        }

    }
    
    /**
     * Each dynamic step below is wrapped on its own. If a step fails, it is logged and the field
     * keeps its previous value; for the URL, the static URL is restored. Only the connection phase
     * can end the call with an exception.
     */
    public void execute() throws TaskExecuteException, SubTransactionExecuteException, HttpConnectionException {
        final String METHOD_NAME = "execute";

        if (trcLogger.isLogging) {
            trcLogger.entry(128L, CLASS_NAME, METHOD_NAME);
        }

        try {
            // Init comes first so that the module is prepared for this request before the method,
            // header and URL calls that follow.
            dynamicModule.init(this);
        }
        catch (Exception e) {
            if (trcLogger.isLogging) {
                trcLogger.text(512L, CLASS_NAME, METHOD_NAME, "Error encountered initializing dynamic module");
                trcLogger.exception(512L, CLASS_NAME, METHOD_NAME, e);
            }
        }

        try {
            requestMethod = dynamicModule.getRequestMethod(this, requestMethod);
        }
        catch (Exception e) {
            if (trcLogger.isLogging) {
                trcLogger.text(512L, CLASS_NAME, METHOD_NAME, "Error encountered generating dynamic request method");
                trcLogger.exception(512L, CLASS_NAME, METHOD_NAME, e);
            }
        }

        try {
            // The first request has no previous response. Later ones load the previous response's
            // cookies into the transaction's jar against this request's current URL, before the
            // URL is recomputed below.
            if (subTransaction.getTransactionIndex() > 0) {
                STMAbstractTransaction transaction = subTransaction.getTransaction();
                ResponseContent prevResponseContent = (transaction.getPreviousResponse(this)).getResponseContent();

                transaction.getCookieJar().processResponse(prevResponseContent.getCookies(), url);
            }
        }
        catch (Exception e) {
            if (trcLogger.isLogging) {
                trcLogger.text(512L, CLASS_NAME, METHOD_NAME, "Error encountered generating dynamic request method");
                trcLogger.exception(512L, CLASS_NAME, METHOD_NAME, e);
            }
        }

        try {
            requestHeaders = dynamicModule.getRequestHeaders(this, requestHeaders);
        }
        catch (Exception e) {
            if (trcLogger.isLogging) {
                trcLogger.text(512L, CLASS_NAME, METHOD_NAME, "Error encountered generating dynamic request headers");
                trcLogger.exception(512L, CLASS_NAME, METHOD_NAME, e);
            }
        }

        try {
            // The result is always derived from originalUrl. If the module throws, including when
            // init never set the module, the static URL is used.
            url = dynamicModule.getURL(this, originalUrl);
        }
        catch (Exception e) {
            if (trcLogger.isLogging) {
                trcLogger.text(512L, CLASS_NAME, METHOD_NAME, "Error encountered generating dynamic URL");
                trcLogger.exception(512L, CLASS_NAME, METHOD_NAME, e);
            }

            if (trcLogger.isLogging) {
                trcLogger.text(16L, CLASS_NAME, METHOD_NAME, "Using static URL => " + originalUrl);
            }
            url = originalUrl;
        }

        try {
            // connection call 
            initWebConnection();

            //Add cookie header to existing request headers.
            cookieHeader = (subTransaction.getTransaction()).getCookieJar().prepareRequest(webConnection, url);

            //Send the request
            subTransaction.getResponse().execute(webConnection);

            //disconnect the connection
            webConnection.disconnect();
        } catch(TaskExecuteException tskExecutionException) {
            if (trcLogger.isLogging) {
                trcLogger.text(16L, CLASS_NAME, METHOD_NAME, "Caught TaskExecuteException; re-throwing");
            }
            if (webConnection != null) {
                webConnection.disconnect();
            }            
            throw new TaskExecuteException("Fatal error in http request, Exception => " + tskExecutionException);
        } catch(SubTransactionExecuteException subTransactionExecuteException) {
            if (trcLogger.isLogging) {
                trcLogger.text(16L, CLASS_NAME, METHOD_NAME, "Caught SubTransactionExecuteException; re-throwing");
            }
            if (webConnection != null) {
                webConnection.disconnect();
            }            
            throw new SubTransactionExecuteException("Fatal error in http request, Exception => " + subTransactionExecuteException);
        } catch(HttpConnectionException httpConnectionException) {
            if (trcLogger.isLogging) {
                trcLogger.text(16L, CLASS_NAME, METHOD_NAME, "Caught HttpConnectionException; re-throwing");
            }
            if (webConnection != null) {
                webConnection.disconnect();
            }            
            throw new HttpConnectionException("Non-fatal error in http request, Exception => " + httpConnectionException);
        } catch(Exception e) {
            if (trcLogger.isLogging) {
                trcLogger.text(16L, CLASS_NAME, METHOD_NAME, "Error encountered during request processing");
                trcLogger.exception(16L, CLASS_NAME, METHOD_NAME, e);
            }
            if (webConnection != null) {
                webConnection.disconnect();
            }            
            throw new HttpConnectionException("Non-fatal error in http request, Exception => " + e);
        }

        if (trcLogger.isLogging) {
            trcLogger.exit(256L, CLASS_NAME, METHOD_NAME);
        }
    }

    //This method decodes the authorization string
    public void decodeAuthorizationHeader(String authHeaderStr) {
        final String METHOD_NAME = "decodeAuthorizationHeader";

        try {
            BASE64Decoder base64Decoder = new BASE64Decoder();
            String authorizationStr = new String(base64Decoder.decodeBuffer(authHeaderStr));

            int separatorIndx = authorizationStr.indexOf(":");
            authorizedUser = (authorizationStr.substring(0, separatorIndx)).trim();
            authorizedPassword = (authorizationStr.substring(separatorIndx + 1)).trim();
        }
        catch (Exception e) {
            if (trcLogger.isLogging) {
                trcLogger.text(16L, CLASS_NAME, METHOD_NAME, "Failed to decode authorization string");
                trcLogger.exception(16L, CLASS_NAME, METHOD_NAME, e);
            }
        }
    }

    //This method to print the whole STMRequest content
    public String toString() {
        StringBuffer buf = new StringBuffer();

        buf.append("    requestType=");
        quoteString(requestType, buf);

        if (dynamicModule == null) {
            buf.append("\n    url=");
            if (url != null) {
                quoteString(url.toString(), buf);
            }
            else {
                buf.append("null");
            }
        }
        else if (STMProperties.getDynamicPlaybackEnabled() == true) {
            buf.append("\n    static url=");
            if (originalUrl != null) {
                quoteString(originalUrl.toString(), buf);
            }
            else {
                buf.append("null");
            }

            buf.append("\n    dynamic url=");
            if (url != null) {
                quoteString(url.toString(), buf);
            }
            else {
                buf.append("null");
            }

        }
        else {
            buf.append("\n    url=");
            if (url != null) {
                quoteString(url.toString(), buf);
            }
            else {
                buf.append("null");
            }
        }

        buf.append("\n    authorizedUser=");
        quoteString(authorizedUser, buf);

        buf.append("\n    authorizedPassword=");
        quoteString(authorizedPassword, buf);

        buf.append("\n    requestHeaders=");
        if (requestHeaders != null) {
            buf.append("{ ");
            for (int i = 0; i < requestHeaders.size(); i++) {
                buf.append(((HttpHeader) requestHeaders.elementAt(i)).toString());
                buf.append(" ");
            }
            buf.append("}");
        }
        else {
            buf.append("null");
        }

        buf.append("\n    cookieHeader=");
        quoteString(cookieHeader, buf);

        buf.append("\n    requestMethod=");
        quoteString(requestMethod, buf);

        buf.append("\n    protocolVersion=");
        quoteString(protocolVersion, buf);

        buf.append("\n    postContent=");
        quoteString(postContent.toString(), buf);

        return buf.toString();
    }

    /**
     * Copies settings only: the sub-transaction, dynamic module, original URL, cookie header,
     * redirect flag and connection are not carried over, so the copy needs init before execute.
     * The URL is rebuilt from its string form; a null URL raises a NullPointerException that is
     * swallowed, leaving the copy's URL null.
     */
    public Object clone() {
        STMRequest request = new STMRequest(this.trcLogger);

        request.setProtocol(protocol);
        request.setHost(host);
        request.setPort(port);
        request.setURI(uri);
        try {
            request.setURL(new URL(url.toString()));
        } 
        catch(MalformedURLException mue) { }
        catch(NullPointerException ne) { }

        // The copy's buffer starts empty, so no "&" is prefixed and the content is copied as it
        // is.
        request.setAdditionalPostContent(postContent.toString());
        request.setAuthorizedUser(authorizedUser);
        request.setAuthorizedPassword(authorizedPassword);
        request.setProtocolVersion(protocolVersion);
        request.setRequestMethod(requestMethod);
        request.setRequestType(requestType);
        request.setModule(module);
        // Writes the static flag, which already holds this value, so it has no effect on other
        // instances.
        request.setTcdModified(tcdModified);

        for (int i=0;i < requestHeaders.size(); i++) {
            // Each header is cloned, so updateRequestHeader on the copy does not change this
            // request's headers.
            request.setAdditionalRequestHeaders((HttpHeader)((HttpHeader)requestHeaders.elementAt(i)).clone());
        }
                
        return request;
    }

    private void initWebConnection() throws IOException, ProtocolException {
        // The cast fails with ClassCastException for a URL whose connection is not HTTP. execute
        // reports that as a non-fatal HttpConnectionException.
        webConnection = (HttpURLConnection) url.openConnection();
        // check for authentication if set
        if ((authorizedUser != null) && (authorizedPassword != null)) {
            HttpURLConnectionHelper.populateAuth(webConnection, authorizedUser, authorizedPassword);
        }
        
        // set the appropriate request method
        if (requestMethod != null) {
            // When null, the connection keeps HttpURLConnection's default method, GET.
            webConnection.setRequestMethod(requestMethod);
        }

        setRequestHeaders(webConnection);
        // Set on this connection: the static HttpURLConnection.setFollowRedirects is only the
        // default of connections opened afterwards.
        webConnection.setInstanceFollowRedirects(followRedirects);
    }

    
    // Getters
    public STMSubTransaction getSubTransaction() {
        return subTransaction;
    }

    public URL getURL() {
        return url;
    }

    public String getURI() {
        return uri;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    /**
     * Not a plain getter: each call passes the current buffer through the dynamic module and
     * stores the result, so repeated calls apply the transformation again. If the module throws,
     * the unchanged content is returned.
     */
    public String getPostContent() {
        try {
            postContent = dynamicModule.getRequestContent(this, postContent);
        }
        catch (Exception e) {
            if (trcLogger.isLogging) {
                String methodName = "getPostContent";
                trcLogger.text(512L, CLASS_NAME, methodName, "Error encountered generating post content");
                trcLogger.exception(512L, CLASS_NAME, methodName, e);
            }
        }

        return postContent.toString();
    }

    public String getAuthorizedUser() {
        return authorizedUser;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public String getAuthorizedPassword() {
        return authorizedPassword;
    }

    public String getRequestType() {
        return requestType;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public Vector getRequestHeaders() {
        return requestHeaders;
    }

    //Setters
    public void setURL(URL url) {
        this.url = url;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setURI(String uri) {
        this.uri = uri;
    }

    /**
     * Joins form fields with "&": "a=1" followed by "b=2" gives "a=1&b=2", and the first addition
     * gets no separator.
     */
    public void setAdditionalPostContent(String additionalPostContent) {
        //If this the only content, donot add "&"
        if (postContent.length() == 0) {
            postContent.append(additionalPostContent);
        }
        else {
            postContent.append("&" + additionalPostContent);
        }
    }

    public void setRequestMethod(String method) {
        requestMethod = method;
    }

    public void setAuthorizedUser(String user) {
        authorizedUser = user;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public void setModule(Module module) {
        this.module = module;
    }

    public void setTcdModified(boolean modified) {
        tcdModified = modified;
    }

    public void setAuthorizedPassword(String password) {
        authorizedPassword = password;
    }

    public void setProtocolVersion(String version) {
        protocolVersion = version;
    }

    //Request header Set for the given connection
    public void setRequestHeaders(HttpURLConnection webConnection) {

        if (requestHeaders != null) {
            try {
                for (int i = 0; i < requestHeaders.size(); i++) {
                    HttpHeader header = (HttpHeader) requestHeaders.elementAt(i);
                    webConnection.setRequestProperty(header.getName(), header.getValue());
                    if (trcLogger.isLogging)
                        trcLogger.text(1024L, CLASS_NAME, "setRequestHeaders",
                                       "Key => " + header.getName() + "; Value => " + header.getValue());
                }
            }
            catch (IllegalAccessError iae) {
                if (trcLogger.isLogging) {
                    String methodName = "setRequestHeaders";
                    trcLogger.text(512L, CLASS_NAME, methodName, "Error setting request headers");
                    trcLogger.exception(512L, CLASS_NAME, methodName, iae);
                }
            }
        }
        if (trcLogger.isLogging)
            trcLogger.text(1024L, CLASS_NAME, "setRequestHeaders", "Key => Connection; Value => close");
        webConnection.setRequestProperty("Connection", "close");
    }

    public void setAdditionalRequestHeaders(String key, String value) {
        // Appends without checking for an existing header of the same name. Use
        // updateRequestHeader to change a value in place.
        requestHeaders.addElement(new HttpHeader(key, value));
    }

    public void setAdditionalRequestHeaders(HttpHeader httpHeader) {
        requestHeaders.addElement(httpHeader);
    }

    /**
     * Changes only the first header whose name matches, ignoring case, and adds nothing if no name
     * matches. Values are also compared ignoring case, so a change of case alone is not applied.
     */
    public void updateRequestHeader(String name, String value) {
        Enumeration enuHeaders = requestHeaders.elements();

        HttpHeader header;
        while (enuHeaders.hasMoreElements()) {
            header = (HttpHeader) enuHeaders.nextElement();

            if ((header.getName()).equalsIgnoreCase(name)) {
                if ((header.getValue()).equalsIgnoreCase(value) == false) {
                    if (trcLogger.isLogging) {
                        trcLogger.text(65536L, CLASS_NAME, "updateRequestHeader",
                                       "Replacing \"" + name + "\" request header: Old value => " +
                                       header.getValue() + " New value => " + value);
                    }
                    header.setValue(value);
                }
                break;              
            }
        }
    }


    //Utility method for displaying the values of fields which may contain null.
    private static final void quoteString(String str, StringBuffer buf) {
        if (str != null) {
            buf.append("\"");
            buf.append(str);
            buf.append("\"");
        }
        else {
            buf.append("null");
        }
    }
}
