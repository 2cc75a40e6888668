/*
 * Runs one SAX pass over a TCX file, and the inner handler writes its findings straight into this
 * object's fields. parseFile must therefore return before the getters are read. The start time
 * comes from whichever is reached first: an Id text inside an Activity, a Lap StartTime attribute,
 * or a Time text after a Trackpoint has started. Later sources are ignored once it is set. Element
 * names are matched on the qualified name, ignoring case, except for the lanteza prefix test.
 */
package com.lanteza.meter;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a TCX file with SAX and keeps only the start time, sport, notes, creator attributes and
 * whether any "lanteza:" element appeared. One instance collects state for one parse and never
 * resets it, so reuse keeps values from an earlier file.
 */
final class TcxParser {
    private JSONObject settings;
    private TimePoint startTime;
    private String sport;
    private String notes;
    private AttributesSnapshot creator;
    private boolean hasLantezaExtension;
    private String errorMessage;
    /**
     * Set when an Activity starts and cleared when it ends; Id text counts only while it is set.
     */
    private boolean inActivity;
    /**
     * Set when a Trackpoint starts; no end handler clears it.
     */
    private boolean inTrackpoint;
    private SAXParser parser;
    /**
     * Text gathers only after a start tag that enables collection (Id, Time or Notes) and is reset
     * by the next start tag.
     */
    private String text;
    private boolean collectingText;

    TcxParser(JSONObject settings) {
        this.settings = settings;
        startTime = null;
        sport = null;
        notes = null;
        creator = null;
        hasLantezaExtension = false;
        errorMessage = null;
        inActivity = false;
        inTrackpoint = false;
        parser = null;
        text = null;
        collectingText = false;
    }

    private String currentText() {
        String trimmed;
        // Missing, empty or whitespace-only text gives null, so endElement stores only real
        // values. For example, "  run  " yields "run" after AppUtils.trim.
        if (text == null || text.length() == 0) {
            return null;
        }
        trimmed = AppUtils.trim(text);
        return trimmed.length() > 0 ? trimmed : null;
    }

    private final class TcxHandler extends DefaultHandler {
        @Override
        public void characters(char[] values, int start, int length) {
            // SAX may deliver one element's text in several chunks, so the chunks are
            // concatenated.
            if (collectingText) {
                String value = new String(values, start, length);
                if (text != null) {
                    text = text.concat(value);
                } else {
                    text = value;
                }
            }
        }

        @Override
        public void endElement(String namespace, String localName, String qualifiedName) {
            // Qualified names are compared whole, so a prefixed tag such as tcx:Id does not match
            // "Id".
            if (qualifiedName.equalsIgnoreCase("Activity")) {
                inActivity = false;
                return;
            }
            if (qualifiedName.equalsIgnoreCase("Id")) {
                String value = currentText();
                // The first usable Id inside an Activity sets the start time; any later Id is
                // ignored.
                if (value == null || !inActivity || startTime != null) {
                    return;
                }
                startTime = AppUtils.parseDate(value, AppUtils.ISO_DATE_FORMAT);
                return;
            }
            if (qualifiedName.equalsIgnoreCase("Time")) {
                String value = currentText();
                if (value == null || !inTrackpoint || startTime != null) {
                    return;
                }
                startTime = AppUtils.parseDate(value, AppUtils.ISO_DATE_FORMAT);
                return;
            }
            if (qualifiedName.equalsIgnoreCase("Notes")) {
                String value = currentText();
                // No guard applies here, so the last non-empty Notes element in the file wins.
                if (value != null) {
                    notes = value;
                }
            }
        }

        @Override
        public void error(SAXParseException exception) {
            // Parsing continues after a recoverable error, but the recorded message makes
            // parseFile return false.
            errorMessage = exception.getLocalizedMessage();
            AppLog.logFormatted("ImportTCXAnalyze parseErrorOccurred", "exception, %s", new Object[]{errorMessage});
        }

        @Override
        public void startElement(String namespace, String localName, String qualifiedName, Attributes attributes) {
            // Every start tag drops pending text, so text gathered for one element never carries
            // into the next.
            text = null;
            collectingText = false;
            if (qualifiedName.equalsIgnoreCase("TrainingCenterDatabase")) {
                creator = new AttributesSnapshot(attributes);
                return;
            }
            if (qualifiedName.equalsIgnoreCase("Activity")) {
                int index = attributes.getIndex("Sport");
                if (index >= 0) {
                    sport = attributes.getValue(index);
                }
                inActivity = true;
                return;
            }
            if (qualifiedName.equalsIgnoreCase("Id")) {
                collectingText = true;
                return;
            }
            if (qualifiedName.equalsIgnoreCase("Lap")) {
                if (startTime != null) {
                    return;
                }
                int index = attributes.getIndex("StartTime");
                if (index >= 0) {
                    startTime = AppUtils.parseDate(attributes.getValue(index), AppUtils.ISO_DATE_FORMAT);
                    return;
                }
                return;
            }
            if (qualifiedName.equalsIgnoreCase("Trackpoint")) {
                inTrackpoint = true;
                return;
            }
            if (qualifiedName.equalsIgnoreCase("Time")) {
                collectingText = true;
                return;
            }
            if (qualifiedName.equalsIgnoreCase("Notes")) {
                collectingText = true;
            } else if (qualifiedName.startsWith("lanteza:")) {
                hasLantezaExtension = true;
            }
        }
    }

    boolean parseFile(File file) {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Imported files must not pull in external entities.
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException | ParserConfigurationException ignored) {
                // Keep the parser's defaults where these features are not supported.
            }
            // Only the error is cleared before parsing; the other fields keep values from any
            // earlier call.
            errorMessage = null;
            parser = factory.newSAXParser();
            parser.parse(file, new TcxHandler());
        } catch (SAXException | ParserConfigurationException | IOException exception) {
            errorMessage = exception.getLocalizedMessage();
            AppLog.logFormatted("ImportTCXAnalyze parseErrorOccurred", "exception, %s", new Object[]{errorMessage});
        }
        // The parser is dropped after every call, whether or not parsing succeeded.
        parser = null;
        // True only when neither the handler's error callback nor a caught exception recorded a
        // message.
        return errorMessage == null;
    }

    String getErrorMessage() {
        return errorMessage;
    }

    boolean isLantezaExtension() {
        return hasLantezaExtension;
    }

    AttributesSnapshot getCreator() {
        return creator;
    }

    String getNotes() {
        return notes;
    }

    String getSport() {
        return sport;
    }

    TimePoint getStartTime() {
        return startTime;
    }
}
