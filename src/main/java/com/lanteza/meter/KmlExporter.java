/*
 * Writes one stored run as a KML document to a file in the export directory, optionally gzipped,
 * and does all of the work inside the constructor. The constructor gathers the run's track,
 * activity, splits, intervals and route and opens a UTF-8 writer. exportTrack then emits the
 * header styles, the official route path, the start, finish and current markers with the run's own
 * path, the leaderboard, the intervals, the splits and optional extended data, and closes the
 * file. Paths are streamed through the shared pathListener, which takes its segment numbering and
 * style from fields that writePath sets before each replay. Callers read the result through
 * getFile, getBytes, getFileName and getContentType, then call release, which deletes the file
 * unless setKeepFile(true) was called first.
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

final class KmlExporter
{
    private static final TimePoint zeroTime = TimePoint.now();

    /**
     * Turns replayed track segments into KML LineString placemarks. It reads indexFormat,
     * placemarkIndex, styleId and writeAllPoints, so writePath must set those before any replay
     * drives these callbacks.
     */
    private final TrackReplayer.ReplayListener pathListener = new TrackReplayer.ReplayListener()
    {
        @Override
        void onStart(TrackReplayer replayer)
        {
            // Marks the segment as fresh so that onPoint can tell the first written point of the
            // segment apart from the rest.
            newSegment = true;
            write("<Placemark>\n");
            // placemarkIndex starts at 1 for each path and goes up by one per segment. For
            // example, with indexFormat "%02d" the third segment is titled with "03".
            String segmentNumber = AppUtils.format(indexFormat, placemarkIndex++);
            String segmentTitleFormat = AppUtils.localize("KMLNameSegmentFmt");
            writeFormatted(segmentTitleFormat, segmentNumber);
            writeFormatted("<styleUrl>#%s</styleUrl>\n", styleId);
            write("<LineString>\n<extrude>0</extrude>\n<tessellate>1</tessellate>\n<altitudeMode>clampToGround</altitudeMode>\n<coordinates>\n");
        }

        @Override
        void onEnd(TrackReplayer replayer)
        {
            write("</coordinates>\n</LineString>\n</Placemark>\n");
        }

        @Override
        void onPoint(TrackReplayer replayer, double absoluteTime, double latitude, double longitude, double altitude, boolean pause)
        {
            // Invalid samples are dropped without output, so a segment can end up with fewer
            // coordinates than replayed points, or with none at all.
            if (!AppUtils.isValidCoordinate(latitude, longitude))
            {
                return;
            }
            if (AppUtils.chinaGPSOffset && TrackPoint.isOutOfChina(latitude, longitude))
            {
                LatLng correctedSample = TrackPoint.wgs84ToGcj02(latitude, longitude);
                latitude = correctedSample.latitude;
                longitude = correctedSample.longitude;
            }
            // KML coordinate tuples are longitude first, then latitude, with an optional altitude.
            String longitudeText = AppUtils.formatCoordinate(longitude, false);
            String latitudeText = AppUtils.formatCoordinate(latitude, false);
            if (AppUtils.isValidAltitude(altitude))
            {
                writeFormatted("%s,%s,%.1f\n", longitudeText, latitudeText, altitude);
            }
            else
            {
                writeFormatted("%s,%s\n", longitudeText, latitudeText);
            }
            // When writeAllPoints is set, which is the case for the official route when it is this
            // run itself, the first valid point of each segment is written a second time.
            if (writeAllPoints && newSegment)
            {
                if (AppUtils.isValidAltitude(altitude))
                {
                    writeFormatted("%s,%s,%.1f\n", longitudeText, latitudeText, altitude);
                }
                else
                {
                    writeFormatted("%s,%s\n", longitudeText, latitudeText);
                }
            }
            // Cleared only after a valid point has been written, so skipped invalid points leave
            // the segment still counted as new.
            newSegment = false;
        }
    };

    private final int trackId;
    private LapEvent exportContext;
    private final boolean extendedData;
    /**
     * When true, every placemark and path is placed at the default coordinates and written with
     * visibility 0. This happens for indoor runs, when location services are off, or when no track
     * data exists.
     */
    private boolean useDefaultPosition;
    private RunDataSeries track;
    private double defaultLat;
    private double defaultLon;
    private double defaultAlt;
    private TrackReplayer path;
    private Activity2 sport;
    private RideSeries splits;
    private TrackRecord intervals;
    private final int routeId;
    private final boolean noAverages;
    private final boolean isLive;
    /**
     * Per-path state written by writePath and read by pathListener during the replay.
     */
    private boolean writeAllPoints;
    private boolean newSegment;
    private int placemarkIndex;
    private String indexFormat;
    private String styleId;
    private String fileName;
    private File outputFile;
    private Writer writer;
    private DateFormat dateFormat;
    private DateFormat timeFormat;
    /**
     * Holds the file contents after the first getBytes call. release clears it.
     */
    private byte[] cachedBytes;
    /**
     * Decides whether release keeps or deletes the exported file.
     */
    private boolean keepFile;

    KmlExporter(int trackId, LapEvent exportContext, boolean extendedData, boolean gzip, boolean preferPrivate)
    {
        double started = AppUtils.uptimeSeconds();
        this.trackId = trackId;
        this.exportContext = exportContext;
        this.extendedData = extendedData;
        // A run without location services, or one marked as indoors, gets no real coordinates. A
        // missing track also forces this mode a few lines below.
        this.useDefaultPosition = !AppUtils.useLocationServices || RunStore.usesIndoors(trackId);
        track = RunDataSeries.create(trackId);
        if (track == null)
        {
            useDefaultPosition = true;
        }
        if (useDefaultPosition)
        {
            // With location services on, the map center is the fallback position. If no center is
            // stored, the coordinates keep their field default of 0.
            if (AppUtils.useLocationServices)
            {
                RunStore.GeoPoint place = RunStore.getMapCenter(trackId);
                if (place != null)
                {
                    defaultLat = place.getLatitude();
                    defaultLon = place.getLongitude();
                    defaultAlt = place.getLatitudeOrAltitude();
                }
            }
            else
            {
                defaultLat = 0;
                defaultLon = 0;
                defaultAlt = 0;
            }
        }
        else
        {
            // A replayer for the run's own path exists only when real coordinates are in use, so
            // path is null in default-position mode.
            path = TrackReplayer.create(trackId, null, pathListener);
        }
        sport = RunStore.getActivity(trackId);
        DistanceUnit2 distanceUnit = sport.getDistanceUnit();
        // The split length is at least one display unit converted by AppUtils.convertDistance, and
        // is raised to the activity's own split distance when that is larger.
        double splitDiv = 1.0 / AppUtils.convertDistance(distanceUnit, 1.0);
        if (sport.getSplitDistance() > splitDiv)
        {
            splitDiv = sport.getSplitDistance();
        }
        splits = RideSeries.create(trackId, splitDiv, sport.getDistanceUnit());
        intervals = TrackRecord.create(trackId);
        routeId = RunStore.getRouteIdForRun(trackId);
        noAverages = RunStore.isPathOnly(trackId);
        int activeRunId = RunModel.getActiveRunId();
        // The export counts as live only for the currently active run that has not finished yet.
        // Live exports read their figures from RunModel instead of the stored run info.
        isLive = trackId == activeRunId && !RunModel.isRunDone();
        newSegment = true;
        placemarkIndex = 1;
        fileName = RunStore.buildFileName(trackId, "kml", ViewType.Run);
        outputFile = new File(AppUtils.getExportDirectory(preferPrivate), fileName);
        try
        {
            // The file is opened before any content is produced, and exportTrack writes into this
            // writer.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile), StandardCharsets.UTF_8));
        }
        catch (Exception tex)
        {
            AppLog.logFormatted("RunKML RunKML", "exception, %s", tex.toString());
            // On failure the writer is closed and the file deleted, and deleteOutputFile nulls
            // outputFile, so the check below skips the whole export.
            closeWriter();
            deleteOutputFile();
        }
        if (outputFile != null)
        {
            dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
            timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
            // exportTrack closes the writer when it finishes, so the file is complete on disk
            // before it is gzipped.
            exportTrack();
            if (gzip)
            {
                String gzipPath = outputFile.getAbsolutePath();
                String targetGzipPath = gzipPath.concat(".gz");
                // On success the plain file is replaced by the .gz file, and fileName and
                // outputFile both point at it. On failure the partial .gz is deleted and the plain
                // file is kept.
                if (AppUtils.gzipFile(gzipPath, targetGzipPath))
                {
                    outputFile.delete();
                    outputFile = new File(targetGzipPath);
                    fileName = fileName.concat(".gz");
                }
                else
                {
                    new File(targetGzipPath).delete();
                }
            }
            double completed = AppUtils.uptimeSeconds();
            double elapsed = completed - started;
            double byteCount = 0;
            // outputFile can be null here only if it was cleared earlier, so the size falls back
            // to 0 KB instead of failing.
            if (outputFile != null)
            {
                byteCount = (double)outputFile.length();
            }
            AppLog.logFormatted("RunKML generate", "%s, %.3f secs, %.1f KB", fileName, elapsed, byteCount / 1024.0);
        }
    }

    /**
     * Writes the whole document in order: the header with every style first, so that later
     * placemarks can refer to them, then each folder, then the footer, and finally closes the
     * writer.
     */
    private void exportTrack()
    {
        MeterApplication.hookBeforeLaunch();
        writeHeader();
        writeOfficialRoute();
        // -1 is the marker for "no live distance". It stays -1 for finished runs or when RunModel
        // has no distance, and is passed on to the leaderboard.
        double distanceSoFar = -1;
        double splitDistance = -1;
        if (isLive)
        {
            Double distance = RunModel.getDistance();
            if (distance != null)
            {
                distanceSoFar = distance;
                if (distance >= 0)
                {
                    splitDistance = RunModel.getDistanceTotal();
                }
            }
        }
        LeaderboardEntry selected = null;
        // A leaderboard entry for this run is looked up only while a run is active or a server
        // tracker is in use. In every other case the session location is tried next.
        if (RunModel.isRunActive() || RunModel.isServerTracker())
        {
            selected = LeaderboardEntry.of(trackId, distanceSoFar, splitDistance);
        }
        TrackPoint endPoint = null;
        if (selected != null)
        {
            endPoint = selected.getLocation();
        }
        if (endPoint == null)
        {
            endPoint = RunModel.getLocationSession();
        }
        // An end point that fails validation is dropped, so writeMarkers writes no
        // current-position placemark for it.
        if (!AppUtils.isValidPoint(endPoint))
        {
            endPoint = null;
        }
        writeMarkers(endPoint);
        writeLeaderboard(distanceSoFar, splitDistance);
        writeIntervals();
        writeSplits();
        writeExtendedData();
        writeFooter();
        closeWriter();
        MeterApplication.hookAfterLaunch();
    }

    /**
     * Close errors are ignored. Setting writer to null makes any later call a no-op, which release
     * depends on because it calls this again after exportTrack has already closed the writer.
     */
    private void closeWriter()
    {
        if (writer != null)
        {
            try
            {
                writer.close();
            }
            catch (Exception tex)
            {
            }
            writer = null;
        }
    }

    /**
     * Nulling outputFile is what the constructor and release rely on to know that no file remains.
     */
    private void deleteOutputFile()
    {
        if (outputFile != null)
        {
            outputFile.delete();
            outputFile = null;
        }
    }

    /**
     * Builds the finish or current placemark description as parts joined by ", ". A part is added
     * only when its value is positive or averages are allowed. For example, with averages on, no
     * energy and no climb, the result reads time, then distance, then average pace.
     */
    private String buildSummary()
    {
        double routeDistance = 0;
        double altitudeUsed = 0;
        double displayDistance = 0;
        double energyUsed = 0;
        double climbUsed = 0;
        double dropUsed = 0;
        boolean usePace = false;
        boolean useSpeed = false;
        double avgPace = 0;
        double avgSpeed = 0;
        // Live runs take their figures from RunModel, and speed or pace counts only when RunModel
        // returns a value. Finished runs use the stored run info and always compute an average
        // from distance and time.
        if (isLive)
        {
            Double distance = RunModel.getDistance();
            if (distance != null)
            {
                displayDistance = distance;
            }
            altitudeUsed = RunModel.getAltitude();
            routeDistance = RunModel.getDistanceTotal();
            if (sport.isSpeedBased())
            {
                Double speed = RunModel.getAvgPower();
                if (speed != null)
                {
                    avgSpeed = speed;
                    useSpeed = true;
                }
            }
            else
            {
                Double pace = RunModel.getAveragePace();
                if (pace != null)
                {
                    avgPace = pace;
                    usePace = true;
                }
            }
            climbUsed = RunModel.getTotalAscent();
            dropUsed = RunModel.getDistancePerStep();
            energyUsed = RunModel.getEnergy();
        }
        else
        {
            RunStore.RunInfo run = RunStore.getRunInfo(trackId);
            if (run != null)
            {
                // In the stored case this variable holds the run time and altitudeUsed holds the
                // stopped time. They are later formatted as durations.
                displayDistance = run.getRunTime();
                altitudeUsed = run.getStoppedTime();
                routeDistance = run.getDistance();
                climbUsed = run.getAscent();
                dropUsed = run.getDescent();
                energyUsed = run.getCalories();
            }
            // The average is computed from routeDistance and the run time. Both stay 0 if the run
            // info is missing, and the result then depends on how AppUtils.computeSpeed or
            // computePace treat zero.
            if (sport.isSpeedBased())
            {
                avgSpeed = AppUtils.computeSpeed(routeDistance, displayDistance);
                useSpeed = true;
            }
            else
            {
                avgPace = AppUtils.computePace(routeDistance, displayDistance);
                usePace = true;
            }
        }
        String summary = "";
        // Runs stored as path only skip the time part and the average part. Distance, energy,
        // ascent, descent and stopped time can still appear.
        if (!noAverages)
        {
            String activityFormat = sport.getType().getLabel("%sTimeLower");
            String timeText = TimeFormat.formatDuration(displayDistance, false);
            summary = summary.concat(AppUtils.format("%s %s", activityFormat, timeText));
        }
        if (routeDistance > 0)
        {
            if (summary.length() > 0)
            {
                summary = summary.concat(", ");
            }
            DistanceUnit2 distanceUnitName = sport.getDistanceUnit();
            String distanceText = AppUtils.formatDistance(distanceUnitName, routeDistance, false, true, false);
            summary = summary.concat(distanceText);
        }
        if (!noAverages)
        {
            // Speed takes priority over pace, and at most one of the two averages is appended.
            if (useSpeed)
            {
                if (summary.length() > 0)
                {
                    summary = summary.concat(", ");
                }
                String avgSpeedText = AppUtils.formatSpeed(sport.getDistanceUnit(), avgSpeed, true);
                String avgSpeedLabel = AppUtils.localize("KMLAverageSpeedFmt");
                String avgSpeedValue = AppUtils.format(avgSpeedLabel, avgSpeedText);
                summary = summary.concat(avgSpeedValue);
            }
            else if (usePace)
            {
                if (summary.length() > 0)
                {
                    summary = summary.concat(", ");
                }
                String avgPaceText = AppUtils.formatPace(sport.getDistanceUnit(), avgPace, true);
                String avgPaceLabel = AppUtils.localize("KMLAveragePaceFmt");
                String avgPaceValue = AppUtils.format(avgPaceLabel, avgPaceText);
                summary = summary.concat(avgPaceValue);
            }
        }
        if (energyUsed > 0)
        {
            if (summary.length() > 0)
            {
                summary = summary.concat(", ");
            }
            // The energy text and its label follow the calories setting: with calories on,
            // KMLCaloriesFmt is used, otherwise KMLEnergyBurnFmt.
            String energyText = AppUtils.formatEnergy(energyUsed, !AppUtils.useCalories);
            String energyLabelKey = "KMLEnergyBurnFmt";
            if (AppUtils.useCalories)
            {
                energyLabelKey = "KMLCaloriesFmt";
            }
            String energyLabel = AppUtils.localize(energyLabelKey);
            String energyValue = AppUtils.format(energyLabel, energyText);
            summary = summary.concat(energyValue);
        }
        if (climbUsed > 0)
        {
            if (summary.length() > 0)
            {
                summary = summary.concat(", ");
            }
            String ascentText = AppUtils.formatElevation(sport.getDistanceUnit(), climbUsed, true, false);
            String ascentLabel = AppUtils.localize("KMLAscentFmt");
            String ascentValue = AppUtils.format(ascentLabel, ascentText);
            summary = summary.concat(ascentValue);
        }
        if (dropUsed > 0)
        {
            if (summary.length() > 0)
            {
                summary = summary.concat(", ");
            }
            String descentText = AppUtils.formatElevation(sport.getDistanceUnit(), dropUsed, true, false);
            String descentLabel = AppUtils.localize("KMLDescentFmt");
            String descentValue = AppUtils.format(descentLabel, descentText);
            summary = summary.concat(descentValue);
        }
        if (altitudeUsed > 0)
        {
            if (summary.length() > 0)
            {
                summary = summary.concat(", ");
            }
            String stoppedTimeText = TimeFormat.formatDuration(altitudeUsed, false);
            String stoppedTimeLabel = AppUtils.localize("KMLStoppedTimeFmt");
            String stoppedTimeValue = AppUtils.format(stoppedTimeLabel, stoppedTimeText);
            summary = summary.concat(stoppedTimeValue);
        }
        return summary;
    }

    /**
     * Writes the XML prolog, the opening kml and Document elements, the document name and import
     * link, and every Style that later placemarks refer to by id.
     */
    private void writeHeader()
    {
        write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        // Extended export declares an extra namespace on the server host, placed on the root kml
        // element.
        if (extendedData)
        {
            writeFormatted("<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:lanteza=\"http://%s/xmlschemas/1\">\n", AppUtils.serverHost());
        }
        else
        {
            write("<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n");
        }
        write("<Document>\n");
        String documentNameTemplate = "<name>%s</name>\n";
        String documentName = RunStore.buildFileName(trackId, "kml", ViewType.Run);
        writeFormatted(documentNameTemplate, documentName);
        String documentDescriptionTemplate = "<description>\n<![CDATA[<a href=\"%s\">%s</a>]]>\n</description>\n";
        String runUrl = RunStore.buildRunFileUrl(trackId, "https", "kml", ViewType.Run);
        String appImportTarget = AppUtils.getAppName();
        String importIntoAppLabel = AppUtils.localize("ImportIntoAppFmt");
        String runImportLink = AppUtils.format(importIntoAppLabel, appImportTarget);
        writeFormatted(documentDescriptionTemplate, runUrl, runImportLink);
        // Line colors are KML aabbggrr hex strings. currentPathStyle is used for the run's own
        // path and officialPathStyle for the route path.
        writeLineStyle("currentPathStyle", "aaff0000");
        writeLineStyle("officialPathStyle", "888d1baa");
        String host = AppUtils.serverHost();
        String iconTemplate = "https://%s/i/icon%s.png";
        String bestIconHref = AppUtils.format(iconTemplate, host, "Best");
        writeIconStyle("bestIconStyle", bestIconHref);
        String medianIconHref = AppUtils.format(iconTemplate, host, "Median");
        writeIconStyle("medianIconStyle", medianIconHref);
        String worstIconHref = AppUtils.format(iconTemplate, host, "Worst");
        writeIconStyle("worstIconStyle", worstIconHref);
        String currentIconHref = AppUtils.format(iconTemplate, host, "Current");
        writeIconStyle("currentIconStyle", currentIconHref);
        String startIconHref = AppUtils.format(iconTemplate, host, "Start");
        writeIconStyle("startIconStyle", startIconHref);
        String finishIconHref = AppUtils.format(iconTemplate, host, "Finish");
        writeIconStyle("finishIconStyle", finishIconHref);
        // Styles are defined for competitor icons 0 to 5. writeLeaderboard builds competitor style
        // ids from the competitor's icon id.
        String competitorIconTemplate = "https://%s/i/iconCompetitor%d.png";
        String competitor0IconHref = AppUtils.format(competitorIconTemplate, host, 0);
        writeIconStyle("competitor0IconStyle", competitor0IconHref);
        String competitor1IconHref = AppUtils.format(competitorIconTemplate, host, 1);
        writeIconStyle("competitor1IconStyle", competitor1IconHref);
        String competitor2IconHref = AppUtils.format(competitorIconTemplate, host, 2);
        writeIconStyle("competitor2IconStyle", competitor2IconHref);
        String competitor3IconHref = AppUtils.format(competitorIconTemplate, host, 3);
        writeIconStyle("competitor3IconStyle", competitor3IconHref);
        String competitor4IconHref = AppUtils.format(competitorIconTemplate, host, 4);
        writeIconStyle("competitor4IconStyle", competitor4IconHref);
        String competitor5IconHref = AppUtils.format(competitorIconTemplate, host, 5);
        writeIconStyle("competitor5IconStyle", competitor5IconHref);
        // Numbered interval styles are written for up to 100 intervals. Once the index passes 100,
        // a single shared intervalIconStyle is written and the loop stops. For example, 150
        // intervals give interval1IconStyle to interval100IconStyle plus intervalIconStyle, which
        // matches how writeIntervals picks ids.
        if (intervals != null && intervals.getCount() > 0)
        {
            int index = 0;
            while (index < intervals.getCount())
            {
                index++;
                if (index > 100)
                {
                    String intervalIconHref = AppUtils.format(iconTemplate, host, "Interval");
                    writeIconStyle("intervalIconStyle", intervalIconHref);
                    break;
                }
                String intervalStyleKey = AppUtils.format("interval%dIconStyle", index);
                String intervalIconHref = AppUtils.format(iconTemplate, host, "Interval" + index);
                writeIconStyle(intervalStyleKey, intervalIconHref);
            }
        }
        // Split styles follow the same scheme keyed by lap number. Laps numbered 0 or less are
        // skipped. At the first lap number above 1000, one shared kilometerIconStyle or
        // mileIconStyle is written and the loop ends.
        if (splits != null && splits.getValidCount() > 0)
        {
            String splitIconTemplate = "https://%s/i/icon%s%d.png";
            boolean metricSplits = sport.getDistanceUnit() == DistanceUnit2.Kilometers;
            int index = 0;
            int count = splits.getCount();
            while (index < count)
            {
                ActivityMetrics split = splits.getSample(index);
                index++;
                int splitNumber = split.getLapNumber();
                if (splitNumber <= 0)
                {
                    continue;
                }
                if (splitNumber > 1000.0)
                {
                    String splitStyleKey = AppUtils.format("%sIconStyle", metricSplits ? "kilometer" : "mile");
                    String systemName = metricSplits ? "Kilometer" : "Mile";
                    String splitIconHref = AppUtils.format(iconTemplate, host, systemName);
                    writeIconStyle(splitStyleKey, splitIconHref);
                    break;
                }
                String splitStyleKey = AppUtils.format("%s%dIconStyle", metricSplits ? "kilometer" : "mile", splitNumber);
                String systemName = metricSplits ? "Kilometer" : "Mile";
                String splitIconHref = AppUtils.format(splitIconTemplate, host, systemName, splitNumber);
                writeIconStyle(splitStyleKey, splitIconHref);
            }
        }
    }

    private void writeFooter()
    {
        write("</Document>\n</kml>\n");
    }

    /**
     * The hot spot at x 0.5 and y 0 (fractions) anchors each icon at its bottom center on the
     * coordinate.
     */
    private void writeIconStyle(String id, String href)
    {
        String template = "<Style id=\"%s\">\n<IconStyle><Icon><href>%s</href></Icon>\n" +
                "<hotSpot x=\"0.5\" y=\"0.0\" xunits=\"fraction\" yunits=\"fraction\"/>\n" +
                "</IconStyle>\n</Style>\n";
        writeFormatted(template, id, href);
    }

    /**
     * Writes one point placemark per finished interval, in stored order. An empty or missing
     * interval list writes no folder at all.
     */
    private void writeIntervals()
    {
        if (intervals == null || intervals.getCount() == 0)
        {
            return;
        }
        write("<Folder>\n");
        String intervalsLabel = AppUtils.localize("KMLNameIntervals");
        write(intervalsLabel);
        write("<open>1</open>\n");
        boolean speedBased = sport.isSpeedBased();
        int copyIndex = 0;
        while (copyIndex < intervals.getCount())
        {
            IntervalInfo interval = intervals.getSampleAt(copyIndex);
            // The index is advanced before pending intervals are skipped, so numbering and style
            // ids follow each interval's position in the full list, matching the styles that
            // writeHeader defined.
            copyIndex++;
            if (interval.isPending())
            {
                continue;
            }
            String name;
            if (interval.getName() != null && interval.getName().length() > 0)
            {
                name = interval.getName();
            }
            else
            {
                String numberTemplate = AppUtils.localize("KMLIntervalNumberFmt");
                // An unnamed interval is named by its 1-based position. For example, the third
                // stored interval gets the number 3.
                name = AppUtils.format(numberTemplate, copyIndex);
            }
            String labelKey;
            String suffix;
            if (speedBased)
            {
                labelKey = "KMLIntervalNameSpeedFmt";
                suffix = AppUtils.formatSpeed(sport.getDistanceUnit(), AppUtils.computeSpeed(interval.getIntervalDistance(), interval.getIntervalRunTime()), true);
            }
            else
            {
                labelKey = "KMLIntervalNamePaceFmt";
                suffix = AppUtils.formatPace(sport.getDistanceUnit(), AppUtils.computePace(interval.getIntervalDistance(), interval.getIntervalRunTime()), true);
            }
            String nameTemplate = AppUtils.localize(labelKey);
            String label = AppUtils.format(nameTemplate, name, suffix);
            String styleId = "intervalIconStyle";
            // Matches the limit in writeHeader. Intervals past the 100th share the generic style.
            if (copyIndex <= 100)
            {
                String styleTemplate = "interval%dIconStyle";
                styleId = AppUtils.format(styleTemplate, copyIndex);
            }
            double latitude = useDefaultPosition ? defaultLat : interval.getLatitude();
            double longitude = useDefaultPosition ? defaultLon : interval.getLongitude();
            boolean visible = !useDefaultPosition;
            writePlacemark(latitude, longitude, label, null, styleId, visible);
        }
        write("</Folder>\n");
    }

    /**
     * Writes one placemark per leaderboard marker. routeDistance and splitDistance may be the -1
     * markers from exportTrack. An empty marker list writes no folder at all.
     */
    private void writeLeaderboard(double routeDistance, double splitDistance)
    {
        MarkerList markers = new MarkerList(trackId, routeDistance, splitDistance, isLive);
        if (markers.getMarkers().size() == 0)
        {
            return;
        }
        write("<Folder>\n");
        String leaderboardTitle = AppUtils.localize("Leaderboard");
        writeFormatted("<name>%s</name>\n", leaderboardTitle);
        write("<open>1</open>\n");
        for (LeaderboardEntry sample : markers.getMarkers())
        {
            String activityLabel;
            // Live labels lead with distance or time, depending on the split mode, and always add
            // the average. Finished labels show time, average or distance alone, again by split
            // mode.
            if (isLive)
            {
                if (AppUtils.splitMode == RunModel.SplitMode.LeastTime ||
                        AppUtils.splitMode == RunModel.SplitMode.GreatestTime ||
                        AppUtils.splitMode == RunModel.SplitMode.FastestAverage)
                {
                    activityLabel = AppUtils.formatDistance(sport.getDistanceUnit(), sample.getDistance(), false, true, false);
                }
                else
                {
                    String activityFormat = sport.getType().getLabel("%sTime");
                    String timeText = TimeFormat.formatDuration(sample.getTime(), false);
                    activityLabel = AppUtils.format("%s %s", activityFormat, timeText);
                }
                if (sport.isSpeedBased())
                {
                    String speedText = AppUtils.formatSpeed(sport.getDistanceUnit(), sample.getSpeed(), true);
                    String speedTemplate = AppUtils.localize("KMLNameAverageSpeedFmt");
                    String speedLabel = AppUtils.format(speedTemplate, speedText);
                    activityLabel = activityLabel.concat(AppUtils.format(" - %s", speedLabel));
                }
                else
                {
                    String paceText = AppUtils.formatPace(sport.getDistanceUnit(), sample.getPace(), true);
                    String paceTemplate = AppUtils.localize("KMLNameAveragePaceFmt");
                    String paceLabel = AppUtils.format(paceTemplate, paceText);
                    activityLabel = activityLabel.concat(AppUtils.format(" - %s", paceLabel));
                }
            }
            else if (AppUtils.splitMode == RunModel.SplitMode.LeastTime ||
                    AppUtils.splitMode == RunModel.SplitMode.GreatestTime)
            {
                String activityFormat = sport.getTypeString("%sTime");
                String timeText = TimeFormat.formatDuration(sample.getTime(), false);
                activityLabel = AppUtils.format("%s %s", activityFormat, timeText);
            }
            else if (AppUtils.splitMode == RunModel.SplitMode.FastestAverage)
            {
                if (sport.isSpeedBased())
                {
                    String speedText = AppUtils.formatSpeed(sport.getDistanceUnit(), sample.getSpeed(), true);
                    String speedTemplate = AppUtils.localize("KMLNameAverageSpeedFmt");
                    activityLabel = AppUtils.format(speedTemplate, speedText);
                }
                else
                {
                    String paceText = AppUtils.formatPace(sport.getDistanceUnit(), sample.getPace(), true);
                    String paceTemplate = AppUtils.localize("KMLNameAveragePaceFmt");
                    activityLabel = AppUtils.format(paceTemplate, paceText);
                }
            }
            else
            {
                activityLabel = AppUtils.formatDistance(sport.getDistanceUnit(), sample.getDistance(), false, true, false);
            }
            String nameKey = null;
            String styleId = null;
            // Picks the display name and icon. This run uses competitor 0 and the current icon.
            // The result's best, median and worst ids get their own icons. Any other marker uses
            // its competitor's entry type, where 0 gives initials, 1 the name and 2 a numbered
            // label.
            if (sample.getActivityId() == trackId)
            {
                Competitor competitor = Competitor.getById(0);
                if (competitor != null)
                {
                    switch (competitor.getEntryType())
                    {
                        case 0:
                            nameKey = competitor.getInitials();
                            break;
                        case 1:
                            nameKey = competitor.getName();
                            break;
                        case 2:
                            nameKey = AppUtils.localize("KMLCurrent");
                            break;
                    }
                }
                styleId = "currentIconStyle";
            }
            else if (sample.getActivityId() == markers.getResult().getCadenceIndex())
            {
                nameKey = sport.getTypeString("Best%s");
                styleId = "bestIconStyle";
            }
            else if (sample.getActivityId() == markers.getResult().getPowerIndex())
            {
                nameKey = sport.getTypeString("Median%s");
                styleId = "medianIconStyle";
            }
            else if (sample.getActivityId() == markers.getResult().getDistanceIndex())
            {
                nameKey = sport.getTypeString("Worst%s");
                styleId = "worstIconStyle";
            }
            else
            {
                int competitorId = RunStore.getCompetitorId(sample.getActivityId());
                Competitor competitor = Competitor.getById(competitorId);
                if (competitor != null)
                {
                    switch (competitor.getEntryType())
                    {
                        case 0:
                            nameKey = competitor.getInitials();
                            break;
                        case 1:
                            nameKey = competitor.getName();
                            break;
                        case 2:
                            String nameTemplate = AppUtils.localize("KMLCompetitorNumberFmt");
                            nameKey = AppUtils.format(nameTemplate, competitor.getPosition());
                            break;
                    }
                    styleId = AppUtils.format("competitor%dIconStyle", competitor.getIconId());
                }
                else
                {
                    styleId = "competitorIconStyle";
                }
            }
            String activityTitleFormat = "%s - %s";
            String markerName = AppUtils.format(activityTitleFormat, nameKey, activityLabel);
            double latitude = useDefaultPosition ? defaultLat : sample.getLocation().getLatitude();
            double longitude = useDefaultPosition ? defaultLon : sample.getLocation().getLongitude();
            // Other entries are shown only in live exports. In finished exports only this run's
            // own marker is visible, and nothing is visible in default-position mode.
            boolean visible = !useDefaultPosition && (isLive || sample.getActivityId() == trackId);
            writePlacemark(latitude, longitude, markerName, null, styleId, visible);
        }
        write("</Folder>\n");
    }

    private void writeLineStyle(String id, String color)
    {
        String template = "<Style id=\"%s\">\n<LineStyle>\n<color>%s</color>\n<width>4</width>\n</LineStyle>\n</Style>\n";
        writeFormatted(template, id, color);
    }

    /**
     * Writes the activity folder with start, finish or current markers and the run's own path. It
     * does nothing when there is neither an end point nor track data.
     */
    private void writeMarkers(TrackPoint endPoint)
    {
        if (endPoint == null && track == null)
        {
            return;
        }
        TimeStamps stamps = buildTimeStamps();
        write("<Folder>\n");
        Activity2 activity2 = Activity2.getById(sport.getActivityId());
        String title = activity2.getFullName();
        writeFormatted(AppUtils.localize("KMLNameOnFmt"), title, stamps.getDate());
        write("<open>1</open>\n");
        if (useDefaultPosition || track != null)
        {
            String startTemplate = AppUtils.localize("KMLStartNameFmt");
            String startName = AppUtils.format(startTemplate, stamps.getStartTime());
            if (useDefaultPosition)
            {
                writePlacemark(defaultLat, defaultLon, startName, null, "startIconStyle", !useDefaultPosition);
            }
            else
            {
                // The first track point holds latitude in startValue and longitude in endValue.
                // The finish marker below reads the last point the same way.
                double startLatitude = track.getData().getPoints()[0].startValue;
                double startLongitude = track.getData().getPoints()[0].endValue;
                writePlacemark(startLatitude, startLongitude, startName, null, "startIconStyle", true);
            }
        }
        // Finished runs get a finish marker carrying the summary. Live runs instead get a
        // current-position marker at endPoint, named as running or stopped by the run state.
        if (!isLive)
        {
            if (useDefaultPosition || track != null)
            {
                String finishName;
                if (noAverages)
                {
                    finishName = AppUtils.localize("KMLFinishName");
                }
                else
                {
                    String finishTemplate = AppUtils.localize("KMLFinishNameNoAverageFmt");
                    finishName = AppUtils.format(finishTemplate, stamps.finishTime);
                }
                if (useDefaultPosition)
                {
                    writePlacemark(defaultLat, defaultLon, finishName, buildSummary(), "finishIconStyle", !useDefaultPosition);
                }
                else
                {
                    // The last index is the point count minus 1, which assumes the track has at
                    // least one point.
                    int last = track.getData().getPointCount() - 1;
                    CoordinatePoint[] dataSamples = track.getData().getPoints();
                    double finishLatitude = dataSamples[last].startValue;
                    double finishLongitude = track.getData().getPoints()[last].endValue;
                    writePlacemark(finishLatitude, finishLongitude, finishName, buildSummary(), "finishIconStyle", true);
                }
            }
        }
        else if (endPoint != null)
        {
            RunState runState = RunModel.getRunState();
            String currentName;
            if (runState == RunState.Running)
            {
                String currentTemplate = AppUtils.localize("KMLCurrentNameNowNoAverageFmt");
                currentName = AppUtils.format(currentTemplate, stamps.currentTime);
            }
            else
            {
                String stoppedTemplate = AppUtils.localize("KMLCurrentNameStoppedNoAverageFmt");
                currentName = AppUtils.format(stoppedTemplate, stamps.currentTime);
            }
            String summary = buildSummary();
            double latitude = useDefaultPosition ? defaultLat : endPoint.getLatitude();
            double longitude = useDefaultPosition ? defaultLon : endPoint.getLongitude();
            boolean visible = !useDefaultPosition;
            writePlacemark(latitude, longitude, currentName, summary, "currentIconStyle", visible);
        }
        // path is non-null only when real coordinates are in use, and in that case the track is
        // present as well.
        if (path != null && (useDefaultPosition || track != null))
        {
            String pathName = AppUtils.localize("KMLPath");
            writePath(path, pathName, "currentPathStyle", false, useDefaultPosition);
        }
        write("</Folder>\n");
    }

    /**
     * Draws the route's official run as a path when this run has a real route whose official run
     * id is valid. The path is drawn bold, with writeAllPoints set, when that official run is this
     * run itself.
     */
    private void writeOfficialRoute()
    {
        int officialRouteId = -1;
        TrackReplayer officialPath = null;
        if (Route.isRealRouteId(routeId))
        {
            officialRouteId = Route.resolveOfficialRunId(routeId);
            if (RunStore.isValidRunId(officialRouteId))
            {
                officialPath = TrackReplayer.create(officialRouteId, null, pathListener);
            }
        }
        if (officialPath != null)
        {
            String routeName = Route.getRouteName(routeId);
            String formatted = AppUtils.localize("KMLRouteFmt");
            String pathName = AppUtils.format(formatted, routeName);
            writePath(officialPath, pathName, "officialPathStyle", trackId == officialRouteId, false);
        }
    }

    /**
     * Sets the shared listener state and then produces the segments. In default-position mode it
     * synthesizes a single one-point segment at the default position. Otherwise the replayer,
     * which was created with pathListener, drives the callbacks.
     */
    private void writePath(TrackReplayer path, String name, String styleId, boolean bold, boolean useDefaultPosition)
    {
        write("<Folder>\n");
        if (name != null)
        {
            writeFormatted("<name><![CDATA[%s]]></name>\n", name);
        }
        write("<open>0</open>\n");
        // Numbering restarts for each path, and the pad width matches the digit count of the
        // segment count. For example, 12 segments give "%02d", so titles run from 01 to 12.
        placemarkIndex = 1;
        int digitCount = digitCount(path.getSegmentCount());
        // The doubled percent sign survives formatting as a literal %, producing a pattern such as
        // "%02d".
        indexFormat = AppUtils.format("%%0%dd", digitCount);
        this.styleId = styleId;
        writeAllPoints = bold;
        if (useDefaultPosition)
        {
            pathListener.onStart(null);
            pathListener.onPoint(null, 0, defaultLat, defaultLon, defaultAlt, useDefaultPosition);
            pathListener.onEnd(null);
        }
        else
        {
            path.play();
        }
        write("</Folder>\n");
    }

    /**
     * Counts decimal digits of the absolute value by dividing by 10 until the value drops below
     * 10. For example, 0 and 9 give 1, 10 gives 2 and 345 gives 3.
     */
    private int digitCount(int value)
    {
        double number;
        if (value < 0)
        {
            number = -value;
        }
        else
        {
            number = value;
        }
        int digits = 1;
        if (number >= 10)
        {
            while (number >= 10)
            {
                number /= 10;
                digits++;
            }
        }
        return digits;
    }

    /**
     * Writes a single point placemark. The name is wrapped in CDATA and the description is written
     * as given. The coordinates are longitude then latitude, with no altitude.
     */
    private void writePlacemark(double latitude, double longitude, String name, String description, String style, boolean draw)
    {
        write("<Placemark>\n");
        if (name != null)
        {
            writeFormatted("<name><![CDATA[%s]]></name>\n", name);
        }
        writeFormatted("<visibility>%d</visibility>\n", draw ? 1 : 0);
        if (description != null)
        {
            writeFormatted("<description>%s</description>\n", description);
        }
        if (style != null)
        {
            writeFormatted("<styleUrl>#%s</styleUrl>\n", style);
        }
        write("<Point>\n");
        // The same coordinate conversion as in pathListener.onPoint, so point markers and path
        // lines are placed by the same rule.
        if (AppUtils.chinaGPSOffset && TrackPoint.isOutOfChina(latitude, longitude))
        {
            LatLng pointSample = TrackPoint.wgs84ToGcj02(latitude, longitude);
            latitude = pointSample.latitude;
            longitude = pointSample.longitude;
        }
        String coordinateLabel = AppUtils.formatCoordinate(longitude, false);
        String coordinate2Label = AppUtils.formatCoordinate(latitude, false);
        writeFormatted("<coordinates>%s,%s</coordinates>\n", coordinateLabel, coordinate2Label);
        write("</Point>\n");
        write("</Placemark>\n");
    }

    /**
     * Writes one placemark per split with a positive lap number. Splits that are missing or have
     * no valid entries produce no folder.
     */
    private void writeSplits()
    {
        if (splits == null || splits.getValidCount() == 0)
        {
            return;
        }
        write("<Folder>\n");
        String splitsLabel = AppUtils.localize("KMLNameSplits");
        write(splitsLabel);
        write("<open>1</open>\n");
        DistanceUnit2 unit = sport.getDistanceUnit();
        boolean speedBased = sport.isSpeedBased();
        boolean metricSplits = unit == DistanceUnit2.Kilometers;
        String unitTemplate = AppUtils.getUnitKey(unit);
        String lowerUnit = AppUtils.capitalize(unitTemplate);
        // Split numbers are zero-padded to the width of the last non-zero lap number. For example,
        // if the last one is 42, the format is "%02d" and lap 7 shows as "07".
        String splitNumberFormat = AppUtils.format("%%0%dd", digitCount(splits.getLastNonZero()));
        int index = 0;
        int count = splits.getCount();
        while (index < count)
        {
            ActivityMetrics split = splits.getSample(index);
            index++;
            int splitValue = split.getLapNumber();
            if (splitValue <= 0)
            {
                continue;
            }
            String splitNumber = AppUtils.format(splitNumberFormat, splitValue);
            String place;
            String label;
            if (noAverages)
            {
                String labelFormat;
                labelFormat = AppUtils.localize("KMLSplitNameFmt");
                label = AppUtils.format(labelFormat, lowerUnit, splitNumber);
            }
            else if (speedBased)
            {
                String labelFormat;
                labelFormat = AppUtils.localize("KMLSplitNameSpeedFmt");
                place = AppUtils.formatSpeed(sport.getDistanceUnit(), split.getAverageSpeed(), true);
                label = AppUtils.format(labelFormat, lowerUnit, splitNumber, place);
            }
            else
            {
                String labelFormat;
                labelFormat = AppUtils.localize("KMLSplitNamePaceFmt");
                place = AppUtils.formatPace(sport.getDistanceUnit(), split.getAveragePace(), true);
                label = AppUtils.format(labelFormat, lowerUnit, splitNumber, place);
            }
            String styleId;
            // Matches writeHeader: laps above 1000 share the per-unit style, and lower laps use
            // their own numbered style.
            if (splitValue > 1000.0)
            {
                String styleFormat = "%sIconStyle";
                styleId = AppUtils.format(styleFormat, metricSplits ? "kilometer" : "mile");
            }
            else
            {
                String styleFormat = "%s%dIconStyle";
                styleId = AppUtils.format(styleFormat, metricSplits ? "kilometer" : "mile", splitValue);
            }
            double latitude = useDefaultPosition ? defaultLat : split.getLatitude();
            double longitude = useDefaultPosition ? defaultLon : split.getLongitude();
            boolean visible = !useDefaultPosition;
            writePlacemark(latitude, longitude, label, null, styleId, visible);
        }
        write("</Folder>\n");
    }

    /**
     * Write errors are dropped here and in writeFormatted, so a failing disk leaves a truncated
     * file without any error reaching the caller. writer must be open, which the constructor
     * ensures by skipping the export when opening fails.
     */
    private void write(String text)
    {
        try
        {
            writer.write(text);
        }
        catch (IOException io)
        {
        }
    }

    private void writeFormatted(String format, Object... args)
    {
        try
        {
            String formatted = AppUtils.format(format, args);
            writer.write(formatted);
        }
        catch (IOException io)
        {
        }
    }

    /**
     * The run XML is written into the same writer inside ExtendedData, so it must come before
     * writeFooter closes the Document.
     */
    private void writeExtendedData()
    {
        if (extendedData)
        {
            write("<ExtendedData>\n");
            RunExporter runXmlExporter = new RunExporter(trackId, exportContext, true, writer);
            runXmlExporter.writeRunXml();
            runXmlExporter.close();
            write("</ExtendedData>\n");
        }
    }

    /**
     * Formats the date and times in the run's starting time zone. If no stored run info exists,
     * every field stays null.
     */
    private TimeStamps buildTimeStamps()
    {
        TimeStamps stamps = new TimeStamps();
        RunStore.RunInfo run = RunStore.getRunInfo(trackId);
        if (run != null)
        {
            dateFormat.setTimeZone(run.getStartTimeZone());
            timeFormat.setTimeZone(run.getStartTimeZone());
            stamps.date = dateFormat.format(run.getStartTime());
            stamps.startTime = timeFormat.format(run.getStartTime());
            Double distance = RunModel.getDistance();
            double elapsed = 0;
            if (distance != null)
            {
                elapsed = distance;
            }
            elapsed += RunModel.getAltitude();
            // The current time is the start time plus the live elapsed seconds. A finished run's
            // finish time uses its stored run and stopped times.
            TimePoint checkpointTime = TimePoint.addSeconds(elapsed, run.getStartTime());
            stamps.currentTime = timeFormat.format(checkpointTime);
            // Live runs use the same elapsed value for finish and current time.
            TimePoint finish = TimePoint.addSeconds(isLive ? elapsed : run.getRunTime() + run.getStoppedTime(), run.getStartTime());
            stamps.finishTime = timeFormat.format(finish);
        }
        return stamps;
    }

    /**
     * After a successful gzip this name ends in ".gz". It becomes null after release.
     */
    String getFileName()
    {
        return fileName;
    }

    String getContentType()
    {
        return "application/vnd.google-earth.kml+xml";
    }

    /**
     * Drops every reference and closes the writer if it is still open. The exported file is
     * deleted unless keepFile was set, in which case it stays on disk and only the reference is
     * cleared.
     */
    void release()
    {
        exportContext = null;
        track = null;
        path = null;
        sport = null;
        splits = null;
        intervals = null;
        cachedBytes = null;
        closeWriter();
        if (outputFile != null)
        {
            if (keepFile)
            {
                outputFile = null;
            }
            else
            {
                deleteOutputFile();
            }
        }
        fileName = null;
        dateFormat = null;
        timeFormat = null;
        indexFormat = null;
        styleId = null;
    }

    void setKeepFile(boolean keepFile)
    {
        this.keepFile = keepFile;
    }

    /**
     * Reads the file once and caches the bytes, so later calls return the same array until release
     * clears it. outputFile must still be set when the first call is made.
     */
    byte[] getBytes()
    {
        if (cachedBytes != null)
        {
            return cachedBytes;
        }
        cachedBytes = AppUtils.readFileBytes(outputFile.getAbsolutePath());
        return cachedBytes;
    }

    File getFile()
    {
        return outputFile;
    }

    /**
     * Holds the formatted texts for one export. The outer class reads currentTime and finishTime
     * directly, and date and startTime through the getters.
     */
    private static final class TimeStamps
    {
        private String date;
        private String startTime;
        private String currentTime;
        private String finishTime;

        String getDate()
        {
            return date;
        }

        String getStartTime()
        {
            return startTime;
        }
    }
}
