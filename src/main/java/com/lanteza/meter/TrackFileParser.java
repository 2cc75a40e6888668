/*
 * Reads a GPX file with a SAX parser and reduces it to a few summary values: a name, description
 * and type, an earliest time, the root element's attributes and whether any "lanteza:"-prefixed
 * element occurs. The inner handler sets container flags and depth counters in startElement,
 * buffers character data only for selected elements, and assigns the trimmed text to per-container
 * fields in endElement. parseFile then resolves those fields by priority into the values its
 * getters return. Apart from parseError, no field is reset between calls, so each instance suits a
 * single parse.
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

final class TrackFileParser {

    /**
     * Replaced every time a gpx element starts.
     */
    private AttributesSnapshot gpxAttributes;
    /**
     * True only when the version attribute is exactly "1.1"; stays false when the attribute is
     * absent.
     */
    private boolean gpxVersion11;
    private boolean hasLantezaExtension;
    private JSONObject jsonSource;
    private String parseError;
    private TimePoint timeSpan;
    private String resolvedName;
    private String resolvedType;
    private String resolvedDescription;
    private TimePoint metadataTime;
    private String metadataName;
    private String routeName;
    private String trackName;
    private String metadataDescription;
    private String routeDescription;
    private String trackDescription;
    private String routeType;
    private String trackType;
    /**
     * Built by folding each track-point time into the running value through earlierOf.
     */
    private TimePoint trackPointTime;
    private boolean inMetadata;
    private boolean inRoute;
    private boolean inTrack;
    private boolean inTrackPoint;
    /**
     * Current nesting depth: raised at each startElement and lowered at the start of each
     * endElement, so the root element sits at depth 1.
     */
    private int elementDepth;
    /**
     * Depth of the most recently opened metadata, rte or trk element. A name, desc or type counts
     * only if it closes at this depth, that is, as a direct child. Example: gpx(1) > trk(2) >
     * trkseg(3) > trkpt(4) > name(5) closes at depth 4, not 2, so it is ignored.
     */
    private int containerDepth;
    private SAXParser saxParser;
    /**
     * Collects text across several characters() calls, because SAX may split one element's content
     * into chunks.
     */
    private String textBuffer;
    private boolean readingText;

    TrackFileParser(final JSONObject jsonObj) {
        gpxAttributes = null;
        gpxVersion11 = false;
        hasLantezaExtension = false;
        jsonSource = jsonObj;
        parseError = null;
        timeSpan = null;
        resolvedName = null;
        resolvedType = null;
        resolvedDescription = null;
        metadataTime = null;
        metadataName = null;
        routeName = null;
        trackName = null;
        metadataDescription = null;
        routeDescription = null;
        trackDescription = null;
        routeType = null;
        trackType = null;
        trackPointTime = null;
        inMetadata = false;
        inRoute = false;
        inTrack = false;
        inTrackPoint = false;
        elementDepth = 0;
        containerDepth = 0;
        saxParser = null;
        textBuffer = null;
        readingText = false;
    }

    /**
     * Returns the trimmed buffer, or null when the buffer is null, empty or only whitespace; it
     * does not clear the buffer, which startElement does.
     */
    private String takeText() {
        String result = null;
        if ((textBuffer != null) && (textBuffer.length() != 0)) {
            result = AppUtils.trim(textBuffer);
            if (result.length() == 0) {
                result = null;
            }
        }
        return result;
    }

    boolean parseFile(File file) {
        boolean success = false;
        try {
            // A fresh factory and parser is made for every call.
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            parseError = null;
            saxParser = factory.newSAXParser();
            // Recoverable errors reach error() and set parseError without throwing, so they also
            // make this parse count as failed.
            saxParser.parse(file, new TrackXmlHandler());
        } catch (SAXException | ParserConfigurationException | IOException e) {
            parseError = e.getLocalizedMessage();
            AppLog.logFormatted("ImportKMLAnalyze parseErrorOccurred", "exception, %s", parseError);
        }
        saxParser = null;
        success = (parseError == null);
        if (success) {
            // Metadata time combined with track-point time, else whichever exists, else right now.
            if ((metadataTime != null) && (trackPointTime != null)) {
                timeSpan = metadataTime.earlierOf(trackPointTime);
            } else if (trackPointTime != null) {
                timeSpan = trackPointTime;
            } else if (metadataTime != null) {
                timeSpan = metadataTime;
            } else {
                // This fallback means getTimeSpan is never null after a successful parse.
                timeSpan = TimePoint.now();
            }

            // Name by priority: Route, Track, Metadata.
            String sourceName = routeName;
            if (sourceName == null) {
                sourceName = trackName;
                if (sourceName == null) {
                    sourceName = metadataName;
                    if (sourceName == null) {
                        sourceName = null;
                    }
                }
            }
            // Description by priority: Route, Track, Metadata.
            String sourceDescription = routeDescription;
            if (sourceDescription == null) {
                sourceDescription = trackDescription;
                if (sourceDescription == null) {
                    sourceDescription = metadataDescription;
                    if (sourceDescription == null) {
                        sourceDescription = null;
                    }
                }
            }
            // A description is kept only alongside a name; otherwise it becomes the name. Example:
            // a route with only desc "Loop" gives resolvedName "Loop" and resolvedDescription
            // null.
            if (sourceName != null) {
                resolvedName = sourceName;
                if (sourceDescription != null) {
                    resolvedDescription = sourceDescription;
                }
            } else {
                // We have no name. Does description become name?
                if (sourceDescription != null) {
                    resolvedName = sourceDescription;
                }
            }

            // Type by priority: Route, Track.
            if (routeType != null) {
                resolvedType = routeType;
            } else if (trackType != null) {
                resolvedType = trackType;
            }
        }
        return success;
    }

    /**
     * @return Error message of the last parse, or null if it succeeded.
     */
    String getParseError() {
        return parseError;
    }

    /**
     * Valid only after parseFile() completes successfully.
     * @return Record of the top-level GPX element's attributes.
     */
    AttributesSnapshot getGpxAttributes() {
        return gpxAttributes;
    }

    /**
     * @return Description, resolved this way:
     *           Any route description is used.
     *           Or else any track description is used.
     *           Or else any metadata description is used.
     *           Set only when a name element was found, else null.
     */
    String getResolvedDescription() {
        return resolvedDescription;
    }

    /**
     * @return Name, resolved this way:
     *           Any route name is used.
     *           Or else any track name is used.
     *           Or else any metadata name is used.
     *           Or else the route, track or metadata description is used.
     *           Else null.
     */
    String getResolvedName() {
        return resolvedName;
    }

    /**
     * @return Time-span, resolved as the metadata time combined with the track-point times,
     *           or else whichever of them exists.
     *           Or else right now time.
     *         Never null after a successful parse.
     */
    TimePoint getTimeSpan() {
        return timeSpan;
    }

    /**
     * @return Type, resolved this way:
     *           Any route type is used.
     *           Or else any track type is used.
     *           Else null.
     */
    String getResolvedType() {
        return resolvedType;
    }

    boolean hasLantezaExtension() {
        return hasLantezaExtension;
    }


    private final class TrackXmlHandler extends DefaultHandler {
        /**
         * Any entity reference therefore contributes no characters to the buffered name,
         * description or time text.
         */
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            // External entities are never loaded.
            return new InputSource(new StringReader(""));
        }

        @Override
        public void characters(char[] ch, int firstIdx, int length) {
            // Text is kept only while the current element enabled reading. Every startElement
            // clears the buffer and stops reading, so <name>A<x/>B</name> yields no name.
            if (readingText) {
                String text = new String(ch, firstIdx, length);
                textBuffer = (textBuffer != null) ? textBuffer.concat(text) : text;
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            // Decremented first so that the checks below compare the closing element's parent
            // depth with containerDepth.
            elementDepth--;
            // Closing a container clears only its flag; containerDepth keeps its last value.
            if (qName.equalsIgnoreCase("metadata")) {
                inMetadata = false;
            } else if (qName.equalsIgnoreCase("rte")) {
                inRoute = false;
            } else if (qName.equalsIgnoreCase("trk")) {
                inTrack = false;
            } else if (qName.equalsIgnoreCase("trkpt")) {
                inTrackPoint = false;
            } else if (qName.equalsIgnoreCase("name")) {
                String s = takeText();
                if ((s != null) && (elementDepth == containerDepth)) {
                    // When flags overlap, metadata wins over route and route over track; a later
                    // matching element overwrites an earlier one.
                    if (inMetadata) {
                        metadataName = s;
                    } else if (inRoute) {
                        routeName = s;
                    } else if (inTrack) {
                        trackName = s;
                    }
                }
            } else if (qName.equalsIgnoreCase("desc")) {
                String s = takeText();
                if ((s != null) && (elementDepth == containerDepth)) {
                    if (inMetadata) {
                        metadataDescription = s;
                    } else if (inRoute) {
                        routeDescription = s;
                    } else if (inTrack) {
                        trackDescription = s;
                    }
                }
            } else if (qName.equalsIgnoreCase("type")) {
                String s = takeText();
                if ((s != null) && (elementDepth == containerDepth)) {
                    if (inRoute) {
                        routeType = s;
                    } else if (inTrack) {
                        trackType = s;
                    }
                }
            } else if (qName.equalsIgnoreCase("time")) {
                // Times have no depth check: any time inside metadata overwrites metadataTime, and
                // any time inside a track point is folded in.
                String s = takeText();
                if (s != null) {
                    if (inMetadata) {
                        metadataTime = AppUtils.parseDate(s, AppUtils.ISO_DATE_FORMAT);
                    } else if (inTrackPoint) {
                        // If parsing the first track-point time gave null, the next time takes
                        // this else-branch and starts afresh.
                        if (trackPointTime != null) {
                            TimePoint timeTemp = AppUtils.parseDate(s, AppUtils.ISO_DATE_FORMAT);
                            if (timeTemp != null) {
                                trackPointTime = trackPointTime.earlierOf(timeTemp);
                            }
                        } else {
                            trackPointTime = AppUtils.parseDate(s, AppUtils.ISO_DATE_FORMAT);
                        }
                    }
                }
            }
        }

        @Override
        public void error(SAXParseException e) {
            parseError = e.getLocalizedMessage();
            AppLog.logFormatted("ImportGPXAnalyze parseErrorOccurred", "exception, %s", parseError);
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            textBuffer = null;
            readingText = false;
            elementDepth++;
            if (qName.equalsIgnoreCase("gpx")) {
                gpxAttributes = new AttributesSnapshot(attributes);
                int index = attributes.getIndex("version");
                if (index >= 0) {
                    String s = attributes.getValue(index);
                    // getIndex found the attribute, so the value read here is present.
                    gpxVersion11 = s.equals("1.1");
                }
            } else if (qName.equalsIgnoreCase("metadata")) {
                inMetadata = true;
                containerDepth = elementDepth;
            } else if (qName.equalsIgnoreCase("name")) {
                readingText = true;
            } else if (qName.equalsIgnoreCase("desc")) {
                readingText = true;
            } else if (qName.equalsIgnoreCase("type")) {
                readingText = true;
            } else if (qName.equalsIgnoreCase("author")) {
                readingText = true;
            } else if (qName.equalsIgnoreCase("copyright")) {
                readingText = true;
            } else if (qName.equalsIgnoreCase("keywords")) {
                readingText = true;
            } else if (qName.equalsIgnoreCase("rte")) {
                inRoute = true;
                containerDepth = elementDepth;
            } else if (qName.equalsIgnoreCase("trk")) {
                inTrack = true;
                containerDepth = elementDepth;
            } else if (qName.equalsIgnoreCase("trkpt")) {
                // Track points set no containerDepth, so their names, descriptions and types fail
                // the direct-child check against the enclosing trk.
                inTrackPoint = true;
            } else if (qName.equalsIgnoreCase("time")) {
                readingText = true;
            } else if (qName.startsWith("lanteza:")) {
                hasLantezaExtension = true;
            }
        }
    }
}
