/*
 * Keeps a lazily loaded in-memory copy of the run table: a list of entries ordered by start time,
 * plus a lookup by run id. registerListeners builds the two SELECT strings and subscribes one
 * ValueSink to run and settings notifications. It must run before the first getRuns or getRun,
 * because loadRuns and addRun execute those strings. On first use, getRuns and getRun load every
 * row. After that, add, update and delete notifications patch single entries, while settings
 * changes either reset every entry's ranks or drop the cache so that the next access reloads it.
 * Rows flagged pathOnly or import are kept only in the id lookup and never in the list.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimeZone;

import org.json.JSONObject;

final class RunCache {
    /**
     * Holds one run's row, with most integer columns narrowed to short and most measurements to
     * float. Every rank starts at -1 until a setter assigns it.
     */
    static final class RunCacheEntry {
        private int runId;
        private int activityId;
        private int competitorId;

        /**
         * These fields are filled through stmt.getShort or a short cast, so they hold only values
         * from -32768 to 32767.
         */
        private short routeId;
        private short sportType;
        private short peakPower1Min;
        private short bikeId;
        private short shoesId;
        private short maxCrankRpm;
        private short avgCadence;
        private short maxHeartRate;
        private short peakPower5Min;
        private short peakPower10Min;
        private short peakPower20Sec;
        private short maxStepsPerMinute;
        private short peakPower20Min;
        private short powerIntensity;
        private short powerOutput;
        private short peakPower1Hr;
        private short maxPower;
        private short avgPowerBalance;
        private short powerScore;
        private short age;
        private short sex;
        private short displayActivityId;
        private short sportId;
        private short wheelSize;
        private short temperature;
        private short deviceId;
        private short grossSteps;
        private short maxHeartRateTime;

        /**
         * Some of these are derived in loadEntry rather than read straight from a column, such as
         * calories, minPace, avgPace and pace.
         */
        private float steps;
        private float weight;
        private float avgHeartRate;
        private float distance;
        private float adjustedPower;
        private float peakPower;
        private float avgPower;
        private float stepLength;
        private float descent;
        private float ascent;
        private float stoppedTime;
        private float calories;
        private float runTime;

        private float maxSpeed;
        private float avgPace;
        private float minPace;
        private float pace;

        private boolean importFlag;
        private boolean dontLoadRunData;
        private boolean useIndoors;
        private boolean useStepDistance;

        /**
         * Never null once loaded, because loadEntry substitutes the current time for a missing
         * date.
         */
        private TimePoint startTime;
        private TimeZone timeZone;
        private String notes;
        private String uuid;
        private String weatherSummary;
        private JSONObject runProperties;

        /**
         * Each rank setter casts its int to byte, so a rank above 127 wraps around; 200 is stored
         * as -56.
         */
        private byte speedRank;
        private byte distanceRank;
        private byte paceRank;
        private byte heartRateRank;
        private byte powerRank;
        private byte cadenceRank;
        private byte altitudeRank;
        private byte calorieRank;
        private byte stepRank;
        private byte timeRank;
        private byte weightRank;
        private byte elevationRank;
        private byte temperatureRank;

        /**
         * Puts every rank at -1 from the start.
         */
        RunCacheEntry() {
            resetRanks();
        }

        int getAvgPowerBalance() {
            return avgPowerBalance;
        }

        int getPowerScore() {
            return powerScore;
        }

        /**
         * This is 0 for any stored step length under 1.
         */
        double getStepLength() {
            return stepLength;
        }

        TimePoint getStartTime() {
            return startTime;
        }

        int getTemperature() {
            return temperature;
        }

        /**
         * Holds the whole seconds since AppUtils.referenceTime that loadEntry computes, not a
         * value read from a column.
         */
        double getCalories() {
            return calories;
        }

        double getAvgHeartRate() {
            return avgHeartRate;
        }

        TimeZone getTimeZone() {
            return timeZone;
        }

        double getDescent() {
            return descent;
        }

        int getActivityId() {
            return activityId;
        }

        boolean getUseStepDistance() {
            return useStepDistance;
        }

        double getAscent() {
            return ascent;
        }

        double getMaxSpeed() {
            return maxSpeed;
        }

        /**
         * Either the activity's summary id or, when that id is 0, the entry's own sex value.
         */
        int getDisplayActivityId() {
            return displayActivityId;
        }

        boolean getImportFlag() {
            return importFlag;
        }

        double getDistance() {
            return distance;
        }

        int getShoesId() {
            return shoesId;
        }

        boolean getUseIndoors() {
            return useIndoors;
        }

        int getPeakPower1Min() {
            return peakPower1Min;
        }

        String getUuid() {
            return uuid;
        }

        int getAvgCadence() {
            return avgCadence;
        }

        double getAvgPower() {
            return avgPower;
        }

        int getRouteId() {
            return routeId;
        }

        String getWeatherSummary() {
            return weatherSummary;
        }

        String getNotes() {
            return notes;
        }

        double getPeakPower() {
            return peakPower;
        }

        int getPowerOutput() {
            return powerOutput;
        }

        double getAdjustedPower() {
            return adjustedPower;
        }

        int getMaxPower() {
            return maxPower;
        }

        /**
         * Returns the peakPower20Min field; the sex column is exposed through getSexValue.
         */
        int getSex() {
            return peakPower20Min;
        }

        int getPeakPower1Hr() {
            return peakPower1Hr;
        }

        int getMaxStepsPerMinute() {
            return maxStepsPerMinute;
        }

        int getPowerIntensity() {
            return powerIntensity;
        }

        int getDeviceId() {
            return deviceId;
        }

        double getStoppedTime() {
            return stoppedTime;
        }

        int getAge() {
            return age;
        }

        int getDistanceRank() {
            return distanceRank;
        }

        int getSpeedRank() {
            return speedRank;
        }

        int getHeartRateRank() {
            return heartRateRank;
        }

        int getPaceRank() {
            return paceRank;
        }

        int getRunId() {
            return runId;
        }

        int getCalorieRank() {
            return calorieRank;
        }

        int getStepRank() {
            return stepRank;
        }

        int getCadenceRank() {
            return cadenceRank;
        }

        int getAltitudeRank() {
            return altitudeRank;
        }

        int getPowerRank() {
            return powerRank;
        }

        int getTemperatureRank() {
            return temperatureRank;
        }

        int getElevationRank() {
            return elevationRank;
        }

        int getWeightRank() {
            return weightRank;
        }

        int getTimeRank() {
            return timeRank;
        }

        double getWeight() {
            return weight;
        }

        void setDistanceRank(int r) {
            distanceRank = (byte) r;
        }

        void setSpeedRank(int r) {
            speedRank = (byte) r;
        }

        void setHeartRateRank(int r) {
            heartRateRank = (byte) r;
        }

        /**
         * The raw sex column, which also selects the Activity2 that loadEntry uses for the derived
         * fields.
         */
        int getSexValue() {
            return sex;
        }

        void setPaceRank(int r) {
            paceRank = (byte) r;
        }

        /**
         * Converts the stored sportId through ActivityType.fromId on every call.
         */
        ActivityType getSport() {
            return ActivityType.fromId(sportId);
        }

        void setCalorieRank(int r) {
            calorieRank = (byte) r;
        }

        int getPeakPower5Min() {
            return peakPower5Min;
        }

        void setStepRank(int r) {
            stepRank = (byte) r;
        }

        int getMaxHeartRateTime() {
            return maxHeartRateTime;
        }

        void setCadenceRank(int r) {
            cadenceRank = (byte) r;
        }

        double getSteps() {
            return steps;
        }

        void setAltitudeRank(int r) {
            altitudeRank = (byte) r;
        }

        double getAvgPace() {
            return avgPace;
        }

        void setPowerRank(int r) {
            powerRank = (byte) r;
        }

        void setTemperatureRank(int r) {
            temperatureRank = (byte) r;
        }

        void setElevationRank(int r) {
            elevationRank = (byte) r;
        }

        void setWeightRank(int r) {
            weightRank = (byte) r;
        }

        void setTimeRank(int r) {
            timeRank = (byte) r;
        }

        double getMinPace() {
            return minPace;
        }

        int getMaxCrankRpm() {
            return maxCrankRpm;
        }

        int getBikeId() {
            return bikeId;
        }

        int getMaxHeartRate() {
            return maxHeartRate;
        }

        /**
         * Returns the peakPower10Min field.
         */
        int getMaxPowerTenSec() {
            return peakPower10Min;
        }

        /**
         * Maps the temp column through Gender.fromCode on each call.
         */
        Gender getShoes() {
            return Gender.fromCode(temp);
        }

        /**
         * Called by the constructor, and by refreshAll on each listed entry; loadEntry leaves
         * ranks untouched.
         */
        void resetRanks() {
            speedRank = distanceRank = paceRank = heartRateRank = powerRank = cadenceRank = altitudeRank =
                    calorieRank = stepRank = timeRank = weightRank = elevationRank = temperatureRank = -1;
        }

        private short temp;
    }

    /**
     * Both structures are null until the first load, and again after clearAndNotify or
     * unregisterListeners; loadRuns always sets them together.
     */
    private static ArrayList<RunCacheEntry> runs;
    private static SparseArray<RunCacheEntry> runsById;
    /**
     * Built by registerListeners. The two strings share the same column list and differ only in
     * the ORDER BY startTime or WHERE runID=? suffix.
     */
    private static String allRunsQuery;
    private static String runByIdQuery;

    /**
     * Drops the whole cache rather than patching it, and lets listeners know through
     * clearAndNotify.
     */
    static void invalidateRuns() {
        clearAndNotify();
    }

    static void registerListeners() {
        AppLog.logMessage("RunCache init");

        allRunsQuery = AppUtils.format("%s ORDER BY startTime",
                "SELECT pathOnly, import, runID, routeID, activityID, competitorID, startTime, startTimeZone, " +
                        "runTime, stoppedTime, distance, maxSpeed, minPace, ascent, descent, calories, weight, " +
                        "vO2Max, wheelSize, useIndoors, useStepDistance, dontLoadRunData, steps, " +
                        "grossSteps, maxStepsPM, maxHeartRate, avgHeartRate, maxCrankRPM, avgCrankRPM, " +
                        "maxPower, avgPower, adjustedPower, avgPowerBalance, powerOutput, powerIntensity, " +
                        "powerScore, peakPower20Sec, peakPower1Min, peakPower5Min, peakPower10Min, " +
                        "peakPower20Min, peakPower1Hr, bikeID, shoesID, temp, sex, age, weatherSummary, " +
                        "notes, uuid, runProperties FROM run");

        runByIdQuery = AppUtils.format("%s WHERE runID=?",
                "SELECT pathOnly, import, runID, routeID, activityID, competitorID, startTime, startTimeZone, " +
                        "runTime, stoppedTime, distance, maxSpeed, minPace, ascent, descent, calories, weight, " +
                        "vO2Max, wheelSize, useIndoors, useStepDistance, dontLoadRunData, steps, " +
                        "grossSteps, maxStepsPM, maxHeartRate, avgHeartRate, maxCrankRPM, avgCrankRPM, " +
                        "maxPower, avgPower, adjustedPower, avgPowerBalance, powerOutput, powerIntensity, " +
                        "powerScore, peakPower20Sec, peakPower1Min, peakPower5Min, peakPower10Min, " +
                        "peakPower20Min, peakPower1Hr, bikeID, shoesID, temp, sex, age, weatherSummary, " +
                        "notes, uuid, runProperties FROM run");

        // The same sink is then subscribed to eleven more names. The switch dispatches on the
        // notification name passed as key. For add, update and delete, the value is cast to
        // Integer and used as the run id.
        NotificationCenter.subscribe("RunAddRunNotification", listener = new ValueSink() {
            @Override
            public void put(String key, Object value) {
                switch (key) {
                    // Step, weight, age and wheel-size changes only reset ranks through
                    // refreshAll; the loaded values stay as they are.
                    case "SettingsUseStepDistanceChangedNotification":
                        RunCache.refreshAll();
                        break;
                    case "SettingsStepLengthChangedNotification":
                        RunCache.refreshAll();
                        break;
                    case "SettingsUseStepsChangedNotification":
                        RunCache.refreshAll();
                        break;
                    case "ActivitySummariesChangedNotification":
                        // A summary change is applied in place without a reload. Each entry's
                        // displayActivityId becomes its activity's summary id, or its own sex
                        // value when that id is 0, by the same rule loadEntry uses.
                        if (RunCache.runs != null) {
                            for (RunCacheEntry r : RunCache.runs) {
                                int id = Activity2.getById(r.sex).getSummaryActivityId();
                                r.displayActivityId = id == 0 ? r.sex : (short) id;
                            }
                        }
                        break;
                    case "RunDeleteRunNotification":
                        RunCache.deleteRun(value);
                        break;
                    // Distance-unit and temperature changes discard the cache, so it reloads on
                    // the next access.
                    case "SettingsAppDistanceMeasureChangedNotification":
                        RunCache.invalidateRuns();
                        break;
                    case "RunUpdateRunNotification":
                        RunCache.updateRun(value);
                        break;
                    case "BikeWheelSizeChangedNotification":
                        RunCache.refreshAll();
                        break;
                    case "SettingsTemperatureChangedNotification":
                        RunCache.invalidateRuns();
                        break;
                    case "SettingsAgeChangedNotification":
                        RunCache.refreshAll();
                        break;
                    case "SettingsWeightChangedNotification":
                        RunCache.refreshAll();
                        break;
                    case "RunAddRunNotification":
                        RunCache.addRun(value);
                        break;
                    default:
                        break;
                }
            }
        });

        NotificationCenter.subscribe("RunUpdateRunNotification", listener);
        NotificationCenter.subscribe("RunDeleteRunNotification", listener);
        NotificationCenter.subscribe("SettingsWeightChangedNotification", listener);
        NotificationCenter.subscribe("SettingsAgeChangedNotification", listener);
        NotificationCenter.subscribe("BikeWheelSizeChangedNotification", listener);
        NotificationCenter.subscribe("ActivitySummariesChangedNotification", listener);
        NotificationCenter.subscribe("SettingsUseStepsChangedNotification", listener);
        NotificationCenter.subscribe("SettingsUseStepDistanceChangedNotification", listener);
        NotificationCenter.subscribe("SettingsStepLengthChangedNotification", listener);
        NotificationCenter.subscribe("SettingsAppDistanceMeasureChangedNotification", listener);
        NotificationCenter.subscribe("SettingsTemperatureChangedNotification", listener);
    }

    static void unregisterListeners() {
        // Guards against a second call and against a call made before registerListeners. Dropping
        // runs here fires no RunCacheUpdatedNotification, unlike invalidateRuns.
        if (listener != null) {
            NotificationCenter.unsubscribeAll(listener);
            listener = null;
        }
        runs = null;
        runsById = null;
        allRunsQuery = null;
        runByIdQuery = null;
    }

    private static void convertMissingStartTimes() {
        ArrayList<Integer> ids = new ArrayList<>();
        // Selects the runs with an empty startTime so that each can be given the current time and
        // the time zone bound by bindTimeZoneId.
        SqlStatement stmt = SqlStatement.getCached("SELECT runID FROM run WHERE startTime=''");

        while (stmt.step()) {
            ids.add(stmt.getInt());
        }

        // The ids are gathered and the select is reset before any UPDATE runs, so the two cached
        // statements are never stepped together.
        stmt.resetAndDeactivate();

        if (ids.size() > 0) {
            stmt = SqlStatement.getCached("UPDATE run SET startTime=?, startTimeZone=? WHERE runID=?");
            for (int id : ids) {
                stmt.bindUtcDate(TimePoint.now());
                stmt.bindTimeZoneId();
                stmt.bindInt(id);
                stmt.step();
                // Resetting after each row lets the statement be rebound for the next id. Each run
                // gets its own TimePoint.now() value.
                stmt.resetAndDeactivate();
            }
        }
    }

    /**
     * Reads one row into entry, starting at the column after the two flags that loadRuns, addRun
     * and updateRun read first. The getter calls consume columns in sequence, so their order must
     * not change. updateRun passes an entry that is already cached, and it is refilled in place.
     */
    private static void loadEntry(RunCacheEntry entry, SqlStatement stmt, double ms) {
        entry.runId = stmt.getInt();
        entry.age = stmt.getShort();
        int sex = stmt.getInt();
        entry.sex = (short) sex;
        Activity2 activity = Activity2.getById(sex);

        entry.temperature = stmt.getShort();
        TimePoint date = stmt.getDateUtc();
        // A missing date falls back to the current time, so startTime is never null; sortRuns and
        // updateRun rely on that.
        if (date == null) {
            date = TimePoint.now();
        }
        entry.startTime = date;
        entry.timeZone = stmt.getTimeZone();
        entry.weight = stmt.getFloat();
        entry.ascent = stmt.getFloat();
        entry.descent = stmt.getFloat();

        double distance = stmt.getDouble();
        double maxSpeed = stmt.getDouble();
        // Speed-based activities keep the distance column and derive maxSpeed from it with
        // speedToPace, or use 0 when the distance is not positive. Other activities cap the speed
        // column at ms and derive distance from it; with ms at 359999, a stored 400000 becomes
        // 359999 before inverseRate runs.
        if (activity.isSpeedBased()) {
            entry.distance = (float) distance;
            entry.maxSpeed = distance > 0 ? (float) AppUtils.speedToPace(distance) : 0;
        } else {
            double cs = maxSpeed > ms ? ms : maxSpeed;
            entry.maxSpeed = (float) cs;
            entry.distance = cs > 0 ? (float) AppUtils.inverseRate(cs, 1.0) : 0;
        }

        entry.steps = stmt.getFloat();
        entry.avgHeartRate = stmt.getFloat();
        double stepLength = stmt.getDouble();
        // Step lengths under 1 are stored as 0.
        entry.stepLength = stepLength < 1 ? 0 : (float) stepLength;
        entry.peakPower = (float) stmt.getDouble();
        entry.avgPower = (float) stmt.getDouble();
        entry.adjustedPower = (float) stmt.getDouble();
        entry.importFlag = stmt.getBoolean();
        entry.useIndoors = stmt.getBoolean();
        entry.useStepDistance = stmt.getBoolean();
        entry.activityId = stmt.getInt();
        entry.competitorId = stmt.getInt();
        // Depends on activityId and weight, so it must come after both have been read.
        entry.sportType = (short) AppUtils.stepsPerMinute(entry.activityId, entry.weight);
        entry.routeId = stmt.getShort();
        entry.peakPower1Min = stmt.getShort();
        entry.bikeId = stmt.getShort();
        entry.shoesId = stmt.getShort();
        entry.maxCrankRpm = stmt.getShort();
        entry.avgCadence = stmt.getShort();
        entry.maxHeartRate = stmt.getShort();
        entry.peakPower5Min = stmt.getShort();
        entry.peakPower10Min = stmt.getShort();
        entry.stoppedTime = stmt.getFloat();
        entry.runTime = stmt.getFloat();
        entry.peakPower20Sec = stmt.getShort();
        entry.maxStepsPerMinute = stmt.getShort();
        entry.peakPower20Min = stmt.getShort();
        entry.powerIntensity = stmt.getShort();
        entry.powerOutput = stmt.getShort();
        entry.peakPower1Hr = stmt.getShort();
        entry.maxPower = stmt.getShort();
        entry.avgPowerBalance = stmt.getShort();
        entry.powerScore = stmt.getShort();
        // Rounded to the nearest whole number first, then narrowed to short.
        entry.grossSteps = (short) Math.round(stmt.getDouble());
        entry.temp = stmt.getShort();
        entry.maxHeartRateTime = stmt.getShort();
        entry.weatherSummary = stmt.getString();

        // Notes longer than 128 characters are shortened
        String notes = stmt.getString();
        // A 200-character note is passed through truncate(notes, 127), while a note of exactly 128
        // characters is kept whole.
        entry.notes = notes.length() > 128 ?
                AppUtils.truncate(notes, 127) : notes;

        entry.uuid = stmt.getString();
        entry.runProperties = stmt.getJsonObject();

        PlanStore.PlanMatch match = PlanStore.findPlanOfActivity(entry.sex);
        // 0 when no plan matches the sex value.
        entry.deviceId = match == null ? 0 : (short) match.getPlan().getPlanId();

        int id = activity.getSummaryActivityId();
        // A summary id of 0 means there is none, so the entry's own sex value is used instead.
        entry.displayActivityId = id == 0 ? entry.sex : (short) id;
        entry.sportId = (short) activity.getActivityType().getId();
        entry.wheelSize = (short) activity.getTypeGroup().getGroupId();
        entry.dontLoadRunData = activity.typeHasStride();
        // Whole seconds from AppUtils.referenceTime to the start time, rounded down.
        entry.calories = (float) Math.floor(date.secondsSince(AppUtils.referenceTime));
        entry.minPace = (float) AppUtils.computeSpeed(entry.descent, entry.weight);
        entry.avgPace = (float) AppUtils.computePace(entry.descent, entry.weight);
        entry.pace = (float) AppUtils.computePace(entry.peakPower5Min, entry.maxHeartRate);
    }

    // Upper limit for stored values: 359999 divided by the current scale factor
    private static double getTimeFactor() {
        // If the factor resolves to 2.0, the cap is 179999.5.
        return 3.59999E5 * (1.0 / AppUtils.nonZeroOr(AppUtils.rawScale, 1.0));
    }

    private static void loadRuns() {
        // Empty start times are filled in before any row is read.
        convertMissingStartTimes();

        // If the weather data for any runs is obsolete, rebuild it
        SqlStatement stmt = SqlStatement.getCached("SELECT weatherSig FROM meter WHERE key=1");
        stmt.step();
        String sig = stmt.getString();
        // A null signature is replaced so that equals cannot throw.
        if (sig == null) {
            sig = "";
        }
        stmt.resetAndDeactivate();

        if (!sig.equals(WeatherData.getSignature())) {
            RunStore.rebuildWeatherSummaries();
        }

        runs = new ArrayList<>();
        runsById = new SparseArray<>();

        // Computed once and shared by every row in this load.
        double ms = getTimeFactor();
        stmt = SqlStatement.getCached(allRunsQuery);

        while (stmt.step()) {
            boolean pathOnly = stmt.getBoolean();
            boolean isImport = stmt.getBoolean();

            RunCacheEntry entry = new RunCacheEntry();
            loadEntry(entry, stmt, ms);

            // pathOnly and import rows can still be reached by id but are left out of the list.
            // The list keeps the query's ORDER BY startTime, so no sortRuns call is needed here.
            if (!pathOnly && !isImport) {
                runs.add(entry);
            }

            runsById.put(entry.runId, entry);
        }

        stmt.resetAndDeactivate();
    }

    /**
     * Only resets ranks: nothing is reloaded or fired, and nothing happens when no list is loaded.
     */
    static void refreshAll() {
        if (runs != null) {
            for (RunCacheEntry e : runs) {
                e.resetRanks();
            }
        }
    }

    private static void addRun(Object val) {
        // When nothing is loaded the run is skipped, because the next full load will include it.
        // The value must be an Integer run id.
        if (runs != null) {
            Integer id = (Integer) val;
            SqlStatement stmt = SqlStatement.getCached(runByIdQuery);
            stmt.bindInt(id);

            if (stmt.step()) {
                boolean path = stmt.getBoolean();
                boolean imp = stmt.getBoolean();
                RunCacheEntry entry = new RunCacheEntry();
                loadEntry(entry, stmt, getTimeFactor());
                if (!path && !imp && !runs.contains(entry)) {
                    runs.add(entry);
                }
                // The id map always takes the new entry, even for pathOnly or import rows, and it
                // replaces any earlier entry with the same id.
                runsById.put(id, entry);
                // Re-sorts the whole list by start time after each add.
                sortRuns();
            }

            stmt.resetAndDeactivate();
        }
    }

    private static void deleteRun(Object val) {
        if (runs != null) {
            // Unknown ids are ignored; a found entry is removed from both the list and the map.
            Integer id = (Integer) val;
            RunCacheEntry entry = runsById.get(id);
            if (entry != null) {
                runs.remove(entry);
                runsById.remove(id);
            }
        }
    }

    static boolean contains(int id) {
        return getRun(id) != null;
    }

    /**
     * The first lookup triggers a full load. An unknown id returns null, which contains turns into
     * false.
     */
    static RunCacheEntry getRun(int id) {
        if (runsById == null) {
            loadRuns();
        }

        return runsById.get(id);
    }

    /**
     * Runs unknown to the cache are ignored here. The existing object is refilled in place, so
     * references held elsewhere see the new values.
     */
    private static void updateRun(Object val) {
        if (runsById != null) {
            Integer id = (Integer) val;
            RunCacheEntry cur = runsById.get(id);
            if (cur != null) {
                SqlStatement stmt = SqlStatement.getCached(runByIdQuery);
                stmt.bindInt(id);
                if (stmt.step()) {
                    boolean path = stmt.getBoolean();
                    boolean imp = stmt.getBoolean();
                    // Kept to tell whether the start time moved and the list needs sorting again.
                    TimePoint lastDate = cur.startTime;
                    loadEntry(cur, stmt, getTimeFactor());

                    boolean added = false;
                    // Clearing both flags puts the entry back into the list. Setting either flag
                    // removes it from the list, though it stays in the id map.
                    if (!path && !imp) {
                        if (!runs.contains(cur)) {
                            runs.add(cur);
                            added = true;
                        }
                    } else {
                        runs.remove(cur);
                    }

                    // Sorting is skipped when neither list membership nor the start time changed.
                    if (added || !cur.startTime.isSameInstant(lastDate)) {
                        sortRuns();
                    }
                }
                stmt.resetAndDeactivate();
            }
        }
    }

    /**
     * Nulls both structures so that the next getRuns or getRun reloads. The notification fires
     * only if a list had been loaded, so invalidating an empty cache stays silent.
     */
    private static void clearAndNotify() {
        ArrayList<RunCacheEntry> tmpRuns = runs;
        runs = null;
        runsById = null;

        if (tmpRuns != null) {
            NotificationCenter.fire("RunCacheUpdatedNotification");
        }
    }

    private static void sortRuns() {
        Collections.sort(runs, new Comparator<RunCacheEntry>() {
            @Override
            public int compare(RunCacheEntry a, RunCacheEntry b) {
                // Orders the entries by comparing their start times with compareInstant.
                return a.startTime.compareInstant(b.startTime);
            }
        });
    }

    /**
     * Returns the cached list itself, so a caller that changes it changes the cache.
     */
    static ArrayList<RunCacheEntry> getRuns() {
        if (runs == null) {
            loadRuns();
        }

        return runs;
    }

    /**
     * The single sink behind every subscription; unregisterListeners unsubscribes it and clears
     * this field.
     */
    private static ValueSink listener;
}
