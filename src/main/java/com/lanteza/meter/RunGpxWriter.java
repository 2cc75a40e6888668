/*
 * Writes one run as a GPX 1.1 file, all inside the constructor: it checks which sensor data the
 * run has, opens a UTF-8 writer in the export directory, writes metadata and bounds, streams track
 * points through a TrackReplayer listener and optionally gzips the result. The listener,
 * writeDocument and the writer field share state, so track points can only be written while
 * writeDocument has the writer open. Afterwards callers read the file, its name or its bytes, and
 * clear releases everything and deletes the file unless setKeepFile(true) was called.
 */
package com.lanteza.meter;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

final class RunGpxWriter {

    private final int runId;
    private final boolean useCustomName;
    private final boolean hasHeartRate;
    private final boolean hasCadence;
    private final boolean hasTemperature;
    private final boolean includeAppExtensions;
    /**
     * Not final because a missing ElevationData also forces it on; when set, bounds come from the
     * stored map center instead of runStats.
     */
    private boolean useStoredBounds;
    private ElevationData runStats;
    private EnergySeries heartRateSeries;
    private MeasureSeries cadenceSeries;
    private DataSeries temperatureSeries;
    private TrackReplayer trackPoints;
    private String fileName;
    private File file;
    private Writer writer;
    /**
     * Filled lazily by getBytes and reset by clear.
     */
    private byte[] cachedBytes;
    private double storedLat;
    private double storedLon;
    private double storedAltitude;
    private String runName;
    private Activity2 run;
    private ActivityTypeInfo units;
    private TimePoint startDate;
    private String appTitle;
    private DateFormat yearFormat;
    private TimePoint now;
    private boolean keepFile;

    /**
     * Callbacks write straight into writer, so they must only fire while writeDocument holds it
     * open.
     */
    private final TrackReplayer.ReplayListener trackListener = new TrackReplayer.ReplayListener() {
        @Override
        void onStart(TrackReplayer replayer) {
            writeRaw("<trkseg>\n");
        }

        @Override
        void onEnd(TrackReplayer replayer) {
            writeRaw("</trkseg>\n");
        }

        @Override
        void onPoint(TrackReplayer replayer, double time, double latitude, double longitude, double altitude, boolean paused) {
            // Any sensor flag puts each element on its own line; without them a trkpt is written
            // on a single line.
            boolean hasExt = hasHeartRate || hasCadence || hasTemperature;
            // Coordinates are converted with wgs84ToGcj02 only when chinaGPSOffset is set and
            // isOutOfChina returns true for the point.
            if (AppUtils.chinaGPSOffset && TrackPoint.isOutOfChina(latitude, longitude)) {
                LatLng gcj = TrackPoint.wgs84ToGcj02(latitude, longitude);
                latitude = gcj.latitude;
                longitude = gcj.longitude;
            }
            String latStr = AppUtils.formatCoordinate(latitude, false);
            String lonStr = AppUtils.formatCoordinate(longitude, false);
            writeFormatted("<trkpt lat=\"%s\" lon=\"%s\">", latStr, lonStr);
            if (hasExt) writeRaw("\n");
            // Elevation is left out for altitudes that fail isValidAltitude.
            if (AppUtils.isValidAltitude(altitude)) {
                writeFormatted("<ele>%.1f</ele>", altitude);
                if (hasExt) writeRaw("\n");
            }
            // Each point's time offset is combined with the run's startDate, which the constructor
            // sets before writeDocument runs.
            TimePoint pointTime = TimePoint.addSeconds(time, startDate);
            writeFormatted("<time>%s</time>", AppUtils.formatTime(pointTime));
            if (hasExt) writeRaw("\n");
            if (hasExt) {
                Integer heartRate = null;
                boolean hasHr = false;
                // Each reading needs its flag, its series, a non-null value and a passing validity
                // check before it is written.
                if (hasHeartRate && heartRateSeries != null) {
                    heartRate = heartRateSeries.heartRateAtTime(time);
                    hasHr = (heartRate != null) && AppUtils.isValidHeartRate(heartRate);
                }
                Integer cadence = null;
                boolean hasCad = false;
                if (hasCadence && cadenceSeries != null) {
                    cadence = cadenceSeries.crankRPMAtTime(time);
                    hasCad = (cadence != null) && AppUtils.isValidCadence(cadence);
                }
                Double temperature = null;
                boolean hasTemp = false;
                if (hasTemperature && temperatureSeries != null) {
                    temperature = temperatureSeries.temperatureAtTime(time);
                    hasTemp = (temperature != null) && AppUtils.isValidTemperature(temperature);
                }
                // The extensions block is written only when at least one reading passed, so no
                // empty TrackPointExtension appears.
                if (hasHr || hasCad || hasTemp) {
                    writeRaw("<extensions>\n<gpxtpx:TrackPointExtension>\n");
                    // Heart rate and cadence are written as integers, temperature with one
                    // decimal, e.g. 21.46 becomes 21.5.
                    if (hasHr) writeFormatted("<gpxtpx:hr>%d</gpxtpx:hr>\n", heartRate);
                    if (hasCad) writeFormatted("<gpxtpx:cad>%d</gpxtpx:cad>\n", cadence);
                    if (hasTemp) writeFormatted("<gpxtpx:atemp>%.1f</gpxtpx:atemp>\n", temperature);
                    writeRaw("</gpxtpx:TrackPointExtension>\n</extensions>\n");
                }
            }
            writeRaw("</trkpt>\n");
        }
    };

    RunGpxWriter(int runId, boolean includeAppExtensions, boolean compress, boolean useExternal) {
        // Start time for the elapsed seconds logged at the end.
        double start = AppUtils.nowSeconds();
        this.runId = runId;
        this.includeAppExtensions = includeAppExtensions;
        hasHeartRate = HeartRateDataSet.hasHeartRate(runId);
        hasCadence = RevolutionStats.hasCrankRPM(runId);
        hasTemperature = TemperatureSeries.hasTemperature(runId);
        useStoredBounds = RunStore.usesIndoors(runId);
        // Path-only runs take their track name from the stored pathname instead of the route name.
        useCustomName = RunStore.isPathOnly(runId);

        runStats = ElevationData.getPrimary(runId);
        // Without ElevationData, bounds fall back to the stored map center, so writeDocument never
        // reads a null runStats.
        if (runStats == null) useStoredBounds = true;

        if (hasHeartRate) heartRateSeries = EnergySeries.create(runId);
        if (hasCadence) cadenceSeries = MeasureSeries.forRun(runId);
        if (hasTemperature) temperatureSeries = DataSeries.createIfPresent(runId);

        trackPoints = TrackReplayer.create(runId, null, trackListener);

        if (useStoredBounds) {
            // If there is no map center, the stored coordinates stay 0.0.
            RunStore.GeoPoint mapCenter = RunStore.getMapCenter(runId);
            if (mapCenter != null) {
                storedLat = mapCenter.getLatitude();
                storedLon = mapCenter.getLongitude();
                storedAltitude = mapCenter.getLatitudeOrAltitude();
            }
        }

        cachedBytes = null;
        fileName = RunStore.buildFileName(runId, "gpx", ViewType.Run);
        file = new File(AppUtils.getExportDirectory(useExternal), fileName);

        // On failure the writer is closed and file set to null, which skips all of the writing
        // below.
        try {
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
        } catch (Exception ex) {
            AppLog.logFormatted("RunGPX RunGPX", "exception, %s", ex.toString());
            closeWriter();
            deleteFile();
        }

        if (file != null) {
            RunStore.RunInfo info = RunStore.getRunInfo(runId);
            if (info != null) {
                if (useCustomName) {
                    runName = RunStore.getPathname(runId);
                } else {
                    runName = Route.getRouteName(info.getRouteId());
                }
                run = Activity2.getById(info.getActivityId());
                units = run.getType();
                startDate = info.getStartTime();
                appTitle = AppUtils.getAppName();
                yearFormat = new SimpleDateFormat("yyyy", AppUtils.locale);
                now = TimePoint.now();
                writeDocument();
                // file can already be null here if writeDocument failed to close the writer.
                if (compress && file != null) {
                    // On success the .gz copy replaces the plain file
                    String gzPath = file.getAbsolutePath();
                    // The gzip goes to the same path plus .gz, e.g. x.gpx becomes x.gpx.gz, and
                    // fileName gets the same suffix.
                    String tmpPath = gzPath.concat(".gz");
                    if (AppUtils.gzipFile(gzPath, tmpPath)) {
                        file.delete();
                        file = new File(tmpPath);
                        fileName = fileName.concat(".gz");
                    } else {
                        // A failed gzip leaves the plain file in place and removes any partial
                        // .gz.
                        new File(tmpPath).delete();
                    }
                }
                double elapsed = AppUtils.nowSeconds() - start;
                // Size is logged in KB as bytes / 1024, e.g. 51200 bytes logs 50.0 KB.
                double fileSize = file != null ? file.length() : 0.0;
                AppLog.logFormatted("RunGPX generate", "%s, %.3f secs, %.1f KB", fileName, elapsed, fileSize / 1024.0);
            }
        }
    }

    /**
     * An IOException is caught and ignored, so writing carries on with the next element.
     */
    private void writeRaw(String str) {
        try {
            writer.write(str);
        } catch (IOException e) {
        }
    }

    private void writeFormatted(String fmt, Object... args) {
        try {
            writer.write(AppUtils.format(fmt, args));
        } catch (IOException e) {
        }
    }

    private void writeDocument() {
        // hookBeforeLaunch and hookAfterLaunch bracket the whole write.
        MeterApplication.hookBeforeLaunch();
        writeRaw("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        writeRaw("<gpx\n  version=\"1.1\"\n");
        RunStore record = RunStore.loadRun(runId, OptionSet.ofAll(RunField.AltitudeFromAltimeter));
        String creator = AppUtils.getAppName();
        // The creator attribute gets " with barometer" appended when the stored run reports
        // altitude from an altimeter.
        if (record != null && record.isAltitudeFromAltimeter()) {
            creator = creator + " with barometer";
        }
        writeFormatted("  creator=\"%s\"\n", creator);
        writeRaw("  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n");
        if (includeAppExtensions) writeFormatted("  xmlns:corvane=\"https://%s/xmlschemas/1\"\n", AppUtils.serverHost());
        // This namespace is declared under the same flags that let onPoint write gpxtpx elements,
        // so every prefix used is declared.
        if (hasHeartRate || hasCadence || hasTemperature) writeRaw("  xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\"\n");
        writeRaw("  xmlns=\"http://www.topografix.com/GPX/1/1\"\n  xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/gpx/1/1/gpx.xsd\">\n");
        writeRaw("<metadata>\n");
        writeFormatted("<name>%s</name>\n", RunStore.buildFileName(runId, "gpx", ViewType.Run));
        writeFormatted("<desc>%s</desc>\n", RunStore.buildRunTitle(runId, ViewType.Run));
        writeFormatted("<author><name>%s</name><email id=\"support\" domain=\"%s\"/></author>\n", appTitle, AppUtils.serverHost());
        writeFormatted("<copyright author=\"%s\"><year>%s</year></copyright>\n", AppUtils.getAppName(), yearFormat.format(now));
        writeFormatted("<link href=\"%s\">\n", AppUtils.getBaseUrl());
        writeFormatted("<text>%s</text>\n", appTitle);
        writeRaw("<type>text/html</type>\n");
        writeRaw("</link>\n");
        writeFormatted("<time>%s</time>\n", AppUtils.formatTime(now));
        // The keywords line uses a format localized per activity type and filled with the app
        // title.
        writeFormatted(units.localizeFormat("GPXKeywordsFor%sFmt"), appTitle);
        double minLat;
        double minLon;
        double maxLat;
        double maxLon;
        // Stored bounds collapse to a single point, with min and max equal.
        if (useStoredBounds) {
            minLat = storedLat;
            minLon = storedLon;
            maxLat = minLat;
            maxLon = minLon;
        } else {
            minLat = runStats.getMinLatitude();
            minLon = runStats.getMinLongitude();
            maxLat = runStats.getMaxLatitude();
            maxLon = runStats.getMaxLongitude();
        }
        // Each corner is tested and converted on its own, the same test onPoint applies to track
        // points.
        if (AppUtils.chinaGPSOffset) {
            if (TrackPoint.isOutOfChina(minLat, minLon)) {
                LatLng corrected = TrackPoint.wgs84ToGcj02(minLat, minLon);
                minLat = corrected.latitude;
                minLon = corrected.longitude;
            }
            if (TrackPoint.isOutOfChina(maxLat, maxLon)) {
                LatLng corrected = TrackPoint.wgs84ToGcj02(maxLat, maxLon);
                maxLat = corrected.latitude;
                maxLon = corrected.longitude;
            }
        }
        writeFormatted("<bounds minlat=\"%s\" minlon=\"%s\" maxlat=\"%s\" maxlon=\"%s\"/>\n",
                AppUtils.formatCoordinate(minLat, false), AppUtils.formatCoordinate(minLon, false),
                AppUtils.formatCoordinate(maxLat, false), AppUtils.formatCoordinate(maxLon, false));
        writeRaw("</metadata>\n");
        writeRaw("<trk>\n");
        writeFormatted("<name><![CDATA[%s]]></name>\n", runName);
        writeFormatted("<type><![CDATA[%s]]></type>\n", run.getNameOrDefault());
        if (trackPoints != null) {
            // play drives trackListener, whose callbacks add trkseg and trkpt elements into this
            // writer inside trk.
            trackPoints.play();
        }
        writeRaw("</trk>\n");
        if (includeAppExtensions) {
            writeRaw("<extensions>\n");
            // RunExporter is handed the same writer, so its XML lands inside the extensions
            // element.
            RunExporter exporter = new RunExporter(runId, LapEvent.Unknown, false, writer);
            exporter.writeRunXml();
            exporter.close();
            writeRaw("</extensions>\n");
        }
        writeRaw("</gpx>\n");
        try {
            // A failed close deletes the file and nulls it, which the constructor checks before
            // gzipping.
            writer.close();
        } catch (Exception e) {
            AppLog.logFormatted("RunGPX generateFile", "exception, %s", e.toString());
            deleteFile();
        }
        // closeWriter closes again and sets writer to null; closing an already closed
        // BufferedWriter does nothing.
        closeWriter();
        MeterApplication.hookAfterLaunch();
    }

    private void closeWriter() {
        if (writer != null) {
            try {
                writer.close();
            } catch (Exception e) {
            }
            writer = null;
        }
    }

    private void deleteFile() {
        if (file != null) {
            file.delete();
            file = null;
        }
    }

    byte[] getBytes() {
        // Bytes are read from disk once and reused until clear resets the cache.
        if (cachedBytes != null) {
            return cachedBytes;
        }
        cachedBytes = AppUtils.readFileBytes(file.getAbsolutePath());
        return cachedBytes;
    }

    File getFile() {
        return file;
    }

    String getFileName() {
        return fileName;
    }

    /**
     * Drops all references and closes the writer; the file is deleted unless setKeepFile(true) was
     * called first, in which case it stays on disk and only the reference is dropped.
     */
    void clear() {
        runStats = null;
        heartRateSeries = null;
        cadenceSeries = null;
        temperatureSeries = null;
        trackPoints = null;
        cachedBytes = null;
        closeWriter();
        if (file != null) {
            if (keepFile) {
                file = null;
            } else {
                deleteFile();
            }
        }
        fileName = null;
        runName = null;
        run = null;
        units = null;
        startDate = null;
        appTitle = null;
        yearFormat = null;
        now = null;
    }

    void setKeepFile(boolean keepFile) {
        this.keepFile = keepFile;
    }

    String getFileExtension() {
        return "gpx";
    }

    String getContentType() {
        return "application/gpx+xml";
    }
}
