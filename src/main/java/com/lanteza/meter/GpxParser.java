/*
 * Imports GPX tracks and routes. importFile first runs a TrackFileParser over the file to read the
 * start time, name, type, description and root attributes, then hands the file to the base
 * importer. Points with a parsed time become timed samples, offset from that start time, along
 * with any elevation, heart rate, cadence and temperature. Other points become route points. Each
 * trkseg records a Running start at its first timed point and a Stopped end at its last, adding
 * running and pause durations. The element callbacks read reader, which is set only inside
 * importFile.
 */
package com.lanteza.meter;

import java.io.File;

import org.xml.sax.Attributes;

final class GpxParser extends BaseImporter {

    /**
     * Cleared by the first in-point time element that has text, and reported through
     * setTimesMissing after the import.
     */
    private boolean allTimesMissing = true;
    private TrackFileParser reader = null;
    private boolean inTrackPoint = false;
    private double latitude = 0.0;
    private double longitude = 0.0;
    private boolean hasElevation = false;
    private double elevation = 0.0;
    private boolean hasHeartRate = false;
    private int heartRate = 0;
    private boolean hasCadence = false;
    private int cadence = -1;
    private boolean hasTemperature = false;
    private double temperature = -200.0;
    /**
     * Time of the point being read; null until its time element parses, and that decides whether
     * the point is timed or a route point.
     */
    private TimePoint currentPoint = null;
    /**
     * Set at each trkseg start so the next parsed point time becomes segmentStart; segmentEnd
     * keeps the previous segment's last time for the pause calculation.
     */
    private boolean segmentStarting = false;
    private TimePoint segmentStart = null;
    private TimePoint segmentEnd = null;
    /**
     * Qualified names of the extension elements, null until importFile finds the namespace prefix.
     * equalsIgnoreCase with null is false, so these elements are ignored until then.
     */
    private String heartRateTag = null;
    private String cadenceTag;
    private String temperatureTag = null;

    GpxParser() {
        setPreserveOrder(true);
    }

    @Override
    void startElement(String uri, String localName, String qName, Attributes attributes) {
        super.startElement(uri, localName, qName, attributes);
        // Element names are matched case-insensitively, and a trkseg inside an extension does not
        // count as a segment.
        if (!isInExtension() && qName.equalsIgnoreCase("trkseg")) {
            segmentStarting = true;
            startSegment();
        } else if (qName.equalsIgnoreCase("rtept") || qName.equalsIgnoreCase("trkpt")) {
            inTrackPoint = true;
            // A missing lat or lon becomes 0.0, which later keeps the point out of the data
            // because both coordinates must be non-zero.
            int i = attributes.getIndex("lat");
            if (i >= 0) {
                latitude = AppUtils.parseDouble(attributes.getValue(i));
            } else {
                latitude = 0.0;
            }
            i = attributes.getIndex("lon");
            if (i >= 0) {
                longitude = AppUtils.parseDouble(attributes.getValue(i));
            } else {
                longitude = 0.0;
            }
            // Per-point flags are reset so the previous point's values are not reused; the stored
            // values themselves stay until overwritten.
            hasElevation = false;
            hasHeartRate = false;
            hasCadence = false;
            hasTemperature = false;
            currentPoint = null;
        } else if (qName.equalsIgnoreCase("time")) {
            setCollectText(true);
        } else if (qName.equalsIgnoreCase("ele")) {
            setCollectText(true);
        } else if (qName.equalsIgnoreCase(heartRateTag)) {
            setCollectText(true);
        } else if (qName.equalsIgnoreCase(cadenceTag)) {
            setCollectText(true);
        } else if (qName.equalsIgnoreCase(temperatureTag)) {
            setCollectText(true);
        }
    }

    boolean accepts(ImportSource source) {
        GpxTypeCheck typeCheck = new GpxTypeCheck();
        return typeCheck.isGpxFile(source);
    }

    @Override
    void endElement(String uri, String localName, String qName) {
        super.endElement(uri, localName, qName);
        if (!isInExtension() && qName.equalsIgnoreCase("trkseg")) {
            // The segment ends at the time of its last timed point, so a segment without any timed
            // point adds no Stop.
            segmentEnd = currentPoint;
            if (segmentEnd != null) {
                // Offsets count seconds from the start time read by TrackFileParser.
                double seconds = segmentEnd.secondsSince(reader.getTimeSpan());
                addState(RunState.Stopped, seconds);
                addEvent(EventType.Stop, seconds);
                if (segmentStart != null) {
                    // The time from segment start to end is running time, and the gap from the
                    // previous end to the next start is paused time.
                    addRunningDuration(segmentEnd.secondsSince(segmentStart));
                }
            }
        } else if (qName.equalsIgnoreCase("rtept") || qName.equalsIgnoreCase("trkpt")) {
            inTrackPoint = false;
            if (!isInExtension() && currentPoint != null) {
                double seconds = currentPoint.secondsSince(reader.getTimeSpan());
                // A point exactly on the equator or the prime meridian is skipped as well, because
                // zero stands for a missing coordinate here.
                if (latitude != 0.0 && longitude != 0.0) {
                    addPoint(latitude, longitude, seconds);
                }
                // Zero elevation is kept only when allowsZeroAltitude permits, and values at or
                // below -9999 are dropped.
                if (hasElevation && (elevation != 0.0 || allowsZeroAltitude()) && elevation > -9999.0) {
                    addAltitude(elevation, seconds);
                }
                if (hasHeartRate) {
                    addHeartRate(heartRate, seconds);
                }
                if (hasCadence) {
                    // Cadence is the only value passed; the other two slots get -1.
                    addBikeData(cadence, -1, -1, seconds);
                }
                if (hasTemperature) {
                    addTemperature(temperature, seconds);
                }
            } else {
                // Points with no parsed time, or closing inside an extension, go to the route
                // instead of the timed track.
                if (latitude != 0.0 && longitude != 0.0) {
                    addRoutePoint(latitude, longitude);
                }
                if (!isInExtension() && hasElevation && (elevation != 0.0 || allowsZeroAltitude()) && elevation > -9999.0) {
                    addRouteAltitude(elevation);
                }
            }
        } else if (!isInExtension() && qName.equalsIgnoreCase("time")) {
            // A time element counts only inside a point. Its text becomes the point's time and,
            // for the first point after a trkseg start, the segment start.
            if (inTrackPoint) {
                String timeText = getText();
                if (timeText != null) {
                    allTimesMissing = false;
                    currentPoint = AppUtils.parseDate(timeText, AppUtils.ISO_DATE_FORMAT);
                    if (segmentStarting) {
                        segmentStart = currentPoint;
                        segmentStarting = false;
                        // If that first time fails to parse, segmentStarting is still cleared, so
                        // the segment gets no Start event.
                        if (segmentStart != null) {
                            double seconds = segmentStart.secondsSince(reader.getTimeSpan());
                            addState(RunState.Running, seconds);
                            addEvent(EventType.Start, seconds);
                            // Example: a segment ending at 600 s followed by a first point at 660
                            // s adds a 60 s pause, and a segment from 0 to 600 s adds 600 s of
                            // running time when it closes.
                            if (segmentEnd != null) {
                                addPauseDuration(segmentStart.secondsSince(segmentEnd));
                            }
                        }
                    }
                }
            }
        } else if (!isInExtension() && qName.equalsIgnoreCase("ele")) {
            if (inTrackPoint) {
                String elevationText = getText();
                if (elevationText != null) {
                    // Text that does not parse leaves the flag false, so nothing is added for that
                    // value; the same holds for heart rate, cadence and temperature.
                    Double elevationValue = AppUtils.parseDouble(elevationText);
                    if (elevationValue != null) {
                        elevation = elevationValue;
                        hasElevation = true;
                    }
                }
            }
        } else if (!isInExtension() && qName.equalsIgnoreCase(heartRateTag)) {
            if (inTrackPoint) {
                String heartRateText = getText();
                if (heartRateText != null) {
                    Integer heartRateValue = AppUtils.parseInteger(heartRateText);
                    if (heartRateValue != null) {
                        heartRate = heartRateValue;
                        hasHeartRate = true;
                    }
                }
            }
        } else if (!isInExtension() && qName.equalsIgnoreCase(cadenceTag)) {
            if (inTrackPoint) {
                String cadenceText = getText();
                if (cadenceText != null) {
                    Integer cadenceValue = AppUtils.parseInteger(cadenceText);
                    if (cadenceValue != null) {
                        cadence = cadenceValue;
                        hasCadence = true;
                    }
                }
            }
        } else if (!isInExtension() && qName.equalsIgnoreCase(temperatureTag)) {
            if (inTrackPoint) {
                String temperatureText = getText();
                if (temperatureText != null) {
                    Double temperatureValue = AppUtils.parseDouble(temperatureText);
                    if (temperatureValue != null) {
                        temperature = temperatureValue;
                        hasTemperature = true;
                    }
                }
            }
        }
    }

    @Override
    void importFile(File file) {
        // The pre-parse must succeed before anything is imported; on failure only its parse error
        // is recorded.
        reader = new TrackFileParser(getImportContext());
        if (reader.parseFile(file)) {
            setAppExtension(reader.hasLantezaExtension());
            beginImport();
            // Header values from the pre-parse are applied only when isInExtension is false, while
            // the track name below is set either way.
            if (!isInExtension()) {
                TimePoint startTime = reader.getTimeSpan();
                if (startTime != null) {
                    setStartTime(startTime, null);
                }
                String name = reader.getResolvedName();
                if (name != null) {
                    setName(name);
                }
                String type = reader.getResolvedType();
                if (type != null) {
                    setType(type);
                }
                String description = reader.getResolvedDescription();
                if (description != null) {
                    setNotes(description);
                }
            }
            setTrackName(reader.getResolvedName());
            AttributesSnapshot attributes = reader.getGpxAttributes();
            if (attributes != null) {
                int count = attributes.getLength();
                for (int i = 0; i < count; i++) {
                    String qName = attributes.getQName(i);
                    String value = attributes.getValue(i);
                    // Derive the extension tag names from the namespace prefix declared for the track point extension
                    if (value.equalsIgnoreCase("http://www.garmin.com/xmlschemas/TrackPointExtension/v1")) {
                        if (qName.startsWith("xmlns:")) {
                            String prefix = AppUtils.substringFrom(qName, 6);
                            heartRateTag = AppUtils.format("%s:hr", prefix);
                            cadenceTag = AppUtils.format("%s:cad", prefix);
                            temperatureTag = AppUtils.format("%s:atemp", prefix);
                        }
                    }
                }
            }
            setSourceFile(file);
            // Runs after the tag names are set, so element callbacks made during this call can
            // match them.
            super.importFile(file);
            if (!isInExtension()) {
                setTimesMissing(allTimesMissing);
            }
        } else {
            setError(reader.getParseError());
        }
        // Cleared on both paths, so the element callbacks work only within a later importFile
        // call.
        reader = null;
    }

    @Override
    FileType getFileType() {
        return FileType.GPX;
    }

}
