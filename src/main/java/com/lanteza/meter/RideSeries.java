/*
 * Splits one ride, either stored or still in progress, into fixed-length distance intervals and
 * builds an ActivityMetrics sample for any interval on request. The constructor reads the ride's
 * series and flags once and works out the interval count from the total distance. buildSample is
 * the one builder. With a single interval it copies whole-ride totals; with several it looks up
 * start and end offsets in the best available series and takes the differences. The last sample
 * and the trailing sample take their end values from the ride totals instead of the series.
 * getValidCount and getLastNonZero build every sample once, lazily, to find those that carry a lap
 * number.
 */
package com.lanteza.meter;

import com.google.android.gms.maps.model.LatLng;

final class RideSeries {
    private final int rideId;
    /**
     * Length of each split, in the same units as the series distance offsets. The constructor
     * divides the total distance by it to get count, and each non-last split starts at ndx times
     * this value.
     */
    private final double intervalLength;
    private final DistanceUnit2 settings;
    /**
     * Optional start bound, -1 from create. It is tested with AppUtils.isValidTime, and when valid
     * it serves as the end time of the last sample and as the point for the AtCount lookups.
     */
    private final double startDistance;
    /**
     * Optional end bound, -1 from create. It is tested with AppUtils.isValidDistance, and when
     * valid it replaces the ride's own distance, both for count and for the totals of the last
     * sample.
     */
    private final double totalDistance;
    /**
     * When set, getSampleAt(Trailing) returns the last split as it is and never builds a separate
     * trailing sample.
     */
    private final boolean isTimed;
    /**
     * True only when this ride is RunModel's active run and that run is not done. It picks live
     * RunModel values over stored RunStore values in the constructor and in buildSample.
     */
    private final boolean isCurrentActivity;
    /**
     * Number of splits. Valid indices for getSample are 0 to count - 1.
     */
    private int count;
    /**
     * -1 means not yet computed. countValid fills it, and so does the call that sets lastNonZero.
     */
    private int validCount;
    /**
     * Stays -1 when no sample has a positive lap number, so getLastNonZero rebuilds every sample
     * on each call in that case.
     */
    private int lastNonZero;
    private final boolean hasPower;
    /**
     * Per-ride series, any of which may be null. Each use below checks for null first and falls
     * back to 0, -1 or a null position.
     */
    private final RunDataSeries mapSource;
    private final MetricsSeries altitudeSource;
    private final EnergySeries heartRateSource;
    private final MeasureSeries powerSource;
    private final ChartSeriesBase stepSource;
    private final DataSeries temperatureSource;
    private final ValueSource gradientSource;
    private final AltitudeSeries6 speedSource;
    /**
     * These three flags choose which series supplies times and speeds for multi-split samples.
     * Steps take precedence, then power, then location; with none of them, times are 0.
     */
    private final boolean hasLocation;
    private final boolean hasPowerData;
    private final boolean hasStepData;
    /**
     * Its type gives the minimum number of seconds a partial split needs before its speed is set,
     * and isDampenFastest chooses the fastest-speed lookup when only location data exists.
     */
    private final Activity2 profile;
    /**
     * When true, the single-split sample uses the fixed map-center coordinates read in the
     * constructor instead of a position looked up at a distance.
     */
    private final boolean hasStoredPosition;
    /**
     * Each predicate suppresses a group of fields in the single-split sample. isActive also caps
     * count at 1, and isDirty suppresses temperature in every sample.
     */
    private final FeatureFlags2 skipFlags;
    /**
     * 0 when the ride record is missing. Intensity factor and training stress score are set only
     * when this is positive.
     */
    private final int thresholdPower;
    /**
     * Filled from the map center only when hasStoredPosition is true; otherwise these keep their
     * default 0.
     */
    private double storedLatitude;
    private double storedLongitude;
    private double storedAltitude;
    /**
     * Set only for a live ride whose last split is partial. It marks that last sample active,
     * which changes how its speed is computed.
     */
    private boolean roundUp;

    /**
     * Resolves the ride's total distance, and a total time used only for the zero-distance case,
     * from the bounds, from RunModel or from RunStore. It then turns the distance into a split
     * count.
     */
    private RideSeries(int rideId, double intervalLength, DistanceUnit2 settings, double startDistance, double totalDistance, boolean isTimed) {
        // Local copies hold the resolved totals, so the fields keep the values the caller passed.
        double totalDistance2 = totalDistance;
        double startDistance2 = startDistance;
        double totalTime;
        this.rideId = rideId;
        this.intervalLength = intervalLength;
        this.settings = settings;
        this.startDistance = startDistance;
        this.totalDistance = totalDistance;
        this.isTimed = isTimed;
        this.isCurrentActivity = rideId == RunModel.getActiveRunId() && !RunModel.isRunDone();
        this.count = 0;
        this.validCount = -1;
        this.lastNonZero = -1;
        this.hasPower = RunStore.isStopDetection(rideId);
        this.mapSource = RunDataSeries.create(rideId);
        this.altitudeSource = MetricsSeries.createNonEmpty(rideId);
        this.heartRateSource = EnergySeries.create(rideId);
        this.powerSource = MeasureSeries.forRun(rideId);
        this.stepSource = ChartSeriesBase.create(rideId);
        this.temperatureSource = DataSeries.createIfPresent(rideId);
        this.gradientSource = RunStore.calorieDataList(rideId);
        this.speedSource = AltitudeSeries6.create(rideId);
        this.hasLocation = ElevationData.isStoredRun(rideId);
        this.hasPowerData = RevolutionStats.hasPowerData(rideId);
        this.hasStepData = StepRunData.hasStrideData(rideId);
        this.profile = RunStore.getActivity(rideId);
        this.hasStoredPosition = RunStore.usesIndoors(rideId);
        this.skipFlags = RunStore.getRunFeatureFlags(rideId);
        // Loads only the threshold power field of the ride record.
        RunStore thresholdRecord = RunStore.loadRun(rideId, OptionSet.of(RunField.ThresholdPower));
        this.thresholdPower = thresholdRecord != null ? thresholdRecord.getThresholdPower() : 0;
        if (this.hasStoredPosition) {
            RunStore.GeoPoint center = RunStore.getMapCenter(rideId);
            this.storedLatitude = center.getLatitude();
            this.storedLongitude = center.getLongitude();
            this.storedAltitude = center.getLatitudeOrAltitude();
        }
        // A valid caller-supplied end distance is used as it is. totalTime then stays 0, so a zero
        // end distance yields zero splits.
        if (AppUtils.isValidDistance(totalDistance)) {
            totalTime = 0.0d;
        } else {
            // For the live ride the distance comes from RunModel. The time is the start bound, or
            // RunModel's elapsed value, plus a correction.
            if (this.isCurrentActivity) {
                totalDistance2 = RunModel.getDistanceTotal();
                double correction;
                // The start bound is used with speedSource's correction when valid. Otherwise
                // RunModel's values apply, with a null elapsed value treated as 0.
                if (AppUtils.isValidTime(startDistance)) {
                    correction = this.speedSource != null ? this.speedSource.getCorrection(startDistance) : 0.0d;
                } else {
                    Double elapsed = RunModel.getDistance();
                    startDistance2 = elapsed != null ? elapsed : 0.0d;
                    correction = RunModel.getAltitude();
                }
                totalTime = startDistance2 + correction;
            } else {
                // For a stored ride the totals come from RunInfo, and the time includes the
                // stopped time. A missing RunInfo gives zero distance and zero time, hence zero
                // splits.
                RunStore.RunInfo runInfo = RunStore.getRunInfo(rideId);
                if (runInfo == null) {
                    totalTime = 0.0d;
                    totalDistance2 = 0.0d;
                } else {
                    totalDistance2 = runInfo.getDistance();
                    totalTime = runInfo.getRunTime() + runInfo.getStoppedTime();
                }
            }
        }
        // For example, with distance 2530 and interval 1000, the floor is 2 and the remainder 530
        // adds a partial third split, so count is 3. With distance 2003 the remainder 3 is under
        // 5, so count stays 2 and the last split absorbs the extra 3.
        double floor = Math.floor(totalDistance2 / this.intervalLength);
        // A remainder of at least 5 starts another, partial interval
        if (totalDistance2 - this.intervalLength * floor >= 5.0d) {
            // Only a live ride marks its partial last split active. A stored ride leaves roundUp
            // false.
            this.roundUp = this.isCurrentActivity;
            floor += 1.0d;
        }
        this.count = (int) floor;
        // A ride with time but almost no distance still gets one split. For instance, distance 4
        // with interval 1000 gives floor 0 and remainder 4 under 5, yet count becomes 1 if
        // totalTime is 120.
        if (this.count == 0 && totalTime > 0.0d) {
            this.count = 1;
        }
        // With isActive set, the ride is always treated as a single split, so every sample goes
        // through the whole-ride branch of buildSample.
        if (this.skipFlags.isActive() && this.count > 1) {
            this.count = 1;
        }
    }

    /**
     * Tests whether a distance lies within 5 of the nearest multiple of the interval length. With
     * interval 1000, 2997 rounds to 3, and 3000 - 2997 = 3 gives true. 2500 rounds to 3, and the
     * gap of 500 gives false.
     */
    private boolean isOnInterval(double calories) {
        double round = Math.round(calories / this.intervalLength);
        double d = this.intervalLength;
        return Math.abs((round * d) - calories) < 5.0d;
    }

    /**
     * Builds every sample in index order, each with its own store lookups, to count those with a
     * positive lap number. lastNonZero ends as the lap number of the highest such index.
     */
    private void countValid() {
        this.validCount = 0;
        for (int i = 0; i < this.count; i++) {
            int lapNumber = getSample(i).getLapNumber();
            if (lapNumber > 0) {
                this.validCount++;
                this.lastNonZero = lapNumber;
            }
        }
    }

    /**
     * Passes -1 for both bounds, which the constructor tests with isValidTime and isValidDistance,
     * and leaves isTimed false.
     */
    static RideSeries create(int rideId2, double intervalLength2, DistanceUnit2 settings2) {
        return new RideSeries(rideId2, intervalLength2, settings2, -1.0d, -1.0d, false);
    }

    /**
     * from becomes the start bound and to the end bound. Both then go through the same validity
     * checks as the values passed by create.
     */
    static RideSeries createWithBounds(int rideId2, double intervalLength2, DistanceUnit2 settings2, double from, double to, boolean isTimed2) {
        return new RideSeries(rideId2, intervalLength2, settings2, from, to, isTimed2);
    }

    int getCount() {
        return this.count;
    }

    /**
     * The first call triggers the full scan in countValid; later calls return the cached count.
     */
    int getValidCount() {
        if (this.validCount == -1) {
            countValid();
        }
        return this.validCount;
    }

    int getLastNonZero() {
        if (this.lastNonZero == -1) {
            countValid();
        }
        return this.lastNonZero;
    }

    /**
     * Current returns the last split. Previous returns the second to last, or null when count is
     * below 2, and any other period value returns null. Trailing returns the last split unless
     * isTimed is false and that split's end offset is not within 5 of an interval multiple. In
     * that case it builds a sample covering one interval length back from the totals: a last split
     * ending at 2530 with interval 1000 yields a trailing sample from 1530 to 2530. A ride with
     * zero splits returns null for every period.
     */
    ActivityMetrics getSampleAt(SplitPeriod period) {
        ActivityMetrics last = this.count > 0 ? getSample(this.count - 1) : null;
        if (last == null) {
            return null;
        }
        if (period != SplitPeriod.Current) {
            if (period == SplitPeriod.Previous) {
                ActivityMetrics previous = null;
                if (this.count > 1) {
                    previous = getSample(this.count - 2);
                }
                return previous;
            } else if (period != SplitPeriod.Trailing) {
                return null;
            } else {
                if (!this.isTimed && !isOnInterval(last.getEndDistanceOffset())) {
                    return buildSample(-1, true);
                }
            }
        }
        return last;
    }

    ActivityMetrics getSample(int ndx) {
        return buildSample(ndx, false);
    }

    /**
     * Returns null for an index outside 0 to count - 1 unless isTrailing is set; getSampleAt
     * passes -1 for the trailing sample. The sample is built in three steps. First the end totals
     * are resolved, when needed. Then either the whole-ride branch (count 1) or the split branch
     * (count above 1) fills the fields. Finally a lap number is set when the end lands on a whole
     * display unit. When count is 1 the only index is also the last, so the whole-ride branch
     * always has totals.
     */
    ActivityMetrics buildSample(int ndx, boolean isTrailing) {
        if (ndx >= 0 && ndx < this.count || isTrailing) {
            ActivityMetrics sample = new ActivityMetrics();
            boolean isLast = ndx == this.count - 1;
            // The last and the trailing sample take their end values from the run totals
            boolean useTotals = isLast || isTrailing;
            // Only the live ride's partial last split is active, never the trailing sample. An
            // active sample skips the unconditional average-speed step below.
            sample.setActive(this.roundUp && isLast && !isTrailing);
            double time;
            double timeCorrection;
            double distance;
            double powerOutput;
            double calories;
            double ascent;
            double descent;
            int steps;
            // End totals come from one of three sources: series values at a caller-supplied end
            // distance, live or stored ride totals when the start bound is invalid, or AtCount
            // lookups at a valid start bound.
            if (useTotals) {
                // A valid end distance is the sample's end. Its ascent, descent, calories, steps
                // and power output are read from the series at that distance.
                if (AppUtils.isValidDistance(this.totalDistance)) {
                    if (AppUtils.isValidTime(this.startDistance)) {
                        time = this.startDistance;
                        timeCorrection = this.speedSource != null ? this.speedSource.getCorrection(time) : 0.0d;
                    } else {
                        // A null elapsed value from RunModel leaves both time and correction at 0.
                        Double elapsed = RunModel.getDistance();
                        if (elapsed != null) {
                            time = elapsed;
                            timeCorrection = RunModel.getAltitude();
                        } else {
                            time = 0.0d;
                            timeCorrection = 0.0d;
                        }
                    }
                    distance = this.totalDistance;
                    if (this.altitudeSource != null) {
                        ascent = this.altitudeSource.ascentOffsetAtDistance(distance);
                        descent = this.altitudeSource.descentOffsetAtDistance(this.totalDistance);
                    } else {
                        descent = 0.0d;
                        ascent = 0.0d;
                    }
                    calories = this.gradientSource != null ? this.gradientSource.caloriesOffsetAtDistance(this.totalDistance) : 0.0d;
                    Integer stepCount;
                    if (this.stepSource != null && (stepCount = this.stepSource.stepCountAtDistance(this.totalDistance)) != null) {
                        steps = stepCount;
                    } else {
                        steps = 0;
                    }
                    powerOutput = this.powerSource != null ? this.powerSource.powerOutputAtDistance(this.totalDistance) : 0.0d;
                } else if (!AppUtils.isValidTime(this.startDistance)) {
                    if (this.isCurrentActivity) {
                        Double elapsed = RunModel.getDistance();
                        if (elapsed != null) {
                            time = elapsed;
                            timeCorrection = RunModel.getAltitude();
                        } else {
                            time = 0.0d;
                            timeCorrection = 0.0d;
                        }
                        distance = RunModel.getDistanceTotal();
                        ascent = RunModel.getTotalAscent();
                        descent = RunModel.getDistancePerStep();
                        calories = RunModel.getEnergy();
                        Integer stepCount = RunModel.getStepCount();
                        steps = stepCount != null ? stepCount.intValue() : 0;
                        powerOutput = RunModel.getPowerOutput();
                    } else {
                        RunStore.RunInfo runInfo = RunStore.getRunInfo(this.rideId);
                        if (runInfo != null) {
                            time = runInfo.getRunTime();
                            timeCorrection = runInfo.getStoppedTime();
                            distance = runInfo.getDistance();
                            ascent = runInfo.getAscent();
                            descent = runInfo.getDescent();
                            calories = runInfo.getCalories();
                        } else {
                            ascent = 0.0d;
                            descent = 0.0d;
                            distance = 0.0d;
                            time = 0.0d;
                            timeCorrection = 0.0d;
                            calories = 0.0d;
                        }
                        OptionSet fields = OptionSet.ofAll(RunField.Steps, RunField.PowerOutput, RunField.BitsEnd);
                        RunStore record = RunStore.loadRun(this.rideId, fields);
                        if (record == null) {
                            steps = 0;
                            powerOutput = 0.0d;
                        } else {
                            steps = record.getSteps();
                            powerOutput = record.getPowerOutput();
                        }
                    }
                } else {
                    time = this.startDistance;
                    timeCorrection = this.speedSource != null ? this.speedSource.getCorrection(time) : 0.0d;
                    distance = RunModel.getDistanceTotal();
                    if (this.altitudeSource != null) {
                        ascent = this.altitudeSource.ascentOffsetAtCount(this.startDistance);
                        descent = this.altitudeSource.descentOffsetAtCount(this.startDistance);
                    } else {
                        ascent = 0.0d;
                        descent = 0.0d;
                    }
                    calories = this.gradientSource != null ? this.gradientSource.caloriesOffsetAtCount(this.startDistance) : 0.0d;
                    Integer stepCount;
                    if (this.stepSource != null && (stepCount = this.stepSource.stepCountAtCount(this.startDistance)) != null) {
                        steps = stepCount;
                    } else {
                        steps = 0;
                    }
                    powerOutput = this.powerSource != null ? this.powerSource.powerOutputAtCount(this.startDistance) : 0.0d;
                }
            } else {
                descent = 0.0d;
                ascent = 0.0d;
                calories = 0.0d;
                distance = 0.0d;
                steps = 0;
                time = 0.0d;
                timeCorrection = 0.0d;
                powerOutput = 0.0d;
            }
            // Single split: the ride totals are copied directly. The end time offset is time plus
            // correction, and the correction alone is the stopped time.
            if (this.count == 1) {
                sample.setEndTimeOffset(time + timeCorrection);
                sample.setIntervalRunTime(time);
                sample.setEndRunTimeOffset(time);
                sample.setStoppedTime(timeCorrection);
                if (this.hasStoredPosition) {
                    sample.setLatitude(this.storedLatitude);
                    sample.setLongitude(this.storedLongitude);
                } else {
                    LatLng position = this.mapSource != null ? this.mapSource.latLngAtDistance(distance) : null;
                    sample.setLatitude(position != null ? position.latitude : 0.0d);
                    sample.setLongitude(position != null ? position.longitude : 0.0d);
                }
                // Each skipFlags predicate blocks its group of fields, which then keep whatever
                // default ActivityMetrics gives them.
                if (!this.skipFlags.isReady()) {
                    sample.setAltitude(this.altitudeSource != null ? this.altitudeSource.altitudeAtDistance(distance) : 0.0d);
                }
                if (!this.skipFlags.isActive()) {
                    sample.setIntervalDistance(distance);
                    sample.setEndDistanceOffset(distance);
                }
                if (!this.skipFlags.isActive()) {
                    // For the live ride, measure.value starts at -1 and is read after
                    // getCurrentDistance as the time paired with the returned distance. Average
                    // speed and pace come from that pair.
                    if (this.isCurrentActivity) {
                        Measure measure = new Measure(-1.0d);
                        double currentDistance = RunModel.getCurrentDistance(true, measure);
                        double measuredTime = measure.value;
                        sample.setAverageSpeed(AppUtils.computeSpeed(currentDistance, measuredTime));
                        sample.setAveragePace(AppUtils.computePace(currentDistance, measuredTime));
                    } else {
                        sample.setAverageSpeed(AppUtils.computeSpeed(distance, time));
                        sample.setAveragePace(AppUtils.computePace(distance, time));
                    }
                }
                if (!this.skipFlags.isPaused()) {
                    // Fastest values come from the stored ride. They are then clamped so the
                    // fastest speed is never below the average speed and the fastest pace never
                    // above the average pace, but only when the stored value passes the AppUtils
                    // validity check.
                    RunStore.SpeedPace fastest = RunStore.getFastestSpeedAndPace(this.rideId, false);
                    sample.setFastestSpeed(fastest != null ? fastest.getSpeed() : 0.0d);
                    sample.setFastestPace(fastest != null ? fastest.getPace() : 0.0d);
                    if (AppUtils.isValidSpeed(sample.getFastestSpeed()) && sample.getFastestSpeed() < sample.getAverageSpeed()) {
                        sample.setFastestSpeed(sample.getAverageSpeed());
                    }
                    if (AppUtils.isValidPace(sample.getFastestPace()) && sample.getFastestPace() > sample.getAveragePace()) {
                        sample.setFastestPace(sample.getAveragePace());
                    }
                }
                if (!this.skipFlags.isVisible()) {
                    sample.setAscent(ascent);
                    sample.setEndAscentOffset(ascent);
                    sample.setDescent(descent);
                    sample.setEndDescentOffset(descent);
                    sample.setCalories(calories);
                    sample.setEndCaloriesOffset(calories);
                }
                // Whole-ride summaries are loaded only when the matching series exists. Each
                // loadRun requests just the listed fields, and a missing record leaves those
                // sample fields unset.
                if (this.heartRateSource != null) {
                    OptionSet heartRateFields = OptionSet.ofAll(RunField.MaxHeartRate, RunField.AvgHeartRate, RunField.BitsEnd);
                    RunStore heartRateRecord = RunStore.loadRun(this.rideId, heartRateFields);
                    if (heartRateRecord != null) {
                        sample.setMaxHeartRate(heartRateRecord.getMaxHeartRate());
                        sample.setAvgHeartRate(heartRateRecord.getAvgHeartRate());
                    }
                }
                if (this.powerSource != null) {
                    OptionSet powerFields = OptionSet.ofAll(RunField.MaxCrankRPM, RunField.AvgCrankRPM, RunField.MaxPower, RunField.AvgPower, RunField.AdjustedPower, RunField.AvgPowerBalance, RunField.PowerOutput, RunField.PowerVariability, RunField.PowerIntensity, RunField.PowerScore, RunField.BitsEnd);
                    RunStore powerRecord = RunStore.loadRun(this.rideId, powerFields);
                    if (powerRecord != null) {
                        sample.setMaxCrankRpm(powerRecord.getMaxCrankRpm());
                        sample.setAvgCrankRpm(powerRecord.getAvgCrankRpm());
                        sample.setMaxPower(powerRecord.getMaxPower());
                        sample.setAvgPower(powerRecord.getAvgPower());
                        sample.setNormalizedPower(powerRecord.getAdjustedPower());
                        sample.setPowerBalance(powerRecord.getAvgPowerBalance());
                        sample.setPowerOutput(powerRecord.getPowerOutput());
                        sample.setEndPowerOutputOffset(powerRecord.getPowerOutput());
                        sample.setVariabilityIndex(powerRecord.getPowerVariability());
                        sample.setIntensityFactor(powerRecord.getPowerIntensity());
                        sample.setTrainingStressScore(powerRecord.getPowerScore());
                    }
                }
                if (this.stepSource != null) {
                    OptionSet stepFields = OptionSet.ofAll(RunField.Steps, RunField.MaxStepsPM, RunField.AvgStepsPM, RunField.BitsEnd);
                    RunStore stepRecord = RunStore.loadRun(this.rideId, stepFields);
                    if (stepRecord != null) {
                        sample.setSteps(stepRecord.getSteps());
                        sample.setEndStepsOffset(stepRecord.getSteps());
                        sample.setMaxStepsPerMinute(stepRecord.getMaxStepsPerMinute());
                        sample.setAvgStepsPerMinute(stepRecord.getAvgStepsPerMinute());
                    }
                }
                if (!this.skipFlags.isDirty() && this.temperatureSource != null) {
                    OptionSet temperatureFields = OptionSet.ofAll(RunField.MinTemperature, RunField.AvgTemperature, RunField.MaxTemperature, RunField.BitsEnd);
                    RunStore temperatureRecord = RunStore.loadRun(this.rideId, temperatureFields);
                    if (temperatureRecord != null) {
                        sample.setMinTemperature(temperatureRecord.getMinTemperature());
                        sample.setAvgTemperature(temperatureRecord.getAvgTemperature());
                        sample.setMaxTemperature(temperatureRecord.getMaxTemperature());
                    }
                }
            } else if (this.count > 1) {
                double distanceStart;
                // The trailing start is one interval before the total end, for example 2530 - 1000
                // = 1530. A regular split starts at ndx times the interval, so split 2 with
                // interval 1000 starts at 2000.
                if (isTrailing) {
                    distanceStart = distance - this.intervalLength;
                } else {
                    distanceStart = this.intervalLength * ndx;
                }
                // The clamp covers a trailing sample whose total distance is shorter than one
                // interval.
                if (distanceStart < 0.0d) {
                    distanceStart = 0.0d;
                }
                // Splits that are not last end exactly one interval after their start. The last
                // keeps the total distance, so a 2530 total gives a final span of 2000 to 2530,
                // which is 530.
                if (!useTotals) {
                    distance = this.intervalLength + distanceStart;
                }
                sample.setEndDistanceOffset(distance);
                double span = distance - distanceStart;
                sample.setIntervalDistance(span < 0.0d ? 0.0d : span);
                double startTime;
                double endTime;
                // Moving-time offsets come from the preferred series: step data, then power data,
                // then location. Split 0 starts at 0 without a lookup. The trailing sample has ndx
                // -1, so it always looks its start up.
                if (!this.hasStepData) {
                    if (this.hasPowerData) {
                        if (ndx != 0 && this.powerSource != null) {
                            startTime = this.powerSource.countAtDistance(distanceStart);
                        } else {
                            startTime = 0.0d;
                        }
                        endTime = this.powerSource != null ? this.powerSource.countAtDistance(distance) : 0.0d;
                    } else if (!this.hasLocation) {
                        startTime = 0.0d;
                        endTime = 0.0d;
                    } else {
                        if (ndx != 0 && this.mapSource != null) {
                            startTime = this.mapSource.countAtDistance(distanceStart);
                        } else {
                            startTime = 0.0d;
                        }
                        endTime = this.mapSource != null ? this.mapSource.countAtDistance(distance) : 0.0d;
                    }
                } else {
                    if (ndx != 0 && this.stepSource != null) {
                        startTime = this.stepSource.countAtDistance(distanceStart);
                    } else {
                        startTime = 0.0d;
                    }
                    endTime = this.stepSource != null ? this.stepSource.countAtDistance(distance) : 0.0d;
                }
                // The last and the trailing sample end at the resolved total time, so their end
                // matches the ride total instead of the series.
                if (useTotals) {
                    endTime = time;
                }
                // The clamp guards against a start lookup that exceeds the end lookup.
                double movingTime = endTime - startTime;
                if (movingTime < 0.0d) {
                    movingTime = 0.0d;
                }
                sample.setIntervalRunTime(movingTime);
                sample.setEndRunTimeOffset(endTime);
                double endElapsed;
                double startElapsed;
                // Elapsed-time offsets follow the same series preference. The last and trailing
                // samples end at the total time plus correction, matching the single-split case.
                if (this.hasStepData) {
                    if (ndx != 0 && this.stepSource != null) {
                        startElapsed = this.stepSource.timeOffsetAtDistance(distanceStart);
                    } else {
                        startElapsed = 0.0d;
                    }
                    if (!useTotals) {
                        endElapsed = this.stepSource == null ? 0.0d : this.stepSource.timeOffsetAtDistance(distance);
                    } else {
                        endElapsed = time + timeCorrection;
                    }
                } else if (this.hasPowerData) {
                    if (ndx != 0 && this.powerSource != null) {
                        startElapsed = this.powerSource.timeOffsetAtDistance(distanceStart);
                    } else {
                        startElapsed = 0.0d;
                    }
                    if (!useTotals) {
                        endElapsed = this.powerSource == null ? 0.0d : this.powerSource.timeOffsetAtDistance(distance);
                    } else {
                        endElapsed = time + timeCorrection;
                    }
                } else if (!this.hasLocation) {
                    startElapsed = 0.0d;
                    endElapsed = 0.0d;
                } else {
                    if (ndx != 0 && this.mapSource != null) {
                        startElapsed = this.mapSource.timeOffsetAtDistance(distanceStart);
                    } else {
                        startElapsed = 0.0d;
                    }
                    if (!useTotals) {
                        endElapsed = this.mapSource == null ? 0.0d : this.mapSource.timeOffsetAtDistance(distance);
                    } else {
                        endElapsed = time + timeCorrection;
                    }
                }
                sample.setEndTimeOffset(endElapsed);
                double startCorrection;
                // Stopped time is the difference of speedSource.getElevationAt at the start and
                // end elapsed offsets. The last sample keeps the correction resolved from the
                // totals as its end value.
                if (ndx != 0 && this.speedSource != null) {
                    startCorrection = this.speedSource.getElevationAt(startElapsed);
                } else {
                    startCorrection = 0.0d;
                }
                if (!useTotals) {
                    timeCorrection = this.speedSource != null ? this.speedSource.getElevationAt(endElapsed) : 0.0d;
                }
                double correctionDelta = timeCorrection - startCorrection;
                sample.setStoppedTime(correctionDelta < 0.0d ? 0.0d : correctionDelta);
                // Position and altitude always come from the series at the split end here; the
                // stored map center is not used for these samples.
                LatLng position = this.mapSource != null ? this.mapSource.latLngAtDistance(distance) : null;
                sample.setLatitude(position != null ? position.latitude : 0.0d);
                sample.setLongitude(position != null ? position.longitude : 0.0d);
                sample.setAltitude(this.altitudeSource != null ? this.altitudeSource.altitudeAtDistance(distance) : 0.0d);
                // Full splits that are neither active nor trailing always get their average speed
                // and pace from the preferred series over their distance range.
                if (!sample.isActive() && !isTrailing) {
                    ValueSource source;
                    if (this.hasStepData) {
                        source = this.stepSource;
                    } else if (this.hasPowerData) {
                        source = this.powerSource;
                    } else if (this.hasLocation) {
                        source = this.mapSource;
                    } else {
                        source = null;
                    }
                    if (source != null) {
                        ValueSource.Span spanData = source.spanBetweenDistances(distanceStart, distance);
                        if (spanData != null) {
                            sample.setAverageSpeed(AppUtils.computeSpeed(spanData.distance, spanData.elapsed));
                            sample.setAveragePace(AppUtils.computePace(spanData.distance, spanData.elapsed));
                        }
                    }
                } else if (movingTime > 0.0d) {
                    // A partial split needs enough data before its speed is shown
                    double minimum;
                    // With only location data the minimum is the profile type's seconds; otherwise
                    // it is 1. For example, with a minimum of 10, an elapsed span of 8 and a
                    // moving time of 6 leave the average unset.
                    if (!this.hasStepData && !this.hasPowerData) {
                        minimum = this.profile.getType().getSeconds();
                    } else {
                        minimum = 1.0d;
                    }
                    if (endElapsed - startElapsed >= minimum || movingTime >= minimum) {
                        ValueSource source;
                        if (this.hasStepData) {
                            source = this.stepSource;
                        } else if (this.hasPowerData) {
                            source = this.powerSource;
                        } else if (this.hasLocation) {
                            source = this.mapSource;
                        } else {
                            source = null;
                        }
                        if (source != null) {
                            ValueSource.Span spanData = source.spanBetweenDistances(distanceStart, distance);
                            if (spanData != null) {
                                sample.setAverageSpeed(AppUtils.computeSpeed(spanData.distance, spanData.elapsed));
                                sample.setAveragePace(AppUtils.computePace(spanData.distance, spanData.elapsed));
                            }
                        }
                    }
                }
                // Fastest speed and pace come from the same preferred series. With location data,
                // the long-speed variants are used when the profile dampens the fastest value and
                // the data has an elevation range. Otherwise the plain speed range is used, and if
                // the data has neither range the fields stay unset.
                if (this.hasStepData) {
                    if (this.stepSource != null) {
                        Double maxSpeed = this.stepSource.maxSpeedBetweenDistances(distanceStart, distance);
                        sample.setFastestSpeed(maxSpeed != null ? maxSpeed.doubleValue() : 0.0d);
                        Double minSpeed = this.stepSource.minSpeedBetweenDistances(distanceStart, distance);
                        sample.setFastestPace(minSpeed != null ? minSpeed.doubleValue() : 0.0d);
                    }
                } else if (this.hasPowerData) {
                    if (this.powerSource != null) {
                        Double maxSpeed = this.powerSource.maxSpeedBetweenDistances(distanceStart, distance);
                        sample.setFastestSpeed(maxSpeed != null ? maxSpeed.doubleValue() : 0.0d);
                        Double minSpeed = this.powerSource.minSpeedBetweenDistances(distanceStart, distance);
                        sample.setFastestPace(minSpeed != null ? minSpeed.doubleValue() : 0.0d);
                    }
                } else if (this.hasLocation) {
                    if (this.profile.isDampenFastest() && this.mapSource != null && this.mapSource.getData().hasElevationRange()) {
                        Double maxLongSpeed = this.mapSource.maxLongSpeedBetweenDistances(distanceStart, distance);
                        sample.setFastestSpeed(maxLongSpeed != null ? maxLongSpeed.doubleValue() : 0.0d);
                        Double minLongSpeed = this.mapSource.minLongSpeedBetweenDistances(distanceStart, distance);
                        sample.setFastestPace(minLongSpeed != null ? minLongSpeed.doubleValue() : 0.0d);
                    } else if (this.mapSource != null && this.mapSource.getData().hasSpeedRange()) {
                        Double maxSpeed = this.mapSource.maxSpeedBetweenDistances(distanceStart, distance);
                        sample.setFastestSpeed(maxSpeed != null ? maxSpeed.doubleValue() : 0.0d);
                        Double minSpeed = this.mapSource.minSpeedBetweenDistances(distanceStart, distance);
                        sample.setFastestPace(minSpeed != null ? minSpeed.doubleValue() : 0.0d);
                    }
                }
                // Same clamp as the single-split case: fastest speed is raised to the average, and
                // fastest pace lowered to it, when the fastest value is valid.
                if (AppUtils.isValidSpeed(sample.getFastestSpeed()) && sample.getFastestSpeed() < sample.getAverageSpeed()) {
                    sample.setFastestSpeed(sample.getAverageSpeed());
                }
                if (AppUtils.isValidPace(sample.getFastestPace()) && sample.getFastestPace() > sample.getAveragePace()) {
                    sample.setFastestPace(sample.getAveragePace());
                }
                // Ascent and descent are the offsets at the end minus those at the start. Split 0
                // starts at 0, and the last sample's end offset comes from the totals. Both the
                // split value and the end offset are clamped at 0.
                double startAscent;
                if (ndx != 0 && this.altitudeSource != null) {
                    startAscent = this.altitudeSource.ascentOffsetAtDistance(distanceStart);
                } else {
                    startAscent = 0.0d;
                }
                if (!useTotals) {
                    ascent = this.altitudeSource != null ? this.altitudeSource.ascentOffsetAtDistance(distance) : 0.0d;
                }
                sample.setAscent(ascent - startAscent);
                if (sample.getAscent() < 0.0d) {
                    sample.setAscent(0.0d);
                }
                sample.setEndAscentOffset(ascent);
                if (sample.getEndAscentOffset() < 0.0d) {
                    sample.setEndAscentOffset(0.0d);
                }
                double startDescent;
                if (ndx != 0 && this.altitudeSource != null) {
                    startDescent = this.altitudeSource.descentOffsetAtDistance(distanceStart);
                } else {
                    startDescent = 0.0d;
                }
                if (!useTotals) {
                    descent = this.altitudeSource != null ? this.altitudeSource.descentOffsetAtDistance(distance) : 0.0d;
                }
                sample.setDescent(descent - startDescent);
                if (sample.getDescent() < 0.0d) {
                    sample.setDescent(0.0d);
                }
                sample.setEndDescentOffset(descent);
                if (sample.getEndDescentOffset() < 0.0d) {
                    sample.setEndDescentOffset(0.0d);
                }
                // Without a gradient series both calorie values are 0, even for the last sample,
                // so the resolved calorie total is not used then.
                double startCalories;
                double endCalories;
                if (this.gradientSource != null) {
                    startCalories = ndx == 0 ? 0.0d : this.gradientSource.caloriesOffsetAtDistance(distanceStart);
                    endCalories = !useTotals ? this.gradientSource.caloriesOffsetAtDistance(distance) : calories;
                } else {
                    endCalories = 0.0d;
                    startCalories = 0.0d;
                }
                sample.setCalories(endCalories - startCalories);
                if (sample.getCalories() < 0.0d) {
                    sample.setCalories(0.0d);
                }
                sample.setEndCaloriesOffset(endCalories);
                if (sample.getEndCaloriesOffset() < 0.0d) {
                    sample.setEndCaloriesOffset(0.0d);
                }
                // Heart rate is summarised over the elapsed-time window, not the distance range. A
                // missing summary gives 0.
                if (this.heartRateSource != null) {
                    ValueSource.HeartRateSummary heartRate = this.heartRateSource.heartRateSummaryBetween(startElapsed, endElapsed);
                    sample.setMaxHeartRate(heartRate != null ? heartRate.maximum() : 0);
                    sample.setAvgHeartRate(heartRate != null ? heartRate.average() : 0);
                }
                if (this.powerSource != null) {
                    // A missing crank or power summary yields -1 in each field.
                    ValueSource.CrankRPMSummary crankRpm = this.powerSource.crankRPMSummaryBetween(startElapsed, endElapsed);
                    sample.setMaxCrankRpm(crankRpm != null ? crankRpm.maximum() : -1);
                    sample.setAvgCrankRpm(crankRpm != null ? crankRpm.average() : -1);
                    ValueSource.PowerSummary powerSummary = this.powerSource.powerSummaryBetween(startElapsed, endElapsed);
                    int courseIndex = powerSummary != null ? powerSummary.balance() : -1;
                    int phaseIndex = powerSummary != null ? powerSummary.avgPower() : -1;
                    int stateIndex = powerSummary != null ? powerSummary.avgPower30Sec() : -1;
                    int roundIndex = powerSummary != null ? powerSummary.maxPower() : -1;
                    sample.setMaxPower(roundIndex);
                    sample.setAvgPower(phaseIndex);
                    sample.setNormalizedPower(stateIndex);
                    sample.setPowerBalance(courseIndex);
                    // Variability index, intensity factor and training stress score are derived
                    // from stateIndex only when it passes AppUtils.isValidPower. Variability also
                    // needs a valid phaseIndex. Intensity and score need a positive threshold, and
                    // the score also needs positive moving time.
                    if (AppUtils.isValidPower(stateIndex)) {
                        if (AppUtils.isValidPower(phaseIndex)) {
                            sample.setVariabilityIndex(AppUtils.computeRatio(stateIndex, phaseIndex));
                        }
                        if (this.thresholdPower > 0) {
                            sample.setIntensityFactor(AppUtils.computeRatio(stateIndex, this.thresholdPower));
                            if (movingTime > 0.0d) {
                                sample.setTrainingStressScore(AppUtils.powerScore(movingTime, stateIndex, this.thresholdPower));
                            }
                        }
                    }
                    // Power output is the end offset minus the start offset. Split 0 starts at 0,
                    // and the last sample uses the resolved total.
                    double startPower = ndx == 0 ? 0.0d : this.powerSource.powerOutputAtDistance(distanceStart);
                    double endPower = !useTotals ? this.powerSource.powerOutputAtDistance(distance) : powerOutput;
                    sample.setPowerOutput(endPower - startPower);
                    if (sample.getPowerOutput() < 0.0d) {
                        sample.setPowerOutput(0.0d);
                    }
                    sample.setEndPowerOutputOffset(endPower);
                    if (sample.getEndPowerOutputOffset() < 0.0d) {
                        sample.setEndPowerOutputOffset(0.0d);
                    }
                }
                // Steps are looked up by elapsed time. The last sample keeps the resolved total as
                // its end. A null lookup counts as 0 steps, and steps per minute are set only when
                // moving time is positive.
                if (this.stepSource != null) {
                    Integer stepCount;
                    int startSteps;
                    if (ndx != 0 && (stepCount = this.stepSource.stepCountAtTime(startElapsed)) != null) {
                        startSteps = stepCount;
                    } else {
                        startSteps = 0;
                    }
                    if (!useTotals) {
                        Integer endCount = this.stepSource.stepCountAtTime(endElapsed);
                        if (endCount != null) {
                            steps = endCount;
                        } else {
                            steps = 0;
                        }
                    }
                    int splitSteps = steps - startSteps;
                    sample.setSteps(splitSteps);
                    if (sample.getSteps() < 0) {
                        sample.setSteps(0);
                    }
                    sample.setEndStepsOffset(steps);
                    if (sample.getEndStepsOffset() < 0) {
                        sample.setEndStepsOffset(0);
                    }
                    if (movingTime > 0.0d) {
                        sample.setAvgStepsPerMinute(AppUtils.stepsPerMinute(splitSteps, movingTime));
                    }
                    // The maximum step rate is set only when present and accepted by
                    // AppUtils.isValidStepCadence.
                    Integer maxStepRate = this.stepSource.maxStepsPMBetweenTimes(startElapsed, endElapsed);
                    if (maxStepRate != null && AppUtils.isValidStepCadence(maxStepRate)) {
                        sample.setMaxStepsPerMinute(maxStepRate);
                    }
                }
                // A missing temperature summary gives -200 for the average, minimum and maximum.
                if (!this.skipFlags.isDirty()) {
                    if (this.temperatureSource != null) {
                        ValueSource.TemperatureStats temperature = this.temperatureSource.temperatureStatsBetween(startElapsed, endElapsed);
                        sample.setAvgTemperature(temperature != null ? temperature.average() : -200.0d);
                        sample.setMinTemperature(temperature != null ? temperature.minimum() : -200.0d);
                        sample.setMaxTemperature(temperature != null ? temperature.maximum() : -200.0d);
                    }
                }
            }
            // Mark samples that end on a whole unit of the chosen distance unit
            double unitCount = Math.round(AppUtils.convertDistance(this.settings, sample.getEndDistanceOffset()));
            if (Math.abs(1.0d / AppUtils.convertDistance(this.settings, 1.0d) * unitCount - sample.getEndDistanceOffset()) < 5.0d && unitCount > 0.0d) {
                sample.setLapNumber((int) unitCount);
            }
            return sample;
        }
        return null;
    }
}
