/*
 * Loads a run's stored altitude rows into a reusable array of ElevationSample slots, appends the
 * live fix of a running run when there is one, and derives per-sample totals, speeds and grades.
 * Every load runs loadModels, loadSamples, computeDerived and then clearModels, in that order. The
 * derivation reads the helper models that loadModels set up, and clearModels ends by recomputing
 * the min/max ranges through setCutoff. refresh reloads only the tail, starting two slots before
 * the old end, and grows the array with spare room when it needs to. Instances are shared through
 * a static cache, which initialize creates and the static lookups use.
 */
package com.lanteza.meter;

import java.util.Arrays;

final class RunAltitude extends RunBase
{
    /**
     * Shared by all instances. It stays null until initialize runs, so findByRunId returns null
     * before that and after releaseCache.
     */
    private static ItemCache cache;

    private ElevationProfile pauseDetector;
    private AltitudeSeries6 altitudeCorrection;
    /**
     * pointCount is the number of slots up to the cutoff, capacity is the number of filled slots
     * and points.length is the number of allocated slots, so pointCount <= capacity <=
     * points.length.
     */
    private int pointCount;
    private int capacity;
    private ElevationSample[] points;
    private boolean hasDistanceDelta;
    private boolean hasClimbSpeed;
    private boolean hasLongAltitude;
    private boolean hasGrade;
    private boolean fromAltimeter;
    private AutoAdjustChoice adjustmentMode;
    private double adjustment;
    private double minAltitude;
    private double maxAltitude;
    private double minDistance;
    private double maxDistance;
    /**
     * Holds the range of the samples' descent field.
     */
    private double minClimb;
    private double maxClimb;
    private double minGrade;
    private double maxGrade;
    /**
     * Holds the range of the samples' longAltitude field.
     */
    private double minAdjAltitude;
    private double maxAdjAltitude;
    /**
     * A negative cutoff turns truncation off; otherwise updateRanges stops at the first sample
     * whose adjustedAltitude exceeds it.
     */
    private double cutoffTime;
    /**
     * Set when the last filled slot holds the unsaved live fix instead of a stored row.
     */
    private boolean hasLiveRun;
    private MeasureSeries series;
    private RunDataSeries altitudeFilter;
    private ChartSeriesBase sampleSeries;
    private ValueSource elevationModel;

    private RunAltitude(int runId)
    {
        super(runId);

        int totalPoints = countPoints(runId);

        TrackPoint liveLastFix = null;

        // Only the active run, and only while it is in the Running state, can add a live fix.
        boolean hasLiveUnsavedDataPoint =
                (isActiveRun(runId) && RunModel.getRunState() == RunState.Running);

        if (hasLiveUnsavedDataPoint)
        {
            liveLastFix = RunModel.getLocationSession();

            // the current fix of a running run is not stored yet and gets one extra slot
            if (AppUtils.isValidPoint(liveLastFix))
                totalPoints += 1;
            else
                liveLastFix = null;
        }

        if (totalPoints > 0)
        {
            pointCount = totalPoints;
            capacity = totalPoints;

            // If allocating the slots fails, the instance keeps no points, and create then returns
            // null.
            try
            {
                points = new ElevationSample[totalPoints];
                for (int i = 0; i < totalPoints; i++)
                    points[i] = new ElevationSample();

            }
            catch (Exception ex)
            {
                pointCount = 0;
                capacity = 0;
                points = null;
            }

            if (points != null)
            {
                SqlStatement flagsQuery =
                SqlStatement.getCached("SELECT altitudeHasDistanceDelta, altitudeHasClimbSpeed, altitudeHasLongAltitude, altitudeHasGrade, altitudeFromAltimeter, altitudeAdjust, altitudeAdjustment, runTimeEnd FROM run WHERE runID=?");
                flagsQuery.bindInt(runId);
                flagsQuery.step();
                // The getters take no column index and are called in the SELECT's column order, so
                // the two must change together.
                hasDistanceDelta = flagsQuery.getBoolean();
                hasClimbSpeed = flagsQuery.getBoolean();
                hasLongAltitude = flagsQuery.getBoolean();
                hasGrade = flagsQuery.getBoolean();
                fromAltimeter = flagsQuery.getBoolean();
                adjustmentMode = AutoAdjustChoice.fromValue(flagsQuery.getInt());
                adjustment = flagsQuery.getDouble();
                double runCutoffTime = flagsQuery.getDouble();
                flagsQuery.resetAndDeactivate();

                loadModels(0);
                loadSamples(0, liveLastFix);
                computeDerived(0);
                clearModels();

                // A valid stored run end time replaces the -1 cutoff left by clearModels and
                // truncates pointCount and the ranges to the samples up to that time.
                if (AppUtils.isValidValue(runCutoffTime))
                    setCutoff(runCutoffTime);

            }
        }
    }

    static void evict(int runId)
    {
        cache.remove(runId);
    }

    private int countPoints(int runId)
    {
        int result = 0;

        // A run flagged not to load data counts as empty, so create returns null for it unless a
        // live fix adds a slot.
        if (!RunStore.isDontLoadRunData(runId))
        {
            SqlStatement countQuery = SqlStatement.getCached("SELECT COUNT(*) FROM altitude WHERE runID=?");
            countQuery.bindInt(runId);
            countQuery.step();
            result = countQuery.getInt();
            countQuery.resetAndDeactivate();
        }

        return result;
    }

    static RunAltitude findByRunId(int runId)
    {
        return (cache != null) ? (RunAltitude)cache.acquire(runId) : null;
    }

    /**
     * Scans slots from the start and stops at capacity or at the first sample past a non-negative
     * cutoff. Over the scanned samples it records min/max of altitude, distance, descent,
     * longAltitude and grade. The first valid value seeds both bounds. A field with no valid value
     * keeps its earlier bounds, and grade is taken from every scanned sample without a validity
     * check. Example: capacity 5, cutoff 30 and adjustedAltitude values 0, 10, 20, 40, 50 stop the
     * scan at index 3, so pointCount becomes 3.
     */
    private void updateRanges()
    {
        boolean hasMinMax = false;
        boolean hasMinMaxDistance = false;
        boolean hasMinMaxClimb = false;
        boolean hasMinMaxAdjAltitude = false;
        boolean hasMinMaxGrade = false;

        int i = 0;
        while (i < capacity)
        {
            // Breaking here means a later sample under the cutoff is never scanned, so the cutoff
            // keeps only a leading stretch of samples.
            if (!(cutoffTime >= 0.0 && points[i].adjustedAltitude > cutoffTime))
            {
                ElevationSample pt = points[i];
                if (AppUtils.isValidValue(pt.altitude))
                {
                    if (hasMinMax)
                    {
                        // An else-if is enough because the first valid value set both bounds to
                        // the same number.
                        if (pt.altitude < minAltitude)
                            minAltitude = pt.altitude;

                        else if (pt.altitude > maxAltitude)
                            maxAltitude = pt.altitude;

                    }
                    else
                    {
                        minAltitude = pt.altitude;
                        maxAltitude = pt.altitude;
                        hasMinMax = true;
                    }
                }

                if (AppUtils.isValidDistance(pt.distance))
                {
                    if (hasMinMaxDistance)
                    {
                        if (pt.distance < minDistance)
                            minDistance = pt.distance;
                        else if (pt.distance > maxDistance)
                            maxDistance = pt.distance;

                    }
                    else
                    {
                        minDistance = pt.distance;
                        maxDistance = pt.distance;
                        hasMinMaxDistance = true;
                    }
                }

                if (AppUtils.isValidValue(pt.descent))
                {
                    if (hasMinMaxClimb)
                    {
                        if (pt.descent < minClimb)
                            minClimb = pt.descent;

                        else if (pt.descent > maxClimb)
                            maxClimb = pt.descent;

                    }
                    else
                    {
                        minClimb = pt.descent;
                        maxClimb = pt.descent;
                        hasMinMaxClimb = true;
                    }
                }

                if (AppUtils.isValidValue(pt.longAltitude))
                {
                    if (hasMinMaxAdjAltitude)
                    {
                        if (pt.longAltitude < minAdjAltitude)
                            minAdjAltitude = pt.longAltitude;

                        else if (pt.longAltitude > maxAdjAltitude)
                            maxAdjAltitude = pt.longAltitude;

                    }
                    else
                    {
                        minAdjAltitude = pt.longAltitude;
                        maxAdjAltitude = pt.longAltitude;
                        hasMinMaxAdjAltitude = true;
                    }
                }

                if (hasMinMaxGrade)
                {
                    if (pt.grade < minGrade)
                        minGrade = pt.grade;

                    else if (pt.grade > maxGrade)
                        maxGrade = pt.grade;

                }
                else
                {
                    minGrade = pt.grade;
                    maxGrade = pt.grade;
                    hasMinMaxGrade = true;
                }

                i += 1;
            }
            else
                break;

        }

        pointCount = Math.min(i, capacity);
    }

    static void initialize()
    {
        AppLog.logMessage("RunAltitude init");
        cache = new PowerBalanceItemSource();
    }

    static void clearCache()
    {
        if (cache != null)
            cache.clear();

    }

    static void releaseCache()
    {
        cache = null;
    }

    private void loadModels(int sequenceID)
    {
        altitudeFilter = RunDataSeries.create(runId);
        elevationModel = RunStore.dataList(runId);
        pauseDetector = ElevationProfile.create(runId);
        altitudeCorrection = AltitudeSeries6.create(runId);
    }

    /**
     * Fills the derived fields for slots from sequenceID up to capacity, each from its own raw
     * values and the slot before it. The slot before sequenceID must therefore already be derived.
     */
    private void computeDerived(int sequenceID)
    {
        int limit = capacity;
        for (int i = sequenceID; i < limit; i++)
        {
            ElevationSample s = getPoints()[i];
            ElevationSample p = null;

            if (i > 0)
                p = getPoints()[i - 1];

            // Without a correction model, adjustedAltitude is the raw time. With one, it is
            // countAtTime of that time clamped at zero, and the cutoff and later steps compare
            // this value rather than the raw time.
            if (altitudeCorrection == null)
                s.adjustedAltitude = s.time;
            else
            {
                double secs = altitudeCorrection.countAtTime(s.time);
                if (secs < 0.0)
                    secs = 0.0;

                s.adjustedAltitude = (float)secs;
            }

            // The first slot is never paused; any other slot is paused when pauseDetector reports
            // a stop between the previous time and this one.
            if (p != null)
            {
                if (pauseDetector != null)
                    s.isPaused = pauseDetector.hasStopBetween(p.time, s.time);
                else
                    s.isPaused = false;

            }
            else
                s.isPaused = false;

            // With stored deltas, cumulativeClimb is their running sum starting from 0 at slot 0,
            // so slot 0's own delta is not counted; deltas of 5, 3 and 4 give 0, 3 and 7.
            if (hasDistanceDelta)
            {
                if (p != null)
                    s.cumulativeClimb = p.cumulativeClimb + s.distanceDelta;
                else
                    s.cumulativeClimb = 0.0F;

            }
            else if (p != null)
            {
                if (s.isPaused)
                    s.cumulativeClimb = p.cumulativeClimb;
                else
                {
                    s.cumulativeClimb = (elevationModel != null)
                            ? (float)elevationModel.distanceOffsetAtCount(s.adjustedAltitude)
                            : p.cumulativeClimb;

                }
            }
            else
                s.cumulativeClimb = (elevationModel != null)
                        ? (float)elevationModel.distanceOffsetAtCount(s.adjustedAltitude)
                        : 0.0F;


            // The offset goes onto raw values that loadSamples has just read for this same range
            // of slots, so each value receives it once per load.
            if (adjustmentMode == AutoAdjustChoice.YesWithAdjustment)
            {
                if (AppUtils.isValidValue(s.altitude))
                    s.altitude = (float)(s.altitude + adjustment);

                if (AppUtils.isValidValue(s.longAltitude))
                    s.longAltitude = (float)(s.longAltitude + adjustment);

            }

            // Climb tracking uses longAltitude only when both the global preference and this run's
            // flag are set.
            double elevation = (AppUtils.preferLongAltitude && hasLongAltitude)
                    ? (float)s.longAltitude
                    : s.altitude;

            // distance and descent carry the running climb and descent totals, and
            // smoothedAltitude carries the last accepted reference. If the threshold were 3 with a
            // reference of 100, an elevation of 102 would change nothing, 104 would add 4 to
            // distance and move the reference to 104, and 96 would add 4 to descent instead.
            if (p != null)
            {
                s.distance = p.distance;
                s.descent = p.descent;
                s.smoothedAltitude = p.smoothedAltitude;

                // A pause keeps the totals and stores -11000 as the reference, the same value
                // loadSamples uses when no sensor long altitude exists.
                if (s.isPaused)
                    s.smoothedAltitude = -11000.0F;

                else if (AppUtils.isValidValue(elevation))
                {
                    // When the previous reference is not valid, this sample's elevation simply
                    // becomes the reference, and no climb or descent is added.
                    if (AppUtils.isValidValue(p.smoothedAltitude))
                    {
                        // only changes beyond the step threshold count as climb or descent
                        double delta = elevation - (double)p.smoothedAltitude;
                        if (delta >= AppUtils.minAltitudeMove)
                        {
                            s.distance = (float)(p.distance + delta);
                            s.descent = p.descent;
                            s.smoothedAltitude = (float)elevation;
                        }
                        else if (delta <= -AppUtils.minAltitudeMove)
                        {
                            s.distance = p.distance;
                            s.descent = (float)(p.descent - delta);
                            s.smoothedAltitude = (float)elevation;
                        }
                    }
                    else
                        s.smoothedAltitude = (float)elevation;

                }
            }
            else
            {
                s.distance = 0.0F;
                s.descent = 0.0F;
                s.smoothedAltitude = (float)elevation;
            }

            // climbSpeed is derived only when the run stored none. It is the altitude change
            // against the adjustedAltitude change through AppUtils.slope, and 0 for slot 0 and for
            // paused samples.
            if (!hasClimbSpeed)
            {
                if (p != null)
                {
                    if (s.isPaused)
                        s.climbSpeed = 0.0F;
                    else
                        s.climbSpeed = (float)AppUtils.slope(
                                s.altitude - p.altitude,
                                s.adjustedAltitude - p.adjustedAltitude);

                }
                else
                    s.climbSpeed = 0.0F;

            }

            if (!hasGrade)
            {
                if (p != null)
                {
                    if (s.isPaused)
                        s.grade = 0.0F;
                    else
                    {
                        double gv = AppUtils.slope(s.altitude - p.altitude,
                                s.cumulativeClimb - p.cumulativeClimb) * 100.0;

                        // The slope result is scaled by 100, so a result of 1.5 gives 150, which
                        // is above 100 and stored as 0; negative values are kept as they are.
                        if (gv > 100.0)
                            gv = 0.0;

                        s.grade = (float)gv;
                    }
                }
                else
                    s.grade = 0.0F;

            }
        }
    }

    /**
     * Ends each load by dropping the helper references and calling setCutoff(-1), which recomputes
     * pointCount and the ranges over every filled slot.
     */
    private void clearModels()
    {
        altitudeFilter = null;

        pauseDetector = null;
        altitudeCorrection = null;
        series = null;
        sampleSeries = null;

        setCutoff(-1.0);
    }

    /**
     * Reads the rows whose sequenceID is at or above the start, in ascending order, and writes the
     * k-th row into slot start+k. The getters follow the SELECT column order.
     */
    private void loadSamples(int sequenceID, TrackPoint liveDataPoint)
    {
        // A run flagged not to load data leaves its slots untouched, skips the live fix and keeps
        // the old hasLiveRun.
        if (RunStore.isDontLoadRunData(runId))
            return;

        SqlStatement query =
        SqlStatement.getCached("SELECT timeOffset, altitude, distanceDelta, climbSpeed, longAltitude, grade FROM altitude WHERE runID=? AND sequenceID >= ? ORDER BY sequenceID ASC");

        query.bindInt(runId);
        query.bindInt(sequenceID);

        while (query.step())
        {
            ElevationSample pt = getPoints()[sequenceID];
            pt.time = query.getFloat();
            pt.altitude = query.getFloat();
            pt.distanceDelta = query.getFloat();
            pt.climbSpeed = query.getFloat();
            pt.longAltitude = query.getFloat();
            pt.grade = query.getFloat();

            if (hasLongAltitude)
            {
                // For runs that record long altitude, a missing long value falls back to the plain
                // altitude.
                if (!AppUtils.isValidValue(pt.longAltitude) && AppUtils.isValidValue(pt.altitude))
                    pt.longAltitude = pt.altitude;
            }

            sequenceID += 1;
        }

        query.resetAndDeactivate();

        hasLiveRun = liveDataPoint != null;

        // The live fix goes into the slot right after the last stored row, with the run's elapsed
        // time and the fix altitude; missing sensor values default to -11000 for long altitude and
        // 0 for grade.
        if (liveDataPoint != null)
        {
            double time = RunModel.getRunElapsed();
            double alt = liveDataPoint.getAltitude();

            Double sensorDist = RunModel.getSensorDistance();
            double distDelta = (sensorDist != null) ? sensorDist : 0.0;

            Double sensorAlt = RunModel.getSensorMetricG();
            double longAlt = (sensorAlt != null) ? sensorAlt : -11000.0;

            Double sensorGrade = RunModel.getSensorMetricF();
            double grade = (sensorGrade != null) ? sensorGrade : 0.0;

            // The write is skipped when the stored rows already fill the array.
            if (sequenceID < getPoints().length)
            {
                ElevationSample pt = getPoints()[sequenceID];
                pt.time = (float)time;
                pt.altitude = (float)alt;
                pt.distanceDelta = 0.0F;
                pt.climbSpeed = (float)distDelta;
                pt.longAltitude = (float)longAlt;
                pt.grade = (float)grade;

                if (hasLongAltitude)
                {
                    if (!AppUtils.isValidValue(pt.longAltitude) && AppUtils.isValidValue(pt.altitude))
                        pt.longAltitude = pt.altitude;

                }
            }
        }
    }

    static RunAltitude create(int runId)
    {
        RunAltitude result = new RunAltitude(runId);
        // pointCount is read after the cutoff is applied, so a run whose cutoff excludes every
        // sample also yields null, as do an empty run and a failed allocation.
        return (result.getPointCount() == 0) ? null : result;
    }

    double getMinDistance()
    {
        return minDistance;
    }

    double getMinClimb()
    {
        return minClimb;
    }

    double getMinGrade()
    {
        return minGrade;
    }

    double getMinAdjAltitude()
    {
        return minAdjAltitude;
    }

    /**
     * Counts filled slots, including those past the cutoff, so it can exceed getPointCount.
     */
    int getCapacity()
    {
        return capacity;
    }

    /**
     * Recomputes pointCount and the ranges at once; a negative value shows every filled slot.
     */
    void setCutoff(double runCutoffTime)
    {
        cutoffTime = runCutoffTime;
        updateRanges();
    }

    @Override
    boolean refresh()
    {
        int totalPoints = countPoints(runId);
        TrackPoint liveDataPoint = null;
        boolean result = true;
        boolean hasLiveUnsavedDataPoint =
                (isActiveRun(runId) && RunModel.getRunState() == RunState.Running);

        if (hasLiveUnsavedDataPoint)
        {
            liveDataPoint = RunModel.getLocationSession();
            if (AppUtils.isValidPoint(liveDataPoint))
                ++totalPoints;
            else
                liveDataPoint = null;
        }

        // Reloads when rows were added since the last load, and also for any running run, so the
        // live slot is rebuilt from the current fix even when the count has not changed.
        if (totalPoints > capacity || hasLiveUnsavedDataPoint)
        {
            if (totalPoints > points.length)
            {
                int currentCapacity = points.length;
                // Grows by 500 spare slots so later refreshes can reuse the array; 1000 slots with
                // 1001 needed become 1501, and each new slot gets a fresh ElevationSample.
                int newAlloc = totalPoints + 500;

                try
                {
                    points = Arrays.copyOf(points, newAlloc);

                    for (int i = currentCapacity; i < newAlloc; i++)
                        points[i] = new ElevationSample();

                    super.refresh();
                }
                catch (Exception ex)
                {
                    // On failure the instance is emptied and refresh returns false, and the reload
                    // below is skipped.
                    pointCount = 0;
                    capacity = 0;
                    points = null;
                    result = false;
                }
            }
            else super.refresh();

            if (points != null)
            {
                // reload the last two stored samples too, the live one may have been replaced
                int sequenceID = capacity - 2;

                // The clamp covers runs with fewer than two samples. computeDerived at this index
                // still reads the unchanged slot before it as its previous sample.
                if (sequenceID < 0)
                    sequenceID = 0;

                pointCount = totalPoints;
                capacity = totalPoints;

                loadModels(sequenceID);
                loadSamples(sequenceID, liveDataPoint);
                computeDerived(sequenceID);
                clearModels();
            }
        }
        else
        {
            // Nothing new to load, so only the base refresh runs.
            super.refresh();
        }

        return result;
    }

    AutoAdjustChoice getAdjustmentMode()
    {
        return adjustmentMode;
    }

    boolean hasLongAltitude()
    {
        return hasLongAltitude;
    }

    ElevationSample[] getPoints()
    {
        return points;
    }

    int getPointCount()
    {
        return pointCount;
    }

    ElevationSample lastPoint()
    {
        return (pointCount > 0) ? getPoints()[pointCount - 1] : null;
    }

    ElevationSample previousPoint()
    {
        // With a live fix loaded, this steps back one slot from the last counted sample; otherwise
        // it returns the same sample as lastPoint.
        if (hasLiveRun)
            return (pointCount > 1) ? getPoints()[pointCount - 2] : null;

        return (pointCount > 0) ? getPoints()[pointCount - 1] : null;
    }

    double getMaxAltitude()
    {
        return maxAltitude;
    }

    double getMaxDistance()
    {
        return maxDistance;
    }

    double getMaxClimb()
    {
        return maxClimb;
    }

    double getMaxGrade()
    {
        return maxGrade;
    }

    double getMaxAdjAltitude()
    {
        return maxAdjAltitude;
    }

    double getMinAltitude()
    {
        return minAltitude;
    }
}
