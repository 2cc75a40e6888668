/*
 * Turns a received GPX, TCX, KML or FIT file into one new run row flagged import=1, plus rows in
 * the per-run sample tables, then hands that run to ImportActivity. importFrom picks the first
 * importer whose accepts returns true and calls importFile on it; the importer must call
 * beginImport (or clearData) first, because every add method writes under the runId that
 * beginImport sets. Subclasses feed samples, laps, events and summary setters while SAX callbacks
 * or FIT messages arrive, and the base class keeps sequence numbers and running totals.
 * finishImport writes the summary last, and a failed import removes its run and samples again
 * through discardRun.
 */
package com.lanteza.meter;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the file importers (GPX, TCX, KML and FIT). An import writes one new run flagged with
 * import=1 and its samples; ImportActivity then lets the user finish it.
 */
abstract class BaseImporter {

    /**
     * File formats that can be imported. The value is stored in the import dictionary.
     */
    enum FileType {
        /**
         * The numeric value, not the ordinal, is what beginImport stores in the import dictionary,
         * so existing constants must keep their numbers.
         */
        None(0),
        GPX(1),
        TCX(2),
        KML(3),
        FIT(4);

        private final int value;

        FileType(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }
    }

    /**
     * Where an import comes from: a file, and the uri, MIME type and title it was received with.
     */
    static final class ImportSource {
        private File file;
        private Uri uri;
        private String mimeType;
        private String title;

        File getFile() {
            return file;
        }

        void setFile(File file) {
            this.file = file;
        }

        Uri getUri() {
            return uri;
        }

        void setUri(Uri uri) {
            this.uri = uri;
        }

        String getMimeType() {
            return mimeType;
        }

        void setMimeType(String mimeType) {
            this.mimeType = mimeType;
        }

        String getTitle() {
            return title;
        }

        void setTitle(String title) {
            this.title = title;
        }
    }

    /**
     * Keys of the importContext JSON that is saved in the run's importDict column.
     */
    private static final String KEY_CREATE_ACTIVITY_TYPE_ID = "kImportDictKeyCreateActivityTypeID";
    private static final String KEY_CREATE_ROUTE_NAME = "kImportDictKeyCreateRouteName";
    private static final String KEY_CREATE_IMPORT_FILE_TYPE = "kImportDictKeyCreateImportFileType";

    /**
     * Shared by all importers; -1 until setSelectedCompetitorId is called.
     */
    private static int selectedCompetitorId = -1;
    /**
     * The source of the most recent importFrom call, kept across importer instances until reset.
     */
    private static ImportSource currentSource;

    /**
     * Starts with the file type put in by beginImport; setName and setActivityType add to it, and
     * finishImport writes it again so later additions are kept.
     */
    private final JSONObject importContext = new JSONObject();
    /**
     * -1 until beginImport inserts the run; updateRunInt and discardRun do nothing while it is not
     * positive.
     */
    private int runId = -1;
    private String error;
    private File sourceFile;

    // Options the importers set
    private boolean preserveOrder;
    private boolean supportsLaps;
    private boolean deviceImport;
    private boolean appExtension;
    private boolean routeOnly;

    // SAX state
    private static final String EXTENSION_PREFIX = "lanteza:";
    private int extensionDepth;
    private boolean collectText;
    /**
     * Filled by the SAX characters callback only while collectText is true, and emptied at every
     * element start.
     */
    private StringBuilder text = new StringBuilder();

    // Sequence numbers of the sample tables
    private int coordinateSequence;
    private int altitudeSequence;
    private int heartRateSequence;
    private int sensorSequence;
    private int stepSequence;
    private int temperatureSequence;
    private int stateSequence;
    private int intervalSequence;

    // Last fix of the current segment, for distance steps
    private boolean hasLastPoint;
    private double lastLatitude;
    private double lastLongitude;
    private boolean altitudeSeen;
    /**
     * Counts points added without a time; finishImport compares it with coordinateSequence to
     * decide whether the run is only a path.
     */
    private int routePoints;

    // Totals gathered from samples and events
    private double pointDistance;
    private double runningDuration;
    private double pauseDuration;
    private double sampledTime;
    private double eventRunningTime;
    /**
     * Time offset of the last Start or AutoStart event, or -1 while no start is open.
     */
    private double runningSince = -1;

    // Summary values; a negative value means none was given
    private double duration = -1;
    private double pausedDuration = -1;
    private double distance = -1;
    private double ascent = -1;
    private double descent = -1;
    private double calories = -1;
    private double maxSpeed = Double.NaN;
    private double bestPace = -1;
    private int averageHeartRate = -1;
    private int maxHeartRate = -1;
    private int averageCycleRate = -1;
    private int maxCycleRate = -1;
    private int averageStepRate = -1;
    private int maxStepRate = -1;
    private int stepCount = -1;
    private int averagePower = -1;
    private int maxPower = -1;
    private int adjustedPower = -1;
    /**
     * Bound as it is by finishImport, so -1 stays in avgPowerBalance when the file gives no
     * balance, as beginImport also inserts.
     */
    private int powerBalance = -1;
    private double totalWork = -1;
    private int trainingStress = -1;
    private boolean indoor;
    private String trackName;
    /**
     * Empty rather than null so a run without notes still gets an empty notes value.
     */
    private String notes = "";

    /**
     * Checked in the order forSource lists the importers; the first that returns true does the
     * import.
     */
    abstract boolean accepts(ImportSource source);

    abstract FileType getFileType();

    static int getSelectedCompetitorId() {
        return selectedCompetitorId;
    }

    static void setSelectedCompetitorId(int id) {
        selectedCompetitorId = id;
    }

    /**
     * Forgets the source of the last import.
     */
    static void reset() {
        currentSource = null;
    }

    /**
     * Drops an import that is still waiting for an activity to run in.
     */
    static void clearPending() {
        MeterApplication.setPendingCallback((ImportSource) null);
    }

    static void startImport(ImportSource source, MeterBaseActivity activity) {
        // Only passes the activity on as a Context to importFrom.
        importFrom(source, activity);
    }

    /**
     * Imports the source with the first importer that accepts it, then opens ImportActivity on
     * the new run. A failure is shown in an alert.
     */
    static void importFrom(ImportSource source, Context context) {
        // Kept even when no importer accepts the source, so the failed source stays known until
        // reset.
        currentSource = source;
        BaseImporter importer = forSource(source);
        String message;
        if (importer == null) {
            // No importer: the alert shows the source title, or the localized failure title when
            // the source has none.
            message = source.getTitle() != null ? source.getTitle() : AppUtils.localize("ImportFailedTitle");
        } else {
            // importFile ignores its argument when a source file was set on the importer and
            // parses that one instead.
            importer.importFile(source.getFile());
            message = importer.getError();
            // Both checks are needed: an import can end without an error but also without a run,
            // for example when beginImport was never called and runId stayed -1; then message
            // stays null and the alert below shows no message.
            if (message == null && importer.getRunId() > 0) {
                new ImportActivity.ImportIntentBuilder().launch(context);
                return;
            }
            // Also reached after an error; removes the partly written run so no half import is
            // left with import=1.
            importer.discardRun();
        }
        AppLog.logWithTag("Importer importFrom", message != null ? message : "no run");
        AppAlertDialog dlg = new AppAlertDialog(context);
        dlg.setTitle(AppUtils.localize("ImportFailedTitle"));
        dlg.setMessage(message);
        dlg.setPositiveLabel(AppUtils.localize("OK"));
        dlg.show();
    }

    private static BaseImporter forSource(ImportSource source) {
        // A source without a file cannot be read by any importer, so the failure alert is shown.
        if (source == null || source.getFile() == null) {
            return null;
        }
        // Fresh importers each time, so no sequence numbers, totals or errors carry over from an
        // earlier import.
        BaseImporter[] importers = {new GpxParser(), new TcxImporter(), new KmlTrackParser(), new FitFileImporter()};
        for (BaseImporter importer : importers) {
            if (importer.accepts(source)) {
                return importer;
            }
        }
        return null;
    }

    /**
     * Copies a run with all its samples into a new run that is flagged as an import, so it can be
     * given another competitor in ImportActivity.
     */
    static void duplicateRun(int runId, Context context) {
        // The run and all its samples are copied in one nested transaction so the copy is all or
        // nothing together with any enclosing transaction.
        SqlStatement.beginNestedTransaction();
        // The same RUN_COLUMNS list is used on both sides so values land in matching columns;
        // competitorID -1, import 1 and a new uuid make the copy a fresh import without a
        // competitor.
        SqlStatement stmt = new SqlStatement("INSERT INTO run (" + RUN_COLUMNS + ", competitorID, import, uuid) SELECT "
                + RUN_COLUMNS + ", -1, 1, ? FROM run WHERE runID=?");
        stmt.bindString(UUID.randomUUID().toString());
        stmt.bindInt(runId);
        stmt.step();
        stmt.close();
        // Read right after the run insert, before the sample inserts would change the last insert
        // row id.
        int newId = SqlStatement.getLastInsertRowId();
        for (String[] table : SAMPLE_TABLES) {
            // Each sample row keeps its own columns and only its runID is replaced with the copy's
            // id; the blob tables are copied the same way by their runID.
            stmt = new SqlStatement("INSERT INTO " + table[0] + " (runID, " + table[1] + ") SELECT ?, " + table[1]
                    + " FROM " + table[0] + " WHERE runID=?");
            stmt.bindInt(newId);
            stmt.bindInt(runId);
            stmt.step();
            stmt.close();
        }
        SqlStatement.endNestedTransaction();
        new ImportActivity.ImportIntentBuilder().launch(context);
    }

    /**
     * Every run column copied by duplicateRun; runID, competitorID, import and uuid are left out
     * because the copy sets them itself.
     */
    private static final String RUN_COLUMNS = "routeID, activityID, startTime, startTimeZone, runTime, stoppedTime, "
            + "badGPSTime, distance, ascent, descent, calories, maxSpeed, minPace, weight, age, sex, vo2Max, wheelSize, "
            + "official, runEditFlags, dontLoadRunData, batteryUsage, batteryLevel, pathOnly, importDict, stopDetection, "
            + "caloriesUseElevation, coordinateHasSpeed, altitudeHasDistanceDelta, altitudeHasClimbSpeed, "
            + "altitudeHasLongAltitude, altitudeHasGrade, altitudeFromAltimeter, altitudeAdjust, altitudeAdjustment, "
            + "avgHeartRate, maxHeartRate, avgWheelRPM, maxWheelRPM, avgCrankRPM, maxCrankRPM, notes, useIndoors, "
            + "useSteps, useStepDistance, strideLength, steps, grossSteps, avgStepsPM, maxStepsPM, avgPower, maxPower, "
            + "thresholdPower, adjustedPower, avgPowerBalance, powerOutput, powerIntensity, powerScore, peakPower20Sec, "
            + "peakPower1Min, peakPower5Min, peakPower10Min, peakPower20Min, peakPower1Hr, bikeID, shoesID, locality, "
            + "weather, temp, minTemp, avgTemp, maxTemp, weatherSummary, pathname, runTimeBegin, runTimeEnd, runProperties";

    /**
     * Each entry is a table name and its column list without runID; duplicateRun copies and
     * discardRun deletes rows of exactly these tables, so a new per-run table must be added here
     * for both.
     */
    private static final String[][] SAMPLE_TABLES = {
        {"coordinate", "sequenceID, timeOffset, latitude, longitude, distanceDelta, speed, longSpeed"},
        {"altitude", "sequenceID, timeOffset, altitude, distanceDelta, climbSpeed, longAltitude, grade"},
        {"heartRateData", "sequenceID, timeOffset, heartRate"},
        {"sensorData", "sequenceID, timeOffset, wheelRPM, accumWheelRevs, crankRPM, power, powerBalance"},
        {"stepData", "sequenceID, timeOffset, steps, stepsPM"},
        {"temperatureData", "sequenceID, timeOffset, temperature"},
        {"runState", "sequenceID, timeOffset, runState, steps"},
        {"stopDetection", "sequenceID, timeOffset, action"},
        {"bikeSpeedStopDetection", "sequenceID, timeOffset, action"},
        {"stepStopDetection", "sequenceID, timeOffset, action"},
        {"runInterval", "sequenceID, intervalTypeID, timeOffset, runTimeDelta, distanceDelta, intervalNameID, "
            + "intervalNameStr, origIntervalTypeID, importRunTime, importStoppedTime, importDistance, importAscent, "
            + "importDescent, importCalories, importAvgSpeed, importMaxSpeed, importAvgHeartRate, importMaxHeartRate, "
            + "importAvgCycleCadence, importMaxCycleCadence, importAvgPower, importAvgPowerBalance, importMaxPower, "
            + "importAvgStepCadence, importMaxStepCadence, importSteps"},
        {"locationBlob", "blobID, blob"},
        {"motionBlob", "blobID, blob"},
        {"headingBlob", "blobID, blob"},
    };

    JSONObject getImportContext() {
        return importContext;
    }

    int getRunId() {
        return runId;
    }

    String getError() {
        return error;
    }

    void setError(String error) {
        this.error = error;
    }

    void setPreserveOrder(boolean preserveOrder) {
        this.preserveOrder = preserveOrder;
    }

    void setSupportsLaps(boolean supportsLaps) {
        this.supportsLaps = supportsLaps;
    }

    void setDeviceImport(boolean deviceImport) {
        this.deviceImport = deviceImport;
    }

    /**
     * Set when the file was written by this app.
     */
    void setAppExtension(boolean appExtension) {
        this.appExtension = appExtension;
    }

    boolean isRouteOnly() {
        return routeOnly;
    }

    /**
     * A file without times becomes a path only run.
     */
    void setTimesMissing(boolean timesMissing) {
        // Passing false changes nothing, so a run once made route only stays so.
        if (timesMissing) {
            routeOnly = true;
            // Only takes effect when the run already exists; before beginImport runId is -1 and
            // updateRunInt skips the update, but routeOnly is still bound as pathOnly when
            // beginImport runs.
            updateRunInt("UPDATE run SET pathOnly=? WHERE runID=?", 1);
        }
    }

    /**
     * The XML file that importFile reads.
     */
    void setSourceFile(File file) {
        this.sourceFile = file;
    }

    /**
     * Creates the run that the samples are written to.
     */
    void beginImport() {
        // Sequences and measured totals start again here, so a second run on the same importer
        // numbers its samples from 0.
        resetTotals();
        try {
            importContext.put(KEY_CREATE_IMPORT_FILE_TYPE, getFileType().getValue());
        } catch (JSONException ignored) {
        }
        // import=1 marks the run for ImportActivity; competitorID -1 leaves the competitor to be
        // chosen, steps starts at 0 and avgPowerBalance at -1.
        SqlStatement stmt = new SqlStatement("INSERT INTO run (routeID, activityID, startTime, startTimeZone, competitorID, pathOnly, import, importDict, uuid, steps, avgPowerBalance, runTimeBegin, runTimeEnd) VALUES (?, ?, ?, ?, ?, ?, 1, ?, ?, 0, -1, ?, ?)");
        // Route -2: the route the import names is made when the import is saved.
        stmt.bindInt(-2);
        // The currently selected activity, or -1 when none is selected; an activity type named in
        // the file goes only to the import dictionary.
        stmt.bindInt(selectedActivityId());
        // A placeholder start time of now, which setStartTime replaces once the file gives one.
        stmt.bindUtcDate(TimePoint.now());
        stmt.bindTimeZoneId();
        stmt.bindInt(-1);
        stmt.bindBoolean(routeOnly);
        stmt.bindJsonObject(importContext);
        stmt.bindString(UUID.randomUUID().toString());
        // No run time range: every sample counts, as for a run that addRun stores.
        stmt.bindDouble(-1.0);
        stmt.bindDouble(-1.0);
        stmt.step();
        stmt.close();
        // Every add method and finishImport write under this id.
        runId = SqlStatement.getLastInsertRowId();
    }

    private static int selectedActivityId() {
        SqlStatement stmt = new SqlStatement("SELECT activityID FROM activity WHERE selected=1");
        // Takes the first row with selected=1; no row gives -1.
        int id = stmt.step() ? stmt.getInt() : -1;
        stmt.close();
        return id;
    }

    private void resetTotals() {
        // Summary values from the setters are not touched here, only the numbering and the totals
        // measured from samples and events.
        coordinateSequence = altitudeSequence = heartRateSequence = sensorSequence = 0;
        stepSequence = temperatureSequence = stateSequence = intervalSequence = 0;
        hasLastPoint = false;
        altitudeSeen = false;
        routePoints = 0;
        pointDistance = runningDuration = pauseDuration = sampledTime = eventRunningTime = 0;
        runningSince = -1;
    }

    /**
     * Starts the import of a FIT file, whose messages are written as they are decoded.
     */
    void clearData() {
        beginImport();
    }

    /**
     * Reads the XML source, if any, and writes the summary of the run.
     */
    void importFile(File file) {
        // An importer without a source file, as for FIT, or with an error already set skips
        // parsing and goes straight to finishImport when there is no error.
        if (sourceFile != null && error == null) {
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // External general and parameter entities are turned off so the parser does not
                // resolve entities from outside the file.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                SAXParser parser = factory.newSAXParser();
                // The anonymous handler forwards element events to the overridable methods of this
                // importer, so subclasses only override startElement and endElement.
                parser.parse(sourceFile, new DefaultHandler() {
                    @Override
                    public void startElement(String uri, String localName, String qName, Attributes attributes) {
                        BaseImporter.this.startElement(uri, localName, qName, attributes);
                    }

                    @Override
                    public void endElement(String uri, String localName, String qName) {
                        BaseImporter.this.endElement(uri, localName, qName);
                    }

                    @Override
                    public void characters(char[] ch, int start, int length) {
                        if (collectText) {
                            text.append(ch, start, length);
                        }
                    }
                });
            } catch (Exception e) {
                // Any parse or I/O failure becomes the import error; finishImport is then skipped
                // and importFrom discards the run.
                setError(e.getLocalizedMessage());
            }
        }
        if (error == null) {
            finishImport();
        }
    }

    void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Counts nested elements with the prefix, so isInExtension stays true until the outermost
        // one ends.
        if (qName.startsWith(EXTENSION_PREFIX)) {
            extensionDepth++;
        }
        // Clearing here means getText returns only the text after the most recent start tag, not
        // text of earlier sibling or parent elements.
        text.setLength(0);
    }

    void endElement(String uri, String localName, String qName) {
        // The depth never goes below 0, even for an unmatched end tag.
        if (qName.startsWith(EXTENSION_PREFIX) && extensionDepth > 0) {
            extensionDepth--;
        }
    }

    /**
     * True inside the elements that this app writes under its own "lanteza:" prefix.
     */
    boolean isInExtension() {
        return extensionDepth > 0;
    }

    void setCollectText(boolean collectText) {
        this.collectText = collectText;
        // Also clears the buffer when collection is turned off.
        text.setLength(0);
    }

    /**
     * The trimmed text collected since setCollectText, or null when there is none. Collection
     * stops here.
     */
    String getText() {
        // Stops collection so text of later elements is not added until setCollectText is called
        // again.
        collectText = false;
        String value = text.toString().trim();
        text.setLength(0);
        // Whitespace only text gives null, the same as no text.
        return value.length() > 0 ? value : null;
    }

    /**
     * A new track segment: no distance is measured from the last point of the one before.
     */
    void startSegment() {
        hasLastPoint = false;
    }

    void setStartTime(TimePoint start, TimeZone zone) {
        SqlStatement stmt = new SqlStatement("UPDATE run SET startTime=?, startTimeZone=? WHERE runID=?");
        stmt.bindUtcDate(start);
        // A null zone falls back to the zone that bindTimeZoneId binds without an argument, as
        // beginImport does.
        if (zone != null) {
            stmt.bindString(zone.getID());
        } else {
            stmt.bindTimeZoneId();
        }
        stmt.bindInt(runId);
        stmt.step();
        stmt.close();
    }

    void setActivityType(ActivityType type) {
        // A null type leaves any type already in the dictionary.
        if (type != null) {
            try {
                importContext.put(KEY_CREATE_ACTIVITY_TYPE_ID, type.getId());
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * A type named in the file, such as "Run" or "Cycle".
     */
    void setType(String type) {
        for (ActivityType value : ActivityType.values()) {
            // Matches the enum constant name ignoring case and surrounding spaces, so " run "
            // finds Run; no match leaves the activity type unchanged.
            if (value.name().equalsIgnoreCase(type.trim())) {
                setActivityType(value);
                return;
            }
        }
    }

    void setName(String name) {
        try {
            // Stored under the route name key for the route that is made when the import is saved.
            importContext.put(KEY_CREATE_ROUTE_NAME, name);
        } catch (JSONException ignored) {
        }
    }

    void setTrackName(String trackName) {
        // Written to the pathname column by finishImport.
        this.trackName = trackName;
    }

    void setNotes(String notes) {
        // Only kept in memory; finishImport writes it, unlike applyNotes which also writes it now.
        this.notes = notes;
    }

    /**
     * Stores the notes at once, also for a route only import.
     */
    void applyNotes(String notes) {
        // Null notes leave both the field and the stored notes unchanged.
        if (notes != null) {
            this.notes = notes;
            SqlStatement stmt = new SqlStatement("UPDATE run SET notes=? WHERE runID=?");
            stmt.bindString(notes);
            stmt.bindInt(runId);
            stmt.step();
            stmt.close();
        }
    }

    void setIndoor(boolean indoor) {
        this.indoor = indoor;
    }

    /**
     * A zero altitude is kept only once a nonzero altitude has been seen.
     */
    boolean allowsZeroAltitude() {
        // altitudeSeen is set by addAltitude as soon as a nonzero altitude arrives, so zeros
        // before that are left for the caller to drop.
        return altitudeSeen;
    }

    /**
     * Haversine distance in metres on a sphere of radius 6371000 m; for example 0.001 degree of
     * latitude gives about 111.2 m.
     */
    private static double distanceBetween(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    void addPoint(double latitude, double longitude, double timeOffset) {
        // The first point, or the first after startSegment, gets a step of 0, so no distance spans
        // a gap between segments.
        double step = hasLastPoint ? distanceBetween(lastLatitude, lastLongitude, latitude, longitude) : 0;
        // Speed -1 marks that the file gave no speed for this point.
        addPointWithDistance(latitude, longitude, timeOffset, step, -1);
    }

    void addPointWithDistance(double latitude, double longitude, double timeOffset, double distanceDelta, double speed) {
        // The cached statement is reset after each row rather than closed, so it can be used for
        // every point of the run.
        SqlStatement stmt = SqlStatement.getCached("INSERT INTO coordinate (runID, sequenceID, timeOffset, latitude, longitude, distanceDelta, speed, longSpeed) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
        stmt.bindInt(runId);
        // Post-increment numbers the points 0, 1, 2 in the order they are added.
        stmt.bindInt(coordinateSequence++);
        stmt.bindDouble(timeOffset);
        stmt.bindDouble(latitude);
        stmt.bindDouble(longitude);
        stmt.bindDouble(distanceDelta);
        stmt.bindDouble(speed);
        // The same speed is stored as both speed and longSpeed.
        stmt.bindDouble(speed);
        stmt.step();
        stmt.resetAndDeactivate();
        // pointDistance is the distance used by finishImport when the file gives no total
        // distance.
        pointDistance += distanceDelta;
        hasLastPoint = true;
        lastLatitude = latitude;
        lastLongitude = longitude;
    }

    /**
     * A point without a time, for a path.
     */
    void addRoutePoint(double latitude, double longitude) {
        // Time offset 0 marks a point without time; routePoints lets finishImport tell a pure path
        // from a timed track.
        addPoint(latitude, longitude, 0);
        routePoints++;
    }

    void addAltitude(double altitude, double timeOffset) {
        // distanceDelta, climbSpeed and grade are stored as 0 and longAltitude repeats the
        // altitude.
        SqlStatement stmt = SqlStatement.getCached("INSERT INTO altitude (runID, sequenceID, timeOffset, altitude, distanceDelta, climbSpeed, longAltitude, grade) VALUES (?, ?, ?, ?, 0.0, ?, ?, ?)");
        stmt.bindInt(runId);
        stmt.bindInt(altitudeSequence++);
        stmt.bindDouble(timeOffset);
        stmt.bindDouble(altitude);
        stmt.bindDouble(0);
        stmt.bindDouble(altitude);
        stmt.bindDouble(0);
        stmt.step();
        stmt.resetAndDeactivate();
        // Exactly 0 does not count, so a file that has only zero altitudes never allows zeros.
        if (altitude != 0) {
            altitudeSeen = true;
        }
    }

    void addRouteAltitude(double altitude) {
        // Time offset 0, as for route points.
        addAltitude(altitude, 0);
    }

    void addHeartRate(int heartRate, double timeOffset) {
        SqlStatement stmt = SqlStatement.getCached("INSERT INTO heartRateData (runID, sequenceID, timeOffset, heartRate) VALUES (?, ?, ?, ?)");
        stmt.bindInt(runId);
        // Heart rate samples get their own sequence, independent of the coordinate numbering.
        stmt.bindInt(heartRateSequence++);
        stmt.bindDouble(timeOffset);
        stmt.bindInt(heartRate);
        stmt.step();
        stmt.resetAndDeactivate();
    }

    /**
     * Crank cadence, power and power balance; -1 for a value that is missing.
     */
    void addBikeData(int cadence, int power, int balance, double timeOffset) {
        SqlStatement stmt = SqlStatement.getCached("INSERT INTO sensorData (runID, sequenceID, timeOffset, wheelRPM, accumWheelRevs, crankRPM, power, powerBalance) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
        stmt.bindInt(runId);
        stmt.bindInt(sensorSequence++);
        stmt.bindDouble(timeOffset);
        // No wheel data is written: wheelRPM -1 and accumWheelRevs 0; the cadence goes to
        // crankRPM.
        stmt.bindDouble(-1);
        stmt.bindInt(0);
        stmt.bindDouble(cadence);
        stmt.bindInt(power);
        stmt.bindInt(balance);
        stmt.step();
        stmt.resetAndDeactivate();
    }

    /**
     * Steps and steps per minute; -1 for a value that is missing.
     */
    void addRunData(int steps, int stepsPerMinute, double timeOffset) {
        SqlStatement stmt = SqlStatement.getCached("INSERT INTO stepData (runID, sequenceID, timeOffset, steps, stepsPM) VALUES (?, ?, ?, ?, ?)");
        stmt.bindInt(runId);
        stmt.bindInt(stepSequence++);
        stmt.bindDouble(timeOffset);
        // Values are stored as given, so -1 is kept for a missing value.
        stmt.bindInt(steps);
        stmt.bindInt(stepsPerMinute);
        stmt.step();
        stmt.resetAndDeactivate();
    }

    void addTemperature(double temperature, double timeOffset) {
        SqlStatement stmt = SqlStatement.getCached("INSERT INTO temperatureData (runID, sequenceID, timeOffset, temperature) VALUES (?, ?, ?, ?)");
        stmt.bindInt(runId);
        stmt.bindInt(temperatureSequence++);
        stmt.bindDouble(timeOffset);
        stmt.bindDouble(temperature);
        stmt.step();
        stmt.resetAndDeactivate();
    }

    void addState(RunState state, double timeOffset) {
        // steps is always stored as 0 for an imported state.
        SqlStatement stmt = SqlStatement.getCached("INSERT INTO runState(runID, sequenceID, timeOffset, runState, steps) VALUES(?, ?, ?, ?, 0)");
        stmt.bindInt(runId);
        stmt.bindInt(stateSequence++);
        stmt.bindDouble(timeOffset);
        // The state's code is stored, not its ordinal.
        stmt.bindInt(state.getCode());
        stmt.step();
        stmt.resetAndDeactivate();
    }

    /**
     * Start and Stop events measure the running time of the run.
     */
    void addEvent(EventType event, double timeOffset) {
        if (event == EventType.Start || event == EventType.AutoStart) {
            // A second start while already running keeps the first start time.
            if (runningSince < 0) {
                runningSince = timeOffset;
            }
        } else if (runningSince >= 0) {
            eventRunningTime += timeOffset - runningSince;
            runningSince = -1;
        }
    }

    void addRunningDuration(double seconds) {
        // Summed over calls; finishImport prefers this to event and sampled times.
        runningDuration += seconds;
    }

    void addPauseDuration(double seconds) {
        pauseDuration += seconds;
    }

    /**
     * The time between two samples, used for the running time when the file gives no other.
     */
    void addTimeInterval(double seconds) {
        // Zero and negative gaps are ignored, so samples out of order do not reduce the time.
        if (seconds > 0) {
            sampledTime += seconds;
        }
    }

    /**
     * One lap: its type and time offset, the run time and distance deltas, then the values that
     * the file gives for it (-1 where it gives none).
     */
    void addInterval(MetricType3 type, double timeOffset, double runTimeDelta, double distanceDelta,
            double runTime, double stoppedTime, double distance, double ascent, double descent, double calories,
            double avgSpeed, double maxSpeed, int avgHeartRate, int maxHeartRate, int avgCycleCadence,
            int maxCycleCadence, int avgPower, int avgPowerBalance, int maxPower, int avgStepCadence,
            int maxStepCadence, int steps) {
        SqlStatement stmt = SqlStatement.getCached("INSERT INTO runInterval (runID, sequenceID, intervalTypeID, timeOffset, runTimeDelta, distanceDelta, intervalNameID, intervalNameStr, origIntervalTypeID, importRunTime, importStoppedTime, importDistance, importAscent, importDescent, importCalories, importAvgSpeed, importMaxSpeed, importAvgHeartRate, importMaxHeartRate, importAvgCycleCadence, importMaxCycleCadence, importAvgPower, importAvgPowerBalance, importMaxPower, importAvgStepCadence, importMaxStepCadence, importSteps) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        stmt.bindInt(runId);
        stmt.bindInt(intervalSequence++);
        // The same code goes to intervalTypeID and origIntervalTypeID; no interval name is stored,
        // with name id 0 and a null name string.
        stmt.bindInt(type.getCode());
        stmt.bindDouble(timeOffset);
        stmt.bindDouble(runTimeDelta);
        stmt.bindDouble(distanceDelta);
        stmt.bindInt(0);
        stmt.bindString(null);
        stmt.bindInt(type.getCode());
        stmt.bindDouble(runTime);
        stmt.bindDouble(stoppedTime);
        stmt.bindDouble(distance);
        stmt.bindDouble(ascent);
        stmt.bindDouble(descent);
        stmt.bindDouble(calories);
        stmt.bindDouble(avgSpeed);
        stmt.bindDouble(maxSpeed);
        stmt.bindInt(avgHeartRate);
        stmt.bindInt(maxHeartRate);
        stmt.bindInt(avgCycleCadence);
        stmt.bindInt(maxCycleCadence);
        stmt.bindInt(avgPower);
        stmt.bindInt(avgPowerBalance);
        stmt.bindInt(maxPower);
        stmt.bindInt(avgStepCadence);
        stmt.bindInt(maxStepCadence);
        stmt.bindInt(steps);
        stmt.step();
        stmt.resetAndDeactivate();
    }

    double getDuration() {
        return duration;
    }

    void setDuration(double duration) {
        this.duration = duration;
    }

    double getPausedDuration() {
        return pausedDuration;
    }

    void setPausedDuration(double pausedDuration) {
        this.pausedDuration = pausedDuration;
    }

    void setDistance(double distance) {
        this.distance = distance;
    }

    void setAscent(double ascent) {
        this.ascent = ascent;
    }

    void setDescent(double descent) {
        this.descent = descent;
    }

    void setCalories(double calories) {
        this.calories = calories;
    }

    double getMaxSpeed() {
        return maxSpeed;
    }

    void setMaxSpeed(double maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    void setBestPace(double bestPace) {
        this.bestPace = bestPace;
    }

    void setAverageHeartRate(int averageHeartRate) {
        this.averageHeartRate = averageHeartRate;
    }

    void setMaxHeartRate(int maxHeartRate) {
        this.maxHeartRate = maxHeartRate;
    }

    void setAverageCycleRate(int averageCycleRate) {
        this.averageCycleRate = averageCycleRate;
    }

    void setMaxCycleRate(int maxCycleRate) {
        this.maxCycleRate = maxCycleRate;
    }

    int getAverageStepRate() {
        return averageStepRate;
    }

    void setAverageStepRate(int averageStepRate) {
        this.averageStepRate = averageStepRate;
    }

    void setMaxStepRate(int maxStepRate) {
        this.maxStepRate = maxStepRate;
    }

    void setStepCount(int stepCount) {
        this.stepCount = stepCount;
    }

    void setAveragePower(int averagePower) {
        this.averagePower = averagePower;
    }

    void setMaxPower(int maxPower) {
        this.maxPower = maxPower;
    }

    void setAdjustedPower(int adjustedPower) {
        this.adjustedPower = adjustedPower;
    }

    void setPowerBalance(int powerBalance) {
        this.powerBalance = powerBalance;
    }

    void setTotalWork(double totalWork) {
        this.totalWork = totalWork;
    }

    void setTrainingStress(int trainingStress) {
        this.trainingStress = trainingStress;
    }

    /**
     * Writes the totals to the run. Values the file gave win over the ones measured from the
     * samples.
     */
    void finishImport() {
        // First positive value wins: file duration, then summed running durations, then Start/Stop
        // spans, then sampled time. Example: duration -1, running 0, events 0, sampled 1800 gives
        // runTime 1800 s.
        double runTime = duration > 0 ? duration
                : runningDuration > 0 ? runningDuration
                : eventRunningTime > 0 ? eventRunningTime : sampledTime;
        // A file paused duration wins when positive, else the summed pause durations.
        double stoppedTime = pausedDuration > 0 ? pausedDuration : pauseDuration;
        // A given distance of 0 still wins, because the check is >= 0; only -1 falls back to the
        // measured point distance.
        double runDistance = distance >= 0 ? distance : pointDistance;
        // A file whose points all came without times is a path
        boolean pathOnly = routeOnly || (routePoints > 0 && routePoints == coordinateSequence);
        SqlStatement stmt = new SqlStatement("UPDATE run SET runTime=?, stoppedTime=?, distance=?, ascent=?, descent=?, calories=?, maxSpeed=?, minPace=?, avgHeartRate=?, maxHeartRate=?, avgCrankRPM=?, maxCrankRPM=?, avgStepsPM=?, maxStepsPM=?, steps=?, avgPower=?, maxPower=?, adjustedPower=?, avgPowerBalance=?, powerOutput=?, powerScore=?, useIndoors=?, notes=?, pathname=?, pathOnly=?, importDict=? WHERE runID=?");
        stmt.bindDouble(runTime);
        stmt.bindDouble(stoppedTime);
        stmt.bindDouble(runDistance);
        // Math.max turns the -1 of a missing value into 0 for the stored run.
        stmt.bindDouble(Math.max(ascent, 0));
        stmt.bindDouble(Math.max(descent, 0));
        stmt.bindDouble(Math.max(calories, 0));
        // NaN means no maximum speed was given and is stored as 0.
        stmt.bindDouble(Double.isNaN(maxSpeed) ? 0 : maxSpeed);
        stmt.bindDouble(Math.max(bestPace, 0));
        stmt.bindInt(Math.max(averageHeartRate, 0));
        stmt.bindInt(Math.max(maxHeartRate, 0));
        stmt.bindInt(Math.max(averageCycleRate, 0));
        stmt.bindInt(Math.max(maxCycleRate, 0));
        stmt.bindInt(Math.max(averageStepRate, 0));
        stmt.bindInt(Math.max(maxStepRate, 0));
        stmt.bindInt(Math.max(stepCount, 0));
        stmt.bindInt(Math.max(averagePower, 0));
        stmt.bindInt(Math.max(maxPower, 0));
        stmt.bindInt(Math.max(adjustedPower, 0));
        stmt.bindInt(powerBalance);
        stmt.bindDouble(Math.max(totalWork, 0));
        stmt.bindInt(Math.max(trainingStress, 0));
        stmt.bindBoolean(indoor);
        stmt.bindString(notes);
        stmt.bindString(trackName);
        stmt.bindBoolean(pathOnly);
        // Written again so keys added after beginImport, such as the route name or activity type,
        // are saved.
        stmt.bindJsonObject(importContext);
        stmt.bindInt(runId);
        stmt.step();
        stmt.close();
        // Posted only after the summary is written, so listeners read the finished run.
        NotificationCenter.post("RunAddRunNotification", runId);
    }

    private void updateRunInt(String sql, int value) {
        // Binds value then runId, so the SQL must have exactly those two placeholders in that
        // order.
        if (runId > 0) {
            SqlStatement stmt = new SqlStatement(sql);
            stmt.bindInt(value);
            stmt.bindInt(runId);
            stmt.step();
            stmt.close();
        }
    }

    /**
     * Removes a run whose import failed, with its samples.
     */
    private void discardRun() {
        if (runId > 0) {
            // Samples are deleted before the run row, using the same table list that duplicateRun
            // copies.
            for (String[] table : SAMPLE_TABLES) {
                updateRunIntDelete("DELETE FROM " + table[0] + " WHERE runID=?");
            }
            updateRunIntDelete("DELETE FROM run WHERE runID=?");
            // Reset so a second call does nothing.
            runId = -1;
        }
    }

    private void updateRunIntDelete(String sql) {
        // The SQL must have runId as its only placeholder.
        SqlStatement stmt = new SqlStatement(sql);
        stmt.bindInt(runId);
        stmt.step();
        stmt.close();
    }
}
