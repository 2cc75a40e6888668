/*
 * Stores workout runs in the SQL run table and derives per-run figures from the run's cached
 * heart-rate, sensor, step and coordinate data sets. Most static methods read or write one column
 * by runID: they bind, step and reset a cached statement, and updates usually post
 * RunUpdateRunNotification. A RunStore instance holds one row, which load fills field by field and
 * writeFieldUpdates writes back. Interval and split queries build a per-run set, pick the sample
 * for a period and return one of its values, or 0.0 or null when there is none. The shared
 * export-time map must be created by init or resetExportTimes before any queue*Export call, and
 * clearCaches drops it along with both date formatters.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one run row. load copies only the requested columns into fields and computes a few derived
 * averages, and writeFieldUpdates binds a chosen subset of fields into an update statement. Fields
 * that were not requested keep their Java defaults (0, false or null). runId starts at -1, which
 * fails isValidRunId until load, create or writeFieldUpdates sets it.
 */
final class RunStore {

    // runEditFlags bit that keeps calories from being recalculated
    private static final int RUN_EDIT_FLAG_CALORIES_ZERO      = 0x00000020;
    // runEditFlags bit that keeps descent from being recalculated
    private static final int RUN_EDIT_FLAG_NO_ALTITUDE_CHANGE = 0x00000100;

    /**
     * Built on first use by formatFileTimestamp and reused across calls. Its time zone changes
     * only when a caller supplies one, so a call with a null zone formats in whatever zone the
     * previous call left behind.
     */
    private static DateFormat fileDateFormat;
    /**
     * Built on first use by buildRunTitle or buildEmailBody and shared between them. buildRunTitle
     * sets its zone only when the run's zone is non-null, while buildEmailBody sets it just before
     * formatting the start date.
     */
    private static DateFormat displayDateFormat;
    /**
     * Maps an export tag such as gpx12 (format prefix plus run id) to the time that export last
     * produced a file. The queue*Export methods read it to skip repeats within the minimum
     * interval. It is null until init or resetExportTimes creates it, and clearCaches sets it back
     * to null.
     */
    private static Map<String, TimePoint> lastExportTimes;
    private int age;
    private String facebookActionId;
    private Gender sex;
    private String facebookActionType;
    private double vo2Max;
    private String facebookObjectId;
    private double wheelSize;
    private String locality;
    /**
     * Bit set kept in the runEditFlags column and changed through setRunEditFlags and
     * clearRunEditFlags. Bit 0x20 stops calorie backfill, 0x100 stops descent recalculation, and
     * 0x40 stops the fastest speed and pace from being recomputed.
     */
    private int runEditFlags;
    private double minTemperature;
    private boolean dontLoadRunData;
    private double avgTemperature;
    private double batteryUsage;
    private double maxTemperature;
    private double batteryLevel;
    private String pathname;
    private int competitorId;
    private boolean healthSaved;
    /**
     * Resolved from competitorId by load through Competitor.getById; whatever that returns is
     * kept, including null.
     */
    private Competitor competitor;
    private boolean heartRateFromHealth;
    private boolean pathOnly;
    private double runTimeBegin;
    private boolean imported;
    private double runTimeEnd;
    private boolean stopDetection;
    private String uuid;
    private String calendarEventId;
    /**
     * JSON object written at insert time by buildRunProperties and read back by load only when
     * RunProperties is requested.
     */
    private JSONObject runProperties;
    private boolean coordinateHasSpeed;
    private boolean altitudeHasDistanceDelta;
    private boolean altitudeHasClimbSpeed;
    private boolean altitudeHasLongAltitude;
    private boolean altitudeHasGrade;
    private boolean altitudeFromAltimeter;
    private AutoAdjustChoice altitudeAdjust;
    private double altitudeAdjustment;
    private String userHash;
    private String dailymileEntryId;
    private String notes;
    private boolean caloriesUseElevation;
    /**
     * load fills this from a COUNT over locationBlob rather than from the run row; it stays false
     * when the count statement is unavailable.
     */
    private boolean hasLocationRecords;
    private int routeId;
    private boolean useIndoors;
    /**
     * load sets this only when Route.getById finds the stored routeId, so a run whose route no
     * longer exists keeps routeId but leaves route null.
     */
    private Route route;
    private boolean useSteps;
    private int activityId;
    private boolean useStepDistance;
    /**
     * Whatever Activity2.getById returns for the stored activityId; load does not fall back to
     * RunModel's activity the way getActivity does.
     */
    private Activity2 activity;
    private double strideLength;
    private TimePoint startTime;
    private int steps;
    private TimeZone startTimeZone;
    private int grossSteps;
    private double runTime;
    /**
     * Derived and not in the SELECT list: load computes it from steps and runTime when AvgStepsPM
     * is requested.
     */
    private int avgStepsPerMinute;
    private double stoppedTime;
    private int maxStepsPerMinute;
    /**
     * Derived and package-private: load sets it to startTime offset by runTime + stoppedTime when
     * EndTime is requested, and it stays null otherwise.
     */
    TimePoint endTime;
    private int avgPower;
    private double badGpsTime;
    private int maxPower;
    private double distance;
    private int thresholdPower;
    /**
     * Derived by load from distance and runTime when AverageSpeed is requested; 0.0 otherwise.
     */
    private double averageSpeed;
    private int adjustedPower;
    /**
     * Derived by load from distance and runTime when AveragePace is requested; 0.0 otherwise.
     */
    private double averagePace;
    private int avgPowerBalance;
    private double ascent;
    private double powerOutput;
    private double descent;
    /**
     * Derived by load from adjustedPower and avgPower through AppUtils.computeRatio when
     * PowerVariability is requested.
     */
    private double powerVariability;
    private double calories;
    private double powerIntensity;
    private double maxSpeed;
    private int powerScore;
    private double minPace;
    private int peakPower20Sec;
    private int avgHeartRate;
    private int peakPower1Min;
    private int maxHeartRate;
    private int peakPower5Min;
    private int avgWheelRpm;
    private int peakPower10Min;
    private int maxWheelRpm;
    private int peakPower20Min;
    private int avgCrankRpm;
    private int peakPower1Hr;
    private int maxCrankRpm;
    private int bikeId;
    private double weight;
    private int shoesId;
    /**
     * -1 marks an instance not yet tied to a row; isValidRunId accepts only ids above zero.
     */
    private int runId = -1;

    /**
     * Rewrites the calories column of each listed run, reusing one cached UPDATE for every row. A
     * run with no calorie source gets 0.0, and a run with a source gets the recomputed total. The
     * list must not be null, and getRunsMissingCalories returns null instead of an empty list when
     * nothing qualifies.
     */
    static void recalculateCalories(ArrayList<Integer> runIDs) {
        SqlStatement stmt = SqlStatement.getCached("UPDATE run SET calories=? WHERE runID=?");
        for (Integer runIDValue : runIDs) {
            int runID = runIDValue;
            // hasCalorieData decides whether to compute at all. calculateCalories can still return
            // null when the data set it picks is not available, which the branch below handles.
            boolean hasCalories = hasCalorieData(runID);
            double calories = 0.0;
            if (hasCalories) {
                // The preference is inverted because calculateCalories takes ignoreElevation:
                // caloriesUseElevation true is passed as false.
                Double computed = calculateCalories(runID, !AppUtils.caloriesUseElevation);
                double value;
                if (computed != null) {
                    value = computed;
                } else {
                    value = 0.0;
                }
                // Null, zero or negative results are stored as 0.1. getRunsMissingCalories only
                // picks runs with calories <= 0.0, so such a run is not picked again on the next
                // scan. For example, a result of -3.0 or null stores 0.1, while 412.5 is stored as
                // is.
                calories = value <= 0.0 ? 0.1 : value;
            }
            stmt.bindDouble(calories);
            stmt.bindInt(runID);
            stmt.step();
            // Reset after every row so the same cached statement can take the next run's bindings.
            stmt.resetAndDeactivate();
        }
    }

    /**
     * Builds the run's interval set from its coordinates with the given power bounds and line
     * flag, finds the sample for the recording period and returns its ascent. An invalid id, no
     * interval set or no matching sample all give 0.0, so a missing interval reads the same as one
     * with no climb.
     */
    static double intervalAscentFor(int runID, RecordingPeriod op, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            TrackRecord intervalSet = TrackRecord.createWithCoords(runID, lowPower, highPower, line);
            if (intervalSet != null) {
                IntervalInfo interval = intervalSet.findSample(op);
                if (interval != null) {
                    return interval.getAscent();
                }
            }
        }
        return 0.0;
    }

    /**
     * Convenience form of splitDistanceFor that passes -1.0 for both power bounds and false for
     * line, the same defaults the other no-bounds split and interval wrappers pass.
     */
    static double splitDistance(int runID, SplitPeriod period) {
        return splitDistanceFor(runID, period, -1.0, -1.0, false);
    }

    /**
     * Reads useSteps straight from the run row with no RunCache lookup; ids rejected by
     * isValidRunId return false without a query.
     */
    static boolean usesSteps(int runID) {
        boolean ret;
        if (isValidRunId(runID)) {
            SqlStatement stmt = SqlStatement.getCached("SELECT useSteps FROM run WHERE runID=?");
            stmt.bindInt(runID);
            stmt.step();
            ret = stmt.getBoolean();
            stmt.resetAndDeactivate();
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Chooses the speed series by data source in a fixed priority: stride data, then power data,
     * then stored coordinate points. The first source found decides the result even if its factory
     * returns null, and later sources are not tried. Returns null for an invalid id or a run with
     * none of the three sources.
     */
    static ValueSource speedSeries(int runID) {
        if (isValidRunId(runID)) {
            if (StepRunData.hasStrideData(runID)) {
                return SpeedSeries4.create(runID);
            }
            if (RevolutionStats.hasPowerData(runID)) {
                return NegativeGradeSeries.create(runID);
            }
            if (ElevationData.hasStoredPoints(runID)) {
                return GraphSeries.createIfNonEmpty(runID);
            }
        }
        return null;
    }

    /**
     * Convenience form of intervalDescentFor with no power bounds (-1.0, -1.0) and line false.
     */
    static double intervalDescent(int runID, RecordingPeriod op) {
        return intervalDescentFor(runID, op, -1.0, -1.0, false);
    }

    /**
     * Builds the split set from the activity's split distance and distance units plus the given
     * power bounds and line flag, then returns the interval distance of the split for the period.
     * getActivity falls back to RunModel's activity. An invalid id, no split set or no matching
     * split gives 0.0.
     */
    static double splitDistanceFor(int runID, SplitPeriod period, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            Activity2 activity = getActivity(runID);
            RideSeries splitSet = RideSeries.createWithBounds(runID, activity.getSplitDistance(), activity.getDistanceUnits(), lowPower, highPower, line);
            if (splitSet != null) {
                ActivityMetrics split = splitSet.getSampleAt(period);
                if (split != null) {
                    return split.getIntervalDistance();
                }
            }
        }
        return 0.0;
    }

    /**
     * Decodes the weather JSON column into a new WeatherData on every call; nothing is cached.
     * Returns null for an invalid id or when the column yields no JSON object.
     */
    static WeatherData getWeather(int runID) {
        if (isValidRunId(runID)) {
            SqlStatement stmt = SqlStatement.getCached("SELECT weather FROM run WHERE runID=?");
            stmt.bindInt(runID);
            stmt.step();
            JSONObject object = stmt.getJsonObject();
            stmt.resetAndDeactivate();
            if (object != null) {
                WeatherData weather = new WeatherData();
                weather.decode(new ObjectDecoder(object));
                return weather;
            }
        }
        return null;
    }

    /**
     * Uses the same source priority as speedSeries (stride, then power, then stored points) and
     * returns the matching pace series, or null.
     */
    static ValueSource paceSeries(int runID) {
        if (isValidRunId(runID)) {
            if (StepRunData.hasStrideData(runID)) {
                return SpeedSeries.createIfNotEmpty(runID);
            }
            if (RevolutionStats.hasPowerData(runID)) {
                return NonNegativeSeries.create(runID);
            }
            if (ElevationData.hasStoredPoints(runID)) {
                return GradeSeries3.fromIndex(runID);
            }
        }
        return null;
    }

    /**
     * Does nothing when the run is already on routeID. Otherwise it notes which routes name this
     * run as their official run, writes the new routeID and posts RunUpdateRunNotification. Only
     * after that does it have each noted route pick its official run again, so the choice is made
     * after the row has changed.
     */
    static void updateRouteId(int routeID, int runID) {
        if (routeID != getRouteIdForRun(runID)) {
            ArrayList<Integer> routesNeedingOfficialCheck = new ArrayList<>();
            for (Route route : Route.getAll()) {
                if (route.getOfficialRunId() == runID) {
                    routesNeedingOfficialCheck.add(Integer.valueOf(route.getRouteId()));
                }
            }
            SqlStatement stmt = SqlStatement.getCached("UPDATE run SET routeID=? WHERE runID=?");
            stmt.bindInt(routeID);
            stmt.bindInt(runID);
            stmt.step();
            stmt.resetAndDeactivate();
            // Posted before the route re-selection, so listeners hear of the change before any
            // official run is re-chosen.
            NotificationCenter.post("RunUpdateRunNotification", runID);
            for (Integer route : routesNeedingOfficialCheck) {
                Route.autoSelectOfficialRun(route);
            }
        }
    }

    /**
     * Same lookup as intervalAscentFor but returns the matched interval's descent; 0.0 when the
     * id, set or sample is missing.
     */
    static double intervalDescentFor(int runID, RecordingPeriod op, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            TrackRecord intervalSet = TrackRecord.createWithCoords(runID, lowPower, highPower, line);
            if (intervalSet != null) {
                IntervalInfo interval = intervalSet.findSample(op);
                if (interval != null) {
                    return interval.getDescent();
                }
            }
        }
        return 0.0;
    }

    /**
     * Convenience form of splitAvgPaceFor with no power bounds; null when the split has no valid
     * pace.
     */
    static Double splitAvgPace(int runID, SplitPeriod period) {
        return splitAvgPaceFor(runID, period, -1.0, -1.0, false);
    }

    /**
     * Chooses the distance series in the priority stride data, power data, stored points; null for
     * an invalid id or when no source applies.
     */
    static ValueSource distanceSeries(int runID) {
        if (isValidRunId(runID)) {
            if (StepRunData.hasStrideData(runID)) {
                return NegativeSlopeSeries.create(runID);
            }
            if (RevolutionStats.hasPowerData(runID)) {
                return ElevationSeries3.createIfNotEmpty(runID);
            }
            if (ElevationData.hasStoredPoints(runID)) {
                return SlopeSeries.create(runID);
            }
        }
        return null;
    }

    /**
     * Pushes a new end-of-run bound into each per-run data set: altitude, primary and secondary
     * coordinates, heart rate, temperature, sensor, step and motion data. Any lookup that returns
     * null is skipped, so a run without some kinds of data still updates the rest.
     */
    static void propagateRunTimeEnd(double value, int runID) {
        RunAltitude altitudeData = RunAltitude.findByRunId(runID);
        if (altitudeData != null) {
            altitudeData.setCutoff(value);
        }
        ElevationData coordData = ElevationData.getPrimary(runID);
        if (coordData != null) {
            coordData.computeRange(value);
        }
        ElevationData smoothedCoordData = ElevationData.getSecondary(runID);
        if (smoothedCoordData != null) {
            smoothedCoordData.computeRange(value);
        }
        HeartRateDataSet heartRateData = HeartRateDataSet.get(runID);
        if (heartRateData != null) {
            heartRateData.setWindow(value);
        }
        TemperatureSeries temperatureData = TemperatureSeries.getCached(runID);
        if (temperatureData != null) {
            temperatureData.setLimit(value);
        }
        RevolutionStats sensorData = RevolutionStats.fromCache(runID);
        if (sensorData != null) {
            sensorData.setTimeLimit(value);
        }
        StepRunData stepData = StepRunData.get(runID);
        if (stepData != null) {
            stepData.setTimeLimit(value);
        }
        MotionData motionData = MotionData.get(runID);
        if (motionData != null) {
            motionData.setRunTimeEnd(value);
        }
    }

    /**
     * Creates an empty export-time map. It must run before any queue*Export call, since those read
     * lastExportTimes without a null check. resetExportTimes does the same, and clearCaches undoes
     * it.
     */
    static void init() {
        AppLog.info("Run init");
        lastExportTimes = new HashMap<>();
    }

    /**
     * Convenience form of intervalMinPaceFor with no power bounds; null when the interval's
     * minimum pace fails isValidPace.
     */
    static Double intervalMinPace(int runID, RecordingPeriod op) {
        return intervalMinPaceFor(runID, op, -1.0, -1.0, false);
    }

    /**
     * Returns the split's average pace only when AppUtils.isValidPace accepts it, and null
     * otherwise. An invalid id, no split set or no split also give null, unlike the distance and
     * time split getters, which return 0.0.
     */
    static Double splitAvgPaceFor(int runID, SplitPeriod period, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            Activity2 activity = getActivity(runID);
            RideSeries splitSet = RideSeries.createWithBounds(runID, activity.getSplitDistance(), activity.getDistanceUnits(), lowPower, highPower, line);
            if (splitSet != null) {
                ActivityMetrics split = splitSet.getSampleAt(period);
                if (split != null && AppUtils.isValidPace(split.getAveragePace())) {
                    return split.getAveragePace();
                }
            }
        }
        return null;
    }

    /**
     * Fills this instance from the run row, copying only the columns whose field is in fields. The
     * SELECT list and the read-or-skip steps below are in the same order, and each column is
     * either read or skipped exactly once, so the cursor stays in step. A new column must be added
     * to both in the same position. Returns false, after resetting the statement, when no row has
     * this id.
     */
    private boolean load(int runID, OptionSet fields) {
        // Set before the query, so an instance whose load failed still carries the requested id.
        this.runId = runID;
        SqlStatement stmt = SqlStatement.getCached("SELECT routeID, activityID, startTime, startTimeZone, runTime, stoppedTime, badGPSTime, distance, ascent, descent, calories, maxSpeed, minPace, avgHeartRate, maxHeartRate, avgWheelRPM, maxWheelRPM, avgCrankRPM, maxCrankRPM, weight, age, sex, vo2Max, wheelSize, runEditFlags, dontLoadRunData, batteryUsage, batteryLevel, competitorID, pathOnly, import, importDict, stopDetection, calendarEventID, coordinateHasSpeed, altitudeHasDistanceDelta, altitudeHasClimbSpeed, altitudeHasLongAltitude, altitudeHasGrade, altitudeFromAltimeter, altitudeAdjust, altitudeAdjustment, userHash, dailymileEntryID, notes, caloriesUseElevation, useIndoors, useSteps, useStepDistance, strideLength, steps, grossSteps, maxStepsPM, avgPower, maxPower, thresholdPower, adjustedPower, avgPowerBalance, powerOutput, powerIntensity, powerScore, peakPower20Sec, peakPower1Min, peakPower5Min, peakPower10Min, peakPower20Min, peakPower1Hr, bikeID, shoesID, facebookActionID, facebookActionType, facebookObjectID, locality, minTemp, avgTemp, maxTemp, pathname, healthSaved, heartRateFromHealth, runTimeBegin, runTimeEnd, uuid, runProperties FROM run WHERE runID=?");
        stmt.bindInt(runID);
        // step reports whether a row was found. The early return still resets the statement, just
        // as the normal path does after the last column.
        boolean found = stmt.step();
        if (!found) {
            stmt.resetAndDeactivate();
            return false;
        }
        // derived fields need the columns they are computed from
        if (fields.contains(RunField.EndTime)) {
            // EndTime depends on StartTime, RunTime and StoppedTime, so they are added before any
            // column is read. The widening is done on the set the caller passed in.
            fields.addAll(RunField.StartTime, RunField.RunTime, RunField.StoppedTime, RunField.BitsEnd);
        }
        if (fields.contains(RunField.AverageSpeed) || fields.contains(RunField.AveragePace)) {
            // Average speed and average pace are both computed from distance and runTime, so
            // asking for either one pulls in both columns.
            fields.addAll(RunField.RunTime, RunField.Distance, RunField.BitsEnd);
        }
        if (fields.contains(RunField.AvgStepsPM)) {
            // Steps per minute needs the step count and runTime, so both are added here.
            fields.addAll(RunField.RunTime, RunField.Steps, RunField.BitsEnd);
        }
        if (fields.contains(RunField.PowerVariability)) {
            // Power variability is computed from adjusted and average power, so both columns are
            // added.
            fields.addAll(RunField.AdjustedPower, RunField.AvgPower, RunField.BitsEnd);
        }
        if (fields.contains(RunField.RouteID)) {
            // routeId is assigned from the column inside the first getById call. route is set only
            // when that lookup finds a route, and stays null otherwise.
            if (Route.getById(routeId = stmt.getInt()) != null) {
                route = Route.getById(routeId);
            }
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.ActivityID)) {
            // The id is stored even when getById finds nothing, in which case activity is null.
            activity = Activity2.getById(activityId = stmt.getInt());
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.StartTime)) {
            // startTime is read as a UTC date; the zone the run started in is the separate column
            // handled next.
            startTime = stmt.getDateUtc();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.StartTimeZone)) {
            startTimeZone = stmt.getTimeZone();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.RunTime)) {
            runTime = stmt.getDouble();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.StoppedTime)) {
            stoppedTime = stmt.getDouble();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.BadGPSTime)) {
            badGpsTime = stmt.getDouble();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.Distance)) {
            distance = stmt.getDouble();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.Ascent)) {
            ascent = stmt.getDouble();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.Descent)) {
            descent = stmt.getDouble();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.Calories)) {
            calories = stmt.getDouble();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.MaxSpeed)) {
            maxSpeed = stmt.getDouble();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.MinPace)) {
            minPace = stmt.getDouble();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.AvgHeartRate)) {
            avgHeartRate = stmt.getInt();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.MaxHeartRate)) {
            maxHeartRate = stmt.getInt();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.AvgWheelRPM)) {
            avgWheelRpm = stmt.getInt();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.MaxWheelRPM)) {
            maxWheelRpm = stmt.getInt();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.AvgCrankRPM)) {
            avgCrankRpm = stmt.getInt();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.MaxCrankRPM)) {
            maxCrankRpm = stmt.getInt();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.Weight)) {
            weight = stmt.getDouble();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.Age)) {
            age = stmt.getInt();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.Sex)) {
            // The column holds Gender's integer code; writeFieldUpdates writes it back through
            // getCode.
            sex = Gender.fromCode(stmt.getInt());
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.VO2Max)) {
            vo2Max = stmt.getDouble();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.WheelSize)) {
            wheelSize = stmt.getDouble();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.RunEditFlags)) {
            runEditFlags = stmt.getInt();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.DontLoadRunData)) {
            dontLoadRunData = stmt.getBoolean();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.BatteryUsage)) {
            batteryUsage = stmt.getDouble();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.BatteryLevel)) {
            batteryLevel = stmt.getDouble();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.CompetitorID)) {
            // competitorId is always kept, and competitor holds the getById result, which may be
            // null.
            competitor = Competitor.getById(competitorId = stmt.getInt());
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.PathOnly)) {
            pathOnly = stmt.getBoolean();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.Import)) {
            imported = stmt.getBoolean();
        } else {
            stmt.skipColumn();
        }
        // importDict is never loaded here
        stmt.skipColumn();
        if (fields.contains(RunField.StopDetection)) {
            stopDetection = stmt.getBoolean();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.CalendarEventID)) {
            calendarEventId = stmt.getString();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.CoordinateHasSpeed)) {
            coordinateHasSpeed = stmt.getBoolean();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.AltitudeHasDistanceDelta)) {
            altitudeHasDistanceDelta = stmt.getBoolean();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.AltitudeHasClimbSpeed)) {
            altitudeHasClimbSpeed = stmt.getBoolean();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.AltitudeHasLongAltitude)) {
            altitudeHasLongAltitude = stmt.getBoolean();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.AltitudeHasGrade)) {
            altitudeHasGrade = stmt.getBoolean();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.AltitudeFromAltimeter)) {
            altitudeFromAltimeter = stmt.getBoolean();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.AltitudeAdjust)) {
            // Stored as an integer and mapped through AutoAdjustChoice.fromValue;
            // writeFieldUpdates writes it back with getValue.
            altitudeAdjust = AutoAdjustChoice.fromValue(stmt.getInt());
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.AltitudeAdjustment)) {
            altitudeAdjustment = stmt.getDouble();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.UserHash)) {
            userHash = stmt.getString();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.DailymileEntryID)) {
            dailymileEntryId = stmt.getString();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.Notes)) {
            notes = stmt.getString();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.CaloriesUseElevation)) {
            caloriesUseElevation = stmt.getBoolean();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.UseIndoors)) {
            useIndoors = stmt.getBoolean();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.UseSteps)) {
            useSteps = stmt.getBoolean();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.UseStepDistance)) {
            useStepDistance = stmt.getBoolean();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.StepLength)) {
            strideLength = stmt.getDouble();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.Steps)) {
            steps = stmt.getInt();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.GrossSteps)) {
            grossSteps = stmt.getInt();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.MaxStepsPM)) {
            maxStepsPerMinute = stmt.getInt();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.AvgPower)) {
            avgPower = stmt.getInt();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.MaxPower)) {
            maxPower = stmt.getInt();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.ThresholdPower)) {
            thresholdPower = stmt.getInt();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.AdjustedPower)) {
            adjustedPower = stmt.getInt();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.AvgPowerBalance)) {
            avgPowerBalance = stmt.getInt();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.PowerOutput)) {
            powerOutput = stmt.getDouble();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.PowerIntensity)) {
            powerIntensity = stmt.getDouble();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.PowerScore)) {
            powerScore = stmt.getInt();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.PeakPower20Sec)) {
            peakPower20Sec = stmt.getInt();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.PeakPower1Min)) {
            peakPower1Min = stmt.getInt();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.PeakPower5Min)) {
            peakPower5Min = stmt.getInt();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.PeakPower10Min)) {
            peakPower10Min = stmt.getInt();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.PeakPower20Min)) {
            peakPower20Min = stmt.getInt();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.PeakPower1Hr)) {
            peakPower1Hr = stmt.getInt();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.BikeID)) {
            bikeId = stmt.getInt();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.ShoesID)) {
            shoesId = stmt.getInt();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.FacebookActionID)) {
            facebookActionId = stmt.getString();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.FacebookActionType)) {
            facebookActionType = stmt.getString();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.FacebookObjectID)) {
            facebookObjectId = stmt.getString();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.Locality)) {
            locality = stmt.getString();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.MinTemperature)) {
            minTemperature = stmt.getDouble();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.AvgTemperature)) {
            avgTemperature = stmt.getDouble();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.MaxTemperature)) {
            maxTemperature = stmt.getDouble();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.Pathname)) {
            pathname = stmt.getString();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.HealthSaved)) {
            healthSaved = stmt.getBoolean();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.HeartRateFromHealth)) {
            heartRateFromHealth = stmt.getBoolean();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.RunTimeBegin)) {
            runTimeBegin = stmt.getDouble();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.RunTimeEnd)) {
            runTimeEnd = stmt.getDouble();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.Uuid)) {
            uuid = stmt.getString();
        } else {
            stmt.skipColumn();
        }
        if (fields.contains(RunField.RunProperties)) {
            // runProperties is the JSON column written at insert time by buildRunProperties.
            runProperties = stmt.getJsonObject();
        } else {
            stmt.skipColumn();
        }
        // Reset only after the last column is consumed; the location count below uses its own
        // cached statement.
        stmt.resetAndDeactivate();
        if (fields.contains(RunField.HasLocationRecords)) {
            // HasLocationRecords counts the run's locationBlob rows instead of reading the run
            // row. The getCached result is null-checked here, as in deleteRunData, and the flag
            // stays false when it is null. Any count above zero sets it.
            SqlStatement countStmt = SqlStatement.getCached("SELECT COUNT(*) FROM locationBlob WHERE runID=?");
            if (countStmt != null) {
                countStmt.bindInt(runID);
                countStmt.step();
                hasLocationRecords = countStmt.getInt() > 0;
                countStmt.resetAndDeactivate();
            }
        }
        if (fields.contains(RunField.EndTime)) {
            // Derived values are computed last because they use columns read above. For example,
            // runTime 1800 and stoppedTime 120 put endTime at startTime offset by 1920, the
            // elapsed span including stops.
            endTime = AppUtils.toDateTime(startTime, runTime + stoppedTime);
        }
        if (fields.contains(RunField.AverageSpeed)) {
            // Speed and pace both use runTime, not runTime + stoppedTime, so stopped time does not
            // lower either average.
            averageSpeed = AppUtils.computeSpeed(distance, runTime);
        }
        if (fields.contains(RunField.AveragePace)) {
            averagePace = AppUtils.computePace(distance, runTime);
        }
        if (fields.contains(RunField.AvgStepsPM)) {
            // Both inputs were added to the set above, so this works even when only AvgStepsPM was
            // requested.
            avgStepsPerMinute = AppUtils.stepsPerMinute(steps, runTime);
        }
        if (fields.contains(RunField.PowerVariability)) {
            // The ratio of adjustedPower to avgPower, as AppUtils.computeRatio defines it; both
            // columns were pulled in by the widening step.
            powerVariability = AppUtils.computeRatio(adjustedPower, avgPower);
        }
        return true;
    }

    /**
     * True when any calorie source exists for the run. Sources are tested in the order heart rate,
     * revolution sensor, step data, then derived coordinate data, and each later test runs only
     * while all earlier ones were false.
     */
    static boolean hasCalorieData(int runID) {
        boolean hasData = HeartRateDataSet.hasCalories(runID);
        if (!hasData) {
            hasData = RevolutionStats.hasCalorieData(runID);
        }
        if (!hasData) {
            hasData = StepRunData.hasCaloriesData(runID);
        }
        return !hasData ? ElevationData.hasDerivedData(runID) : hasData;
    }

    /**
     * Stores the new end offset first, then hands the same value to the run's data sets through
     * propagateRunTimeEnd, so the column and the in-memory bounds match.
     */
    static void updateRunTimeEnd(double value, int runID) {
        SqlStatement stmt = SqlStatement.getCached("UPDATE run SET runTimeEnd=? WHERE runID=?");
        stmt.bindDouble(value);
        stmt.bindInt(runID);
        stmt.step();
        stmt.resetAndDeactivate();
        propagateRunTimeEnd(value, runID);
    }

    /**
     * Drops both date formatters and the export-time map. The formatters are rebuilt on next use,
     * but lastExportTimes stays null until init or resetExportTimes runs again, which must happen
     * before the next queue*Export call.
     */
    static void clearCaches() {
        fileDateFormat = null;
        displayDateFormat = null;
        lastExportTimes = null;
    }

    /**
     * Returns the matched interval's minimum pace only when AppUtils.isValidPace accepts it.
     * Returns null for an invalid id, no interval set, no matching sample or an invalid pace.
     */
    static Double intervalMinPaceFor(int runID, RecordingPeriod op, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            TrackRecord intervalSet = TrackRecord.createWithCoords(runID, lowPower, highPower, line);
            if (intervalSet != null) {
                IntervalInfo interval = intervalSet.findSample(op);
                if (interval != null && AppUtils.isValidPace(interval.getMinPace())) {
                    return interval.getMinPace();
                }
            }
        }
        return null;
    }

    /**
     * Convenience form of splitAvgSpeedFor with no power bounds and line false.
     */
    static Double splitAvgSpeed(int runID, SplitPeriod period) {
        return splitAvgSpeedFor(runID, period, -1.0, -1.0, false);
    }

    /**
     * Read-modify-write of the flag bits: the stored value is ANDed with the complement of flags.
     * For example, stored 0x160 and flags 0x20 give 0x140. No notification is posted and no cache
     * is invalidated.
     */
    static void clearRunEditFlags(int flags, int runID) {
        int newFlags = ~flags & getRunEditFlags(runID);
        SqlStatement stmt = SqlStatement.getCached("UPDATE run SET runEditFlags=? WHERE runID=?");
        stmt.bindInt(newFlags);
        stmt.bindInt(runID);
        stmt.step();
        stmt.resetAndDeactivate();
    }

    /**
     * Convenience form of intervalMaxSpeedFor with no power bounds and line false.
     */
    static Double intervalMaxSpeed(int runID, RecordingPeriod op) {
        return intervalMaxSpeedFor(runID, op, -1.0, -1.0, false);
    }

    /**
     * Returns the split's average speed when AppUtils.isValidSpeed accepts it, otherwise null; a
     * missing id, set or split also gives null.
     */
    static Double splitAvgSpeedFor(int runID, SplitPeriod period, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            Activity2 activity = getActivity(runID);
            RideSeries splitSet = RideSeries.createWithBounds(runID, activity.getSplitDistance(), activity.getDistanceUnits(), lowPower, highPower, line);
            if (splitSet != null) {
                ActivityMetrics split = splitSet.getSampleAt(period);
                if (split != null && AppUtils.isValidSpeed(split.getAverageSpeed())) {
                    return split.getAverageSpeed();
                }
            }
        }
        return null;
    }

    /**
     * Moving and stopped time for the run, using RunModel's live elapsed time when the run is the
     * one still Running.
     */
    static DistanceSummary getRunTimes(int runID) {
        return computeRunTimes(runID, true);
    }

    /**
     * Maximum speed of the matched interval, or null when it fails isValidSpeed or nothing
     * matches.
     */
    static Double intervalMaxSpeedFor(int runID, RecordingPeriod op, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            TrackRecord intervalSet = TrackRecord.createWithCoords(runID, lowPower, highPower, line);
            if (intervalSet != null) {
                IntervalInfo interval = intervalSet.findSample(op);
                if (interval != null && AppUtils.isValidSpeed(interval.getMaxSpeed())) {
                    return interval.getMaxSpeed();
                }
            }
        }
        return null;
    }

    /**
     * Convenience form of splitAvgCadenceFor with no power bounds and line false.
     */
    static Integer splitAvgCadence(int runID, SplitPeriod period) {
        return splitAvgCadenceFor(runID, period, -1.0, -1.0, false);
    }

    /**
     * Builds the run's share URL through buildUrl, on the host getSiteDomain picks for the current
     * workout type.
     */
    static String buildRunUrl(int runID, String format) {
        return buildUrl(runID, format, getSiteDomain());
    }

    /**
     * Computes moving and stopped time from the run's state records. RunStateData.addEvent and
     * ShoeSelection.clearCache are called before the state data is fetched, and the last record is
     * then popped from it. The result is null when there is no state data, no last record or a
     * negative elapsed time.
     */
    static DistanceSummary computeRunTimes(int runID, boolean useLiveTime) {
        RunStateData.addEvent(runID);
        ShoeSelection.clearCache(runID);
        RunStateData stateData = RunStateData.get(runID);
        if (stateData != null) {
            Sample lastRecord = stateData.pop();
            if (lastRecord != null) {
                double elapsedTime;
                // Only a last record in the Running state, with useLiveTime true, takes RunModel's
                // live elapsed time. Otherwise the value in the record's distance field is used as
                // the elapsed time.
                if (lastRecord.lap == RunState.Running && useLiveTime) {
                    elapsedTime = RunModel.getElapsedTime();
                } else {
                    elapsedTime = lastRecord.distance;
                }
                double stoppedTime = 0.0;
                // Stopped time comes from the stopped series at the elapsed time, or 0.0 when
                // there is no series, and moving time is the difference. For example, elapsed 3600
                // with 300 stopped gives DistanceSummary(3300, 300).
                if (elapsedTime >= 0.0) {
                    AltitudeSeries6 stoppedSeries = AltitudeSeries6.create(runID);
                    if (stoppedSeries != null) {
                        stoppedTime = stoppedSeries.getElevationAt(elapsedTime);
                    }
                    return new DistanceSummary(elapsedTime - stoppedTime, stoppedTime);
                }
            }
        }
        return null;
    }

    /**
     * Convenience form of intervalMaxCadenceFor with no power bounds and line false.
     */
    static Integer intervalMaxCadence(int runID, RecordingPeriod op) {
        return intervalMaxCadenceFor(runID, op, -1.0, -1.0, false);
    }

    /**
     * Average crank cadence of the split, or null when AppUtils.isValidCadence rejects it or
     * nothing matches.
     */
    static Integer splitAvgCadenceFor(int runID, SplitPeriod period, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            Activity2 activity = getActivity(runID);
            RideSeries splitSet = RideSeries.createWithBounds(runID, activity.getSplitDistance(), activity.getDistanceUnits(), lowPower, highPower, line);
            if (splitSet != null) {
                ActivityMetrics split = splitSet.getSampleAt(period);
                if (split != null && AppUtils.isValidCadence(split.getAvgCrankRpm())) {
                    return split.getAvgCrankRpm();
                }
            }
        }
        return null;
    }

    private static String buildUrl(int runID, String fileType, String host) {
        String shortFileName = buildFileName(runID, null, ViewType.Run);
        return AppUtils.format("https://%s/%s/%s", host, AppUtils.appInstanceId, shortFileName);
    }

    /**
     * Maximum cadence of the matched interval, or null when AppUtils.isValidCadence rejects it or
     * nothing matches.
     */
    static Integer intervalMaxCadenceFor(int runID, RecordingPeriod op, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            TrackRecord intervalSet = TrackRecord.createWithCoords(runID, lowPower, highPower, line);
            if (intervalSet != null) {
                IntervalInfo interval = intervalSet.findSample(op);
                if (interval != null && AppUtils.isValidCadence(interval.getMaxCadence())) {
                    return interval.getMaxCadence();
                }
            }
        }
        return null;
    }

    /**
     * Convenience form of splitAvgHeartRateFor with no power bounds and line false.
     */
    static Integer splitAvgHeartRate(int runID, SplitPeriod period) {
        return splitAvgHeartRateFor(runID, period, -1.0, -1.0, false);
    }

    /**
     * Chooses the website host from the app's workout type. Run5K, Walk and Cycle each have their
     * own host, and every other type uses the default host.
     */
    static String getSiteDomain() {
        String host;
        switch (AppUtils.getWorkoutType()) {
            case Run5K:
                host = "5krunmeter.com";
                break;
            case Walk:
                host = "walkmeter.com";
                break;
            case Cycle:
                host = "cyclemeter.com";
                break;
            default:
                host = "runmeter.com";
                break;
        }
        return host;
    }

    /**
     * Formats time as yyyyMMdd-HHmm-ssSSS in timeZone, or in the formatter's current zone when
     * timeZone is null, then reorders the five seconds and millisecond digits at the end.
     */
    private static String formatFileTimestamp(TimePoint time, TimeZone timeZone) {
        if (fileDateFormat == null) {
            fileDateFormat = new SimpleDateFormat("yyyyMMdd-HHmm-ssSSS", AppUtils.locale);
        }
        if (timeZone != null) {
            fileDateFormat.setTimeZone(timeZone);
        }
        // buildFileName passes the current time when the run has no info.
        StringBuilder sb = new StringBuilder(fileDateFormat.format(time));

        // shuffle the seconds and millisecond digits
        char sec10 = sb.charAt(14);
        // The pattern yields 19 characters, with seconds at indexes 14-15 and milliseconds at
        // 16-18. With seconds 37 and milliseconds 845 the tail reads 37845, and the writes below
        // turn it into 75834 (seconds ones, millis ones, millis hundreds, seconds tens, millis
        // tens).
        char sec1 = sb.charAt(15);
        char hun100 = sb.charAt(16);
        char hun10 = sb.charAt(17);
        char hun1 = sb.charAt(18);

        // All five digits are captured before any write, so no assignment reads a digit that has
        // already moved. The date, hour and minute characters keep their formatted order.
        sb.setCharAt(14, sec1);
        sb.setCharAt(15, hun1);
        sb.setCharAt(16, hun100);
        sb.setCharAt(17, sec10);
        sb.setCharAt(18, hun10);

        return sb.toString();
    }

    /**
     * Convenience form of intervalMaxHeartRateFor with no power bounds and line false.
     */
    static Integer intervalMaxHeartRate(int runID, RecordingPeriod op) {
        return intervalMaxHeartRateFor(runID, op, -1.0, -1.0, false);
    }

    /**
     * Average heart rate of the split, or null when AppUtils.isValidHeartRate rejects it or
     * nothing matches.
     */
    static Integer splitAvgHeartRateFor(int runID, SplitPeriod period, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            Activity2 activity = getActivity(runID);
            RideSeries splitSet = RideSeries.createWithBounds(runID, activity.getSplitDistance(), activity.getDistanceUnits(), lowPower, highPower, line);
            if (splitSet != null) {
                ActivityMetrics split = splitSet.getSampleAt(period);
                if (split != null && AppUtils.isValidHeartRate(split.getAvgHeartRate())) {
                    return split.getAvgHeartRate();
                }
            }
        }
        return null;
    }

    /**
     * Returns a RunStore filled with the requested fields, or null when no row has runID. load may
     * widen fields in place with the columns that derived fields need.
     */
    static RunStore loadRun(int runID, OptionSet fields) {
        RunStore run = new RunStore();
        return !run.load(runID, fields) ? null : run;
    }

    /**
     * Writes the stop-detection flag, then invalidates the run's cached data sets before posting
     * RunUpdateRunNotification, so the invalidation is done by the time listeners are told.
     */
    static void updateStopDetection(boolean value, int runID) {
        SqlStatement stmt = SqlStatement.getCached("UPDATE run SET stopDetection=? WHERE runID=?");
        stmt.bindBoolean(value);
        stmt.bindInt(runID);
        stmt.step();
        stmt.resetAndDeactivate();
        invalidateRunCaches(runID);
        NotificationCenter.post("RunUpdateRunNotification", runID);
    }

    /**
     * Walks the graph types for the run's activity in order and returns the selected graph of the
     * first type that has one and whose data the run has. Speed and pace types need dataList to be
     * non-null. Heart rate needs a heart-rate data set, cycle cadence needs crank RPM, step
     * cadence needs hasStepsAbove and power needs hasPower. Any other type is accepted as soon as
     * it has a selected graph. Returns null for an invalid id or when no type qualifies.
     */
    static ActivityZoneSet getDefaultGraph(int runID) {
        if (isValidRunId(runID)) {
            Iterator<MetricType2> iterator = ActivityZoneSet.getTypesForActivity(getActivity(runID)).iterator();
            MetricType2 type;
            ActivityZoneSet graph;
            do {
                if (!iterator.hasNext()) {
                    return null;
                }
                type = iterator.next();
                // The loop condition stays true while this type must be skipped: it has no
                // selected graph, or the data its type needs is missing.
                graph = ActivityZoneSet.findSelected(type);
            } while (graph == null || (type != MetricType2.RunSpeed && type != MetricType2.RunPace && type != MetricType2.WalkSpeed
                    && type != MetricType2.WalkPace && type != MetricType2.CycleSpeed && type != MetricType2.Speed
                    ? type == MetricType2.HeartRate ? HeartRateDataSet.get(runID) == null
                    : type == MetricType2.CycleCadence ? !RevolutionStats.hasCrankRPM(runID)
                    : type == MetricType2.StepCadence ? !StepRunData.hasStepsAbove(runID) : type == MetricType2.Power && !RevolutionStats.hasPower(runID) : dataList(runID) == null));
            return graph;
        }
        return null;
    }

    /**
     * Maximum heart rate of the matched interval, or null when AppUtils.isValidHeartRate rejects
     * it or nothing matches.
     */
    static Integer intervalMaxHeartRateFor(int runID, RecordingPeriod op, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            TrackRecord intervalSet = TrackRecord.createWithCoords(runID, lowPower, highPower, line);
            if (intervalSet != null) {
                IntervalInfo interval = intervalSet.findSample(op);
                if (interval != null && AppUtils.isValidHeartRate(interval.getMaxHeartRate())) {
                    return interval.getMaxHeartRate();
                }
            }
        }
        return null;
    }

    /**
     * Convenience form of splitAvgPowerBalanceFor with no power bounds and line false.
     */
    static Integer splitAvgPowerBalance(int runID, SplitPeriod period) {
        return splitAvgPowerBalanceFor(runID, period, -1.0, -1.0, false);
    }

    /**
     * Scans every run for ones that have a calorie source but no stored calories and do not have
     * edit bit 0x20 set. Returns null, not an empty list, when none qualify, so callers must check
     * before iterating.
     */
    static ArrayList<Integer> getRunsMissingCalories() {
        SqlStatement stmt = SqlStatement.getCached("SELECT runID, runEditFlags, calories FROM run");
        ArrayList<Integer> runIDs = null;
        while (stmt.step()) {
            int runID = stmt.getInt();
            int editFlags = stmt.getInt();
            double calories = stmt.getDouble();
            // For example, flags 0x120 (bit 0x20 set) with calories 0.0 is skipped, flags 0x100
            // with calories 0.0 is added, and a run with calories of 0.1 or more is skipped.
            if (hasCalorieData(runID) && (editFlags & RUN_EDIT_FLAG_CALORIES_ZERO) == 0 && calories <= 0.0) {
                if (runIDs == null) {
                    runIDs = new ArrayList<>();
                }
                runIDs.add(Integer.valueOf(runID));
            }
        }
        // Reset only after the whole table has been read, since the loop steps this statement row
        // by row.
        stmt.resetAndDeactivate();
        return runIDs;
    }

    /**
     * Deletes the locationBlob rows of every run, vacuums the database and then notifies the
     * application that the database was cleared.
     */
    static void deleteAllLocationData() {
        SqlStatement.executeRawSql("DELETE FROM locationBlob");
        SqlStatement.vacuumDatabase();
        MeterApplication.notifyDatabaseCleared();
    }

    /**
     * Convenience form of intervalMaxPowerFor with no power bounds and line false.
     */
    static Integer intervalMaxPower(int runID, RecordingPeriod op) {
        return intervalMaxPowerFor(runID, op, -1.0, -1.0, false);
    }

    /**
     * Average power balance of the split, or null when AppUtils.isValidPowerBalance rejects it or
     * nothing matches.
     */
    static Integer splitAvgPowerBalanceFor(int runID, SplitPeriod period, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            Activity2 activity = getActivity(runID);
            RideSeries splitSet = RideSeries.createWithBounds(runID, activity.getSplitDistance(), activity.getDistanceUnits(), lowPower, highPower, line);
            if (splitSet != null) {
                ActivityMetrics split = splitSet.getSampleAt(period);
                if (split != null && AppUtils.isValidPowerBalance(split.getPowerBalance())) {
                    return split.getPowerBalance();
                }
            }
        }
        return null;
    }

    /**
     * Joins the server URL for siteName with the name from buildFileName. For example, fileType
     * gpx and the Locations view give a path ending in -Locations-<timestamp>.gpx.
     */
    static String buildRunFileUrl(int runID, String siteName, String fileType, ViewType viewType) {
        return AppUtils.format("%s/%s", AppUtils.getServerUrl(siteName), buildFileName(runID, fileType, viewType));
    }

    /**
     * Writes the indoor flag, invalidates the run's cached data sets and then posts
     * RunUpdateRunNotification.
     */
    static void updateUseIndoors(boolean useIndoors, int runID) {
        SqlStatement stmt = SqlStatement.getCached("UPDATE run SET useIndoors=? WHERE runID=?");
        stmt.bindBoolean(useIndoors);
        stmt.bindInt(runID);
        stmt.step();
        stmt.resetAndDeactivate();
        invalidateRunCaches(runID);
        NotificationCenter.post("RunUpdateRunNotification", runID);
    }

    /**
     * Deletes every run's motionBlob rows, vacuums the database and notifies the application, in
     * the same order as deleteAllLocationData.
     */
    static void deleteAllMotionData() {
        SqlStatement.executeRawSql("DELETE FROM motionBlob");
        SqlStatement.vacuumDatabase();
        MeterApplication.notifyDatabaseCleared();
    }

    /**
     * Maximum power of the matched interval, or null when AppUtils.isValidPower rejects it or
     * nothing matches.
     */
    static Integer intervalMaxPowerFor(int runID, RecordingPeriod op, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            TrackRecord intervalSet = TrackRecord.createWithCoords(runID, lowPower, highPower, line);
            if (intervalSet != null) {
                IntervalInfo interval = intervalSet.findSample(op);
                if (interval != null && AppUtils.isValidPower(interval.getMaxPower())) {
                    return interval.getMaxPower();
                }
            }
        }
        return null;
    }

    /**
     * Convenience form of splitAvgPowerFor with no power bounds and line false.
     */
    static Integer splitAvgPower(int runID, SplitPeriod period) {
        return splitAvgPowerFor(runID, period, -1.0, -1.0, false);
    }

    /**
     * Removes a run and everything keyed to it inside one nested transaction. If it is RunModel's
     * current run, a Stopped run is stopped and cleared and a Review run is cleared, and both mark
     * the model for a reset at the end; in any other state the model is left alone. Routes whose
     * official run this was re-select theirs after the delete, and the app-wide selection is
     * cleared when it pointed at the run.
     */
    private static void deleteRunNow(int runID, String source) {
        boolean restartRun = true;
        AppLog.debug("Run deleteRun", "runID=%d", runID);
        // The outer transaction spans the whole deletion, including the route re-selection and the
        // model reset that follow the inner transaction.
        SqlStatement.beginNestedTransaction();
        Trace.trace(AppUtils.format("Run.deleteRun(%d, \"%s\")", runID, source));
        if (runID == RunModel.getRunId()) {
            RunState state = RunModel.getState();
            if (state == RunState.Stopped) {
                RunModel.stop(false, true, false);
                RunModel.clearRun();
            } else if (state == RunState.Review) {
                RunModel.clearRun();
            } else {
                restartRun = false;
            }
        } else {
            restartRun = false;
        }
        ArrayList<Integer> routesNeedingOfficialCheck = new ArrayList<>();
        for (Route route : Route.getAll()) {
            if (route.getOfficialRunId() == runID) {
                routesNeedingOfficialCheck.add(Integer.valueOf(route.getRouteId()));
            }
        }
        // Read before the row is deleted. getUuid can fall back to selecting from the run table,
        // which finds nothing afterwards, and deleteRunData needs the value for the UUID-keyed
        // comments.
        String uuid = getUuid(runID);
        // When the friends service is ready, the run is keyed by account and UUID if it has one,
        // otherwise by account, app instance and run id, and that key is passed to requestView.
        if (FriendsManager.isFriendsReady()) {
            String accountId = FriendsManager.getCurrentRunUserId();
            FriendsManager.requestView(AppUtils.isNotEmpty(uuid) ? new ServerRun.RunKey(accountId, uuid) : new ServerRun.RunKey(accountId, AppUtils.appInstanceId, runID), false);
        }
        SqlStatement stmt = SqlStatement.getCached("DELETE FROM run WHERE runID=?");
        // The inner transaction covers only the run row and its per-run data, so those deletes go
        // together.
        SqlStatement.beginNestedTransaction();
        stmt.bindInt(runID);
        stmt.step();
        stmt.resetAndDeactivate();
        deleteRunData(runID, uuid);
        SqlStatement.endNestedTransaction();
        // Posted after the inner transaction ends but while the outer one is still open.
        NotificationCenter.post("RunDeleteRunNotification", runID);
        // Official runs are re-chosen only after the row is gone, so each choice is made without
        // this run's row.
        for (Integer route : routesNeedingOfficialCheck) {
            Route.autoSelectOfficialRun(route);
        }
        // The selection is copied first, so both the run-id check and the selectionMarker check
        // use the value from before the reset.
        int selectedRunId = AppUtils.selectedRunId;
        if (selectedRunId != -1) {
            if (selectedRunId == runID) {
                AppUtils.selectedRunId = -1;
            }
            if (selectedRunId == AppUtils.selectionMarker) {
                Route.setSelectedRoute(0, false);
            }
        }
        // The model reset runs last, after the data is gone and the selection has been updated.
        if (restartRun) {
            RunModel.resetRun();
        }
        SqlStatement.endNestedTransaction();
    }

    /**
     * Convenience form of intervalMaxStepRateFor with no power bounds and line false.
     */
    static Integer intervalMaxStepRate(int runID, RecordingPeriod op) {
        return intervalMaxStepRateFor(runID, op, -1.0, -1.0, false);
    }

    /**
     * Average power of the split, or null when AppUtils.isValidPower rejects it or nothing
     * matches.
     */
    static Integer splitAvgPowerFor(int runID, SplitPeriod period, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            Activity2 activity = getActivity(runID);
            RideSeries splitSet = RideSeries.createWithBounds(runID, activity.getSplitDistance(), activity.getDistanceUnits(), lowPower, highPower, line);
            if (splitSet != null) {
                ActivityMetrics split = splitSet.getSampleAt(period);
                if (split != null && AppUtils.isValidPower(split.getAvgPower())) {
                    return split.getAvgPower();
                }
            }
        }
        return null;
    }

    /**
     * Writes the activity id and notifies; unlike the indoor, steps and stop-detection updates, it
     * does not invalidate the run's cached data sets.
     */
    static void updateActivityId(int activityId, int runID) {
        SqlStatement stmt = SqlStatement.getCached("UPDATE run SET activityID=? WHERE runID=?");
        stmt.bindInt(activityId);
        stmt.bindInt(runID);
        stmt.step();
        stmt.resetAndDeactivate();
        NotificationCenter.post("RunUpdateRunNotification", runID);
    }

    /**
     * Deleting the run that is currently Running first pauses it, then deletes through
     * DelayedRunner after a delay of 1.0; any other run is deleted at once. deleteRunNow reads
     * RunModel's state again when it runs.
     */
    static void deleteRun(int runID, String source) {
        if (runID == RunModel.getRunId() && RunModel.getState() == RunState.Running) {
            RunModel.pause(false, false, null);
            // delete once the running workout has been paused
            new DelayedRunner().postDelayed(1.0, new DelayedRunner.Callback() {
                @Override
                void invoke(Object o) {
                    RunStore.deleteRunNow(runID, source);
                }
            });
        } else {
            deleteRunNow(runID, source);
        }
    }

    /**
     * Maximum step rate of the matched interval, or null when AppUtils.isValidStepCadence rejects
     * it or nothing matches.
     */
    static Integer intervalMaxStepRateFor(int runID, RecordingPeriod op, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            TrackRecord intervalSet = TrackRecord.createWithCoords(runID, lowPower, highPower, line);
            if (intervalSet != null) {
                IntervalInfo interval = intervalSet.findSample(op);
                if (interval != null && AppUtils.isValidStepCadence(interval.getMaxStepRate())) {
                    return interval.getMaxStepRate();
                }
            }
        }
        return null;
    }

    /**
     * Convenience form of splitAvgStepRateFor with no power bounds and line false.
     */
    static Integer splitAvgStepRate(int runID, SplitPeriod period) {
        return splitAvgStepRateFor(runID, period, -1.0, -1.0, false);
    }

    /**
     * Writes useSteps, invalidates the run's cached data sets, then posts
     * RunUpdateRunNotification.
     */
    static void updateUseSteps(boolean useSteps, int runID) {
        SqlStatement stmt = SqlStatement.getCached("UPDATE run SET useSteps=? WHERE runID=?");
        stmt.bindBoolean(useSteps);
        stmt.bindInt(runID);
        stmt.step();
        stmt.resetAndDeactivate();
        invalidateRunCaches(runID);
        NotificationCenter.post("RunUpdateRunNotification", runID);
    }

    /**
     * Deletes the run's rows from each per-run data table, then drops the run's in-memory caches.
     * It runs for deleted runs and also for newly inserted ids in addRun and create, where it
     * clears any rows already keyed by the new id. The UUID-keyed comments table is touched only
     * when uuid is non-empty, and those two inserts pass an empty string.
     */
    private static void deleteRunData(int runID, String uuid) {
        SqlStatement altitudeStmt = SqlStatement.getCached("DELETE FROM altitude WHERE runID=?");
        altitudeStmt.bindInt(runID);
        altitudeStmt.step();
        altitudeStmt.resetAndDeactivate();
        SqlStatement bikeStopStmt = SqlStatement.getCached("DELETE FROM bikeSpeedStopDetection WHERE runID=?");
        bikeStopStmt.bindInt(runID);
        bikeStopStmt.step();
        bikeStopStmt.resetAndDeactivate();
        SqlStatement coordinateStmt = SqlStatement.getCached("DELETE FROM coordinate WHERE runID=?");
        coordinateStmt.bindInt(runID);
        coordinateStmt.step();
        coordinateStmt.resetAndDeactivate();
        SqlStatement heartRateStmt = SqlStatement.getCached("DELETE FROM heartRateData WHERE runID=?");
        heartRateStmt.bindInt(runID);
        heartRateStmt.step();
        heartRateStmt.resetAndDeactivate();
        SqlStatement locationStmt = SqlStatement.getCached("DELETE FROM locationBlob WHERE runID=?");
        // This cached statement is null-checked, as is the locationBlob count in load. When it is
        // null the location delete is skipped and the other tables are still cleared.
        if (locationStmt != null) {
            locationStmt.bindInt(runID);
            locationStmt.step();
            locationStmt.resetAndDeactivate();
        }
        SqlStatement motionStmt = SqlStatement.getCached("DELETE FROM motionBlob WHERE runID=?");
        motionStmt.bindInt(runID);
        motionStmt.step();
        motionStmt.resetAndDeactivate();
        SqlStatement commentsStmt = SqlStatement.getCached("DELETE FROM runComments WHERE runID=?");
        commentsStmt.bindInt(runID);
        commentsStmt.step();
        commentsStmt.resetAndDeactivate();
        // Comments stored by run UUID need the UUID, which deleteRunNow reads before the run row
        // is deleted.
        if (AppUtils.isNotEmpty(uuid)) {
            SqlStatement commentsUuidStmt = SqlStatement.getCached("DELETE FROM runCommentsUUID WHERE runUUID=?");
            commentsUuidStmt.bindString(uuid);
            commentsUuidStmt.step();
            commentsUuidStmt.resetAndDeactivate();
        }
        SqlStatement intervalStmt = SqlStatement.getCached("DELETE FROM runInterval WHERE runID=?");
        intervalStmt.bindInt(runID);
        intervalStmt.step();
        intervalStmt.resetAndDeactivate();
        SqlStatement stateStmt = SqlStatement.getCached("DELETE FROM runState WHERE runID=?");
        stateStmt.bindInt(runID);
        stateStmt.step();
        stateStmt.resetAndDeactivate();
        SqlStatement sensorStmt = SqlStatement.getCached("DELETE FROM sensorData WHERE runID=?");
        sensorStmt.bindInt(runID);
        sensorStmt.step();
        sensorStmt.resetAndDeactivate();
        SqlStatement stepStmt = SqlStatement.getCached("DELETE FROM stepData WHERE runID=?");
        stepStmt.bindInt(runID);
        stepStmt.step();
        stepStmt.resetAndDeactivate();
        SqlStatement stepStopStmt = SqlStatement.getCached("DELETE FROM stepStopDetection WHERE runID=?");
        stepStopStmt.bindInt(runID);
        stepStopStmt.step();
        stepStopStmt.resetAndDeactivate();
        SqlStatement stopStmt = SqlStatement.getCached("DELETE FROM stopDetection WHERE runID=?");
        stopStmt.bindInt(runID);
        stopStmt.step();
        stopStmt.resetAndDeactivate();
        SqlStatement temperatureStmt = SqlStatement.getCached("DELETE FROM temperatureData WHERE runID=?");
        temperatureStmt.bindInt(runID);
        temperatureStmt.step();
        temperatureStmt.resetAndDeactivate();
        // The caches are dropped only after all the table deletes above have run.
        invalidateRunCaches(runID);
    }

    /**
     * Name of the interval for the period. The Current period takes the live name from
     * RunIntervalController and ignores runID. Other periods look the name up in the run's
     * interval set without power bounds, giving null when nothing matches or the id is invalid.
     */
    static String intervalName(int runID, RecordingPeriod op) {
        String name;
        if (op == RecordingPeriod.Current) {
            name = RunIntervalController.getCurrentIntervalName();
        } else {
            if (isValidRunId(runID)) {
                TrackRecord intervalSet = TrackRecord.createWithCoords(runID, -1.0, -1.0, false);
                if (intervalSet != null) {
                    IntervalInfo interval = intervalSet.findSample(op);
                    if (interval != null) {
                        return interval.getName();
                    }
                }
            }
            name = null;
        }
        return name;
    }

    /**
     * Average step rate of the split, or null when AppUtils.isValidStepCadence rejects it or
     * nothing matches.
     */
    static Integer splitAvgStepRateFor(int runID, SplitPeriod period, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            Activity2 activity = getActivity(runID);
            RideSeries splitSet = RideSeries.createWithBounds(runID, activity.getSplitDistance(), activity.getDistanceUnits(), lowPower, highPower, line);
            if (splitSet != null) {
                ActivityMetrics split = splitSet.getSampleAt(period);
                if (split != null && AppUtils.isValidStepCadence(split.getAvgStepsPerMinute())) {
                    return split.getAvgStepsPerMinute();
                }
            }
        }
        return null;
    }

    /**
     * Lap number from RunIntervalController, ignoring runID. Current returns the live number and
     * Previous returns one less when it is above 1. For example, lap 3 gives 3 for Current and 2
     * for Previous, lap 1 gives null for Previous, and any other period or an invalid number gives
     * null.
     */
    static Integer intervalLapNumber(int runID, RecordingPeriod op) {
        int lapNumber = RunIntervalController.getIntervalNumber();
        if (AppUtils.isValidValue(lapNumber)) {
            if (op == RecordingPeriod.Current) {
                return lapNumber;
            }
            if (op == RecordingPeriod.Previous && lapNumber > 1) {
                return lapNumber - 1;
            }
        }
        return null;
    }

    /**
     * Convenience form of splitRunTimeFor with no power bounds and line false.
     */
    static double splitRunTime(int runID, SplitPeriod period) {
        return splitRunTimeFor(runID, period, -1.0, -1.0, false);
    }

    /**
     * Stores the weather JSON along with the temp and weatherSummary columns, then notifies. A
     * null weather sets both text columns to empty and temp to the no-temperature value -200.0.
     */
    static void updateWeather(WeatherData weather, int runID) {
        double noTemperature = -200.0;
        if (weather != null) {
            JsonEncoder encoder = new JsonEncoder();
            weather.encode(encoder);
            SqlStatement stmt = SqlStatement.getCached("UPDATE run SET weather=?, temp=?, weatherSummary=? WHERE runID=?");
            stmt.bindJsonObject(encoder.getJson());
            // temp gets the converted temperature when AppUtils.isValidTemperature accepts the raw
            // value, otherwise -200.0; rebuildWeatherSummaries applies the same rule to every run.
            stmt.bindDouble(AppUtils.isValidTemperature(weather.getTemperature()) ? AppUtils.convertTemperature(weather.getTemperature()) : noTemperature);
            stmt.bindString(weather.getSummary());
            stmt.bindInt(runID);
            stmt.step();
            stmt.resetAndDeactivate();
        } else {
            SqlStatement stmt = SqlStatement.getCached("UPDATE run SET weather='', temp=?, weatherSummary='' WHERE runID=?");
            stmt.bindDouble(-200.0);
            stmt.bindInt(runID);
            stmt.step();
            stmt.resetAndDeactivate();
        }
        NotificationCenter.post("RunUpdateRunNotification", runID);
    }

    /**
     * Convenience form of intervalPowerIntensityFor with no power bounds and line false.
     */
    static Double intervalPowerIntensity(int runID, RecordingPeriod op) {
        return intervalPowerIntensityFor(runID, op, -1.0, -1.0, false);
    }

    /**
     * Run time of the split, or 0.0 when the id, split set or split is missing.
     */
    static double splitRunTimeFor(int runID, SplitPeriod period, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            Activity2 activity = getActivity(runID);
            RideSeries splitSet = RideSeries.createWithBounds(runID, activity.getSplitDistance(), activity.getDistanceUnits(), lowPower, highPower, line);
            if (splitSet != null) {
                ActivityMetrics split = splitSet.getSampleAt(period);
                if (split != null) {
                    return split.getIntervalRunTime();
                }
            }
        }
        return 0.0;
    }

    /**
     * Builds a title from the app name, the activity type name (or the localized Path for
     * path-only runs), an optional view suffix and the start date. A run not in RunCache uses the
     * current time, the default zone and activity id 0.
     */
    static String buildRunTitle(int runID, ViewType viewType) {
        RunInfo info = getRunInfo(runID);
        TimePoint startTime;
        TimeZone startTimeZone;
        int activityID;
        if (info == null) {
            startTime = TimePoint.now();
            startTimeZone = TimeZone.getDefault();
            activityID = 0;
        } else {
            activityID = info.getActivityId();
            startTime = info.getStartTime();
            startTimeZone = info.getStartTimeZone();
        }
        // getRunInfo reads RunCache only, so an uncached run also takes the activity-0 branch
        // here.
        ActivityTypeInfo units = Activity2.getById(activityID).getType();
        if (displayDateFormat == null) {
            displayDateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
        }
        if (startTimeZone != null) {
            displayDateFormat.setTimeZone(startTimeZone);
        }
        String activityTypeName = isPathOnly(runID) ? AppUtils.localize("Path") : units.formatString("ActivityTypeNameFor%s");
        // Only Splits, Intervals, Zones, Locations and Motion add a localized suffix with a
        // leading space; any other view adds nothing.
        String viewTypePart = viewType == ViewType.Splits ? AppUtils.format(" %s", AppUtils.localize("SplitsTitle"))
                : viewType == ViewType.Intervals ? AppUtils.format(" %s", AppUtils.localize("IntervalsTitle"))
                : viewType == ViewType.Zones ? AppUtils.format(" %s", AppUtils.localize("ZonesTitle"))
                : viewType == ViewType.Locations ? AppUtils.format(" %s", AppUtils.localize("Locations"))
                : viewType == ViewType.Motion ? AppUtils.format(" %s", AppUtils.localize("Motion")) : "";
        // For example, app name A, type name B and the Splits view give "A B <splits title>
        // <date>", with the date in medium style in the run's zone.
        return AppUtils.format("%s %s%s %s", AppUtils.getAppName(), activityTypeName, viewTypePart, displayDateFormat.format(startTime));
    }

    /**
     * Power intensity of the matched interval, or null when AppUtils.isValidPowerIntensity rejects
     * it or nothing matches.
     */
    static Double intervalPowerIntensityFor(int runID, RecordingPeriod op, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            TrackRecord intervalSet = TrackRecord.createWithCoords(runID, lowPower, highPower, line);
            if (intervalSet != null) {
                IntervalInfo interval = intervalSet.findSample(op);
                if (interval != null && AppUtils.isValidPowerIntensity(interval.getPowerIntensity())) {
                    return interval.getPowerIntensity();
                }
            }
        }
        return null;
    }

    /**
     * Convenience form of splitStoppedTimeFor with no power bounds and line false.
     */
    static double splitStoppedTime(int runID, SplitPeriod period) {
        return splitStoppedTimeFor(runID, period, -1.0, -1.0, false);
    }

    /**
     * Convenience form of splitCaloriesFor with no power bounds and line false.
     */
    static double splitCalories(int runID, SplitPeriod period) {
        return splitCaloriesFor(runID, period, -1.0, -1.0, false);
    }

    /**
     * Calories of the split, or 0.0 when the id, split set or split is missing.
     */
    static double splitCaloriesFor(int runID, SplitPeriod period, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            Activity2 activity = getActivity(runID);
            RideSeries splitSet = RideSeries.createWithBounds(runID, activity.getSplitDistance(), activity.getDistanceUnits(), lowPower, highPower, line);
            if (splitSet != null) {
                ActivityMetrics split = splitSet.getSampleAt(period);
                if (split != null) {
                    return split.getCalories();
                }
            }
        }
        return 0.0;
    }

    /**
     * Convenience form of intervalPowerOutputFor with no power bounds and line false.
     */
    static Double intervalPowerOutput(int runID, RecordingPeriod op) {
        return intervalPowerOutputFor(runID, op, -1.0, -1.0, false);
    }

    /**
     * Stopped time of the split, or 0.0 when the id, split set or split is missing.
     */
    static double splitStoppedTimeFor(int runID, SplitPeriod period, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            Activity2 activity = getActivity(runID);
            RideSeries splitSet = RideSeries.createWithBounds(runID, activity.getSplitDistance(), activity.getDistanceUnits(), lowPower, highPower, line);
            if (splitSet != null) {
                ActivityMetrics split = splitSet.getSampleAt(period);
                if (split != null) {
                    return split.getStoppedTime();
                }
            }
        }
        return 0.0;
    }

    /**
     * Builds a file name from the activity type name (or Path), an optional view suffix, the
     * reordered start timestamp and an optional extension. A run not in RunCache uses the current
     * time, activity id 0 and a null zone, so its timestamp is formatted in whatever zone the
     * shared formatter last had.
     */
    static String buildFileName(int runID, String fileType, ViewType viewType) {
        RunInfo info = getRunInfo(runID);
        int activityID;
        TimePoint startTime;
        TimeZone startTimeZone;
        if (info != null) {
            activityID = info.getActivityId();
            startTime = info.getStartTime();
            startTimeZone = info.getStartTimeZone();
        } else {
            startTimeZone = null;
            startTime = TimePoint.now();
            activityID = 0;
        }
        ActivityTypeInfo units = Activity2.getById(activityID).getType();
        String activityTypeName = isPathOnly(runID) ? "Path" : units.getName();
        // Unlike the suffixes in buildRunTitle, these are fixed text that is not localized.
        String viewTypePart = viewType == ViewType.Splits ? "-Splits"
                : viewType == ViewType.Intervals ? "-Intervals"
                : viewType == ViewType.Zones ? "-Zones" : viewType == ViewType.Locations ? "-Locations" : viewType == ViewType.Motion ? "-Motion" : "";
        // An empty or null fileType adds no extension; buildUrl passes null to get a bare name.
        String appendFileType = AppUtils.isNotEmpty(fileType) ? AppUtils.format(".%s", fileType) : "";
        // Every space in the result becomes '-'. For example, type name "Trail Run", the Splits
        // view and fileType csv give Trail-Run-Splits-<timestamp>.csv.
        return AppUtils.format("%s%s-%s%s", activityTypeName, viewTypePart, formatFileTimestamp(startTime, startTimeZone), appendFileType).replace(" ", "-");
    }

    /**
     * Power output of the matched interval, with no validity check; null only when the id,
     * interval set or sample is missing.
     */
    static Double intervalPowerOutputFor(int runID, RecordingPeriod op, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            TrackRecord intervalSet = TrackRecord.createWithCoords(runID, lowPower, highPower, line);
            if (intervalSet != null) {
                IntervalInfo interval = intervalSet.findSample(op);
                if (interval != null) {
                    return interval.getPowerOutput();
                }
            }
        }
        return null;
    }

    /**
     * Convenience form of splitAscentFor with no power bounds and line false.
     */
    static double splitAscent(int runID, SplitPeriod period) {
        return splitAscentFor(runID, period, -1.0, -1.0, false);
    }

    /**
     * Writes the average temperature and notifies; the other temperature columns are left
     * unchanged.
     */
    static void updateAvgTemperature(double value, int runID) {
        SqlStatement stmt = SqlStatement.getCached("UPDATE run SET avgTemp=? WHERE runID=?");
        stmt.bindDouble(value);
        stmt.bindInt(runID);
        stmt.step();
        stmt.resetAndDeactivate();
        NotificationCenter.post("RunUpdateRunNotification", runID);
    }

    /**
     * Average pace of the run. While the run is RunModel's run and not in Review, it is the live
     * value from RunModel; otherwise it is computed from the cached distance and runTime. Returns
     * null for an invalid id or a run not in RunCache.
     */
    static Double getAveragePaceForRun(int runID) {
        if (isValidRunId(runID)) {
            if (RunModel.getRunId() == runID && RunModel.getState() != RunState.Review) {
                return RunModel.getAveragePace();
            }
            RunInfo info = getRunInfo(runID);
            if (info != null) {
                return AppUtils.computePace(info.getDistance(), info.getRunTime());
            }
        }
        return null;
    }

    /**
     * Convenience form of intervalAdjustedPowerFor with no power bounds and line false.
     */
    static Integer intervalAdjustedPower(int runID, RecordingPeriod op) {
        return intervalAdjustedPowerFor(runID, op, -1.0, -1.0, false);
    }

    /**
     * Ascent of the split, or 0.0 when the id, split set or split is missing.
     */
    static double splitAscentFor(int runID, SplitPeriod period, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            Activity2 activity = getActivity(runID);
            RideSeries splitSet = RideSeries.createWithBounds(runID, activity.getSplitDistance(), activity.getDistanceUnits(), lowPower, highPower, line);
            if (splitSet != null) {
                ActivityMetrics split = splitSet.getSampleAt(period);
                if (split != null) {
                    return split.getAscent();
                }
            }
        }
        return 0.0;
    }

    /**
     * Speed counterpart of getAveragePaceForRun, without the isValidRunId check. An invalid id
     * still ends in null through getRunInfo, unless it matches RunModel's run id.
     */
    static Double getAverageSpeedForRun(int runID) {
        Double ret;
        if (RunModel.getRunId() == runID && RunModel.getState() != RunState.Review) {
            ret = RunModel.getAverageSpeed();
        } else {
            RunInfo info = getRunInfo(runID);
            ret = info != null ? Double.valueOf(AppUtils.computeSpeed(info.getDistance(), info.getRunTime())) : null;
        }
        return ret;
    }

    /**
     * Adjusted power of the matched interval, or null when AppUtils.isValidPower rejects it or
     * nothing matches.
     */
    static Integer intervalAdjustedPowerFor(int runID, RecordingPeriod op, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            TrackRecord intervalSet = TrackRecord.createWithCoords(runID, lowPower, highPower, line);
            if (intervalSet != null) {
                IntervalInfo interval = intervalSet.findSample(op);
                if (interval != null && AppUtils.isValidPower(interval.getAdjustedPower())) {
                    return interval.getAdjustedPower();
                }
            }
        }
        return null;
    }

    /**
     * Convenience form of splitMinPaceFor with no power bounds and line false.
     */
    static Double splitMinPace(int runID, SplitPeriod period) {
        return splitMinPaceFor(runID, period, -1.0, -1.0, false);
    }

    /**
     * Stored average temperature, or -200.0 (the no-temperature value used elsewhere in this
     * class) for an invalid id.
     */
    static double getAvgTemperatureOf(int runID) {
        double ret;
        if (isValidRunId(runID)) {
            SqlStatement stmt = SqlStatement.getCached("SELECT avgTemp FROM run WHERE runID=?");
            stmt.bindInt(runID);
            stmt.step();
            ret = stmt.getDouble();
            stmt.resetAndDeactivate();
        } else {
            ret = -200.0;
        }
        return ret;
    }

    /**
     * Convenience form of intervalPowerVariabilityFor with no power bounds and line false.
     */
    static Double intervalPowerVariability(int runID, RecordingPeriod op) {
        return intervalPowerVariabilityFor(runID, op, -1.0, -1.0, false);
    }

    /**
     * Fastest pace of the split, or null when AppUtils.isValidPace rejects it or nothing matches.
     */
    static Double splitMinPaceFor(int runID, SplitPeriod period, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            Activity2 activity = getActivity(runID);
            RideSeries splitSet = RideSeries.createWithBounds(runID, activity.getSplitDistance(), activity.getDistanceUnits(), lowPower, highPower, line);
            if (splitSet != null) {
                ActivityMetrics split = splitSet.getSampleAt(period);
                if (split != null && AppUtils.isValidPace(split.getFastestPace())) {
                    return split.getFastestPace();
                }
            }
        }
        return null;
    }

    /**
     * Calendar event id from the run row, or null for an invalid id; syncCalendarEvent treats null
     * and an empty id alike.
     */
    static String getCalendarEventId(int runID) {
        String ret;
        if (isValidRunId(runID)) {
            SqlStatement stmt = SqlStatement.getCached("SELECT calendarEventID FROM run WHERE runID=?");
            stmt.bindInt(runID);
            stmt.step();
            ret = stmt.getString();
            stmt.resetAndDeactivate();
        } else {
            ret = null;
        }
        return ret;
    }

    /**
     * Power variability of the matched interval, or null when AppUtils.isValidPowerVariability
     * rejects it or nothing matches.
     */
    static Double intervalPowerVariabilityFor(int runID, RecordingPeriod op, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            TrackRecord intervalSet = TrackRecord.createWithCoords(runID, lowPower, highPower, line);
            if (intervalSet != null) {
                IntervalInfo interval = intervalSet.findSample(op);
                if (interval != null && AppUtils.isValidPowerVariability(interval.getPowerVariability())) {
                    return interval.getPowerVariability();
                }
            }
        }
        return null;
    }

    /**
     * Convenience form of splitMaxSpeedFor with no power bounds and line false.
     */
    static Double splitMaxSpeed(int runID, SplitPeriod period) {
        return splitMaxSpeedFor(runID, period, -1.0, -1.0, false);
    }

    /**
     * Competitor id from the run row, or -1 for an invalid id.
     */
    static int getCompetitorId(int runID) {
        int competitorID;
        if (isValidRunId(runID)) {
            SqlStatement stmt = SqlStatement.getCached("SELECT competitorID FROM run WHERE runID=?");
            stmt.bindInt(runID);
            stmt.step();
            competitorID = stmt.getInt();
            stmt.resetAndDeactivate();
        } else {
            competitorID = -1;
        }
        return competitorID;
    }

    /**
     * Convenience form of intervalRunTimeFor with no power bounds and line false.
     */
    static Double intervalRunTime(int runID, RecordingPeriod op) {
        return intervalRunTimeFor(runID, op, -1.0, -1.0, false);
    }

    /**
     * Fastest speed of the split, or null when AppUtils.isValidSpeed rejects it or nothing
     * matches.
     */
    static Double splitMaxSpeedFor(int runID, SplitPeriod period, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            Activity2 activity = getActivity(runID);
            RideSeries splitSet = RideSeries.createWithBounds(runID, activity.getSplitDistance(), activity.getDistanceUnits(), lowPower, highPower, line);
            if (splitSet != null) {
                ActivityMetrics split = splitSet.getSampleAt(period);
                if (split != null && AppUtils.isValidSpeed(split.getFastestSpeed())) {
                    return split.getFastestSpeed();
                }
            }
        }
        return null;
    }

    /**
     * Drops the in-memory data held for the run: altitude, bike-speed stop detection, both
     * coordinate sets, heart rate, temperature, revolution sensor, run state, step data, step stop
     * data, stop detection and motion. deleteRunData calls it, as do the indoor, steps and
     * stop-detection updates.
     */
    static void invalidateRunCaches(int runID) {
        RunAltitude.evict(runID);
        BikeSpeedStopDetection.delete(runID);
        ElevationData.invalidatePrimary(runID);
        ElevationData.invalidateSecondary(runID);
        HeartRateDataSet.remove(runID);
        TemperatureSeries.invalidate(runID);
        RevolutionStats.evict(runID);
        RunStateData.addEvent(runID);
        StepRunData.invalidate(runID);
        StepStopData.addEvent(runID);
        StopDetection.discard(runID);
        MotionData.clearCache(runID);
    }

    /**
     * Returns the stored descent. It is recomputed from the altitude data and written back when
     * calculate is true, the run is outdoors, ascent is positive, the stored descent is zero or
     * less and edit bit 0x100 is clear. Returns 0.0 for an invalid id or a missing row.
     */
    static double getDescent(int runID, boolean calculate) {
        boolean valid = isValidRunId(runID);
        double ret = 0.0;
        if (valid) {
            RunStore run = loadRun(runID, OptionSet.ofAll(RunField.UseIndoors, RunField.Ascent, RunField.Descent, RunField.BitsEnd));
            if (run != null) {
                ret = run.descent;
                // Only a run with climbing but no recorded descent qualifies: ascent 120 with
                // descent 0 is recomputed, ascent 0 is not. getRunEditFlags runs its own query
                // instead of using the loaded row.
                if (calculate && !run.useIndoors && run.ascent > 0.0 && ret <= 0.0 && (getRunEditFlags(runID) & RUN_EDIT_FLAG_NO_ALTITUDE_CHANGE) == 0) {
                    RunAltitude altitudeData = RunAltitude.findByRunId(runID);
                    if (altitudeData != null) {
                        ElevationSample summary = altitudeData.lastPoint();
                        if (summary != null) {
                            ret = summary.descent;
                            SqlStatement stmt = SqlStatement.getCached("UPDATE run SET descent=? WHERE runID=?");
                            stmt.bindDouble(ret);
                            stmt.bindInt(runID);
                            // Written with stepWithLogging(false), as writeSpeedAndPace is for
                            // computed values, and no notification is posted.
                            stmt.stepWithLogging(false);
                            stmt.resetAndDeactivate();
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Run time of the matched interval, or null when the id, interval set or sample is missing.
     */
    static Double intervalRunTimeFor(int runID, RecordingPeriod op, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            TrackRecord intervalSet = TrackRecord.createWithCoords(runID, lowPower, highPower, line);
            if (intervalSet != null) {
                IntervalInfo interval = intervalSet.findSample(op);
                if (interval != null) {
                    return interval.getRunTime();
                }
            }
        }
        return null;
    }

    /**
     * Convenience form of splitMaxCadenceFor with no power bounds and line false.
     */
    static Integer splitMaxCadence(int runID, SplitPeriod period) {
        return splitMaxCadenceFor(runID, period, -1.0, -1.0, false);
    }

    /**
     * Takes the flag from the RunCache entry when the run is cached and from the dontLoadRunData
     * column otherwise; false for an invalid id.
     */
    static boolean isDontLoadRunData(int runID) {
        boolean dontLoad;
        if (isValidRunId(runID)) {
            RunCache.RunCacheEntry workout = RunCache.getRun(runID);
            if (workout != null) {
                dontLoad = workout.getUseStepDistance();
            } else {
                SqlStatement stmt = SqlStatement.getCached("SELECT dontLoadRunData FROM run WHERE runID=?");
                stmt.bindInt(runID);
                stmt.step();
                dontLoad = stmt.getBoolean();
                stmt.resetAndDeactivate();
            }
        } else {
            dontLoad = false;
        }
        return dontLoad;
    }

    /**
     * Convenience form of intervalStepsFor with no power bounds and line false.
     */
    static Integer intervalSteps(int runID, RecordingPeriod op) {
        return intervalStepsFor(runID, op, -1.0, -1.0, false);
    }

    /**
     * Maximum crank cadence of the split, or null when AppUtils.isValidCadence rejects it or
     * nothing matches.
     */
    static Integer splitMaxCadenceFor(int runID, SplitPeriod period, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            Activity2 activity = getActivity(runID);
            RideSeries splitSet = RideSeries.createWithBounds(runID, activity.getSplitDistance(), activity.getDistanceUnits(), lowPower, highPower, line);
            if (splitSet != null) {
                ActivityMetrics split = splitSet.getSampleAt(period);
                if (split != null && AppUtils.isValidCadence(split.getMaxCrankRpm())) {
                    return split.getMaxCrankRpm();
                }
            }
        }
        return null;
    }

    /**
     * Writes the competitor id and notifies; the Competitor object is resolved only when a later
     * load asks for CompetitorID.
     */
    static void updateCompetitorId(int competitorID, int runID) {
        SqlStatement stmt = SqlStatement.getCached("UPDATE run SET competitorID=? WHERE runID=?");
        stmt.bindInt(competitorID);
        stmt.bindInt(runID);
        stmt.step();
        stmt.resetAndDeactivate();
        NotificationCenter.post("RunUpdateRunNotification", runID);
    }

    /**
     * Rebuilds temp and weatherSummary for every run from its stored weather JSON, all inside one
     * nested transaction. The current WeatherData signature is first saved in the meter row with
     * key 1. Rows are gathered in one pass and written in a second, after the SELECT has been
     * closed.
     */
    static void rebuildWeatherSummaries() {
        SqlStatement.beginNestedTransaction();
        SqlStatement signatureStmt = new SqlStatement("UPDATE meter SET weatherSig=? WHERE key=1");
        signatureStmt.bindString(WeatherData.getSignature());
        signatureStmt.step();
        // Statements created with new in this method are closed explicitly, unlike the cached ones
        // used elsewhere.
        signatureStmt.close();

        // temperature and summary of one run, taken from its stored weather
        class WeatherRow {
            private double temperature;
            private String summary;
        }

        // Keyed by runID, holding each run's new temperature and summary until the update pass.
        SparseArray<WeatherRow> rows = new SparseArray<>();
        SqlStatement selectStmt = new SqlStatement("SELECT runID, weather FROM run");
        while (selectStmt.step()) {
            int runID = selectStmt.getInt();
            WeatherData weather = null;
            JSONObject object = selectStmt.getJsonObject();
            if (object != null) {
                weather = new WeatherData();
                weather.decode(new ObjectDecoder(object));
            }
            WeatherRow row = new WeatherRow();
            row.summary = "";
            row.temperature = -200.0;
            // Defaults are an empty summary and -200.0. A missing or empty weather keeps both; an
            // invalid temperature keeps -200.0 while the summary is still taken.
            if (weather != null && !weather.isEmpty()) {
                row.summary = weather.getSummary();
                if (AppUtils.isValidTemperature(weather.getTemperature())) {
                    row.temperature = AppUtils.convertTemperature(weather.getTemperature());
                }
            }
            rows.put(runID, row);
        }
        selectStmt.close();
        // One UPDATE per collected run, reset between rows.
        SqlStatement updateStmt = new SqlStatement("UPDATE run SET temp=?, weatherSummary=? WHERE runID=?");
        int size = rows.size();
        for (int i = 0; i < size; i++) {
            int runID = rows.keyAt(i);
            WeatherRow row = rows.get(runID);
            updateStmt.bindDouble(row.temperature);
            updateStmt.bindString(row.summary);
            updateStmt.bindInt(runID);
            updateStmt.step();
            updateStmt.resetAndDeactivate();
        }
        updateStmt.close();
        SqlStatement.endNestedTransaction();
    }

    /**
     * Falls back to the app's current activity when the id is invalid or has no activity, so the
     * result is non-null only if RunModel's activity is.
     */
    static Activity2 getActivity(int runID) {
        Activity2 activity;
        if (isValidRunId(runID)) {
            // getActivityIdForRun reads RunCache only, so an uncached run looks up activity id 0
            // before the RunModel fallback applies.
            activity = Activity2.getById(getActivityIdForRun(runID));
        } else {
            activity = null;
        }
        return activity == null ? RunModel.getActivity() : activity;
    }

    /**
     * Returns the body profile used for a run: values from the RunCache entry when the run is
     * cached, the app-wide settings otherwise. Each numeric value from the entry is used only when
     * it is above zero and otherwise falls back to the app setting, so an entry with zero weight
     * still yields the app weight. sex is taken from the entry as is.
     */
    static UserProfile getUserProfile(int runID) {
        RunCache.RunCacheEntry workout;
        if (isValidRunId(runID)) {
            workout = RunCache.getRun(runID);
        } else {
            workout = null;
        }
        double weight;
        int age;
        Gender sex;
        double vo2Max;
        double wheelSize;
        if (workout != null) {
            weight = workout.getPeakPower() > 0.0 ? workout.getPeakPower() : AppUtils.weight;
            age = workout.getMaxHeartRateTime() > 0 ? workout.getMaxHeartRateTime() : AppUtils.getAge();
            sex = workout.getShoes();
            vo2Max = workout.getAvgPower() > 0.0 ? workout.getAvgPower() : AppUtils.vo2Max;
            wheelSize = workout.getAdjustedPower() > 0.0 ? workout.getAdjustedPower() : BikeStore.getSelectedWheelSize();
        } else {
            weight = AppUtils.weight;
            age = AppUtils.getAge();
            sex = AppUtils.sex;
            vo2Max = AppUtils.vo2Max;
            wheelSize = BikeStore.getSelectedWheelSize();
        }
        return new UserProfile(weight, age, sex, vo2Max, wheelSize);
    }

    /**
     * Step count of the matched interval, or null when AppUtils.isValidStepCount rejects it or
     * nothing matches.
     */
    static Integer intervalStepsFor(int runID, RecordingPeriod op, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            TrackRecord intervalSet = TrackRecord.createWithCoords(runID, lowPower, highPower, line);
            if (intervalSet != null) {
                IntervalInfo interval = intervalSet.findSample(op);
                if (interval != null && AppUtils.isValidStepCount(interval.getSteps())) {
                    return interval.getSteps();
                }
            }
        }
        return null;
    }

    /**
     * Convenience form of splitMaxHeartRateFor with no power bounds and line false.
     */
    static Integer splitMaxHeartRate(int runID, SplitPeriod period) {
        return splitMaxHeartRateFor(runID, period, -1.0, -1.0, false);
    }

    /**
     * Chooses the ascent series in the priority stride data, power data, stored points; null when
     * none applies.
     */
    static ValueSource ascentSeries(int runID) {
        if (isValidRunId(runID)) {
            if (StepRunData.hasStrideData(runID)) {
                return GradientSeries2.createNonEmpty(runID);
            }
            if (RevolutionStats.hasPowerData(runID)) {
                return PowerSeries6.create(runID);
            }
            if (ElevationData.hasStoredPoints(runID)) {
                return DownhillSeries.forRun(runID);
            }
        }
        return null;
    }

    /**
     * Writes the imported flag and notifies.
     */
    static void updateImport(boolean imported, int runID) {
        SqlStatement stmt = SqlStatement.getCached("UPDATE run SET import=? WHERE runID=?");
        stmt.bindBoolean(imported);
        stmt.bindInt(runID);
        stmt.step();
        stmt.resetAndDeactivate();
        NotificationCenter.post("RunUpdateRunNotification", runID);
    }

    /**
     * Writes the run as CSV to the export directory and queues the file for upload, then starts
     * and flushes the uploader. The export time is recorded only when a file was produced, so a
     * failed write can be tried again on the next queue call.
     */
    private static void exportCsv(ExportTask task) {
        if (!hasRunData(task.runId)) {
            return;
        }
        CsvExporter2 fileExporter = new CsvExporter2(task.runId, AppUtils.exportDirectory, false);
        if (fileExporter.getFile() != null) {
            UploadFile.enqueue(fileExporter.getFileName(), fileExporter.getFile().getPath());
            UploadFile.start();
            UploadFile.flush();
            lastExportTimes.put(task.getTag(), TimePoint.now());
        }
    }

    /**
     * Copies the run's RunCache entry into a new RunInfo. Returns null for an invalid id or a run
     * not in the cache, with no database fallback; callers such as buildFileName and
     * buildEmailBody treat null as a run with no info.
     */
    static RunInfo getRunInfo(int runID) {
        if (isValidRunId(runID)) {
            RunCache.RunCacheEntry workout = RunCache.getRun(runID);
            if (workout != null) {
                RunInfo info = new RunInfo();
                info.routeId = workout.getAge();
                info.activityId = workout.getSexValue();
                info.startTime = workout.getStartTime();
                info.startTimeZone = workout.getTimeZone();
                info.runTime = workout.getWeight();
                info.stoppedTime = workout.getAscent();
                info.distance = workout.getDescent();
                info.ascent = workout.getSteps();
                info.descent = workout.getAvgHeartRate();
                info.calories = workout.getStepLength();
                info.weight = workout.getPeakPower();
                return info;
            }
        }
        return null;
    }

    /**
     * Elapsed time of the matched interval, or 0.0 when the id, interval set or sample is missing.
     */
    static double intervalElapsedTimeFor(int runID, RecordingPeriod op, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            TrackRecord intervalSet = TrackRecord.createWithCoords(runID, lowPower, highPower, line);
            if (intervalSet != null) {
                IntervalInfo interval = intervalSet.findSample(op);
                if (interval != null) {
                    return interval.getElapsedTime();
                }
            }
        }
        return 0.0;
    }

    /**
     * Maximum heart rate of the split, or null when AppUtils.isValidHeartRate rejects it or
     * nothing matches.
     */
    static Integer splitMaxHeartRateFor(int runID, SplitPeriod period, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            Activity2 activity = getActivity(runID);
            RideSeries splitSet = RideSeries.createWithBounds(runID, activity.getSplitDistance(), activity.getDistanceUnits(), lowPower, highPower, line);
            if (splitSet != null) {
                ActivityMetrics split = splitSet.getSampleAt(period);
                if (split != null && AppUtils.isValidHeartRate(split.getMaxHeartRate())) {
                    return split.getMaxHeartRate();
                }
            }
        }
        return null;
    }

    /**
     * Chooses the descent series in the priority stride data, power data, stored points; null when
     * none applies.
     */
    static ValueSource descentSeries(int runID) {
        if (isValidRunId(runID)) {
            if (StepRunData.hasStrideData(runID)) {
                return AltitudeSeries2.forRun(runID);
            }
            if (RevolutionStats.hasPowerData(runID)) {
                return ClimbSeries.create(runID);
            }
            if (ElevationData.hasStoredPoints(runID)) {
                return BikeSpeedRun.load(runID);
            }
        }
        return null;
    }

    /**
     * Runs a CSV export unless exports are suppressed or one succeeded under the tag csv<runID>
     * less than 20.0 ago, as measured by TimePoint.
     */
    static void queueCsvExport(int runID) {
        if (!AppUtils.suppressExports) {
            String tag = AppUtils.format("csv%d", runID);
            TimePoint lastTime = lastExportTimes.get(tag);
            // timeIntervalSinceNow is negative for a past time, hence the negation. A last export
            // 12 ago gives 12 and is skipped, one 25 ago gives 25 and exports again, and a tag
            // with no entry always exports.
            if (lastTime == null || -lastTime.timeIntervalSinceNow() >= 20.0) {
                exportCsv(new ExportTask(runID, LapEvent.Unknown, 20.0, tag));
            }
        }
    }

    /**
     * Activity id from the cached run info. Returns 0 both when the run is not in RunCache and
     * when the run has no activity, and logs each case separately.
     */
    static int getActivityIdForRun(int runID) {
        RunInfo runInfo = getRunInfo(runID);
        int ret = 0;
        if (runInfo == null) {
            AppLog.debug("Run activityIDForRun", "runID=%d, runInfo null", runID);
        } else {
            ret = runInfo.getActivityId();
            if (ret == 0) {
                AppLog.debug("Run activityIDForRun", "runID=%d, kActivityIDNone", runID);
            }
        }
        return ret;
    }

    /**
     * Records the app and device at insert time: bundle name, version, build, model, system name,
     * system version and API level. A JSONException stops the puts and returns the object with
     * whatever keys were added before it.
     */
    private static JSONObject buildRunProperties() {
        JSONObject object = new JSONObject();
        try {
            object.put("appBundleName", AppUtils.getBundleName());
            object.put("appVersion", AppUtils.getAppVersion());
            object.put("appBuildNumber", AppUtils.getBuildNumber());
            object.put("machine", AppUtils.getDeviceModel());
            object.put("systemName", "Android");
            object.put("systemVersion", AppUtils.getSystemVersion());
            object.put("systemApi", AppUtils.getSystemApi());
        } catch (JSONException e) {}
        return object;
    }

    /**
     * Boxes the double from intervalElapsedTimeFor, which is 0.0 rather than null when nothing
     * matches, so this never returns null.
     */
    static Double intervalElapsedTime(int runID, RecordingPeriod op) {
        return intervalElapsedTimeFor(runID, op, -1.0, -1.0, false);
    }

    /**
     * Convenience form of splitMaxPowerFor with no power bounds and line false.
     */
    static Integer splitMaxPower(int runID, SplitPeriod period) {
        return splitMaxPowerFor(runID, period, -1.0, -1.0, false);
    }

    /**
     * Calorie series with its own priority: heart-rate calories first, then power data, stride
     * data and stored points; null when none applies.
     */
    static ValueSource caloriesSeries(int runID) {
        if (isValidRunId(runID)) {
            if (HeartRateDataSet.hasCalories(runID)) {
                return CadenceSeries.createIfNotEmpty(runID);
            }
            if (RevolutionStats.hasPowerData(runID)) {
                return LapSeries.create(runID);
            }
            if (StepRunData.hasStrideData(runID)) {
                return ValueSeries.create(runID);
            }
            if (ElevationData.hasStoredPoints(runID)) {
                return CaloriesSeries2.create5(runID);
            }
        }
        return null;
    }

    /**
     * Writes the import dictionary JSON and notifies; load always skips this column, and
     * getImportDict reads it.
     */
    static void updateImportDict(JSONObject importDict, int runID) {
        SqlStatement stmt = SqlStatement.getCached("UPDATE run SET importDict=? WHERE runID=?");
        stmt.bindJsonObject(importDict);
        stmt.bindInt(runID);
        stmt.step();
        stmt.resetAndDeactivate();
        NotificationCenter.post("RunUpdateRunNotification", runID);
    }

    /**
     * Exports the run as FIT. generate() must succeed and a file must exist before the upload is
     * queued and the export time recorded.
     */
    private static void exportFit(ExportTask task) {
        if (!hasRunData(task.runId)) {
            return;
        }
        FitExporter fileWriter = new FitExporter(task.runId);
        fileWriter.setCompressOutput(false);
        fileWriter.setUseExternalStorage(AppUtils.exportDirectory);
        if (fileWriter.generate() && fileWriter.getFile() != null) {
            UploadFile.enqueue(fileWriter.getFileName(), fileWriter.getFile().getPath());
            UploadFile.start();
            UploadFile.flush();
            lastExportTimes.put(task.getTag(), TimePoint.now());
        }
    }

    /**
     * Activity type info for the run's activity, falling back to RunModel's units when getActivity
     * returns null.
     */
    static ActivityTypeInfo getUnits(int runID) {
        Activity2 activity = getActivity(runID);
        return activity != null ? activity.getType() : RunModel.getUnits();
    }

    /**
     * Convenience form of intervalThresholdPowerFor with no power bounds and line false.
     */
    static Integer intervalThresholdPower(int runID, RecordingPeriod op) {
        return intervalThresholdPowerFor(runID, op, -1.0, -1.0, false);
    }

    /**
     * Convenience form of intervalMovingTimeFor with no power bounds and line false.
     */
    static Double intervalMovingTime(int runID, RecordingPeriod op) {
        return intervalMovingTimeFor(runID, op, -1.0, -1.0, false);
    }

    /**
     * Maximum power of the split, or null when AppUtils.isValidPower rejects it or nothing
     * matches.
     */
    static Integer splitMaxPowerFor(int runID, SplitPeriod period, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            Activity2 activity = getActivity(runID);
            RideSeries splitSet = RideSeries.createWithBounds(runID, activity.getSplitDistance(), activity.getDistanceUnits(), lowPower, highPower, line);
            if (splitSet != null) {
                ActivityMetrics split = splitSet.getSampleAt(period);
                if (split != null && AppUtils.isValidPower(split.getMaxPower())) {
                    return split.getMaxPower();
                }
            }
        }
        return null;
    }

    /**
     * Calorie-rate series with heart-rate calories first, then power, stride and stored points;
     * null when none applies.
     */
    static ValueSource calorieRateSeries(int runID) {
        if (isValidRunId(runID)) {
            if (HeartRateDataSet.hasCalories(runID)) {
                return AscentSeries.createNonEmpty(runID);
            }
            if (RevolutionStats.hasPowerData(runID)) {
                return PowerSeries5.forRun2(runID);
            }
            if (StepRunData.hasStrideData(runID)) {
                return HeartRateZoneSeries.create(runID);
            }
            if (ElevationData.hasStoredPoints(runID)) {
                return DataSeries2.create(runID);
            }
        }
        return null;
    }

    /**
     * Runs a FIT export under the tag fit<runID>, with the same 20.0 throttle and suppression
     * check as the CSV export.
     */
    static void queueFitExport(int runID) {
        if (!AppUtils.suppressExports) {
            String tag = AppUtils.format("fit%d", runID);
            TimePoint lastTime = lastExportTimes.get(tag);
            if (lastTime == null || -lastTime.timeIntervalSinceNow() >= 20.0) {
                exportFit(new ExportTask(runID, LapEvent.Unknown, 20.0, tag));
            }
        }
    }

    /**
     * Sport type of the run's units, so it shares getUnits' fallback to RunModel.
     */
    static ActivityType getSportType(int runID) {
        return getUnits(runID).getSportType();
    }

    /**
     * Threshold power of the matched interval, or null when AppUtils.isValidPower rejects it or
     * nothing matches.
     */
    static Integer intervalThresholdPowerFor(int runID, RecordingPeriod op, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            TrackRecord intervalSet = TrackRecord.createWithCoords(runID, lowPower, highPower, line);
            if (intervalSet != null) {
                IntervalInfo interval = intervalSet.findSample(op);
                if (interval != null && AppUtils.isValidPower(interval.getThresholdPower())) {
                    return interval.getThresholdPower();
                }
            }
        }
        return null;
    }

    private static Double intervalMovingTimeFor(int runID, RecordingPeriod op, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            TrackRecord intervalSet = TrackRecord.createWithCoords(runID, lowPower, highPower, line);
            if (intervalSet != null) {
                IntervalInfo interval = intervalSet.findSample(op);
                if (interval != null) {
                    // Stop detection is read from the run row on each call. For example, elapsed
                    // 1500 with 200 paused gives 1300 when it is on; when it is off, the
                    // interval's run time is returned.
                    boolean stopDetection = isStopDetection(runID);
                    double runTime = interval.getRunTime();
                    // With stop detection on, the moving time is elapsed minus paused time.
                    // Otherwise it is the run time alone.
                    return stopDetection ? interval.getElapsedTime() - interval.getPausedTime() : runTime;
                }
            }
        }
        return null;
    }

    /**
     * Convenience form of splitMaxStepRateFor with no power bounds and line false.
     */
    static Integer splitMaxStepRate(int runID, SplitPeriod period) {
        return splitMaxStepRateFor(runID, period, -1.0, -1.0, false);
    }

    /**
     * Calories-per-hour series with heart-rate calories first, then power, stride and stored
     * points.
     */
    static ValueSource caloriesPerHourSeries(int runID) {
        if (isValidRunId(runID)) {
            if (HeartRateDataSet.hasCalories(runID)) {
                return PauseSeries.create14(runID);
            }
            if (RevolutionStats.hasPowerData(runID)) {
                return CadenceRouteSeries.create(runID);
            }
            if (StepRunData.hasStrideData(runID)) {
                return CadenceSeries4.forRun(runID);
            }
            if (ElevationData.hasStoredPoints(runID)) {
                return CyclingIntervalData.create(runID);
            }
        }
        return null;
    }

    /**
     * Replaces the export-time map with an empty one, so every format can export again at once; it
     * also recreates the map after clearCaches.
     */
    static void resetExportTimes() {
        lastExportTimes = new HashMap<>();
    }

    /**
     * Inserts a run row from the given totals and returns its new id, inside a nested transaction.
     * When useActivityDefaults is true, the selected activity's and the app's settings fill wheel
     * size, stop detection, calorie elevation use, the indoor and step options, the stride value
     * and threshold power; otherwise these get neutral values. The bind calls must follow the
     * INSERT column list one for one.
     */
    static int addRun(int routeID, int activityID, TimePoint startTime, double runTime, double stoppedTime, double distance, double ascent, double descent, double calories, int runEditFlags,
            boolean coordinateHasSpeed, boolean altitudeHasClimbSpeed, boolean altitudeHasLongAltitude, boolean altitudeHasGrade, int bikeID, int shoesID, boolean useActivityDefaults) {
        SqlStatement.beginNestedTransaction();
        SqlStatement stmt = SqlStatement.getCached("INSERT INTO run (routeID, activityID, startTime, startTimeZone, runTime, stoppedTime, badGPSTime, distance, ascent, descent, calories, maxSpeed, minPace, weight, age, sex, vo2Max, wheelSize, official, runEditFlags, dontLoadRunData, batteryUsage, batteryLevel, competitorID, pathOnly, import, importDict, stopDetection, caloriesUseElevation, calendarEventID, coordinateHasSpeed, altitudeHasDistanceDelta, altitudeHasClimbSpeed, altitudeHasLongAltitude, altitudeHasGrade, altitudeFromAltimeter, altitudeAdjust, altitudeAdjustment, avgHeartRate, maxHeartRate, avgWheelRPM, maxWheelRPM, avgCrankRPM, maxCrankRPM, userHash, dailymileEntryID, notes, useIndoors, useSteps, useStepDistance, strideLength, steps, grossSteps, avgStepsPM, maxStepsPM, avgPower, maxPower, thresholdPower, adjustedPower, avgPowerBalance, powerOutput, powerIntensity, powerScore, peakPower20Sec, peakPower1Min, peakPower5Min, peakPower10Min, peakPower20Min, peakPower1Hr, bikeID, shoesID, facebookActionID, facebookActionType, facebookObjectID, locality, weather, temp, minTemp, avgTemp, maxTemp, weatherSummary, pathname, healthSaved, heartRateFromHealth, runTimeBegin, runTimeEnd, uuid, runProperties) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        stmt.bindInt(routeID);
        stmt.bindInt(activityID);
        // A null startTime stores the current time.
        stmt.bindUtcDate(startTime != null ? startTime : TimePoint.now());
        stmt.bindTimeZoneId();
        stmt.bindDouble(runTime);
        stmt.bindDouble(stoppedTime);
        // badGPSTime starts at 0.0. maxSpeed and minPace below also start at 0.0, which
        // getFastestSpeedAndPace treats as not yet computed.
        stmt.bindDouble(0.0);
        stmt.bindDouble(distance);
        stmt.bindDouble(ascent);
        stmt.bindDouble(descent);
        // Calories come from the caller. A value of 0.0 on a run with calorie data lets
        // getRunsMissingCalories pick the run up later.
        stmt.bindDouble(calories);
        stmt.bindDouble(0.0);
        stmt.bindDouble(0.0);
        // Body settings are copied from the app into the row at insert time.
        stmt.bindDouble(AppUtils.weight);
        stmt.bindInt(AppUtils.getAge());
        stmt.bindInt(AppUtils.sex.getCode());
        stmt.bindDouble(AppUtils.vo2Max);
        stmt.bindDouble(useActivityDefaults ? BikeStore.getSelectedWheelSize() : 0.0);
        stmt.bindBoolean(false);
        stmt.bindInt(runEditFlags);
        stmt.bindBoolean(false);
        stmt.bindDouble(0.0);
        stmt.bindDouble(-1.0);
        stmt.bindInt(0);
        stmt.bindBoolean(false);
        stmt.bindBoolean(false);
        stmt.bindString("");
        stmt.bindBoolean(useActivityDefaults ? Activity2.isSelectedStopDetection() : false);
        stmt.bindBoolean(useActivityDefaults ? AppUtils.caloriesUseElevation : false);
        stmt.bindString("");
        stmt.bindBoolean(coordinateHasSpeed);
        stmt.bindBoolean(false);
        stmt.bindBoolean(altitudeHasClimbSpeed);
        stmt.bindBoolean(altitudeHasLongAltitude);
        stmt.bindBoolean(altitudeHasGrade);
        stmt.bindBoolean(false);
        stmt.bindInt(AutoAdjustChoice.No.getValue());
        stmt.bindDouble(0.0);
        stmt.bindInt(0);
        stmt.bindInt(0);
        stmt.bindInt(0);
        stmt.bindInt(0);
        stmt.bindInt(0);
        stmt.bindInt(0);
        stmt.bindString("");
        stmt.bindString("");
        stmt.bindString("");
        stmt.bindBoolean(useActivityDefaults ? Activity2.isSelectedUseIndoors() : false);
        stmt.bindBoolean(useActivityDefaults ? Activity2.isSelectedUseSteps() : false);
        stmt.bindBoolean(useActivityDefaults ? Activity2.isSelectedUseStepDistance() : false);
        stmt.bindDouble(useActivityDefaults ? StepCounter.getConfiguredAverageSpeed() : -1.0);
        stmt.bindInt(0);
        stmt.bindInt(0);
        stmt.bindInt(0);
        stmt.bindInt(0);
        stmt.bindInt(0);
        stmt.bindInt(0);
        stmt.bindInt(useActivityDefaults ? AppUtils.defaultThresholdPower : 0);
        stmt.bindInt(0);
        stmt.bindInt(-1);
        stmt.bindDouble(-1.0);
        stmt.bindDouble(0.0);
        stmt.bindInt(0);
        stmt.bindInt(0);
        stmt.bindInt(0);
        stmt.bindInt(0);
        stmt.bindInt(0);
        stmt.bindInt(0);
        stmt.bindInt(0);
        stmt.bindInt(bikeID);
        stmt.bindInt(shoesID);
        stmt.bindString("");
        stmt.bindString("");
        stmt.bindString("");
        stmt.bindString("");
        stmt.bindString("");
        // -200.0 marks no temperature in the temp, minTemp, avgTemp and maxTemp columns.
        stmt.bindDouble(-200.0);
        stmt.bindDouble(-200.0);
        stmt.bindDouble(-200.0);
        stmt.bindDouble(-200.0);
        stmt.bindString("");
        stmt.bindString("");
        stmt.bindBoolean(false);
        stmt.bindBoolean(false);
        // runTimeBegin and runTimeEnd both start at -1.0.
        stmt.bindDouble(-1.0);
        stmt.bindDouble(-1.0);
        stmt.bindString("");
        // runProperties records the app and device that created the row.
        stmt.bindJsonObject(buildRunProperties());
        stmt.step();
        // The new id is read right after step, before the statement is reset.
        int runID = SqlStatement.getLastInsertRowId();
        stmt.resetAndDeactivate();
        // Clears any per-run rows and caches already keyed by the new id; the empty uuid skips the
        // UUID comments table.
        deleteRunData(runID, "");
        // Only a route that exists is asked to re-select its official run.
        if (Route.getById(routeID) != null) {
            Route.autoSelectOfficialRun(routeID);
        }
        // Posted inside the transaction, before it ends.
        NotificationCenter.post("RunAddRunNotification", runID);
        SqlStatement.endNestedTransaction();
        AppLog.debug("Run addRun", "runID=%d", runID);
        return runID;
    }

    /**
     * Convenience form of intervalDistanceFor with no power bounds and line false.
     */
    static double intervalDistance(int runID, RecordingPeriod op) {
        return intervalDistanceFor(runID, op, -1.0, -1.0, false);
    }

    /**
     * Reads importDict with no isValidRunId check, unlike most single-column reads here.
     */
    static JSONObject getImportDict(int runID) {
        SqlStatement stmt = SqlStatement.getCached("SELECT importDict FROM run WHERE runID=?");
        stmt.bindInt(runID);
        stmt.step();
        JSONObject ret = stmt.getJsonObject();
        stmt.resetAndDeactivate();
        return ret;
    }

    /**
     * Maximum step rate of the split, or null when AppUtils.isValidStepCadence rejects it or
     * nothing matches.
     */
    static Integer splitMaxStepRateFor(int runID, SplitPeriod period, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            Activity2 activity = getActivity(runID);
            RideSeries splitSet = RideSeries.createWithBounds(runID, activity.getSplitDistance(), activity.getDistanceUnits(), lowPower, highPower, line);
            if (splitSet != null) {
                ActivityMetrics split = splitSet.getSampleAt(period);
                if (split != null && AppUtils.isValidStepCadence(split.getMaxStepsPerMinute())) {
                    return split.getMaxStepsPerMinute();
                }
            }
        }
        return null;
    }

    /**
     * Returns the data series that calories are computed from, in the priority heart rate,
     * revolution sensor, step data, then derived coordinate data, after asking that series' data
     * set to compute calories. Any missing series or data set along the way gives null. The
     * coordinate branch also loads the run row for caloriesUseElevation.
     */
    static ValueSource calorieDataList(int runID) {
        boolean valid = isValidRunId(runID);
        ValueSource result = null;
        if (valid) {
            ValueSource series;
            if (HeartRateDataSet.hasCalories(runID)) {
                EnergySeries heartRateList = EnergySeries.create(runID);
                series = heartRateList;
                if (series == null) {
                    return result;
                }
                HeartRateDataSet heartRateData = heartRateList.getSeries();
                if (heartRateData == null) {
                    return result;
                }
                // The returned calories are not used here; the series is what this method returns.
                heartRateData.getCalories();
            } else if (RevolutionStats.hasCalorieData(runID)) {
                MeasureSeries sensorList = MeasureSeries.forRun(runID);
                series = sensorList;
                if (series == null) {
                    return result;
                }
                RevolutionStats sensorData = sensorList.getSource();
                if (sensorData == null) {
                    return result;
                }
                sensorData.calculateCalories();
            } else if (StepRunData.hasCaloriesData(runID)) {
                ChartSeriesBase stepList = ChartSeriesBase.create(runID);
                series = stepList;
                if (series == null) {
                    return result;
                }
                StepRunData stepData = stepList.getSource();
                if (stepData == null) {
                    return result;
                }
                stepData.calculateCalories();
            } else {
                if (!ElevationData.hasDerivedData(runID)) {
                    return result;
                }
                // Only CaloriesUseElevation is loaded, and its flag is passed inverted as
                // ignoreElevation below, as in recalculateCalories.
                RunStore run = loadRun(runID, OptionSet.of(RunField.CaloriesUseElevation));
                if (run == null) {
                    return result;
                }
                RunDataSeries coordList = RunDataSeries.create(runID);
                series = coordList;
                if (series == null) {
                    return result;
                }
                ElevationData coordData = coordList.getData();
                if (coordData == null) {
                    return result;
                }
                coordData.computeCalories(!run.caloriesUseElevation);
            }
            result = series;
        }
        return result;
    }

    /**
     * Exports the run as GPX to the export directory; the export time is recorded only when a file
     * was produced.
     */
    private static void exportGpx(ExportTask task) {
        if (!hasRunData(task.runId)) {
            return;
        }
        RunGpxWriter fileExporter = new RunGpxWriter(task.runId, true, AppUtils.exportDirectory, false);
        if (fileExporter.getFile() != null) {
            UploadFile.enqueue(fileExporter.getFileName(), fileExporter.getFile().getPath());
            UploadFile.start();
            UploadFile.flush();
            lastExportTimes.put(task.getTag(), TimePoint.now());
        }
    }

    /**
     * Read-modify-write that ORs flags into the stored bits. For example, stored 0x100 and flags
     * 0x20 give 0x120. No notification or cache invalidation follows.
     */
    static void setRunEditFlags(int flags, int runID) {
        int newFlags = flags | getRunEditFlags(runID);
        SqlStatement stmt = SqlStatement.getCached("UPDATE run SET runEditFlags=? WHERE runID=?");
        stmt.bindInt(newFlags);
        stmt.bindInt(runID);
        stmt.step();
        stmt.resetAndDeactivate();
    }

    /**
     * Distance of the matched interval, or 0.0 when the id, interval set or sample is missing.
     */
    static double intervalDistanceFor(int runID, RecordingPeriod op, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            TrackRecord intervalSet = TrackRecord.createWithCoords(runID, lowPower, highPower, line);
            if (intervalSet != null) {
                IntervalInfo interval = intervalSet.findSample(op);
                if (interval != null) {
                    return interval.getDistance();
                }
            }
        }
        return 0.0;
    }

    /**
     * Latest altitude from the run's altitude data, unless that data's adjustment mode is Yes.
     * Returns null in that case, or when the id, the data or its last point is missing.
     */
    static Double getAltimeterAltitude(int runID) {
        if (isValidRunId(runID)) {
            RunAltitude altitudeData = RunAltitude.findByRunId(runID);
            if (altitudeData != null && altitudeData.getAdjustmentMode() != AutoAdjustChoice.Yes) {
                ElevationSample summary = altitudeData.lastPoint();
                if (summary != null) {
                    return (double) summary.altitude;
                }
            }
        }
        return null;
    }

    /**
     * Convenience form of splitPowerFactorFor with no power bounds and line false.
     */
    static Double splitPowerFactor(int runID, SplitPeriod period) {
        return splitPowerFactorFor(runID, period, -1.0, -1.0, false);
    }

    /**
     * Calories-per-minute series with heart-rate calories first, then power, stride and stored
     * points.
     */
    static ValueSource caloriesPerMinuteSeries(int runID) {
        if (isValidRunId(runID)) {
            if (HeartRateDataSet.hasCalories(runID)) {
                return AltitudeSeries3.create4(runID);
            }
            if (RevolutionStats.hasPowerData(runID)) {
                return UsableSeries.create(runID);
            }
            if (StepRunData.hasStrideData(runID)) {
                return PaceSeries.create(runID);
            }
            if (ElevationData.hasStoredPoints(runID)) {
                return ElevationChartSeries.create(runID);
            }
        }
        return null;
    }

    /**
     * Runs a GPX export under the tag gpx<runID>, with the same 20.0 throttle and suppression
     * check as the CSV export.
     */
    static void queueGpxExport(int runID) {
        if (!AppUtils.suppressExports) {
            String tag = AppUtils.format("gpx%d", runID);
            TimePoint lastTime = lastExportTimes.get(tag);
            if (lastTime == null || -lastTime.timeIntervalSinceNow() >= 20.0) {
                exportGpx(new ExportTask(runID, LapEvent.Unknown, 20.0, tag));
            }
        }
    }

    /**
     * Convenience form of intervalAvgPaceFor with no power bounds and line false.
     */
    static Double intervalAvgPace(int runID, RecordingPeriod op) {
        return intervalAvgPaceFor(runID, op, -1.0, -1.0, false);
    }

    /**
     * Latest distance value from the run's leading source: the last step sample when there is
     * stride data, else the last revolution-sensor sample when there is power data, else the last
     * point of the secondary coordinate set. Returns null for an invalid id or when that source
     * has no data. A later source is not tried when an earlier one applies but is empty.
     */
    static Double getCurrentDistance(int runID) {
        boolean valid = isValidRunId(runID);
        Double ret = null;
        if (valid) {
            if (StepRunData.hasStrideData(runID)) {
                StepRunData stepData = StepRunData.get(runID);
                if (stepData != null) {
                    AltitudeSample sample = stepData.takeLast();
                    if (sample != null) {
                        ret = (double) sample.cumulativeClimb;
                    }
                }
            } else if (RevolutionStats.hasPowerData(runID)) {
                RevolutionStats sensorData = RevolutionStats.fromCache(runID);
                if (sensorData != null) {
                    SampleRecord sample = sensorData.getLastSample();
                    if (sample != null) {
                        ret = (double) sample.endX;
                    }
                }
            } else {
                ElevationData coordData = ElevationData.getSecondary(runID);
                if (coordData != null) {
                    CoordinatePoint coord = coordData.getLastPoint();
                    if (coord != null) {
                        ret = (double) coord.height;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Intensity factor of the split, returned only when the split's normalized power passes
     * AppUtils.isValidPower; null otherwise or when nothing matches.
     */
    static Double splitPowerFactorFor(int runID, SplitPeriod period, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            Activity2 activity = getActivity(runID);
            RideSeries splitSet = RideSeries.createWithBounds(runID, activity.getSplitDistance(), activity.getDistanceUnits(), lowPower, highPower, line);
            if (splitSet != null) {
                ActivityMetrics split = splitSet.getSampleAt(period);
                if (split != null && AppUtils.isValidPower(split.getNormalizedPower())) {
                    return split.getIntensityFactor();
                }
            }
        }
        return null;
    }

    /**
     * Calories-per-distance series with heart-rate calories first, then power, stride and stored
     * points.
     */
    static ValueSource caloriesPerDistanceSeries(int runID) {
        if (isValidRunId(runID)) {
            if (HeartRateDataSet.hasCalories(runID)) {
                return TimeSampleSeries.create(runID);
            }
            if (RevolutionStats.hasPowerData(runID)) {
                return AltitudeGraphData.createIfNotEmpty(runID);
            }
            if (StepRunData.hasStrideData(runID)) {
                return SplitSeries.create(runID);
            }
            if (ElevationData.hasStoredPoints(runID)) {
                return ElevationSeries4.createNonEmpty(runID);
            }
        }
        return null;
    }

    /**
     * Stores a fastest speed and pace given by the caller, using stepWithLogging(true).
     */
    static void updateSpeedAndPace(double maxSpeed, double minPace, int runID) {
        writeSpeedAndPace(maxSpeed, minPace, runID, true);
    }

    /**
     * Exports the run as KML; unlike the other formats, it passes the task's lap mark to the
     * exporter.
     */
    private static void exportKml(ExportTask task) {
        if (!hasRunData(task.runId)) {
            return;
        }
        KmlExporter kmlFile = new KmlExporter(task.getRunId(), task.mark, true, AppUtils.exportDirectory, false);
        if (kmlFile.getFile() != null) {
            UploadFile.enqueue(kmlFile.getFileName(), kmlFile.getFile().getPath());
            UploadFile.start();
            UploadFile.flush();
            lastExportTimes.put(task.getTag(), TimePoint.now());
        }
    }

    /**
     * Average pace of the matched interval, or null when AppUtils.isValidPace rejects it or
     * nothing matches.
     */
    static Double intervalAvgPaceFor(int runID, RecordingPeriod op, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            TrackRecord intervalSet = TrackRecord.createWithCoords(runID, lowPower, highPower, line);
            if (intervalSet != null) {
                IntervalInfo interval = intervalSet.findSample(op);
                if (interval != null && AppUtils.isValidPace(interval.getAvgPace())) {
                    return interval.getAvgPace();
                }
            }
        }
        return null;
    }

    /**
     * Current pace for the run. Runs with stride or power data delegate to getCurrentSensorPace;
     * others convert the last primary coordinate's speed to pace when that speed is valid. Returns
     * null for an invalid id or when no valid value exists.
     */
    static Double getCurrentPace(int runID) {
        if (isValidRunId(runID)) {
            if (StepRunData.hasStrideData(runID) || RevolutionStats.hasPowerData(runID)) {
                return getCurrentSensorPace(runID);
            }
            if (ElevationData.hasStoredPoints(runID)) {
                ElevationData coordData = ElevationData.getPrimary(runID);
                if (coordData != null) {
                    CoordinatePoint coord = coordData.getLastPoint();
                    if (coord != null && AppUtils.isValidSpeed(coord.originX)) {
                        return AppUtils.speedToPace(coord.originX);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Convenience form of splitPowerOutputFor with no power bounds and line false.
     */
    static Double splitPowerOutput(int runID, SplitPeriod period) {
        return splitPowerOutputFor(runID, period, -1.0, -1.0, false);
    }

    /**
     * Calorie-percent series with heart-rate calories first, then power, stride and stored points.
     */
    static ValueSource caloriesPercentSeries(int runID) {
        if (isValidRunId(runID)) {
            if (HeartRateDataSet.hasCalories(runID)) {
                return TrackSeries.forRun(runID);
            }
            if (RevolutionStats.hasPowerData(runID)) {
                return MarkerSeries.fromIndex(runID);
            }
            if (StepRunData.hasStrideData(runID)) {
                return ElevationRouteSeries.create(runID);
            }
            if (ElevationData.hasStoredPoints(runID)) {
                return CaloriesSeries.createIfHasData(runID);
            }
        }
        return null;
    }

    /**
     * Writes both values together. stampModify goes to stepWithLogging: true from
     * updateSpeedAndPace and false where getFastestSpeedAndPace stores computed values.
     * RunUpdateRunNotification is posted in both cases.
     */
    static void writeSpeedAndPace(double maxSpeed, double minPace, int runID, boolean stampModify) {
        SqlStatement stmt = SqlStatement.getCached("UPDATE run SET maxSpeed=?, minPace=? WHERE runID=?");
        stmt.bindDouble(maxSpeed);
        stmt.bindDouble(minPace);
        stmt.bindInt(runID);
        stmt.stepWithLogging(stampModify);
        stmt.resetAndDeactivate();
        NotificationCenter.post("RunUpdateRunNotification", runID);
    }

    /**
     * KML export with the default minimum interval of 20.0.
     */
    static void queueKmlExport(int runID, LapEvent mark) {
        queueKmlExportTimed(runID, mark, 20.0);
    }

    /**
     * Convenience form of intervalAvgSpeedFor with no power bounds and line false.
     */
    static Double intervalAvgSpeed(int runID, RecordingPeriod op) {
        return intervalAvgSpeedFor(runID, op, -1.0, -1.0, false);
    }

    /**
     * Speed counterpart of getCurrentPace. Runs with stride or power data delegate to
     * getCurrentSensorSpeed; others use the last primary coordinate's speed when it is valid.
     */
    static Double getCurrentSpeed(int runID) {
        if (isValidRunId(runID)) {
            if (StepRunData.hasStrideData(runID) || RevolutionStats.hasPowerData(runID)) {
                return getCurrentSensorSpeed(runID);
            }
            if (ElevationData.hasStoredPoints(runID)) {
                ElevationData coordData = ElevationData.getPrimary(runID);
                if (coordData != null) {
                    CoordinatePoint coord = coordData.getLastPoint();
                    if (coord != null && AppUtils.isValidSpeed(coord.originX)) {
                        return (double) coord.originX;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Power output of the split, with no validity check; null only when the id, split set or split
     * is missing.
     */
    static Double splitPowerOutputFor(int runID, SplitPeriod period, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            Activity2 activity = getActivity(runID);
            RideSeries splitSet = RideSeries.createWithBounds(runID, activity.getSplitDistance(), activity.getDistanceUnits(), lowPower, highPower, line);
            if (splitSet != null) {
                ActivityMetrics split = splitSet.getSampleAt(period);
                if (split != null) {
                    return split.getPowerOutput();
                }
            }
        }
        return null;
    }

    /**
     * Builds the plain-text email for a run, line by line: route or path name, activity, an
     * optional file link, start date, times, distance, speed or pace, ascent and descent,
     * calories, heart rate, cadence and power where the activity has them, bike and shoes, notes
     * and the signature. Path-only runs skip the activity, time, speed, calorie and equipment
     * lines. A run not in RunCache uses the current time, the default zone and zero totals.
     */
    static String buildEmailBody(int runID, ExportFormat emailFormat) {
        RunInfo info = getRunInfo(runID);
        TimePoint startTime;
        TimeZone startTimeZone;
        int routeID;
        double runTime;
        double calories;
        double ascent;
        double distance;
        if (info == null) {
            startTime = TimePoint.now();
            startTimeZone = TimeZone.getDefault();
            // -2 is passed on to Route.getRouteName when the run has no cached info.
            routeID = -2;
            runTime = 0.0;
            calories = 0.0;
            ascent = 0.0;
            distance = 0.0;
        } else {
            routeID = info.getRouteId();
            startTime = info.getStartTime();
            startTimeZone = info.getStartTimeZone();
            runTime = info.getRunTime();
            distance = info.getDistance();
            ascent = info.getAscent();
            calories = info.getCalories();
        }
        // Descent comes from getDescent with calculate true, which may recompute it and store it
        // as a side effect.
        double descent = getDescent(runID, true);
        boolean pathOnly = isPathOnly(runID);
        Activity2 activity = getActivity(runID);
        ActivityTypeInfo units = activity.getType();
        // Shared formatter; its zone is set just before the start date is formatted below.
        if (displayDateFormat == null) {
            displayDateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
        }
        String body;
        if (pathOnly) {
            body = "".concat(AppUtils.format(AppUtils.localize("EmailNameFmt"), getPathname(runID)));
        } else {
            body = "".concat(AppUtils.format(AppUtils.localize("EmailRouteFmt"), Route.getRouteName(routeID)));
        }
        if (!pathOnly) {
            body = body.concat(AppUtils.format(AppUtils.localize("EmailActivityFmt"), activity.getNameOrDefault()));
        }
        // Each URL format appends one link line; a format not listed here adds nothing.
        switch (emailFormat) {
            case RunURL: {
                // RunURL adds two lines: the site link from buildRunUrl and the KML file link on
                // the https server.
                String urlStr = buildRunUrl(runID, "kml");
                AppLog.debug("Run runDataEmailForRun", "%s", urlStr);
                String mapLabel = AppUtils.describeMetric(MetricType4.MapLink, activity.getType());
                body = body.concat(AppUtils.format("%s: %s\n", mapLabel, urlStr));
                String fileUrl = buildRunFileUrl(runID, "https", "kml", ViewType.Run);
                AppLog.debug("Run runDataEmailForRun", "%s", fileUrl);
                body = body.concat(AppUtils.format(AppUtils.localize("EmailImportURLFmt"), fileUrl));
                break;
            }
            case GPXURL: {
                String fileUrl = buildRunFileUrl(runID, "https", "gpx", ViewType.Run);
                AppLog.debug("Run runDataEmailForRun", "%s", fileUrl);
                body = body.concat(AppUtils.format(AppUtils.localize("EmailGPXFileURLFmt"), fileUrl));
                break;
            }
            case KMLURL: {
                String fileUrl = buildRunFileUrl(runID, "https", "kml", ViewType.Run);
                AppLog.debug("Run runDataEmailForRun", "%s", fileUrl);
                body = body.concat(AppUtils.format(AppUtils.localize("EmailKMLFileURLFmt"), fileUrl));
                break;
            }
            case CSVURL: {
                String fileUrl = buildRunFileUrl(runID, "https", "csv", ViewType.Run);
                AppLog.debug("Run runDataEmailForRun", "%s", fileUrl);
                body = body.concat(AppUtils.format(AppUtils.localize("EmailCSVFileURLFmt"), fileUrl));
                break;
            }
            case TCXURL: {
                String fileUrl = buildRunFileUrl(runID, "https", "tcx", ViewType.Run);
                AppLog.debug("Run runDataEmailForRun", "%s", fileUrl);
                body = body.concat(AppUtils.format(AppUtils.localize("EmailTCXFileURLFmt"), fileUrl));
                break;
            }
            case FITURL: {
                String fileUrl = buildRunFileUrl(runID, "https", "fit", ViewType.Run);
                AppLog.debug("Run runDataEmailForRun", "%s", fileUrl);
                body = body.concat(AppUtils.format(AppUtils.localize("EmailFITFileURLFmt"), fileUrl));
                break;
            }
            case SplitsCSVURL: {
                String fileUrl = buildRunFileUrl(runID, "https", "csv", ViewType.Splits);
                AppLog.debug("Run runDataEmailForRun", "%s", fileUrl);
                body = body.concat(AppUtils.format(AppUtils.localize("EmailCSVFileURLFmt"), fileUrl));
                break;
            }
            case IntervalsCSVURL: {
                String fileUrl = buildRunFileUrl(runID, "https", "csv", ViewType.Intervals);
                AppLog.debug("Run runDataEmailForRun", "%s", fileUrl);
                body = body.concat(AppUtils.format(AppUtils.localize("EmailCSVFileURLFmt"), fileUrl));
                break;
            }
            case ZonesCSVURL: {
                String fileUrl = buildRunFileUrl(runID, "https", "csv", ViewType.Zones);
                AppLog.debug("Run runDataEmailForRun", "%s", fileUrl);
                body = body.concat(AppUtils.format(AppUtils.localize("EmailCSVFileURLFmt"), fileUrl));
                break;
            }
            case LocationsCSVURL: {
                String fileUrl = buildRunFileUrl(runID, "https", "csv", ViewType.Locations);
                AppLog.debug("Run runDataEmailForRun", "%s", fileUrl);
                body = body.concat(AppUtils.format(AppUtils.localize("EmailLocationsURLFmt"), fileUrl));
                break;
            }
            case LocationsGPXURL: {
                String fileUrl = buildRunFileUrl(runID, "https", "gpx", ViewType.Locations);
                AppLog.debug("Run runDataEmailForRun", "%s", fileUrl);
                body = body.concat(AppUtils.format(AppUtils.localize("EmailLocationsURLFmt"), fileUrl));
                break;
            }
            case MotionURL: {
                String fileUrl = buildRunFileUrl(runID, "https", "csv", ViewType.Motion);
                AppLog.debug("Run runDataEmailForRun", "%s", fileUrl);
                body = body.concat(AppUtils.format(AppUtils.localize("EmailMotionURLFmt"), fileUrl));
                break;
            }
            default:
                break;
        }
        // Path-only runs use a date label that differs from the one for started workouts.
        String dateFmt = AppUtils.localize(pathOnly ? "EmailDateFmt" : "EmailStartedFmt");
        displayDateFormat.setTimeZone(startTimeZone);
        body = body.concat(AppUtils.format(dateFmt, displayDateFormat.format(startTime)));
        // The run-time and stopped-time lines are skipped for path-only runs.
        if (!pathOnly) {
            // The stopped time line shows the stored value, or zero when the run has no info.
            body = body.concat(AppUtils.format("%s: %s\n", units.formatString("%sTime"), TimeFormat.formatDuration(runTime, false)))
                    .concat(AppUtils.format(AppUtils.localize("EmailStoppedTimeFmt"), TimeFormat.formatDuration(info != null ? info.getStoppedTime() : 0.0, false)));
        }
        // Distance is formatted in the activity's distance units.
        body = body.concat(AppUtils.format(AppUtils.localize("EmailDistanceFmt"), AppUtils.formatDistance(activity.getDistanceUnits(), distance, false, true, false)));
        if (!pathOnly) {
            // With calculate true, this call may compute the fastest speed and pace and store
            // them.
            SpeedPace fastest = getFastestSpeedAndPace(runID, true);
            double fastestSpeed;
            double fastestPace;
            if (fastest != null) {
                fastestSpeed = fastest.getSpeed();
                fastestPace = fastest.getPace();
            } else {
                fastestPace = 0.0;
                fastestSpeed = 0.0;
            }
            // Speed-based activities show average and fastest speed, others average and fastest
            // pace; both averages are distance over runTime.
            if (activity.isSpeedBased()) {
                body = body.concat(AppUtils.format(AppUtils.localize("EmailAverageSpeedFmt"), AppUtils.formatSpeed(activity.getDistanceUnits(), AppUtils.computeSpeed(distance, runTime), true)))
                        .concat(AppUtils.format(AppUtils.localize("EmailFastestSpeedFmt"), AppUtils.formatSpeed(activity.getDistanceUnits(), fastestSpeed, true)));
            } else {
                body = body.concat(AppUtils.format(AppUtils.localize("EmailAveragePaceFmt"), AppUtils.formatPace(activity.getDistanceUnits(), AppUtils.computePace(distance, runTime), true)))
                        .concat(AppUtils.format(AppUtils.localize("EmailFastestPaceFmt"), AppUtils.formatPace(activity.getDistanceUnits(), fastestPace, true)));
            }
        }
        // Ascent is the cached value, and descent is the one getDescent returned above.
        body = body.concat(AppUtils.format(AppUtils.localize("EmailAscentFmt"), AppUtils.formatElevation(activity.getDistanceUnits(), ascent, true, false)))
                .concat(AppUtils.format(AppUtils.localize("EmailDescentFmt"), AppUtils.formatElevation(activity.getDistanceUnits(), descent, true, false)));
        if (!pathOnly) {
            // AppUtils.useCalories picks the label and is passed inverted to formatEnergy.
            body = body.concat(AppUtils.format(AppUtils.localize(AppUtils.useCalories ? "EmailCaloriesFmt" : "EmailEnergyBurnFmt"), AppUtils.formatEnergy(calories, !AppUtils.useCalories)));
            // Heart-rate lines appear when the activity type has heart rate or the run has
            // heart-rate data, and each line only when its value is valid.
            if (activity.typeHasHeartRate() || HeartRateDataSet.hasHeartRate(runID)) {
                RunStore run = loadRun(runID, OptionSet.ofAll(RunField.AvgHeartRate, RunField.MaxHeartRate, RunField.BitsEnd));
                if (run != null) {
                    if (AppUtils.isValidHeartRate(run.avgHeartRate)) {
                        body = body.concat(AppUtils.format(AppUtils.localize("EmailAverageHeartRateFmt"), AppUtils.formatHeartRate(run.avgHeartRate, true)));
                    }
                    if (AppUtils.isValidHeartRate(run.maxHeartRate)) {
                        body = body.concat(AppUtils.format(AppUtils.localize("EmailMaximumHeartRateFmt"), AppUtils.formatHeartRate(run.maxHeartRate, true)));
                    }
                }
            }
            // The cycle cadence lines use the crank RPM columns.
            if (activity.typeHasCycleCadence()) {
                RunStore run = loadRun(runID, OptionSet.ofAll(RunField.AvgCrankRPM, RunField.MaxCrankRPM, RunField.BitsEnd));
                if (run != null) {
                    if (AppUtils.isValidCadence(run.avgCrankRpm)) {
                        body = body.concat(AppUtils.format(AppUtils.localize("EmailAverageCycleCadenceFmt"), AppUtils.formatCadence(run.avgCrankRpm, true)));
                    }
                    if (AppUtils.isValidCadence(run.maxCrankRpm)) {
                        body = body.concat(AppUtils.format(AppUtils.localize("EmailMaximumCycleCadenceFmt"), AppUtils.formatCadence(run.maxCrankRpm, true)));
                    }
                }
            }
            if (activity.typeHasPower()) {
                // Asking for PowerVariability makes load add AdjustedPower and AvgPower on its
                // own, though both are listed here as well.
                RunStore run = loadRun(runID,
                        OptionSet.ofAll(RunField.AvgPower, RunField.MaxPower, RunField.AdjustedPower, RunField.AvgPowerBalance, RunField.PowerOutput,
                        RunField.PowerVariability, RunField.PowerIntensity, RunField.PowerScore, RunField.PeakPower20Sec, RunField.PeakPower1Min,
                        RunField.PeakPower5Min, RunField.PeakPower10Min, RunField.PeakPower20Min, RunField.PeakPower1Hr, RunField.BitsEnd));
                if (run != null) {
                    if (AppUtils.isValidPower(run.avgPower)) {
                        body = body.concat(AppUtils.format(AppUtils.localize("EmailAveragePowerFmt"), AppUtils.formatPower(run.avgPower, true)));
                    }
                    if (AppUtils.isValidPower(run.maxPower)) {
                        body = body.concat(AppUtils.format(AppUtils.localize("EmailMaximumPowerFmt"), AppUtils.formatPower(run.maxPower, true)));
                    }
                    if (AppUtils.isValidPower(run.adjustedPower)) {
                        body = body.concat(AppUtils.format(AppUtils.localize("EmailAdjustedPowerFmt"), AppUtils.formatPower(run.adjustedPower, true)));
                    }
                    if (AppUtils.isValidPowerBalance(run.avgPowerBalance)) {
                        body = body.concat(AppUtils.format(AppUtils.localize("EmailAveragePowerBalanceFmt"), AppUtils.formatPowerBalance(run.avgPowerBalance, true)));
                    }
                    if (AppUtils.isValidPower(run.powerOutput)) {
                        body = body.concat(AppUtils.format(AppUtils.localize("EmailPowerOutputFmt"), AppUtils.formatPower(run.powerOutput, true)));
                    }
                    if (AppUtils.isValidPowerVariability(run.powerVariability)) {
                        body = body.concat(AppUtils.format(AppUtils.localize("EmailPowerVariabilityFmt"), AppUtils.formatPowerVariability(run.powerVariability)));
                    }
                    if (AppUtils.isValidPowerIntensity(run.powerIntensity)) {
                        body = body.concat(AppUtils.format(AppUtils.localize("EmailPowerIntensityFmt"), AppUtils.formatPowerIntensity(run.powerIntensity)));
                    }
                    if (AppUtils.isValidPowerScore(run.powerScore)) {
                        body = body.concat(AppUtils.format(AppUtils.localize("EmailPowerScoreFmt"), AppUtils.formatPowerScore(run.powerScore)));
                    }
                    if (AppUtils.isValidPower(run.peakPower20Sec)) {
                        body = body.concat(AppUtils.format(AppUtils.localize("EmailPeakPower20SecFmt"), AppUtils.formatPower(run.peakPower20Sec, true)));
                    }
                    if (AppUtils.isValidPower(run.peakPower1Min)) {
                        body = body.concat(AppUtils.format(AppUtils.localize("EmailPeakPower1MinFmt"), AppUtils.formatPower(run.peakPower1Min, true)));
                    }
                    if (AppUtils.isValidPower(run.peakPower5Min)) {
                        body = body.concat(AppUtils.format(AppUtils.localize("EmailPeakPower5MinFmt"), AppUtils.formatPower(run.peakPower5Min, true)));
                    }
                    if (AppUtils.isValidPower(run.peakPower10Min)) {
                        body = body.concat(AppUtils.format(AppUtils.localize("EmailPeakPower10MinFmt"), AppUtils.formatPower(run.peakPower10Min, true)));
                    }
                    if (AppUtils.isValidPower(run.peakPower20Min)) {
                        body = body.concat(AppUtils.format(AppUtils.localize("EmailPeakPower20MinFmt"), AppUtils.formatPower(run.peakPower20Min, true)));
                    }
                    if (AppUtils.isValidPower(run.peakPower1Hr)) {
                        body = body.concat(AppUtils.format(AppUtils.localize("EmailPeakPower1HrFmt"), AppUtils.formatPower(run.peakPower1Hr, true)));
                    }
                }
            }
            // Cycling workouts list the bike before the shoes, and other workout types list the
            // shoes first. Each line appears only for a valid id.
            RunStore run = loadRun(runID, OptionSet.ofAll(RunField.BikeID, RunField.ShoesID, RunField.BitsEnd));
            if (run != null) {
                if (AppUtils.getWorkoutType() == ActivityType2.Cycle) {
                    if (BikeStore.isValidId(run.bikeId)) {
                        body = body.concat(AppUtils.format("%s: %s\n", AppUtils.localize("BikeSng"), BikeStore.getName(run.bikeId)));
                    }
                    if (Shoes.isIdValid(run.shoesId)) {
                        body = body.concat(AppUtils.format("%s: %s\n", AppUtils.localize("ShoesSng"), Shoes.getNameById(run.shoesId)));
                    }
                } else {
                    if (Shoes.isIdValid(run.shoesId)) {
                        body = body.concat(AppUtils.format("%s: %s\n", AppUtils.localize("ShoesSng"), Shoes.getNameById(run.shoesId)));
                    }
                    if (BikeStore.isValidId(run.bikeId)) {
                        body = body.concat(AppUtils.format("%s: %s\n", AppUtils.localize("BikeSng"), BikeStore.getName(run.bikeId)));
                    }
                }
            }
        }
        // Notes are appended only when non-empty, and the signature follows after a newline.
        String notes = getNotes(runID);
        String withSignature = (AppUtils.isNotEmpty(notes) ? body.concat(AppUtils.format(AppUtils.localize("EmailNotesFmt"), notes)) : body)
                .concat(AppUtils.format("\n%s", AppUtils.getEmailSignature()));
        // Debug builds append version, device and diagnostic text.
        return FeatureFlags.isDebugBuild() ? withSignature.concat(AppUtils.format("\n\n%s\n%s\n%s", AppUtils.getVersionInfo(), AppUtils.getDeviceInfo(), AppUtils.getDiagnostics(true))) : withSignature;
    }

    /**
     * Runs a KML export unless exports are suppressed or one succeeded under kml<runID> less than
     * minInterval ago; the task carries the lap mark and the interval.
     */
    static void queueKmlExportTimed(int runID, LapEvent mark, double minInterval) {
        if (!AppUtils.suppressExports) {
            String tag = AppUtils.format("kml%d", runID);
            TimePoint lastTime = lastExportTimes.get(tag);
            if (lastTime == null || -lastTime.timeIntervalSinceNow() >= minInterval) {
                exportKml(new ExportTask(runID, mark, minInterval, tag));
            }
        }
    }

    /**
     * Average speed of the matched interval, or null when AppUtils.isValidSpeed rejects it or
     * nothing matches.
     */
    static Double intervalAvgSpeedFor(int runID, RecordingPeriod op, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            TrackRecord intervalSet = TrackRecord.createWithCoords(runID, lowPower, highPower, line);
            if (intervalSet != null) {
                IntervalInfo interval = intervalSet.findSample(op);
                if (interval != null && AppUtils.isValidSpeed(interval.getAvgSpeed())) {
                    return interval.getAvgSpeed();
                }
            }
        }
        return null;
    }

    /**
     * Pace from the latest sample of the leading source (step data, then revolution sensor, then
     * primary coordinates), converted from speed by AppUtils.speedToPace. Returns null when the
     * chosen source has no sample or its speed fails isValidSpeed; a later source is not tried.
     */
    static Double getCurrentSensorPace(int runID) {
        boolean valid = isValidRunId(runID);
        Double ret = null;
        if (valid) {
            if (StepRunData.hasStrideData(runID)) {
                StepRunData stepData = StepRunData.get(runID);
                if (stepData != null) {
                    AltitudeSample sample = stepData.takeLast();
                    if (sample != null && AppUtils.isValidSpeed(sample.distance)) {
                        ret = AppUtils.speedToPace(sample.distance);
                    }
                }
            } else if (RevolutionStats.hasPowerData(runID)) {
                RevolutionStats sensorData = RevolutionStats.fromCache(runID);
                if (sensorData != null) {
                    SampleRecord sample = sensorData.getLastSample();
                    if (sample != null && AppUtils.isValidSpeed(sample.width)) {
                        ret = AppUtils.speedToPace(sample.width);
                    }
                }
            } else if (ElevationData.hasStoredPoints(runID)) {
                ElevationData coordData = ElevationData.getPrimary(runID);
                if (coordData != null) {
                    CoordinatePoint coord = coordData.getLastPoint();
                    if (coord != null && AppUtils.isValidSpeed(coord.originX)) {
                        ret = AppUtils.speedToPace(coord.originX);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Convenience form of splitAdjustedPowerFor with no power bounds and line false.
     */
    static Integer splitAdjustedPower(int runID, SplitPeriod period) {
        return splitAdjustedPowerFor(runID, period, -1.0, -1.0, false);
    }

    /**
     * Base data series that getDefaultGraph checks for speed and pace types: the step series for
     * stride data, the measure series for power data, the coordinate series for stored points, and
     * null otherwise. calorieDataList uses the same three factories.
     */
    static ValueSource dataList(int runID) {
        if (isValidRunId(runID)) {
            if (StepRunData.hasStrideData(runID)) {
                return ChartSeriesBase.create(runID);
            }
            if (RevolutionStats.hasPowerData(runID)) {
                return MeasureSeries.forRun(runID);
            }
            if (ElevationData.hasStoredPoints(runID)) {
                return RunDataSeries.create(runID);
            }
        }
        return null;
    }

    /**
     * Exports the run as TCX with sensors included, into the export directory. The upload and the
     * export time follow only when write() succeeds and a file exists.
     */
    private static void exportTcx(ExportTask task) {
        if (!hasRunData(task.runId)) {
            return;
        }
        TcxExporter fileExporter = new TcxExporter(task.runId);
        fileExporter.setVersion3(false);
        fileExporter.setIncludeSensors(true);
        fileExporter.setDirectory(AppUtils.exportDirectory);
        if (fileExporter.write() && fileExporter.getFile() != null) {
            UploadFile.enqueue(fileExporter.getFileName(), fileExporter.getFile().getPath());
            UploadFile.start();
            UploadFile.flush();
            lastExportTimes.put(task.getTag(), TimePoint.now());
        }
    }

    /**
     * Convenience form of intervalAvgCadenceFor with no power bounds and line false.
     */
    static Integer intervalAvgCadence(int runID, RecordingPeriod op) {
        return intervalAvgCadenceFor(runID, op, -1.0, -1.0, false);
    }

    /**
     * Speed from the latest sample of the leading source, in the same order and with the same
     * rules as getCurrentSensorPace, but without conversion to pace.
     */
    static Double getCurrentSensorSpeed(int runID) {
        boolean valid = isValidRunId(runID);
        Double ret = null;
        if (valid) {
            if (StepRunData.hasStrideData(runID)) {
                StepRunData stepData = StepRunData.get(runID);
                if (stepData != null) {
                    AltitudeSample sample = stepData.takeLast();
                    if (sample != null && AppUtils.isValidSpeed(sample.distance)) {
                        ret = (double) sample.distance;
                    }
                }
            } else if (RevolutionStats.hasPowerData(runID)) {
                RevolutionStats sensorData = RevolutionStats.fromCache(runID);
                if (sensorData != null) {
                    SampleRecord sample = sensorData.getLastSample();
                    if (sample != null && AppUtils.isValidSpeed(sample.width)) {
                        ret = (double) sample.width;
                    }
                }
            } else if (ElevationData.hasStoredPoints(runID)) {
                ElevationData coordData = ElevationData.getPrimary(runID);
                if (coordData != null) {
                    CoordinatePoint coord = coordData.getLastPoint();
                    if (coord != null && AppUtils.isValidSpeed(coord.originX)) {
                        ret = (double) coord.originX;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Normalized power of the split, or null when AppUtils.isValidPower rejects it or nothing
     * matches.
     */
    static Integer splitAdjustedPowerFor(int runID, SplitPeriod period, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            Activity2 activity = getActivity(runID);
            RideSeries splitSet = RideSeries.createWithBounds(runID, activity.getSplitDistance(), activity.getDistanceUnits(), lowPower, highPower, line);
            if (splitSet != null) {
                ActivityMetrics split = splitSet.getSampleAt(period);
                if (split != null && AppUtils.isValidPower(split.getNormalizedPower())) {
                    return split.getNormalizedPower();
                }
            }
        }
        return null;
    }

    /**
     * Only a run with a calendar event is synced, and only while the calendar feature is on.
     */
    static void syncCalendarEvent(int runID, boolean force, boolean verbose) {
        // force skips the check for a null or empty event id; the feature check below still
        // applies.
        String eventId = getCalendarEventId(runID);
        if ((eventId == null || eventId.length() == 0) && !force) {
            return;
        }
        if (!CalendarSettings.isFeatureEnabled(verbose)) {
            return;
        }
        AppLog.logFormatted("Run syncCalendarEvent", "%d", runID);
    }

    /**
     * True for a positive id found in RunCache, or otherwise one with a row in the run table. The
     * export methods call it first and do nothing for a run that fails it.
     */
    static boolean hasRunData(int runID) {
        if (!isValidRunId(runID)) {
            return false;
        }
        if (RunCache.contains(runID)) {
            return true;
        }
        SqlStatement stmt = SqlStatement.getCached("SELECT runID FROM run WHERE runID=? LIMIT 1");
        stmt.bindInt(runID);
        boolean exists = stmt.step();
        stmt.resetAndDeactivate();
        return exists;
    }

    /**
     * Writes the notes text and notifies.
     */
    static void updateNotes(String value, int runID) {
        SqlStatement stmt = SqlStatement.getCached("UPDATE run SET notes=? WHERE runID=?");
        stmt.bindString(value);
        stmt.bindInt(runID);
        stmt.step();
        stmt.resetAndDeactivate();
        NotificationCenter.post("RunUpdateRunNotification", runID);
    }

    /**
     * Runs a TCX export under the tag tcx<runID>, with the same 20.0 throttle and suppression
     * check as the CSV export.
     */
    static void queueTcxExport(int runID) {
        if (!AppUtils.suppressExports) {
            String tag = AppUtils.format("tcx%d", runID);
            TimePoint lastTime = lastExportTimes.get(tag);
            if (lastTime == null || -lastTime.timeIntervalSinceNow() >= 20.0) {
                exportTcx(new ExportTask(runID, LapEvent.Unknown, 20.0, tag));
            }
        }
    }

    /**
     * Average cadence of the matched interval, or null when AppUtils.isValidCadence rejects it or
     * nothing matches.
     */
    static Integer intervalAvgCadenceFor(int runID, RecordingPeriod op, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            TrackRecord intervalSet = TrackRecord.createWithCoords(runID, lowPower, highPower, line);
            if (intervalSet != null) {
                IntervalInfo interval = intervalSet.findSample(op);
                if (interval != null && AppUtils.isValidCadence(interval.getAvgCadence())) {
                    return interval.getAvgCadence();
                }
            }
        }
        return null;
    }

    /**
     * Largest timeOffset among the run's state records. The COUNT comes first, so a run with no
     * records returns null instead of whatever getDouble gives for MAX over no rows.
     */
    static Double getLastStateTime(int runID) {
        if (isValidRunId(runID)) {
            SqlStatement countStmt = SqlStatement.getCached("SELECT COUNT(*) FROM runState WHERE runID=?");
            countStmt.bindInt(runID);
            countStmt.step();
            int count = countStmt.getInt();
            countStmt.resetAndDeactivate();
            if (count > 0) {
                SqlStatement stmt = SqlStatement.getCached("SELECT MAX(timeOffset) FROM runState WHERE runID=?");
                stmt.bindInt(runID);
                stmt.step();
                Double stateTime = stmt.getDouble();
                stmt.resetAndDeactivate();
                return stateTime;
            }
        }
        return null;
    }

    /**
     * Convenience form of splitPowerVariabilityFor with no power bounds and line false.
     */
    static Double splitPowerVariability(int runID, SplitPeriod period) {
        return splitPowerVariabilityFor(runID, period, -1.0, -1.0, false);
    }

    /**
     * Convenience form of intervalAvgHeartRateFor with no power bounds and line false.
     */
    static Integer intervalAvgHeartRate(int runID, RecordingPeriod op) {
        return intervalAvgHeartRateFor(runID, op, -1.0, -1.0, false);
    }

    /**
     * Returns the stored fastest speed and pace. They are recomputed from the run's data and
     * written back when calculate is true, the run is outdoors, the stored maxSpeed is zero or
     * less and edit bit 0x40 is clear. Returns (-1.0, -1.0) for an invalid id or a missing row,
     * and never returns null.
     */
    static SpeedPace getFastestSpeedAndPace(int runID, boolean calculate) {
        boolean valid = isValidRunId(runID);
        double maxSpeed = -1.0;
        RunStore run;
        double minPace;
        if (valid && (run = loadRun(runID, OptionSet.ofAll(RunField.UseIndoors, RunField.MaxSpeed, RunField.MinPace, RunField.BitsEnd))) != null) {
            maxSpeed = run.maxSpeed;
            minPace = run.minPace;
            // Sources are tried in the series order (step data, then revolution sensor, then
            // stored coordinate points), and a source is used only if it reports speed.
            if (calculate && !run.useIndoors && maxSpeed <= 0.0 && (getRunEditFlags(runID) & 0x40) == 0) {
                if (StepRunData.hasStrideData(runID)) {
                    StepRunData stepData = StepRunData.get(runID);
                    if (stepData != null && stepData.hasSpeed()) {
                        maxSpeed = stepData.getMaxSpeed();
                        minPace = stepData.getMinPace();
                        writeSpeedAndPace(maxSpeed, minPace, runID, false);
                    }
                } else if (RevolutionStats.hasPowerData(runID)) {
                    RevolutionStats sensorData = RevolutionStats.fromCache(runID);
                    if (sensorData != null && sensorData.hasSpeed()) {
                        maxSpeed = sensorData.getMaxSpeed();
                        minPace = sensorData.getMinPace();
                        writeSpeedAndPace(maxSpeed, minPace, runID, false);
                    }
                } else if (ElevationData.hasStoredPoints(runID)) {
                    ElevationData coordData = ElevationData.getPrimary(runID);
                    if (coordData != null) {
                        // For coordinates, GPS speed is used when the activity type enables high
                        // speed and the data has GPS speed; otherwise a speed range must exist.
                        // Both branches read the same getters, and when neither condition holds
                        // the stored values stay.
                        if (getActivity(runID).getType().isHighSpeedEnabled() && coordData.hasGpsSpeed()) {
                            maxSpeed = coordData.getMaxSpeed();
                            minPace = coordData.getMinPace();
                            writeSpeedAndPace(maxSpeed, minPace, runID, false);
                        } else if (coordData.hasSpeedRange()) {
                            maxSpeed = coordData.getMaxSpeed();
                            minPace = coordData.getMinPace();
                            writeSpeedAndPace(maxSpeed, minPace, runID, false);
                        }
                    }
                }
            }
        } else {
            minPace = -1.0;
        }
        return new SpeedPace(maxSpeed, minPace);
    }

    /**
     * Variability index of the split, or null when AppUtils.isValidPowerVariability rejects it or
     * nothing matches.
     */
    static Double splitPowerVariabilityFor(int runID, SplitPeriod period, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            Activity2 activity = getActivity(runID);
            RideSeries splitSet = RideSeries.createWithBounds(runID, activity.getSplitDistance(), activity.getDistanceUnits(), lowPower, highPower, line);
            if (splitSet != null) {
                ActivityMetrics split = splitSet.getSampleAt(period);
                if (split != null && AppUtils.isValidPowerVariability(split.getVariabilityIndex())) {
                    return split.getVariabilityIndex();
                }
            }
        }
        return null;
    }

    /**
     * Feature flags for the run. An indoor run sets paused, visible and ready only when its
     * distance does not come from a sensor, sets muted only when its calories do not, and always
     * sets active, connected, enabled and dirty. An outdoor run clears all eight. With no valid
     * id, the flags follow the selected activity's indoor setting and the attached devices
     * instead.
     */
    static FeatureFlags2 getRunFeatureFlags(int runID) {
        FeatureFlags2 flags = new FeatureFlags2();
        boolean valid = isValidRunId(runID);
        if (valid) {
            if (usesIndoors(runID)) {
                // Distance counts as sensor-based with power or stride data; calories count as
                // sensor-based with heart-rate, sensor or step calories.
                boolean distanceFromSensor = RevolutionStats.hasPowerData(runID) || StepRunData.hasStrideData(runID);
                boolean caloriesFromSensor = HeartRateDataSet.hasCalories(runID) || RevolutionStats.hasCalorieData(runID) || StepRunData.hasCaloriesData(runID);
                flags.setPaused(!distanceFromSensor);
                flags.setVisible(!distanceFromSensor);
                flags.setReady(!distanceFromSensor);
                flags.setActive(true);
                flags.setConnected(true);
                flags.setMuted(!caloriesFromSensor);
                flags.setEnabled(true);
                flags.setDirty(true);
            } else {
                flags.setPaused(false);
                flags.setVisible(false);
                flags.setReady(false);
                flags.setActive(false);
                flags.setConnected(false);
                flags.setMuted(false);
                flags.setEnabled(false);
                flags.setDirty(false);
            }
        } else {
            Activity2 activity = Activity2.getSelected();
            boolean hasFootPod = DeviceCapabilities.getSpeedSource() != null;
            boolean hasHeartRateMonitor = DeviceCapabilities.getHeartRateSensorId() != null;
            boolean indoors = activity != null && activity.getUseIndoors();
            // A speed source suppresses the first three flags, and a heart-rate sensor suppresses
            // muted. For example, an indoor activity with neither device sets all eight.
            flags.setPaused(hasFootPod ? false : indoors);
            flags.setVisible(hasFootPod ? false : indoors);
            flags.setReady(hasFootPod ? false : indoors);
            flags.setActive(indoors);
            flags.setConnected(indoors);
            flags.setMuted(!hasHeartRateMonitor ? indoors : false);
            flags.setEnabled(indoors);
            flags.setDirty(indoors);
        }
        return flags;
    }

    /**
     * Writes the path-only flag and notifies.
     */
    static void updatePathOnly(boolean pathOnly, int runID) {
        SqlStatement stmt = SqlStatement.getCached("UPDATE run SET pathOnly=? WHERE runID=?");
        stmt.bindBoolean(pathOnly);
        stmt.bindInt(runID);
        stmt.step();
        stmt.resetAndDeactivate();
        NotificationCenter.post("RunUpdateRunNotification", runID);
    }

    /**
     * Average heart rate of the matched interval, or null when AppUtils.isValidHeartRate rejects
     * it or nothing matches.
     */
    static Integer intervalAvgHeartRateFor(int runID, RecordingPeriod op, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            TrackRecord intervalSet = TrackRecord.createWithCoords(runID, lowPower, highPower, line);
            if (intervalSet != null) {
                IntervalInfo interval = intervalSet.findSample(op);
                if (interval != null && AppUtils.isValidHeartRate(interval.getAvgHeartRate())) {
                    return interval.getAvgHeartRate();
                }
            }
        }
        return null;
    }

    /**
     * Id of the run with the latest startTime, or -1 when the table is empty.
     */
    static int getLatestRunId() {
        SqlStatement stmt = SqlStatement.getCached("SELECT runID FROM run ORDER BY startTime DESC LIMIT 1");
        int runID = stmt.step() ? stmt.getInt() : -1;
        stmt.resetAndDeactivate();
        return runID;
    }

    /**
     * Convenience form of splitPowerIntensityFor with no power bounds and line false.
     */
    static Double splitPowerIntensity(int runID, SplitPeriod period) {
        return splitPowerIntensityFor(runID, period, -1.0, -1.0, false);
    }

    /**
     * Start point for a map: latitude and longitude from the first stored coordinate, altitude
     * from the first altitude metric. Each falls back to RunModel's last location and then to 0.0,
     * 0.0 and -11000.0. An invalid id gives those defaults directly.
     */
    static GeoPoint getMapCenter(int runID) {
        boolean valid = isValidRunId(runID);
        double latitude = 0.0;
        double altitude = -11000.0;
        double longitude;
        if (valid) {
            RunDataSeries coordList = RunDataSeries.create(runID);
            MetricsSeries altitudeList = MetricsSeries.createNonEmpty(runID);
            if (coordList != null && coordList.size2() > 0) {
                // The coordinate point's startValue and endValue are read as latitude and
                // longitude.
                latitude = coordList.getData().getPoints()[0].startValue;
                longitude = coordList.getData().getPoints()[0].endValue;
            } else {
                TrackPoint location = RunModel.getLastLocation();
                if (location != null) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                } else {
                    longitude = 0.0;
                }
            }
            if (altitudeList != null && altitudeList.size2() > 0) {
                altitude = altitudeList.getMetrics().getPoints()[0].altitude;
            } else {
                TrackPoint location = RunModel.getLastLocation();
                if (location != null) {
                    altitude = location.getAltitude();
                }
            }
        } else {
            latitude = 0.0;
            longitude = 0.0;
            altitude = -11000.0;
        }
        return new GeoPoint(latitude, longitude, altitude);
    }

    /**
     * Convenience form of intervalAvgPowerBalanceFor with no power bounds and line false.
     */
    static Integer intervalAvgPowerBalance(int runID, RecordingPeriod op) {
        return intervalAvgPowerBalanceFor(runID, op, -1.0, -1.0, false);
    }

    /**
     * Latest run on the route by the competitor, or -1 when the route does not exist or has no
     * such run. A valid result equal to RunModel's compare run id also gives -1: latest 42 with
     * compare run 42 gives -1, while with compare run 17 it gives 42.
     */
    static int getLatestRunForCompetitor(int routeID, int competitorID) {
        boolean validRoute = Route.getById(routeID) != null;
        int result = -1;
        if (validRoute) {
            SqlStatement stmt = SqlStatement.getCached("SELECT runID FROM run WHERE routeID=? AND competitorID=? ORDER BY startTime DESC LIMIT 1");
            stmt.bindInt(routeID);
            stmt.bindInt(competitorID);
            int latestRunID;
            if (stmt.step()) {
                latestRunID = stmt.getInt();
            } else {
                latestRunID = -1;
            }
            stmt.resetAndDeactivate();
            if (!isValidRunId(latestRunID) || latestRunID != RunModel.getCompareRunId()) {
                result = latestRunID;
            }
        }
        return result;
    }

    /**
     * Intensity factor of the split, with no validity check; null only when the id, split set or
     * split is missing.
     */
    static Double splitPowerIntensityFor(int runID, SplitPeriod period, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            Activity2 activity = getActivity(runID);
            RideSeries splitSet = RideSeries.createWithBounds(runID, activity.getSplitDistance(), activity.getDistanceUnits(), lowPower, highPower, line);
            if (splitSet != null) {
                ActivityMetrics split = splitSet.getSampleAt(period);
                if (split != null) {
                    return split.getIntensityFactor();
                }
            }
        }
        return null;
    }

    /**
     * Picks which kind of recorded data best describes the run, in this order: revolution sensor
     * data when loaded and it has power data, crank RPM or power; heart-rate data (indoors, or
     * outdoors without a usable location series); step data; coordinates. Heart-rate data gives
     * way to coordinates when the coordinates end more than 60 after it. Outdoor sensor data with
     * power data gives way to coordinates when it has a leading, trailing or distance gap. Returns
     * None for an invalid id.
     */
    static DataSourceType getRunDataType(int runID) {
        boolean isIndoors = usesIndoors(runID);
        DataSourceType ret = DataSourceType.None;
        if (isValidRunId(runID)) {
            DataSourceType dataType;
            if (RevolutionStats.fromCache(runID) != null && (RevolutionStats.hasPowerData(runID) || RevolutionStats.hasCrankRPM(runID) || RevolutionStats.hasPower(runID))) {
                dataType = DataSourceType.SensorData;
            } else {
                dataType = ret;
            }
            if (dataType == ret && HeartRateDataSet.hasHeartRate(runID)) {
                if (isIndoors) {
                    dataType = DataSourceType.HeartRateData;
                } else {
                    ZoneSeries locationSeries = ZoneSeries.tryCreate(runID);
                    boolean hasLocation = false;
                    if (locationSeries != null) {
                        LayoutUtil.CenterPoint bounds = new LayoutUtil.CenterPoint();
                        LayoutUtil.computeCenter(locationSeries.bounds(), bounds);
                        // A location series counts only when the center of its bounds exceeds 200
                        // on either axis: center (150, 250) counts, (150, 180) does not.
                        if (bounds.getCenterX() > 200.0 || bounds.getCenterY() > 200.0) {
                            hasLocation = true;
                        }
                    }
                    if (!hasLocation) {
                        dataType = DataSourceType.HeartRateData;
                    }
                }
            }
            if (dataType == ret) {
                if (StepRunData.hasStrideData(runID)) {
                    dataType = DataSourceType.StepData;
                } else if (ElevationData.getPrimary(runID) != null) {
                    dataType = DataSourceType.Coords;
                }
            }
            if (dataType == DataSourceType.HeartRateData) {
                EnergySeries heartRateList = EnergySeries.create(runID);
                double lastHeartRateTime = heartRateList != null ? heartRateList.timeOffsetAtIndex(heartRateList.size2() - 1) : 0.0;
                RunDataSeries coordList = RunDataSeries.create(runID);
                // With no coordinate series the left side is 0.0, so heart-rate data stays chosen.
                // For example, coordinates ending at 3700 and heart rate at 3600 differ by 100,
                // which switches the result to Coords.
                if ((coordList != null ? coordList.timeOffsetAtIndex(coordList.size2() - 1) : 0.0) - lastHeartRateTime > 60.0) {
                    ret = DataSourceType.Coords;
                } else {
                    ret = dataType;
                }
            } else {
                ret = dataType;
            }
            // outdoor foot pod data with gaps against the GPS track uses the GPS track
            if (ret == DataSourceType.SensorData && !isIndoors && RevolutionStats.hasPowerData(runID) && (hasLeadingGap(runID) || hasTrailingGap(runID) || hasDistanceGap(runID))) {
                ret = DataSourceType.Coords;
            }
        }
        return ret;
    }

    /**
     * Writes the path name and notifies.
     */
    static void updatePathname(String value, int runID) {
        SqlStatement stmt = SqlStatement.getCached("UPDATE run SET pathname=? WHERE runID=?");
        stmt.bindString(value);
        stmt.bindInt(runID);
        stmt.step();
        stmt.resetAndDeactivate();
        NotificationCenter.post("RunUpdateRunNotification", runID);
    }

    /**
     * Average power balance of the matched interval, or null when AppUtils.isValidPowerBalance
     * rejects it or nothing matches.
     */
    static Integer intervalAvgPowerBalanceFor(int runID, RecordingPeriod op, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            TrackRecord intervalSet = TrackRecord.createWithCoords(runID, lowPower, highPower, line);
            if (intervalSet != null) {
                IntervalInfo interval = intervalSet.findSample(op);
                if (interval != null && AppUtils.isValidPowerBalance(interval.getAvgPowerBalance())) {
                    return interval.getAvgPowerBalance();
                }
            }
        }
        return null;
    }

    /**
     * Notes from the run row, or null for an invalid id.
     */
    static String getNotes(int runID) {
        String ret;
        if (isValidRunId(runID)) {
            SqlStatement stmt = SqlStatement.getCached("SELECT notes FROM run WHERE runID=?");
            stmt.bindInt(runID);
            stmt.step();
            ret = stmt.getString();
            stmt.resetAndDeactivate();
        } else {
            ret = null;
        }
        return ret;
    }

    /**
     * Convenience form of splitStepsFor with no power bounds and line false.
     */
    static Integer splitSteps(int runID, SplitPeriod period) {
        return splitStepsFor(runID, period, -1.0, -1.0, false);
    }

    /**
     * Accuracy series for any valid id, with no data-source check.
     */
    static ValueSource accuracySeries(int runID) {
        return isValidRunId(runID) ? GradientDataSet.create(runID) : null;
    }

    /**
     * Convenience form of intervalAvgPowerFor with no power bounds and line false.
     */
    static Integer intervalAvgPower(int runID, RecordingPeriod op) {
        return intervalAvgPowerFor(runID, op, -1.0, -1.0, false);
    }

    /**
     * Path-only flag from the run row, false for an invalid id; the title, file-name and email
     * builders each query it.
     */
    static boolean isPathOnly(int runID) {
        boolean pathOnly;
        if (isValidRunId(runID)) {
            SqlStatement stmt = SqlStatement.getCached("SELECT pathOnly FROM run WHERE runID=?");
            stmt.bindInt(runID);
            stmt.step();
            pathOnly = stmt.getBoolean();
            stmt.resetAndDeactivate();
        } else {
            pathOnly = false;
        }
        return pathOnly;
    }

    /**
     * Step count of the split, or null when AppUtils.isValidStepCount rejects it or nothing
     * matches.
     */
    static Integer splitStepsFor(int runID, SplitPeriod period, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            Activity2 activity = getActivity(runID);
            RideSeries splitSet = RideSeries.createWithBounds(runID, activity.getSplitDistance(), activity.getDistanceUnits(), lowPower, highPower, line);
            if (splitSet != null) {
                ActivityMetrics split = splitSet.getSampleAt(period);
                if (split != null && AppUtils.isValidStepCount(split.getSteps())) {
                    return split.getSteps();
                }
            }
        }
        return null;
    }

    /**
     * Altitude-by-distance series for any valid id, with no data-source check.
     */
    static ValueSource courseSeries(int runID) {
        return isValidRunId(runID) ? ElevationSeries.AltitudeByDistance.create(runID) : null;
    }

    /**
     * Average power of the matched interval, or null when AppUtils.isValidPower rejects it or
     * nothing matches.
     */
    static Integer intervalAvgPowerFor(int runID, RecordingPeriod op, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            TrackRecord intervalSet = TrackRecord.createWithCoords(runID, lowPower, highPower, line);
            if (intervalSet != null) {
                IntervalInfo interval = intervalSet.findSample(op);
                if (interval != null && AppUtils.isValidPower(interval.getAvgPower())) {
                    return interval.getAvgPower();
                }
            }
        }
        return null;
    }

    /**
     * Path name from the run row, or null for an invalid id.
     */
    static String getPathname(int runID) {
        String ret;
        if (isValidRunId(runID)) {
            SqlStatement stmt = SqlStatement.getCached("SELECT pathname FROM run WHERE runID=?");
            stmt.bindInt(runID);
            stmt.step();
            ret = stmt.getString();
            stmt.resetAndDeactivate();
        } else {
            ret = null;
        }
        return ret;
    }

    /**
     * Convenience form of splitDescentFor with no power bounds and line false.
     */
    static double splitDescent(int runID, SplitPeriod period) {
        return splitDescentFor(runID, period, -1.0, -1.0, false);
    }

    /**
     * Chooses the grade series in the priority stride data, power data, stored points.
     */
    static ValueSource gradeSeries(int runID) {
        if (isValidRunId(runID)) {
            if (StepRunData.hasStrideData(runID)) {
                return NegativeValueSeries.create(runID);
            }
            if (RevolutionStats.hasPowerData(runID)) {
                return PowerZoneSeries.create(runID);
            }
            if (ElevationData.hasStoredPoints(runID)) {
                return GradeSeries2.createOrNull(runID);
            }
        }
        return null;
    }

    /**
     * Passes an extra false after the usual no-bounds defaults.
     */
    static Integer intervalAvgStepRate(int runID, RecordingPeriod op) {
        return intervalAvgStepRateFor(runID, op, -1.0, -1.0, false, false);
    }

    /**
     * Route id from the run row. An invalid id returns the currently selected route id instead,
     * which updateRouteId compares against.
     */
    static int getRouteIdForRun(int runID) {
        int routeID;
        if (isValidRunId(runID)) {
            SqlStatement stmt = SqlStatement.getCached("SELECT routeID FROM run WHERE runID=?");
            stmt.bindInt(runID);
            stmt.step();
            routeID = stmt.getInt();
            stmt.resetAndDeactivate();
        } else {
            routeID = Route.getSelectedRouteId();
        }
        return routeID;
    }

    /**
     * Descent of the split, or 0.0 when the id, split set or split is missing.
     */
    static double splitDescentFor(int runID, SplitPeriod period, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            Activity2 activity = getActivity(runID);
            RideSeries splitSet = RideSeries.createWithBounds(runID, activity.getSplitDistance(), activity.getDistanceUnits(), lowPower, highPower, line);
            if (splitSet != null) {
                ActivityMetrics split = splitSet.getSampleAt(period);
                if (split != null) {
                    return split.getDescent();
                }
            }
        }
        return 0.0;
    }

    /**
     * Chooses the climb-rate series in the priority stride data, power data, stored points.
     */
    static ValueSource climbRateSeries(int runID) {
        if (isValidRunId(runID)) {
            if (StepRunData.hasStrideData(runID)) {
                return SpeedGraphData.createIfNotEmpty(runID);
            }
            if (RevolutionStats.hasPowerData(runID)) {
                return AltitudeSeries5.load(runID);
            }
            if (ElevationData.hasStoredPoints(runID)) {
                return BalanceSeries.create(runID);
            }
        }
        return null;
    }

    /**
     * Average step rate of the matched interval, or null when AppUtils.isValidStepCadence rejects
     * it or nothing matches.
     */
    static Integer intervalAvgStepRateFor(int runID, RecordingPeriod op, double lowPower, double highPower, boolean line, boolean unused) {
        if (isValidRunId(runID)) {
            TrackRecord intervalSet = TrackRecord.createWithCoords(runID, lowPower, highPower, line);
            if (intervalSet != null) {
                IntervalInfo interval = intervalSet.findSample(op);
                if (interval != null && AppUtils.isValidStepCadence(interval.getAvgStepRate())) {
                    return interval.getAvgStepRate();
                }
            }
        }
        return null;
    }

    /**
     * Edit-flag bits from the run row, or 0 for an invalid id, so setRunEditFlags and
     * clearRunEditFlags start from no bits for such ids.
     */
    static int getRunEditFlags(int runID) {
        int ret;
        if (isValidRunId(runID)) {
            SqlStatement stmt = SqlStatement.getCached("SELECT runEditFlags FROM run WHERE runID=?");
            stmt.bindInt(runID);
            stmt.step();
            ret = stmt.getInt();
            stmt.resetAndDeactivate();
        } else {
            ret = 0;
        }
        return ret;
    }

    /**
     * Stop-detection flag from the run row, false for an invalid id; intervalMovingTimeFor reads
     * it on each call.
     */
    static boolean isStopDetection(int runID) {
        boolean ret;
        if (isValidRunId(runID)) {
            SqlStatement stmt = SqlStatement.getCached("SELECT stopDetection FROM run WHERE runID=?");
            stmt.bindInt(runID);
            stmt.step();
            ret = stmt.getBoolean();
            stmt.resetAndDeactivate();
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Chooses the acceleration series in the priority stride data, power data, stored points.
     */
    static ValueSource accelerationSeries(int runID) {
        if (isValidRunId(runID)) {
            if (StepRunData.hasStrideData(runID)) {
                return SpeedSeries7.createOrNull(runID);
            }
            if (RevolutionStats.hasPowerData(runID)) {
                return SlopeDataSet.create(runID);
            }
            if (ElevationData.hasStoredPoints(runID)) {
                return GradientSeries.createIfNotEmpty(runID);
            }
        }
        return null;
    }

    /**
     * Convenience form of intervalStoppedTimeFor with no power bounds and line false.
     */
    static double intervalStoppedTime(int runID, RecordingPeriod op) {
        return intervalStoppedTimeFor(runID, op, -1.0, -1.0, false);
    }

    /**
     * Convenience form of intervalCaloriesFor with no power bounds and line false.
     */
    static double intervalCalories(int runID, RecordingPeriod op) {
        return intervalCaloriesFor(runID, op, -1.0, -1.0, false);
    }

    /**
     * Calories of the matched interval, or 0.0 when the id, interval set or sample is missing.
     */
    static double intervalCaloriesFor(int runID, RecordingPeriod op, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            TrackRecord intervalSet = TrackRecord.createWithCoords(runID, lowPower, highPower, line);
            if (intervalSet != null) {
                IntervalInfo interval = intervalSet.findSample(op);
                if (interval != null) {
                    return interval.getCalories();
                }
            }
        }
        return 0.0;
    }

    /**
     * Reads runTimeEnd with no isValidRunId check.
     */
    static double getRunTimeEnd(int runID) {
        SqlStatement stmt = SqlStatement.getCached("SELECT runTimeEnd FROM run WHERE runID=?");
        stmt.bindInt(runID);
        stmt.step();
        double value = stmt.getDouble();
        stmt.resetAndDeactivate();
        return value;
    }

    /**
     * UUID from the RunCache entry when the run is cached, otherwise from the run row; an empty
     * string for an invalid id, which deleteRunNow and deleteRunData treat as having no UUID.
     */
    static String getUuid(int runID) {
        String ret;
        if (isValidRunId(runID)) {
            RunCache.RunCacheEntry workout = RunCache.getRun(runID);
            if (workout != null) {
                ret = workout.getUuid();
            } else {
                SqlStatement stmt = SqlStatement.getCached("SELECT uuid FROM run WHERE runID=?");
                stmt.bindInt(runID);
                stmt.step();
                ret = stmt.getString();
                stmt.resetAndDeactivate();
            }
        } else {
            ret = "";
        }
        return ret;
    }

    /**
     * True when the first sensor sample starts more than 60 after the first coordinate, for
     * example coordinates from 0 and sensor samples from 75. False when either series is missing.
     */
    private static boolean hasLeadingGap(int runID) {
        RunDataSeries coordList = RunDataSeries.create(runID);
        MeasureSeries sensorList = MeasureSeries.forRun(runID);
        boolean ret = false;
        if (coordList != null && sensorList != null) {
            double firstCoordTime = coordList.timeOffsetAtIndex(0);
            if (sensorList.timeOffsetAtIndex(0) - firstCoordTime > 60.0) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Stopped time of the matched interval, or 0.0 when the id, interval set or sample is missing.
     */
    static double intervalStoppedTimeFor(int runID, RecordingPeriod op, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            TrackRecord intervalSet = TrackRecord.createWithCoords(runID, lowPower, highPower, line);
            if (intervalSet != null) {
                IntervalInfo interval = intervalSet.findSample(op);
                if (interval != null) {
                    return interval.getStoppedTime();
                }
            }
        }
        return 0.0;
    }

    /**
     * Convenience form of splitThresholdPowerFor with no power bounds and line false.
     */
    static Integer splitThresholdPower(int runID, SplitPeriod period) {
        return splitThresholdPowerFor(runID, period, -1.0, -1.0, false);
    }

    /**
     * Indoor flag from the RunCache entry when the run is cached, otherwise from the useIndoors
     * column; false for an invalid id. getRunFeatureFlags and getRunDataType both branch on it.
     */
    static boolean usesIndoors(int runID) {
        boolean ret;
        if (isValidRunId(runID)) {
            RunCache.RunCacheEntry workout = RunCache.getRun(runID);
            if (workout != null) {
                ret = workout.getImportFlag();
            } else {
                SqlStatement stmt = SqlStatement.getCached("SELECT useIndoors FROM run WHERE runID=?");
                stmt.bindInt(runID);
                stmt.step();
                ret = stmt.getBoolean();
                stmt.resetAndDeactivate();
            }
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * True when the coordinates end more than 60 after the last sensor sample, for example 3700
     * against 3620; false when either series is missing.
     */
    static boolean hasTrailingGap(int runID) {
        RunDataSeries coordList = RunDataSeries.create(runID);
        MeasureSeries sensorList = MeasureSeries.forRun(runID);
        return coordList != null && sensorList != null && coordList.timeOffsetAtIndex(coordList.size2() - 1) - sensorList.timeOffsetAtIndex(sensorList.size2() - 1) > 60.0;
    }

    /**
     * Computes total calories from the run's data. Heart-rate data comes first, but only when
     * AppUtils.caloriesFromHeartRate is set and the data set exists. If that gives null, the first
     * of sensor calories, step calories or the primary coordinate data whose check passes is used.
     * ignoreElevation reaches only the coordinate computation, and the result is null when the
     * chosen data set is missing.
     */
    static Double calculateCalories(int runID, boolean ignoreElevation) {
        HeartRateDataSet heartRateData;
        Double calories;
        if (AppUtils.caloriesFromHeartRate && (heartRateData = HeartRateDataSet.get(runID)) != null) {
            calories = heartRateData.getCalories();
        } else {
            calories = null;
        }
        if (calories == null) {
            if (RevolutionStats.hasCalorieData(runID)) {
                RevolutionStats sensorData = RevolutionStats.fromCache(runID);
                if (sensorData != null) {
                    calories = sensorData.calculateCalories();
                }
            } else if (StepRunData.hasCaloriesData(runID)) {
                StepRunData stepData = StepRunData.get(runID);
                if (stepData != null) {
                    calories = stepData.calculateCalories();
                }
            } else {
                ElevationData coordData = ElevationData.getPrimary(runID);
                if (coordData != null) {
                    calories = coordData.computeCalories(ignoreElevation);
                }
            }
        }
        return calories;
    }

    /**
     * Convenience form of intervalAscentFor with no power bounds and line false.
     */
    static double intervalAscent(int runID, RecordingPeriod op) {
        return intervalAscentFor(runID, op, -1.0, -1.0, false);
    }

    /**
     * Returns the split's getTrainingStressScore when AppUtils.isValidPower accepts it; null
     * otherwise or when nothing matches.
     */
    static Integer splitThresholdPowerFor(int runID, SplitPeriod period, double lowPower, double highPower, boolean line) {
        if (isValidRunId(runID)) {
            Activity2 activity = getActivity(runID);
            RideSeries splitSet = RideSeries.createWithBounds(runID, activity.getSplitDistance(), activity.getDistanceUnits(), lowPower, highPower, line);
            if (splitSet != null) {
                ActivityMetrics split = splitSet.getSampleAt(period);
                if (split != null && AppUtils.isValidPower(split.getTrainingStressScore())) {
                    return split.getTrainingStressScore();
                }
            }
        }
        return null;
    }

    /**
     * useStepDistance from the run row with no RunCache lookup; false for an invalid id.
     */
    static boolean usesStepDistance(int runID) {
        boolean ret;
        if (isValidRunId(runID)) {
            SqlStatement stmt = SqlStatement.getCached("SELECT useStepDistance FROM run WHERE runID=?");
            stmt.bindInt(runID);
            stmt.step();
            ret = stmt.getBoolean();
            stmt.resetAndDeactivate();
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Compares the longest time gap between consecutive coordinates with the longest gap between
     * consecutive sensor samples, and returns true when the sensor gap is larger by more than 600.
     * For example, a coordinate gap of 30 and a sensor gap of 700 differ by 670, giving true.
     * False when either series is missing.
     */
    private static boolean hasDistanceGap(int runID) {
        RunDataSeries coordList = RunDataSeries.create(runID);
        MeasureSeries sensorList = MeasureSeries.forRun(runID);
        boolean ret = false;
        if (coordList != null && sensorList != null) {
            int coordCount = coordList.getData().getPointCount();
            CoordinatePoint[] coords = coordList.getData().getPoints();
            double maxSensorGapTime = 0.0;
            int i = 0;
            double lastTime = 0.0;
            double maxCoordGapTime = 0.0;
            while (i < coordCount) {
                // Coordinate times come from each point's scale field; sensor times below come
                // from startX.
                double time = coords[i].scale;
                if (i > 0) {
                    double deltaTime = time - lastTime;
                    if (deltaTime > maxCoordGapTime) {
                        maxCoordGapTime = deltaTime;
                    }
                }
                i++;
                lastTime = time;
            }
            int sensorCount = sensorList.getSource().getSampleCount();
            SampleRecord[] samples = sensorList.getSource().getSamples();
            int j = 0;
            double lastSensorTime = 0.0;
            while (j < sensorCount) {
                double time = samples[j].startX;
                if (j > 0) {
                    double deltaTime = time - lastSensorTime;
                    if (deltaTime > maxSensorGapTime) {
                        maxSensorGapTime = deltaTime;
                    }
                }
                j++;
                lastSensorTime = time;
            }
            if (maxSensorGapTime - maxCoordGapTime > 600.0) {
                ret = true;
            }
        }
        return ret;
    }

    void setPowerScore(int powerScore) {
        this.powerScore = powerScore;
    }

    double getCalories() {
        return calories;
    }

    boolean isCaloriesUseElevation() {
        return caloriesUseElevation;
    }

    boolean hasLocationRecords() {
        return hasLocationRecords;
    }

    String getLocality() {
        return locality;
    }

    double getRunTime() {
        return runTime;
    }

    void setSex(Gender sex) {
        this.sex = sex;
    }

    int getMaxCrankRpm() {
        return maxCrankRpm;
    }

    double getRunTimeEndValue() {
        return runTimeEnd;
    }

    void setShoesId(int shoesId) {
        this.shoesId = shoesId;
    }

    int getMaxHeartRate() {
        return maxHeartRate;
    }

    void setStrideLength(double strideLength) {
        this.strideLength = strideLength;
    }

    int getMaxPower() {
        return maxPower;
    }

    void setSteps(int steps) {
        this.steps = steps;
    }

    /**
     * Inserts a new run row with zero totals and the selected activity's settings, clears any data
     * keyed by the new id, then writes the fields named by update through writeFieldUpdates, all
     * in one nested transaction. Returns the new id, which is also stored in runId.
     */
    int create(RunUpdate update) {
        SqlStatement.beginNestedTransaction();
        // The selected activity supplies the stop-detection, indoor, steps and step-distance
        // settings below, so it must not be null here.
        Activity2 currentActivity = Activity2.getSelected();
        SqlStatement stmt = SqlStatement.getCached("INSERT INTO run (routeID, activityID, startTime, startTimeZone, runTime, stoppedTime, badGPSTime, distance, ascent, descent, calories, maxSpeed, minPace, weight, age, sex, vo2Max, wheelSize, official, runEditFlags,dontLoadRunData, batteryUsage, batteryLevel, competitorID, pathOnly, import, importDict, stopDetection, caloriesUseElevation, calendarEventID, coordinateHasSpeed, altitudeHasDistanceDelta, altitudeHasClimbSpeed, altitudeHasLongAltitude, altitudeHasGrade, altitudeFromAltimeter, altitudeAdjust, altitudeAdjustment, avgHeartRate, maxHeartRate, avgWheelRPM, maxWheelRPM, avgCrankRPM, maxCrankRPM, userHash, dailymileEntryID, notes, useIndoors, useSteps, useStepDistance, strideLength, steps, grossSteps, avgStepsPM, maxStepsPM, avgPower, maxPower, thresholdPower, adjustedPower, avgPowerBalance, powerOutput, powerIntensity, powerScore, peakPower20Sec, peakPower1Min, peakPower5Min, peakPower10Min, peakPower20Min, peakPower1Hr, bikeID, shoesID, facebookActionID, facebookActionType, facebookObjectID, locality, weather, temp, minTemp, avgTemp, maxTemp, weatherSummary, pathname, healthSaved, heartRateFromHealth, runTimeBegin, runTimeEnd, uuid, runProperties) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        // routeID starts at 0 and activityID at the selected activity; the update that follows can
        // overwrite either.
        stmt.bindInt(0);
        stmt.bindInt(Activity2.getSelectedActivityId());
        stmt.bindUtcDate(TimePoint.now());
        stmt.bindTimeZoneId();
        stmt.bindDouble(0.0);
        stmt.bindDouble(0.0);
        stmt.bindDouble(0.0);
        stmt.bindDouble(0.0);
        stmt.bindDouble(0.0);
        stmt.bindDouble(0.0);
        stmt.bindDouble(0.0);
        stmt.bindDouble(0.0);
        stmt.bindDouble(0.0);
        stmt.bindDouble(0.0);
        stmt.bindInt(0);
        // Body values start empty here (weight and age 0, sex NotSet), unlike addRun, which copies
        // the app's settings.
        stmt.bindInt(Gender.NotSet.getCode());
        stmt.bindDouble(0.0);
        stmt.bindDouble(0.0);
        stmt.bindBoolean(false);
        stmt.bindInt(0);
        stmt.bindBoolean(false);
        stmt.bindDouble(0.0);
        stmt.bindDouble(-1.0);
        stmt.bindInt(0);
        stmt.bindBoolean(false);
        stmt.bindBoolean(false);
        stmt.bindString("");
        stmt.bindBoolean(currentActivity.isStopDetectionEnabled());
        stmt.bindBoolean(AppUtils.caloriesUseElevation);
        stmt.bindString("");
        stmt.bindBoolean(false);
        stmt.bindBoolean(false);
        stmt.bindBoolean(false);
        stmt.bindBoolean(false);
        stmt.bindBoolean(false);
        stmt.bindBoolean(false);
        stmt.bindInt(AutoAdjustChoice.No.getValue());
        stmt.bindDouble(0.0);
        stmt.bindInt(0);
        stmt.bindInt(0);
        stmt.bindInt(0);
        stmt.bindInt(0);
        stmt.bindInt(0);
        stmt.bindInt(0);
        stmt.bindString("");
        stmt.bindString("");
        stmt.bindString("");
        stmt.bindBoolean(currentActivity.getUseIndoors());
        stmt.bindBoolean(currentActivity.isUseStepsEnabled());
        stmt.bindBoolean(currentActivity.isUseStepDistanceEnabled());
        stmt.bindDouble(StepCounter.getConfiguredAverageSpeed());
        stmt.bindInt(0);
        stmt.bindInt(0);
        stmt.bindInt(0);
        stmt.bindInt(0);
        stmt.bindInt(0);
        stmt.bindInt(0);
        stmt.bindInt(AppUtils.defaultThresholdPower);
        stmt.bindInt(0);
        stmt.bindInt(-1);
        stmt.bindDouble(-1.0);
        stmt.bindDouble(0.0);
        stmt.bindInt(0);
        stmt.bindInt(0);
        stmt.bindInt(0);
        stmt.bindInt(0);
        stmt.bindInt(0);
        stmt.bindInt(0);
        stmt.bindInt(0);
        stmt.bindInt(0);
        stmt.bindInt(0);
        stmt.bindString("");
        stmt.bindString("");
        stmt.bindString("");
        stmt.bindString("");
        stmt.bindString("");
        stmt.bindDouble(-200.0);
        stmt.bindDouble(-200.0);
        stmt.bindDouble(-200.0);
        stmt.bindDouble(-200.0);
        stmt.bindString("");
        stmt.bindString("");
        stmt.bindBoolean(false);
        stmt.bindBoolean(false);
        stmt.bindDouble(-1.0);
        stmt.bindDouble(-1.0);
        stmt.bindString("");
        stmt.bindJsonObject(buildRunProperties());
        stmt.step();
        stmt.resetAndDeactivate();
        // runId is set from the inserted row before deleteRunData, the notification and
        // writeFieldUpdates use it.
        deleteRunData(runId = SqlStatement.getLastInsertRowId(), "");
        NotificationCenter.post("RunAddRunNotification", runId);
        AppLog.debug("Run createWithRunFieldUpdateSet", "runID=%d", runId);
        // update binds the fields in the set into the statement the RunUpdate supplies, with
        // this run's id bound last.
        writeFieldUpdates(runId, update);
        NotificationCenter.post("RunAddRunNotification", runId);
        SqlStatement.endNestedTransaction();
        return runId;
    }

    double getMaxSpeed() {
        return maxSpeed;
    }

    void setStopDetection(boolean stopDetection) {
        this.stopDetection = stopDetection;
    }

    int getMaxStepsPerMinute() {
        return maxStepsPerMinute;
    }

    double getMaxTemperature() {
        return maxTemperature;
    }

    void setUseIndoors(boolean useIndoors) {
        this.useIndoors = useIndoors;
    }

    int getMaxWheelRpm() {
        return maxWheelRpm;
    }

    double getMinPace() {
        return minPace;
    }

    void setActivityId(int activityId) {
        this.activityId = activityId;
    }

    void setUseStepDistance(boolean useStepDistance) {
        this.useStepDistance = useStepDistance;
    }

    double getMinTemperature() {
        return minTemperature;
    }

    void setUseSteps(boolean useSteps) {
        this.useSteps = useSteps;
    }

    String getPathnameValue() {
        return pathname;
    }

    void setAdjustedPower(int adjustedPower) {
        this.adjustedPower = adjustedPower;
    }

    int getPeakPower10Min() {
        return peakPower10Min;
    }

    void setAge(int age) {
        this.age = age;
    }

    void setVo2Max(double vo2Max) {
        this.vo2Max = vo2Max;
    }

    double getDescentValue() {
        return descent;
    }

    int getPeakPower1Hr() {
        return peakPower1Hr;
    }

    void setAvgCrankRpm(int avgCrankRpm) {
        this.avgCrankRpm = avgCrankRpm;
    }

    double getDistance() {
        return distance;
    }

    int getPeakPower1Min() {
        return peakPower1Min;
    }

    void setAvgHeartRate(int avgHeartRate) {
        this.avgHeartRate = avgHeartRate;
    }

    void setWeight(double weight) {
        this.weight = weight;
    }

    int getPeakPower20Min() {
        return peakPower20Min;
    }

    void setAvgPower(int avgPower) {
        this.avgPower = avgPower;
    }

    void setWheelSize(double wheelSize) {
        this.wheelSize = wheelSize;
    }

    /**
     * Null unless load ran with EndTime in the field set.
     */
    TimePoint getEndTime() {
        return endTime;
    }

    int getPeakPower20Sec() {
        return peakPower20Sec;
    }

    void setAvgPowerBalance(int avgPowerBalance) {
        this.avgPowerBalance = avgPowerBalance;
    }

    int getShoesId() {
        return shoesId;
    }

    int getPeakPower5Min() {
        return peakPower5Min;
    }

    TimePoint getStartTime() {
        return startTime;
    }

    double getPowerIntensity() {
        return powerIntensity;
    }

    void setAvgWheelRpm(int avgWheelRpm) {
        this.avgWheelRpm = avgWheelRpm;
    }

    TimeZone getStartTimeZone() {
        return startTimeZone;
    }

    double getPowerOutput() {
        return powerOutput;
    }

    void setBikeId(int bikeId) {
        this.bikeId = bikeId;
    }

    double getStrideLength() {
        return strideLength;
    }

    int getPowerScore() {
        return powerScore;
    }

    int getSteps() {
        return steps;
    }

    /**
     * 0.0 unless load ran with PowerVariability, which also reads AdjustedPower and AvgPower.
     */
    double getPowerVariability() {
        return powerVariability;
    }

    void setCalories(double calories) {
        this.calories = calories;
    }

    double getStoppedTime() {
        return stoppedTime;
    }

    void setCaloriesUseElevation(boolean caloriesUseElevation) {
        this.caloriesUseElevation = caloriesUseElevation;
    }

    int getThresholdPower() {
        return thresholdPower;
    }

    /**
     * Null when load did not ask for RouteID or the stored route id names no route.
     */
    Route getRoute() {
        return route;
    }

    void setCompetitorId(int competitorId) {
        this.competitorId = competitorId;
    }

    /**
     * Binds this instance's value for each field in the update's set into the statement the update
     * supplies, in the same column order load reads, then binds runID last and runs it. When the
     * route changes to an existing route, routes whose official run is this run re-select theirs
     * after the write.
     */
    void writeFieldUpdates(int runID, RunUpdate fieldUpdate) {
        this.runId = runID;
        OptionSet fields = fieldUpdate.getProperties();
        SqlStatement stmt = fieldUpdate.getQuery();
        boolean hasRouteId = fields.contains(RunField.RouteID);
        ArrayList<Integer> routesNeedingOfficialCheck = null;
        if (hasRouteId) {
            int currentRouteId = getRouteIdForRun(runID);
            int newRouteId = this.routeId;
            // The comparison uses the route stored before the write. A new route id with no route
            // behind it skips the official-run check.
            if (newRouteId != currentRouteId && Route.getById(newRouteId) != null) {
                routesNeedingOfficialCheck = new ArrayList<>();
                for (Route route : Route.getAll()) {
                    if (route.getOfficialRunId() == runID) {
                        routesNeedingOfficialCheck.add(Integer.valueOf(route.getRouteId()));
                    }
                }
            }
            // Bound whenever RouteID is in the set, even when the route is unchanged.
            stmt.bindInt(this.routeId);
        }
        if (fields.contains(RunField.ActivityID)) {
            stmt.bindInt(activityId);
        }
        if (fields.contains(RunField.StartTime)) {
            stmt.bindUtcDate(startTime);
        }
        if (fields.contains(RunField.StartTimeZone)) {
            // startTimeZone is dereferenced, so it must be non-null whenever StartTimeZone is in
            // the set; the same holds for sex with Sex.
            stmt.bindString(startTimeZone.getID());
        }
        if (fields.contains(RunField.RunTime)) {
            stmt.bindDouble(runTime);
        }
        if (fields.contains(RunField.StoppedTime)) {
            stmt.bindDouble(stoppedTime);
        }
        if (fields.contains(RunField.BadGPSTime)) {
            stmt.bindDouble(badGpsTime);
        }
        if (fields.contains(RunField.Distance)) {
            stmt.bindDouble(distance);
        }
        if (fields.contains(RunField.Ascent)) {
            stmt.bindDouble(ascent);
        }
        if (fields.contains(RunField.Descent)) {
            stmt.bindDouble(descent);
        }
        if (fields.contains(RunField.Calories)) {
            stmt.bindDouble(calories);
        }
        if (fields.contains(RunField.MaxSpeed)) {
            stmt.bindDouble(maxSpeed);
        }
        if (fields.contains(RunField.MinPace)) {
            stmt.bindDouble(minPace);
        }
        if (fields.contains(RunField.AvgHeartRate)) {
            stmt.bindInt(avgHeartRate);
        }
        if (fields.contains(RunField.MaxHeartRate)) {
            stmt.bindInt(maxHeartRate);
        }
        if (fields.contains(RunField.AvgWheelRPM)) {
            stmt.bindInt(avgWheelRpm);
        }
        if (fields.contains(RunField.MaxWheelRPM)) {
            stmt.bindInt(maxWheelRpm);
        }
        if (fields.contains(RunField.AvgCrankRPM)) {
            stmt.bindInt(avgCrankRpm);
        }
        if (fields.contains(RunField.MaxCrankRPM)) {
            stmt.bindInt(maxCrankRpm);
        }
        if (fields.contains(RunField.Weight)) {
            stmt.bindDouble(weight);
        }
        if (fields.contains(RunField.Age)) {
            stmt.bindInt(age);
        }
        if (fields.contains(RunField.Sex)) {
            stmt.bindInt(sex.getCode());
        }
        if (fields.contains(RunField.VO2Max)) {
            stmt.bindDouble(vo2Max);
        }
        if (fields.contains(RunField.WheelSize)) {
            stmt.bindDouble(wheelSize);
        }
        if (fields.contains(RunField.RunEditFlags)) {
            stmt.bindInt(runEditFlags);
        }
        if (fields.contains(RunField.DontLoadRunData)) {
            stmt.bindBoolean(dontLoadRunData);
        }
        if (fields.contains(RunField.BatteryUsage)) {
            stmt.bindDouble(batteryUsage);
        }
        if (fields.contains(RunField.BatteryLevel)) {
            stmt.bindDouble(batteryLevel);
        }
        if (fields.contains(RunField.CompetitorID)) {
            stmt.bindInt(competitorId);
        }
        if (fields.contains(RunField.PathOnly)) {
            stmt.bindBoolean(pathOnly);
        }
        if (fields.contains(RunField.Import)) {
            stmt.bindBoolean(imported);
        }
        if (fields.contains(RunField.ImportDict)) {
            // ImportDict in the set binds an empty string; updateImportDict is what writes real
            // content.
            stmt.bindString("");
        }
        if (fields.contains(RunField.StopDetection)) {
            stmt.bindBoolean(stopDetection);
        }
        if (fields.contains(RunField.CalendarEventID)) {
            stmt.bindString(calendarEventId);
        }
        if (fields.contains(RunField.CoordinateHasSpeed)) {
            stmt.bindBoolean(coordinateHasSpeed);
        }
        if (fields.contains(RunField.AltitudeHasDistanceDelta)) {
            stmt.bindBoolean(altitudeHasDistanceDelta);
        }
        if (fields.contains(RunField.AltitudeHasClimbSpeed)) {
            stmt.bindBoolean(altitudeHasClimbSpeed);
        }
        if (fields.contains(RunField.AltitudeHasLongAltitude)) {
            stmt.bindBoolean(altitudeHasLongAltitude);
        }
        if (fields.contains(RunField.AltitudeHasGrade)) {
            stmt.bindBoolean(altitudeHasGrade);
        }
        if (fields.contains(RunField.AltitudeFromAltimeter)) {
            stmt.bindBoolean(altitudeFromAltimeter);
        }
        if (fields.contains(RunField.AltitudeAdjust)) {
            stmt.bindInt(altitudeAdjust.getValue());
        }
        if (fields.contains(RunField.AltitudeAdjustment)) {
            stmt.bindDouble(altitudeAdjustment);
        }
        if (fields.contains(RunField.UserHash)) {
            stmt.bindString(userHash);
        }
        if (fields.contains(RunField.DailymileEntryID)) {
            stmt.bindString(dailymileEntryId);
        }
        if (fields.contains(RunField.Notes)) {
            stmt.bindString(notes);
        }
        if (fields.contains(RunField.CaloriesUseElevation)) {
            stmt.bindBoolean(caloriesUseElevation);
        }
        if (fields.contains(RunField.UseIndoors)) {
            stmt.bindBoolean(useIndoors);
        }
        if (fields.contains(RunField.UseSteps)) {
            stmt.bindBoolean(useSteps);
        }
        if (fields.contains(RunField.UseStepDistance)) {
            stmt.bindBoolean(useStepDistance);
        }
        if (fields.contains(RunField.StepLength)) {
            stmt.bindDouble(strideLength);
        }
        if (fields.contains(RunField.Steps)) {
            stmt.bindInt(steps);
        }
        if (fields.contains(RunField.GrossSteps)) {
            stmt.bindInt(grossSteps);
        }
        if (fields.contains(RunField.MaxStepsPM)) {
            stmt.bindInt(maxStepsPerMinute);
        }
        if (fields.contains(RunField.AvgPower)) {
            stmt.bindInt(avgPower);
        }
        if (fields.contains(RunField.MaxPower)) {
            stmt.bindInt(maxPower);
        }
        if (fields.contains(RunField.ThresholdPower)) {
            stmt.bindInt(thresholdPower);
        }
        if (fields.contains(RunField.AdjustedPower)) {
            stmt.bindInt(adjustedPower);
        }
        if (fields.contains(RunField.AvgPowerBalance)) {
            stmt.bindInt(avgPowerBalance);
        }
        if (fields.contains(RunField.PowerOutput)) {
            stmt.bindDouble(powerOutput);
        }
        if (fields.contains(RunField.PowerIntensity)) {
            stmt.bindDouble(powerIntensity);
        }
        if (fields.contains(RunField.PowerScore)) {
            stmt.bindInt(powerScore);
        }
        if (fields.contains(RunField.PeakPower20Sec)) {
            stmt.bindInt(peakPower20Sec);
        }
        if (fields.contains(RunField.PeakPower1Min)) {
            stmt.bindInt(peakPower1Min);
        }
        if (fields.contains(RunField.PeakPower5Min)) {
            stmt.bindInt(peakPower5Min);
        }
        if (fields.contains(RunField.PeakPower10Min)) {
            stmt.bindInt(peakPower10Min);
        }
        if (fields.contains(RunField.PeakPower20Min)) {
            stmt.bindInt(peakPower20Min);
        }
        if (fields.contains(RunField.PeakPower1Hr)) {
            stmt.bindInt(peakPower1Hr);
        }
        if (fields.contains(RunField.BikeID)) {
            stmt.bindInt(bikeId);
        }
        if (fields.contains(RunField.ShoesID)) {
            stmt.bindInt(shoesId);
        }
        if (fields.contains(RunField.FacebookActionID)) {
            stmt.bindString(facebookActionId);
        }
        if (fields.contains(RunField.FacebookActionType)) {
            stmt.bindString(facebookActionType);
        }
        if (fields.contains(RunField.FacebookObjectID)) {
            stmt.bindString(facebookObjectId);
        }
        if (fields.contains(RunField.Locality)) {
            stmt.bindString(locality);
        }
        if (fields.contains(RunField.MinTemperature)) {
            stmt.bindDouble(minTemperature);
        }
        if (fields.contains(RunField.AvgTemperature)) {
            stmt.bindDouble(avgTemperature);
        }
        if (fields.contains(RunField.MaxTemperature)) {
            stmt.bindDouble(maxTemperature);
        }
        if (fields.contains(RunField.Pathname)) {
            stmt.bindString(pathname);
        }
        if (fields.contains(RunField.HealthSaved)) {
            stmt.bindBoolean(healthSaved);
        }
        if (fields.contains(RunField.HeartRateFromHealth)) {
            stmt.bindBoolean(heartRateFromHealth);
        }
        if (fields.contains(RunField.RunTimeBegin)) {
            stmt.bindDouble(runTimeBegin);
        }
        if (fields.contains(RunField.RunTimeEnd)) {
            stmt.bindDouble(runTimeEnd);
        }
        if (fields.contains(RunField.Uuid)) {
            stmt.bindString(uuid);
        }
        if (fields.contains(RunField.RunProperties)) {
            stmt.bindJsonObject(runProperties);
        }
        // runID is bound last, so the statement's WHERE placeholder must come after all the field
        // placeholders.
        stmt.bindInt(runID);
        stmt.step();
        stmt.resetAndDeactivate();
        // Re-selection runs after the write, once the row carries the new route id.
        if (AppUtils.isNotEmpty(routesNeedingOfficialCheck)) {
            for (Integer route : routesNeedingOfficialCheck) {
                Route.autoSelectOfficialRun(route);
            }
        }
    }

    Activity2 getRunActivity() {
        return activity;
    }

    int getRouteId() {
        return routeId;
    }

    int getActivityId() {
        return activityId;
    }

    void setImported(boolean imported) {
        this.imported = imported;
    }

    void setLocality(String locality) {
        this.locality = locality;
    }

    void setMaxCrankRpm(int maxCrankRpm) {
        this.maxCrankRpm = maxCrankRpm;
    }

    void setMaxHeartRate(int maxHeartRate) {
        this.maxHeartRate = maxHeartRate;
    }

    void setMaxPower(int maxPower) {
        this.maxPower = maxPower;
    }

    int getAdjustedPower() {
        return adjustedPower;
    }

    AutoAdjustChoice getAltitudeAdjust() {
        return altitudeAdjust;
    }

    boolean isAltitudeFromAltimeter() {
        return altitudeFromAltimeter;
    }

    void setMaxStepsPerMinute(int maxStepsPerMinute) {
        this.maxStepsPerMinute = maxStepsPerMinute;
    }

    double getAscent() {
        return ascent;
    }

    void setMaxWheelRpm(int maxWheelRpm) {
        this.maxWheelRpm = maxWheelRpm;
    }

    /**
     * 0.0 unless load ran with AveragePace, which also reads RunTime and Distance.
     */
    double getAveragePace() {
        return averagePace;
    }

    /**
     * 0.0 unless load ran with AverageSpeed, which also reads RunTime and Distance.
     */
    double getAverageSpeed() {
        return averageSpeed;
    }

    void setPathOnly(boolean pathOnly) {
        this.pathOnly = pathOnly;
    }

    boolean isUseIndoors() {
        return useIndoors;
    }

    int getAvgCrankRpm() {
        return avgCrankRpm;
    }

    boolean isUseStepDistance() {
        return useStepDistance;
    }

    int getAvgHeartRate() {
        return avgHeartRate;
    }

    void setPathname(String pathname) {
        this.pathname = pathname;
    }

    boolean isUseSteps() {
        return useSteps;
    }

    int getAvgPower() {
        return avgPower;
    }

    double getWheelSize() {
        return wheelSize;
    }

    int getAvgPowerBalance() {
        return avgPowerBalance;
    }

    void setPeakPower10Min(int peakPower10Min) {
        this.peakPower10Min = peakPower10Min;
    }

    /**
     * 0 unless load ran with AvgStepsPM, which also reads RunTime and Steps.
     */
    int getAvgStepsPerMinute() {
        return avgStepsPerMinute;
    }

    void setPeakPower1Hr(int peakPower1Hr) {
        this.peakPower1Hr = peakPower1Hr;
    }

    double getAvgTemperature() {
        return avgTemperature;
    }

    void setPeakPower1Min(int peakPower1Min) {
        this.peakPower1Min = peakPower1Min;
    }

    int getAvgWheelRpm() {
        return avgWheelRpm;
    }

    void setPeakPower20Min(int peakPower20Min) {
        this.peakPower20Min = peakPower20Min;
    }

    double getBatteryLevel() {
        return batteryLevel;
    }

    void setPeakPower20Sec(int peakPower20Sec) {
        this.peakPower20Sec = peakPower20Sec;
    }

    double getBatteryUsage() {
        return batteryUsage;
    }

    void setPeakPower5Min(int peakPower5Min) {
        this.peakPower5Min = peakPower5Min;
    }

    int getBikeId() {
        return bikeId;
    }

    void setPowerIntensity(double powerIntensity) {
        this.powerIntensity = powerIntensity;
    }

    void setPowerOutput(double powerOutput) {
        this.powerOutput = powerOutput;
    }

    static void updateHealthFlags(int runID, boolean healthSaved, boolean heartRateFromHealth) {}

    /**
     * Only ids above zero are valid, so 0 and -1 (the default runId and the no-run result of
     * several lookups) are rejected; most reads here answer such ids without touching the
     * database.
     */
    static boolean isValidRunId(int runID) {
        return runID > 0;
    }

    /**
     * Latitude, longitude and altitude as returned by getMapCenter.
     */
    static final class GeoPoint {
        private final double latitude;
        private final double longitude;
        private final double altitude;

        GeoPoint(double latitude, double longitude, double altitude) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.altitude = altitude;
        }

        double getAltitude() {
            return altitude;
        }

        double getLatitudeOrAltitude() {
            return getAltitude();
        }

        double getLatitude() {
            return latitude;
        }

        double getLongitude() {
            return longitude;
        }
    }

    /**
     * Immutable body and bike settings built by getUserProfile from the run's cache entry or the
     * app settings.
     */
    static final class UserProfile {
        private final double weight;
        private final int age;
        private final Gender sex;
        private final double vo2Max;
        private final double wheelSize;

        UserProfile(double weight, int age, Gender sex, double vo2Max, double wheelSize) {
            this.weight = weight;
            this.age = age;
            this.sex = sex;
            this.vo2Max = vo2Max;
            this.wheelSize = wheelSize;
        }

        int getAge() {
            return age;
        }

        Gender getSex() {
            return sex;
        }

        double getVo2Max() {
            return vo2Max;
        }

        double getWeight() {
            return weight;
        }

        double getWheelSize() {
            return wheelSize;
        }
    }

    /**
     * Pair built by computeRunTimes: distance holds elapsed minus stopped time, and offset holds
     * the stopped time.
     */
    static final class DistanceSummary {
        private final double distance;
        private final double offset;

        DistanceSummary(double distance, double offset) {
            this.distance = distance;
            this.offset = offset;
        }

        double getDistance() {
            return distance;
        }

        double getOffset() {
            return offset;
        }
    }

    /**
     * Fastest speed and pace from getFastestSpeedAndPace; both are -1.0 when the run could not be
     * loaded.
     */
    static final class SpeedPace {
        private final double speed;
        private final double pace;

        SpeedPace(double speed, double pace) {
            this.speed = speed;
            this.pace = pace;
        }

        double getSpeed() {
            return speed;
        }

        double getPace() {
            return pace;
        }
    }

    /**
     * Snapshot of cached run totals, filled only by getRunInfo; runs missing from RunCache give
     * null instead of an instance.
     */
    static final class RunInfo {
        private int routeId;
        private int activityId;
        private TimePoint startTime;
        private TimeZone startTimeZone;
        private double runTime;
        private double stoppedTime;
        private double distance;
        private double ascent;
        private double descent;
        private double calories;
        private double weight;

        int getActivityId() {
            return activityId;
        }

        double getAscent() {
            return ascent;
        }

        double getCalories() {
            return calories;
        }

        double getDescent() {
            return descent;
        }

        double getDistance() {
            return distance;
        }

        int getRouteId() {
            return routeId;
        }

        double getRunTime() {
            return runTime;
        }

        TimePoint getStartTime() {
            return startTime;
        }

        TimeZone getStartTimeZone() {
            return startTimeZone;
        }

        double getStoppedTime() {
            return stoppedTime;
        }

        double getWeight() {
            return weight;
        }
    }

    /**
     * One export request: the run id, the lap mark used by the KML export, the minimum interval,
     * and the throttle tag under which a successful export time is stored.
     */
    private static final class ExportTask {
        final int runId;
        final LapEvent mark;
        final double minInterval;
        final String tag;

        ExportTask(int runID, LapEvent mark, double minInterval, String tag) {
            this.runId = runID;
            this.mark = mark;
            this.minInterval = minInterval;
            this.tag = tag;
        }

        String getTag() {
            return tag;
        }

        int getRunId() {
            return runId;
        }
    }
}
