/*
 * Sends one parser's SAX 1 events out to several BaseSelectiveDocumentHandler instances. Each
 * event method walks the handlers in the order they were added and checks each handler's notify
 * flag, keyed by the event method's name, before calling it. A false flag skips only that handler
 * for that event.
 */
package com.syrerio.xtela.core.appsupport.parser.sax.util;

import java.util.Vector;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.Locator;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;

/**
 * The one document handler of a parser: passes each event to the handlers added, in the order
 * they were added, as far as their notify flags allow.
 */
public class DocumentEventMulticaster implements DocumentHandler {

	private Vector handlers = new Vector();

	public DocumentEventMulticaster(Parser parser) {
	}

	/**
	 * Duplicates are not filtered, so a handler added twice receives each event twice.
	 */
	public void addHandler(BaseSelectiveDocumentHandler handler) {
		handlers.addElement(handler);
	}

	public void setDocumentLocator(Locator locator) {
		// The locator goes to every handler because this event has no flag check; setting a
		// "setDocumentLocator" flag to false changes nothing.
		for (int i = 0; i < handlers.size(); i++) {
			handler(i).setDocumentLocator(locator);
		}
	}

	public void startDocument() throws SAXException {
		for (int i = 0; i < handlers.size(); i++) {
			if (handler(i).getNotifyEventProperty("startDocument")) handler(i).startDocument();
		}
	}

	public void endDocument() throws SAXException {
		for (int i = 0; i < handlers.size(); i++) {
			if (handler(i).getNotifyEventProperty("endDocument")) handler(i).endDocument();
		}
	}

	public void startElement(String name, AttributeList attrs) throws SAXException {
		for (int i = 0; i < handlers.size(); i++) {
			if (handler(i).getNotifyEventProperty("startElement")) handler(i).startElement(name, attrs);
		}
	}

	public void endElement(String name) throws SAXException {
		for (int i = 0; i < handlers.size(); i++) {
			if (handler(i).getNotifyEventProperty("endElement")) handler(i).endElement(name);
		}
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		for (int i = 0; i < handlers.size(); i++) {
			// Every handler receives the same ch buffer, start and length, so a handler that keeps
			// the text must copy that range before returning.
			if (handler(i).getNotifyEventProperty("characters")) handler(i).characters(ch, start, length);
		}
	}

	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		for (int i = 0; i < handlers.size(); i++) {
			if (handler(i).getNotifyEventProperty("ignorableWhitespace")) handler(i).ignorableWhitespace(ch, start, length);
		}
	}

	public void processingInstruction(String target, String data) throws SAXException {
		for (int i = 0; i < handlers.size(); i++) {
			if (handler(i).getNotifyEventProperty("processingInstruction")) handler(i).processingInstruction(target, data);
		}
	}

	/**
	 * The cast holds because addHandler stores only BaseSelectiveDocumentHandler instances.
	 */
	private BaseSelectiveDocumentHandler handler(int i) {
		return (BaseSelectiveDocumentHandler) handlers.elementAt(i);
	}
}
