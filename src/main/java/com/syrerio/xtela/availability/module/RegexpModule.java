/*
 * Carries one value from a response into the next request. processResponseContent stores the
 * search match in foundValue, and every request-part method hands its text to replace(), which
 * puts that value over the replace group. foundValue is the only state shared between the two
 * steps. Each response resets it, so a response with no match turns off all rewrites until a later
 * response matches. Commands and response headers pass through unchanged.
 */
package com.syrerio.xtela.availability.module;

import com.syrerio.xtela.availability.module.event.ModuleEventBroadcaster;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Search and replace module. The previous response is searched with the "regexpSearch" pattern,
 * and group "searchGroup" of its first match is kept. In each part of the next request, group
 * "replaceGroup" of the first match of the "regexpReplace" pattern is replaced by the value kept.
 * Both groups default to 0, the whole match.
 */
public class RegexpModule extends ModuleEventBroadcaster implements Module {

	private String instanceName;
	private Pattern search;
	private Pattern replace;
	private int searchGroup;
	private int replaceGroup;
	/**
	 * null when the last response was null or had no match; replace() then rewrites nothing.
	 */
	private String foundValue;

	public void configure(ModuleConfiguration configuration) throws ModuleException {
		instanceName = configuration.getInstanceName();
		setEventInterest(configuration);
		try {
			// A missing pattern property makes compile throw NullPointerException, and a
			// non-numeric group makes parseInt throw NumberFormatException; the catch below turns
			// either into a ModuleException.
			search = Pattern.compile(configuration.getProperty("regexpSearch"));
			replace = Pattern.compile(configuration.getProperty("regexpReplace"));
			searchGroup = Integer.parseInt(getProperty(configuration, "searchGroup", "0"));
			replaceGroup = Integer.parseInt(getProperty(configuration, "replaceGroup", "0"));
			// Matching the empty string here only serves to read the pattern's group count. For
			// example, "sessionid=(\\w+)" has one group, so group 2 is rejected at configuration.
			if (searchGroup > search.matcher("").groupCount() || replaceGroup > replace.matcher("").groupCount()) {
				throw new IllegalArgumentException("Group number larger than the groups of its pattern");
			}
		} catch (RuntimeException e) {
			sendException("Module " + instanceName + " could not be configured", e);
			throw new ModuleException("Module " + instanceName + " could not be configured => " + e);
		}
		sendDebugMessage("Module " + instanceName + " configured; search => " + search + " group " + searchGroup
				+ "; replace => " + replace + " group " + replaceGroup);
	}

	public Object process(String command, Object argument) {
		sendDebugMessage("Module " + instanceName + " processed command => " + command);
		return null;
	}

	public void processResponseContent(String content) {
		foundValue = null;
		if (content != null) {
			Matcher m = search.matcher(content);
			if (m.find()) {
				foundValue = m.group(searchGroup);
			}
		}
		sendDebugMessage("Module " + instanceName + " found in previous response => " + foundValue);
	}

	public String processProtocol(String protocol) {
		return replace("protocol", protocol);
	}

	public String processHost(String host) {
		return replace("host", host);
	}

	public String processPort(String port) {
		return replace("port", port);
	}

	public String processRequestUri(String uri) {
		return replace("uri", uri);
	}

	public String processRequestLine(String requestLine) {
		// The "requestMethod" label only names the part in the debug message.
		return replace("requestMethod", requestLine);
	}

	public HttpHeader[] processRequestHeaders(HttpHeader[] headers) {
		HttpHeader[] result = null;
		// headers and each of its elements must be non-null, because length and getValue are read
		// directly.
		for (int i = 0; i < headers.length; i++) {
			String value = replace("requestHeaders", headers[i].getValue());
			if (value != null) {
				if (result == null) {
					// The array is copied only at the first rewritten header, so an array with no
					// rewrites yields null. Changed slots get cloned headers, so the caller's
					// HttpHeader objects are not modified.
					result = (HttpHeader[]) headers.clone();
				}
				result[i] = (HttpHeader) headers[i].clone();
				result[i].setValue(value);
			}
		}
		return result;
	}

	public String processRequestContent(String content) {
		return replace("requestContent", content);
	}

	public HttpHeader[] processResponseHeaders(HttpHeader[] headers) {
		return headers;
	}

	private String replace(String part, String value) {
		if (foundValue == null || value == null) {
			return null;
		}
		Matcher m = replace.matcher(value);
		// start(group) is -1 when the group did not take part in the match, such as an optional
		// group; the value is then left alone.
		if (!m.find() || m.start(replaceGroup) < 0) {
			return null;
		}
		// Only the first match is spliced. For example, with replace "sessionid=(\\w+)", group 1
		// and foundValue "ABC123", "/second?sessionid=0000" becomes "/second?sessionid=ABC123".
		String result = value.substring(0, m.start(replaceGroup)) + foundValue + value.substring(m.end(replaceGroup));
		sendDebugMessage("Module " + instanceName + " replaced " + part + " => " + value + " with => " + result);
		return result;
	}

	private static String getProperty(ModuleConfiguration configuration, String name, String defaultValue) {
		String value = configuration.getProperty(name);
		return (value == null) ? defaultValue : value;
	}
}
