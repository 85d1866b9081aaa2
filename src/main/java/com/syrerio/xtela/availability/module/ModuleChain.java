/*
 * Runs several modules as one. configure acquires each member through a new ModuleManager,
 * subscribes the chain to members that broadcast events, and stores each member's short-circuit
 * mode in a second vector at the same index. Request parts flow through chain(), where each member
 * sees the newest rewrite. Commands and response content reach every member with no short circuit,
 * and response headers pass through every member in turn.
 */
package com.syrerio.xtela.availability.module;

import com.syrerio.xtela.availability.module.event.ModuleEvent;
import com.syrerio.xtela.availability.module.event.ModuleEventBroadcaster;
import com.syrerio.xtela.availability.module.event.ModuleEventListener;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Chain of member modules, acquired in the order of the chain's member configurations. Each
 * member's output feeds the next. A member's "shortCircuit" property ends the chain after it:
 * "always" does so every time, "match" only when the member rewrote the part; "never", the
 * default, goes on. The events of the members are passed on to the chain's listeners.
 */
public class ModuleChain extends ModuleEventBroadcaster implements Module, ModuleEventListener {

	/**
	 * members and shortCircuits stay in step: element i of each belongs to the same member, and
	 * chain() reads them by the same index.
	 */
	private Vector members = new Vector();
	private Vector shortCircuits = new Vector();

	public void configure(ModuleConfiguration configuration) throws ModuleException {
		setEventInterest(configuration);
		ModuleManager moduleManager = new ModuleManager();
		Enumeration memberConfigurations = configuration.getMembers();
		while (memberConfigurations.hasMoreElements()) {
			ModuleConfiguration memberConfiguration = (ModuleConfiguration) memberConfigurations.nextElement();
			// A member that cannot be made or configured throws ModuleException out of configure;
			// members added before it stay in the vector.
			Module member = moduleManager.acquireModule(memberConfiguration);
			// Subscribing the chain and rebroadcasting in receiveModuleEvent lets the chain's own
			// listeners see member events.
			if (member instanceof ModuleEventBroadcaster) {
				((ModuleEventBroadcaster) member).subscribeListener(this);
			}
			members.addElement(member);
			String shortCircuit = memberConfiguration.getProperty("shortCircuit");
			// The value is stored unchecked: anything other than always or match, in any case,
			// acts as never.
			shortCircuits.addElement(shortCircuit == null ? "never" : shortCircuit);
		}
		sendDebugMessage("Module chain " + configuration.getInstanceName() + " configured with " + members.size() + " members");
	}

	public void receiveModuleEvent(ModuleEvent event) {
		broadcast(event);
	}

	/**
	 * Every member runs the command whatever its short circuit; the members' return values are
	 * dropped and the chain returns null.
	 */
	public Object process(String command, Object argument) throws ModuleException {
		for (int i = 0; i < members.size(); i++) {
			((Module) members.elementAt(i)).process(command, argument);
		}
		return null;
	}

	public void processResponseContent(String content) throws ModuleException {
		for (int i = 0; i < members.size(); i++) {
			((Module) members.elementAt(i)).processResponseContent(content);
		}
	}

	public String processProtocol(String protocol) {
		return (String) chain("protocol", protocol);
	}

	public String processHost(String host) {
		return (String) chain("host", host);
	}

	public String processPort(String port) {
		return (String) chain("port", port);
	}

	public String processRequestUri(String uri) {
		return (String) chain("uri", uri);
	}

	public String processRequestLine(String requestLine) {
		return (String) chain("requestLine", requestLine);
	}

	public HttpHeader[] processRequestHeaders(HttpHeader[] headers) {
		return (HttpHeader[]) chain("requestHeaders", headers);
	}

	public String processRequestContent(String content) {
		return (String) chain("requestContent", content);
	}

	public HttpHeader[] processResponseHeaders(HttpHeader[] headers) {
		// Unlike request parts, each member's result replaces headers unconditionally, so the next
		// member receives exactly what the previous one returned.
		for (int i = 0; i < members.size(); i++) {
			headers = ((Module) members.elementAt(i)).processResponseHeaders(headers);
		}
		return headers;
	}

	/**
	 * @return the part as the last member that ran left it, or null if no member rewrote it
	 */
	private Object chain(String part, Object value) {
		Object rewritten = null;
		for (int i = 0; i < members.size(); i++) {
			// Each member gets the newest non-null rewrite, or the original value if there is none
			// yet; a null result keeps the previous rewrite. For example, on "/x?a=0&b=0" member a
			// returns "/x?a=1&b=0", and b receives that and returns "/x?a=1&b=2".
			Object result = apply((Module) members.elementAt(i), part, (rewritten == null) ? value : rewritten);
			if (result != null) {
				rewritten = result;
			}
			String shortCircuit = (String) shortCircuits.elementAt(i);
			// match looks only at this member's own result, so a member that rewrites nothing lets
			// the chain go on even after earlier members have rewritten the part.
			if (shortCircuit.equalsIgnoreCase("always") || (shortCircuit.equalsIgnoreCase("match") && result != null)) {
				sendDebugMessage("Module chain short circuited after member# " + i + " for " + part);
				break;
			}
		}
		return rewritten;
	}

	private static Object apply(Module member, String part, Object value) {
		if (part.equals("protocol")) {
			return member.processProtocol((String) value);
		} else if (part.equals("host")) {
			return member.processHost((String) value);
		} else if (part.equals("port")) {
			return member.processPort((String) value);
		} else if (part.equals("uri")) {
			return member.processRequestUri((String) value);
		} else if (part.equals("requestLine")) {
			return member.processRequestLine((String) value);
		} else if (part.equals("requestHeaders")) {
			return member.processRequestHeaders((HttpHeader[]) value);
		}
		// Any other part name reaches processRequestContent; among chain's callers only
		// "requestContent" gets here.
		return member.processRequestContent((String) value);
	}
}
