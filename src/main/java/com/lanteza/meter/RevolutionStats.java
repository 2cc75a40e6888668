package com.lanteza.meter;

import java.util.Arrays;

/**
 * Ordered collection of samples that contain sensor data
 * captured during a specific run.
 */
final class RevolutionStats extends RunBase {
    /**
     * Cache of loaded runs.
     */
    private static ItemCache cache;
    /**
     * Samples ordered by sequence.
     */
    private SampleRecord[] samples;
    /**
     * Number of samples within the time limit.
     */
    private int sampleCount;
    /**
     * Samples with a startY value greater than the time limit are left out
     * of the statistics.  A negative limit includes all samples.
     */
    private double timeLimit;
    /**
     * Wheel sensor rpm range and time weighted average.
     */
    private int minWheelRPM;
    private int avgWheelRPM;
    private int maxWheelRPM;
    /**
     * Crank sensor rpm range and time weighted average.
     */
    private int minCrankRPM;
    private int avgCrankRPM;
    private int maxCrankRPM;
    /**
     * Power range and time weighted average.
     */
    private int minPower;
    private int avgPower;
    private int maxPower;
    /**
     * Power balance range and time weighted average.
     */
    private int minPowerBalance;
    private int avgPowerBalance;
    private int maxPowerBalance;
    /**
     * Rolling average power over several windows and the adjusted power values.
     */
    private int maxPower3Sec;
    private int maxPower20Sec;
    private int maxPower1Min;
    private int maxPower5Min;
    private int maxPower10Min;
    private int maxPower20Min;
    private int maxPower1Hr;
    private int avgAdjustedPower;
    private int maxAdjustedPower20Sec;
    private int maxAdjustedPower1Min;
    private int maxAdjustedPower5Min;
    private int maxAdjustedPower10Min;
    private int maxAdjustedPower20Min;
    private int maxAdjustedPower1Hr;
    /**
     * Speed range, also converted to metric.
     */
    private double minSpeed;
    private double maxSpeed;
    private double minSpeedMetric;
    private double maxSpeedMetric;
    /**
     * Average speed range, also converted to metric.
     */
    private double minAdjustedSpeedMetric;
    private double maxAdjustedSpeedMetric;
    private double minAdjustedSpeed;
    private double maxAdjustedSpeed;
    /**
     * Calories estimate for all resolved calorie samples.
     */
    private double totalCalories;
    private double minCalorieRate;
    private double maxCalorieRate;
    private double calorieBase;
    /**
     * Total positive delta between wheel revolution sample count values
     */
    private int wheelRevCount;
    /**
     * True when wheel rpm has been averaged over a time interval
     */
    private boolean hasWheelData;
    /**
     * True when at least one valid wheel rpm sample has been discovered
     */
    private boolean hasWheelRange;
    /**
     * True when crank rpm has been averaged over a time interval
     */
    private boolean hasCrankData;
    /**
     * True when at least one valid crank rpm sample has been discovered
     */
    private boolean hasCrankRange;
    /**
     * True when power has been averaged over a time interval
     */
    private boolean hasPowerData;
    /**
     * True when power balance has been averaged over a time interval
     */
    private boolean hasPowerBalanceData;
    /**
     * True when at least one valid power sample has been discovered
     */
    private boolean hasPowerRange;
    /**
     * True when at least one power balance sample has been discovered
     */
    private boolean hasPowerBalanceRange;
    /**
     * True when adjusted power has been averaged over a time interval
     */
    private boolean hasAdjustedPowerData;
    /**
     * True when at least one valid speed sample has been discovered
     */
    private boolean hasSpeedData;
    /**
     * True when at least one valid average speed sample has been discovered
     */
    private boolean hasSpeedMetricData;
    /**
     * Maximum number of samples that fit in array buffer.
     */
    private int capacity;
    /**
     * User weight used for the calorie estimate.
     */
    private double massFactor;
    /**
     * Wheel size used to convert wheel revolutions.
     */
    private double dragFactor;
    /**
     * True when distance and speed are derived from the wheel sensor.
     */
    private boolean usePowerSource;
    /**
     * Maps sample time to startY.
     */
    private AltitudeSeries6 speedCurve;
    /**
     * Distance and speed source used with the wheel sensor.
     */
    private RunDataSeries powerSource;
    private ChartSeriesBase secondarySource;
    private RunDataSeries speedSource;
    private RateMeter wheelRPMRateMeter;
    private RateMeter power30SecRateMeter;
    /**
     * Detects a stop between two points in time.
     */
    private ElevationProfile pauseDetector;
    /**
     * Counts rows first so the array is sized before any load; zero or fewer rows leaves samples
     * null and sampleCount 0, which makes load() return null.
     */
    private RevolutionStats(int runId) {
        super(runId);

        // Pre-flight the number of potential samples to load.
        int expectedSamples = countSamples(runId);
        if (expectedSamples <= 0)
            return;
        // capacity and sampleCount start equal; capacity is the loaded row count that the derive,
        // backfill and stats loops walk, while sampleCount later shrinks to the rows inside the
        // time limit.
        this.sampleCount = expectedSamples;
        this.capacity = expectedSamples;

        try {
            // Every slot is filled up front because loadSamples and deriveSamples write into
            // existing records and never allocate.
            this.samples = new SampleRecord[expectedSamples];
            for (int i = 0; i < expectedSamples; i++)
                this.samples[i] = new SampleRecord();
        } catch (Exception e) {
            // Allocation failure
            this.sampleCount = 0;
            this.capacity = 0;
            this.samples = null;
        }
        // Reached with samples null only when allocation failed; the object then stays empty and
        // load() discards it.
        if (this.samples == null)
            return;

        // The run's end time is read before loading but applied only after backfillAndRelease,
        // which itself resets the limit to -1, so the stored limit wins last.
        double timeLimit = RunStore.getRunTimeEnd(runId);
        RunStore.UserProfile userProfile = RunStore.getUserProfile(runId);
        massFactor = userProfile.getWeight();
        dragFactor = userProfile.getWheelSize();
        // Decided once here; it picks which distance source accumulateRateMeters opens and which
        // branch deriveSamples takes for every sample.
        usePowerSource = hasPowerData(runId);
        // Order matters: sources and rate meters must exist before deriveSamples reads them,
        // samples must be loaded before they are derived, and backfill must run after every width
        // is set.
        accumulateRateMeters(0);
        loadSamples(0);
        deriveSamples(0);
        backfillAndRelease();
        // An invalid end time leaves the -1 limit set by backfillAndRelease, so all loaded samples
        // count.
        if (AppUtils.isValidValue(timeLimit))
            setTimeLimit(timeLimit);
    }

    /**
     * Answers whether any stored sample of the run has a positive crankRPM, and stores that answer
     * on the workout as 1 or 0 so the count query runs once per run.
     */
    static boolean hasCrankRPM(int runId) {

        boolean answer = false;

        // Cannot qualify a bad run
        if (!RunStore.isValidRunId(runId))
            return answer;

        // Sensor statistics disabled
        if (!AppUtils.sensorStatsEnabled)
            return answer;

        RunCache.RunCacheEntry run = RunCache.getRun(runId);
        // A missing workout reads as -1, so the query runs on every call for that run and nothing
        // is stored.
        int rank = run != null ? run.getCadenceRank() : -1;

        // Do the very slow lookup, once per runId if not already tabulated
        if (rank == -1) {
            // Lookup data availability and save for future behavior
            SqlStatement sql = SqlStatement.getCached("SELECT COUNT(*) FROM sensorData WHERE crankRPM > 0 AND runID=?");
            sql.bindInt(runId);
            sql.step();
            int count = sql.getInt();
            // The cached statement must be reset before it is reused by the next call.
            sql.resetAndDeactivate();
            answer = (count > 0);
            if (run != null)
                run.setCadenceRank(answer ? 1 : 0);
        } else {
            answer = (rank == 1);
        }

        return answer;
    }

    /**
     * Same cached yes/no lookup as hasCrankRPM but for positive power, kept in the workout's
     * altitude rank; unlike the others it ignores sensorStatsEnabled.
     */
    static boolean hasPower(int runId) {

        boolean answer = false;

        // Cannot qualify a bad run
        if (!RunStore.isValidRunId(runId))
            return answer;

        RunCache.RunCacheEntry run = RunCache.getRun(runId);
        int rank = run != null ? run.getAltitudeRank() : -1;

        // Do the very slow lookup, once per runId if not already tabulated
        if (rank == -1) {
            // Lookup data availability and save for future behavior
            SqlStatement sql = SqlStatement.getCached("SELECT COUNT(*) FROM sensorData WHERE power > 0 AND runID=?");
            sql.bindInt(runId);
            sql.step();
            int count = sql.getInt();
            sql.resetAndDeactivate();
            answer = (count > 0);
            if (run != null)
                run.setAltitudeRank(answer ? 1 : 0);
        } else {
            answer = (rank == 1);
        }

        return answer;
    }

    /**
     * Same cached yes/no lookup for positive wheelRPM, kept in the workout's power rank;
     * hasPowerData and hasCalorieData both depend on it.
     */
    static boolean hasWheelRPM(int runId) {

        boolean answer = false;

        // Cannot qualify a bad run
        if (!RunStore.isValidRunId(runId))
            return answer;

        // Sensor statistics disabled
        if (!AppUtils.sensorStatsEnabled)
            return answer;

        RunCache.RunCacheEntry run = RunCache.getRun(runId);
        int rank = run != null ? run.getPowerRank() : -1;

        // Do the very slow lookup, once per runId if not already tabulated
        if (rank == -1) {
            // Lookup data availability and save for future behavior
            SqlStatement sql = SqlStatement.getCached("SELECT COUNT(*) FROM sensorData WHERE wheelRPM > 0 AND runID=?");
            sql.bindInt(runId);
            sql.step();
            int count = sql.getInt();
            sql.resetAndDeactivate();
            answer = (count > 0);
            if (run != null)
                run.setPowerRank(answer ? 1 : 0);
        } else {
            answer = (rank == 1);
        }

        return answer;
    }

    /**
     * Opens exactly one distance source, chosen in this order: the wheel-based power source, else
     * the stride source when stride data exists, else the plain speed source.
     */
    private void accumulateRateMeters(int startIndex) {
        if (usePowerSource)
            powerSource = RunDataSeries.createLoaded(runId, true);
        else if (StepRunData.hasStrideData(runId))
            secondarySource = ChartSeriesBase.create(runId);
        else
            speedSource = RunDataSeries.create(runId);

        pauseDetector = ElevationProfile.create(runId);
        speedCurve = AltitudeSeries6.create(runId);
        // Fresh meters are built on every call, so a reload from startIndex must replay the
        // earlier samples below to rebuild their state.
        wheelRPMRateMeter = new RateMeter(10, 0, 2, "runSensorDataWheelRPMRateMeter");
        power30SecRateMeter = new RateMeter(30, 0, 2, "runSensorAveragePower30SecRateMeter");

        // Prime the rate meters with the samples before startIndex
        // to preserve rate state when reloading from startIndex.
        if (startIndex > 0) {
            // Replays samples 1 to startIndex-1 only; sample startIndex is added again by
            // deriveSamples, so starting at 1 and stopping before startIndex avoids counting any
            // sample twice.
            for (int i = 1; i < startIndex; i++) {
                SampleRecord sample = this.samples[i];
                SampleRecord previous = this.samples[i-1];
                double elapsedTime = sample.startX - previous.startX;
                // Power is weighted by the startY delta here, matching deriveSamples, while wheel
                // rpm is weighted by the startX delta.
                double elapsedDistance = sample.startY - previous.startY;
                if (AppUtils.isValidCadence(sample.heartRate)) {
                    if (elapsedTime > 0.0) {
                        wheelRPMRateMeter.add(elapsedTime, sample.heartRate);
                    }
                }
                if (AppUtils.isValidValue(sample.power)) {
                    if (elapsedDistance > 0.0)
                        power30SecRateMeter.add(elapsedDistance, sample.power);
                }
            }
        }
    }

    /**
     * Fills the derived fields of every sample from startIndex up to capacity: startY from the
     * speed curve, pause flag, distance in endX, accumulated revolutions in index, speed in width,
     * average speed in height, 30-unit rolling power in temperature and accumulated work in speed.
     */
    private void deriveSamples(int startIndex) {

        // Derive distance, speed, rolling power and work
        // for the samples from startIndex on
        int lastCount = -1;
        double lastCountX = -1.0;
        int sampleCount = this.capacity;
        for (int i = startIndex; i < sampleCount; i++) {

            // Derive startY from the speed curve
            SampleRecord sample = this.samples[i];
            SampleRecord previous = (i>0) ? this.samples[i-1] : null;
            // Without a curve startY simply mirrors startX; a curve value below zero is clamped to
            // 0.
            if (this.speedCurve == null) {
                sample.startY = sample.startX;
            } else {
                double distance = this.speedCurve.countAtTime(sample.startX);
                if (distance < 0.0)
                    distance = 0.0;
                sample.startY = (float)distance;
            }

            // Clamped to zero so a backwards startY never feeds a negative weight to the power
            // meter or the work sum.
            double elapsedDistance = (previous != null) ? (sample.startY - previous.startY) : 0.0;
            if (elapsedDistance < 0.0)
                elapsedDistance = 0.0;

            // Derive the `is paused` attribute from the pause detector
            sample.isPaused = (previous != null && this.pauseDetector != null)
                    ? this.pauseDetector.hasStopBetween(previous.startX, sample.startX)
                    : false;

            // Calories and calorie rate are derived later.
            sample.endY = 0.0f;
            sample.pace = 0.0f;

            // Derive distance and speed from the wheel sensor revolutions and rpm.
            if (usePowerSource) {

                // Step 1. Carry the distance travelled so far into endX
                float runLength = 0.0f;
                if (previous != null)
                    runLength = previous.endX;
                sample.endX = runLength;

                // Step 2. Carry the accumulated wheel revolutions and skip outliers.
                int countLength = 0;
                if (previous != null)
                    countLength = previous.index;
                sample.index = countLength;

                if (AppUtils.isValidValue(sample.count)) {

                    // Paused samples keep the carried totals and do not update the last accepted
                    // count.
                    if (!sample.isPaused) {

                        // The last accepted count carries over from earlier samples
                        int prevCount = lastCount;
                        double prevCountX = lastCountX;
                        // The previous sample becomes the reference only when its own rise from
                        // the sample before it stays within maxWheelRevsPerMin; otherwise the
                        // older accepted count stays the reference, so one spike cannot become the
                        // baseline.
                        if (previous != null && AppUtils.isValidValue(previous.count)) {
                            if (sample.count > previous.count) {
                                if (sample.startX > previous.startX) {
                                    double deltaCount = sample.count - previous.count;
                                    // deltaCount / seconds is revolutions per second; times 60
                                    // gives rpm, e.g. 10 revs in 5 s is 2 per second, 120 rpm.
                                    double deltaSec = deltaCount / (sample.startX - previous.startX);
                                    double deltaMin = deltaSec * 60.0;
                                    if (deltaMin <= AppUtils.maxWheelRPM) {
                                        prevCount = previous.count;
                                        prevCountX = previous.startX;
                                    }
                                }
                            }
                        }

                        // Step 2.1 Detect derived instantaneous rpm outliers against the last accepted count
                        if (previous != null && AppUtils.isValidValue(prevCount)) {
                            // Only a strictly rising count over strictly rising time is accepted;
                            // equal or lower counts add no distance and leave the reference
                            // unchanged.
                            if (sample.count > prevCount) {
                                if (sample.startX > prevCountX) {
                                    int deltaCount = sample.count - prevCount;
                                    double deltaSec = sample.startX - prevCountX; // seconds
                                    // Despite its name this is revolutions per second; e.g. 30
                                    // revs over 10 s gives 3, then 180 rpm.
                                    double deltaMin = deltaCount / deltaSec;
                                    double intervalRpm = deltaMin * 60.0; // rpm
                                    if (intervalRpm <= AppUtils.maxWheelRPM) {
                                        double incrementLength = AppUtils.wheelRevDistance(deltaCount, dragFactor);
                                        // The added distance is built on previous.endX and
                                        // previous.index even when the reference count is older,
                                        // so revolutions skipped by a rejected sample are counted
                                        // in this step.
                                        sample.endX = previous.endX + (float)incrementLength;
                                        sample.index = previous.index + deltaCount;
                                        prevCount = sample.count;
                                        prevCountX = sample.startX;
                                    } else {
                                        AppLog.logFormatted("RunSensorData loadRunSensorData", "accumWheelRevs outlier, %.1f, %d => %d, %.1f => %.1f",
                                                intervalRpm, prevCount, sample.count, prevCountX, sample.startX);
                                    }
                                }
                            }
                        }
                        lastCount = prevCount;
                        lastCountX = prevCountX;
                    }

                } else {

                    // Without a revolution count take the distance from the power source
                    if (AppUtils.useElevationSource && powerSource != null) {
                        double powerPosition = powerSource.distanceOffsetAtTime(sample.startX);
                        if (AppUtils.isValidValue(powerPosition)) {
                            if (powerPosition > sample.endX)
                                sample.endX = (float) powerPosition;
                        }
                    }
                }

                if (AppUtils.isValidCadence(sample.heartRate)) {

                    // Step 3. Accumulate a rolling average smoothed wheelRPM.
                    if (previous != null) {
                        double elapsedSeconds = sample.startX - previous.startX;
                        if (elapsedSeconds > 0.0)
                            wheelRPMRateMeter.add(elapsedSeconds, sample.heartRate);
                    }

                    // Step 4. Access the rolling average smoothed wheelRPM.
                    int averagedRPM = -1;
                    // A null average, such as right after construction, leaves averagedRPM at -1
                    // for the speed conversion.
                    Double averageValue = wheelRPMRateMeter.getWeightedAverage();
                    if (averageValue != null)
                        averagedRPM = (int)Math.round(averageValue);

                    // Step 5. Derive speed from the averaged wheelRPM, discarding
                    // samples where it disagrees with the revolution counts.
                    if (previous != null && AppUtils.isValidValue(sample.count) && AppUtils.isValidValue(previous.count)) {

                        // A decreasing cumulative count is not trusted
                        if (sample.count < previous.count) {
                            sample.width = (float)fallbackSpeed(i);
                        } else {
                            double wheelVelocity = AppUtils.wheelRpmToSpeed(averagedRPM, dragFactor);
                            // Below 18 the rpm speed is used without a cross-check; at or above it
                            // the rpm must be under twice the rate implied by the count change.
                            if (wheelVelocity >= 18.0) {
                                double changeCount = sample.count - previous.count;
                                double changeSeconds = sample.startX - previous.startX;
                                // Revs per minute over the interval, e.g. 5 revs in 2 s is 150, so
                                // an averaged rpm of 300 or more is rejected.
                                double changeRate = changeCount * 60.0 / changeSeconds;
                                if (averagedRPM >= 2.0 * changeRate) {
                                    sample.width = (float)fallbackSpeed(i);
                                    AppLog.logFormatted("RunSensorData loadRunSensorData",
                                            "wheelRPM outlier, %.0f, %.0f, %.2fx, %.2f mph, %.1f",
                                            (double)averagedRPM, changeRate, averagedRPM/changeRate,
                                            AppUtils.convertDistance(DistanceUnit.Miles, wheelVelocity),
                                            sample.startX);
                                } else {
                                    sample.width = (float)wheelVelocity;
                                }
                            } else {
                                sample.width = (float)wheelVelocity;
                            }

                        }
                    } else {
                        sample.width = (float)AppUtils.wheelRpmToSpeed(averagedRPM, dragFactor);
                    }

                } else {
                    sample.width = (float)fallbackSpeed(i);
                }

                // No average speed during the first second
                if (sample.startX >= 1.0) {
                    double momentalSpeed = AppUtils.computeSpeed(sample.endX, sample.startY);
                    sample.height = (float)momentalSpeed;
                } else {
                    sample.height = -1.0f;
                }

            } else {

                // Without wheel data, distance, speed and average speed come from the stride
                // source or the speed source; with neither, these fields keep whatever they held
                // and width stays -1 from loading.
                if (secondarySource != null) {
                    sample.endX = (float)secondarySource.distanceOffsetAtTime(sample.startX);
                    Double instantaneousSpeed = secondarySource.speedAtTime(sample.startX);
                    sample.width = (float)(instantaneousSpeed == null ? -1.0 : instantaneousSpeed.doubleValue());
                    Double tupleSpeed = secondarySource.averageSpeedAtDistance(sample.endX);
                    sample.height = (float)(tupleSpeed == null ? -1.0 : tupleSpeed.doubleValue());
                } else if (speedSource != null) {
                    sample.endX = (float) speedSource.distanceOffsetAtTime(sample.startX);
                    Double instantaneousSpeed = speedSource.speedAtTime(sample.startX);
                    sample.width = (float)(instantaneousSpeed == null ? -1.0 : instantaneousSpeed.doubleValue());
                    Double tupleSpeed = speedSource.averageSpeedAtDistance(sample.endX);
                    sample.height = (float)(tupleSpeed == null ? -1.0 : tupleSpeed.doubleValue());
                }
            }

            // Derive the rolling average power
            sample.temperature = -1; // Unavailable
            if (AppUtils.isValidValue(sample.power)) {
                if (elapsedDistance > 0.0) {
                    power30SecRateMeter.add(elapsedDistance, sample.power);
                    Double averageValue = power30SecRateMeter.getWeightedAverage();
                    if (averageValue != null)
                        sample.temperature = (short)Math.round((double)averageValue);
                }
            }

            // Accumulate the work done
            if (previous != null && sample.power > 0 && elapsedDistance > 0.0)
                sample.speed = (float)(previous.speed + (short)sample.power * elapsedDistance);
            else
                sample.speed = (previous != null) ? previous.speed : 0.0f;
        }

    }

    /**
     * Walks from the last sample back, so each unresolved width takes the next later valid speed;
     * trailing unresolved samples stay -1.
     */
    private void backfillAndRelease() {
        // Backfill any unresolved speed samples
        int sampleCount = this.capacity;
        float lastKnownSpeed = -1.0f;
        for (int i = (sampleCount -1); i >= 0; i--) {
            SampleRecord sample = this.samples[i];
            if (AppUtils.isValidValue(sample.width))
                lastKnownSpeed = sample.width;
            else
                sample.width = lastKnownSpeed;
        }

        // Release the sources
        this.pauseDetector = null;
        this.secondarySource = null;
        this.speedSource = null;
        this.powerSource = null;
        this.speedCurve = null;
        // Resets to no limit and recomputes stats so that sampleCount and ranges cover every
        // loaded sample.
        setTimeLimit(-1.0);
    }

    /**
     * Reads rows from sequenceID startIndex on into consecutive slots from startIndex, assuming
     * sequence IDs start at 0 with no gaps; the row count must not exceed capacity.
     */
    private void loadSamples(int startIndex) {

        if (RunStore.isDontLoadRunData(runId))
            return;

        // Load the run's sensor data readings from startIndex on.
        SqlStatement sql = SqlStatement.getCached("SELECT timeOffset, wheelRPM, accumWheelRevs, crankRPM, power, powerBalance FROM sensorData WHERE runID=? AND sequenceID >= ? ORDER BY sequenceID ASC");
        sql.bindInt(runId);
        sql.bindInt(startIndex);
        while (sql.step()) {
            SampleRecord sample = this.samples[startIndex];
            sample.startX = sql.getFloat();
            sample.heartRate = sql.getShort(); // wheelRPM
            sample.count = sql.getInt(); // accumWheelRevs
            sample.cadence = sql.getShort(); // crankRPM
            sample.power = sql.getShort();
            sample.altitude = sql.getShort(); // powerBalance
            // Derived fields are reset here so a reload does not keep stale rolling power or
            // speed.
            sample.temperature = -1;
            sample.width = -1.0f; // width will backfill
            startIndex++;
        }
        sql.resetAndDeactivate();

        // Determine if there are valid
        // values for cadence and power readings.
        int sampleCount = this.capacity;
        boolean hasCrankRPM = false;
        boolean hasPower = false;
        // Scans the whole buffer, so on a reload the flags also see samples loaded earlier.
        for (int i = 0; i < sampleCount; i++) {
            SampleRecord sample = this.samples[i];
            if (AppUtils.isValidCadence(sample.cadence))
                hasCrankRPM = true;
            if (AppUtils.isValidValue(sample.power))
                hasPower = true;
        }

        // Replace invalid values with -1 when the run has
        // no valid values of that kind, else with zero.
        // Power is zero while the crank is at zero.
        for (int i = (sampleCount-1); i >= 0; i--) {

            SampleRecord sample = this.samples[i];

            // Out-of-range cadence becomes 0 when the run has any valid cadence, so stats keep a
            // zero reading, else -1 so the run reports no cadence.
            if (!AppUtils.isValidCadence(sample.cadence) || sample.cadence > AppUtils.maxCrankRpm)
                sample.cadence = hasCrankRPM ? (short)0 : (short)-1;

            // Power is also forced to the replacement value when cadence is a valid 0, so no power
            // is credited while the crank is stopped.
            if (!AppUtils.isValidValue(sample.power) || (AppUtils.isValidCadence(sample.cadence) && sample.cadence == 0))
                sample.power = hasPower ? (short)0 : (short)-1;
        }

        // Fill single sample gaps in the crank values
        for (int i = 2; i < sampleCount; i++) {
            SampleRecord sample = this.samples[i];
            SampleRecord previous = this.samples[i-1];
            SampleRecord twoAgo = this.samples[i-2];
            if (sample.cadence > 0 && previous.cadence <= 0 && twoAgo.cadence > 0)
                previous.cadence = twoAgo.cadence;
        }

    }

    /**
     * Load a complete set of run sensor data samples into an array.
     *
     * @param runId The application run identifier unique among simultaneously active run.
     * @return the newly allocated sensor data, or null when there are no samples
     */
    static RevolutionStats load(int runId) {
        // Returns null for a run with no rows, no data to load or a failed allocation.
        RevolutionStats sensorData = new RevolutionStats(runId);
        return sensorData.getSampleCount() > 0 ? sensorData : null;
    }

    /**
     * Remove a run from the cache.
     *
     * @param runId The application run identifier unique among simultaneously active run.
     */
    static void evict(int runId) {
        // Assumes init() has set the cache; before that it throws a NullPointerException.
        cache.remove(runId);
    }

    /**
     * Derive the calorie estimate and the calorie rate for each sample.
     *
     * @param useInstantaneousPace `true' to leave out the climb source,
     *                             `false' to include it.
     * @return The total calories burned, or null without derived data.
     */
    private Double computeCalories(boolean useInstantaneousPace) {

        // Check for derived elevation
        if (!ElevationData.hasDerivedData(runId))
            return null;

        int sampleCount = this.sampleCount;
        // With fewer than two samples there is no interval, so the total is 0 and the stored
        // totals keep their prior values.
        if (sampleCount < 2)
            return 0.0;

        Activity2 activity = RunStore.getActivity(runId);
        // The climb source is only opened when climb should count; otherwise climbPace stays 0.
        ValueSource verticalSource = !useInstantaneousPace
                ? MetricsSeries.createNonEmpty(runId)
                : null;
        // A speed limit of 999.99 in the activity's distance unit, converted by dividing by that
        // unit's size; faster speeds count as 0.
        double maxSpeedMPH = 999.99 * (1.0 / AppUtils.convertDistance(activity.getDistanceUnit(), 1.0));

        // Accumulate calories for each sample
        SampleRecord first = this.samples[0];
        first.endY = (float)0.0;
        first.pace = (float)0.0;
        double totalCalories = 0.0;
        double minPace = 0.0;
        double maxPace = 0.0;
        float lastPace = 0.0f;
        boolean initializedStats = false;
        RateMeter wattRateMeter = new RateMeter(60, 0, 2, "runSensorDataCaloriesRateMeter");
        for (int i = 1; i < sampleCount; i++) {

            // Derive incremental calories for the current sample
            SampleRecord current = this.samples[i];
            SampleRecord previous = this.samples[i-1];
            // Each sample starts from the previous total, so samples with no valid speed add no
            // calories.
            current.endY = previous.endY;

            // Add the calories since the last sample to the total
            float paceSpeed = current.width;
            if (paceSpeed >= 0.0) {

                double elapsedDistance = 0;
                // Too-fast speeds are zeroed, which then skips the calorie step for that sample.
                if (paceSpeed > maxSpeedMPH)
                    paceSpeed = 0;

                if (paceSpeed > 0.0) {

                    elapsedDistance = current.startY - previous.startY;
                    double climbPace = 0;
                    if (useInstantaneousPace) {
                        climbPace = 0.0;
                    } else {
                        if (verticalSource != null) {
                            climbPace = verticalSource.climbSpeedAtCount(current.startY);
                            if (climbPace > maxSpeedMPH)
                                climbPace = 0;
                        } else {
                            climbPace = 0.0;
                        }
                    }

                    // Calculate calories delta between this sample and the last one.
                    double energyPerMeter = EnergyTables.energyForDistance(paceSpeed, massFactor, activity.getActivityType(), climbPace);
                    double netCalories = energyPerMeter * elapsedDistance;

                    // Add new net calories for this sample to running total
                    totalCalories += netCalories;

                    current.endY = (float)totalCalories;
                }
            }

            // Derive the calorie rate
            current.pace = previous.pace;
            double deltaDistance = (current.startY - previous.startY);
            if (deltaDistance > 0.0) {
                // The calorie delta is weighted by the startY delta; the inverse rate times 60
                // becomes the stored per-minute calorie rate.
                wattRateMeter.add(deltaDistance, current.endY - previous.endY);
                Double averageValue = wattRateMeter.getInverseRate();
                if (averageValue != null) {
                    current.pace = (float)((double)averageValue * 60.0);
                }
            }
            lastPace = current.pace;
            // Min and max start from the first valid rate; until one is found both stay 0.
            if (AppUtils.isValidPace(lastPace)) {
                if (initializedStats) {
                    if (lastPace < minPace)
                        minPace = lastPace;
                    else if (lastPace > maxPace)
                        maxPace = lastPace;
                } else {
                    minPace = maxPace = lastPace;
                    initializedStats = true;
                }
            }
        }

        // Populate last trailing point with total calories
        SampleRecord last = this.samples[sampleCount-1];
        // The last sample is reset to the final total, matching the returned value.
        last.endY = (float)totalCalories;

        // Done
        this.calorieBase = 0.0;
        this.totalCalories = totalCalories;
        this.minCalorieRate = minPace;
        this.maxCalorieRate = maxPace;

        return totalCalories;
    }

    /**
     * Returns 0 when the run is flagged not to load data, which also keeps the constructor from
     * allocating.
     */
    private int countSamples(int runId) {

        int sampleCount = 0;

        if (!RunStore.isDontLoadRunData(runId)) {
            // Determine the potential number of samples to load.
            SqlStatement statement = SqlStatement.getCached("SELECT COUNT(*) FROM sensorData WHERE runID=?");
            statement.bindInt(runId);
            statement.step();
            sampleCount = statement.getInt();
            statement.resetAndDeactivate();
        }

        return sampleCount;
    }

    /**
     * Determines if a run has the user weight, activity type
     * and wheel sensor data needed to estimate calories.
     *
     * @param runId The application run identifier unique among simultaneously active run.
     * @return a boolean indicating if run is eligible for calories computation.
     */
    static boolean hasCalorieData(int runId) {

        boolean answer = false;

        // Cannot qualify a bad run
        if (!RunStore.isValidRunId(runId))
            return answer;

        RunCache.RunCacheEntry run = RunCache.getRun(runId);
        int rank = run != null ? run.getCalorieRank() : -1;

        // Do the very slow lookup, once per runId if not already tabulated
        if (rank == -1) {
            RunStore.UserProfile userProfile = RunStore.getUserProfile(runId);
            Activity2 activity = RunStore.getActivity(runId);
            answer = userProfile.getWeight() > 0 && hasPowerData(runId) && activity.typeHasWarmUp() && hasWheelRPM(runId);
            if (run != null)
                run.setCalorieRank(answer ? 1 : 0);
        } else {
            answer = (rank == 1);
        }

        return answer;
    }

    /**
     * Returns null before init() or after releaseCache().
     */
    static RevolutionStats fromCache(int runId) {
        return cache != null ? (RevolutionStats)cache.acquire(runId) : null;
    }

    /**
     * Wheel-based distance needs a positive wheel size and wheel rpm data; the answer is stored in
     * the workout's step rank.
     */
    static boolean hasPowerData(int runId) {

        boolean answer = false;

        // Cannot qualify a bad run
        if (!RunStore.isValidRunId(runId))
            return answer;

        // Sensor statistics disabled
        if (!AppUtils.sensorStatsEnabled)
            return answer;

        RunCache.RunCacheEntry run = RunCache.getRun(runId);
        int rank = run != null ? run.getStepRank() : -1;

        // Do the very slow lookup, once per runId if not already tabulated
        if (rank == -1) {
            RunStore.UserProfile userProfile = RunStore.getUserProfile(runId);
            answer = userProfile.getWheelSize() > 0 && hasWheelRPM(runId);
            if (run != null)
                run.setStepRank(answer ? 1 : 0);
        } else {
            answer = (rank == 1);
        }

        return answer;
    }

    /**
     * Compute the sensor data max, min and avg range within the time limit
     * and save corresponding properties for later access.  Also count the
     * total number of wheel sensor revolutions encountered during
     * processing.
     */
    private void computeStats() {

        // Every flag is cleared because ranges only start over once their flag is false; stale
        // flags would keep old minima and maxima.
        this.hasWheelData = false;
        this.hasWheelRange = false;
        this.hasCrankData = false;
        this.hasCrankRange = false;
        this.hasPowerData = false;
        this.hasPowerRange = false;
        this.hasPowerBalanceRange = false;
        this.hasAdjustedPowerData = false;
        this.hasPowerBalanceData = false;
        // -1 means no peak yet; the first valid rolling value replaces it.
        this.maxAdjustedPower20Sec = -1;
        this.maxAdjustedPower1Min = -1;
        this.maxAdjustedPower5Min = -1;
        this.maxAdjustedPower10Min = -1;
        this.maxAdjustedPower20Min = -1;
        this.maxAdjustedPower1Hr = -1;
        this.hasSpeedData = false;
        this.hasSpeedMetricData = false;
        this.wheelRevCount = 0;

        // New meters per call, so each recompute starts from empty windows.
        RateMeter power3SecMeter = new RateMeter(3, 0, 2, "runSensorAveragePower3SecRateMeter");
        RateMeter power20SecMeter = new RateMeter(20, 0, 2, "runSensorAveragePower20SecRateMeter");
        RateMeter power1MinMeter = new RateMeter(60, 0, 2, "runSensorAveragePower1MinRateMeter");
        RateMeter power5MinMeter = new RateMeter(300, 0, 2, "runSensorAveragePower5MinRateMeter");
        RateMeter power10MinMeter = new RateMeter(600, 0, 2, "runSensorAveragePower10MinRateMeter");
        RateMeter power20MinMeter = new RateMeter(1200, 0, 2, "runSensorAveragePower20MinRateMeter");
        RateMeter power1HrMeter = new RateMeter(3600, 0, 2, "runSensorAveragePower1HrRateMeter");
        RateMeter adjustedPower20SecMeter = new RateMeter(20, 0, 2, "runSensorDataAdjustedPower20SecRateMeter");
        RateMeter adjustedPower1MinMeter = new RateMeter(60, 0, 2, "runSensorDataAdjustedPower1MinRateMeter");
        RateMeter adjustedPower5MinMeter = new RateMeter(300, 0, 2, "runSensorDataAdjustedPower5MinRateMeter");
        RateMeter adjustedPower10MinMeter = new RateMeter(600, 0, 2, "runSensorDataAdjustedPower10MinRateMeter");
        RateMeter adjustedPower20MinMeter = new RateMeter(1200, 0, 2, "runSensorDataAdjustedPower20MinRateMeter");
        RateMeter adjustedPower1HrMeter = new RateMeter(3600, 0, 2, "runSensorDataAdjustedPower1HrRateMeter");

        double wheelSensorIntervalSum = 0.0;
        double wheelSensorIntervalTime = 0.0;
        double crankSensorIntervalSum = 0.0;
        double crankSensorIntervalTime = 0.0;
        double powerIntervalSum = 0.0;
        double powerIntervalTime = 0.0;
        double powerUsageIntervalSum = 0.0;
        double powerUsageIntervalTime = 0.0;
        double powerGenerationIntervalSum = 0.0;
        double powerGenerationIntervalTime = 0.0;

        int i;
        int sampleCount = this.capacity;
        for (i = 0; i < sampleCount; i++) {

            // Stop when the time consumed
            // exceeds the limit assigned.
            if (this.timeLimit >= 0.0 && this.samples[i].startY > this.timeLimit)
                break;

            // Consider inter sample time interval for all those having values
            SampleRecord sample = this.samples[i];
            SampleRecord previous = (i>0) ? this.samples[i-1] : null;
            // Time weights here are the startY delta, the same axis the limit is compared against.
            double elapsedTime = (previous != null) ? (sample.startY - previous.startY) : 0.0;

            // Weight the wheel rpm by the time interval.
            if (AppUtils.isValidCadence(sample.heartRate)) {

                if (previous != null && elapsedTime > 0.0) {
                    double rpmSeconds = (sample.heartRate * elapsedTime);
                    wheelSensorIntervalSum += rpmSeconds;
                    wheelSensorIntervalTime += elapsedTime;
                    this.hasWheelData = true;
                }

                // The first valid reading sets both ends; after that the else-if cannot raise max
                // on the sample that lowered min, which is fine because min is at most max.
                if (this.hasWheelRange) {
                    if (sample.heartRate < this.minWheelRPM)
                        this.minWheelRPM = sample.heartRate;
                    else if (sample.heartRate > this.maxWheelRPM)
                        this.maxWheelRPM = sample.heartRate;
                } else {
                    this.minWheelRPM = this.maxWheelRPM = sample.heartRate;
                    this.hasWheelRange = true;
                }
            }

            // Only counts that rise between neighbours add revolutions; drops and resets add
            // nothing.
            if (previous != null && AppUtils.isValidValue(previous.count) && AppUtils.isValidValue(sample.count)) {
                if (sample.count > previous.count)
                    this.wheelRevCount += (sample.count - previous.count);
            }

            // Accumulate range and accumulators from valid values
            if (AppUtils.isValidCadence(sample.cadence)) {

                if (previous != null && elapsedTime > 0.0) {
                    double rpmSeconds = (sample.cadence * elapsedTime);
                    crankSensorIntervalSum += rpmSeconds;
                    crankSensorIntervalTime += elapsedTime;
                    this.hasCrankData = true;
                }

                if (this.hasCrankRange) {
                    if (sample.cadence < this.minCrankRPM)
                        this.minCrankRPM = sample.cadence;
                    else if (sample.cadence > this.maxCrankRPM)
                        this.maxCrankRPM = sample.cadence;
                } else {
                    this.minCrankRPM = this.maxCrankRPM = sample.cadence;
                    this.hasCrankRange = true;
                }
            }

            if (AppUtils.isValidValue(sample.power)) {

                if (previous != null && elapsedTime > 0.0) {
                    // Power, rolling power and balance share the power sample's interval, so
                    // balance is only averaged over intervals with valid power.
                    double powerSeconds = (sample.power * elapsedTime);
                    powerIntervalSum += powerSeconds;
                    powerIntervalTime += elapsedTime;
                    this.hasPowerData = true;
                    if (AppUtils.isValidValue(sample.temperature)) {
                        double normalizedPower = sample.temperature;
                        // The rolling power raised to 4, weighted by time; the average is taken to
                        // the 1/4 power later, e.g. steady 200 gives 200.
                        double normalizedPowerSeconds = Math.pow(normalizedPower, 4) * elapsedTime;
                        powerUsageIntervalSum += normalizedPowerSeconds;
                        powerUsageIntervalTime += elapsedTime;
                        this.hasAdjustedPowerData = true;
                    }
                    if (AppUtils.isValidAltitude(sample.altitude)) {
                        double powerGenerationSeconds = sample.altitude * elapsedTime;
                        powerGenerationIntervalSum += powerGenerationSeconds;
                        powerGenerationIntervalTime += elapsedTime;
                        this.hasPowerBalanceData = true;
                    }
                }

                if (this.hasPowerRange) {
                    if (sample.power < this.minPower)
                        this.minPower = sample.power;
                    else if (sample.power > this.maxPower)
                        this.maxPower = sample.power;
                } else {
                    this.minPower = this.maxPower = sample.power;
                    this.hasPowerRange = true;
                }

                // The balance range updates with each valid power sample even when the balance
                // itself is not a valid reading.
                if (this.hasPowerBalanceRange) {
                    if (sample.altitude < this.minPowerBalance)
                        this.minPowerBalance = sample.altitude;
                    else if (sample.altitude > this.maxPowerBalance)
                        this.maxPowerBalance = sample.altitude;
                } else {
                    this.minPowerBalance = this.maxPowerBalance = sample.altitude;
                    this.hasPowerBalanceRange = true;
                }

                // Compute peak power readings backwards from the current point
                if (elapsedTime > 0.0) {

                    double power = sample.power;

                    power3SecMeter.add(elapsedTime, power);
                    power20SecMeter.add(elapsedTime, power);
                    power1MinMeter.add(elapsedTime, power);
                    power5MinMeter.add(elapsedTime, power);
                    power10MinMeter.add(elapsedTime, power);
                    power20MinMeter.add(elapsedTime, power);
                    power1HrMeter.add(elapsedTime, power);

                    // Detect adjusted power peaks
                    if (AppUtils.isValidValue(sample.temperature)) {

                        double temperature = sample.temperature;
                        double temperaturePow4 = Math.pow(temperature, 4);

                        adjustedPower20SecMeter.add(elapsedTime, temperaturePow4);
                        Double averageValue = adjustedPower20SecMeter.getWeightedAverage();
                        // Each adjusted window average is the fourth root of the windowed mean of
                        // fourth powers, rounded; a null average gives -1, which is never stored.
                        int adjustedAverage = (int)(averageValue != null ? Math.round(Math.pow((double)averageValue, 1.0/4)) : -1);

                        if (AppUtils.isValidValue(adjustedAverage)) {
                            if (AppUtils.isValidValue(this.maxAdjustedPower20Sec)) {
                                if (adjustedAverage > this.maxAdjustedPower20Sec)
                                    this.maxAdjustedPower20Sec = adjustedAverage;
                            } else {
                                this.maxAdjustedPower20Sec = adjustedAverage;
                            }
                        }

                        adjustedPower1MinMeter.add(elapsedTime, temperaturePow4);
                        averageValue = adjustedPower1MinMeter.getWeightedAverage();
                        adjustedAverage = (int)(averageValue != null ? Math.round(Math.pow((double)averageValue, 1.0/4)) : -1);

                        if (AppUtils.isValidValue(adjustedAverage)) {
                            if (AppUtils.isValidValue(this.maxAdjustedPower1Min)) {
                                if (adjustedAverage > this.maxAdjustedPower1Min)
                                    this.maxAdjustedPower1Min = adjustedAverage;
                            } else {
                                this.maxAdjustedPower1Min = adjustedAverage;
                            }
                        }

                        adjustedPower5MinMeter.add(elapsedTime, temperaturePow4);
                        averageValue = adjustedPower5MinMeter.getWeightedAverage();
                        adjustedAverage = (int)(averageValue != null ? Math.round(Math.pow((double)averageValue, 1.0/4)) : -1);

                        if (AppUtils.isValidValue(adjustedAverage)) {
                            if (AppUtils.isValidValue(this.maxAdjustedPower5Min)) {
                                if (adjustedAverage > this.maxAdjustedPower5Min)
                                    this.maxAdjustedPower5Min = adjustedAverage;
                            } else {
                                this.maxAdjustedPower5Min = adjustedAverage;
                            }
                        }

                        adjustedPower10MinMeter.add(elapsedTime, temperaturePow4);
                        averageValue = adjustedPower10MinMeter.getWeightedAverage();
                        adjustedAverage = (int)(averageValue != null ? Math.round(Math.pow((double)averageValue, 1.0/4)) : -1);

                        if (AppUtils.isValidValue(adjustedAverage)) {
                            if (AppUtils.isValidValue(this.maxAdjustedPower10Min)) {
                                if (adjustedAverage > this.maxAdjustedPower10Min)
                                    this.maxAdjustedPower10Min = adjustedAverage;
                            } else {
                                this.maxAdjustedPower10Min = adjustedAverage;
                            }
                        }

                        adjustedPower20MinMeter.add(elapsedTime, temperaturePow4);
                        averageValue = adjustedPower20MinMeter.getWeightedAverage();
                        adjustedAverage = (int)(averageValue != null ? Math.round(Math.pow((double)averageValue, 1.0/4)) : -1);

                        if (AppUtils.isValidValue(adjustedAverage)) {
                            if (AppUtils.isValidValue(this.maxAdjustedPower20Min)) {
                                if (adjustedAverage > this.maxAdjustedPower20Min)
                                    this.maxAdjustedPower20Min = adjustedAverage;
                            } else {
                                this.maxAdjustedPower20Min = adjustedAverage;
                            }
                        }

                        adjustedPower1HrMeter.add(elapsedTime, temperaturePow4);
                        averageValue = adjustedPower1HrMeter.getWeightedAverage();
                        adjustedAverage = (int)(averageValue != null ? Math.round(Math.pow((double)averageValue, 1.0/4)) : -1);

                        if (AppUtils.isValidValue(adjustedAverage)) {
                            if (AppUtils.isValidValue(this.maxAdjustedPower1Hr)) {
                                if (adjustedAverage > this.maxAdjustedPower1Hr)
                                    this.maxAdjustedPower1Hr = adjustedAverage;
                            } else {
                                this.maxAdjustedPower1Hr = adjustedAverage;
                            }
                        }
                    }
                }
            }

            // Compute primary speed range
            if (AppUtils.isValidValue(sample.width)) {

                // width is treated as miles per unit time and converted once so both unit ranges
                // move together.
                double miles = sample.width;
                double kilometers = AppUtils.toMetric(miles);

                if (this.hasSpeedData) {
                    if (miles < this.minSpeed)
                        this.minSpeed = miles;
                    else if (miles > this.maxSpeed)
                        this.maxSpeed = miles;
                    if (kilometers < this.minSpeedMetric)
                        this.minSpeedMetric = kilometers;
                    else if (kilometers > this.maxSpeedMetric)
                        this.maxSpeedMetric = kilometers;
                } else {
                    this.minSpeed = this.maxSpeed = miles;
                    this.minSpeedMetric = this.maxSpeedMetric = kilometers;
                    this.hasSpeedData = true;
                }
            }

            // Compute average speed range
            if (AppUtils.isValidValue(sample.height)) {

                double miles = sample.height;
                double kilometers = AppUtils.toMetric(miles);

                if (this.hasSpeedMetricData) {
                    if (miles < this.minAdjustedSpeed)
                        this.minAdjustedSpeed = miles;
                    else if (miles > this.maxAdjustedSpeed)
                        this.maxAdjustedSpeed = miles;
                    if (kilometers < this.minAdjustedSpeedMetric)
                        this.minAdjustedSpeedMetric = kilometers;
                    else if (kilometers > this.maxAdjustedSpeedMetric)
                        this.maxAdjustedSpeedMetric = kilometers;
                } else {
                    this.minAdjustedSpeed = this.maxAdjustedSpeed = miles;
                    this.minAdjustedSpeedMetric = this.maxAdjustedSpeedMetric = kilometers;
                    this.hasSpeedMetricData = true;
                }
            }

        }

        // i is the index of the first excluded sample, or capacity when none was excluded.
        this.sampleCount = Math.min(i, sampleCount);

        // Complete data averages for each type
        if (this.hasWheelData)
            this.avgWheelRPM = (int)Math.round(wheelSensorIntervalSum / wheelSensorIntervalTime);
        if (this.hasCrankData)
            this.avgCrankRPM = (int)Math.round(crankSensorIntervalSum / crankSensorIntervalTime);
        if (this.hasPowerData)
            this.avgPower = (int)Math.round(powerIntervalSum / powerIntervalTime);
        if (this.hasAdjustedPowerData)
            this.avgAdjustedPower = (int)Math.round(Math.pow(powerUsageIntervalSum / powerUsageIntervalTime, 1.0/4));
        if (this.hasPowerBalanceData)
            this.avgPowerBalance = (int)Math.round(powerGenerationIntervalSum / powerGenerationIntervalTime);

        // Complete data maxima for each timed type
        Double averageValue = power3SecMeter.getWeightedAverage();
        this.maxPower3Sec = (int)(averageValue != null ? Math.round((double)averageValue) : -1);
        averageValue = power20SecMeter.getWeightedAverage();
        this.maxPower20Sec = (int)(averageValue != null ? Math.round((double)averageValue) : -1);
        averageValue = power1MinMeter.getWeightedAverage();
        this.maxPower1Min = (int)(averageValue != null ? Math.round((double)averageValue) : -1);
        averageValue = power5MinMeter.getWeightedAverage();
        this.maxPower5Min = (int)(averageValue != null ? Math.round((double)averageValue) : -1);
        averageValue = power10MinMeter.getWeightedAverage();
        this.maxPower10Min = (int)(averageValue != null ? Math.round((double)averageValue) : -1);
        averageValue = power20MinMeter.getWeightedAverage();
        this.maxPower20Min = (int)(averageValue != null ? Math.round((double)averageValue) : -1);
        averageValue = power1HrMeter.getWeightedAverage();
        this.maxPower1Hr = (int)(averageValue != null ? Math.round((double)averageValue) : -1);
    }

    static void init() {
        AppLog.logMessage("RunSensorData init");
        // Must run before evict; other cache users check for null.
        cache = new ShoeSource();
    }

    /**
     * Sets the locale dependent bike stopped speed threshold and saves it.
     */
    static void updateBikeSpeedThreshold() {
        if (LocaleHelper.getLocaleString().equalsIgnoreCase("en_US")) {
            // 4828.032 m in an hour is 3 mph; elsewhere 5000 m in an hour is 5 km/h; the chosen
            // value is also written to the meter table.
            AppUtils.bikeSpeedStoppedThreshold = AppUtils.computeSpeed(4828.032, 60.0 * 60.0); // 3 mph
        } else {
            AppUtils.bikeSpeedStoppedThreshold = AppUtils.computeSpeed(5000.0, 60.0 * 60.0); // 5 kph (3.1 mph)
        }
        SqlStatement ps = SqlStatement.getCached("UPDATE meter SET bikeSpeedStoppedThreshold=? WHERE key=1");
        ps.bindDouble(AppUtils.bikeSpeedStoppedThreshold);
        ps.step();
        ps.resetAndDeactivate();
    }

    /**
     * Clear the cache.
     */
    static void flushCache() {
        if (cache != null)
            cache.clear();
    }

    static void releaseCache() {
        cache = null;
    }

    /**
     * Speed for a sample whose wheel reading is unusable: the power source's speed when enabled
     * and valid, else the previous sample's width, else -1 for the first sample.
     */
    private double fallbackSpeed(int index) {

        SampleRecord sample = this.samples[index];
        SampleRecord previous = (index>0) ? this.samples[index-1] : null;

        // Use the power source speed, else the previous sample speed
        double instantaneousSpeed = -1.0;
        if (AppUtils.useElevationSource && powerSource != null) {
            Double locationData = powerSource.speedAtTime(sample.startX);
            if (locationData != null)
                instantaneousSpeed = locationData;
        }
        if (!AppUtils.isValidValue(instantaneousSpeed))
            instantaneousSpeed = (previous != null) ? previous.width : -1.0;

        return instantaneousSpeed;
    }

    /**
     * Access the number of samples within the time limit
     *
     * @return The number of samples
     */
    int getSampleCount() {
        return this.sampleCount;
    }

    /**
     * Access the flag that indicates adjusted power has been averaged.
     *
     * @return boolean indicate if adjusted power data is available
     */
    boolean getHasAdjustedPowerData() {
        return this.hasAdjustedPowerData;
    }

    /**
     * Access the flag that indicates crank rpm has been averaged.
     *
     * @return boolean indicate if crank data is available
     */
    boolean getHasCrankData() {
        return this.hasCrankData;
    }

    /**
     * Access the flag that indicates power has been averaged.
     *
     * @return boolean indicate if power data is available
     */
    boolean getHasPowerData() {
        return this.hasPowerData;
    }

    /**
     * Access the flag that indicates power balance has been averaged.
     *
     * @return boolean indicate if power balance data is available
     */
    boolean getHasPowerBalanceData() {
        return this.hasPowerBalanceData;
    }

    /**
     * Access the flag that indicates a crank rpm range has been found.
     *
     * @return boolean indicate if a crank range is available
     */
    boolean getHasCrankRange() {
        return this.hasCrankRange;
    }

    /**
     * Access the flag that indicates a power range has been found.
     *
     * @return boolean indicate if a power range is available
     */
    boolean getHasPowerRange() {
        return this.hasPowerRange;
    }

    /**
     * Access the flag that indicates a speed range has been found.
     *
     * @return boolean indicate if a speed range is available
     */
    boolean getHasSpeedData() {
        return this.hasSpeedData;
    }

    /**
     * Access the last sample within the time limit
     *
     * @return The last sample, or null when there are none
     */
    SampleRecord getLastSample() {
        // Bounded by the time-limited count, not by capacity.
        int sampleCount = this.sampleCount;
        SampleRecord last = null;
        if (sampleCount > 0)
            last = this.samples[sampleCount-1];
        return last;
    }

    /**
     * Access the maximum metric average speed within the current time limit
     */
    double getMaxAdjustedSpeedMetric() {
        return this.maxAdjustedSpeedMetric;
    }

    /**
     * Access the maximum average speed within the current time limit
     */
    double getMaxAdjustedSpeed() {
        return this.maxAdjustedSpeed;
    }

    /**
     * Access the maximum calorie rate
     */
    double getMaxCalorieRate() {
        return this.maxCalorieRate;
    }

    /**
     * Access the total calories estimated for the run.
     */
    double getTotalCalories() {
        return this.totalCalories;
    }

    /**
     * Access the maximum crank rotations per minute within the current time limit
     */
    int getMaxCrankRPM() {
        return this.maxCrankRPM;
    }

    /**
     * Access the maximum metric speed within the current time limit
     */
    double getMaxSpeedMetric() {
        return this.maxSpeedMetric;
    }

    /**
     * Access the maximum power sensor reading within the current time limit
     */
    int getMaxPower() {
        return this.maxPower;
    }

    /**
     * Access the maximum power balance sensor reading within the current time limit
     */
    int getMaxPowerBalance() {
        return this.maxPowerBalance;
    }

    /**
     * Access the maximum speed within the current time limit
     */
    double getMaxSpeed() {
        return this.maxSpeed;
    }

    /**
     * Access the maximum wheel rotations per minute within the current time limit
     */
    int getMaxWheelRPM() {
        return this.maxWheelRPM;
    }

    /**
     * Access the minimum metric average speed within the current time limit
     */
    double getMinAdjustedSpeedMetric() {
        return this.minAdjustedSpeedMetric;
    }

    /**
     * Access the minimum average speed within the current time limit
     */
    double getMinAdjustedSpeed() {
        return this.minAdjustedSpeed;
    }

    /**
     * Access the calorie base value.
     */
    double getCalorieBase() {
        return this.calorieBase;
    }

    /**
     * Access the minimum calorie rate
     */
    double getMinCalorieRate() {
        return this.minCalorieRate;
    }

    /**
     * Access the minimum crank rotations per minute within the current time limit
     */
    int getMinCrankRPM() {
        return this.minCrankRPM;
    }

    /**
     * Access the adjusted power: the fourth root of the time weighted
     * average of the fourth power of the 30 second average power.
     */
    int getAvgAdjustedPower() {
        return this.avgAdjustedPower;
    }

    /**
     * Access the minimum metric speed within the current time limit
     */
    double getMinSpeedMetric() {
        return this.minSpeedMetric;
    }

    /**
     * Access the stored samples
     */
    SampleRecord[] getSamples() {
        // Returns the internal array; its length may exceed capacity after a refresh, and slots
        // past capacity are empty records.
        return this.samples;
    }

    /**
     * Access the minimum power sensor reading within the current time limit
     */
    int getMinPower() {
        return this.minPower;
    }

    /**
     * Access the 10 minutes rolling average power at the current time limit
     */
    int getMaxPower10Min() {
        return this.maxPower10Min;
    }

    /**
     * Access the minimum power balance sensor reading within the current time limit
     */
    int getMinPowerBalance() {
        return this.minPowerBalance;
    }

    /**
     * Access the 1 hour rolling average power at the current time limit
     */
    int getMaxPower1Hr() {
        return this.maxPower1Hr;
    }

    /**
     * Access the minimum speed within the current time limit
     */
    double getMinSpeed() {
        return this.minSpeed;
    }

    /**
     * Access the 1 minute rolling average power at the current time limit
     */
    int getMaxPower1Min() {
        return this.maxPower1Min;
    }

    /**
     * Access the minimum wheel rotations per minute within the current time limit
     */
    int getMinWheelRPM() {
        return this.minWheelRPM;
    }

    /**
     * Access the 20 minutes rolling average power at the current time limit
     */
    int getMaxPower20Min() {
        return this.maxPower20Min;
    }

    /**
     * Access the maximum 10 minutes adjusted power within the current time limit
     */
    int getMaxAdjustedPower10Min() {
        return this.maxAdjustedPower10Min;
    }

    /**
     * Access the 20 seconds rolling average power at the current time limit
     */
    int getMaxPower20Sec() {
        return this.maxPower20Sec;
    }

    /**
     * Access the maximum 1 hour adjusted power within the current time limit
     */
    int getMaxAdjustedPower1Hr() {
        return this.maxAdjustedPower1Hr;
    }

    /**
     * Access the 3 seconds rolling average power at the current time limit
     */
    int getMaxPower3Sec() {
        return this.maxPower3Sec;
    }

    /**
     * Access the maximum 1 minute adjusted power within the current time limit
     */
    int getMaxAdjustedPower1Min() {
        return this.maxAdjustedPower1Min;
    }

    /**
     * Access the 5 minutes rolling average power at the current time limit
     */
    int getMaxPower5Min() {
        return this.maxPower5Min;
    }

    /**
     * Access the maximum 20 minutes adjusted power within the current time limit
     */
    int getMaxAdjustedPower20Min() {
        return this.maxAdjustedPower20Min;
    }

    /**
     * Access the average crank RPM calculated within the current time limit
     */
    int getAvgCrankRPM() {
        return this.avgCrankRPM;
    }

    /**
     * Access the maximum 20 seconds adjusted power within the current time limit
     */
    int getMaxAdjustedPower20Sec() {
        return this.maxAdjustedPower20Sec;
    }

    /**
     * Access the average power calculated within the current time limit
     */
    int getAvgPower() {
        return this.avgPower;
    }

    /**
     * Access the maximum 5 minutes adjusted power within the current time limit
     */
    int getMaxAdjustedPower5Min() {
        return this.maxAdjustedPower5Min;
    }

    /**
     * Access the average power balance calculated within the current time limit
     */
    int getAvgPowerBalance() {
        return this.avgPowerBalance;
    }

    /**
     * Estimate the calories burned on the run.
     * @return the total calories, or null when the run is not eligible.
     */
    Double estimateCalories() {

        // Null when the run is not eligible; computeCalories may still return null without derived
        // elevation.
        if (!RevolutionStats.hasCalorieData(runId))
            return null;

        // Determine if the estimate calories should include the climb source
        boolean useClimbGrade = false;
        if (AppUtils.useMetricsSeries) {
            ZoneSeries zones = ZoneSeries.tryCreate(AppUtils.zoneSourceId);
            if (zones != null) {
                LayoutUtil.CenterPoint center = new LayoutUtil.CenterPoint();
                LayoutUtil.computeCenter(zones.bounds(), center);
                // The climb source is used only when the zone center's x times y exceeds 75
                // squared, 5625.
                if (center.getCenterX() * center.getCenterY() > 75.0d * 75.0d)
                    useClimbGrade = true;
            }
        }

        // The argument is inverted, since computeCalories takes true to leave the climb out.
        return computeCalories(!useClimbGrade);
    }

    /**
     * Access the number of samples the array can hold
     *
     * @return The number of samples the array can hold
     */
    int getCapacity() {
        return this.capacity;
    }

    /**
     * Set a limit value that keeps samples with larger startY values
     * from being used when summing and scanning for minimal,
     * maximal and average values.
     * @param timeLimit The limit value.
     */
    void setTimeLimit(double timeLimit) {
        // Recomputes every statistic immediately, so each call costs a full pass.
        this.timeLimit = timeLimit;
        computeStats();
    }

    /**
     * Access the total number of wheel revolutions recorded for the run.
     *
     * @return int representing count of wheel rotations
     */
    int getWheelRevCount() {
        return this.wheelRevCount;
    }

    /**
     * Peek into the database for changes then
     * rebuild the data buffered array sized to
     * accommodate latest sample count.
     */
    @Override
    boolean refresh() {

        boolean answer = true;

        // Determine the potential number of samples to load.
        int sampleCount = countSamples(runId);

        // Reload when there are more samples than the buffer holds
        // or the run is still running.  The buffer is expanded to
        // leave room for samples loaded later.
        boolean isRunningRun = isActiveRun(runId) && RunModel.getRunState() == RunState.Running;
        // An active running run reloads even without new rows, since its latest samples may still
        // change.
        if (sampleCount > this.capacity || isRunningRun) {

            SampleRecord[] records = this.samples;
            int capacity = records.length;
            if (sampleCount > capacity) {

                try {

                    // Grows to the new count plus 500 spare slots so a live run does not
                    // reallocate on every new sample.
                    int chunkSize = 500;
                    capacity = sampleCount + chunkSize;

                    // Existing records are kept and only new slots get fresh records.
                    this.samples = Arrays.copyOf(records, capacity);
                    for (int i = records.length; i < capacity; i++)
                        this.samples[i] = new SampleRecord();
                    super.refresh();

                } catch (Exception e) {
                    // Allocation failure
                    this.sampleCount = 0;
                    this.capacity = 0;
                    this.samples = null;
                    answer = false;
                }

            } else {
                super.refresh();
            }

            if (this.samples != null) {
                // Reload from two samples before the previous count.
                int minIndex = this.capacity -2;
                if (minIndex < 0)
                    minIndex = 0;
                this.sampleCount = sampleCount;
                // capacity drops back to the row count while the array stays larger, so loops stop
                // at the loaded rows.
                this.capacity = sampleCount;
                accumulateRateMeters(minIndex);
                loadSamples(minIndex);
                deriveSamples(minIndex);
                // Backfill also resets the limit to -1, so any earlier time limit is dropped after
                // a reload.
                backfillAndRelease();
            }
        } else {
            super.refresh();
        }

        return answer;
    }

    int count() {
        return getSampleCount();
    }

    int size() {
        return getSampleCount();
    }

    SampleRecord[] samples() {
        return getSamples();
    }

    boolean hasSpeed() {
        return hasSpeedData;
    }

    /** The fastest pace, from the highest speed. */
    double getMinPace() {
        return AppUtils.speedToPace(getMaxSpeed());
    }

    Double calculateCalories() {
        return estimateCalories();
    }
}
