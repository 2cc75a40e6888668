/*
 * Builds per-zone summary statistics for one recorded session. create checks the session id and
 * runs init. init loads up to seven sample series, sets the flags that say which series supplies
 * speed and altitude figures, and then calls buildDispatch. buildDispatch picks one of four
 * builders from the zone set's type. Each builder makes one bucket per zone plus two outer ones,
 * walks its primary series interval by interval into the bucket that indexForValue picks, and
 * advances cursors into the other series up to the same position. A final pass turns the sums into
 * averages and ratios, and the list is then available from getPoints.
 */
package com.lanteza.meter;

import java.util.ArrayList;

// Aggregates raw sample data into per-interval statistics
final class SeriesBuilder {

    /**
     * Coordinate series. It is the primary stream of buildSpeedSeries and a secondary stream in
     * the other builders. Its width differences give the weight of each interval, scale is the key
     * that other series are aligned against, originX is the value zoned and averaged for speed,
     * offset feeds speed sums and depth differences feed altitude sums.
     */
    private RunDataSeries speedSource;
    /**
     * Secondary series that every builder reads the same way. Its time field is compared against
     * the primary key, and positive differences in distance and descent go to the bucket's rest
     * distance and rest time.
     */
    private MetricsSeries distanceSource;
    /**
     * Primary series of buildHeartRateSeries and secondary elsewhere. Its distance field is the
     * alignment key, time differences are the weight, lapIndex is the value checked with
     * isValidHeartRate and zoned, and speed differences feed the altitude sum when
     * useHeartRateDelta is set.
     */
    private EnergySeries heartRateSource;
    /**
     * Primary series of buildCyclingSeries. Its startX field is the alignment key and startY
     * differences are the weight. It also supplies width as a speed value, cadence, power, the
     * temperature field (summed to the fourth power), altitude, endX differences for speed sums
     * and endY differences for altitude sums.
     */
    private MeasureSeries cyclingSource;
    /**
     * Primary series of buildStepSeries. Its time field is the alignment key and adjustedAltitude
     * differences are the weight. It also supplies distance as a speed value, grade as step
     * cadence, longAltitude as a tick count, cumulativeClimb differences for speed sums and
     * climbSpeed differences for altitude sums.
     */
    private ChartSeriesBase stepSource;
    /**
     * Secondary series of temperature readings. Its time field is the alignment key, elevation
     * differences weight each reading, and temperature gives the minimum, maximum and weighted
     * sum.
     */
    private DataSeries elevationSource;
    /**
     * Looked up with each primary sample's key through getElevationAt. Only positive rises between
     * two consecutive primary samples are added to a bucket's cadence sum. When this field is
     * null, both lookups return 0.0 and nothing is added.
     */
    private AltitudeSeries6 gradeSource;
    /**
     * The if/else-if chain in init sets at most one of useRunning, usePace and useSpeed. Whichever
     * is set names the series that supplies speed sums, segment sums and maximum speed inside the
     * secondary loops. It also decides which builder handles speed and pace zone sets.
     */
    private boolean useRunning;
    private boolean usePace;
    private boolean useSpeed;
    /**
     * init sets at most one of the four delta flags: the one for the first series that reports
     * calories. That flag chooses which series' positive altitude differences reach
     * addAltitudeSum. The effect is skipped whenever metricFlags.hidesElevation() is true.
     */
    private boolean useSpeedDelta;
    private boolean useHeartRateDelta;
    private boolean usePowerDelta;
    private boolean useStepDelta;
    /**
     * Only isOfflineEnabled is read from this object. It is one of the conditions for capping
     * recorded maximum speeds.
     */
    private Activity2 options;
    /**
     * Zone definition. getType selects the builder and the value being zoned. indexForValue maps a
     * value to a bucket index and returns a negative value when no bucket applies. The other
     * getters supply the label, bounds, display index and swatch of each bucket.
     */
    private ActivityZoneSet sampleSource;
    /**
     * Output list. It stays null until a builder reaches its last statement, so a skipped dispatch
     * or a missing primary series leaves it null.
     */
    private ArrayList<ActivityStats> points;
    /**
     * Each flag here switches off one group of sums. isPaused turns off segment and max-speed
     * figures, isActive turns off speed sums, weights and computeRate, isConnected turns off rest
     * sums, and hidesElevation and hidesTemperature turn off altitude and temperature figures.
     */
    private FeatureFlags2 metricFlags;
    /**
     * Stays 0 when loadRun returns null. Only a value above 0 lets the finishing pass compute the
     * intensity factor and the stress score.
     */
    private int thresholdPower;

    /**
     * Instances are made only through create, which calls init immediately so that every field is
     * set before any builder reads it.
     */
    private SeriesBuilder() {
    }

    /**
     * Runs once per builder. It fills the series fields, derives the flags, reads options, feature
     * flags and threshold power, and then builds the output. Because of this, points is already
     * final by the time create returns.
     */
    private void init(ActivityZoneSet sampleSource, int sessionId) {
        this.sampleSource = sampleSource;
        // Any of these factories may yield null. A builder returns without output when its own
        // primary series is null, and it skips a secondary series when that series is null.
        this.speedSource = RunDataSeries.create(sessionId);
        this.distanceSource = MetricsSeries.createNonEmpty(sessionId);
        this.heartRateSource = EnergySeries.create(sessionId);
        this.cyclingSource = MeasureSeries.forRun(sessionId);
        this.stepSource = ChartSeriesBase.create(sessionId);
        this.elevationSource = DataSeries.createIfPresent(sessionId);
        this.gradeSource = AltitudeSeries6.create(sessionId);
        // The checks run in priority order. Stride data beats power data, which beats a stored
        // run. For example, a session with both stride and power data gets only useSpeed, so
        // buildDispatch sends speed zone sets to buildStepSeries. When no check passes, none of
        // the three flags is set and buildSpeedSeries is used.
        if (StepRunData.hasStrideData(sessionId)) {
            this.useSpeed = true;
        } else if (RevolutionStats.hasPowerData(sessionId)) {
            this.usePace = true;
        } else if (ElevationData.isStoredRun(sessionId)) {
            this.useRunning = true;
        }
        // Calories come from the first source that can provide them
        boolean parsed = false;
        // The value returned by getCalories is not kept. What this block records is
        // useHeartRateDelta, and parsed = true makes every later calorie block skip.
        if (this.heartRateSource != null && HeartRateDataSet.hasCalories(sessionId)) {
            HeartRateDataSet heartRateData = this.heartRateSource.getSeries();
            if (heartRateData != null) {
                heartRateData.getCalories();
                this.useHeartRateDelta = true;
                parsed = true;
            }
        }
        // Reached as a fallback only when the heart-rate block did not set parsed, because the
        // session lacked calories there or the series was absent.
        if (!parsed && this.cyclingSource != null && RevolutionStats.hasCalorieData(sessionId)) {
            RevolutionStats sensorData = this.cyclingSource.getSource();
            if (sensorData != null) {
                sensorData.estimateCalories();
                this.usePowerDelta = true;
                parsed = true;
            }
        }
        // This is the third choice. It needs stride data and a non-null step source and runs only
        // if neither earlier block succeeded.
        if (!parsed && this.stepSource != null && StepRunData.hasStrideData(sessionId)) {
            StepRunData stepData = this.stepSource.getSource();
            if (stepData != null) {
                stepData.computeCalories();
                this.useStepDelta = true;
                parsed = true;
            }
        }
        // This is the last fallback, and nothing after it reads parsed. If the run record cannot
        // be loaded, or the coordinate data is null, no delta flag is set and no series adds
        // altitude sums.
        if (!parsed && this.speedSource != null && ElevationData.hasDerivedData(sessionId)) {
            // The OptionSet asks the store to load only the CaloriesUseElevation field, which is
            // the only field this block reads.
            RunStore loaded = RunStore.loadRun(sessionId, OptionSet.of(RunField.CaloriesUseElevation));
            if (loaded != null) {
                ElevationData elevationData = this.speedSource.getData();
                if (elevationData != null) {
                    // The argument is the negation of the stored setting. A run stored with
                    // CaloriesUseElevation true passes false.
                    elevationData.computeCalories(!loaded.isCaloriesUseElevation());
                    this.useSpeedDelta = true;
                }
            }
        }
        // The builders and buildDispatch call methods on options and metricFlags directly, so
        // these reads must happen before buildDispatch.
        this.options = RunStore.getActivity(sessionId);
        this.metricFlags = RunStore.getRunFeatureFlags(sessionId);
        // This is a separate load that requests only ThresholdPower. When it returns null,
        // thresholdPower keeps its default of 0.
        RunStore loaded2 = RunStore.loadRun(sessionId, OptionSet.of(RunField.ThresholdPower));
        if (loaded2 != null) {
            this.thresholdPower = loaded2.getThresholdPower();
        }
        // Must stay the last step, because each builder reads the series, the flags, options,
        // metricFlags and thresholdPower set above.
        buildDispatch();
    }

    /**
     * Chooses the builder. For speed and pace zone sets the choice depends on the source flags:
     * step series if useSpeed, cycling series if usePace, otherwise the coordinate series. Heart
     * rate, step cadence, and cycle cadence or power go to their matching builders. Any other type
     * runs nothing and leaves points null.
     */
    private void buildDispatch() {
        switch (this.sampleSource.getType()) {
            case CycleSpeed:
            case RunPace:
            case WalkPace:
            case RunSpeed:
            case WalkSpeed:
            case Speed:
                // When isPaused is set, speed and pace zone sets get no output at all and points
                // stays null. The heart-rate, cadence and power cases below are not subject to
                // this check.
                if (!this.metricFlags.isPaused()) {
                    // Testing useSpeed first matches its priority in init, which never sets both
                    // useSpeed and usePace.
                    if (this.useSpeed) {
                        buildStepSeries();
                        return;
                    } else if (this.usePace) {
                        buildCyclingSeries();
                        return;
                    } else {
                        buildSpeedSeries();
                        return;
                    }
                } else {
                    return;
                }
            case HeartRate:
                buildHeartRateSeries();
                return;
            case StepCadence:
                buildStepSeries();
                return;
            case CycleCadence:
            case Power:
                buildCyclingSeries();
                return;
            default:
                return;
        }
    }

    /**
     * The coordinate series is the primary stream. Each interval between two coordinate points is
     * zoned by originX and weighted by the width difference. The other five series are then
     * consumed up to that point's scale and credited to the same bucket.
     */
    private void buildSpeedSeries() {
        if (this.speedSource == null) {
            return;
        }
        // The list has two more buckets than zones. Buckets 1 to zoneCount stand for zones 0 to
        // zoneCount-1, and buckets 0 and zoneCount+1 are outer buckets without a display index or
        // swatch. For example, 5 zones give indices 0 to 6, and bucket 3 shows zone 2.
        int buckets = this.sampleSource.getZoneCount() + 2;
        ArrayList<ActivityStats> result = new ArrayList<>();
        for (int i = 0; i < buckets; i++) {
            ActivityStats bucket = new ActivityStats();
            bucket.setNote(this.sampleSource.getZoneText(i, true));
            bucket.setDistanceUnit(this.sampleSource.getRangeType(i));
            // Before any sums are added, the averagePower and maxPower fields hold the bucket's
            // lower bound and lower value. For pace zones both are converted through adjustValue.
            // The zero-bucket credit below relies on getAveragePower returning this stored bound.
            bucket.setAveragePower(this.sampleSource.getLowerBoundAt(i));
            bucket.setMaxPower(this.sampleSource.getLowerValueAt(i));
            if (this.sampleSource.isPaceZone()) {
                bucket.setAveragePower(AppUtils.adjustValue(bucket.getAveragePower()));
                bucket.setMaxPower(AppUtils.adjustValue(bucket.getMaxPower()));
            }
            bucket.setLabel(this.sampleSource.getZoneNameAt(i));
            // Only the inner buckets get a zone display index and swatch. The offset i-1 keeps
            // zone indices from 0 to zoneCount-1.
            if (i > 0 && i < buckets - 1) {
                bucket.setSampleCount(this.sampleSource.getDisplayIndex(i - 1));
                bucket.setActivityMode(this.sampleSource.getSwatch(i - 1));
            }
            result.add(bucket);
        }
        // coordCount bounds the primary loop. It comes from getPointCount, not from the array
        // length, so slots past the count are never read.
        CoordinatePoint[] coords = null;
        int coordCount = 0;
        if (this.speedSource != null) {
            coords = this.speedSource.getData().getPoints();
            coordCount = this.speedSource.getData().getPointCount();
        }
        ElevationSample[] distSamples = null;
        // The end index is the last valid index according to size2, and the cursor is the last
        // sample already credited. Both stay -1 when the source is null, so the later cursor >= 0
        // test skips the series. A one-sample series gives end 0 equal to cursor 0, which the
        // cursor != end test also skips.
        int distEnd = -1;
        int distCursor = -1;
        if (this.distanceSource != null) {
            distSamples = this.distanceSource.getMetrics().getPoints();
            distEnd = this.distanceSource.size2() - 1;
            distCursor = 0;
        }
        RunSample[] hrSamples = null;
        int hrEnd = -1;
        int hrCursor = -1;
        if (this.heartRateSource != null) {
            hrSamples = this.heartRateSource.getSeries().getSamples();
            hrEnd = this.heartRateSource.size2() - 1;
            hrCursor = 0;
        }
        SampleRecord[] measureSamples = null;
        int measureEnd = -1;
        int measureCursor = -1;
        if (this.cyclingSource != null) {
            measureSamples = this.cyclingSource.getSource().getSamples();
            measureEnd = this.cyclingSource.size2() - 1;
            measureCursor = 0;
        }
        AltitudeSample[] stepSamples = null;
        int stepEnd = -1;
        int stepCursor = -1;
        if (this.stepSource != null) {
            stepSamples = this.stepSource.getSource().getSamples();
            stepEnd = this.stepSource.size2() - 1;
            stepCursor = 0;
        }
        TemperatureReading[] tempSamples = null;
        int tempEnd = -1;
        int tempCursor = -1;
        if (this.elevationSource != null) {
            tempSamples = this.elevationSource.getStore().getSamples();
            tempEnd = this.elevationSource.size2() - 1;
            tempCursor = 0;
        }
        // When the conditions hold, every maximum speed taken from the coordinate series is
        // clamped to getMaxElevation. For example, maxGrade 12.0 and originX 15.5 store 12.0. The
        // maxima taken from the step and cycling series are not clamped.
        boolean capSpeed = this.options.isOfflineEnabled() && this.speedSource != null && this.speedSource.getData().hasElevationRange();
        double maxGrade = capSpeed && this.speedSource != null ? this.speedSource.getData().getMaxElevation() : 0.0d;
        // This is the bucket whose range holds 0.0. It receives rises from buckets with a positive
        // lower bound. indexForValue(0.0) must return a valid index here, because result.get would
        // throw on a negative one.
        ActivityStats first = result.get(this.sampleSource.indexForValue(0.0d));
        // These totals are the denominators of each bucket's time fraction and speed weight in the
        // finishing pass. totalSpeed sums the same offsets that are added to the buckets.
        double totalElapsed = 0.0d;
        double totalSpeed = 0.0d;
        // The other sources are walked forward in step with the primary samples
        for (int k = 1; k < coordCount; k++) {
            // A slot of -1 skips the whole interval, including the secondary catch-up. The
            // secondary samples passed over in that time are credited later, to the bucket of the
            // next accepted point.
            int slot = -1;
            // Speed and pace zone sets both zone the raw originX. Any other type leaves slot at
            // -1, although buildDispatch sends only speed and pace types here.
            switch (this.sampleSource.getType()) {
                case CycleSpeed:
                case RunSpeed:
                case WalkSpeed:
                case Speed:
                    if (AppUtils.isValidValue(coords[k].originX)) {
                        slot = this.sampleSource.indexForValue(coords[k].originX);
                    }
                    break;
                case RunPace:
                case WalkPace:
                    if (AppUtils.isValidValue(coords[k].originX)) {
                        slot = this.sampleSource.indexForValue(coords[k].originX);
                    }
                    break;
                default:
                    break;
            }
            if (slot >= 0) {
                ActivityStats target = result.get(slot);
                // A backward step in width is clamped to 0, so it adds no time but still lets the
                // point's other figures be recorded. For example, width 100 then 104 adds 4 to
                // this bucket's powerSum and to totalElapsed.
                double dt = coords[k].width - coords[k - 1].width;
                if (dt < 0.0d) {
                    dt = 0.0d;
                }
                target.addPowerSum(dt);
                totalElapsed += dt;
                // Elevation is looked up at both points' scale, and only a rise is kept. For
                // example, 210.0 then 212.5 gives 2.5, while a descent gives 0.
                double e0 = this.gradeSource != null ? this.gradeSource.getElevationAt(coords[k - 1].scale) : 0.0d;
                double e1 = this.gradeSource != null ? this.gradeSource.getElevationAt(coords[k].scale) : 0.0d;
                double elevDelta = e1 - e0;
                if (elevDelta < 0.0d) {
                    elevDelta = 0.0d;
                }
                // Gain in a bucket above zero is credited to the bucket holding zero
                if (elevDelta > 0.0d && target.getAveragePower() > 0.0d) {
                    if (first != null) {
                        first.addCadenceSum(elevDelta);
                    }
                } else {
                    target.addCadenceSum(elevDelta);
                }
                // The raw offset of each point is summed, not a difference. totalSpeed receives
                // the same amount, so the bucket weights computed later add up to 1 across all
                // buckets.
                if (!this.metricFlags.isActive()) {
                    target.addSpeedSum(coords[k].offset);
                    totalSpeed += (double) coords[k].offset;
                }
                // segmentTime accumulates originX times dt, so segmentTime / segmentDistance is a
                // time-weighted mean. For example, dt 2 at 3.0 and dt 1 at 6.0 give 12 / 3 = 4.0,
                // which computeRate uses as its fallback.
                if (!this.metricFlags.isPaused()) {
                    target.addSegmentDistance(dt);
                    target.addSegmentTime(coords[k].originX * dt);
                    // The running maximum starts from the bucket's initial maxSpeed, and only
                    // values that isValidValue accepts can raise it.
                    if (AppUtils.isValidValue(coords[k].originX) && coords[k].originX > target.getMaxSpeed()) {
                        if (capSpeed) {
                            float speed = coords[k].originX;
                            target.setMaxSpeed(speed > maxGrade ? maxGrade : speed);
                        } else {
                            target.setMaxSpeed(coords[k].originX);
                        }
                    }
                }
                // The coordinate series adds altitude only when init chose it as the calorie
                // source, that is, when useSpeedDelta was the fallback taken.
                if (!this.metricFlags.hidesElevation() && this.useSpeedDelta) {
                    double dAlt = coords[k].depth - coords[k - 1].depth;
                    if (dAlt < 0.0d) {
                        dAlt = 0.0d;
                    }
                    target.addAltitudeSum(dAlt);
                }
                // Catch-up walk. Each sample whose time lies below this point's scale is credited,
                // as a difference from the last consumed sample, to the current bucket. The loop
                // condition reads the array before checking bounds, so the break at the end index
                // is what keeps it in range. For example, keys 0, 5, 10, 15 and scale 12 consume
                // samples 1 and 2.
                if (distCursor >= 0 && distCursor != distEnd) {
                    for (int next = distCursor + 1; distSamples[next].time < coords[k].scale; next++) {
                        // With isConnected set, the sums are skipped but the cursor still moves.
                        // That keeps the later samples aligned.
                        if (!this.metricFlags.isConnected()) {
                            double dWalk = distSamples[next].distance - distSamples[distCursor].distance;
                            if (dWalk < 0.0d) {
                                dWalk = 0.0d;
                            }
                            target.addRestDistance(dWalk);
                            // Descent is handled like distance. Positive differences are added as
                            // rest time to the same bucket.
                            double dSteps = distSamples[next].descent - distSamples[distCursor].descent;
                            if (dSteps < 0.0d) {
                                dSteps = 0.0d;
                            }
                            target.addRestTime(dSteps);
                        }
                        distCursor = next;
                        if (next == distEnd) {
                            break;
                        }
                    }
                }
                // Heart-rate catch-up keyed on the sample's distance field. The weight of each
                // consumed sample is its time difference from the last consumed sample.
                if (hrCursor >= 0 && hrCursor != hrEnd) {
                    for (int next = hrCursor + 1; hrSamples[next].distance < coords[k].scale; next++) {
                        double dHr = hrSamples[next].time - hrSamples[hrCursor].time;
                        if (dHr < 0.0d) {
                            dHr = 0.0d;
                        }
                        if (!this.metricFlags.hidesElevation() && this.useHeartRateDelta) {
                            double dAlt2 = hrSamples[next].speed - hrSamples[hrCursor].speed;
                            if (dAlt2 < 0.0d) {
                                dAlt2 = 0.0d;
                            }
                            target.addAltitudeSum(dAlt2);
                        }
                        // Samples whose lapIndex fails the heart-rate check only advance the
                        // cursor. Valid ones raise the maximum and add lapIndex times dHr, which
                        // gives a time-weighted mean in the finishing pass.
                        if (AppUtils.isValidHeartRate(hrSamples[next].lapIndex)) {
                            if (hrSamples[next].lapIndex > target.getMaxHeartRate()) {
                                target.setMaxHeartRate(hrSamples[next].lapIndex);
                            }
                            target.addIntervalDistance(dHr);
                            target.addIntervalTime(hrSamples[next].lapIndex * dHr);
                        }
                        hrCursor = next;
                        if (next == hrEnd) {
                            break;
                        }
                    }
                }
                // Cycling catch-up keyed on startX. The startY difference weights its cadence,
                // power and related sums in this bucket.
                if (measureCursor >= 0 && measureCursor != measureEnd) {
                    for (int next = measureCursor + 1; measureSamples[next].startX < coords[k].scale; next++) {
                        double dMeasure = measureSamples[next].startY - measureSamples[measureCursor].startY;
                        if (dMeasure < 0.0d) {
                            dMeasure = 0.0d;
                        }
                        if (!this.metricFlags.hidesElevation() && this.usePowerDelta) {
                            double dAlt3 = measureSamples[next].endY - measureSamples[measureCursor].endY;
                            if (dAlt3 < 0.0d) {
                                dAlt3 = 0.0d;
                            }
                            target.addAltitudeSum(dAlt3);
                        }
                        // Only cadences that isValidCadence accepts reach the maximum and the
                        // weighted sums. For example, cadence 90 over dMeasure 2 adds 2 and 180.
                        if (AppUtils.isValidCadence(measureSamples[next].cadence)) {
                            if (measureSamples[next].cadence > target.getMaxCadence()) {
                                target.setMaxCadence(measureSamples[next].cadence);
                            }
                            target.addTotalDistance(dMeasure);
                            target.addTotalDuration(measureSamples[next].cadence * dMeasure);
                        }
                        // Mean power is the power weighted by dMeasure. The extra sums under this
                        // test are collected only for samples whose power is valid.
                        if (AppUtils.isValidPower(measureSamples[next].power)) {
                            if (measureSamples[next].power > target.getPower()) {
                                target.setPower(measureSamples[next].power);
                            }
                            target.addEnergyTotal(dMeasure);
                            target.addSessionEnergy(measureSamples[next].power * dMeasure);
                            if (AppUtils.isValidPower(measureSamples[next].temperature)) {
                                target.addNormalizedTime(dMeasure);
                                // Summing the fourth power and taking the fourth root in the
                                // finishing pass gives a value that leans toward peaks. For
                                // example, equal weights at 100 and 300 average 4.1e9, and the
                                // fourth root of that is about 253, against a plain mean of 200.
                                target.addNormalizedSum(Math.pow(measureSamples[next].temperature, 4.0d) * dMeasure);
                            }
                            // elevationAscent collects the weights and elevationDescent the
                            // weighted altitude values, so their ratio becomes lapCount in the
                            // finishing pass.
                            if (AppUtils.isValidStepCount(measureSamples[next].altitude)) {
                                target.addElevationAscent(dMeasure);
                                target.addElevationDescent(measureSamples[next].altitude * dMeasure);
                            }
                        }
                        // Unlike the other differences, this one is not clamped, so a decrease in
                        // speed between samples lowers the bucket's cumulative time.
                        target.addCumulativeTime(measureSamples[next].speed - measureSamples[measureCursor].speed);
                        measureCursor = next;
                        if (next == measureEnd) {
                            break;
                        }
                    }
                }
                // Step catch-up keyed on time. adjustedAltitude differences weight the segment
                // sums taken from the step series' distance values.
                if (stepCursor >= 0 && stepCursor != stepEnd) {
                    for (int next = stepCursor + 1; stepSamples[next].time < coords[k].scale; next++) {
                        double dStep = stepSamples[next].adjustedAltitude - stepSamples[stepCursor].adjustedAltitude;
                        if (dStep < 0.0d) {
                            dStep = 0.0d;
                        }
                        // The first valid tick count in a bucket replaces the current value when
                        // isValidValue rejects that value. Later valid counts are added to it.
                        if (AppUtils.isValidValue(stepSamples[next].longAltitude)) {
                            if (AppUtils.isValidValue(target.getTickCount())) {
                                target.addTickCount(stepSamples[next].longAltitude);
                            } else {
                                target.setTickCount(stepSamples[next].longAltitude);
                            }
                        }
                        // Only grades accepted as step cadence can raise the bucket's maximum step
                        // rate.
                        if (AppUtils.isValidStepCadence(stepSamples[next].grade) && stepSamples[next].grade > target.getMaxStepRate()) {
                            target.setMaxStepRate(stepSamples[next].grade);
                        }
                        // With useSpeed set, the step series supplies speed sums from positive
                        // cumulativeClimb differences and segment figures weighted by dStep.
                        if (this.useSpeed) {
                            if (!this.metricFlags.isActive()) {
                                double dDistance = stepSamples[next].cumulativeClimb - stepSamples[stepCursor].cumulativeClimb;
                                if (dDistance < 0.0d) {
                                    dDistance = 0.0d;
                                }
                                target.addSpeedSum(dDistance);
                            }
                            if (!this.metricFlags.isPaused()) {
                                if (AppUtils.isValidValue(stepSamples[next].distance)) {
                                    target.addSegmentDistance(dStep);
                                    target.addSegmentTime(stepSamples[next].distance * dStep);
                                }
                                if (AppUtils.isValidValue(stepSamples[next].distance) && stepSamples[next].distance > target.getMaxSpeed()) {
                                    target.setMaxSpeed(stepSamples[next].distance);
                                }
                            }
                        }
                        // Step altitude is added only when init picked the step series as the
                        // calorie source.
                        if (!this.metricFlags.hidesElevation() && this.useStepDelta) {
                            double dDelta = stepSamples[next].climbSpeed - stepSamples[stepCursor].climbSpeed;
                            if (dDelta < 0.0d) {
                                dDelta = 0.0d;
                            }
                            target.addAltitudeSum(dDelta);
                        }
                        stepCursor = next;
                        if (next == stepEnd) {
                            break;
                        }
                    }
                }
                // Temperature catch-up keyed on time. Readings are weighted by positive elevation
                // differences, and readings that fail the temperature check only advance the
                // cursor.
                if (tempCursor >= 0 && tempCursor != tempEnd) {
                    for (int next = tempCursor + 1; tempSamples[next].time < coords[k].scale; next++) {
                        double dTemp = tempSamples[next].elevation - tempSamples[tempCursor].elevation;
                        if (dTemp < 0.0d) {
                            dTemp = 0.0d;
                        }
                        if (!this.metricFlags.hidesTemperature() && AppUtils.isValidTemperature(tempSamples[next].temperature)) {
                            // A valid reading replaces the minimum when it is lower, or when the
                            // stored minimum is not yet valid. For example, the first valid
                            // reading of 18.5 becomes the minimum, and a later 17.0 replaces it.
                            if (tempSamples[next].temperature < target.getMinTemperature() || !AppUtils.isValidTemperature(target.getMinTemperature())) {
                                target.setMinTemperature(tempSamples[next].temperature);
                            }
                            if (tempSamples[next].temperature > target.getMaxTemperature()) {
                                target.setMaxTemperature(tempSamples[next].temperature);
                            }
                            target.addTemperatureTime(dTemp);
                            target.addTemperatureSum(tempSamples[next].temperature * dTemp);
                        }
                        tempCursor = next;
                        if (next == tempEnd) {
                            break;
                        }
                    }
                }
            }
        }
        // Finishing pass. It turns sums into averages and ratios. Buckets with no time skip the
        // averages but still go through the speed and pace adjustment at the end.
        for (int i = 0; i < buckets; i++) {
            ActivityStats target2 = result.get(i);
            if (target2.getPowerSum() > 0.0d) {
                // This is the bucket's share of accepted time, capped at 1. For example, 30 out of
                // a total of 120 gives 0.25.
                double fraction = target2.getPowerSum() / totalElapsed;
                if (fraction > 1.0d) {
                    fraction = 1.0d;
                }
                target2.setTimeOffset(fraction);
                // With isActive set, speed weights and rates are not computed. The speed sums were
                // also skipped during aggregation in that case.
                if (!this.metricFlags.isActive()) {
                    if (target2.getSpeedSum() > 0.0d) {
                        double speedFrac = target2.getSpeedSum() / totalSpeed;
                        if (speedFrac > 1.0d) {
                            speedFrac = 1.0d;
                        }
                        target2.setWeight(speedFrac);
                    }
                    // i is still the bucket's position in the full list, which computeRate
                    // compares against indexForValue. This holds because the outer buckets are
                    // removed only after this loop.
                    computeRate(target2, i);
                }
                if (AppUtils.isValidHeartRate(target2.getMaxHeartRate())) {
                    // The integer cast truncates. For example, an intervalTime of 1465 over an
                    // intervalDistance of 10 gives 146.
                    target2.setAverageHeartRate((int) (target2.getIntervalTime() / target2.getIntervalDistance()));
                }
                if (AppUtils.isValidCadence(target2.getMaxCadence())) {
                    // This is the same time-weighted mean for cadence, truncated to an int.
                    target2.setAverageCadence((int) (target2.getTotalDuration() / target2.getTotalDistance()));
                }
                if (AppUtils.isValidPower(target2.getPower())) {
                    // Mean power is the weighted power sum over its weight, rounded. For example,
                    // 5000 over 25 gives 200.
                    target2.setMeanPower((int) Math.round(target2.getSessionEnergy() / target2.getEnergyTotal()));
                    if (target2.getNormalizedTime() > 0.0d) {
                        // The fourth root of the weighted fourth-power mean, rounded to an int. It
                        // is only computed when some sample had a valid temperature field.
                        target2.setNormalizedPower((int) Math.round(Math.pow(target2.getNormalizedSum() / target2.getNormalizedTime(), 0.25d)));
                    }
                    if (target2.getElevationAscent() > 0.0d) {
                        // This is the weighted mean of the cycling altitude values, rounded. It is
                        // computed only when some sample passed the step-count check.
                        target2.setLapCount((int) Math.round(target2.getElevationDescent() / target2.getElevationAscent()));
                    }
                }
                // Both ratios use the rounded normalized value. The intensity factor and stress
                // score additionally need thresholdPower above 0, so a session without a stored
                // threshold gets neither.
                if (AppUtils.isValidPower(target2.getNormalizedPower())) {
                    if (AppUtils.isValidPower(target2.getMeanPower())) {
                        target2.setVariabilityIndex(AppUtils.computeRatio(target2.getNormalizedPower(), target2.getMeanPower()));
                    }
                    if (this.thresholdPower > 0) {
                        target2.setIntensityFactor(AppUtils.computeRatio(target2.getNormalizedPower(), this.thresholdPower));
                        if (target2.getPowerSum() > 0.0d) {
                            target2.setStressScore(AppUtils.trainingStressScore(target2.getPowerSum(), target2.getNormalizedPower(), this.thresholdPower));
                        }
                    }
                }
                if (AppUtils.isValidValue(target2.getTickCount())) {
                    // Built from the accumulated tick count and the bucket's total time, through
                    // averageOf.
                    target2.setWheelRpm(AppUtils.averageOf(target2.getTickCount(), target2.getPowerSum()));
                }
                // The maximum step rate is raised to the average when it is lower, so the reported
                // maximum is never below the mean.
                if (AppUtils.isValidStepCadence(target2.getMaxStepRate()) && AppUtils.isValidStepCadence(target2.getAverageStepRate()) && target2.getMaxStepRate() < target2.getAverageStepRate()) {
                    target2.setMaxStepRate(target2.getAverageStepRate());
                }
                if (AppUtils.isValidTemperature(target2.getMaxTemperature())) {
                    // This is the time-weighted mean of valid temperatures. It is computed only
                    // when a valid maximum was recorded.
                    target2.setAverageTemperature(target2.getTemperatureSum() / target2.getTemperatureTime());
                }
            }
            // Runs for every bucket, including empty ones. maxPace is derived from maxSpeed, then
            // maxSpeed is raised to averageSpeed and maxPace lowered to averagePace when they look
            // worse. For example, maxSpeed 3.8 with averageSpeed 4.0 becomes 4.0.
            if (!this.metricFlags.isPaused()) {
                if (target2.getMaxSpeed() > 0.0d) {
                    target2.setMaxPace(AppUtils.adjustValue(target2.getMaxSpeed()));
                }
                if (AppUtils.isValidValue(target2.getMaxSpeed()) && target2.getMaxSpeed() < target2.getAverageSpeed()) {
                    target2.setMaxSpeed(target2.getAverageSpeed());
                }
                if (AppUtils.isValidPace(target2.getMaxPace()) && target2.getMaxPace() > target2.getAveragePace()) {
                    target2.setMaxPace(target2.getAveragePace());
                }
            }
        }
        // Only the two outer buckets can be dropped, and only when they received no time. Empty
        // inner zones stay in the list. For example, 7 buckets with empty ends leave 5.
        if (result.get(0).getPowerSum() == 0.0d) {
            result.remove(0);
        }
        if (result.get(result.size() - 1).getPowerSum() == 0.0d) {
            result.remove(result.size() - 1);
        }
        // Set only on this path, after all trimming, so getPoints never sees a partly built list.
        this.points = result;
    }

    /**
     * Heart-rate samples are the primary stream. Each interval is zoned by lapIndex and weighted
     * by the time difference, and the other series are consumed up to the sample's distance field.
     */
    private void buildHeartRateSeries() {
        if (this.heartRateSource == null) {
            return;
        }
        // Same bucket layout as the other builders: zoneCount plus two outer buckets, with zone
        // details only on the inner ones.
        int buckets = this.sampleSource.getZoneCount() + 2;
        ArrayList<ActivityStats> result = new ArrayList<>();
        for (int i = 0; i < buckets; i++) {
            ActivityStats bucket = new ActivityStats();
            bucket.setNote(this.sampleSource.getZoneText(i, true));
            bucket.setDistanceUnit(this.sampleSource.getRangeType(i));
            bucket.setAveragePower(this.sampleSource.getLowerBoundAt(i));
            bucket.setMaxPower(this.sampleSource.getLowerValueAt(i));
            if (this.sampleSource.isPaceZone()) {
                bucket.setAveragePower(AppUtils.adjustValue(bucket.getAveragePower()));
                bucket.setMaxPower(AppUtils.adjustValue(bucket.getMaxPower()));
            }
            bucket.setLabel(this.sampleSource.getZoneNameAt(i));
            if (i > 0 && i < buckets - 1) {
                bucket.setSampleCount(this.sampleSource.getDisplayIndex(i - 1));
                bucket.setActivityMode(this.sampleSource.getSwatch(i - 1));
            }
            result.add(bucket);
        }
        // The primary loop is bounded by the series' getCount. The secondary series below are
        // bounded by size2.
        RunSample[] hrSamples = null;
        int hrCount = 0;
        if (this.heartRateSource != null) {
            hrSamples = this.heartRateSource.getSeries().getSamples();
            hrCount = this.heartRateSource.getSeries().getCount();
        }
        CoordinatePoint[] coords = null;
        int coordEnd = -1;
        // The coordinate series is secondary here. Its end and cursor stay -1 when the source is
        // null, which disables its catch-up walk.
        int coordCursor = -1;
        if (this.speedSource != null) {
            coords = this.speedSource.getData().getPoints();
            coordEnd = this.speedSource.size2() - 1;
            coordCursor = 0;
        }
        ElevationSample[] distSamples = null;
        int distEnd = -1;
        int distCursor = -1;
        if (this.distanceSource != null) {
            distSamples = this.distanceSource.getMetrics().getPoints();
            distEnd = this.distanceSource.size2() - 1;
            distCursor = 0;
        }
        SampleRecord[] measureSamples = null;
        int measureEnd = -1;
        int measureCursor = -1;
        if (this.cyclingSource != null) {
            measureSamples = this.cyclingSource.getSource().getSamples();
            measureEnd = this.cyclingSource.size2() - 1;
            measureCursor = 0;
        }
        AltitudeSample[] stepSamples = null;
        int stepEnd = -1;
        int stepCursor = -1;
        if (this.stepSource != null) {
            stepSamples = this.stepSource.getSource().getSamples();
            stepEnd = this.stepSource.size2() - 1;
            stepCursor = 0;
        }
        TemperatureReading[] tempSamples = null;
        int tempEnd = -1;
        int tempCursor = -1;
        if (this.elevationSource != null) {
            tempSamples = this.elevationSource.getStore().getSamples();
            tempEnd = this.elevationSource.size2() - 1;
            tempCursor = 0;
        }
        // Same speed cap as in buildSpeedSeries. It applies only to maxima taken from the
        // coordinate series when useRunning is set.
        boolean capSpeed = this.options.isOfflineEnabled() && this.speedSource != null && this.speedSource.getData().hasElevationRange();
        double maxGrade = capSpeed && this.speedSource != null ? this.speedSource.getData().getMaxElevation() : 0.0d;
        double totalElapsed = 0.0d;
        double totalSpeed = 0.0d;
        // The other sources are walked forward in step with the primary samples
        for (int k = 1; k < hrCount; k++) {
            int slot = -1;
            // Only the HeartRate type yields a slot. Samples with a lapIndex that fails the check
            // are skipped without advancing any cursor.
            switch (this.sampleSource.getType()) {
                case HeartRate:
                    if (AppUtils.isValidHeartRate(hrSamples[k].lapIndex)) {
                        slot = this.sampleSource.indexForValue(hrSamples[k].lapIndex);
                    }
                    break;
                default:
                    break;
            }
            if (slot >= 0) {
                ActivityStats target = result.get(slot);
                // The weight of each interval is the difference in the time field, clamped at 0.
                double dt = hrSamples[k].time - hrSamples[k - 1].time;
                if (dt < 0.0d) {
                    dt = 0.0d;
                }
                target.addPowerSum(dt);
                totalElapsed += dt;
                // Elevation is looked up at the samples' distance field. Every rise goes to the
                // current bucket, without the zero-bucket credit used in buildSpeedSeries.
                double e0 = this.gradeSource != null ? this.gradeSource.getElevationAt(hrSamples[k - 1].distance) : 0.0d;
                double e1 = this.gradeSource != null ? this.gradeSource.getElevationAt(hrSamples[k].distance) : 0.0d;
                double elevDelta = e1 - e0;
                if (elevDelta < 0.0d) {
                    elevDelta = 0.0d;
                }
                target.addCadenceSum(elevDelta);
                // Heart-rate sums come directly from the primary sample, weighted by dt. In
                // buildSpeedSeries the same sums come from consumed secondary samples weighted by
                // dHr.
                if (AppUtils.isValidHeartRate(hrSamples[k].lapIndex)) {
                    if (hrSamples[k].lapIndex > target.getMaxHeartRate()) {
                        target.setMaxHeartRate(hrSamples[k].lapIndex);
                    }
                    target.addIntervalDistance(dt);
                    target.addIntervalTime(hrSamples[k].lapIndex * dt);
                }
                if (!this.metricFlags.hidesElevation() && this.useHeartRateDelta) {
                    double dAlt = hrSamples[k].speed - hrSamples[k - 1].speed;
                    if (dAlt < 0.0d) {
                        dAlt = 0.0d;
                    }
                    target.addAltitudeSum(dAlt);
                }
                // Coordinate catch-up keyed on scale. Speed figures are taken from the coordinate
                // series here only when useRunning is set.
                if (coordCursor >= 0 && coordCursor != coordEnd) {
                    for (int next = coordCursor + 1; coords[next].scale < hrSamples[k].distance; next++) {
                        double dCoord = coords[next].width - coords[coordCursor].width;
                        if (dCoord < 0.0d) {
                            dCoord = 0.0d;
                        }
                        if (this.useRunning) {
                            if (!this.metricFlags.isActive()) {
                                target.addSpeedSum(coords[next].offset);
                                totalSpeed += (double) coords[next].offset;
                            }
                            if (!this.metricFlags.isPaused()) {
                                target.addSegmentDistance(dCoord);
                                // As in buildSpeedSeries, segmentTime is originX weighted by the
                                // width difference. The later ratio gives a weighted mean speed.
                                target.addSegmentTime(coords[next].originX * dCoord);
                                if (AppUtils.isValidValue(coords[next].originX) && coords[next].originX > target.getMaxSpeed()) {
                                    if (capSpeed) {
                                        float speed = coords[next].originX;
                                        target.setMaxSpeed(speed > maxGrade ? maxGrade : speed);
                                    } else {
                                        target.setMaxSpeed(coords[next].originX);
                                    }
                                }
                            }
                        }
                        // Coordinate depth differences are added only when useSpeedDelta was the
                        // calorie choice.
                        if (!this.metricFlags.hidesElevation() && this.useSpeedDelta) {
                            double dAlt2 = coords[next].depth - coords[coordCursor].depth;
                            if (dAlt2 < 0.0d) {
                                dAlt2 = 0.0d;
                            }
                            target.addAltitudeSum(dAlt2);
                        }
                        coordCursor = next;
                        if (next == coordEnd) {
                            break;
                        }
                    }
                }
                // Rest sums are handled as in buildSpeedSeries, keyed here on the heart-rate
                // sample's distance field.
                if (distCursor >= 0 && distCursor != distEnd) {
                    for (int next = distCursor + 1; distSamples[next].time < hrSamples[k].distance; next++) {
                        if (!this.metricFlags.isConnected()) {
                            double dWalk = distSamples[next].distance - distSamples[distCursor].distance;
                            if (dWalk < 0.0d) {
                                dWalk = 0.0d;
                            }
                            target.addRestDistance(dWalk);
                            double dSteps = distSamples[next].descent - distSamples[distCursor].descent;
                            if (dSteps < 0.0d) {
                                dSteps = 0.0d;
                            }
                            target.addRestTime(dSteps);
                        }
                        distCursor = next;
                        if (next == distEnd) {
                            break;
                        }
                    }
                }
                // Cycling catch-up. With usePace set, this series also supplies speed sums from
                // endX differences and segment figures from width.
                if (measureCursor >= 0 && measureCursor != measureEnd) {
                    for (int next = measureCursor + 1; measureSamples[next].startX < hrSamples[k].distance; next++) {
                        double dMeasure = measureSamples[next].startY - measureSamples[measureCursor].startY;
                        if (dMeasure < 0.0d) {
                            dMeasure = 0.0d;
                        }
                        if (this.usePace) {
                            if (!this.metricFlags.isActive()) {
                                double dDistance = measureSamples[next].endX - measureSamples[measureCursor].endX;
                                if (dDistance < 0.0d) {
                                    dDistance = 0.0d;
                                }
                                target.addSpeedSum(dDistance);
                                totalSpeed += dDistance;
                            }
                            if (!this.metricFlags.isPaused()) {
                                if (AppUtils.isValidValue(measureSamples[next].width)) {
                                    target.addSegmentDistance(dMeasure);
                                    target.addSegmentTime(measureSamples[next].width * dMeasure);
                                }
                                if (AppUtils.isValidValue(measureSamples[next].width) && measureSamples[next].width > target.getMaxSpeed()) {
                                    target.setMaxSpeed(measureSamples[next].width);
                                }
                            }
                        }
                        if (!this.metricFlags.hidesElevation() && this.usePowerDelta) {
                            double dAlt3 = measureSamples[next].endY - measureSamples[measureCursor].endY;
                            if (dAlt3 < 0.0d) {
                                dAlt3 = 0.0d;
                            }
                            target.addAltitudeSum(dAlt3);
                        }
                        // Cadence and power sums follow the same weighting rule as in
                        // buildSpeedSeries.
                        if (AppUtils.isValidCadence(measureSamples[next].cadence)) {
                            if (measureSamples[next].cadence > target.getMaxCadence()) {
                                target.setMaxCadence(measureSamples[next].cadence);
                            }
                            target.addTotalDistance(dMeasure);
                            target.addTotalDuration(measureSamples[next].cadence * dMeasure);
                        }
                        if (AppUtils.isValidPower(measureSamples[next].power)) {
                            if (measureSamples[next].power > target.getPower()) {
                                target.setPower(measureSamples[next].power);
                            }
                            target.addEnergyTotal(dMeasure);
                            target.addSessionEnergy(measureSamples[next].power * dMeasure);
                            if (AppUtils.isValidPower(measureSamples[next].temperature)) {
                                target.addNormalizedTime(dMeasure);
                                target.addNormalizedSum(Math.pow(measureSamples[next].temperature, 4.0d) * dMeasure);
                            }
                            if (AppUtils.isValidStepCount(measureSamples[next].altitude)) {
                                target.addElevationAscent(dMeasure);
                                target.addElevationDescent(measureSamples[next].altitude * dMeasure);
                            }
                        }
                        target.addCumulativeTime(measureSamples[next].speed - measureSamples[measureCursor].speed);
                        measureCursor = next;
                        if (next == measureEnd) {
                            break;
                        }
                    }
                }
                // Step catch-up. It adds speed figures only with useSpeed, although buildDispatch
                // sends speed zone sets elsewhere in that case.
                if (stepCursor >= 0 && stepCursor != stepEnd) {
                    for (int next = stepCursor + 1; stepSamples[next].time < hrSamples[k].distance; next++) {
                        double dStep = stepSamples[next].adjustedAltitude - stepSamples[stepCursor].adjustedAltitude;
                        if (dStep < 0.0d) {
                            dStep = 0.0d;
                        }
                        if (AppUtils.isValidValue(stepSamples[next].longAltitude)) {
                            if (AppUtils.isValidValue(target.getTickCount())) {
                                target.addTickCount(stepSamples[next].longAltitude);
                            } else {
                                target.setTickCount(stepSamples[next].longAltitude);
                            }
                        }
                        if (AppUtils.isValidStepCadence(stepSamples[next].grade) && stepSamples[next].grade > target.getMaxStepRate()) {
                            target.setMaxStepRate(stepSamples[next].grade);
                        }
                        if (this.useSpeed) {
                            if (!this.metricFlags.isActive()) {
                                double dDistance = stepSamples[next].cumulativeClimb - stepSamples[stepCursor].cumulativeClimb;
                                if (dDistance < 0.0d) {
                                    dDistance = 0.0d;
                                }
                                target.addSpeedSum(dDistance);
                                totalSpeed += dDistance;
                            }
                            if (!this.metricFlags.isPaused()) {
                                if (AppUtils.isValidValue(stepSamples[next].distance)) {
                                    target.addSegmentDistance(dStep);
                                    target.addSegmentTime(stepSamples[next].distance * dStep);
                                }
                                if (AppUtils.isValidValue(stepSamples[next].distance) && stepSamples[next].distance > target.getMaxSpeed()) {
                                    target.setMaxSpeed(stepSamples[next].distance);
                                }
                            }
                        }
                        if (!this.metricFlags.hidesElevation() && this.useStepDelta) {
                            double dDelta = stepSamples[next].climbSpeed - stepSamples[stepCursor].climbSpeed;
                            if (dDelta < 0.0d) {
                                dDelta = 0.0d;
                            }
                            target.addAltitudeSum(dDelta);
                        }
                        stepCursor = next;
                        if (next == stepEnd) {
                            break;
                        }
                    }
                }
                // Temperature catch-up, the same as in buildSpeedSeries but keyed on the
                // heart-rate distance field.
                if (tempCursor >= 0 && tempCursor != tempEnd) {
                    for (int next = tempCursor + 1; tempSamples[next].time < hrSamples[k].distance; next++) {
                        double dTemp = tempSamples[next].elevation - tempSamples[tempCursor].elevation;
                        if (dTemp < 0.0d) {
                            dTemp = 0.0d;
                        }
                        if (!this.metricFlags.hidesTemperature() && AppUtils.isValidTemperature(tempSamples[next].temperature)) {
                            if (tempSamples[next].temperature < target.getMinTemperature() || !AppUtils.isValidTemperature(target.getMinTemperature())) {
                                target.setMinTemperature(tempSamples[next].temperature);
                            }
                            if (tempSamples[next].temperature > target.getMaxTemperature()) {
                                target.setMaxTemperature(tempSamples[next].temperature);
                            }
                            target.addTemperatureTime(dTemp);
                            target.addTemperatureSum(tempSamples[next].temperature * dTemp);
                        }
                        tempCursor = next;
                        if (next == tempEnd) {
                            break;
                        }
                    }
                }
            }
        }
        // Same finishing pass as buildSpeedSeries, with totalSpeed as the weight denominator.
        for (int i = 0; i < buckets; i++) {
            ActivityStats target2 = result.get(i);
            if (target2.getPowerSum() > 0.0d) {
                double fraction = target2.getPowerSum() / totalElapsed;
                if (fraction > 1.0d) {
                    fraction = 1.0d;
                }
                target2.setTimeOffset(fraction);
                if (!this.metricFlags.isActive()) {
                    if (target2.getSpeedSum() > 0.0d) {
                        double speedFrac = target2.getSpeedSum() / totalSpeed;
                        if (speedFrac > 1.0d) {
                            speedFrac = 1.0d;
                        }
                        target2.setWeight(speedFrac);
                    }
                    computeRate(target2, i);
                }
                if (AppUtils.isValidHeartRate(target2.getMaxHeartRate())) {
                    target2.setAverageHeartRate((int) (target2.getIntervalTime() / target2.getIntervalDistance()));
                }
                if (AppUtils.isValidCadence(target2.getMaxCadence())) {
                    target2.setAverageCadence((int) (target2.getTotalDuration() / target2.getTotalDistance()));
                }
                if (AppUtils.isValidPower(target2.getPower())) {
                    target2.setMeanPower((int) Math.round(target2.getSessionEnergy() / target2.getEnergyTotal()));
                    if (target2.getNormalizedTime() > 0.0d) {
                        target2.setNormalizedPower((int) Math.round(Math.pow(target2.getNormalizedSum() / target2.getNormalizedTime(), 0.25d)));
                    }
                    if (target2.getElevationAscent() > 0.0d) {
                        target2.setLapCount((int) Math.round(target2.getElevationDescent() / target2.getElevationAscent()));
                    }
                }
                if (AppUtils.isValidPower(target2.getNormalizedPower())) {
                    if (AppUtils.isValidPower(target2.getMeanPower())) {
                        target2.setVariabilityIndex(AppUtils.computeRatio(target2.getNormalizedPower(), target2.getMeanPower()));
                    }
                    if (this.thresholdPower > 0) {
                        target2.setIntensityFactor(AppUtils.computeRatio(target2.getNormalizedPower(), this.thresholdPower));
                        if (target2.getPowerSum() > 0.0d) {
                            target2.setStressScore(AppUtils.trainingStressScore(target2.getPowerSum(), target2.getNormalizedPower(), this.thresholdPower));
                        }
                    }
                }
                if (AppUtils.isValidValue(target2.getTickCount())) {
                    target2.setWheelRpm(AppUtils.averageOf(target2.getTickCount(), target2.getPowerSum()));
                }
                if (AppUtils.isValidStepCadence(target2.getMaxStepRate()) && AppUtils.isValidStepCadence(target2.getAverageStepRate()) && target2.getMaxStepRate() < target2.getAverageStepRate()) {
                    target2.setMaxStepRate(target2.getAverageStepRate());
                }
                if (AppUtils.isValidTemperature(target2.getMaxTemperature())) {
                    target2.setAverageTemperature(target2.getTemperatureSum() / target2.getTemperatureTime());
                }
            }
            if (!this.metricFlags.isPaused()) {
                if (target2.getMaxSpeed() > 0.0d) {
                    target2.setMaxPace(AppUtils.adjustValue(target2.getMaxSpeed()));
                }
                if (AppUtils.isValidValue(target2.getMaxSpeed()) && target2.getMaxSpeed() < target2.getAverageSpeed()) {
                    target2.setMaxSpeed(target2.getAverageSpeed());
                }
                if (AppUtils.isValidPace(target2.getMaxPace()) && target2.getMaxPace() > target2.getAveragePace()) {
                    target2.setMaxPace(target2.getAveragePace());
                }
            }
        }
        // Drops the outer buckets when they are empty. For a heart-rate zone set these hold values
        // that fall outside the defined zones, if indexForValue places such values there.
        if (result.get(0).getPowerSum() == 0.0d) {
            result.remove(0);
        }
        if (result.get(result.size() - 1).getPowerSum() == 0.0d) {
            result.remove(result.size() - 1);
        }
        this.points = result;
    }

    /**
     * Cycling samples are the primary stream. Each interval is zoned by width, cadence or power
     * depending on the zone type, weighted by the startY difference, and the other series are
     * consumed up to startX.
     */
    private void buildCyclingSeries() {
        if (this.cyclingSource == null) {
            return;
        }
        // Same bucket layout as the other builders.
        int buckets = this.sampleSource.getZoneCount() + 2;
        ArrayList<ActivityStats> result = new ArrayList<>();
        for (int i = 0; i < buckets; i++) {
            ActivityStats bucket = new ActivityStats();
            bucket.setNote(this.sampleSource.getZoneText(i, true));
            bucket.setDistanceUnit(this.sampleSource.getRangeType(i));
            bucket.setAveragePower(this.sampleSource.getLowerBoundAt(i));
            bucket.setMaxPower(this.sampleSource.getLowerValueAt(i));
            if (this.sampleSource.isPaceZone()) {
                bucket.setAveragePower(AppUtils.adjustValue(bucket.getAveragePower()));
                bucket.setMaxPower(AppUtils.adjustValue(bucket.getMaxPower()));
            }
            bucket.setLabel(this.sampleSource.getZoneNameAt(i));
            if (i > 0 && i < buckets - 1) {
                bucket.setSampleCount(this.sampleSource.getDisplayIndex(i - 1));
                bucket.setActivityMode(this.sampleSource.getSwatch(i - 1));
            }
            result.add(bucket);
        }
        // The primary count comes from the source's getCount. The secondary ends come from size2.
        SampleRecord[] measureSamples = null;
        int measureCount = 0;
        if (this.cyclingSource != null) {
            measureSamples = this.cyclingSource.getSource().getSamples();
            measureCount = this.cyclingSource.getSource().getCount();
        }
        CoordinatePoint[] coords = null;
        int coordEnd = -1;
        int coordCursor = -1;
        if (this.speedSource != null) {
            coords = this.speedSource.getData().getPoints();
            coordEnd = this.speedSource.size2() - 1;
            coordCursor = 0;
        }
        ElevationSample[] distSamples = null;
        int distEnd = -1;
        int distCursor = -1;
        if (this.distanceSource != null) {
            distSamples = this.distanceSource.getMetrics().getPoints();
            distEnd = this.distanceSource.size2() - 1;
            distCursor = 0;
        }
        RunSample[] hrSamples = null;
        int hrEnd = -1;
        int hrCursor = -1;
        if (this.heartRateSource != null) {
            hrSamples = this.heartRateSource.getSeries().getSamples();
            hrEnd = this.heartRateSource.size2() - 1;
            hrCursor = 0;
        }
        AltitudeSample[] stepSamples = null;
        int stepEnd = -1;
        int stepCursor = -1;
        if (this.stepSource != null) {
            stepSamples = this.stepSource.getSource().getSamples();
            stepEnd = this.stepSource.size2() - 1;
            stepCursor = 0;
        }
        TemperatureReading[] tempSamples = null;
        int tempEnd = -1;
        int tempCursor = -1;
        if (this.elevationSource != null) {
            tempSamples = this.elevationSource.getStore().getSamples();
            tempEnd = this.elevationSource.size2() - 1;
            tempCursor = 0;
        }
        boolean capSpeed = this.options.isOfflineEnabled() && this.speedSource != null && this.speedSource.getData().hasElevationRange();
        double maxGrade = capSpeed && this.speedSource != null ? this.speedSource.getData().getMaxElevation() : 0.0d;
        double totalElapsed = 0.0d;
        // Denominator for the speed weights. It grows only from the primary samples' endX
        // differences, and only when usePace is set.
        double totalRate = 0.0d;
        // The other sources are walked forward in step with the primary samples
        for (int k = 1; k < measureCount; k++) {
            int slot = -1;
            // Speed and pace types zone width, cycle cadence zones cadence and power zones power.
            // Each value is first checked by the matching AppUtils validator.
            switch (this.sampleSource.getType()) {
                case CycleSpeed:
                case RunSpeed:
                case WalkSpeed:
                case Speed:
                    if (AppUtils.isValidValue(measureSamples[k].width)) {
                        slot = this.sampleSource.indexForValue(measureSamples[k].width);
                    }
                    break;
                case RunPace:
                case WalkPace:
                    if (AppUtils.isValidValue(measureSamples[k].width)) {
                        slot = this.sampleSource.indexForValue(measureSamples[k].width);
                    }
                    break;
                case CycleCadence:
                    if (AppUtils.isValidCadence(measureSamples[k].cadence)) {
                        slot = this.sampleSource.indexForValue(measureSamples[k].cadence);
                    }
                    break;
                case Power:
                    if (AppUtils.isValidPower(measureSamples[k].power)) {
                        slot = this.sampleSource.indexForValue(measureSamples[k].power);
                    }
                    break;
                default:
                    break;
            }
            if (slot >= 0) {
                ActivityStats target = result.get(slot);
                // For example, startY 60 then 65 gives dt 5. That amount goes to powerSum,
                // totalElapsed and every weighted sum for this sample.
                double dt = measureSamples[k].startY - measureSamples[k - 1].startY;
                if (dt < 0.0d) {
                    dt = 0.0d;
                }
                target.addPowerSum(dt);
                totalElapsed += dt;
                double e0 = this.gradeSource != null ? this.gradeSource.getElevationAt(measureSamples[k - 1].startX) : 0.0d;
                double e1 = this.gradeSource != null ? this.gradeSource.getElevationAt(measureSamples[k].startX) : 0.0d;
                double elevDelta = e1 - e0;
                if (elevDelta < 0.0d) {
                    elevDelta = 0.0d;
                }
                target.addCadenceSum(elevDelta);
                // With usePace set, the primary series supplies speed sums from endX differences
                // and width-based segment figures, weighted by dt.
                if (this.usePace) {
                    if (!this.metricFlags.isActive()) {
                        double dRate = measureSamples[k].endX - measureSamples[k - 1].endX;
                        if (dRate < 0.0d) {
                            dRate = 0.0d;
                        }
                        target.addSpeedSum(dRate);
                        totalRate += dRate;
                    }
                    if (!this.metricFlags.isPaused()) {
                        if (AppUtils.isValidValue(measureSamples[k].width)) {
                            target.addSegmentDistance(dt);
                            target.addSegmentTime(measureSamples[k].width * dt);
                        }
                        if (AppUtils.isValidValue(measureSamples[k].width) && measureSamples[k].width > target.getMaxSpeed()) {
                            target.setMaxSpeed(measureSamples[k].width);
                        }
                    }
                }
                // Cycling altitude is added only when usePowerDelta was the calorie choice.
                if (!this.metricFlags.hidesElevation() && this.usePowerDelta) {
                    double dAlt = measureSamples[k].endY - measureSamples[k - 1].endY;
                    if (dAlt < 0.0d) {
                        dAlt = 0.0d;
                    }
                    target.addAltitudeSum(dAlt);
                }
                // Coordinate catch-up keyed on startX. Its speed sums with useRunning go to the
                // bucket only, and segment sums are taken only when originX is valid.
                if (coordCursor >= 0 && coordCursor != coordEnd) {
                    for (int next = coordCursor + 1; coords[next].scale < measureSamples[k].startX; next++) {
                        double dCoord = coords[next].width - coords[coordCursor].width;
                        if (dCoord < 0.0d) {
                            dCoord = 0.0d;
                        }
                        if (this.useRunning) {
                            if (!this.metricFlags.isActive()) {
                                target.addSpeedSum(coords[next].offset);
                            }
                            if (!this.metricFlags.isPaused()) {
                                if (AppUtils.isValidValue(coords[next].originX)) {
                                    target.addSegmentDistance(dCoord);
                                    target.addSegmentTime(coords[next].originX * dCoord);
                                }
                                if (AppUtils.isValidValue(coords[next].originX) && coords[next].originX > target.getMaxSpeed()) {
                                    if (capSpeed) {
                                        float speed = coords[next].originX;
                                        target.setMaxSpeed(speed > maxGrade ? maxGrade : speed);
                                    } else {
                                        target.setMaxSpeed(coords[next].originX);
                                    }
                                }
                            }
                        }
                        if (!this.metricFlags.hidesElevation() && this.useSpeedDelta) {
                            double dAlt2 = coords[next].depth - coords[coordCursor].depth;
                            if (dAlt2 < 0.0d) {
                                dAlt2 = 0.0d;
                            }
                            target.addAltitudeSum(dAlt2);
                        }
                        coordCursor = next;
                        if (next == coordEnd) {
                            break;
                        }
                    }
                }
                // Rest sums come from the distance series up to this sample's startX.
                if (distCursor >= 0 && distCursor != distEnd) {
                    for (int next = distCursor + 1; distSamples[next].time < measureSamples[k].startX; next++) {
                        if (!this.metricFlags.isConnected()) {
                            double dWalk = distSamples[next].distance - distSamples[distCursor].distance;
                            if (dWalk < 0.0d) {
                                dWalk = 0.0d;
                            }
                            target.addRestDistance(dWalk);
                            double dSteps = distSamples[next].descent - distSamples[distCursor].descent;
                            if (dSteps < 0.0d) {
                                dSteps = 0.0d;
                            }
                            target.addRestTime(dSteps);
                        }
                        distCursor = next;
                        if (next == distEnd) {
                            break;
                        }
                    }
                }
                // Heart-rate catch-up up to startX, weighted by time differences.
                if (hrCursor >= 0 && hrCursor != hrEnd) {
                    for (int next = hrCursor + 1; hrSamples[next].distance < measureSamples[k].startX; next++) {
                        double dHr = hrSamples[next].time - hrSamples[hrCursor].time;
                        if (dHr < 0.0d) {
                            dHr = 0.0d;
                        }
                        if (!this.metricFlags.hidesElevation() && this.useHeartRateDelta) {
                            double dAlt3 = hrSamples[next].speed - hrSamples[hrCursor].speed;
                            if (dAlt3 < 0.0d) {
                                dAlt3 = 0.0d;
                            }
                            target.addAltitudeSum(dAlt3);
                        }
                        if (AppUtils.isValidHeartRate(hrSamples[next].lapIndex)) {
                            if (hrSamples[next].lapIndex > target.getMaxHeartRate()) {
                                target.setMaxHeartRate(hrSamples[next].lapIndex);
                            }
                            target.addIntervalDistance(dHr);
                            target.addIntervalTime(hrSamples[next].lapIndex * dHr);
                        }
                        hrCursor = next;
                        if (next == hrEnd) {
                            break;
                        }
                    }
                }
                // Cadence and power come directly from the primary sample, weighted by dt. For
                // example, power 250 over dt 5 adds 5 to energyTotal and 1250 to sessionEnergy.
                if (AppUtils.isValidCadence(measureSamples[k].cadence)) {
                    if (measureSamples[k].cadence > target.getMaxCadence()) {
                        target.setMaxCadence(measureSamples[k].cadence);
                    }
                    target.addTotalDistance(dt);
                    target.addTotalDuration(measureSamples[k].cadence * dt);
                }
                if (AppUtils.isValidPower(measureSamples[k].power)) {
                    if (measureSamples[k].power > target.getPower()) {
                        target.setPower(measureSamples[k].power);
                    }
                    target.addEnergyTotal(dt);
                    target.addSessionEnergy(measureSamples[k].power * dt);
                    // The fourth-power and altitude sums are collected only inside the valid-power
                    // branch, so samples without valid power contribute to neither.
                    if (AppUtils.isValidPower(measureSamples[k].temperature)) {
                        target.addNormalizedTime(dt);
                        target.addNormalizedSum(Math.pow(measureSamples[k].temperature, 4.0d) * dt);
                    }
                    if (AppUtils.isValidStepCount(measureSamples[k].altitude)) {
                        target.addElevationAscent(dt);
                        target.addElevationDescent(measureSamples[k].altitude * dt);
                    }
                }
                // Unclamped speed difference between consecutive primary samples, added to
                // cumulative time.
                target.addCumulativeTime(measureSamples[k].speed - measureSamples[k - 1].speed);
                // Step catch-up up to startX. Tick counts and step-rate maxima are always taken,
                // and speed figures only with useSpeed.
                if (stepCursor >= 0 && stepCursor != stepEnd) {
                    for (int next = stepCursor + 1; stepSamples[next].time < measureSamples[k].startX; next++) {
                        double dStep = stepSamples[next].adjustedAltitude - stepSamples[stepCursor].adjustedAltitude;
                        if (dStep < 0.0d) {
                            dStep = 0.0d;
                        }
                        if (AppUtils.isValidValue(stepSamples[next].longAltitude)) {
                            if (AppUtils.isValidValue(target.getTickCount())) {
                                target.addTickCount(stepSamples[next].longAltitude);
                            } else {
                                target.setTickCount(stepSamples[next].longAltitude);
                            }
                        }
                        if (AppUtils.isValidStepCadence(stepSamples[next].grade) && stepSamples[next].grade > target.getMaxStepRate()) {
                            target.setMaxStepRate(stepSamples[next].grade);
                        }
                        if (this.useSpeed) {
                            if (!this.metricFlags.isActive()) {
                                double dDistance = stepSamples[next].cumulativeClimb - stepSamples[stepCursor].cumulativeClimb;
                                if (dDistance < 0.0d) {
                                    dDistance = 0.0d;
                                }
                                target.addSpeedSum(dDistance);
                            }
                            if (!this.metricFlags.isPaused()) {
                                if (AppUtils.isValidValue(stepSamples[next].distance)) {
                                    target.addSegmentDistance(dStep);
                                    target.addSegmentTime(stepSamples[next].distance * dStep);
                                }
                                if (AppUtils.isValidValue(stepSamples[next].distance) && stepSamples[next].distance > target.getMaxSpeed()) {
                                    target.setMaxSpeed(stepSamples[next].distance);
                                }
                            }
                        }
                        if (!this.metricFlags.hidesElevation() && this.useStepDelta) {
                            double dDelta = stepSamples[next].climbSpeed - stepSamples[stepCursor].climbSpeed;
                            if (dDelta < 0.0d) {
                                dDelta = 0.0d;
                            }
                            target.addAltitudeSum(dDelta);
                        }
                        stepCursor = next;
                        if (next == stepEnd) {
                            break;
                        }
                    }
                }
                // Temperature catch-up up to startX.
                if (tempCursor >= 0 && tempCursor != tempEnd) {
                    for (int next = tempCursor + 1; tempSamples[next].time < measureSamples[k].startX; next++) {
                        double dTemp = tempSamples[next].elevation - tempSamples[tempCursor].elevation;
                        if (dTemp < 0.0d) {
                            dTemp = 0.0d;
                        }
                        if (!this.metricFlags.hidesTemperature() && AppUtils.isValidTemperature(tempSamples[next].temperature)) {
                            if (tempSamples[next].temperature < target.getMinTemperature() || !AppUtils.isValidTemperature(target.getMinTemperature())) {
                                target.setMinTemperature(tempSamples[next].temperature);
                            }
                            if (tempSamples[next].temperature > target.getMaxTemperature()) {
                                target.setMaxTemperature(tempSamples[next].temperature);
                            }
                            target.addTemperatureTime(dTemp);
                            target.addTemperatureSum(tempSamples[next].temperature * dTemp);
                        }
                        tempCursor = next;
                        if (next == tempEnd) {
                            break;
                        }
                    }
                }
            }
        }
        // Same finishing pass, with totalRate as the weight denominator.
        for (int i = 0; i < buckets; i++) {
            ActivityStats target2 = result.get(i);
            if (target2.getPowerSum() > 0.0d) {
                double fraction = target2.getPowerSum() / totalElapsed;
                if (fraction > 1.0d) {
                    fraction = 1.0d;
                }
                target2.setTimeOffset(fraction);
                if (!this.metricFlags.isActive()) {
                    if (target2.getSpeedSum() > 0.0d) {
                        double rateFrac = target2.getSpeedSum() / totalRate;
                        if (rateFrac > 1.0d) {
                            rateFrac = 1.0d;
                        }
                        target2.setWeight(rateFrac);
                    }
                    computeRate(target2, i);
                }
                if (AppUtils.isValidHeartRate(target2.getMaxHeartRate())) {
                    target2.setAverageHeartRate((int) (target2.getIntervalTime() / target2.getIntervalDistance()));
                }
                if (AppUtils.isValidCadence(target2.getMaxCadence())) {
                    target2.setAverageCadence((int) (target2.getTotalDuration() / target2.getTotalDistance()));
                }
                if (AppUtils.isValidPower(target2.getPower())) {
                    target2.setMeanPower((int) Math.round(target2.getSessionEnergy() / target2.getEnergyTotal()));
                    if (target2.getNormalizedTime() > 0.0d) {
                        target2.setNormalizedPower((int) Math.round(Math.pow(target2.getNormalizedSum() / target2.getNormalizedTime(), 0.25d)));
                    }
                    if (target2.getElevationAscent() > 0.0d) {
                        target2.setLapCount((int) Math.round(target2.getElevationDescent() / target2.getElevationAscent()));
                    }
                }
                if (AppUtils.isValidPower(target2.getNormalizedPower())) {
                    if (AppUtils.isValidPower(target2.getMeanPower())) {
                        target2.setVariabilityIndex(AppUtils.computeRatio(target2.getNormalizedPower(), target2.getMeanPower()));
                    }
                    if (this.thresholdPower > 0) {
                        target2.setIntensityFactor(AppUtils.computeRatio(target2.getNormalizedPower(), this.thresholdPower));
                        if (target2.getPowerSum() > 0.0d) {
                            target2.setStressScore(AppUtils.trainingStressScore(target2.getPowerSum(), target2.getNormalizedPower(), this.thresholdPower));
                        }
                    }
                }
                if (AppUtils.isValidValue(target2.getTickCount())) {
                    target2.setWheelRpm(AppUtils.averageOf(target2.getTickCount(), target2.getPowerSum()));
                }
                if (AppUtils.isValidStepCadence(target2.getMaxStepRate()) && AppUtils.isValidStepCadence(target2.getAverageStepRate()) && target2.getMaxStepRate() < target2.getAverageStepRate()) {
                    target2.setMaxStepRate(target2.getAverageStepRate());
                }
                if (AppUtils.isValidTemperature(target2.getMaxTemperature())) {
                    target2.setAverageTemperature(target2.getTemperatureSum() / target2.getTemperatureTime());
                }
            }
            if (!this.metricFlags.isPaused()) {
                if (target2.getMaxSpeed() > 0.0d) {
                    target2.setMaxPace(AppUtils.adjustValue(target2.getMaxSpeed()));
                }
                if (AppUtils.isValidValue(target2.getMaxSpeed()) && target2.getMaxSpeed() < target2.getAverageSpeed()) {
                    target2.setMaxSpeed(target2.getAverageSpeed());
                }
                if (AppUtils.isValidPace(target2.getMaxPace()) && target2.getMaxPace() > target2.getAveragePace()) {
                    target2.setMaxPace(target2.getAveragePace());
                }
            }
        }
        // Outer buckets are trimmed when empty, as in the other builders.
        if (result.get(0).getPowerSum() == 0.0d) {
            result.remove(0);
        }
        if (result.get(result.size() - 1).getPowerSum() == 0.0d) {
            result.remove(result.size() - 1);
        }
        this.points = result;
    }

    /**
     * Step samples are the primary stream. Each interval is zoned by distance for speed and pace
     * or by grade for step cadence, weighted by the adjustedAltitude difference, and the other
     * series are consumed up to the sample's time.
     */
    private void buildStepSeries() {
        if (this.stepSource == null) {
            return;
        }
        // Same bucket layout as the other builders.
        int buckets = this.sampleSource.getZoneCount() + 2;
        ArrayList<ActivityStats> result = new ArrayList<>();
        for (int i = 0; i < buckets; i++) {
            ActivityStats bucket = new ActivityStats();
            bucket.setNote(this.sampleSource.getZoneText(i, true));
            bucket.setDistanceUnit(this.sampleSource.getRangeType(i));
            bucket.setAveragePower(this.sampleSource.getLowerBoundAt(i));
            bucket.setMaxPower(this.sampleSource.getLowerValueAt(i));
            if (this.sampleSource.isPaceZone()) {
                bucket.setAveragePower(AppUtils.adjustValue(bucket.getAveragePower()));
                bucket.setMaxPower(AppUtils.adjustValue(bucket.getMaxPower()));
            }
            bucket.setLabel(this.sampleSource.getZoneNameAt(i));
            if (i > 0 && i < buckets - 1) {
                bucket.setSampleCount(this.sampleSource.getDisplayIndex(i - 1));
                bucket.setActivityMode(this.sampleSource.getSwatch(i - 1));
            }
            result.add(bucket);
        }
        AltitudeSample[] stepSamples = null;
        // The primary loop bound comes from getCount on the step source.
        int stepCount = 0;
        if (this.stepSource != null) {
            stepSamples = this.stepSource.getSource().getSamples();
            stepCount = this.stepSource.getSource().getCount();
        }
        CoordinatePoint[] coords = null;
        int coordEnd = -1;
        int coordCursor = -1;
        if (this.speedSource != null) {
            coords = this.speedSource.getData().getPoints();
            coordEnd = this.speedSource.size2() - 1;
            coordCursor = 0;
        }
        ElevationSample[] distSamples = null;
        int distEnd = -1;
        int distCursor = -1;
        if (this.distanceSource != null) {
            distSamples = this.distanceSource.getMetrics().getPoints();
            distEnd = this.distanceSource.size2() - 1;
            distCursor = 0;
        }
        RunSample[] hrSamples = null;
        int hrEnd = -1;
        int hrCursor = -1;
        if (this.heartRateSource != null) {
            hrSamples = this.heartRateSource.getSeries().getSamples();
            hrEnd = this.heartRateSource.size2() - 1;
            hrCursor = 0;
        }
        SampleRecord[] measureSamples = null;
        int measureEnd = -1;
        int measureCursor = -1;
        if (this.cyclingSource != null) {
            measureSamples = this.cyclingSource.getSource().getSamples();
            measureEnd = this.cyclingSource.size2() - 1;
            measureCursor = 0;
        }
        TemperatureReading[] tempSamples = null;
        int tempEnd = -1;
        int tempCursor = -1;
        if (this.elevationSource != null) {
            tempSamples = this.elevationSource.getStore().getSamples();
            tempEnd = this.elevationSource.size2() - 1;
            tempCursor = 0;
        }
        boolean capSpeed = this.options.isOfflineEnabled() && this.speedSource != null && this.speedSource.getData().hasElevationRange();
        // The cap applies only to coordinate maxima taken in the catch-up below when useRunning is
        // set.
        double maxGrade = capSpeed && this.speedSource != null ? this.speedSource.getData().getMaxElevation() : 0.0d;
        double totalElapsed = 0.0d;
        double totalSpeed = 0.0d;
        // The other sources are walked forward in step with the primary samples
        for (int k = 1; k < stepCount; k++) {
            int slot = -1;
            // Speed and pace types zone the distance field. StepCadence zones grade after
            // isValidStepCadence accepts it. Other types produce no slot.
            switch (this.sampleSource.getType()) {
                case CycleSpeed:
                case RunSpeed:
                case WalkSpeed:
                case Speed:
                    if (AppUtils.isValidValue(stepSamples[k].distance)) {
                        slot = this.sampleSource.indexForValue(stepSamples[k].distance);
                    }
                    break;
                case RunPace:
                case WalkPace:
                    if (AppUtils.isValidValue(stepSamples[k].distance)) {
                        slot = this.sampleSource.indexForValue(stepSamples[k].distance);
                    }
                    break;
                case StepCadence:
                    if (AppUtils.isValidStepCadence(stepSamples[k].grade)) {
                        slot = this.sampleSource.indexForValue(stepSamples[k].grade);
                    }
                    break;
                default:
                    break;
            }
            if (slot >= 0) {
                ActivityStats target = result.get(slot);
                // The weight is the difference in adjustedAltitude, clamped at 0. For example, 40
                // then 43 adds 3 to the bucket's time.
                double dt = stepSamples[k].adjustedAltitude - stepSamples[k - 1].adjustedAltitude;
                if (dt < 0.0d) {
                    dt = 0.0d;
                }
                target.addPowerSum(dt);
                totalElapsed += dt;
                // Elevation is looked up at each step sample's time. Rises go straight to the
                // current bucket.
                double e0 = this.gradeSource != null ? this.gradeSource.getElevationAt(stepSamples[k - 1].time) : 0.0d;
                double e1 = this.gradeSource != null ? this.gradeSource.getElevationAt(stepSamples[k].time) : 0.0d;
                double elevDelta = e1 - e0;
                if (elevDelta < 0.0d) {
                    elevDelta = 0.0d;
                }
                target.addCadenceSum(elevDelta);
                // With useSpeed set, speed sums come from cumulativeClimb differences and segment
                // figures from distance weighted by dt. totalSpeed grows by the same differences.
                if (this.useSpeed) {
                    if (!this.metricFlags.isActive()) {
                        double dRate = stepSamples[k].cumulativeClimb - stepSamples[k - 1].cumulativeClimb;
                        if (dRate < 0.0d) {
                            dRate = 0.0d;
                        }
                        target.addSpeedSum(dRate);
                        totalSpeed += dRate;
                    }
                    if (!this.metricFlags.isPaused()) {
                        if (AppUtils.isValidValue(stepSamples[k].distance)) {
                            target.addSegmentDistance(dt);
                            target.addSegmentTime(stepSamples[k].distance * dt);
                        }
                        if (AppUtils.isValidValue(stepSamples[k].distance) && stepSamples[k].distance > target.getMaxSpeed()) {
                            target.setMaxSpeed(stepSamples[k].distance);
                        }
                    }
                }
                // Step altitude is added only when useStepDelta was the calorie choice.
                if (!this.metricFlags.hidesElevation() && this.useStepDelta) {
                    double dAlt = stepSamples[k].climbSpeed - stepSamples[k - 1].climbSpeed;
                    if (dAlt < 0.0d) {
                        dAlt = 0.0d;
                    }
                    target.addAltitudeSum(dAlt);
                }
                // Tick counts come from the primary sample. The first valid count sets the
                // bucket's value and later ones add to it.
                if (AppUtils.isValidValue(stepSamples[k].longAltitude)) {
                    if (AppUtils.isValidValue(target.getTickCount())) {
                        target.addTickCount(stepSamples[k].longAltitude);
                    } else {
                        target.setTickCount(stepSamples[k].longAltitude);
                    }
                }
                if (AppUtils.isValidStepCadence(stepSamples[k].grade) && stepSamples[k].grade > target.getMaxStepRate()) {
                    target.setMaxStepRate(stepSamples[k].grade);
                }
                // Coordinate catch-up keyed on the step sample's time.
                if (coordCursor >= 0 && coordCursor != coordEnd) {
                    for (int next = coordCursor + 1; coords[next].scale < stepSamples[k].time; next++) {
                        double dCoord = coords[next].width - coords[coordCursor].width;
                        if (dCoord < 0.0d) {
                            dCoord = 0.0d;
                        }
                        if (this.useRunning) {
                            if (!this.metricFlags.isActive()) {
                                target.addSpeedSum(coords[next].offset);
                            }
                            if (!this.metricFlags.isPaused()) {
                                target.addSegmentDistance(dCoord);
                                target.addSegmentTime(coords[next].originX * dCoord);
                                if (AppUtils.isValidValue(coords[next].originX) && coords[next].originX > target.getMaxSpeed()) {
                                    if (capSpeed) {
                                        float speed = coords[next].originX;
                                        target.setMaxSpeed(speed > maxGrade ? maxGrade : speed);
                                    } else {
                                        target.setMaxSpeed(coords[next].originX);
                                    }
                                }
                            }
                        }
                        if (!this.metricFlags.hidesElevation() && this.useSpeedDelta) {
                            double dAlt2 = coords[next].depth - coords[coordCursor].depth;
                            if (dAlt2 < 0.0d) {
                                dAlt2 = 0.0d;
                            }
                            target.addAltitudeSum(dAlt2);
                        }
                        coordCursor = next;
                        if (next == coordEnd) {
                            break;
                        }
                    }
                }
                // Rest sums up to the step sample's time.
                if (distCursor >= 0 && distCursor != distEnd) {
                    for (int next = distCursor + 1; distSamples[next].time < stepSamples[k].time; next++) {
                        if (!this.metricFlags.isConnected()) {
                            double dWalk = distSamples[next].distance - distSamples[distCursor].distance;
                            if (dWalk < 0.0d) {
                                dWalk = 0.0d;
                            }
                            target.addRestDistance(dWalk);
                            double dSteps = distSamples[next].descent - distSamples[distCursor].descent;
                            if (dSteps < 0.0d) {
                                dSteps = 0.0d;
                            }
                            target.addRestTime(dSteps);
                        }
                        distCursor = next;
                        if (next == distEnd) {
                            break;
                        }
                    }
                }
                // Heart-rate catch-up up to the step sample's time.
                if (hrCursor >= 0 && hrCursor != hrEnd) {
                    for (int next = hrCursor + 1; hrSamples[next].distance < stepSamples[k].time; next++) {
                        double dHr = hrSamples[next].time - hrSamples[hrCursor].time;
                        if (dHr < 0.0d) {
                            dHr = 0.0d;
                        }
                        if (!this.metricFlags.hidesElevation() && this.useHeartRateDelta) {
                            double dAlt3 = hrSamples[next].speed - hrSamples[hrCursor].speed;
                            if (dAlt3 < 0.0d) {
                                dAlt3 = 0.0d;
                            }
                            target.addAltitudeSum(dAlt3);
                        }
                        if (AppUtils.isValidHeartRate(hrSamples[next].lapIndex)) {
                            if (hrSamples[next].lapIndex > target.getMaxHeartRate()) {
                                target.setMaxHeartRate(hrSamples[next].lapIndex);
                            }
                            target.addIntervalDistance(dHr);
                            target.addIntervalTime(hrSamples[next].lapIndex * dHr);
                        }
                        hrCursor = next;
                        if (next == hrEnd) {
                            break;
                        }
                    }
                }
                // Cycling catch-up up to the step sample's time, with speed figures only when
                // usePace is set.
                if (measureCursor >= 0 && measureCursor != measureEnd) {
                    for (int next = measureCursor + 1; measureSamples[next].startX < stepSamples[k].time; next++) {
                        double dMeasure = measureSamples[next].startY - measureSamples[measureCursor].startY;
                        if (dMeasure < 0.0d) {
                            dMeasure = 0.0d;
                        }
                        if (this.usePace) {
                            if (!this.metricFlags.isActive()) {
                                double dDistance = measureSamples[next].endX - measureSamples[measureCursor].endX;
                                if (dDistance < 0.0d) {
                                    dDistance = 0.0d;
                                }
                                target.addSpeedSum(dDistance);
                            }
                            if (!this.metricFlags.isPaused()) {
                                if (AppUtils.isValidValue(measureSamples[next].width)) {
                                    target.addSegmentDistance(dMeasure);
                                    target.addSegmentTime(measureSamples[next].width * dMeasure);
                                }
                                if (AppUtils.isValidValue(measureSamples[next].width) && measureSamples[next].width > target.getMaxSpeed()) {
                                    target.setMaxSpeed(measureSamples[next].width);
                                }
                            }
                        }
                        if (!this.metricFlags.hidesElevation() && this.usePowerDelta) {
                            double dAlt4 = measureSamples[next].endY - measureSamples[measureCursor].endY;
                            if (dAlt4 < 0.0d) {
                                dAlt4 = 0.0d;
                            }
                            target.addAltitudeSum(dAlt4);
                        }
                        if (AppUtils.isValidCadence(measureSamples[next].cadence)) {
                            if (measureSamples[next].cadence > target.getMaxCadence()) {
                                target.setMaxCadence(measureSamples[next].cadence);
                            }
                            target.addTotalDistance(dMeasure);
                            target.addTotalDuration(measureSamples[next].cadence * dMeasure);
                        }
                        if (AppUtils.isValidPower(measureSamples[next].power)) {
                            if (measureSamples[next].power > target.getPower()) {
                                target.setPower(measureSamples[next].power);
                            }
                            target.addEnergyTotal(dMeasure);
                            target.addSessionEnergy(measureSamples[next].power * dMeasure);
                            if (AppUtils.isValidPower(measureSamples[next].temperature)) {
                                target.addNormalizedTime(dMeasure);
                                target.addNormalizedSum(Math.pow(measureSamples[next].temperature, 4.0d) * dMeasure);
                            }
                            if (AppUtils.isValidStepCount(measureSamples[next].altitude)) {
                                target.addElevationAscent(dMeasure);
                                target.addElevationDescent(measureSamples[next].altitude * dMeasure);
                            }
                        }
                        target.addCumulativeTime(measureSamples[next].speed - measureSamples[measureCursor].speed);
                        measureCursor = next;
                        if (next == measureEnd) {
                            break;
                        }
                    }
                }
                // Temperature catch-up up to the step sample's time.
                if (tempCursor >= 0 && tempCursor != tempEnd) {
                    for (int next = tempCursor + 1; tempSamples[next].time < stepSamples[k].time; next++) {
                        double dTemp = tempSamples[next].elevation - tempSamples[tempCursor].elevation;
                        if (dTemp < 0.0d) {
                            dTemp = 0.0d;
                        }
                        if (!this.metricFlags.hidesTemperature() && AppUtils.isValidTemperature(tempSamples[next].temperature)) {
                            if (tempSamples[next].temperature < target.getMinTemperature() || !AppUtils.isValidTemperature(target.getMinTemperature())) {
                                target.setMinTemperature(tempSamples[next].temperature);
                            }
                            if (tempSamples[next].temperature > target.getMaxTemperature()) {
                                target.setMaxTemperature(tempSamples[next].temperature);
                            }
                            target.addTemperatureTime(dTemp);
                            target.addTemperatureSum(tempSamples[next].temperature * dTemp);
                        }
                        tempCursor = next;
                        if (next == tempEnd) {
                            break;
                        }
                    }
                }
            }
        }
        // Same finishing pass, with totalSpeed as the weight denominator.
        for (int i = 0; i < buckets; i++) {
            ActivityStats target2 = result.get(i);
            if (target2.getPowerSum() > 0.0d) {
                double fraction = target2.getPowerSum() / totalElapsed;
                if (fraction > 1.0d) {
                    fraction = 1.0d;
                }
                target2.setTimeOffset(fraction);
                if (!this.metricFlags.isActive()) {
                    if (target2.getSpeedSum() > 0.0d) {
                        double rateFrac = target2.getSpeedSum() / totalSpeed;
                        if (rateFrac > 1.0d) {
                            rateFrac = 1.0d;
                        }
                        target2.setWeight(rateFrac);
                    }
                    computeRate(target2, i);
                }
                if (AppUtils.isValidHeartRate(target2.getMaxHeartRate())) {
                    target2.setAverageHeartRate((int) (target2.getIntervalTime() / target2.getIntervalDistance()));
                }
                if (AppUtils.isValidCadence(target2.getMaxCadence())) {
                    target2.setAverageCadence((int) (target2.getTotalDuration() / target2.getTotalDistance()));
                }
                if (AppUtils.isValidPower(target2.getPower())) {
                    target2.setMeanPower((int) Math.round(target2.getSessionEnergy() / target2.getEnergyTotal()));
                    if (target2.getNormalizedTime() > 0.0d) {
                        target2.setNormalizedPower((int) Math.round(Math.pow(target2.getNormalizedSum() / target2.getNormalizedTime(), 0.25d)));
                    }
                    if (target2.getElevationAscent() > 0.0d) {
                        target2.setLapCount((int) Math.round(target2.getElevationDescent() / target2.getElevationAscent()));
                    }
                }
                if (AppUtils.isValidPower(target2.getNormalizedPower())) {
                    if (AppUtils.isValidPower(target2.getMeanPower())) {
                        target2.setVariabilityIndex(AppUtils.computeRatio(target2.getNormalizedPower(), target2.getMeanPower()));
                    }
                    if (this.thresholdPower > 0) {
                        target2.setIntensityFactor(AppUtils.computeRatio(target2.getNormalizedPower(), this.thresholdPower));
                        if (target2.getPowerSum() > 0.0d) {
                            target2.setStressScore(AppUtils.trainingStressScore(target2.getPowerSum(), target2.getNormalizedPower(), this.thresholdPower));
                        }
                    }
                }
                if (AppUtils.isValidValue(target2.getTickCount())) {
                    target2.setWheelRpm(AppUtils.averageOf(target2.getTickCount(), target2.getPowerSum()));
                }
                if (AppUtils.isValidStepCadence(target2.getMaxStepRate()) && AppUtils.isValidStepCadence(target2.getAverageStepRate()) && target2.getMaxStepRate() < target2.getAverageStepRate()) {
                    target2.setMaxStepRate(target2.getAverageStepRate());
                }
                if (AppUtils.isValidTemperature(target2.getMaxTemperature())) {
                    target2.setAverageTemperature(target2.getTemperatureSum() / target2.getTemperatureTime());
                }
            }
            if (!this.metricFlags.isPaused()) {
                if (target2.getMaxSpeed() > 0.0d) {
                    target2.setMaxPace(AppUtils.adjustValue(target2.getMaxSpeed()));
                }
                if (AppUtils.isValidValue(target2.getMaxSpeed()) && target2.getMaxSpeed() < target2.getAverageSpeed()) {
                    target2.setMaxSpeed(target2.getAverageSpeed());
                }
                if (AppUtils.isValidPace(target2.getMaxPace()) && target2.getMaxPace() > target2.getAveragePace()) {
                    target2.setMaxPace(target2.getAveragePace());
                }
            }
        }
        // Outer buckets are trimmed when empty, as in the other builders.
        if (result.get(0).getPowerSum() == 0.0d) {
            result.remove(0);
        }
        if (result.get(result.size() - 1).getPowerSum() == 0.0d) {
            result.remove(result.size() - 1);
        }
        this.points = result;
    }

    /**
     * Sets averageSpeed and averagePace for one bucket. For speed and pace zone sets, speedSum /
     * powerSum is kept only if indexForValue places it in this bucket; otherwise the segment mean
     * is used. For example, 600 / 150 = 4.0 mapping to index 3 in bucket 2 falls back to 420 / 100
     * = 4.2. Other zone types take speedSum / powerSum directly.
     */
    private void computeRate(ActivityStats target, int index) {
        boolean speedBased;
        switch (this.sampleSource.getType()) {
            case CycleSpeed:
            case RunPace:
            case WalkPace:
            case RunSpeed:
            case WalkSpeed:
            case Speed:
                speedBased = true;
                break;
            default:
                speedBased = false;
                break;
        }
        // The isValidValue tests on rate decide whether the segment fallback runs and whether any
        // average is written.
        double rate = -1.0d;
        if (speedBased) {
            // Only keep the overall rate if it falls into this bucket
            if (target.getPowerSum() > 0.0d) {
                double candidate = target.getSpeedSum() / target.getPowerSum();
                if (this.sampleSource.indexForValue(candidate) == index) {
                    rate = candidate;
                }
            }
            if (!AppUtils.isValidValue(rate) && target.getSegmentDistance() > 0.0d) {
                rate = target.getSegmentTime() / target.getSegmentDistance();
            }
        } else if (target.getPowerSum() > 0.0d) {
            rate = target.getSpeedSum() / target.getPowerSum();
        } else if (target.getSegmentDistance() > 0.0d) {
            rate = target.getSegmentTime() / target.getSegmentDistance();
        }
        // The pace is derived from the chosen rate with adjustValue, the same conversion used for
        // bucket bounds and maxPace.
        if (AppUtils.isValidValue(rate)) {
            target.setAverageSpeed(rate);
            target.setAveragePace(AppUtils.adjustValue(rate));
        }
    }

    /**
     * Returns null when RunStore.isValidRunId rejects the session id. Otherwise it returns a
     * builder whose output has already been computed, though that output may still be null.
     */
    static SeriesBuilder create(ActivityZoneSet sampleSource, int sessionId) {
        if (!RunStore.isValidRunId(sessionId)) {
            return null;
        }
        SeriesBuilder builder = new SeriesBuilder();
        builder.init(sampleSource, sessionId);
        return builder;
    }

    /**
     * Returns the internal list itself, not a copy. It is null when buildDispatch ran no builder
     * or when the chosen builder's primary source was null.
     */
    ArrayList<ActivityStats> getPoints() {
        return this.points;
    }
}
