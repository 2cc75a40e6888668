/*
 * Builds, for one run and one graph kind, the series that kind plots and the single point at a
 * cursor position, then exposes both through getters. The constructor checks the run id and reads
 * the run's feature flags and path-only state from RunStore. It may then move the cursor between
 * time, run-time count and distance using the run's data list. A switch on the kind either marks
 * the set empty because a flag rules the kind out, or loads one series, judges it with isUnusable
 * and samples it into a FloatVector2. Only the chosen kind's fields are filled, and nothing
 * outside the constructor writes any field.
 */
package com.lanteza.meter;

/**
 * Final and package-private, with no setters: all state is fixed in the constructor, and the
 * getters return the stored references as they are, with no copying or checks.
 */
final class MetricSeriesSet {
    /**
     * Each metric kind owns a pair of fields: a Series field for the loaded data and a Value field
     * for one (x, y) point at the cursor. The declared series types differ from kind to kind, but
     * every one is passed to isUnusable, so each must be usable as a ValueSource. A constructed
     * object fills at most one pair, because the constructor's switch runs exactly one case.
     */
    private CadenceSeries3 stepCadenceByDistanceSeries;
    private FloatVector2 stepCadenceByDistanceValue;
    private PaceChartData stepCadenceByRunTimeSeries;
    private FloatVector2 stepCadenceByRunTimeValue;
    private GradeSeries stepCadenceByTimeSeries;
    private FloatVector2 stepCadenceByTimeValue;
    private AltitudeSeries4 stepCountByDistanceSeries;
    private FloatVector2 stepCountByDistanceValue;
    private ElevationRouteSeries stepCountByRunTimeSeries;
    private FloatVector2 stepCountByRunTimeValue;
    private SecondaryDataSet stepCountByTimeSeries;
    private FloatVector2 stepCountByTimeValue;
    /**
     * All three temperature series share the DataSeries type, although the constructor builds each
     * one with a different factory.
     */
    private DataSeries temperatureByDistanceSeries;
    private FloatVector2 temperatureByDistanceValue;
    private DataSeries temperatureByRunTimeSeries;
    private FloatVector2 temperatureByRunTimeValue;
    private DataSeries temperatureByTimeSeries;
    private FloatVector2 temperatureByTimeValue;
    private HeartRateSeries2 powerBalanceByDistanceSeries;
    private FloatVector2 powerBalanceByDistanceValue;
    private SwimIntervalData powerBalanceByRunTimeSeries;
    private FloatVector2 powerBalanceByRunTimeValue;
    private PowerChartSeries powerBalanceByTimeSeries;
    private FloatVector2 powerBalanceByTimeValue;
    private PowerSeries3 powerByDistanceSeries;
    private FloatVector2 powerByDistanceValue;
    private SeriesChartData powerByRunTimeSeries;
    private FloatVector2 powerByRunTimeValue;
    private PowerSeries4 powerByTimeSeries;
    private FloatVector2 powerByTimeValue;
    private ElevationSeries8 wheelSpeedByDistanceSeries;
    private FloatVector2 wheelSpeedByDistanceValue;
    private HeartRateSeries wheelSpeedByRunTimeSeries;
    private FloatVector2 wheelSpeedByRunTimeValue;
    private CadenceSeries2 wheelSpeedByTimeSeries;
    private FloatVector2 wheelSpeedByTimeValue;
    private SpeedZoneSeries cycleCadenceByDistanceSeries;
    private FloatVector2 cycleCadenceByDistanceValue;
    private ElevationSeries cycleCadenceByRunTimeSeries;
    private FloatVector2 cycleCadenceByRunTimeValue;
    private FlaggedSampleSeries cycleCadenceByTimeSeries;
    private FloatVector2 cycleCadenceByTimeValue;
    private FlaggedSeries heartRateByDistanceSeries;
    private FloatVector2 heartRateByDistanceValue;
    private FlaggedSeries2 heartRateByRunTimeSeries;
    private FloatVector2 heartRateByRunTimeValue;
    private FlaggedSampleSeries2 heartRateByTimeSeries;
    private FloatVector2 heartRateByTimeValue;
    /**
     * The calories and calories-rate series are held only as ValueSource, so their getters expose
     * just that type's view. Their samplers' results are stored without a null check.
     */
    private ValueSource caloriesRateByDistanceSeries;
    private FloatVector2 caloriesRateByDistanceValue;
    private ValueSource caloriesRateByRunTimeSeries;
    private FloatVector2 caloriesRateByRunTimeValue;
    private ValueSource caloriesRateByTimeSeries;
    private FloatVector2 caloriesRateByTimeValue;
    private ValueSource caloriesByDistanceSeries;
    private FloatVector2 caloriesByDistanceValue;
    private ValueSource caloriesByRunTimeSeries;
    private FloatVector2 caloriesByRunTimeValue;
    private ValueSource caloriesByTimeSeries;
    private FloatVector2 caloriesByTimeValue;
    /**
     * The grade, descent, ascent and altitude series are held as MetricsSeries. For the altitude
     * kinds, the constructor reads getMetrics() on this type to decide whether to swap in another
     * series while elevation smoothing is on.
     */
    private MetricsSeries gradeByDistanceSeries;
    private FloatVector2 gradeByDistanceValue;
    private MetricsSeries gradeByRunTimeSeries;
    private FloatVector2 gradeByRunTimeValue;
    private MetricsSeries gradeByTimeSeries;
    private FloatVector2 gradeByTimeValue;
    private MetricsSeries descentByDistanceSeries;
    private FloatVector2 descentByDistanceValue;
    private MetricsSeries descentByRunTimeSeries;
    private FloatVector2 descentByRunTimeValue;
    private MetricsSeries descentByTimeSeries;
    private FloatVector2 descentByTimeValue;
    private MetricsSeries ascentByDistanceSeries;
    private FloatVector2 ascentByDistanceValue;
    private MetricsSeries ascentByRunTimeSeries;
    private FloatVector2 ascentByRunTimeValue;
    private MetricsSeries ascentByTimeSeries;
    private FloatVector2 ascentByTimeValue;
    /**
     * Set true when the run's flags rule the chosen kind out, or when its series fails isUnusable.
     * It stays false on an invalid run id and on a kind that reaches the default branch, because
     * neither path assigns it.
     */
    private boolean empty;
    private MetricsSeries altitudeByDistanceSeries;
    private FloatVector2 altitudeByDistanceValue;
    private MetricsSeries altitudeByRunTimeSeries;
    private FloatVector2 altitudeByRunTimeValue;
    private MetricsSeries altitudeByTimeSeries;
    private FloatVector2 altitudeByTimeValue;
    /**
     * The pace, speed, average and long variants are all held as ValueSource. The pace-type kinds
     * among them also write the pace field below.
     */
    private ValueSource averagePaceByDistanceSeries;
    private FloatVector2 averagePaceByDistanceValue;
    private ValueSource averageSpeedByDistanceSeries;
    private FloatVector2 averageSpeedByDistanceValue;
    private ValueSource longPaceByDistanceSeries;
    private FloatVector2 longPaceByDistanceValue;
    private ValueSource longSpeedByDistanceSeries;
    private FloatVector2 longSpeedByDistanceValue;
    private ValueSource paceByDistanceSeries;
    private FloatVector2 paceByDistanceValue;
    private ValueSource paceByRunTimeSeries;
    private FloatVector2 paceByRunTimeValue;
    private ValueSource paceByTimeSeries;
    private FloatVector2 paceByTimeValue;
    private ValueSource speedByDistanceSeries;
    private FloatVector2 speedByDistanceValue;
    private ValueSource speedByRunTimeSeries;
    private ValueSource speedByTimeSeries;
    private FloatVector2 speedByRunTimeValue;
    private FloatVector2 speedByTimeValue;
    /**
     * Starts at -1.0, which marks that no average was stored. Only five kinds overwrite it:
     * average pace, long pace, and pace by distance, run time and time. Each uses
     * RunStore.getAverageSpeedForRun, and only when that returns non-null.
     */
    private double pace = -1.0d;

    /**
     * n is the position the by-time kinds sample at, rounded the position passed to the ...AtCount
     * samplers of the by-run-time kinds, and roundedAtDistance the position for the by-distance
     * kinds. A negative position loads the series but skips sampling, so the Value field stays
     * null. The three parameters are reassigned locally during alignment, so the caller's
     * variables never change.
     */
    MetricSeriesSet(final int runID, final MetricGraphType kind, double n, double rounded, double roundedAtDistance) {
        // An invalid run id returns before any store read. Every field keeps its default: all
        // series and values are null, empty is false and pace is -1.0.
        if (!RunStore.isValidRunId(runID)) {
            return;
        }
        // The flags and path-only state are read once, before the switch. Each case tests them
        // first to decide whether its kind can be shown at all.
        final FeatureFlags2 runFeatureFlags = RunStore.getRunFeatureFlags(runID);
        final boolean pathOnly = RunStore.isPathOnly(runID);
        // The data list is used only to align the cursor. When it is null, all three positions are
        // kept exactly as passed.
        final ValueSource alignmentSource = RunStore.dataList(runID);
        if (alignmentSource != null) {
            // Alignment fills in another axis from the one the kind is based on. For a Time or
            // RunTime base with n = 90.0, roundedAtDistance becomes distanceOffsetAtTime(90.0) and
            // the caller's distance is discarded. The strict > 0 test leaves a cursor at 0.0 or
            // below unconverted, and rounded is never rewritten on this path.
            final MetricKind timeBase = kind.getTimeBase();
            if (timeBase == MetricKind.Time || timeBase == MetricKind.RunTime) {
                if (n > 0.0d) {
                    roundedAtDistance = alignmentSource.distanceOffsetAtTime(n);
                }
            } else if (timeBase == MetricKind.Distance && roundedAtDistance > 0.0d) {
                n = alignmentSource.timeOffsetAtDistance(roundedAtDistance);
                rounded = alignmentSource.countAtDistance(roundedAtDistance);
            }
        }
        // Each case follows the same order. It checks the flags and pathOnly and, if the kind is
        // ruled out, sets empty and stops. Otherwise it loads the series, sets empty from
        // isUnusable, and samples only if the series is non-null and the position is non-negative.
        // Because empty is set before sampling, an unusable but non-null series can still yield a
        // Value. Break and return act alike here, since nothing follows the switch.
        switch (kind) {
            // Shown only when the run is neither active nor path-only. The pace field is stored
            // from the run's average speed whether or not the series proved usable, since that
            // read does not depend on the series.
            case AveragePaceByDistance:
                if (!runFeatureFlags.isActive() && !pathOnly) {
                    this.averagePaceByDistanceSeries = GradientSeries.createIfNotEmpty(runID);
                    this.empty = this.isUnusable(this.averagePaceByDistanceSeries);
                    final Double currentAverageSpeed = RunStore.getAverageSpeedForRun(runID);
                    if (currentAverageSpeed != null) {
                        this.pace = currentAverageSpeed;
                    }
                    // Sampled with averageSpeedAtDistanceOrZero at the aligned distance. A null
                    // result, or a negative distance, leaves the Value null while the series and
                    // empty stay as set above.
                    if (this.averagePaceByDistanceSeries != null && roundedAtDistance >= 0.0d) {
                        final Double averageSpeedAtDistanceOrZero3 = this.averagePaceByDistanceSeries.averageSpeedAtDistanceOrZero(roundedAtDistance);
                        if (averageSpeedAtDistanceOrZero3 != null) {
                            this.averagePaceByDistanceValue = FloatVector2.fromDoubles(roundedAtDistance, averageSpeedAtDistanceOrZero3);
                        }
                    }
                    break;
                } else {
                    this.empty = true;
                    break;
                }
            // Gated exactly like AveragePaceByDistance, but this case never writes pace, so
            // getPace stays -1.0 for this kind.
            case AverageSpeedByDistance:
                if (!runFeatureFlags.isActive() && !pathOnly) {
                    this.averageSpeedByDistanceSeries = BalanceSeries.create(runID);
                    this.empty = this.isUnusable(this.averageSpeedByDistanceSeries);
                    if (this.averageSpeedByDistanceSeries != null && roundedAtDistance >= 0.0d) {
                        final Double averageSpeedAtDistance = this.averageSpeedByDistanceSeries.averageSpeedAtDistance(roundedAtDistance);
                        if (averageSpeedAtDistance != null) {
                            this.averageSpeedByDistanceValue = FloatVector2.fromDoubles(roundedAtDistance, averageSpeedAtDistance);
                            break;
                        }
                        break;
                    }
                    break;
                } else {
                    this.empty = true;
                    break;
                }
            // Long pace, long speed, pace by distance and speed by distance add the paused flag to
            // the active and path-only checks used by the two average kinds. Any one of the three
            // set makes the kind empty with no series loaded.
            case LongPaceByDistance:
                if (runFeatureFlags.isPaused() || runFeatureFlags.isActive() || pathOnly) {
                    this.empty = true;
                    return;
                }
                this.longPaceByDistanceSeries = ElevationSeries.AltitudeByDistance.create(runID);
                this.empty = this.isUnusable(this.longPaceByDistanceSeries);
                final Double currentAverageSpeed2 = RunStore.getAverageSpeedForRun(runID);
                if (currentAverageSpeed2 != null) {
                    this.pace = currentAverageSpeed2;
                }
                // roundedLongSpeedAtDistance supplies the y value and the aligned distance is the
                // x value, so for a distance of 4.0 the point is (4.0,
                // roundedLongSpeedAtDistance(4.0)) when that is non-null.
                if (this.longPaceByDistanceSeries != null && roundedAtDistance >= 0.0d) {
                    final Double roundedLongSpeedAtDistance = this.longPaceByDistanceSeries.roundedLongSpeedAtDistance(roundedAtDistance);
                    if (roundedLongSpeedAtDistance != null) {
                        this.longPaceByDistanceValue = FloatVector2.fromDoubles(roundedAtDistance, roundedLongSpeedAtDistance);
                    }
                }
                return;
            case LongSpeedByDistance:
                if (runFeatureFlags.isPaused() || runFeatureFlags.isActive() || pathOnly) {
                    this.empty = true;
                    return;
                }
                // Same gate as LongPaceByDistance, but this kind never sets pace and samples with
                // longSpeedAtDistance instead.
                this.longSpeedByDistanceSeries = GradientDataSet.create(runID);
                this.empty = this.isUnusable(this.longSpeedByDistanceSeries);
                if (this.longSpeedByDistanceSeries != null && roundedAtDistance >= 0.0d) {
                    final Double longSpeedAtDistance = this.longSpeedByDistanceSeries.longSpeedAtDistance(roundedAtDistance);
                    if (longSpeedAtDistance != null) {
                        this.longSpeedByDistanceValue = FloatVector2.fromDoubles(roundedAtDistance, longSpeedAtDistance);
                        return;
                    }
                    return;
                } else {
                    return;
                }
            case PaceByDistance:
                if (runFeatureFlags.isPaused() || runFeatureFlags.isActive() || pathOnly) {
                    this.empty = true;
                    return;
                }
                // A null from createOrNull makes isUnusable report the kind empty, and the
                // sampling test below skips it. Pace is still stored, because that read comes from
                // RunStore and not from the series.
                this.paceByDistanceSeries = GradeSeries2.createOrNull(runID);
                this.empty = this.isUnusable(this.paceByDistanceSeries);
                final Double currentAverageSpeed3 = RunStore.getAverageSpeedForRun(runID);
                if (currentAverageSpeed3 != null) {
                    this.pace = currentAverageSpeed3;
                }
                if (this.paceByDistanceSeries != null && roundedAtDistance >= 0.0d) {
                    final Double roundedSpeedAtDistance = this.paceByDistanceSeries.roundedSpeedAtDistance(roundedAtDistance);
                    if (roundedSpeedAtDistance != null) {
                        this.paceByDistanceValue = FloatVector2.fromDoubles(roundedAtDistance, roundedSpeedAtDistance);
                    }
                }
                return;
            // The by-run-time and by-time pace and speed kinds drop the active check: only paused
            // or path-only rule them out.
            case PaceByRunTime:
                if (runFeatureFlags.isPaused() || pathOnly) {
                    this.empty = true;
                    return;
                }
                this.paceByRunTimeSeries = BikeSpeedRun.load(runID);
                this.empty = this.isUnusable(this.paceByRunTimeSeries);
                final Double currentAverageSpeed4 = RunStore.getAverageSpeedForRun(runID);
                if (currentAverageSpeed4 != null) {
                    this.pace = currentAverageSpeed4;
                }
                // The run-time position rounded is both the x of the stored point and the argument
                // to roundedSpeedAtCount. With rounded = 120.0, the Value is (120.0,
                // roundedSpeedAtCount(120.0)) when that is non-null.
                if (this.paceByRunTimeSeries != null && rounded >= 0.0d) {
                    final Double roundedSpeedAtCount = this.paceByRunTimeSeries.roundedSpeedAtCount(rounded);
                    if (roundedSpeedAtCount != null) {
                        this.paceByRunTimeValue = FloatVector2.fromDoubles(rounded, roundedSpeedAtCount);
                    }
                }
                return;
            case PaceByTime:
                if (runFeatureFlags.isPaused() || pathOnly) {
                    this.empty = true;
                    return;
                }
                this.paceByTimeSeries = GradeSeries3.fromIndex(runID);
                this.empty = this.isUnusable(this.paceByTimeSeries);
                final Double currentAverageSpeed5 = RunStore.getAverageSpeedForRun(runID);
                if (currentAverageSpeed5 != null) {
                    this.pace = currentAverageSpeed5;
                }
                // n is both the query and the x coordinate. Alignment rewrites n only for a
                // Distance base, so on a Time base this is the caller's own value.
                if (this.paceByTimeSeries != null && n >= 0.0d) {
                    final Double roundedSpeedAtTime = this.paceByTimeSeries.roundedSpeedAtTime(n);
                    if (roundedSpeedAtTime != null) {
                        this.paceByTimeValue = FloatVector2.fromDoubles(n, roundedSpeedAtTime);
                    }
                }
                return;
            // Same four-part gate as pace by distance, without touching pace. A null
            // speedAtDistance leaves the Value null but does not change empty.
            case SpeedByDistance:
                if (runFeatureFlags.isPaused() || runFeatureFlags.isActive() || pathOnly) {
                    this.empty = true;
                    return;
                }
                this.speedByDistanceSeries = SlopeSeries.create(runID);
                this.empty = this.isUnusable(this.speedByDistanceSeries);
                if (this.speedByDistanceSeries != null && roundedAtDistance >= 0.0d) {
                    final Double speedAtDistance = this.speedByDistanceSeries.speedAtDistance(roundedAtDistance);
                    if (speedAtDistance != null) {
                        this.speedByDistanceValue = FloatVector2.fromDoubles(roundedAtDistance, speedAtDistance);
                        return;
                    }
                    return;
                } else {
                    return;
                }
            // Ruled out only by paused or path-only. Sampling uses speedAtCount at the run-time
            // position.
            case SpeedByRunTime:
                if (runFeatureFlags.isPaused() || pathOnly) {
                    this.empty = true;
                    return;
                }
                this.speedByRunTimeSeries = DownhillSeries.forRun(runID);
                this.empty = this.isUnusable(this.speedByRunTimeSeries);
                if (this.speedByRunTimeSeries != null && rounded >= 0.0d) {
                    final Double speedAtCount = this.speedByRunTimeSeries.speedAtCount(rounded);
                    if (speedAtCount != null) {
                        this.speedByRunTimeValue = FloatVector2.fromDoubles(rounded, speedAtCount);
                        return;
                    }
                    return;
                } else {
                    return;
                }
            // Time variant of the speed kinds. n is both the query and the x of the point.
            case SpeedByTime:
                if (runFeatureFlags.isPaused() || pathOnly) {
                    this.empty = true;
                    return;
                }
                this.speedByTimeSeries = GraphSeries.createIfNonEmpty(runID);
                this.empty = this.isUnusable(this.speedByTimeSeries);
                if (this.speedByTimeSeries != null && n >= 0.0d) {
                    final Double speedAtTime = this.speedByTimeSeries.speedAtTime(n);
                    if (speedAtTime != null) {
                        this.speedByTimeValue = FloatVector2.fromDoubles(n, speedAtTime);
                        return;
                    }
                    return;
                } else {
                    return;
                }
            // Heart rate by distance is ruled out by an active flag or path-only. The run-time and
            // time variants below check path-only alone, so paused, muted and the other flags
            // never hide heart rate.
            case HeartRateByDistance:
                if (runFeatureFlags.isActive() || pathOnly) {
                    this.empty = true;
                    return;
                }
                this.heartRateByDistanceSeries = FlaggedSeries.create(runID);
                this.empty = this.isUnusable(this.heartRateByDistanceSeries);
                if (this.heartRateByDistanceSeries != null && roundedAtDistance >= 0.0d) {
                    final Integer bpmAtDistance = this.heartRateByDistanceSeries.heartRateAtDistance(roundedAtDistance);
                    // The Integer reading is unboxed with intValue and widened to double for
                    // fromDoubles, so a reading of 142 at distance 1.5 is stored as (1.5, 142.0).
                    // A null reading leaves the Value null.
                    if (bpmAtDistance != null) {
                        this.heartRateByDistanceValue = FloatVector2.fromDoubles(roundedAtDistance, bpmAtDistance.intValue());
                        return;
                    }
                    return;
                } else {
                    return;
                }
            case HeartRateByRunTime:
                if (pathOnly) {
                    this.empty = true;
                    return;
                }
                this.heartRateByRunTimeSeries = FlaggedSeries2.forRun(runID);
                this.empty = this.isUnusable(this.heartRateByRunTimeSeries);
                // Run-time heart rate uses heartRateAtCount at rounded and the same unboxing as
                // the distance case.
                if (this.heartRateByRunTimeSeries != null && rounded >= 0.0d) {
                    final Integer bpmAtCount = this.heartRateByRunTimeSeries.heartRateAtCount(rounded);
                    if (bpmAtCount != null) {
                        this.heartRateByRunTimeValue = FloatVector2.fromDoubles(rounded, bpmAtCount.intValue());
                        return;
                    }
                    return;
                } else {
                    return;
                }
            case HeartRateByTime:
                if (pathOnly) {
                    this.empty = true;
                    return;
                }
                this.heartRateByTimeSeries = FlaggedSampleSeries2.create(runID);
                this.empty = this.isUnusable(this.heartRateByTimeSeries);
                // Time heart rate queries heartRateAtTime at n. A negative n skips sampling even
                // when the series loaded.
                if (this.heartRateByTimeSeries != null && n >= 0.0d) {
                    final Integer bpmAtTime = this.heartRateByTimeSeries.heartRateAtTime(n);
                    if (bpmAtTime != null) {
                        this.heartRateByTimeValue = FloatVector2.fromDoubles(n, bpmAtTime.intValue());
                        return;
                    }
                    return;
                } else {
                    return;
                }
            // The by-time and by-run-time calories and calories-rate kinds are ruled out by the
            // muted flag or path-only. The by-distance ones are also ruled out by the active flag.
            case CaloriesByTime:
                if (runFeatureFlags.isMuted() || pathOnly) {
                    this.empty = true;
                    return;
                }
                this.caloriesByTimeSeries = CaloriesSeries2.create5(runID);
                this.empty = this.isUnusable(this.caloriesByTimeSeries);
                // Unlike the heart-rate cases, the sampled calories go straight into fromDoubles
                // with no null check. A Value is therefore stored whenever the series exists and n
                // is non-negative, even if isUnusable has just marked the kind empty.
                if (this.caloriesByTimeSeries != null && n >= 0.0d) {
                    this.caloriesByTimeValue = FloatVector2.fromDoubles(n, this.caloriesByTimeSeries.caloriesOffsetAtTime(n));
                    return;
                }
                return;
            case CaloriesByRunTime:
                if (runFeatureFlags.isMuted() || pathOnly) {
                    this.empty = true;
                    return;
                }
                this.caloriesByRunTimeSeries = CaloriesSeries.createIfHasData(runID);
                this.empty = this.isUnusable(this.caloriesByRunTimeSeries);
                if (this.caloriesByRunTimeSeries != null && rounded >= 0.0d) {
                    this.caloriesByRunTimeValue = FloatVector2.fromDoubles(rounded, this.caloriesByRunTimeSeries.caloriesOffsetAtCount(rounded));
                    return;
                }
                return;
            // Adds the active check, as every by-distance kind does, and samples
            // caloriesOffsetAtDistance at the aligned distance without a null check.
            case CaloriesByDistance:
                if (runFeatureFlags.isMuted() || runFeatureFlags.isActive() || pathOnly) {
                    this.empty = true;
                    return;
                }
                this.caloriesByDistanceSeries = ElevationSeries4.createNonEmpty(runID);
                this.empty = this.isUnusable(this.caloriesByDistanceSeries);
                if (this.caloriesByDistanceSeries != null && roundedAtDistance >= 0.0d) {
                    this.caloriesByDistanceValue = FloatVector2.fromDoubles(roundedAtDistance, this.caloriesByDistanceSeries.caloriesOffsetAtDistance(roundedAtDistance));
                    return;
                }
                return;
            // The rate kinds share the calories gate and the unchecked sampling of the three
            // offset kinds above. Only the sampler differs: caloriesRateAtTime, AtCount or
            // AtDistance.
            case CaloriesRateByTime:
                if (runFeatureFlags.isMuted() || pathOnly) {
                    this.empty = true;
                    return;
                }
                this.caloriesRateByTimeSeries = DataSeries2.create(runID);
                this.empty = this.isUnusable(this.caloriesRateByTimeSeries);
                if (this.caloriesRateByTimeSeries != null && n >= 0.0d) {
                    this.caloriesRateByTimeValue = FloatVector2.fromDoubles(n, this.caloriesRateByTimeSeries.caloriesRateAtTime(n));
                    return;
                }
                return;
            case CaloriesRateByRunTime:
                if (runFeatureFlags.isMuted() || pathOnly) {
                    this.empty = true;
                    return;
                }
                this.caloriesRateByRunTimeSeries = ElevationChartSeries.create(runID);
                this.empty = this.isUnusable(this.caloriesRateByRunTimeSeries);
                if (this.caloriesRateByRunTimeSeries != null && rounded >= 0.0d) {
                    this.caloriesRateByRunTimeValue = FloatVector2.fromDoubles(rounded, this.caloriesRateByRunTimeSeries.caloriesRateAtCount(rounded));
                    return;
                }
                return;
            case CaloriesRateByDistance:
                if (runFeatureFlags.isMuted() || runFeatureFlags.isActive() || pathOnly) {
                    this.empty = true;
                    return;
                }
                this.caloriesRateByDistanceSeries = CyclingIntervalData.create(runID);
                this.empty = this.isUnusable(this.caloriesRateByDistanceSeries);
                if (this.caloriesRateByDistanceSeries != null && roundedAtDistance >= 0.0d) {
                    this.caloriesRateByDistanceValue = FloatVector2.fromDoubles(roundedAtDistance, this.caloriesRateByDistanceSeries.caloriesRateAtDistance(roundedAtDistance));
                    return;
                }
                return;
            // The cadence, wheel, power, power-balance and step kinds share one gate. By distance
            // is ruled out by active or path-only, and by run time or by time only by path-only;
            // no other flag affects them.
            case CycleCadenceByDistance:
                if (runFeatureFlags.isActive() || pathOnly) {
                    this.empty = true;
                    return;
                }
                this.cycleCadenceByDistanceSeries = SpeedZoneSeries.create(runID);
                this.empty = this.isUnusable(this.cycleCadenceByDistanceSeries);
                if (this.cycleCadenceByDistanceSeries != null && roundedAtDistance >= 0.0d) {
                    // crankRPMAtDistance yields an Integer. A null leaves the Value unset, and a
                    // value such as 88 is stored as 88.0.
                    final Integer crankRPMAtDistance = this.cycleCadenceByDistanceSeries.crankRPMAtDistance(roundedAtDistance);
                    if (crankRPMAtDistance != null) {
                        this.cycleCadenceByDistanceValue = FloatVector2.fromDoubles(roundedAtDistance, crankRPMAtDistance.intValue());
                        return;
                    }
                    return;
                } else {
                    return;
                }
            case CycleCadenceByRunTime:
                if (pathOnly) {
                    this.empty = true;
                    return;
                }
                // Loaded with ElevationSeries.create and held under that type. The run-time
                // sampler is crankRPMAtCount.
                this.cycleCadenceByRunTimeSeries = ElevationSeries.create(runID);
                this.empty = this.isUnusable(this.cycleCadenceByRunTimeSeries);
                if (this.cycleCadenceByRunTimeSeries != null && rounded >= 0.0d) {
                    final Integer crankRPMAtCount = this.cycleCadenceByRunTimeSeries.crankRPMAtCount(rounded);
                    if (crankRPMAtCount != null) {
                        this.cycleCadenceByRunTimeValue = FloatVector2.fromDoubles(rounded, crankRPMAtCount.intValue());
                        return;
                    }
                    return;
                } else {
                    return;
                }
            case CycleCadenceByTime:
                if (pathOnly) {
                    this.empty = true;
                    return;
                }
                this.cycleCadenceByTimeSeries = FlaggedSampleSeries.create(runID);
                this.empty = this.isUnusable(this.cycleCadenceByTimeSeries);
                if (this.cycleCadenceByTimeSeries != null && n >= 0.0d) {
                    final Integer crankRPMAtTime = this.cycleCadenceByTimeSeries.crankRPMAtTime(n);
                    if (crankRPMAtTime != null) {
                        this.cycleCadenceByTimeValue = FloatVector2.fromDoubles(n, crankRPMAtTime.intValue());
                        return;
                    }
                    return;
                } else {
                    return;
                }
            // Wheel readings follow the crank cadence cases: an Integer sample, a null check, then
            // widening to double for the y value.
            case WheelSpeedByDistance:
                if (runFeatureFlags.isActive() || pathOnly) {
                    this.empty = true;
                    return;
                }
                this.wheelSpeedByDistanceSeries = ElevationSeries8.create(runID);
                this.empty = this.isUnusable(this.wheelSpeedByDistanceSeries);
                if (this.wheelSpeedByDistanceSeries != null && roundedAtDistance >= 0.0d) {
                    final Integer wheelRPMAtDistance = this.wheelSpeedByDistanceSeries.wheelRPMAtDistance(roundedAtDistance);
                    if (wheelRPMAtDistance != null) {
                        this.wheelSpeedByDistanceValue = FloatVector2.fromDoubles(roundedAtDistance, wheelRPMAtDistance.intValue());
                        return;
                    }
                    return;
                } else {
                    return;
                }
            case WheelSpeedByRunTime:
                if (pathOnly) {
                    this.empty = true;
                    return;
                }
                this.wheelSpeedByRunTimeSeries = HeartRateSeries.create(runID);
                this.empty = this.isUnusable(this.wheelSpeedByRunTimeSeries);
                if (this.wheelSpeedByRunTimeSeries != null && rounded >= 0.0d) {
                    final Integer wheelRPMAtCount = this.wheelSpeedByRunTimeSeries.wheelRPMAtCount(rounded);
                    if (wheelRPMAtCount != null) {
                        this.wheelSpeedByRunTimeValue = FloatVector2.fromDoubles(rounded, wheelRPMAtCount.intValue());
                        return;
                    }
                    return;
                } else {
                    return;
                }
            case WheelSpeedByTime:
                if (pathOnly) {
                    this.empty = true;
                    return;
                }
                this.wheelSpeedByTimeSeries = CadenceSeries2.createNonEmpty(runID);
                this.empty = this.isUnusable(this.wheelSpeedByTimeSeries);
                if (this.wheelSpeedByTimeSeries != null && n >= 0.0d) {
                    final Integer wheelRPMAtTime = this.wheelSpeedByTimeSeries.wheelRPMAtTime(n);
                    if (wheelRPMAtTime != null) {
                        this.wheelSpeedByTimeValue = FloatVector2.fromDoubles(n, wheelRPMAtTime.intValue());
                        return;
                    }
                    return;
                } else {
                    return;
                }
            // Power readings are Integers handled like cadence. The distance variant alone checks
            // the active flag.
            case PowerByDistance:
                if (runFeatureFlags.isActive() || pathOnly) {
                    this.empty = true;
                    return;
                }
                this.powerByDistanceSeries = PowerSeries3.create(runID);
                this.empty = this.isUnusable(this.powerByDistanceSeries);
                if (this.powerByDistanceSeries != null && roundedAtDistance >= 0.0d) {
                    final Integer powerAtDistance = this.powerByDistanceSeries.powerAtDistance(roundedAtDistance);
                    if (powerAtDistance != null) {
                        this.powerByDistanceValue = FloatVector2.fromDoubles(roundedAtDistance, powerAtDistance.intValue());
                        return;
                    }
                    return;
                } else {
                    return;
                }
            case PowerByRunTime:
                if (pathOnly) {
                    this.empty = true;
                    return;
                }
                this.powerByRunTimeSeries = SeriesChartData.create(runID);
                this.empty = this.isUnusable(this.powerByRunTimeSeries);
                if (this.powerByRunTimeSeries != null && rounded >= 0.0d) {
                    final Integer powerAtCount = this.powerByRunTimeSeries.powerAtCount(rounded);
                    if (powerAtCount != null) {
                        this.powerByRunTimeValue = FloatVector2.fromDoubles(rounded, powerAtCount.intValue());
                        return;
                    }
                    return;
                } else {
                    return;
                }
            case PowerByTime:
                if (pathOnly) {
                    this.empty = true;
                    return;
                }
                this.powerByTimeSeries = PowerSeries4.create(runID);
                this.empty = this.isUnusable(this.powerByTimeSeries);
                if (this.powerByTimeSeries != null && n >= 0.0d) {
                    final Integer powerAtTime = this.powerByTimeSeries.powerAtTime(n);
                    if (powerAtTime != null) {
                        this.powerByTimeValue = FloatVector2.fromDoubles(n, powerAtTime.intValue());
                        return;
                    }
                    return;
                } else {
                    return;
                }
            // The sample is an IndexRange, and only its end field becomes the y value; the range's
            // other data is not kept. A null range leaves the Value null.
            case PowerBalanceByDistance:
                if (runFeatureFlags.isActive() || pathOnly) {
                    this.empty = true;
                    return;
                }
                this.powerBalanceByDistanceSeries = HeartRateSeries2.create(runID);
                this.empty = this.isUnusable(this.powerBalanceByDistanceSeries);
                if (this.powerBalanceByDistanceSeries != null && roundedAtDistance >= 0.0d) {
                    final IndexRange powerSampleAtDistance = this.powerBalanceByDistanceSeries.powerSampleAtDistance(roundedAtDistance);
                    if (powerSampleAtDistance != null) {
                        this.powerBalanceByDistanceValue = FloatVector2.fromDoubles(roundedAtDistance, powerSampleAtDistance.end);
                        return;
                    }
                    return;
                } else {
                    return;
                }
            case PowerBalanceByRunTime:
                if (pathOnly) {
                    this.empty = true;
                    return;
                }
                // The run-time variant queries powerSampleAtCount at rounded and also stores only
                // the range's end.
                this.powerBalanceByRunTimeSeries = SwimIntervalData.create(runID);
                this.empty = this.isUnusable(this.powerBalanceByRunTimeSeries);
                if (this.powerBalanceByRunTimeSeries != null && rounded >= 0.0d) {
                    final IndexRange powerSampleAtCount = this.powerBalanceByRunTimeSeries.powerSampleAtCount(rounded);
                    if (powerSampleAtCount != null) {
                        this.powerBalanceByRunTimeValue = FloatVector2.fromDoubles(rounded, powerSampleAtCount.end);
                        return;
                    }
                    return;
                } else {
                    return;
                }
            case PowerBalanceByTime:
                if (pathOnly) {
                    this.empty = true;
                    return;
                }
                // The time variant queries powerSampleAtTime at n, with the same use of end.
                this.powerBalanceByTimeSeries = PowerChartSeries.create(runID);
                this.empty = this.isUnusable(this.powerBalanceByTimeSeries);
                if (this.powerBalanceByTimeSeries != null && n >= 0.0d) {
                    final IndexRange powerSampleAtTime = this.powerBalanceByTimeSeries.powerSampleAtTime(n);
                    if (powerSampleAtTime != null) {
                        this.powerBalanceByTimeValue = FloatVector2.fromDoubles(n, powerSampleAtTime.end);
                        return;
                    }
                    return;
                } else {
                    return;
                }
            // The temperature kinds are ruled out by the dirty flag or path-only, and the
            // by-distance one also by active. Their samples are Doubles, stored directly after a
            // null check with no unboxing step.
            case TemperatureByTime:
                if (runFeatureFlags.isDirty() || pathOnly) {
                    this.empty = true;
                    return;
                }
                this.temperatureByTimeSeries = TemperatureByTimeSeries.createIfNotEmpty(runID);
                this.empty = this.isUnusable(this.temperatureByTimeSeries);
                if (this.temperatureByTimeSeries != null && n >= 0.0d) {
                    final Double temperatureAtTime = this.temperatureByTimeSeries.temperatureAtTime(n);
                    if (temperatureAtTime != null) {
                        this.temperatureByTimeValue = FloatVector2.fromDoubles(n, temperatureAtTime);
                        return;
                    }
                    return;
                } else {
                    return;
                }
            case TemperatureByRunTime:
                if (runFeatureFlags.isDirty() || pathOnly) {
                    this.empty = true;
                    return;
                }
                // Built by ChartSeries.create but held as DataSeries. Sampled with
                // temperatureAtCount at rounded.
                this.temperatureByRunTimeSeries = ChartSeries.create(runID);
                this.empty = this.isUnusable(this.temperatureByRunTimeSeries);
                if (this.temperatureByRunTimeSeries != null && rounded >= 0.0d) {
                    final Double temperatureAtCount = this.temperatureByRunTimeSeries.temperatureAtCount(rounded);
                    if (temperatureAtCount != null) {
                        this.temperatureByRunTimeValue = FloatVector2.fromDoubles(rounded, temperatureAtCount);
                        return;
                    }
                    return;
                } else {
                    return;
                }
            case TemperatureByDistance:
                if (runFeatureFlags.isDirty() || runFeatureFlags.isActive() || pathOnly) {
                    this.empty = true;
                    return;
                }
                // The distance variant is built by StepFlagSeries.create and adds the active check
                // before sampling temperatureAtDistance.
                this.temperatureByDistanceSeries = StepFlagSeries.create(runID);
                this.empty = this.isUnusable(this.temperatureByDistanceSeries);
                if (this.temperatureByDistanceSeries != null && roundedAtDistance >= 0.0d) {
                    final Double temperatureAtDistance = this.temperatureByDistanceSeries.temperatureAtDistance(roundedAtDistance);
                    if (temperatureAtDistance != null) {
                        this.temperatureByDistanceValue = FloatVector2.fromDoubles(roundedAtDistance, temperatureAtDistance);
                        return;
                    }
                    return;
                } else {
                    return;
                }
            // Step counts use the shared sensor gate, so path-only alone hides the time and
            // run-time variants.
            case StepCountByTime:
                if (pathOnly) {
                    this.empty = true;
                    return;
                }
                this.stepCountByTimeSeries = SecondaryDataSet.create(runID);
                this.empty = this.isUnusable(this.stepCountByTimeSeries);
                if (this.stepCountByTimeSeries != null && n >= 0.0d) {
                    final Integer stepCountAtTime = this.stepCountByTimeSeries.stepCountAtTime(n);
                    if (stepCountAtTime != null) {
                        this.stepCountByTimeValue = FloatVector2.fromDoubles(n, stepCountAtTime.intValue());
                        return;
                    }
                    return;
                } else {
                    return;
                }
            case StepCountByRunTime:
                if (pathOnly) {
                    this.empty = true;
                    return;
                }
                this.stepCountByRunTimeSeries = ElevationRouteSeries.create(runID);
                this.empty = this.isUnusable(this.stepCountByRunTimeSeries);
                if (this.stepCountByRunTimeSeries != null && rounded >= 0.0d) {
                    final Integer stepCountAtCount = this.stepCountByRunTimeSeries.stepCountAtCount(rounded);
                    if (stepCountAtCount != null) {
                        this.stepCountByRunTimeValue = FloatVector2.fromDoubles(rounded, stepCountAtCount.intValue());
                        return;
                    }
                    return;
                } else {
                    return;
                }
            // Only this distance variant also checks the active flag.
            case StepCountByDistance:
                if (runFeatureFlags.isActive() || pathOnly) {
                    this.empty = true;
                    return;
                }
                this.stepCountByDistanceSeries = AltitudeSeries4.create(runID);
                this.empty = this.isUnusable(this.stepCountByDistanceSeries);
                if (this.stepCountByDistanceSeries != null && roundedAtDistance >= 0.0d) {
                    final Integer stepCountAtDistance = this.stepCountByDistanceSeries.stepCountAtDistance(roundedAtDistance);
                    if (stepCountAtDistance != null) {
                        this.stepCountByDistanceValue = FloatVector2.fromDoubles(roundedAtDistance, stepCountAtDistance.intValue());
                        return;
                    }
                    return;
                } else {
                    return;
                }
            // stepsPMAtTime, stepsPMAtCount and stepsPMAtDistance return Integers, handled like
            // the other sensor readings: a null check, then widening.
            case StepCadenceByTime:
                if (pathOnly) {
                    this.empty = true;
                    return;
                }
                this.stepCadenceByTimeSeries = GradeSeries.create(runID);
                this.empty = this.isUnusable(this.stepCadenceByTimeSeries);
                if (this.stepCadenceByTimeSeries != null && n >= 0.0d) {
                    final Integer stepsPMAtTime = this.stepCadenceByTimeSeries.stepsPMAtTime(n);
                    if (stepsPMAtTime != null) {
                        this.stepCadenceByTimeValue = FloatVector2.fromDoubles(n, stepsPMAtTime.intValue());
                        return;
                    }
                    return;
                } else {
                    return;
                }
            case StepCadenceByRunTime:
                if (pathOnly) {
                    this.empty = true;
                    return;
                }
                this.stepCadenceByRunTimeSeries = PaceChartData.create(runID);
                this.empty = this.isUnusable(this.stepCadenceByRunTimeSeries);
                if (this.stepCadenceByRunTimeSeries != null && rounded >= 0.0d) {
                    final Integer stepsPMAtCount = this.stepCadenceByRunTimeSeries.stepsPMAtCount(rounded);
                    if (stepsPMAtCount != null) {
                        this.stepCadenceByRunTimeValue = FloatVector2.fromDoubles(rounded, stepsPMAtCount.intValue());
                        return;
                    }
                    return;
                } else {
                    return;
                }
            case StepCadenceByDistance:
                if (runFeatureFlags.isActive() || pathOnly) {
                    this.empty = true;
                    return;
                }
                this.stepCadenceByDistanceSeries = CadenceSeries3.create(runID);
                this.empty = this.isUnusable(this.stepCadenceByDistanceSeries);
                if (this.stepCadenceByDistanceSeries != null && roundedAtDistance >= 0.0d) {
                    final Integer stepsPMAtDistance = this.stepCadenceByDistanceSeries.stepsPMAtDistance(roundedAtDistance);
                    if (stepsPMAtDistance != null) {
                        this.stepCadenceByDistanceValue = FloatVector2.fromDoubles(roundedAtDistance, stepsPMAtDistance.intValue());
                        return;
                    }
                    return;
                } else {
                    return;
                }
            // The altitude kinds are ruled out by the ready flag. The time and run-time variants
            // are also ruled out by path-only.
            case AltitudeByTime:
                if (runFeatureFlags.isReady() || pathOnly) {
                    this.empty = true;
                    return;
                }
                this.altitudeByTimeSeries = ElevationSeries2.createIfNotEmpty(runID);
                // When elevation smoothing is on and the run has long altitudes, the long-altitude
                // series replaces it. The replacement is assigned even if it is null or
                // unusable, and isUnusable then marks the kind empty. When smoothing is off, an
                // existing series is kept as it is.
                if (this.altitudeByTimeSeries != null && GraphsManager.smoothElevation && this.altitudeByTimeSeries.getMetrics().hasLongAltitude()) {
                    this.altitudeByTimeSeries = ElevationSeries5.create(runID);
                }
                this.empty = this.isUnusable(this.altitudeByTimeSeries);
                // altitudeAtTime is read from whichever series ended up in the field, so after a
                // swap the point comes from the replacement. The result is not null-checked.
                if (this.altitudeByTimeSeries != null && n >= 0.0d) {
                    this.altitudeByTimeValue = FloatVector2.fromDoubles(n, this.altitudeByTimeSeries.altitudeAtTime(n));
                    return;
                }
                return;
            case AltitudeByRunTime:
                if (runFeatureFlags.isReady() || pathOnly) {
                    this.empty = true;
                    return;
                }
                this.altitudeByRunTimeSeries = AltitudeSeries.create(runID);
                // Same fallback as for altitude by time: a present series with long altitudes is
                // replaced by the alternative only while smoothing is on.
                if (this.altitudeByRunTimeSeries != null && GraphsManager.smoothElevation && this.altitudeByRunTimeSeries.getMetrics().hasLongAltitude()) {
                    this.altitudeByRunTimeSeries = SpeedSeries3.createNonEmpty2(runID);
                }
                this.empty = this.isUnusable(this.altitudeByRunTimeSeries);
                // When the swap happened, the sample comes from the SpeedSeries3 replacement. As
                // with altitude by time, a null replacement leaves both the Value and the series
                // null and marks the kind empty.
                if (this.altitudeByRunTimeSeries != null && rounded >= 0.0d) {
                    this.altitudeByRunTimeValue = FloatVector2.fromDoubles(rounded, this.altitudeByRunTimeSeries.altitudeAtCount(rounded));
                    return;
                }
                return;
            // Checks ready and active but not path-only, so a path-only run can still produce this
            // series, unlike the time and run-time altitude kinds.
            case AltitudeByDistance:
                if (runFeatureFlags.isReady() || runFeatureFlags.isActive()) {
                    this.empty = true;
                    return;
                }
                this.altitudeByDistanceSeries = AltitudeByDistanceSeries.create(runID);
                // The same swap as the other two altitude kinds, to SpeedSeries2.create. It needs
                // three conditions: a non-null first series, smoothing on, and long altitude in
                // that series' metrics. isUnusable then judges whichever series remains.
                if (this.altitudeByDistanceSeries != null && GraphsManager.smoothElevation && this.altitudeByDistanceSeries.getMetrics().hasLongAltitude()) {
                    this.altitudeByDistanceSeries = SpeedSeries2.create(runID);
                }
                this.empty = this.isUnusable(this.altitudeByDistanceSeries);
                if (this.altitudeByDistanceSeries != null && roundedAtDistance >= 0.0d) {
                    // With roundedAtDistance = 3.0, the point is (3.0, altitudeAtDistance(3.0))
                    // taken from the series that survived the swap test.
                    this.altitudeByDistanceValue = FloatVector2.fromDoubles(roundedAtDistance, this.altitudeByDistanceSeries.altitudeAtDistance(roundedAtDistance));
                    return;
                }
                return;
            // The ascent, descent and grade kinds are ruled out by the visible flag. Their time
            // and run-time variants are also ruled out by path-only, and their distance variants
            // also by active.
            case AscentByTime:
                if (runFeatureFlags.isVisible() || pathOnly) {
                    this.empty = true;
                    return;
                }
                this.ascentByTimeSeries = ElevationSeries7.createOrNull(runID);
                this.empty = this.isUnusable(this.ascentByTimeSeries);
                // Ascent offsets are stored without a null check, like the calories and altitude
                // samples.
                if (this.ascentByTimeSeries != null && n >= 0.0d) {
                    this.ascentByTimeValue = FloatVector2.fromDoubles(n, this.ascentByTimeSeries.ascentOffsetAtTime(n));
                    return;
                }
                return;
            case AscentByRunTime:
                if (runFeatureFlags.isVisible() || pathOnly) {
                    this.empty = true;
                    return;
                }
                this.ascentByRunTimeSeries = TrackRoute.create(runID);
                this.empty = this.isUnusable(this.ascentByRunTimeSeries);
                if (this.ascentByRunTimeSeries != null && rounded >= 0.0d) {
                    this.ascentByRunTimeValue = FloatVector2.fromDoubles(rounded, this.ascentByRunTimeSeries.ascentOffsetAtCount(rounded));
                    return;
                }
                return;
            // Like DescentByDistance and GradeByDistance, this skips the path-only check and tests
            // only visible and active.
            case AscentByDistance:
                if (runFeatureFlags.isVisible() || runFeatureFlags.isActive()) {
                    this.empty = true;
                    return;
                }
                this.ascentByDistanceSeries = ElevationDataSet.create(runID);
                this.empty = this.isUnusable(this.ascentByDistanceSeries);
                if (this.ascentByDistanceSeries != null && roundedAtDistance >= 0.0d) {
                    this.ascentByDistanceValue = FloatVector2.fromDoubles(roundedAtDistance, this.ascentByDistanceSeries.ascentOffsetAtDistance(roundedAtDistance));
                    return;
                }
                return;
            // Descent mirrors ascent: the same gates, with descentOffsetAt... samplers stored
            // unchecked.
            case DescentByTime:
                if (runFeatureFlags.isVisible() || pathOnly) {
                    this.empty = true;
                    return;
                }
                this.descentByTimeSeries = SpeedChartSeries.create(runID);
                this.empty = this.isUnusable(this.descentByTimeSeries);
                if (this.descentByTimeSeries != null && n >= 0.0d) {
                    this.descentByTimeValue = FloatVector2.fromDoubles(n, this.descentByTimeSeries.descentOffsetAtTime(n));
                    return;
                }
                return;
            case DescentByRunTime:
                if (runFeatureFlags.isVisible() || pathOnly) {
                    this.empty = true;
                    return;
                }
                this.descentByRunTimeSeries = DescentByRunTimeSeries.create(runID);
                this.empty = this.isUnusable(this.descentByRunTimeSeries);
                if (this.descentByRunTimeSeries != null && rounded >= 0.0d) {
                    this.descentByRunTimeValue = FloatVector2.fromDoubles(rounded, this.descentByRunTimeSeries.descentOffsetAtCount(rounded));
                    return;
                }
                return;
            // The distance descent is built by SpeedSeries5.create and held as MetricsSeries.
            case DescentByDistance:
                if (runFeatureFlags.isVisible() || runFeatureFlags.isActive()) {
                    this.empty = true;
                    return;
                }
                this.descentByDistanceSeries = SpeedSeries5.create(runID);
                this.empty = this.isUnusable(this.descentByDistanceSeries);
                if (this.descentByDistanceSeries != null && roundedAtDistance >= 0.0d) {
                    this.descentByDistanceValue = FloatVector2.fromDoubles(roundedAtDistance, this.descentByDistanceSeries.descentOffsetAtDistance(roundedAtDistance));
                    return;
                }
                return;
            // Grade uses the same gate as ascent and descent. gradeAtTime, gradeAtCount and
            // gradeAtDistance are stored without null checks.
            case GradeByTime:
                if (runFeatureFlags.isVisible() || pathOnly) {
                    this.empty = true;
                    return;
                }
                this.gradeByTimeSeries = TimeRouteSeries.create(runID);
                this.empty = this.isUnusable(this.gradeByTimeSeries);
                if (this.gradeByTimeSeries != null && n >= 0.0d) {
                    this.gradeByTimeValue = FloatVector2.fromDoubles(n, this.gradeByTimeSeries.gradeAtTime(n));
                    return;
                }
                return;
            case GradeByRunTime:
                if (runFeatureFlags.isVisible() || pathOnly) {
                    this.empty = true;
                    return;
                }
                this.gradeByRunTimeSeries = ElevationOnlySeries.create(runID);
                this.empty = this.isUnusable(this.gradeByRunTimeSeries);
                if (this.gradeByRunTimeSeries != null && rounded >= 0.0d) {
                    this.gradeByRunTimeValue = FloatVector2.fromDoubles(rounded, this.gradeByRunTimeSeries.gradeAtCount(rounded));
                    return;
                }
                return;
            case GradeByDistance:
                if (runFeatureFlags.isVisible() || runFeatureFlags.isActive()) {
                    this.empty = true;
                    return;
                }
                this.gradeByDistanceSeries = PlainSeries.fromIndex(runID);
                this.empty = this.isUnusable(this.gradeByDistanceSeries);
                if (this.gradeByDistanceSeries != null && roundedAtDistance >= 0.0d) {
                    this.gradeByDistanceValue = FloatVector2.fromDoubles(roundedAtDistance, this.gradeByDistanceSeries.gradeAtDistance(roundedAtDistance));
                    return;
                }
                return;
            // A kind with no case here leaves every field at its default, including empty = false
            // and pace = -1.0.
            default:
                break;
        }
    }

    // A series is treated as empty when missing, when it has fewer than two samples, or when it spans no range.
    private boolean isUnusable(ValueSource series) {
        // A null series fails at once, so size2 and bounds are never called on null. A series
        // whose size2() is 1 fails; so does one with 5 samples whose bounds have width 0.0. One
        // with 5 samples over a width of 10.0 passes.
        return series == null || series.size2() <= 1 || series.bounds().getWidth() <= 0.0d;
    }

    /**
     * Returns -1.0 unless a pace-type kind found an average speed for the run. The stored number
     * is the one RunStore returned, with no conversion.
     */
    double getPace() {
        return this.pace;
    }

    /**
     * A Value getter returns null when the set was built for another kind, when the kind was ruled
     * out, or when the cursor was negative. For the altitude kinds, a non-null series and a
     * non-negative cursor are enough for a Value, since no null check sits between them.
     */
    FloatVector2 getAltitudeByDistanceValue() {
        return this.altitudeByDistanceValue;
    }

    FloatVector2 getAltitudeByRunTimeValue() {
        return this.altitudeByRunTimeValue;
    }

    FloatVector2 getAltitudeByTimeValue() {
        return this.altitudeByTimeValue;
    }

    /**
     * Ascent values follow the same rule as altitude: present whenever the series loaded and the
     * cursor was non-negative.
     */
    FloatVector2 getAscentByDistanceValue() {
        return this.ascentByDistanceValue;
    }

    FloatVector2 getAscentByRunTimeValue() {
        return this.ascentByRunTimeValue;
    }

    FloatVector2 getAscentByTimeValue() {
        return this.ascentByTimeValue;
    }

    /**
     * Can return a series even while isEmpty is true, because isUnusable only sets the flag and
     * never clears the field.
     */
    ValueSource getAveragePaceByDistanceSeries() {
        return this.averagePaceByDistanceSeries;
    }

    FloatVector2 getAveragePaceByDistanceValue() {
        return this.averagePaceByDistanceValue;
    }

    ValueSource getAverageSpeedByDistanceSeries() {
        return this.averageSpeedByDistanceSeries;
    }

    FloatVector2 getAverageSpeedByDistanceValue() {
        return this.averageSpeedByDistanceValue;
    }

    /**
     * After a smoothing swap this returns the replacement, which may be null even though the first
     * altitude series loaded.
     */
    MetricsSeries getAltitudeByDistanceSeries() {
        return this.altitudeByDistanceSeries;
    }

    MetricsSeries getAltitudeByRunTimeSeries() {
        return this.altitudeByRunTimeSeries;
    }

    MetricsSeries getAltitudeByTimeSeries() {
        return this.altitudeByTimeSeries;
    }

    MetricsSeries getAscentByDistanceSeries() {
        return this.ascentByDistanceSeries;
    }

    MetricsSeries getAscentByRunTimeSeries() {
        return this.ascentByRunTimeSeries;
    }

    MetricsSeries getAscentByTimeSeries() {
        return this.ascentByTimeSeries;
    }

    /**
     * The calories getters expose the series through ValueSource. The matching Value exists
     * whenever the series does and the cursor was non-negative.
     */
    ValueSource getCaloriesByDistanceSeries() {
        return this.caloriesByDistanceSeries;
    }

    FloatVector2 getCaloriesByDistanceValue() {
        return this.caloriesByDistanceValue;
    }

    ValueSource getCaloriesByRunTimeSeries() {
        return this.caloriesByRunTimeSeries;
    }

    FloatVector2 getCaloriesByRunTimeValue() {
        return this.caloriesByRunTimeValue;
    }

    ValueSource getCaloriesByTimeSeries() {
        return this.caloriesByTimeSeries;
    }

    FloatVector2 getCaloriesByTimeValue() {
        return this.caloriesByTimeValue;
    }

    /**
     * The calories-rate getters behave the same way as the calories ones, paired by axis.
     */
    ValueSource getCaloriesRateByDistanceSeries() {
        return this.caloriesRateByDistanceSeries;
    }

    FloatVector2 getCaloriesRateByDistanceValue() {
        return this.caloriesRateByDistanceValue;
    }

    ValueSource getCaloriesRateByRunTimeSeries() {
        return this.caloriesRateByRunTimeSeries;
    }

    FloatVector2 getCaloriesRateByRunTimeValue() {
        return this.caloriesRateByRunTimeValue;
    }

    ValueSource getCaloriesRateByTimeSeries() {
        return this.caloriesRateByTimeSeries;
    }

    FloatVector2 getCaloriesRateByTimeValue() {
        return this.caloriesRateByTimeValue;
    }

    /**
     * Returned with its declared concrete type rather than ValueSource, like the other sensor
     * series.
     */
    SpeedZoneSeries getCycleCadenceByDistanceSeries() {
        return this.cycleCadenceByDistanceSeries;
    }

    FloatVector2 getCycleCadenceByDistanceValue() {
        return this.cycleCadenceByDistanceValue;
    }

    ElevationSeries getCycleCadenceByRunTimeSeries() {
        return this.cycleCadenceByRunTimeSeries;
    }

    FloatVector2 getCycleCadenceByRunTimeValue() {
        return this.cycleCadenceByRunTimeValue;
    }

    FlaggedSampleSeries getCycleCadenceByTimeSeries() {
        return this.cycleCadenceByTimeSeries;
    }

    FloatVector2 getCycleCadenceByTimeValue() {
        return this.cycleCadenceByTimeValue;
    }

    /**
     * Descent series and values obey the same null rules as ascent.
     */
    MetricsSeries getDescentByDistanceSeries() {
        return this.descentByDistanceSeries;
    }

    FloatVector2 getDescentByDistanceValue() {
        return this.descentByDistanceValue;
    }

    MetricsSeries getDescentByRunTimeSeries() {
        return this.descentByRunTimeSeries;
    }

    FloatVector2 getDescentByRunTimeValue() {
        return this.descentByRunTimeValue;
    }

    MetricsSeries getDescentByTimeSeries() {
        return this.descentByTimeSeries;
    }

    FloatVector2 getDescentByTimeValue() {
        return this.descentByTimeValue;
    }

    /**
     * Grade series may be non-null while isEmpty reports true.
     */
    MetricsSeries getGradeByDistanceSeries() {
        return this.gradeByDistanceSeries;
    }

    FloatVector2 getGradeByDistanceValue() {
        return this.gradeByDistanceValue;
    }

    MetricsSeries getGradeByRunTimeSeries() {
        return this.gradeByRunTimeSeries;
    }

    FloatVector2 getGradeByRunTimeValue() {
        return this.gradeByRunTimeValue;
    }

    MetricsSeries getGradeByTimeSeries() {
        return this.gradeByTimeSeries;
    }

    FloatVector2 getGradeByTimeValue() {
        return this.gradeByTimeValue;
    }

    /**
     * Heart-rate values are null when the sampled Integer was null, even if the series loaded.
     */
    FlaggedSeries getHeartRateByDistanceSeries() {
        return this.heartRateByDistanceSeries;
    }

    FloatVector2 getHeartRateByDistanceValue() {
        return this.heartRateByDistanceValue;
    }

    FlaggedSeries2 getHeartRateByRunTimeSeries() {
        return this.heartRateByRunTimeSeries;
    }

    FloatVector2 getHeartRateByRunTimeValue() {
        return this.heartRateByRunTimeValue;
    }

    FlaggedSampleSeries2 getHeartRateByTimeSeries() {
        return this.heartRateByTimeSeries;
    }

    FloatVector2 getHeartRateByTimeValue() {
        return this.heartRateByTimeValue;
    }

    /**
     * The long-pace getters come paired with pace, which this kind also sets.
     */
    ValueSource getLongPaceByDistanceSeries() {
        return this.longPaceByDistanceSeries;
    }

    FloatVector2 getLongPaceByDistanceValue() {
        return this.longPaceByDistanceValue;
    }

    ValueSource getLongSpeedByDistanceSeries() {
        return this.longSpeedByDistanceSeries;
    }

    FloatVector2 getLongSpeedByDistanceValue() {
        return this.longSpeedByDistanceValue;
    }

    /**
     * The pace getters pair with getPace, which the three pace kinds also fill.
     */
    ValueSource getPaceByDistanceSeries() {
        return this.paceByDistanceSeries;
    }

    FloatVector2 getPaceByDistanceValue() {
        return this.paceByDistanceValue;
    }

    ValueSource getPaceByRunTimeSeries() {
        return this.paceByRunTimeSeries;
    }

    FloatVector2 getPaceByRunTimeValue() {
        return this.paceByRunTimeValue;
    }

    ValueSource getPaceByTimeSeries() {
        return this.paceByTimeSeries;
    }

    FloatVector2 getPaceByTimeValue() {
        return this.paceByTimeValue;
    }

    /**
     * The Value's y here is the end of the IndexRange sampled in the constructor.
     */
    HeartRateSeries2 getPowerBalanceByDistanceSeries() {
        return this.powerBalanceByDistanceSeries;
    }

    FloatVector2 getPowerBalanceByDistanceValue() {
        return this.powerBalanceByDistanceValue;
    }

    SwimIntervalData getPowerBalanceByRunTimeSeries() {
        return this.powerBalanceByRunTimeSeries;
    }

    FloatVector2 getPowerBalanceByRunTimeValue() {
        return this.powerBalanceByRunTimeValue;
    }

    PowerChartSeries getPowerBalanceByTimeSeries() {
        return this.powerBalanceByTimeSeries;
    }

    FloatVector2 getPowerBalanceByTimeValue() {
        return this.powerBalanceByTimeValue;
    }

    /**
     * Power values are the Integer readings widened to double.
     */
    PowerSeries3 getPowerByDistanceSeries() {
        return this.powerByDistanceSeries;
    }

    FloatVector2 getPowerByDistanceValue() {
        return this.powerByDistanceValue;
    }

    SeriesChartData getPowerByRunTimeSeries() {
        return this.powerByRunTimeSeries;
    }

    FloatVector2 getPowerByRunTimeValue() {
        return this.powerByRunTimeValue;
    }

    PowerSeries4 getPowerByTimeSeries() {
        return this.powerByTimeSeries;
    }

    FloatVector2 getPowerByTimeValue() {
        return this.powerByTimeValue;
    }

    /**
     * Speed kinds never touch pace, so getPace stays -1.0 alongside these.
     */
    ValueSource getSpeedByDistanceSeries() {
        return this.speedByDistanceSeries;
    }

    FloatVector2 getSpeedByDistanceValue() {
        return this.speedByDistanceValue;
    }

    ValueSource getSpeedByRunTimeSeries() {
        return this.speedByRunTimeSeries;
    }

    FloatVector2 getSpeedByRunTimeValue() {
        return this.speedByRunTimeValue;
    }

    ValueSource getSpeedByTimeSeries() {
        return this.speedByTimeSeries;
    }

    FloatVector2 getSpeedByTimeValue() {
        return this.speedByTimeValue;
    }

    /**
     * Step cadence values come from the stepsPM samplers.
     */
    CadenceSeries3 getStepCadenceByDistanceSeries() {
        return this.stepCadenceByDistanceSeries;
    }

    FloatVector2 getStepCadenceByDistanceValue() {
        return this.stepCadenceByDistanceValue;
    }

    PaceChartData getStepCadenceByRunTimeSeries() {
        return this.stepCadenceByRunTimeSeries;
    }

    FloatVector2 getStepCadenceByRunTimeValue() {
        return this.stepCadenceByRunTimeValue;
    }

    GradeSeries getStepCadenceByTimeSeries() {
        return this.stepCadenceByTimeSeries;
    }

    FloatVector2 getStepCadenceByTimeValue() {
        return this.stepCadenceByTimeValue;
    }

    /**
     * Step count values are null when the sampled Integer was null.
     */
    AltitudeSeries4 getStepCountByDistanceSeries() {
        return this.stepCountByDistanceSeries;
    }

    FloatVector2 getStepCountByDistanceValue() {
        return this.stepCountByDistanceValue;
    }

    ElevationRouteSeries getStepCountByRunTimeSeries() {
        return this.stepCountByRunTimeSeries;
    }

    FloatVector2 getStepCountByRunTimeValue() {
        return this.stepCountByRunTimeValue;
    }

    SecondaryDataSet getStepCountByTimeSeries() {
        return this.stepCountByTimeSeries;
    }

    FloatVector2 getStepCountByTimeValue() {
        return this.stepCountByTimeValue;
    }

    /**
     * Temperature values are Doubles stored after a null check.
     */
    DataSeries getTemperatureByDistanceSeries() {
        return this.temperatureByDistanceSeries;
    }

    FloatVector2 getTemperatureByDistanceValue() {
        return this.temperatureByDistanceValue;
    }

    DataSeries getTemperatureByRunTimeSeries() {
        return this.temperatureByRunTimeSeries;
    }

    FloatVector2 getTemperatureByRunTimeValue() {
        return this.temperatureByRunTimeValue;
    }

    DataSeries getTemperatureByTimeSeries() {
        return this.temperatureByTimeSeries;
    }

    FloatVector2 getTemperatureByTimeValue() {
        return this.temperatureByTimeValue;
    }

    /**
     * Wheel values are the Integer readings widened to double.
     */
    ElevationSeries8 getWheelSpeedByDistanceSeries() {
        return this.wheelSpeedByDistanceSeries;
    }

    FloatVector2 getWheelSpeedByDistanceValue() {
        return this.wheelSpeedByDistanceValue;
    }

    HeartRateSeries getWheelSpeedByRunTimeSeries() {
        return this.wheelSpeedByRunTimeSeries;
    }

    FloatVector2 getWheelSpeedByRunTimeValue() {
        return this.wheelSpeedByRunTimeValue;
    }

    CadenceSeries2 getWheelSpeedByTimeSeries() {
        return this.wheelSpeedByTimeSeries;
    }

    FloatVector2 getWheelSpeedByTimeValue() {
        return this.wheelSpeedByTimeValue;
    }

    /**
     * True only when the chosen kind was ruled out or its series failed isUnusable. It is false
     * for an invalid run id or an unmatched kind, so false does not prove that a series exists.
     */
    boolean isEmpty() {
        return this.empty;
    }
}
