package com.syrerio.xtela.availability.module;

/**
 * A dynamic playback module: it learns values from the previous response and rewrites the parts
 * of the next request with them. Each process* method for a request part returns the rewritten
 * part, or null to keep it as it is.
 */
public interface Module {

	/**
	 * Sets the module up from its configuration; called once by ModuleManager.
	 */
	void configure(ModuleConfiguration configuration) throws ModuleException;

	/**
	 * Runs a named command, e.g. "registerRequest" with the request about to be sent.
	 */
	Object process(String command, Object argument) throws ModuleException;

	/**
	 * Reads the content of the previous response.
	 */
	void processResponseContent(String content) throws ModuleException;

	/**
	 * The process methods for request parts take a part and return the rewritten part, or null to
	 * keep it unchanged.
	 */
	String processProtocol(String protocol);

	String processHost(String host);

	String processPort(String port);

	String processRequestUri(String uri);

	String processRequestLine(String requestLine);

	/**
	 * A module that rewrites headers should return a new array rather than change the headers it
	 * was given.
	 */
	HttpHeader[] processRequestHeaders(HttpHeader[] headers);

	String processRequestContent(String content);

	/**
	 * Returns the response headers as the module wants them seen.
	 */
	HttpHeader[] processResponseHeaders(HttpHeader[] headers);
}
