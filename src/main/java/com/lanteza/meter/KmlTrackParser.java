/*
 * Imports a KML track. importFile first runs a KmlAnalyzer over the file. Only if that succeeds
 * does it set the app-extension and current-path flags, begin the import, call the base
 * importFile, store the track name and finish. The element handlers track placemark and LineString
 * nesting in fields, take names and the placemark style from element text, and split coordinates
 * text into route points and altitudes.
 */
package com.lanteza.meter;

import java.io.File;
import java.util.Scanner;

import org.xml.sax.Attributes;

final class KmlTrackParser extends BaseImporter
{
    private boolean inLineString;
    private boolean inPlacemark;
    private String placemarkName;
    private String styleName;
    private String trackName;
    private boolean onlyCurrentPath;

    /**
     * Set only while importFile runs; endElement reads it without a null check, so the handlers
     * rely on being called within importFile.
     */
    private KmlAnalyzer kmlReader;

    boolean accepts(final ImportSource importSource) {
        KmlFileChecker kmlFileChecker = new KmlFileChecker();
        return kmlFileChecker.isKmlFile(importSource);
    }

    @Override
    void startElement(String uri, String localName, String qName, Attributes attributes) {
        super.startElement(uri, localName, qName, attributes);

        if (qName.equalsIgnoreCase("Placemark")) {
            inPlacemark = true;
            // A new placemark starts without a style, so a styleUrl from the previous placemark
            // cannot apply to it.
            styleName = null;
        }
        else if (qName.equalsIgnoreCase("LineString")) {
            inLineString = true;
        }
        else if (qName.equalsIgnoreCase("name")) {
            setCollectText(true);
        }
        else if (qName.equalsIgnoreCase("styleUrl")) {
            setCollectText(true);
        }
        else if (qName.equalsIgnoreCase("coordinates")) {
            setCollectText(true);
        }
    }

    void setOnlyCurrentPath(boolean onlyCurrentPath) {
        this.onlyCurrentPath = onlyCurrentPath;
    }

    @Override
    void endElement(String uri, String localName, String qName) {
        super.endElement(uri, localName, qName);

        if (qName.equalsIgnoreCase("Placemark")) {
            inPlacemark = false;
        }
        else if (qName.equalsIgnoreCase("LineString")) {
            inLineString = false;
        }
        else if (qName.equalsIgnoreCase("name")) {
            // The first name becomes the placemark name and the importer's name only when the file
            // has neither the app extension nor the current-path style.
            if (!kmlReader.hasLantezaExtension() && !kmlReader.hasCurrentPathStyle() && placemarkName == null) {
                String value = getText();

                if (value != null) {
                    placemarkName = value;
                    setName(value);
                }
            }

            // The track name is the first non-null name text anywhere in the file, inside a
            // placemark or not.
            if (trackName == null) {
                String value2 = getText();

                if (value2 != null) {
                    trackName = value2;
                }
            }
        }
        else if (qName.equalsIgnoreCase("styleUrl")) {
            if (inPlacemark) {
                String trimmed = getText();

                if (trimmed != null) {
                    styleName = trimmed;
                }
            }
        }
        else if (qName.equalsIgnoreCase("coordinates") && inPlacemark && inLineString) {
            String trimmed = getText();

            if (trimmed != null) {
                // When onlyCurrentPath is set, coordinates are dropped unless the placemark's
                // style is #currentPathStyle (ignoring case).
                if (onlyCurrentPath) {
                    if (styleName == null || !styleName.equalsIgnoreCase("#currentPathStyle")) {
                        return;
                    }
                }

                // one "longitude,latitude[,altitude]" tuple per line
                String normalized = trimmed.replace(", ", ",").replace(" ", "\n").replace("\t", "\n");
                // For example, "10.5, 45.2,120 10.6,45.3" becomes the two lines "10.5,45.2,120"
                // and "10.6,45.3".
                Scanner scanner = new Scanner(normalized);

                while (scanner.hasNextLine()) {
                    String line = AppUtils.trim(scanner.nextLine());

                    // Skips blank or very short lines. A line with no comma is skipped as well.
                    if (AppUtils.length(line) > 2) {
                        String[] array = AppUtils.split(line, ",");
                        if (array.length < 2) {
                            continue;
                        }
                        // KML lists longitude first, so "10.6,45.3" gives latitude 45.3 and
                        // longitude 10.6. The point is added only when both values parse and
                        // neither is exactly zero.
                        Double latitude = AppUtils.parseDouble(array[1]);
                        Double longitude = AppUtils.parseDouble(array[0]);

                        if (latitude != null && longitude != null && latitude != 0.0 && longitude != 0.0) {
                            addRoutePoint(latitude, longitude);
                        }

                        // Altitude is checked apart from the point, so it is added even when the
                        // point above was rejected. Zero passes only if allowsZeroAltitude()
                        // allows it, and values at or below -9999 are dropped.
                        if (array.length > 2) {
                            Double altitude = AppUtils.parseDouble(array[2]);

                            if (altitude != null && (altitude != 0.0 || allowsZeroAltitude()) && altitude > -9999.0) {
                                addRouteAltitude(altitude);
                            }
                        }
                    }
                }

                scanner.close();
            }
        }
    }

    @Override
    void importFile(final File file) {
        this.kmlReader = new KmlAnalyzer(this.getImportContext());

        // On failure nothing is imported, and the analyzer's error becomes the importer's error.
        if (this.kmlReader.parse(file)) {
            setAppExtension(this.kmlReader.hasLantezaExtension());
            setOnlyCurrentPath(this.kmlReader.hasCurrentPathStyle());
            beginImport();
            setSourceFile(file);
            super.importFile(file);
            // Set after the base import, from whatever name endElement has recorded by then.
            this.setTrackName(this.trackName);
            finishImport();
        }
        else {
            this.setError(this.kmlReader.getError());
        }

        this.kmlReader = null;
    }

    @Override
    FileType getFileType() {
        return FileType.KML;
    }
}
