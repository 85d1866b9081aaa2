package com.syrerio.xtela.core.appsupport.parser.sax;

/**
 * SAX parser for real-world HTML, loaded by name by the response parser. The parsing is
 * NekoHTML's.
 */
public class HTMLParser extends org.cyberneko.html.parsers.SAXParser {
}
