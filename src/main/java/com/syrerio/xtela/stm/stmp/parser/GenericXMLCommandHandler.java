/*
 * Routes SAX document events to public methods of a target object whose names contain "do_" and
 * that take two parameters. The constructor collects those methods once by reflection.
 * startDocument must run before any element, because it creates the state stack and a DOCROOT
 * node. Each start tag pushes the current NodeState and opens a new one that gathers character
 * data. The matching method is called with OPEN on the start tag and CLOSE on the end tag, and
 * then the parent state is restored. Method names are "do_" plus the upper-cased tag, with dashes
 * mapped to underscores.
 */
package com.syrerio.xtela.stm.stmp.parser;

import com.ibm.logging.TraceLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Stack;
import java.util.Vector;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Dispatches SAX element events to the target's do_TAGNAME methods.
 */
public class GenericXMLCommandHandler implements DocumentHandler {

	// ---- Constants ---- //

	public static final int ROOT = 0;

	/**
	 * Passed as an Integer in the first argument of a handler on a start tag; CLOSE is passed on
	 * the end tag of the same element.
	 */
	public static final int OPEN = 1;

	public static final int CLOSE = 2;

	// ---- Attributes ---- //

	private static final String CLASS_NAME = "GenericXMLCommandHandler";

	/**
	 * Parallel arrays: names[i] is the name of methods[i]. Both stay null if getMethods throws
	 * SecurityException, and dispatch then throws a SAXException.
	 */
	private Method[] methods;

	private String[] names;

	private Object target;

	/**
	 * Node of the element now open; it receives character data and is passed to each handler.
	 */
	private NodeState currentState;

	private Stack stateStack;

	private TraceLogger trcLogger;

	private GenericXMLCommandHandler() {
		super();
	}

	public GenericXMLCommandHandler(Object bean, TraceLogger trcLogger) {
		super();

		this.trcLogger = trcLogger;

		target = bean;

		// ---- collect the target's do_ methods taking two parameters ---- //

		Vector commandMethods = new Vector();
		try {

			Method[] m = target.getClass().getMethods();
			for (int i = 0; i < m.length; i++) {
				String name = m[i].getName();
				Class[] argTypes = m[i].getParameterTypes();
				// indexOf matches "do_" anywhere in the name, so a two-parameter method named
				// undo_X is collected too. Parameter types are not checked here; a mismatch shows
				// up as IllegalArgumentException at invoke time.
				if (name.indexOf("do_") > -1 && argTypes.length == 2) {
					commandMethods.addElement(m[i]);
				}
			}

			methods = new Method[commandMethods.size()];
			names = new String[commandMethods.size()];

			// ---- trace message ---- //
			if (trcLogger.isLogging) {
				trcLogger
						.text(32L,
								CLASS_NAME,
								"constructor",
								"Introspecting objects to determine commands for tag handling:");
			}

			for (int i = 0; i < commandMethods.size(); i++) {
				methods[i] = (Method) commandMethods.elementAt(i);
				names[i] = methods[i].getName();

				// ---- trace message ---- //
				if (trcLogger.isLogging) {
					trcLogger.text(32L, CLASS_NAME, "constructor",
							"Method name#" + i + " => " + names[i] + "\n");
				}
			}
		} catch (SecurityException e) {
			System.err
					.println("Could not get methods during setup of parsing handler.");
			e.printStackTrace(System.err);
		}

		// ---- trace message ---- //
		if (trcLogger.isLogging) {
			trcLogger.text(2048L, CLASS_NAME,
					"constructor", "Object created");
		}
	}

	/*
	 * 
	 * Next 5 methods are from DocumentHandler
	 *  
	 */

	public void startDocument() throws SAXException {
		// Reset for each document, so one handler can parse several documents in turn; DOCROOT has
		// no attributes.
		stateStack = new Stack();
		currentState = new NodeState("DOCROOT", null);

		// ---- trace message ---- //
		if (trcLogger.isLogging) {
			trcLogger.text(1024L, CLASS_NAME, "startDocument",
					"Starting transaction document parsing");
		}
	}

	public void startElement(String name, AttributeList attrs)
			throws SAXException {
		// Saving the parent lets endElement restore it, so text after a child's end tag goes back
		// into the parent's buffer.
		stateStack.push(currentState);
		currentState = new NodeState(name, attrs);

		// ---- trace message ---- //
		if (trcLogger.isLogging) {
			trcLogger.text(32L, CLASS_NAME, "startElement",
					"Start processing new node => " + name);
		}

		// For example, tag get-data becomes do_GET-DATA here and is matched as do_GET_DATA once
		// dispatch maps the dash.
		dispatch("do_" + name.toUpperCase(), GenericXMLCommandHandler.OPEN);
	}

	public void endElement(String name) throws SAXException {

		// ---- trace message ---- //
		if (trcLogger.isLogging) {
			trcLogger.text(32L, CLASS_NAME, "endElement",
					"End processing node => " + name);
		}

		// The handler gets the node with all its text gathered before the node is replaced by its
		// parent.
		dispatch("do_" + name.toUpperCase(), GenericXMLCommandHandler.CLOSE);

		if (!stateStack.empty()) {
			currentState = (NodeState) stateStack.pop();
		} else {
			currentState = null;
		}
	}

	public void characters(char[] buf, int offset, int len) throws SAXException {
		if (currentState != null) {
			currentState.append(buf, offset, len);
		}
	}

	public void endDocument() throws SAXException {

		// ---- trace message ---- //
		if (trcLogger.isLogging) {
			trcLogger.text(1024L, CLASS_NAME, "endDocument",
					"Ending transaction document parsing");
		}

		// With balanced tags the stack is already empty here, because endElement of the root
		// restored DOCROOT; this pop only acts if the document ends with elements still open.
		if (!stateStack.empty()) {
			currentState = (NodeState) stateStack.pop();
		}
	}

	// method with no implementation
	public void setDocumentLocator(Locator locator) {
	}

	// method with no implementation
	public void ignorableWhitespace(char[] characters, int node, int start)
			throws SAXException {
	}

	// method with no implementation
	public void processingInstruction(String target, String data)
			throws SAXException {
	}

	/**
	 * Invokes the target method matching the command name (dashes mapped to
	 * underscores) with the tag state and the current node.
	 */
	private void dispatch(String method, int tagState) throws SAXException {

		// ---- trace message ---- //
		if (trcLogger.isLogging) {
			trcLogger.entry(128L, CLASS_NAME, "dispatch");
		}

		int i = 0;
		boolean found = false;
		Object args[] = new Object[2];
		// Every handler receives (Integer tagState, NodeState).
		args[0] = Integer.valueOf(tagState);

		args[1] = currentState;

		StringBuffer sb = new StringBuffer(method);
		for (int j = 0; j < sb.length(); j++) {
			if (sb.charAt(j) == '-') {
				sb.setCharAt(j, '_');
			}
		}
		method = sb.toString();

		// ---- trace message ---- //
		if (trcLogger.isLogging) {
			trcLogger.text(32L, CLASS_NAME, "dispatch",
					"Command to invoke => " + method);
		}

		if (methods != null) {
			try {
				// Only the first method with a matching name is invoked; a later method of the
				// same name is skipped.
				while (i < methods.length & !found) {
					if (method.equals(names[i])) {
						methods[i].invoke(target, args);
						found = true;

						// ---- trace message ---- //
						if (trcLogger.isLogging) {
							trcLogger.text(32L, CLASS_NAME,
									"dispatch", "Command found => " + method);
						}
					}
					i++;
				}

			} catch (IllegalAccessException e) {
				// Reflection failures are wrapped so that the parser stops with a SAXException;
				// for InvocationTargetException the handler's own exception text is kept.
				throw new SAXException(e.toString());
			} catch (IllegalArgumentException e) {
				throw new SAXException(e.toString());
			} catch (InvocationTargetException e) {
				throw new SAXException("InvocationTargetException:\n"
						+ e.toString() + "\nTargetException:\n"
						+ e.getTargetException().toString());
			}
			// A tag with no handler is reported, but parsing goes on.
			if (!found) {
				System.err.println("Unknown command encountered: " + method);
			}

			// ---- trace message ---- //
			if (trcLogger.isLogging) {
				trcLogger.exit(256L, CLASS_NAME, "dispatch");
			}

		} else {
			throw new SAXException("Methods are not set up.");
		}
	}
}
