/*
 * Decides whether an import source holds GPX data, trying the cheap checks first: the MIME type,
 * then the URI's extension, then the file path's extension. Only when all of these fail and a
 * local file exists is the file parsed. A parsed file counts as GPX if an element is named gpx,
 * ignoring case, and no parse error was reported. The handler writes into this object's isGpx and
 * parseFailed fields, so the parse result lives in shared instance state.
 */
package com.lanteza.meter;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

final class GpxTypeCheck {

    private SAXParser parser = null;
    private boolean isGpx = false;
    private boolean parseFailed = false;

    boolean isGpxFile(BaseImporter.ImportSource source) {
        File file = source.getFile();
        Uri uri = source.getUri();
        String mimeType = source.getMimeType();
        // isGpx is reset here, so each source is judged on its own.
        isGpx = false;
        if (!isGpx && mimeType != null) {
            isGpx = mimeType.equalsIgnoreCase("application/gpx+xml");
        }
        if (!isGpx && uri != null) {
            String path = uri.toString();
            String ext = AppUtils.getFileExtension(path);
            if (ext != null) {
                isGpx = ext.equalsIgnoreCase("gpx");
            }
        }
        if (!isGpx && file != null) {
            String path = file.getAbsolutePath();
            String ext = AppUtils.getFileExtension(path);
            if (ext != null) {
                isGpx = ext.equalsIgnoreCase("gpx");
            }
        }
        // Content sniffing is done only for local files. A source with just a URI and no matching
        // type or extension is reported as not GPX.
        if (!isGpx && file != null) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            try {
                // Cleared before each parse. A caught exception or an error() call sets it, which
                // overrides any gpx element already seen.
                parseFailed = false;
                parser = factory.newSAXParser();
                parser.parse(file, new GpxHandler());
            } catch (SAXException e) {
                AppLog.logFormatted("ImportKMLTypeCheck parseErrorOccurred", "exception, %s", e.toString());
                parseFailed = true;
            } catch (ParserConfigurationException e) {
                AppLog.logFormatted("ImportKMLTypeCheck parseErrorOccurred", "exception, %s", e.toString());
                parseFailed = true;
            } catch (IOException e) {
                AppLog.logFormatted("ImportKMLTypeCheck parseErrorOccurred", "exception, %s", e.toString());
                parseFailed = true;
            }
            parser = null;
            if (parseFailed) {
                isGpx = false;
            }
        }
        return isGpx;
    }


    private final class GpxHandler extends DefaultHandler {

        // External entities are never loaded from the imported file
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            return new InputSource(new StringReader(""));
        }

        @Override
        public void error(SAXParseException e) {
            AppLog.logFormatted("ImportGPXTypeCheck parseErrorOccurred", "exception, %s", e.toString());
            parseFailed = true;
        }

        @Override
        public void startElement(String uri, String name, String qName, Attributes attrs) {
            // An element named gpx at any depth and in any case marks the source as GPX. The
            // qualified name is compared, so a prefixed name such as g:gpx does not match.
            if (qName.equalsIgnoreCase("gpx")) {
                isGpx = true;
            }
        }

    }

}
