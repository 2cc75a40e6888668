/*
 * Builds per-interval statistics rows (IntervalInfo) for one activity, live or finished, plus one
 * summary row for the whole activity. createWithCoords and create run init, which loads the
 * activity's cumulative series, lap log and flags, then sets count to the stored laps plus, on a
 * live run that has moved past its last lap, one pending row. createFromDb runs loadActivity
 * instead, which splits the activity into fixed-length segments. getSampleAt serves segment rows
 * through buildSample when segments exist; otherwise it takes each row's begin and end times from
 * lap end times, reads every cumulative series at both times to get the row amount, and lets
 * values stored on the lap take over. findSample picks the current or previous row from
 * getSampleAt, and isLive decides between RunModel figures and stored RunStore data.
 */
package com.lanteza.meter;

import com.google.android.gms.maps.model.LatLng;

/**
 * The static factories prepare an instance in one of two ways: init fills the per-run series and
 * lap log, and loadActivity fills segmentSet. getSampleAt chooses its path by whether segmentSet
 * is null, so the two sets of fields are not meant to be mixed on one instance.
 */
class TrackRecord {
    /**
     * Activity record from RunStore. loadActivity takes the distance unit and split distance from
     * it, and getSampleAt takes the type thresholds and the isDampenFastest choice from it.
     */
    private Activity2 summary;
    private int activityId;
    private boolean metric;
    /**
     * Segment length passed to RideSeries.create and reported as the configured distance of every
     * segment row; loadActivity never sets it below the reciprocal of one converted unit.
     */
    private double scale;
    /**
     * Set by init when the run is live and has moved on from its last stored lap, or has no laps
     * yet; count then includes one extra trailing row that has no lap entry behind it.
     */
    private boolean pendingPoint;
    /**
     * Number of rows getSampleAt serves; any index outside 0 to count - 1 returns null.
     */
    private int count;
    private RideSeries segmentSet;
    /**
     * Stored laps, indexed by row: getSampleAt reads entry i for row i and entry i - 1 for the
     * time at which row i begins. It may be null when the run has no lap log.
     */
    private RunIntervalLog lapSet;
    /**
     * These three flags choose which series supplies distances and span speeds, tested in this
     * order: hasHeartRateData selects heartRateSeries, hasPowerData selects powerSeries, and
     * hasSpeedData selects speedSeries.
     */
    private boolean hasHeartRateData;
    private boolean hasPowerData;
    private boolean hasSpeedData;
    private RunDataSeries speedSeries;
    private MeasureSeries powerSeries;
    private ChartSeriesBase heartRateSeries;
    private ValueSource gradeSeries;
    private EnergySeries cadenceSeries;
    private ElevationProfile paceSeries;
    private AltitudeSeries6 distanceSeries;
    private MetricsSeries altitudeSeries;
    private DataSeries temperatureSeries;
    /**
     * Loaded from the stored run, or 0 when the run cannot be loaded; getSampleAt computes
     * intensity factor and training stress score only when this is positive.
     */
    private int thresholdPower;
    private boolean profile;
    /**
     * Per-run flags. When a tested predicate is true, getSampleAt skips one group: isActive skips
     * distance and speed, isPaused skips fastest values, isVisible skips ascent and descent,
     * isReady skips altitude, isMuted skips calories, and hidesTemperature skips temperature.
     */
    private FeatureFlags2 skipFlags;
    /**
     * When true, every row reports the stored map center in homeX and homeY as its location
     * instead of a point looked up on speedSeries.
     */
    private boolean hasOrigin;
    private double homeX;
    private double homeY;
    private double homeZ;
    /**
     * Optional override for the last row's end run time. It is used only when AppUtils.isValidTime
     * accepts it; otherwise live or stored totals are used. create passes -1.0.
     */
    private double latitude;
    /**
     * Optional override for the last row's end distance, checked with AppUtils.isValidDistance;
     * when accepted it is both the end distance and the key for the distance-based series lookups.
     * create passes -1.0.
     */
    private double longitude;

    /**
     * Copies one segment from segmentSet into an IntervalInfo, or returns null when segmentSet has
     * no such segment. Offsets the segment lacks are derived: begin time is end time minus run
     * time minus stopped time (end 600, run 500, stopped 40 gives 60), and begin distance is end
     * distance minus segment distance.
     */
    private IntervalInfo buildSample(int sampleIndex) {
        ActivityMetrics metrics = this.segmentSet.getSample(sampleIndex);
        if (metrics == null) {
            return null;
        }
        IntervalInfo info = new IntervalInfo(sampleIndex, this.count, this.latitude, this.longitude, this.metric);
        info.setPending(metrics.isActive());
        // Every segment row is a distance interval with no name or category, and its configured
        // distance is scale.
        info.setIntervalType(MetricType3.Distance);
        info.setOriginalIntervalType(MetricType3.Distance);
        info.setName(null);
        info.setIntervalCategory(WorkoutStepType.None);
        info.setIntervalRunTime(metrics.getIntervalRunTime());
        info.setEndRunTimeOffset(metrics.getEndRunTimeOffset());
        // Segments carry no run-time target and no separate nsd stopped time, so both are set to
        // zero.
        info.setConfiguredRunTime(0.0d);
        info.setStoppedTime(metrics.getStoppedTime());
        info.setNsdStoppedTime(0.0d);
        info.setEndTimeOffset(metrics.getEndTimeOffset());
        info.setBeginTimeOffset(metrics.getEndTimeOffset() - metrics.getIntervalRunTime() - metrics.getStoppedTime());
        info.setEndDistanceOffset(metrics.getEndDistanceOffset());
        info.setIntervalDistance(metrics.getIntervalDistance());
        info.setBeginDistanceOffset(metrics.getEndDistanceOffset() - metrics.getIntervalDistance());
        info.setConfiguredDistance(this.scale);
        info.setAverageSpeed(metrics.getAverageSpeed());
        info.setAveragePace(metrics.getAveragePace());
        info.setFastestSpeed(metrics.getFastestSpeed());
        info.setFastestPace(metrics.getFastestPace());
        info.setAscent(metrics.getAscent());
        info.setEndAscentOffset(metrics.getEndAscentOffset());
        info.setDescent(metrics.getDescent());
        info.setEndDescentOffset(metrics.getEndDescentOffset());
        info.setLatitude(metrics.getLatitude());
        info.setLongitude(metrics.getLongitude());
        info.setAltitude(metrics.getAltitude());
        info.setCalories(metrics.getCalories());
        info.setEndCaloriesOffset(metrics.getEndCaloriesOffset());
        info.setMaxHeartRate(metrics.getMaxHeartRate());
        info.setAvgHeartRate(metrics.getAvgHeartRate());
        info.setMaxCrankRpm(metrics.getMaxCrankRpm());
        info.setAvgCrankRpm(metrics.getAvgCrankRpm());
        info.setSteps(metrics.getSteps());
        info.setEndStepsOffset(metrics.getEndStepsOffset());
        info.setMaxStepsPerMinute(metrics.getMaxStepsPerMinute());
        info.setAvgStepsPerMinute(metrics.getAvgStepsPerMinute());
        info.setMaxPower(metrics.getMaxPower());
        info.setAvgPower(metrics.getAvgPower());
        info.setAdjustedPower(metrics.getNormalizedPower());
        info.setPowerBalance(metrics.getPowerBalance());
        info.setPowerOutput(metrics.getPowerOutput());
        info.setEndPowerOutputOffset(metrics.getEndPowerOutputOffset());
        info.setVariabilityIndex(metrics.getVariabilityIndex());
        info.setIntensityFactor(metrics.getIntensityFactor());
        info.setTrainingStressScore(metrics.getTrainingStressScore());
        info.setMaxTemperature(metrics.getMaxTemperature());
        info.setAvgTemperature(metrics.getAvgTemperature());
        info.setMinTemperature(metrics.getMinTemperature());
        // Fastest speed may not fall below the average: a valid fastest of 3.1 with an average of
        // 3.4 becomes 3.4. Pace runs the other way, so a valid fastest pace larger than the
        // average pace is lowered to it.
        if (AppUtils.isValidSpeed(info.getFastestSpeed()) && info.getFastestSpeed() < info.getAverageSpeed()) {
            info.setFastestSpeed(info.getAverageSpeed());
        }
        if (AppUtils.isValidPace(info.getFastestPace()) && info.getFastestPace() > info.getAveragePace()) {
            info.setFastestPace(info.getAveragePace());
        }
        return info;
    }

    /**
     * True when this activity is the one selected in AppUtils and RunModel reports a run active.
     * In that state getSampleAt treats no row as completed, and init counts only the laps that
     * have already ended.
     */
    private boolean isPaused() {
        return AppUtils.selectedRunId == this.activityId && RunModel.isRunActive();
    }

    /**
     * Prepares the segment setup used by createFromDb. Segment length starts as 1 divided by
     * AppUtils.convertDistance(units, 1.0), so a result of 0.001 would give 1000. The activity's
     * split distance replaces it only when larger. count becomes the segment count, and none of
     * the per-run series are loaded.
     */
    private void loadActivity(int id) {
        this.activityId = id;
        this.summary = RunStore.getActivity(id);
        DistanceUnit2 units = this.summary.getDistanceUnit();
        this.scale = 1.0d / AppUtils.convertDistance(units, 1.0d);
        if (this.summary.getSplitDistance() > this.scale) {
            this.scale = this.summary.getSplitDistance();
        }
        this.segmentSet = RideSeries.create(id, this.scale, units);
        this.count = this.segmentSet.getCount();
    }

    /**
     * Same as createWithCoords with -1.0 for both end overrides and metric false.
     */
    static TrackRecord create(int activityId) {
        return createWithCoords(activityId, -1.0d, -1.0d, false);
    }

    /**
     * Returns null for a run id that RunStore rejects; otherwise init loads the series and decides
     * the row count.
     */
    static TrackRecord createWithCoords(int activityId, double latitude, double longitude, boolean isMetric) {
        if (RunStore.isValidRunId(activityId)) {
            TrackRecord item = new TrackRecord();
            item.init(activityId, latitude, longitude, isMetric);
            return item;
        }
        return null;
    }

    /**
     * Returns null for a rejected id. Otherwise only loadActivity runs, so getSampleAt serves
     * segments through buildSample, while latitude, longitude and metric keep their Java defaults
     * of 0.0 and false.
     */
    static TrackRecord createFromDb(int activityId) {
        if (RunStore.isValidRunId(activityId)) {
            TrackRecord item = new TrackRecord();
            item.loadActivity(activityId);
            return item;
        }
        return null;
    }

    int getCount() {
        return this.count;
    }

    /**
     * Returns the current or previous row, tagged with the requested period, or null. It starts
     * from the last row; on a live run it steps back one row when that last row has barely begun,
     * so Current names the last row with real progress. Any period other than Current or Previous
     * yields null.
     */
    IntervalInfo findSample(RecordingPeriod type) {
        int index = this.count - 1;
        IntervalInfo sample = null;
        if (index >= 0) {
            sample = getSampleAt(index);
        }
        if (isLive() && sample != null) {
            // The first measure is run time (the latitude override, else RunModel.getDistance,
            // else 0) plus RunModel.getAltitude, and it is compared with the row's begin time
            // offset. The second measure is the longitude override or RunModel.getDistanceTotal,
            // and it is compared with the row's begin distance offset.
            double distance = AppUtils.isValidTime(this.latitude) ? this.latitude : 0.0d;
            if (!AppUtils.isValidTime(this.latitude)) {
                Double activeRunDistance = RunModel.getDistance();
                if (activeRunDistance != null) {
                    distance = activeRunDistance;
                }
            }
            distance += RunModel.getAltitude();
            double time = AppUtils.isValidDistance(this.longitude) ? this.longitude : RunModel.getDistanceTotal();
            boolean isOverActivityThreshold;
            // A margin of 5 on either measure counts as progress. With a begin time of 100 and a
            // begin distance of 50, readings of 103 and 52 fail both tests, so the row before is
            // used instead.
            if (distance >= sample.getBeginTimeOffset() + 5.0d || time >= sample.getBeginDistanceOffset() + 5.0d) {
                isOverActivityThreshold = true;
            } else {
                isOverActivityThreshold = false;
            }
            if (!isOverActivityThreshold) {
                // If the last row is index 0, stepping back leaves no row and the result is null.
                index--;
                if (index >= 0) {
                    sample = getSampleAt(index);
                } else {
                    sample = null;
                }
            }
        }
        IntervalInfo result = null;
        if (sample != null) {
            if (type == RecordingPeriod.Current) {
                result = sample;
            } else if (type == RecordingPeriod.Previous) {
                // Previous counts back from the row chosen above, so after a step-back it is two
                // rows below the last one.
                index--;
                if (index >= 0) {
                    result = getSampleAt(index);
                }
            }
        }
        if (result != null) {
            result.setIntervalInfoType(type);
        }
        return result;
    }

    /**
     * Builds row sampleIndex from the per-run series when there is no segmentSet. It fixes the
     * row's begin and end time offsets from lap end times, then reads each cumulative series at
     * both offsets. The difference, clamped at zero, becomes the row amount and the end reading
     * becomes the end offset. Non-negative values stored on the lap then replace the computed
     * ones.
     */
    IntervalInfo getSampleAt(int sampleIndex) {
        if (sampleIndex < 0 || sampleIndex >= this.count) {
            return null;
        }
        if (this.segmentSet != null) {
            return buildSample(sampleIndex);
        }
        IntervalInfo info = new IntervalInfo(sampleIndex, this.count, this.latitude, this.longitude, this.metric);
        boolean first = sampleIndex == 0;
        boolean completed;
        // Only the last row can be completed, and never while isPaused holds. A completed row
        // takes its end values from totals rather than from the series, so it also covers time
        // after the last stored lap.
        if (sampleIndex == this.count - 1 && !isPaused()) {
            completed = true;
        } else {
            completed = false;
        }
        // A row is pending only when it is the extra trailing row that init added. That row has no
        // lap entry, so lap stays null for it.
        info.setPending(this.pendingPoint && completed);
        double endRunTime;
        double endStoppedTime;
        double endDistance;
        double endAscent;
        double endDescent;
        double endCalories;
        double endPowerOutput;
        int endSteps;
        // The last interval takes its end values from the current run totals.
        if (completed) {
            // With a run-time override, run time comes from latitude and each other end value is
            // looked up on its series at that run time through the AtCount methods. Distance falls
            // back to RunModel when longitude is not valid.
            if (AppUtils.isValidTime(this.latitude)) {
                endRunTime = this.latitude;
                if (this.distanceSeries != null) {
                    endStoppedTime = this.distanceSeries.getCorrection(endRunTime);
                } else {
                    endStoppedTime = 0.0d;
                }
                if (AppUtils.isValidDistance(this.longitude)) {
                    endDistance = this.longitude;
                } else {
                    endDistance = RunModel.getCurrentDistance(true, (Measure) null);
                }
                if (this.altitudeSeries != null) {
                    endAscent = this.altitudeSeries.ascentOffsetAtCount(this.latitude);
                    endDescent = this.altitudeSeries.descentOffsetAtCount(this.latitude);
                } else {
                    endAscent = 0.0d;
                    endDescent = 0.0d;
                }
                endCalories = this.gradeSeries != null ? this.gradeSeries.caloriesOffsetAtCount(this.latitude) : 0.0d;
                Integer stepCount;
                if (this.heartRateSeries != null && (stepCount = this.heartRateSeries.stepCountAtCount(this.latitude)) != null) {
                    endSteps = stepCount;
                } else {
                    endSteps = 0;
                }
                if (this.powerSeries != null) {
                    endPowerOutput = this.powerSeries.caloriesRateAtCount(this.latitude);
                } else {
                    endPowerOutput = 0.0d;
                }
            } else if (AppUtils.isValidDistance(this.longitude)) {
                endDistance = this.longitude;
                if (AppUtils.isValidTime(this.latitude)) {
                    endRunTime = this.latitude;
                    if (this.distanceSeries == null) {
                        endStoppedTime = 0.0d;
                    } else {
                        endStoppedTime = this.distanceSeries.getCorrection(endRunTime);
                    }
                } else {
                    Double activeRunDistance = RunModel.getDistance();
                    if (activeRunDistance == null) {
                        endRunTime = 0.0d;
                        endStoppedTime = 0.0d;
                    } else {
                        endRunTime = activeRunDistance;
                        endStoppedTime = RunModel.getAltitude();
                    }
                }
                if (this.altitudeSeries != null) {
                    endAscent = this.altitudeSeries.ascentOffsetAtDistance(this.longitude);
                    endDescent = this.altitudeSeries.descentOffsetAtDistance(this.longitude);
                } else {
                    endAscent = 0.0d;
                    endDescent = 0.0d;
                }
                endCalories = this.gradeSeries != null ? this.gradeSeries.caloriesOffsetAtDistance(this.longitude) : 0.0d;
                Integer stepCount;
                if (this.heartRateSeries != null && (stepCount = this.heartRateSeries.stepCountAtDistance(this.longitude)) != null) {
                    endSteps = stepCount;
                } else {
                    endSteps = 0;
                }
                if (this.powerSeries != null) {
                    endPowerOutput = this.powerSeries.powerOutputAtDistance(this.longitude);
                } else {
                    endPowerOutput = 0.0d;
                }
            } else if (isLive()) {
                Double activeRunDistance = RunModel.getDistance();
                if (activeRunDistance != null) {
                    endRunTime = activeRunDistance;
                    endStoppedTime = RunModel.getAltitude();
                } else {
                    endRunTime = 0.0d;
                    endStoppedTime = 0.0d;
                }
                endDistance = RunModel.getCurrentDistance(true, (Measure) null);
                endAscent = RunModel.getTotalAscent();
                endDescent = RunModel.getDistancePerStep();
                endCalories = RunModel.getEnergy();
                Integer totalStepCount = RunModel.getStepCount();
                endSteps = totalStepCount != null ? totalStepCount.intValue() : 0;
                endPowerOutput = RunModel.getPowerOutput();
            } else {
                // A finished run without overrides reads its totals from the stored run info,
                // zeroing them when the info is missing, and loads steps and power output in a
                // separate call.
                RunStore.RunInfo activityRun = RunStore.getRunInfo(this.activityId);
                if (activityRun != null) {
                    endRunTime = activityRun.getRunTime();
                    endStoppedTime = activityRun.getStoppedTime();
                    endDistance = activityRun.getDistance();
                    endAscent = activityRun.getAscent();
                    endDescent = activityRun.getDescent();
                    endCalories = activityRun.getCalories();
                } else {
                    endAscent = 0.0d;
                    endCalories = 0.0d;
                    endRunTime = 0.0d;
                    endStoppedTime = 0.0d;
                    endDistance = 0.0d;
                    endDescent = 0.0d;
                }
                RunStore run = RunStore.loadRun(this.activityId, OptionSet.ofAll(RunField.Steps, RunField.PowerOutput, RunField.BitsEnd));
                if (run != null) {
                    endSteps = run.getSteps();
                    endPowerOutput = run.getPowerOutput();
                } else {
                    endSteps = 0;
                    endPowerOutput = 0.0d;
                }
            }
        } else {
            // A row that is not completed starts from zeros; each end value is later replaced by
            // the series reading at the row's end time offset.
            endSteps = 0;
            endPowerOutput = 0.0d;
            endCalories = 0.0d;
            endRunTime = 0.0d;
            endStoppedTime = 0.0d;
            endDistance = 0.0d;
            endDescent = 0.0d;
            endAscent = 0.0d;
        }
        // Without a lap log, count is at most 1 and that single row is both first and pending, so
        // the lap array is never indexed.
        IntervalSample previousInterval = first ? null : this.lapSet.getIntervals()[sampleIndex - 1];
        IntervalSample lap = info.isPending() ? null : this.lapSet.getIntervals()[sampleIndex];
        // A pending row takes its type, name and targets from the interval controller's current
        // state. When the controller has no name, the row gets a generated name for Current if
        // live, or for Extra otherwise.
        if (info.isPending()) {
            info.setIntervalType(RunIntervalController.getCurrentIntervalType());
            info.setOriginalIntervalType(info.getIntervalType());
            info.setName(RunIntervalController.getCurrentIntervalName());
            if (info.getName() == null) {
                WorkoutStepType type = isLive() ? WorkoutStepType.Current : WorkoutStepType.Extra;
                info.setName(ActivityInterval.intervalName(type));
                info.setIntervalCategory(type);
            } else {
                info.setIntervalCategory(RunIntervalController.getCurrentIntervalNameType());
            }
            Double targetRunTime = RunIntervalController.getIntervalTargetRunTime();
            if (targetRunTime != null) {
                info.setConfiguredRunTime(targetRunTime.doubleValue());
            }
            Double targetDistance = RunIntervalController.getIntervalTargetDistance();
            if (targetDistance != null) {
                info.setConfiguredDistance(targetDistance.doubleValue());
            }
        } else if (lap != null) {
            // A stored lap keeps its own name only when its category is None; otherwise the name
            // is generated from the category. A configured target is copied only when it matches
            // the lap's interval type.
            info.setIntervalType(MetricType3.fromCode(lap.typeCode));
            info.setOriginalIntervalType(MetricType3.fromCode(lap.originalTypeCode));
            if (WorkoutStepType.fromCode(lap.categoryCode) == WorkoutStepType.None) {
                info.setName(lap.name);
            } else {
                info.setName(ActivityInterval.intervalName(WorkoutStepType.fromCode(lap.categoryCode)));
            }
            info.setIntervalCategory(WorkoutStepType.fromCode(lap.categoryCode));
            if (MetricType3.fromCode(lap.typeCode) == MetricType3.RunTime) {
                info.setConfiguredRunTime(lap.configuredRunTime);
            }
            if (MetricType3.fromCode(lap.typeCode) == MetricType3.Distance) {
                info.setConfiguredDistance(lap.configuredDistance);
            }
        }
        double beginTimeOffset;
        if (first) {
            beginTimeOffset = 0.0d;
        } else {
            beginTimeOffset = previousInterval.endTime;
        }
        double endTimeOffset;
        // The end time offset is total run plus stopped time for a completed row (1800 s run and
        // 120 s stopped give 1920). Other rows use the lap's stored end, or else the begin offset,
        // which makes the row zero length.
        if (completed) {
            endTimeOffset = endRunTime + endStoppedTime;
        } else if (lap != null) {
            endTimeOffset = lap.endTime;
        } else {
            endTimeOffset = beginTimeOffset;
        }
        info.setBeginTimeOffset(beginTimeOffset);
        info.setEndTimeOffset(endTimeOffset);
        // distanceSeries maps time offsets to cumulative run time. The row's run time is the
        // difference between its two readings, clamped at zero.
        double beginRunTime = first ? 0.0d : this.distanceSeries.countAtTime(beginTimeOffset);
        if (!completed) {
            endRunTime = this.distanceSeries.countAtTime(endTimeOffset);
        }
        double intervalRunTime = endRunTime - beginRunTime;
        if (intervalRunTime < 0.0d) {
            intervalRunTime = 0.0d;
        }
        // A non-negative stored lap run time wins. The end offset is then recomputed as the sum of
        // the non-negative run times of all laps up to this one, matched by identity: laps of 300,
        // -1 and 310 give 610 for the third.
        if (lap != null) {
            float lapRunTime = lap.runTime;
            if (lapRunTime >= 0.0d) {
                intervalRunTime = lapRunTime;
                endRunTime = 0.0d;
                int lapIndex = 0;
                while (true) {
                    IntervalSample entry = this.lapSet.getIntervals()[lapIndex];
                    float entryRunTime = entry.runTime;
                    if (entryRunTime >= 0.0d) {
                        endRunTime += (double) entryRunTime;
                    }
                    if (entry == lap) {
                        break;
                    }
                    lapIndex++;
                }
            }
        }
        info.setIntervalRunTime(intervalRunTime);
        info.setEndRunTimeOffset(endRunTime);
        // Stopped time uses distanceSeries.getDistanceAt the same way. A stored lap value replaces
        // only the interval amount, not any end offset.
        double beginStoppedTime = first ? 0.0d : this.distanceSeries.getDistanceAt(beginTimeOffset);
        double intervalStoppedTime = (completed ? endStoppedTime : this.distanceSeries.getDistanceAt(endTimeOffset)) - beginStoppedTime;
        if (intervalStoppedTime < 0.0d) {
            intervalStoppedTime = 0.0d;
        }
        if (lap != null) {
            float lapStoppedTime = lap.stoppedTime;
            if (lapStoppedTime >= 0.0d) {
                intervalStoppedTime = lapStoppedTime;
            }
        }
        info.setStoppedTime(intervalStoppedTime);
        double beginNsdStoppedTime = first ? 0.0d : this.paceSeries.altitudeAt(beginTimeOffset);
        // When first is true the begin term is zero, so the first interval reports its end value.
        double intervalNsdStoppedTime = (this.paceSeries != null ? this.paceSeries.altitudeAt(endTimeOffset) : 0.0d) - beginNsdStoppedTime;
        info.setNsdStoppedTime(intervalNsdStoppedTime < 0.0d ? 0.0d : intervalNsdStoppedTime);
        double beginDistance;
        double intervalDistance;
        // Distance readings come from the first series flagged as present, in the order heart
        // rate, power, speed; with none, both ends are zero. A completed row keeps the end
        // distance chosen above.
        if (!this.skipFlags.isActive()) {
            if (this.hasHeartRateData) {
                if (!first && this.heartRateSeries != null) {
                    beginDistance = this.heartRateSeries.distanceOffsetAtTime(beginTimeOffset);
                } else {
                    beginDistance = 0.0d;
                }
                if (!completed) {
                    if (this.heartRateSeries != null) {
                        endDistance = this.heartRateSeries.distanceOffsetAtTime(endTimeOffset);
                    } else {
                        endDistance = 0.0d;
                    }
                }
            } else if (this.hasPowerData) {
                if (!first && this.powerSeries != null) {
                    beginDistance = this.powerSeries.distanceOffsetAtTime(beginTimeOffset);
                } else {
                    beginDistance = 0.0d;
                }
                if (!completed) {
                    if (this.powerSeries != null) {
                        endDistance = this.powerSeries.distanceOffsetAtTime(endTimeOffset);
                    } else {
                        endDistance = 0.0d;
                    }
                }
            } else if (this.hasSpeedData) {
                if (!first && this.speedSeries != null) {
                    beginDistance = this.speedSeries.distanceOffsetAtTime(beginTimeOffset);
                } else {
                    beginDistance = 0.0d;
                }
                if (!completed) {
                    if (this.speedSeries != null) {
                        endDistance = this.speedSeries.distanceOffsetAtTime(endTimeOffset);
                    } else {
                        endDistance = 0.0d;
                    }
                }
            } else {
                beginDistance = 0.0d;
                endDistance = 0.0d;
            }
            intervalDistance = endDistance - beginDistance;
            if (intervalDistance < 0.0d) {
                intervalDistance = 0.0d;
            }
            // As with run time, a non-negative lap distance replaces the interval amount, and the
            // end offset becomes the running sum of non-negative lap distances up to this lap.
            if (lap != null) {
                float lapDistance = lap.distance;
                if (lapDistance >= 0.0d) {
                    intervalDistance = lapDistance;
                    endDistance = 0.0d;
                    int lapIndex = 0;
                    while (true) {
                        IntervalSample entry = this.lapSet.getIntervals()[lapIndex];
                        float entryDistance = entry.distance;
                        if (entryDistance >= 0.0d) {
                            endDistance += (double) entryDistance;
                        }
                        if (entry == lap) {
                            break;
                        }
                        lapIndex++;
                    }
                }
            }
        } else {
            // With distance switched off by skipFlags, the row reports zero distance, and speed
            // and pace are not set below.
            beginDistance = 0.0d;
            intervalDistance = 0.0d;
            endDistance = 0.0d;
        }
        info.setBeginDistanceOffset(beginDistance);
        info.setEndDistanceOffset(endDistance);
        info.setIntervalDistance(intervalDistance);
        if (!this.skipFlags.isActive()) {
            // A pending row that is the only row takes speed and pace from RunModel's current
            // distance, whose Measure argument returns the duration. Any other pending row gets
            // speed from the span between its offsets, and only when it has run time and is long
            // enough.
            if (info.isPending()) {
                if (this.count == 1) {
                    Measure outDuration = new Measure(-1.0d);
                    double distance2 = RunModel.getCurrentDistance(true, outDuration);
                    double duration = outDuration.value;
                    info.setAverageSpeed(AppUtils.computeSpeed(distance2, duration));
                    info.setAveragePace(AppUtils.computePace(distance2, duration));
                } else if (intervalRunTime > 0.0d) {
                    double minDistance;
                    if (!this.hasHeartRateData && !this.hasPowerData) {
                        // The length threshold is the activity type's rate time threshold, or 1.0
                        // when heart-rate or power data exist. The threshold is met when either
                        // the clock span or the run time reaches it; although the variable is
                        // named minDistance, it is compared with times.
                        minDistance = this.summary.getType().getRateTimeThreshold();
                    } else {
                        minDistance = 1.0d;
                    }
                    if (endTimeOffset - beginTimeOffset >= minDistance || intervalRunTime >= minDistance) {
                        ValueSource activePointSeries = this.hasHeartRateData ? this.heartRateSeries : this.hasPowerData ? this.powerSeries : this.hasSpeedData ? this.speedSeries : null;
                        if (activePointSeries != null) {
                            ValueSource.Span span = activePointSeries.spanBetweenTimes(beginTimeOffset, endTimeOffset);
                            if (span != null) {
                                info.setAverageSpeed(AppUtils.computeSpeed(span.distance, span.elapsed));
                                info.setAveragePace(AppUtils.computePace(span.distance, span.elapsed));
                                // Interval distance is then rewritten as average speed times
                                // elapsed span so that it agrees with the speed; the end distance
                                // offset keeps its earlier value.
                                info.setIntervalDistance(info.getAverageSpeed() * span.elapsed);
                            }
                        }
                    }
                }
            } else if (isLive()) {
                // On a live run, a completed row also uses the span over the series, while earlier
                // rows divide interval distance by interval run time. A finished run divides for
                // every row.
                if (completed) {
                    ValueSource activePointSeries = this.hasHeartRateData ? this.heartRateSeries : this.hasPowerData ? this.powerSeries : this.hasSpeedData ? this.speedSeries : null;
                    if (activePointSeries != null) {
                        ValueSource.Span span2 = activePointSeries.spanBetweenTimes(beginTimeOffset, endTimeOffset);
                        if (span2 != null) {
                            info.setAverageSpeed(AppUtils.computeSpeed(span2.distance, span2.elapsed));
                            info.setAveragePace(AppUtils.computePace(span2.distance, span2.elapsed));
                            info.setIntervalDistance(info.getAverageSpeed() * span2.elapsed);
                        }
                    }
                } else {
                    info.setAverageSpeed(AppUtils.computeSpeed(intervalDistance, intervalRunTime));
                    info.setAveragePace(AppUtils.computePace(intervalDistance, intervalRunTime));
                }
            } else {
                info.setAverageSpeed(AppUtils.computeSpeed(intervalDistance, intervalRunTime));
                info.setAveragePace(AppUtils.computePace(intervalDistance, intervalRunTime));
            }
            // A stored lap average speed overrides, and pace is derived from it with speedToPace
            // so the two agree.
            if (lap != null) {
                float lapAverageSpeed = lap.averageSpeed;
                if (lapAverageSpeed >= 0.0d) {
                    info.setAverageSpeed(lapAverageSpeed);
                    info.setAveragePace(AppUtils.speedToPace(lap.averageSpeed));
                }
            }
        }
        // Fastest values come from the same priority series, each only when its source reports
        // usable range data; otherwise the row keeps whatever IntervalInfo already holds.
        if (!this.skipFlags.isPaused()) {
            if (this.hasHeartRateData) {
                if (this.heartRateSeries != null && this.heartRateSeries.getSource().hasPaceRange()) {
                    Double maxHeartRate = this.heartRateSeries.maxSpeedBetweenTimes(beginTimeOffset, endTimeOffset);
                    info.setFastestSpeed(maxHeartRate != null ? maxHeartRate.doubleValue() : 0.0d);
                    Double maxPace = this.heartRateSeries.minSpeedBetweenTimes(beginTimeOffset, endTimeOffset);
                    info.setFastestPace(maxPace != null ? maxPace.doubleValue() : 0.0d);
                }
            } else if (this.powerSeries != null && this.hasPowerData) {
                if (this.powerSeries.getSource().getHasSpeedData()) {
                    Double maxPow = this.powerSeries.maxSpeedBetweenTimes(beginTimeOffset, endTimeOffset);
                    info.setFastestSpeed(maxPow != null ? maxPow.doubleValue() : 0.0d);
                    Double minPow = this.powerSeries.minSpeedBetweenTimes(beginTimeOffset, endTimeOffset);
                    info.setFastestPace(minPow != null ? minPow.doubleValue() : 0.0d);
                }
            } else if (this.hasSpeedData) {
                // With dampening on, the long-window maximum is used, and only for a row spanning
                // at least twice the type's long rate threshold. Without dampening, the plain
                // maximum needs twice the rate threshold, so a 10 s threshold needs a 20 s row.
                if (this.summary.isDampenFastest() && this.speedSeries != null && this.speedSeries.getData().hasElevationRange()) {
                    if (endTimeOffset - beginTimeOffset >= this.summary.getType().getLongRateTimeThreshold() * 2.0d) {
                        Double maxSpeedPaused = this.speedSeries.maxLongSpeedBetweenTimes(beginTimeOffset, endTimeOffset);
                        info.setFastestSpeed(maxSpeedPaused != null ? maxSpeedPaused.doubleValue() : 0.0d);
                        Double maxPacePaused = this.speedSeries.minLongSpeedBetweenTimes(beginTimeOffset, endTimeOffset);
                        info.setFastestPace(maxPacePaused != null ? maxPacePaused.doubleValue() : 0.0d);
                    }
                } else if (this.speedSeries != null && this.speedSeries.getData().hasSpeedRange() && endTimeOffset - beginTimeOffset >= this.summary.getType().getRateTimeThreshold() * 2.0d) {
                    Double maxSpeed = this.speedSeries.maxSpeedBetweenTimes(beginTimeOffset, endTimeOffset);
                    info.setFastestSpeed(maxSpeed != null ? maxSpeed.doubleValue() : 0.0d);
                    Double minPace = this.speedSeries.minSpeedBetweenTimes(beginTimeOffset, endTimeOffset);
                    info.setFastestPace(minPace != null ? minPace.doubleValue() : 0.0d);
                }
            }
            // These clamps against the average run before the lap override, so a stored lap
            // fastest speed is taken exactly as stored.
            if (AppUtils.isValidSpeed(info.getFastestSpeed()) && info.getFastestSpeed() < info.getAverageSpeed()) {
                info.setFastestSpeed(info.getAverageSpeed());
            }
            if (AppUtils.isValidPace(info.getFastestPace()) && info.getFastestPace() > info.getAveragePace()) {
                info.setFastestPace(info.getAveragePace());
            }
            if (lap != null) {
                float lapFastestSpeed = lap.fastestSpeed;
                if (lapFastestSpeed >= 0.0d) {
                    info.setFastestSpeed(lapFastestSpeed);
                    info.setFastestPace(AppUtils.speedToPace(lap.fastestSpeed));
                }
            }
        }
        // Ascent and descent use the usual begin and end difference on altitudeSeries. Negative
        // amounts and negative end offsets are clamped to zero, and a stored lap value replaces
        // only the interval amount.
        if (!this.skipFlags.isVisible()) {
            double beginAscent;
            if (!first && this.altitudeSeries != null) {
                beginAscent = this.altitudeSeries.ascentOffsetAtTime(beginTimeOffset);
            } else {
                beginAscent = 0.0d;
            }
            if (!completed) {
                if (this.altitudeSeries != null) {
                    endAscent = this.altitudeSeries.ascentOffsetAtTime(endTimeOffset);
                } else {
                    endAscent = 0.0d;
                }
            }
            info.setAscent(endAscent - beginAscent);
            if (info.getAscent() < 0.0d) {
                info.setAscent(0.0d);
            }
            info.setEndAscentOffset(endAscent);
            if (info.getEndAscentOffset() < 0.0d) {
                info.setEndAscentOffset(0.0d);
            }
            if (lap != null) {
                float lapAscent = lap.ascent;
                if (lapAscent >= 0.0d) {
                    info.setAscent(lapAscent);
                }
            }
            double beginDescent;
            if (!first && this.altitudeSeries != null) {
                beginDescent = this.altitudeSeries.descentOffsetAtTime(beginTimeOffset);
            } else {
                beginDescent = 0.0d;
            }
            if (!completed) {
                if (this.altitudeSeries != null) {
                    endDescent = this.altitudeSeries.descentOffsetAtTime(endTimeOffset);
                } else {
                    endDescent = 0.0d;
                }
            }
            info.setDescent(endDescent - beginDescent);
            if (info.getDescent() < 0.0d) {
                info.setDescent(0.0d);
            }
            info.setEndDescentOffset(endDescent);
            if (info.getEndDescentOffset() < 0.0d) {
                info.setEndDescentOffset(0.0d);
            }
            if (lap != null) {
                float lapDescent = lap.descent;
                if (lapDescent >= 0.0d) {
                    info.setDescent(lapDescent);
                }
            }
        }
        // Rows with hasOrigin report the stored map center. Otherwise the location is the
        // speedSeries track point at the row's end, or 0,0 when no point is found; with neither
        // source, the location is not set here.
        if (this.hasOrigin) {
            info.setLatitude(this.homeX);
            info.setLongitude(this.homeY);
        } else if (this.speedSeries != null) {
            LatLng point = this.speedSeries.latLngAtTime(endTimeOffset);
            info.setLatitude(point != null ? point.latitude : 0.0d);
            info.setLongitude(point != null ? point.longitude : 0.0d);
        }
        // Altitude is a single reading at the end offset, not a difference.
        if (!this.skipFlags.isReady()) {
            double altitude = 0.0d;
            if (this.altitudeSeries != null) {
                altitude = this.altitudeSeries.altitudeAtTime(endTimeOffset);
            }
            info.setAltitude(altitude);
        }
        if (!this.skipFlags.isMuted()) {
            double beginCalories;
            // Without gradeSeries both ends become zero, so the calorie total a completed row
            // picked up above is dropped as well.
            if (this.gradeSeries != null) {
                beginCalories = first || this.gradeSeries == null ? 0.0d : this.gradeSeries.caloriesOffsetAtTime(beginTimeOffset);
                if (!completed) {
                    if (this.gradeSeries != null) {
                        endCalories = this.gradeSeries.caloriesOffsetAtTime(endTimeOffset);
                    } else {
                        endCalories = 0.0d;
                    }
                }
            } else {
                beginCalories = 0.0d;
                endCalories = 0.0d;
            }
            info.setCalories(endCalories - beginCalories);
            if (info.getCalories() < 0.0d) {
                info.setCalories(0.0d);
            }
            info.setEndCaloriesOffset(endCalories);
            if (info.getEndCaloriesOffset() < 0.0d) {
                info.setEndCaloriesOffset(0.0d);
            }
            if (lap != null) {
                float lapCalories = lap.calories;
                if (lapCalories >= 0.0d) {
                    info.setCalories(lapCalories);
                }
            }
        }
        // Heart-rate figures come from cadenceSeries, with 0 when no summary is found. Lap values
        // replace them only when positive, unlike the other lap fields, which accept zero.
        if (this.cadenceSeries != null) {
            ValueSource.HeartRateSummary heartRates = this.cadenceSeries.heartRateSummaryBetween(beginTimeOffset, endTimeOffset);
            info.setMaxHeartRate(heartRates != null ? heartRates.maximum() : 0);
            info.setAvgHeartRate(heartRates != null ? heartRates.average() : 0);
            if (lap != null && lap.maxHeartRate > 0) {
                info.setMaxHeartRate(lap.maxHeartRate);
            }
            if (lap != null && lap.avgHeartRate > 0) {
                info.setAvgHeartRate(lap.avgHeartRate);
            }
        }
        // Crank and power summaries default to -1 when absent, and lap values of zero or more
        // replace them.
        if (this.powerSeries != null) {
            ValueSource.CrankRPMSummary crankRpms = this.powerSeries.crankRPMSummaryBetween(beginTimeOffset, endTimeOffset);
            info.setMaxCrankRpm(crankRpms != null ? crankRpms.maximum() : -1);
            info.setAvgCrankRpm(crankRpms != null ? crankRpms.average() : -1);
            if (lap != null && lap.maxCrankRpm >= 0) {
                info.setMaxCrankRpm(lap.maxCrankRpm);
            }
            if (lap != null && lap.avgCrankRpm >= 0) {
                info.setAvgCrankRpm(lap.avgCrankRpm);
            }
            ValueSource.PowerSummary powers = this.powerSeries.powerSummaryBetween(beginTimeOffset, endTimeOffset);
            int maxPower = powers != null ? powers.maxPower() : -1;
            int avgPower = powers != null ? powers.avgPower() : -1;
            int normalizedPower = powers != null ? powers.avgPower30Sec() : -1;
            int powerBalance = powers != null ? powers.balance() : -1;
            info.setMaxPower(maxPower);
            info.setAvgPower(avgPower);
            info.setAdjustedPower(normalizedPower);
            info.setPowerBalance(powerBalance);
            if (lap != null && lap.maxPower >= 0) {
                info.setMaxPower(lap.maxPower);
            }
            if (lap != null && lap.avgPower >= 0) {
                info.setAvgPower(lap.avgPower);
            }
            if (lap != null && lap.powerBalance >= 0) {
                info.setPowerBalance(lap.powerBalance);
            }
            // Variability index and intensity factor are ratios of the series' 30-second power
            // figure to average power and to thresholdPower; training stress score also needs
            // positive run time. These use the series figures even where lap values replaced the
            // averages.
            if (AppUtils.isValidPower(normalizedPower)) {
                if (AppUtils.isValidPower(avgPower)) {
                    info.setVariabilityIndex(AppUtils.computeRatio(normalizedPower, avgPower));
                }
                int threshold = this.thresholdPower;
                if (threshold > 0) {
                    info.setIntensityFactor(AppUtils.computeRatio(normalizedPower, threshold));
                    if (intervalRunTime > 0.0d) {
                        info.setTrainingStressScore(AppUtils.trainingStressScore(intervalRunTime, normalizedPower, this.thresholdPower));
                    }
                }
            }
            // Power output is cumulative: the row amount is the end reading minus the begin
            // reading, clamped at zero.
            double beginPowerOutput = first ? 0.0d : this.powerSeries.powerOutputAtTime(beginTimeOffset);
            if (!completed) {
                endPowerOutput = this.powerSeries.powerOutputAtTime(endTimeOffset);
            }
            info.setPowerOutput(endPowerOutput - beginPowerOutput);
            if (info.getPowerOutput() < 0.0d) {
                info.setPowerOutput(0.0d);
            }
            info.setEndPowerOutputOffset(endPowerOutput);
            if (info.getEndPowerOutputOffset() < 0.0d) {
                info.setEndPowerOutputOffset(0.0d);
            }
        }
        // Steps come from heartRateSeries as cumulative counts. Average cadence uses the unclamped
        // step difference over the row's run time and is set only when run time is positive.
        if (this.heartRateSeries != null) {
            Integer beginStepCount;
            int beginSteps;
            if (!first && (beginStepCount = this.heartRateSeries.stepCountAtTime(beginTimeOffset)) != null) {
                beginSteps = beginStepCount;
            } else {
                beginSteps = 0;
            }
            if (!completed) {
                Integer endStepCount = this.heartRateSeries.stepCountAtTime(endTimeOffset);
                if (endStepCount != null) {
                    endSteps = endStepCount;
                } else {
                    endSteps = 0;
                }
            }
            int intervalSteps = endSteps - beginSteps;
            info.setSteps(intervalSteps);
            if (info.getSteps() < 0) {
                info.setSteps(0);
            }
            info.setEndStepsOffset(endSteps);
            if (info.getEndStepsOffset() < 0) {
                info.setEndStepsOffset(0);
            }
            if (intervalRunTime > 0.0d) {
                info.setAvgStepsPerMinute(AppUtils.stepsPerMinute(intervalSteps, intervalRunTime));
            }
            Integer maxStepRate = this.heartRateSeries.maxStepsPMBetweenTimes(beginTimeOffset, endTimeOffset);
            if (maxStepRate != null && AppUtils.isValidStepCadence(maxStepRate)) {
                info.setMaxStepsPerMinute(maxStepRate);
            }
            if (lap != null && lap.steps >= 0) {
                info.setSteps(lap.steps);
            }
            if (lap != null && lap.avgStepsPerMinute >= 0) {
                info.setAvgStepsPerMinute(lap.avgStepsPerMinute);
            }
            if (lap != null && lap.maxStepsPerMinute >= 0) {
                info.setMaxStepsPerMinute(lap.maxStepsPerMinute);
            }
        }
        // Maximum, average and minimum temperature over the row's span; -200.0 is stored for each
        // when no stats are found.
        if (!this.skipFlags.hidesTemperature()) {
            if (this.temperatureSeries != null) {
                ValueSource.TemperatureStats temperatures = this.temperatureSeries.temperatureStatsBetween(beginTimeOffset, endTimeOffset);
                info.setMaxTemperature(temperatures != null ? temperatures.maximum() : -200.0d);
                info.setAvgTemperature(temperatures != null ? temperatures.average() : -200.0d);
                info.setMinTemperature(temperatures != null ? temperatures.minimum() : -200.0d);
            }
        }
        return info;
    }

    /**
     * Builds a single row, index 0 of 1, for the whole activity starting at offset 0. A live run
     * reads totals and averages from RunModel. A finished run reads totals from
     * RunStore.getRunInfo, derives average speed and pace from distance over run time, and loads
     * the remaining maxima and averages from the stored run.
     */
    IntervalInfo buildSummarySample() {
        double runTime;
        double stoppedTime;
        double distance;
        double ascent;
        double descent;
        double calories;
        IntervalInfo summary = new IntervalInfo(0, 1, this.latitude, this.longitude, this.metric);
        if (isLive()) {
            Double distanceTemp = RunModel.getDistance();
            runTime = distanceTemp != null ? distanceTemp : 0.0d;
            stoppedTime = RunModel.getAltitude();
            distance = RunModel.getDistanceTotal();
            ascent = RunModel.getTotalAscent();
            descent = RunModel.getDistancePerStep();
            calories = RunModel.getEnergy();
        } else {
            RunStore.RunInfo run = RunStore.getRunInfo(this.activityId);
            if (run != null) {
                runTime = run.getRunTime();
                stoppedTime = run.getStoppedTime();
                distance = run.getDistance();
                ascent = run.getAscent();
                descent = run.getDescent();
                calories = run.getCalories();
            } else {
                runTime = 0.0d;
                stoppedTime = 0.0d;
                distance = 0.0d;
                ascent = 0.0d;
                descent = 0.0d;
                calories = 0.0d;
            }
        }
        // End time is run time plus stopped time, and the nsd stopped time is the paceSeries
        // reading at that end.
        double endTime = runTime + stoppedTime;
        summary.setBeginTimeOffset(0.0d);
        summary.setEndTimeOffset(endTime);
        summary.setIntervalRunTime(runTime);
        summary.setEndRunTimeOffset(runTime);
        summary.setStoppedTime(stoppedTime);
        summary.setNsdStoppedTime(this.paceSeries != null ? this.paceSeries.altitudeAt(endTime) : 0.0d);
        summary.setIntervalDistance(distance);
        summary.setEndDistanceOffset(distance);
        summary.setAscent(ascent);
        summary.setEndAscentOffset(ascent);
        summary.setDescent(descent);
        summary.setEndDescentOffset(descent);
        summary.setCalories(calories);
        summary.setEndCaloriesOffset(calories);
        if (isLive()) {
            Double avSpeed = RunModel.getAvgSpeed();
            // Missing live averages are stored as -1.0, and the clamps below compare against those
            // stored values.
            summary.setAverageSpeed(avSpeed != null ? avSpeed.doubleValue() : -1.0d);
            Double averagePace = RunModel.getAveragePace();
            summary.setAveragePace(averagePace != null ? averagePace.doubleValue() : -1.0d);
            Double peakSpeed = RunModel.getFastestSpeed();
            summary.setFastestSpeed(peakSpeed != null ? peakSpeed.doubleValue() : -1.0d);
            Double minPace = RunModel.getMinPace();
            summary.setFastestPace(minPace != null ? minPace.doubleValue() : -1.0d);
            if (AppUtils.isValidSpeed(summary.getFastestSpeed()) && summary.getFastestSpeed() < summary.getAverageSpeed()) {
                summary.setFastestSpeed(summary.getAverageSpeed());
            }
            if (AppUtils.isValidPace(summary.getFastestPace()) && summary.getFastestPace() > summary.getAveragePace()) {
                summary.setFastestPace(summary.getAveragePace());
            }
            Integer hrMax = RunModel.getMaxHeartRate();
            if (hrMax != null) {
                summary.setMaxHeartRate(hrMax);
            }
            Integer hrAvg = RunModel.getAvgHeartRate();
            if (hrAvg != null) {
                summary.setAvgHeartRate(hrAvg);
            }
            Integer crankMax = RunModel.getMaxCadence();
            if (crankMax != null) {
                summary.setMaxCrankRpm(crankMax);
            }
            Integer crankAvg = RunModel.getAvgCadence();
            if (crankAvg != null) {
                summary.setAvgCrankRpm(crankAvg);
            }
            Integer powerMax = RunModel.getMaxPower();
            if (powerMax != null) {
                summary.setMaxPower(powerMax);
            }
            Integer powerAvg = RunModel.getAvgPowerInt();
            if (powerAvg != null) {
                summary.setAvgPower(powerAvg);
            }
            Integer powerBal = RunModel.getAvgPowerBalance();
            if (powerBal != null) {
                summary.setPowerBalance(powerBal);
            }
            double powerOutput = RunModel.getPowerOutput();
            summary.setPowerOutput(powerOutput);
            summary.setEndPowerOutputOffset(powerOutput);
            Integer stepCount = RunModel.getStepCount();
            if (stepCount != null) {
                summary.setSteps(stepCount);
                summary.setEndStepsOffset(stepCount);
                if (runTime > 0.0d) {
                    summary.setAvgStepsPerMinute(AppUtils.stepsPerMinute(stepCount, runTime));
                }
            }
            Integer maxStepRate = RunModel.getCadence();
            if (maxStepRate != null) {
                summary.setMaxStepsPerMinute(maxStepRate);
            }
            // For live temperatures, maximum and minimum are set only when the store has values,
            // and the average only when it is positive.
            DataSeries temperatures = this.temperatureSeries;
            if (temperatures != null) {
                TemperatureSeries local = temperatures.getStore();
                if (local != null) {
                    if (local.hasValues()) {
                        summary.setMaxTemperature(local.getMax());
                        summary.setMinTemperature(local.getMin());
                    }
                    if (local.getAverage() > 0.0d) {
                        summary.setAvgTemperature(local.getAverage());
                    }
                }
            }
        } else {
            summary.setAverageSpeed(AppUtils.computeSpeed(distance, runTime));
            summary.setAveragePace(AppUtils.computePace(distance, runTime));
            // When rec is null, the fields listed here keep the initial values of IntervalInfo.
            RunStore rec = RunStore.loadRun(this.activityId, OptionSet.ofAll(RunField.MaxSpeed, RunField.MinPace, RunField.MaxHeartRate, RunField.AvgHeartRate, RunField.MaxCrankRPM, RunField.AvgCrankRPM,
                    RunField.MaxPower, RunField.AvgPower, RunField.AvgPowerBalance, RunField.PowerOutput, RunField.Steps, RunField.MaxStepsPM, RunField.AvgStepsPM,
                    RunField.MinTemperature, RunField.AvgTemperature, RunField.MaxTemperature, RunField.BitsEnd));
            if (rec != null) {
                summary.setFastestSpeed(rec.getMaxSpeed());
                summary.setFastestPace(rec.getMinPace());
                summary.setMaxHeartRate(rec.getMaxHeartRate());
                summary.setAvgHeartRate(rec.getAvgHeartRate());
                summary.setMaxCrankRpm(rec.getMaxCrankRpm());
                summary.setAvgCrankRpm(rec.getAvgCrankRpm());
                summary.setMaxPower(rec.getMaxPower());
                summary.setAvgPower(rec.getAvgPower());
                summary.setPowerBalance(rec.getAvgPowerBalance());
                summary.setPowerOutput(rec.getPowerOutput());
                summary.setEndPowerOutputOffset(rec.getPowerOutput());
                summary.setSteps(rec.getSteps());
                summary.setEndStepsOffset(rec.getSteps());
                summary.setMaxStepsPerMinute(rec.getMaxStepsPerMinute());
                summary.setAvgStepsPerMinute(rec.getAvgStepsPerMinute());
                summary.setMaxTemperature(rec.getMaxTemperature());
                summary.setAvgTemperature(rec.getAvgTemperature());
                summary.setMinTemperature(rec.getMinTemperature());
            }
            if (AppUtils.isValidSpeed(summary.getFastestSpeed()) && summary.getFastestSpeed() < summary.getAverageSpeed()) {
                summary.setFastestSpeed(summary.getAverageSpeed());
            }
            if (AppUtils.isValidPace(summary.getFastestPace()) && summary.getFastestPace() > summary.getAveragePace()) {
                summary.setFastestPace(summary.getAveragePace());
            }
        }
        return summary;
    }

    /**
     * Loads the per-run series, lap log and flags for activityId2, then decides the row count.
     * There is one row per stored lap, plus a pending trailing row when the run is live and has
     * moved on from its last lap or has no laps yet. When isPaused holds, the count is replaced by
     * the number of laps that have ended.
     */
    void init(int activityId2, double latitude2, double longitude2, boolean isMetric) {
        this.activityId = activityId2;
        this.latitude = latitude2;
        this.longitude = longitude2;
        this.metric = isMetric;
        this.profile = RunStore.isStopDetection(activityId2);
        this.speedSeries = RunDataSeries.create(activityId2);
        this.altitudeSeries = MetricsSeries.createNonEmpty(activityId2);
        this.cadenceSeries = EnergySeries.create(activityId2);
        this.powerSeries = MeasureSeries.forRun(activityId2);
        this.heartRateSeries = ChartSeriesBase.create(activityId2);
        this.temperatureSeries = DataSeries.createIfPresent(activityId2);
        this.gradeSeries = RunStore.calorieDataList(activityId2);
        this.paceSeries = ElevationProfile.create(activityId2);
        this.distanceSeries = AltitudeSeries6.create(activityId2);
        this.lapSet = RunIntervalLog.getCached(activityId2);
        this.hasSpeedData = ElevationData.isStoredRun(activityId2);
        this.hasPowerData = RevolutionStats.hasPowerData(activityId2);
        this.hasHeartRateData = StepRunData.hasStrideData(activityId2);
        this.summary = RunStore.getActivity(activityId2);
        this.hasOrigin = RunStore.usesIndoors(activityId2);
        this.skipFlags = RunStore.getRunFeatureFlags(activityId2);
        RunStore pow = RunStore.loadRun(activityId2, OptionSet.of(RunField.ThresholdPower));
        this.thresholdPower = pow != null ? pow.getThresholdPower() : 0;
        // The map center is read only for runs flagged by usesIndoors; a missing center leaves the
        // home coordinates at 0.
        if (this.hasOrigin) {
            RunStore.GeoPoint center = RunStore.getMapCenter(activityId2);
            if (center != null) {
                this.homeX = center.getLatitude();
                this.homeY = center.getLongitude();
                this.homeZ = center.getLatitudeOrAltitude();
            }
        }
        int sampleCount = this.lapSet != null ? this.lapSet.getCount7() : 0;
        this.pendingPoint = false;
        // The progress check mirrors findSample: current run time plus stopped time is compared
        // with the last lap's end time, and current distance with the distance recorded at that
        // end time.
        if (isLive()) {
            if (sampleCount > 0) {
                IntervalSample active = this.lapSet.getIntervals()[sampleCount - 1];
                double duration = active.endTime;
                ValueSource twelfthSource = RunStore.dataList(activityId2);
                double prevDistance = twelfthSource != null ? twelfthSource.distanceOffsetAtTime(active.endTime) : 0.0d;
                double distance = 0.0d;
                // When latitude2 is valid but distanceSeries is null, stopped time counts as 0.
                if (AppUtils.isValidTime(latitude2)) {
                    if (this.distanceSeries != null) {
                        distance = this.distanceSeries.getCorrection(latitude2);
                    }
                } else {
                    Double activeRunDistance = RunModel.getDistance();
                    if (activeRunDistance != null) {
                        // Reassigning the parameter affects only this check; the latitude field
                        // keeps the value passed in.
                        latitude2 = activeRunDistance;
                    } else {
                        latitude2 = 0.0d;
                    }
                    distance = RunModel.getAltitude();
                }
                double total = latitude2 + distance;
                double lastDistance = !AppUtils.isValidDistance(longitude2) ? RunModel.getDistanceTotal() : longitude2;
                // Moving on means 0.5 past the lap's end time or 5 past its distance. A lap ending
                // at 600.0, with a total of 600.3 and 3 more units of distance, gets no pending
                // row.
                if (total - duration >= 0.5d || lastDistance - prevDistance >= 5.0d) {
                    this.pendingPoint = true;
                }
            } else {
                // A live run with no laps gets one pending row that covers the whole run so far.
                this.pendingPoint = true;
            }
        }
        this.count = sampleCount;
        if (this.pendingPoint) {
            this.count = sampleCount + 1;
        }
        // A paused state overrides the count: only laps whose end time is at or before
        // RunModel.getRunElapsed() become rows, and no pending row is added.
        if (isPaused()) {
            this.count = 0;
            if (this.lapSet != null) {
                double totalTime = RunModel.getRunElapsed();
                for (int i = 0; i < this.lapSet.getCount7(); i++) {
                    if (this.lapSet.getIntervals()[i].endTime <= totalTime) {
                        this.count++;
                    }
                }
            }
        }
    }

    /**
     * True when this activity is RunModel's active run and RunModel does not report it done. The
     * methods above use it to choose live RunModel totals over stored data.
     */
    boolean isLive() {
        return this.activityId == RunModel.getActiveRunId() && !RunModel.isRunDone();
    }
}
