/*
 * Decides whether an import source is KML, trying cheap checks first: the MIME type, then the
 * content URI's extension, then the file path's extension, and only then a SAX parse of the local
 * file looking for a kml element. kmlFound is an instance field that is never reset at the start
 * of a call, so once a call on an instance returns true, later calls return true without checking
 * their source.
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

final class KmlFileChecker
{
    private boolean kmlFound = false;

    private SAXParser parser = null;
    private boolean parseFailed = false;

    private final class KmlSaxHandler extends DefaultHandler
    {
        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes attribs)
        {
            // qName is compared without regard to case, and any element named kml at any depth
            // counts, not only the root.
            if(qName.equalsIgnoreCase("kml"))
                kmlFound = true;
        }

        @Override
        public void error(SAXParseException e)
        {
            // DefaultHandler ignores recoverable errors by default, so recording them here lets
            // isKmlFile reject a file that parsed only with errors.
            AppLog.logFormatted("ImportKMLTypeCheck parseErrorOccurred", "exception, %s", e.toString());

            parseFailed = true;
        }
    }

    boolean isKmlFile(final BaseImporter.ImportSource importSource)
    {
        File file = importSource.getFile();
        Uri contentUri = importSource.getUri();
        String mimeType = importSource.getMimeType();

        if(!kmlFound && mimeType != null)
            kmlFound = mimeType.equalsIgnoreCase("application/vnd.google-earth.kml+xml");

        if(!kmlFound && contentUri != null)
        {
            String extensionString = AppUtils.getFileExtension(contentUri.toString());
            if(extensionString != null)
                kmlFound = extensionString.equalsIgnoreCase("kml");
        }

        if(!kmlFound && file != null)
        {
            String extensionString = AppUtils.getFileExtension(file.getAbsolutePath());
            if(extensionString != null)
                kmlFound = extensionString.equalsIgnoreCase("kml");
        }

        // A source that has a URI but no file is never parsed, so its answer rests on the MIME
        // type and extension alone.
        if(!kmlFound && file != null)
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();

            try
            {
                parseFailed = false;

                // Imported files must not resolve external entities.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

                parser = factory.newSAXParser();

                parser.parse(file, new KmlSaxHandler());
            }

            catch(SAXException | ParserConfigurationException | IOException e)
            {
                AppLog.logFormatted("ImportKMLTypeCheck parseErrorOccurred", "exception, %s", e.toString());

                parseFailed = true;
            }

            parser = null;

            // A failure overrides any kml element seen before it.
            if(parseFailed)
                kmlFound = false;
        }

        return kmlFound;
    }
}
