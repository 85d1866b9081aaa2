/*
 * Collects meta tags that carry http-equiv in a response document as HttpHeader name and content
 * pairs. The constructor turns off every event but startElement, so only element starts reach this
 * handler. init empties the list before a new document. getResults returns the same Vector the
 * handler fills, so a later init also empties what an earlier caller holds.
 */
package com.syrerio.xtela.stm.stmp.parser;

import com.ibm.logging.TraceLogger;
import com.syrerio.xtela.availability.module.HttpHeader;
import com.syrerio.xtela.core.appsupport.parser.sax.util.BaseSelectiveDocumentHandler;

import java.util.Vector;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

public class ResponseContentHandler extends  BaseSelectiveDocumentHandler {

	private static final String CLASS_NAME = "ResponseContentHandler";
	private TraceLogger trcLogger = null;
	private String metaName, metaContent;
	private Vector httpHeaders;


	public ResponseContentHandler(TraceLogger trcLogger) {

		this.trcLogger = trcLogger;

		metaName = "";
		metaContent = "";

		httpHeaders = new Vector();

		this.setNotifyEventProperty("characters", false);
		this.setNotifyEventProperty("startDocument", false);
		this.setNotifyEventProperty("endDocument", false);
		this.setNotifyEventProperty("startElement", true);
		this.setNotifyEventProperty("endElement", false);
		this.setNotifyEventProperty("ignorableWhitespace", false);
		this.setNotifyEventProperty("processingInstruction", false);

		if (trcLogger.isLogging) trcLogger.text(2048L, CLASS_NAME, "constructor", "Object created");
	}

	public void init() {
		// Flush the existing contents of the vector
		httpHeaders.removeAllElements();
	}



	public void startElement(String tagName, AttributeList attrs) throws SAXException {

		if ( tagName.equalsIgnoreCase("meta")) {
			// Find name and content attributes
			for (int attrIndex = 0; attrIndex < attrs.getLength(); attrIndex++){

				// The name attribute is skipped, so only http-equiv supplies the header name.
				if (attrs.getName(attrIndex).equalsIgnoreCase("name")) {
					continue;
				}
				else if (attrs.getName(attrIndex).equalsIgnoreCase("http-equiv")) {
					metaName = attrs.getValue(attrIndex);
					if (trcLogger.isLogging) trcLogger.text(1024L, CLASS_NAME, "startElement", "Meta tag found: Name => " + metaName );
				}
				else if (attrs.getName(attrIndex).equalsIgnoreCase("content")) {
					metaContent = attrs.getValue(attrIndex);
					if (trcLogger.isLogging) trcLogger.text(1024L, CLASS_NAME, "startElement", "Meta tag found: Value => " + metaContent );
				}
			}
			// A header is added for every meta tag, even one lacking http-equiv or content, which
			// then holds an empty string; http-equiv Refresh with content 5 adds the pair Refresh
			// and 5.
			httpHeaders.addElement(new HttpHeader(metaName, metaContent));
			if (trcLogger.isLogging) trcLogger.text(1024L, CLASS_NAME, "startElement", "Saved meta tag for subsequent HTTP request evaluation");
			// Reset so values from this tag cannot carry into the next meta tag.
			metaName = "";
			metaContent = "";
		}
	}

	public Vector getResults(){
		return httpHeaders;
	}
}
