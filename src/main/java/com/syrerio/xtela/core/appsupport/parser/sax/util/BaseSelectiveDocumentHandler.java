package com.syrerio.xtela.core.appsupport.parser.sax.util;

import java.util.Hashtable;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * A document handler that ignores every event; subclasses override the events they want. Each
 * event also has a notify flag, named like the event method ("startElement", "characters", ...),
 * that tells DocumentEventMulticaster whether to pass that event on; flags not set are true.
 */
public class BaseSelectiveDocumentHandler implements DocumentHandler {

	/**
	 * Keys are event method names, matched case-sensitively, so a misspelled name sets a flag no
	 * event ever reads.
	 */
	private Hashtable notifyEvents = new Hashtable();

	public void setNotifyEventProperty(String event, boolean notify) {
		notifyEvents.put(event, Boolean.valueOf(notify));
	}

	public boolean getNotifyEventProperty(String event) {
		Boolean notify = (Boolean) notifyEvents.get(event);
		// An unset flag reads true, so a new handler receives every event its subclass overrides.
		return (notify == null) || notify.booleanValue();
	}

	public void setDocumentLocator(Locator locator) {
	}

	public void startDocument() throws SAXException {
	}

	public void endDocument() throws SAXException {
	}

	public void startElement(String name, AttributeList attrs) throws SAXException {
	}

	public void endElement(String name) throws SAXException {
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
	}

	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
	}

	public void processingInstruction(String target, String data) throws SAXException {
	}
}
