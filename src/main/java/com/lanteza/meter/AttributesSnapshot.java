/*
 * Copies every attribute of a SAX Attributes object into parallel arrays when it is constructed,
 * so the count, qualified names and values stay readable by index after the parser has moved on to
 * the next element.
 */
package com.lanteza.meter;

import org.xml.sax.Attributes;

final class AttributesSnapshot {
	private final int length;

	private final String[] localNames;
	private final String[] qNames;
	private final String[] types;
	private final String[] uris;
	private final String[] values;
	int getLength() {
		int i = length;
		return i;
	}
	String getQName(int index) {
		String string = qNames[index];
		return string;
	}
	String getValue(int index) {
		String string = values[index];
		return string;
	}

	AttributesSnapshot(Attributes attributes) {
		super();
		this.length = attributes.getLength();
		localNames = new String[this.length];
		qNames = new String[this.length];
		types = new String[this.length];
		uris = new String[this.length];
		values = new String[this.length];
		int i = 0;
		// Index i holds the same attribute in all five arrays; with zero attributes every array is
		// empty and the loop never runs.
		while (i < this.length) {
			localNames[i] = attributes.getLocalName(i);
			qNames[i] = attributes.getQName(i);
			types[i] = attributes.getType(i);
			uris[i] = attributes.getURI(i);
			values[i] = attributes.getValue(i);
			i = i + 1;
		}
	}
}
