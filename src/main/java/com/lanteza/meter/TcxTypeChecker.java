/*
 * Decides whether an import source is a TCX file. It tries the MIME type, then the URI extension,
 * then the file extension, and finally parses the file looking for a TrainingCenterDatabase
 * element. The SAX handler reports back through the typeDetected and parseErrorOccurred fields,
 * which isTcxFile and the handler share.
 */
package com.lanteza.meter;

import android.net.Uri;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

final class TcxTypeChecker {
    private boolean typeDetected = false;
    private SAXParser sp = null;
    private boolean parseErrorOccurred = false;

    private final class TCXDocumentHandler extends DefaultHandler {
        @Override
        public void error(SAXParseException ex) {
            AppLog.logFormatted("ImportTCXTypeCheck parseErrorOccurred", "exception, %s", ex.toString());
            parseErrorOccurred = true;
        }

        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
            // Any element with this name, matched regardless of case, marks the type; parsing
            // still continues to the end of the file.
            if (qName.equalsIgnoreCase("TrainingCenterDatabase")) {
                typeDetected = true;
            }
        }
    }

    boolean isTcxFile(BaseImporter.ImportSource importSource) {
        File file = importSource.getFile();
        Uri uri = importSource.getUri();
        String mimeType = importSource.getMimeType();
        // Each test runs only while nothing has matched yet, so the first success wins.
        // typeDetected is reset here, so each source is judged on its own.
        typeDetected = false;
        if (!typeDetected && mimeType != null)
            typeDetected = mimeType.equalsIgnoreCase("application/tcx+xml");
        if (!typeDetected && uri != null) {
            String ext = AppUtils.getFileExtension(uri.toString());
            if (ext != null)
                typeDetected = ext.equalsIgnoreCase("tcx");
        }
        if (!typeDetected && file != null) {
            String ext = AppUtils.getFileExtension(file.getAbsolutePath());
            if (ext != null)
                typeDetected = ext.equalsIgnoreCase("tcx");
        }
        if (!typeDetected && file != null) {
            SAXParserFactory sfactory = SAXParserFactory.newInstance();
            try {
                // External entities are turned off where the parser allows it; if the parser
                // refuses, parsing goes ahead with its defaults.
                sfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                sfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException | SAXException ex) {
                // parser does not offer these features
            }
            try {
                // Cleared before each parse so that an error from an earlier source does not carry
                // over.
                parseErrorOccurred = false;
                sp = sfactory.newSAXParser();
                sp.parse(file, new TCXDocumentHandler());
            } catch (SAXException | ParserConfigurationException | IOException ex) {
                AppLog.logFormatted("ImportTCXTypeCheck parseErrorOccurred", "exception, %s", ex.toString());
                parseErrorOccurred = true;
            }
            sp = null;
            // A parse error discards any match. For example, a file whose TrainingCenterDatabase
            // element was seen but which is malformed further on returns false.
            if (parseErrorOccurred)
                typeDetected = false;
        }
        return typeDetected;
    }
}
