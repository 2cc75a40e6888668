/*
 * Loads a run's stepData rows into a reusable array of AltitudeSample objects and derives
 * cumulative steps, distance, speed and calories per sample. Construction and refresh share one
 * pipeline: loadModels, loadSamples, computeDerived, then clearModels. Its time-limit reset
 * rescans value ranges and sets count. Runs with a stride length derive distance from steps, and
 * other runs read it from a separate run data model. Static checks report whether a run has step,
 * stride or calorie data, memoizing each answer in the run's cache entry, and a static ItemCache
 * hands out instances by run ID.
 */
package com.lanteza.meter;

import java.util.Arrays;

final class StepRunData extends RunBase {

    /**
     * With no rows, or when the run is flagged not to load its data, this returns early with
     * samples null and count 0, which load turns into a null result.
     */
    private StepRunData(int runID) {
        super(runID);
        int count = countSteps(runID);
        if (count <= 0) {
            return;
        }
        this.capacity = count;
        this.count = count;
        try {
            // Every slot gets its own AltitudeSample, because later steps write into existing
            // objects. Any exception thrown while allocating leaves the instance empty, as if
            // there were no rows.
            samples = new AltitudeSample[count];
            for (int i = 0; i < count; ++i) {
                samples[i] = new AltitudeSample();
            }
        }
        catch (Exception e) {
            this.capacity = 0;
            this.count = 0;
            samples = null;
            return;
        }
        RunStore run = RunStore.loadRun(runID, OptionSet.ofAll(RunField.UseSteps, RunField.UseStepDistance, RunField.StepLength, RunField.RunTimeEnd, RunField.BitsEnd));
        if (run != null) {
            strideLength = run.getStrideLength();
        }
        // Stride mode needs a loaded run, steps enabled, step distance enabled and a positive
        // stride length. Otherwise distance comes from the run's data model.
        hasStrideLength = run == null || !run.isUseSteps() ? false : run.isUseStepDistance() && AppUtils.isPositive(run.getStrideLength());
        final int startIndex = 0;
        loadModels(startIndex);
        loadSamples(startIndex);
        computeDerived(startIndex);
        // clearModels also resets the time limit to -1, which rescans ranges over every loaded
        // sample and sets count to capacity.
        clearModels();
        if (run != null) {
            // A valid run end time then narrows count and the ranges to samples whose adjusted
            // time does not exceed it.
            double time = run.getRunTimeEndValue();
            if (AppUtils.isValidTime(time)) {
                setTimeLimit(time);
            }
        }
    }

    /* static */
    static StepRunData get(final int runID) {
        return (StepRunData)cache.acquire(runID);
    }

    /* static */
    static boolean hasCaloriesData(int runID) {
        final int rand = 1;
        final int randless = 0;
        if (!RunStore.isValidRunId(runID)) {
            return false;
        }
        RunCache.RunCacheEntry run = RunCache.getRun(runID);
        int data = run != null ? run.getTemperatureRank() : -1;
        if (data == -1) {
            boolean hasStride = hasStrideData(runID);
            RunStore.UserProfile profile = RunStore.getUserProfile(runID);
            Activity2 activity = RunStore.getActivity(runID);
            final double zero = 0.0;
            data = hasStride && profile.getWeight() > zero && activity.typeHasWarmUp() && hasStepsAbove(runID) ? rand : randless;
            if (run != null) {
                run.setTemperatureRank(data);
            }
        } else if (data == rand) {
            return true;
        }
        return data == rand;
    }

    /* static */
    static boolean hasStepsAbove(final int runID) {
        final int none = 0;
        final int false2 = 0;
        final int true2 = 1;
        final int hasany = true2;
        if (!RunStore.isValidRunId(runID)) {
            return false;
        }
        RunCache.RunCacheEntry run = RunCache.getRun(runID);
        int data = run != null ? run.getWeightRank() : -1;
        if (data == -1) {
            SqlStatement query = SqlStatement.getCached("SELECT COUNT(*) FROM stepData WHERE steps > ? AND runID=?");
            // With a cutoff of -1, a row with 0 steps still counts.
            final double cutoff = -1.0;
            query.bindDouble(cutoff);
            query.bindInt(runID);
            query.step();
            int count = query.getInt();
            query.resetAndDeactivate();
            data = count > none ? hasany : false2;
            if (run != null) {
                run.setWeightRank(data);
            }
        } else if (data == true2) {
            return true;
        }
        return data == true2;
    }

    /* static */
    static boolean hasStrideData(final int runID) {
        final int rand = 1;
        final int randless = 0;
        if (!RunStore.isValidRunId(runID)) {
            return false;
        }
        RunCache.RunCacheEntry run = RunCache.getRun(runID);
        int data = run != null ? run.getElevationRank() : -1;
        if (data == -1) {
            RunStore properties = RunStore.loadRun(runID, OptionSet.ofAll(RunField.UseSteps, RunField.UseStepDistance, RunField.StepLength, RunField.BitsEnd));
            data = properties != null && properties.isUseSteps() && properties.isUseStepDistance() && AppUtils.isPositive(properties.getStrideLength()) && hasStepsAbove(runID) ? rand : randless;
            if (run != null) {
                run.setElevationRank(data);
            }
        } else if (data == rand) {
            return true;
        }
        return data == rand;
    }

    /* static */
    static StepRunData load(int runID) {
        StepRunData run = new StepRunData(runID);
        // Returns null when no samples are kept: no rows, failed allocation, or a time limit that
        // excludes every sample.
        return run.getCount5() != 0 ? run : null;
    }

    /* static */
    static void invalidate(int runID) {
        cache.remove(runID);
    }

    /* static */
    static void initCache() {
        AppLog.logMessage("RunStepData init");
        // Must run before get or invalidate, which use the cache directly. clearCache sets the
        // cache back to null, so this is needed again afterwards, while flushCache only empties an
        // existing cache.
        cache = new StepDataCache();
    }

    /* static */
    static void flushCache() {
        if (cache != null) {
            cache.clear();
        }
    }

    /* static */
    static void clearCache() {
        cache = null;
    }

    private ActivityTypeInfo zoneModel;
    private AltitudeSample[] samples;
    private int count;
    private int capacity;
    private boolean hasStepsPMRange;
    private int minStepsPM;
    private int maxStepsPM;
    private boolean hasDistanceRange;
    private double minDistance;
    private double maxDistance;
    private double minDistanceScaled;
    private double maxDistanceScaled;
    private boolean hasPaceRange;
    private double minSpeed;
    private double maxSpeed;
    private double minSpeedScaled;
    private double maxSpeedScaled;
    private double strideLength;
    private boolean hasStrideLength;
    private ValueSource calorieModel;
    private ElevationProfile altitudeModel;
    private AltitudeSeries6 distanceModel;
    private double timeLimit;
    private double totalCalories;
    private double minRate;
    private double maxRate;
    private double startRate;

    /* static */
    private static ItemCache cache = null;

    /**
     * Returns 0 without querying when the run is flagged not to load data.
     */
    private int countSteps(int runID) {
        int count = 0;
        if (!RunStore.isDontLoadRunData(runID)) {
            final String statement = "SELECT COUNT(*) FROM stepData WHERE runID=?";
            SqlStatement query = SqlStatement.getCached(statement);
            query.bindInt(runID);
            query.step();
            count = query.getInt();
            query.resetAndDeactivate();
        }
        return count;
    }

    /**
     * Picks up step rows added since the last load. When nothing grew and the run is not actively
     * recording, it only refreshes the base and keeps the current samples. Otherwise it grows the
     * array if needed and reloads from two slots before the old capacity, so the last samples are
     * re-read and recomputed against their predecessor. Returns false only when growing failed,
     * which leaves the instance empty.
     */
    @Override
    boolean refresh() {
        int count = countSteps(runId);
        boolean active = isActiveRun(runId);
        boolean running = active && RunModel.getRunState() == RunState.Running;
        if (count <= capacity && !running) {
            super.refresh();
            return true;
        }
        // For example, with 100 slots and 130 rows, the array becomes 630 long, slots 100 to 629
        // get new objects, and loading restarts at index 98.
        final int buffer = 500;
        int start = samples.length;
        if (count > start) {
            int limit = count + buffer;
            try {
                samples = Arrays.copyOf(samples, limit);
                for (int i = start; i < limit; ++i) {
                    samples[i] = new AltitudeSample();
                }
                super.refresh();
            }
            catch (Exception e) {
                samples = null;
                capacity = 0;
                this.count = 0;
                return false;
            }
        }
        else {
            super.refresh();
        }
        if (samples != null) {
            final int add = 2;
            start = Math.max(capacity - add, 0);
            // capacity tracks loaded rows, not the array length, which can be larger after growth.
            capacity = count;
            this.count = count;
            loadModels(start);
            loadSamples(start);
            computeDerived(start);
            clearModels();
        }
        return true;
    }

    AltitudeSample[] getSamples() {
        return samples;
    }

    /**
     * Integrates calories over the samples, storing a running total in climbSpeed and a per-minute
     * rate in altitude on each sample, and caches the total and rate range in fields. Returns null
     * when hasCaloriesData says no, and 0.0 with fewer than two kept samples. Each step adds an
     * EnergyTables rate, for the distance value computeDerived set from stepsPM and stride length,
     * times the change in adjustedAltitude.
     */
    Double computeCalories() {
        if (!hasCaloriesData(runId)) {
            return null;
        }
        int count = getCount5();
        if (count < 2) {
            return 0.0;
        }
        RunStore.UserProfile profile = RunStore.getUserProfile(runId);
        double weight = profile.getWeight();
        Activity2 activity = RunStore.getActivity(runId);
        double scale = activity.getScale();
        final double mf = 999.99;
        // Values above 999.99 divided by the scale count as zero; with a scale of 2.0 the cutoff
        // is 499.995.
        double maxStride = 1.0 / AppUtils.valueOr(scale, 1.0) * mf;
        AltitudeSample sample = samples[0];
        // The first sample is the baseline, with zero calories and zero rate.
        sample.altitude = 0.0F;
        sample.climbSpeed = 0.0F;
        final int rateMeterStatsCount = 2;
        final double rateMeterStatsInterval = 60.0;
        final double rateMeterStatsRate = 0.0;
        String loc = "runStepDataCaloriesRateMeter";
        RateMeter calsePM = new RateMeter(rateMeterStatsInterval, rateMeterStatsRate, rateMeterStatsCount, loc);
        boolean hasRate = false;
        double minRate = 0.0;
        double maxRate = 0.0;
        double cals = 0.0;
        for (int index = 1; index < count; ++index) {
            AltitudeSample cur = samples[index];
            AltitudeSample prev = samples[index - 1];
            // Samples with a negative, zero or over-cutoff distance carry the previous total
            // forward unchanged.
            cur.climbSpeed = prev.climbSpeed;
            if (cur.distance >= 0.0F) {
                double distance = cur.distance;
                distance = distance > maxStride ? 0.0 : distance;
                if (distance > 0.0) {
                    // For example, adjusted times 10.0 then 12.0 give 2.0, so twice the returned
                    // rate is added.
                    double time = cur.adjustedAltitude - prev.adjustedAltitude;
                    double rate = EnergyTables.energyForDistance(distance, weight, activity.getActivityType(), 0.0);
                    cals += rate * time;
                    cur.climbSpeed = (float)cals;
                }
            }
            cur.altitude = prev.altitude;
            double deltatime = cur.adjustedAltitude - prev.adjustedAltitude;
            if (deltatime > 0.0) {
                // The meter gets the time step and the calories added in it. Its inverse rate
                // times 60 becomes the per-minute rate, and while it has none the previous rate
                // carries over.
                calsePM.add(deltatime, (double)(cur.climbSpeed - prev.climbSpeed));
                Double value = calsePM.getInverseRate();
                if (value != null) {
                    cur.altitude = (float)(value * 60.0);
                }
            }
            if (AppUtils.isValidValue(cur.altitude)) {
                if (hasRate) {
                    if (cur.altitude < minRate) {
                        minRate = cur.altitude;
                    }
                    else if (cur.altitude > maxRate) {
                        maxRate = cur.altitude;
                    }
                }
                else {
                    minRate = maxRate = cur.altitude;
                    hasRate = true;
                }
            }
        }
        final double caloriesStartRate = 0.0;
        startRate = caloriesStartRate;
        totalCalories = cals;
        this.minRate = minRate;
        this.maxRate = maxRate;
        return cals;
    }

    int getCapacity() {
        return this.capacity;
    }

    /**
     * Rebuilds the cadence, distance and speed ranges by scanning from index 0, stopping at the
     * first sample whose adjustedAltitude exceeds a non-negative timeLimit, and sets count to the
     * number scanned. For example, a limit of 300 with adjusted times 0, 100, 250, 310 stops at
     * index 3, so count is 3. The min and max fields are not reset, so they are meaningful only
     * while their flag is true.
     */
    private void updateRanges() {
        hasStepsPMRange = false;
        hasDistanceRange = false;
        hasPaceRange = false;
        int index = 0;
        for (; index < capacity; ++index) {
            double time = timeLimit;
            if (time >= 0.0 && samples[index].adjustedAltitude > time) {
                break;
            }
            AltitudeSample sample = samples[index];
            // grade holds the stepsPM column, so this range is step cadence.
            if (AppUtils.isValidStepCadence(sample.grade)) {
                if (hasStepsPMRange) {
                    if (sample.grade < minStepsPM) {
                        minStepsPM = sample.grade;
                    }
                    else if (sample.grade > maxStepsPM) {
                        maxStepsPM = sample.grade;
                    }
                }
                else {
                    minStepsPM = maxStepsPM = sample.grade;
                    hasStepsPMRange = true;
                }
            }
            if (AppUtils.isValidValue(sample.distance)) {
                double distance = sample.distance;
                double distanceScaled = AppUtils.toScaled(distance);
                if (hasDistanceRange) {
                    if (distance < minDistance) {
                        minDistance = distance;
                    }
                    else if (distance > maxDistance) {
                        maxDistance = distance;
                    }
                    if (distanceScaled < minDistanceScaled) {
                        minDistanceScaled = distanceScaled;
                    }
                    else if (distanceScaled > maxDistanceScaled) {
                        maxDistanceScaled = distanceScaled;
                    }
                }
                else {
                    minDistance = distance;
                    maxDistance = distance;
                    minDistanceScaled = distanceScaled;
                    maxDistanceScaled = distanceScaled;
                    hasDistanceRange = true;
                }
            }
            if (AppUtils.isValidValue(sample.descent)) {
                double speed = sample.descent;
                double speedScaled = AppUtils.toScaled(speed);
                if (hasPaceRange) {
                    if (speed < minSpeed) {
                        minSpeed = speed;
                    }
                    else if (speed > maxSpeed) {
                        maxSpeed = speed;
                    }
                    if (speedScaled < minSpeedScaled) {
                        minSpeedScaled = speedScaled;
                    }
                    else if (speedScaled > maxSpeedScaled) {
                        maxSpeedScaled = speedScaled;
                    }
                }
                else {
                    minSpeed = speed;
                    maxSpeed = speed;
                    minSpeedScaled = speedScaled;
                    maxSpeedScaled = speedScaled;
                    hasPaceRange = true;
                }
            }
        }
        count = Math.min(index, capacity);
    }

    AltitudeSample takeLast() {
        return count > 0 ? samples[count - 1] : null;
    }

    /**
     * Drops the models used only while loading. The reset to -1 removes any time limit and
     * recomputes ranges and count over all loaded samples.
     */
    private void clearModels() {
        zoneModel = null;
        calorieModel = null;
        altitudeModel = null;
        distanceModel = null;
        setTimeLimit(-1.0);
    }

    /**
     * calorieModel is loaded only without a stride length, because computeDerived reads it only on
     * that path.
     */
    private void loadModels(final int startIndex) {
        zoneModel = RunStore.getUnits(runId);
        if (!hasStrideLength) {
            calorieModel = RunStore.dataList(runId);
        }
        altitudeModel = ElevationProfile.create(runId);
        distanceModel = AltitudeSeries6.create(runId);
    }

    /**
     * Reads timeOffset into time, steps into longAltitude and stepsPM into grade. Rows are placed
     * in sequenceID order from startIndex onward, so this relies on sequenceIDs running from 0
     * without gaps.
     */
    private void loadSamples(final int startIndex) {
        if (RunStore.isDontLoadRunData(runId)) {
            return;
        }
        String base = "SELECT timeOffset, steps, stepsPM FROM stepData WHERE runID=? AND sequenceID >= ? ORDER BY sequenceID ASC";
        SqlStatement query = SqlStatement.getCached(base);
        query.bindInt(runId);
        query.bindInt(startIndex);
        int index = startIndex;
        while (query.step()) {
            AltitudeSample sample = samples[index];
            sample.time = query.getFloat();
            sample.longAltitude = query.getShort();
            sample.grade = query.getShort();
            ++index;
        }
        query.resetAndDeactivate();
    }

    /**
     * Fills derived fields from startIndex up to capacity, relying on samples[i - 1] already being
     * complete.
     */
    private void computeDerived(final int startIndex) {
        AltitudeSample prev = null;
        for (int i = startIndex; i < capacity; ++i) {
            AltitudeSample sample = samples[i];
            prev = i > 0 ? samples[i - 1] : null;
            if (distanceModel == null) {
                sample.adjustedAltitude = sample.time;
            }
            else {
                // Adjusted time is the distance model's count at the raw time, clamped at 0. With
                // no model it equals the raw time.
                double adjustedTime = distanceModel.countAtTime((double)sample.time);
                if (adjustedTime < 0.0) {
                    adjustedTime = 0.0;
                }
                sample.adjustedAltitude = (float)adjustedTime;
            }
            if (prev != null) {
                // Flags whether the elevation profile reports a stop between the previous and
                // current raw times.
                sample.distanceDelta = altitudeModel != null ? altitudeModel.hasStopBetween(prev.time, sample.time) : false;
            }
            else {
                sample.distanceDelta = false;
            }
            if (prev != null) {
                if (AppUtils.isValidStepCount(sample.longAltitude)) {
                    // time - adjustedAltitude is the time left out of the adjusted clock. If it
                    // grew since the previous sample, this sample's steps are not added to the
                    // running total. For example, gaps of 5 then 8 skip the steps, while gaps of 5
                    // then 5 add them.
                    double time = sample.time - sample.adjustedAltitude;
                    double prevTime = prev.time - prev.adjustedAltitude;
                    if (time > prevTime) {
                        sample.smoothedAltitude = prev.smoothedAltitude;
                    }
                    else {
                        sample.smoothedAltitude = sample.longAltitude + prev.smoothedAltitude;
                    }
                }
                else {
                    sample.smoothedAltitude = prev.smoothedAltitude;
                }
            }
            else {
                sample.smoothedAltitude = 0;
            }
            if (hasStrideLength) {
                // The running step total times strideLength gives the cumulative distance; for
                // example, 1200 steps at 0.8 gives 960.0. distance takes the speed derived from
                // stepsPM and stride length.
                sample.cumulativeClimb = sample.smoothedAltitude > 0 ? (float)(sample.smoothedAltitude * strideLength) : 0.0F;
                sample.distance = (float)AppUtils.wheelRpmToSpeed(sample.grade, strideLength);
                // Average speed is computed only once adjusted time or cumulative distance reaches
                // the zone model's thresholds; before that descent is -1.
                if (sample.adjustedAltitude >= zoneModel.getOldRateTimeThreshold() || sample.cumulativeClimb >= zoneModel.getOldRateDistanceThreshold()) {
                    double a = sample.cumulativeClimb;
                    double t = sample.adjustedAltitude;
                    sample.descent = (float)AppUtils.computeSpeed(a, t);
                }
                else {
                    sample.descent = -1.0F;
                }
            }
            else {
                // Without a stride length, cumulative distance comes from the run's data model at
                // the raw time, and the speed, calorie and rate fields are cleared.
                sample.cumulativeClimb = calorieModel != null ? (float)calorieModel.distanceOffsetAtTime((double)sample.time) : 0.0F;
                sample.distance = -1.0F;
                sample.descent = -1.0F;
                sample.climbSpeed = 0.0F;
                sample.altitude = 0.0F;
            }
        }
    }

    /* package-private */
    int getMaxStepsPM() {
        return maxStepsPM;
    }

    /* package-private */
    double getMaxDistanceScaled() {
        return maxDistanceScaled;
    }

    /* package-private */
    double getMaxDistance() {
        return maxDistance;
    }

    /* package-private */
    double getMinSpeedScaled() {
        return minSpeedScaled;
    }

    /* package-private */
    double getMinSpeed() {
        return minSpeed;
    }

    /* package-private */
    double getStartRate() {
        return startRate;
    }

    /* package-private */
    double getMinRate() {
        return minRate;
    }

    /* package-private */
    double getMinDistanceScaled() {
        return minDistanceScaled;
    }

    /* package-private */
    double getMinDistance() {
        return minDistance;
    }

    /* package-private */
    int getMinStepsPM() {
        return minStepsPM;
    }

    /* package-private */
    void setTimeLimit(double time) {
        timeLimit = time;
        updateRanges();
    }

    /* package-private */
    int getCount5() {
        return count;
    }

    /* package-private */
    boolean hasStepsPMRange() {
        return hasStepsPMRange;
    }

    /* package-private */
    boolean hasDistanceRange() {
        return hasDistanceRange;
    }

    /* package-private */
    double getMaxSpeedScaled() {
        return maxSpeedScaled;
    }

    /* package-private */
    double getMaxSpeed() {
        return maxSpeed;
    }

    /* package-private */
    double getTotalCalories() {
        return totalCalories;
    }

    /* package-private */
    double getMaxRate() {
        return maxRate;
    }

    /**
     * hasData, isStrideBased, count, size, samples and hasSpeed only forward to the memoized
     * checks and accessors above.
     */
    static boolean hasData(int runID) {
        return hasStepsAbove(runID);
    }

    static boolean isStrideBased(int runID) {
        return hasStrideData(runID);
    }

    int count() {
        return getCount5();
    }

    int size() {
        return getCount5();
    }

    int getSampleCount() {
        return getCount5();
    }

    AltitudeSample[] samples() {
        return getSamples();
    }

    boolean hasPaceRange() {
        return hasPaceRange;
    }

    boolean hasSpeed() {
        return hasPaceRange;
    }

    /** The fastest pace, from the highest speed. */
    double getMinPace() {
        return AppUtils.speedToPace(maxSpeed);
    }

    Double calculateCalories() {
        return computeCalories();
    }
}
