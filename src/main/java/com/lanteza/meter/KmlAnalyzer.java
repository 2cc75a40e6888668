/*
 * Runs one SAX pass over a file, and the handler updates flags on the enclosing analyzer as
 * elements stream by. After parse, callers read getError, hasCurrentPathStyle and
 * hasLantezaExtension. Errors come from two places: exceptions thrown by the parser, and
 * recoverable errors reported through the handler's error callback. Either one makes parse return
 * false.
 */
package com.lanteza.meter;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Scans a KML file for a placemark styled as the current path and for any element in the lanteza
 * namespace.
 */
final class KmlAnalyzer {
	/**
	 * Reset at the start of each parse. It can be set both by the catch block and by the handler's
	 * error callback.
	 */
	private String error;
	/**
	 * Text collected inside the current styleUrl element; cleared at every start tag.
	 */
	private String text;
	private SAXParser parser;

	/**
	 * Only ever set to true, so across repeated parse calls on one instance these flags
	 * accumulate.
	 */
	private boolean hasCurrentPath;
	private boolean hasLantezaData;
	private boolean inPlacemark;
	private boolean inStyleUrl;

	private JSONObject json;

	KmlAnalyzer(JSONObject json) {
		this.json = json;
		this.hasLantezaData = false;
		this.hasCurrentPath = false;
		this.inPlacemark = false;
		this.error = null;

		this.parser = null;
		this.text = null;
		this.inStyleUrl = false;
	}

	/**
	 * Builds a new factory and parser on every call. With the factory's default settings, qName
	 * carries the literal prefix, which the lanteza check relies on.
	 */
	boolean parse(File file) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();

			this.error = null;
			this.parser = factory.newSAXParser();
			this.parser.parse(file, new KmlHandler());
		} catch (SAXException | ParserConfigurationException | IOException e) {
			this.error = e.getLocalizedMessage();
			AppLog.logFormatted("ImportKMLAnalyze parseErrorOccurred", "exception, %s", this.error);
		}

		// The parser is dropped after each run and is not reused.
		this.parser = null;
		return this.error == null;
	}

	String getError() {
		return error;
	}

	boolean hasCurrentPathStyle() {
		return this.hasCurrentPath;
	}

	boolean hasLantezaExtension() {
		return this.hasLantezaData;
	}

	private final class KmlHandler extends DefaultHandler {
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			// Clearing at every start tag means text only holds characters after the latest
			// opening tag, so a nested element's text never mixes in.
			text = null;
			inStyleUrl = false;

			if (qName.equalsIgnoreCase("Placemark")) {
				inPlacemark = true;
			} else if (qName.equalsIgnoreCase("styleUrl")) {
				inStyleUrl = true;
			} else if (qName.startsWith("lanteza:")) {
				hasLantezaData = true;
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			if (qName.equalsIgnoreCase("Placemark")) {
				inPlacemark = false;
			} else if (qName.equalsIgnoreCase("styleUrl")) {
				// Counts only a styleUrl inside a Placemark. The comparison ignores case but needs
				// the exact text, so surrounding whitespace defeats the match.
				if (inPlacemark == true) {
					if (text != null) {
						if (text.length() > 0) {
							if (text.equalsIgnoreCase("#currentPathStyle")) {
								hasCurrentPath = true;
							}
						}
					}
				}
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			if (inStyleUrl) {
				// Chunks are appended, so text split across several characters calls is kept
				// whole.
				String chunk = new String(ch, start, length);
				text = (text == null) ? chunk : text + chunk;
			}
		}

		@Override
		public void error(SAXParseException e) {
			// Recoverable errors are recorded without throwing, so parsing continues but parse
			// still returns false.
			error = e.getLocalizedMessage();
			AppLog.logFormatted("ImportKMLAnalyze parseErrorOccurred", "exception, %s", error);
		}

		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			// Never load external entities referenced by an imported file
			return new InputSource(new StringReader(""));
		}
	}
}
