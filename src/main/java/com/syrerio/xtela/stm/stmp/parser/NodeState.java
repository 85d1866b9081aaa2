package com.syrerio.xtela.stm.stmp.parser;

import org.xml.sax.AttributeList;
import org.xml.sax.helpers.AttributeListImpl;

/**
 * Name, attributes and character content of an element being parsed.
 */
class NodeState {
	private StringBuffer buffer;

	private String name;

	private AttributeList atts;

	private NodeState() {
		super();
	}

	NodeState(String s, AttributeList attList) {
		super();
		// Character data may arrive in several chunks, so it is accumulated here.
		buffer = new StringBuffer();
		name = s;

		// ---- copy attributes, the parser may reuse its list ---- //
		if (attList != null) {
			// Copied because a SAX parser may reuse its attribute list after startElement returns;
			// stays null for the root state.
			atts = new AttributeListImpl(attList);
		}
	}

	void append(char[] buf, int offset, int len) {
		buffer.append(buf, offset, len);
	}

	String getBuffer() {
		return buffer.toString();
	}

	AttributeList getAttributeList() {
		return atts;
	}

	String getName() {
		return name;
	}
}
