/*
 * Loads a run's coordinate rows into a preallocated CoordinatePoint array, optionally appending
 * one live point from the running session, then derives per-point values and range statistics. The
 * constructor and refresh follow the same order: loadSources opens helper series, loadPoints reads
 * rows and fills gaps, and computeDerivedValues sets width, height, spacing and the flipped flag.
 * releaseSources then drops the helpers and rebuilds the ranges through computeRange and
 * updateRanges. pointCount can fall below capacity when a start offset trims the series, and
 * hasExtraPoint marks a trailing live slot that computeCalories leaves out of its loop. Static
 * caches and tri-state flags on RunCache entries avoid repeated queries.
 */
package com.lanteza.meter;

import java.util.Arrays;

final class ElevationData extends RunBase {

    /**
     * Number of points exposed to readers; updateRanges lowers it below capacity when a start
     * offset cuts the series short.
     */
    private int pointCount;
    /**
     * Number of filled slots including the live point; after refresh grows the array,
     * points.length can exceed it.
     */
    private int capacity;
    private CoordinatePoint[] points;
    /**
     * Set when the slot after the last stored row holds the live location instead of a database
     * row.
     */
    private boolean hasExtraPoint;
    private double totalDistance;
    /**
     * Latitude and longitude bounds treat 0,0 as unset and updateRanges does not clear them, so
     * each call extends the bounds left by the previous one.
     */
    private double minLatitude;
    private double maxLatitude;
    private double minLongitude;
    private double maxLongitude;
    private boolean hasSpeedRange;
    private double minSpeed;
    private double maxSpeed;
    private double minSpeedMetric;
    private double maxSpeedMetric;

    private boolean hasElevationRange;
    private double minElevation;
    private double maxElevation;
    private double minElevationMetric;
    private double maxElevationMetric;
    private double startOffset;

    private boolean hasPowerRange;
    private double minPower;
    private double maxPower;
    private double minPowerMetric;
    private double maxPowerMetric;

    /**
     * Snapshot written by saveRanges just before the last point counted by updateRanges is added;
     * without a live point it is written again after the loop and then matches the current ranges.
     */
    private double savedMinLatitude;
    private double savedMaxLatitude;
    private double savedMinLongitude;
    private double savedMaxLongitude;
    private boolean savedHasSpeedRange;
    private double savedMinSpeed;
    private double savedMaxSpeed;
    private double savedMinSpeedMetric;
    private double savedMaxSpeedMetric;
    private boolean savedHasElevationRange;
    private double savedMinElevation;
    private double savedMaxElevation;
    private double savedMinElevationMetric;
    private double savedMaxElevationMetric;
    private boolean savedHasPowerRange;
    private double savedMinPower;
    private double savedMaxPower;
    private double savedMinPowerMetric;
    private double savedMaxPowerMetric;

    /**
     * Created by initCaches and cleared by resetCaches; getSecondary and both invalidate methods
     * use them without a null check, so initCaches must run first.
     */
    private static ItemCache primaryCache;
    private static ItemCache secondaryCache;

    private double calorieBase;
    private double totalCalories;
    private double minAdjustedSpeed;
    private double maxAdjustedSpeed;

    /**
     * These helper sources are set only between loadSources and releaseSources.
     */
    private ActivityTypeInfo runSource;
    private ElevationProfile slopeSource;
    private AltitudeSeries6 smoothingSource;
    private MeasureSeries powerSeries;
    private ChartSeriesBase strideSeries;
    private RateMeter rateMeter;

    /**
     * Read from the run row; when false, computeDerivedValues replaces each speed with the rate
     * meter's value instead of keeping the stored speed column.
     */
    private boolean coordinateHasSpeed;
    private boolean hasPowerData;
    private boolean hasStrideData;
    private boolean skipSensors;

    private ElevationData(int runId, boolean skipSensors) {
        super(runId);

        int totalCount = countPoints(runId);
        TrackPoint extra1 = null;

        // The live point is added only for the active run while it is running and only when
        // AppUtils.shouldCorrect accepts it; it takes one extra slot.
        if (isActiveRun(runId) && RunModel.getRunState() == RunState.Running) {
            extra1 = RunModel.getLocationSession();
            if (AppUtils.shouldCorrect(extra1)) {
                totalCount++;
            } else {
                extra1 = null;
            }
        }

        // No stored rows and no live point leave the object empty, so forRun returns null.
        if (totalCount <= 0) {
            return;
        }

        pointCount = totalCount;
        capacity = totalCount;
        // An allocation failure leaves pointCount and capacity at zero instead of propagating.
        try {
            points = new CoordinatePoint[totalCount];
            for (int index1 = 0; index1 < totalCount; ++index1) {
                points[index1] = new CoordinatePoint();
            }
        } catch (Exception e) {
            pointCount = 0;
            capacity = 0;
            points = null;
        }

        if (points == null) {
            return;
        }

        this.skipSensors = skipSensors;

        // The run row supplies the stored-speed flag and the end value later used to trim the
        // ranges.
        SqlStatement stmt = SqlStatement.getCached("SELECT coordinateHasSpeed, runTimeEnd FROM run WHERE runID=?");
        stmt.bindInt(runId);
        stmt.step();
        this.coordinateHasSpeed = stmt.getBoolean();
        double runTimeEnd = stmt.getDouble();
        stmt.resetAndDeactivate();

        // With skipSensors set, the power and stride flags stay false, so heights come from summed
        // distance deltas.
        if (!skipSensors) {
            hasPowerData = RevolutionStats.hasPowerData(runId);
            hasStrideData = StepRunData.hasStrideData(runId);
        }

        int startIndex = 0;
        // Order matters: computeDerivedValues needs the sources loaded first, and releaseSources
        // rebuilds the ranges over all points before the trim below.
        loadSources(startIndex);
        loadPoints(startIndex, extra1);
        computeDerivedValues(startIndex);
        releaseSources();

        // Limits the exposed points to those whose width does not exceed the run end value.
        if (AppUtils.isValidValue(runTimeEnd)) {
            computeRange(runTimeEnd);
        }
    }

    /**
     * Returns null when nothing was loaded, so callers never receive an empty series.
     */
    static ElevationData forRun(int runId) {
        ElevationData series = new ElevationData(runId, false);
        if (series.getPointCount() == 0) {
            return null;
        }
        return series;
    }

    /**
     * Same as forRun, but skips the power and stride lookups.
     */
    static ElevationData forRunWithFlag(int runId) {
        ElevationData series = new ElevationData(runId, true);
        if (series.getPointCount() == 0) {
            return null;
        }
        return series;
    }

    static void invalidatePrimary(int runId) {
        primaryCache.remove(runId);
    }

    static void invalidateSecondary(int runId) {
        secondaryCache.remove(runId);
    }

    static void initCaches() {
        AppLog.logMessage("RunCoords init");
        primaryCache = new SegmentAdapter();
        secondaryCache = new ChannelProvider();
    }

    static ElevationData getPrimary(int runId) {
        if (primaryCache != null) {
            return (ElevationData) primaryCache.acquire(runId);
        }
        return null;
    }

    static ElevationData getSecondary(int runId) {
        return (ElevationData) secondaryCache.acquire(runId);
    }

    /**
     * Caches the answer in the run's speedRank as -1 unknown, 0 none, 1 some, so the COUNT query
     * runs once per cache entry; without an entry it queries on every call.
     */
    static boolean hasStoredPoints(int runId) {
        boolean stored = false;
        if (RunStore.isValidRunId(runId)) {
            RunCache.RunCacheEntry run = RunCache.getRun(runId);
            int cached = run != null ? run.getSpeedRank() : -1;
            if (cached == -1) {
                SqlStatement stmt = SqlStatement.getCached("SELECT COUNT(*) FROM coordinate WHERE runID=?");
                stmt.bindInt(runId);
                stmt.step();
                int count = stmt.getInt();
                stmt.resetAndDeactivate();
                stored = count > 0;
                if (run != null) {
                    run.setSpeedRank(stored ? 1 : 0);
                }
            } else if (cached == 1) {
                stored = true;
            }
        }
        return stored;
    }

    static boolean isStoredRun(int runId) {
        return hasStoredPoints(runId);
    }

    /**
     * Uses the same tri-state cache on distanceRank; the result is true only with a positive
     * profile weight, an activity whose type has a warm-up, and stored coordinates.
     */
    static boolean hasDerivedData(int runId) {
        boolean derived = false;
        if (RunStore.isValidRunId(runId)) {
            RunCache.RunCacheEntry run = RunCache.getRun(runId);
            int cached = run != null ? run.getDistanceRank() : -1;
            if (cached == -1) {
                RunStore.UserProfile profile = RunStore.getUserProfile(runId);
                Activity2 activity = RunStore.getActivity(runId);
                derived = profile.getWeight() > 0.0 && activity != null && activity.typeHasWarmUp() && hasStoredPoints(runId);
                if (run != null) {
                    run.setDistanceRank(derived ? 1 : 0);
                }
            } else if (cached == 1) {
                derived = true;
            }
        }
        return derived;
    }

    static void clearCaches() {
        if (primaryCache != null) {
            primaryCache.clear();
        }
        if (secondaryCache != null) {
            secondaryCache.clear();
        }
    }

    static void resetCaches() {
        primaryCache = null;
        secondaryCache = null;
    }

    private void saveRanges() {
        savedMinLatitude = minLatitude;
        savedMaxLatitude = maxLatitude;
        savedMinLongitude = minLongitude;
        savedMaxLongitude = maxLongitude;
        savedHasSpeedRange = hasSpeedRange;
        savedMinSpeed = minSpeed;
        savedMaxSpeed = maxSpeed;
        savedMinSpeedMetric = minSpeedMetric;
        savedMaxSpeedMetric = maxSpeedMetric;
        savedHasElevationRange = hasElevationRange;
        savedMinElevation = minElevation;
        savedMaxElevation = maxElevation;
        savedMinElevationMetric = minElevationMetric;
        savedMaxElevationMetric = maxElevationMetric;
        savedHasPowerRange = hasPowerRange;
        savedMinPower = minPower;
        savedMaxPower = maxPower;
        savedMinPowerMetric = minPowerMetric;
        savedMaxPowerMetric = maxPowerMetric;
    }

    /**
     * Points before fromIndex keep their computed values; only the rate meter is rebuilt from
     * them.
     */
    private void loadSources(int fromIndex) {
        runSource = RunStore.getUnits(runId);
        slopeSource = ElevationProfile.create(runId);
        smoothingSource = AltitudeSeries6.create(runId);
        if (hasPowerData) {
            powerSeries = MeasureSeries.forRun(runId);
        }
        if (hasStrideData) {
            strideSeries = ChartSeriesBase.create(runId);
        }

        if (!coordinateHasSpeed) {
            // The meter is created only when speeds must be derived; its time and distance
            // thresholds come from the run's units.
            rateMeter = new RateMeter(runSource.getOldRateTimeThreshold(),
                    runSource.getOldRateDistanceThreshold(), 2, "runCoordsSpeedRateMeter");
            if (fromIndex > 0) {
                // Replay the already loaded points so the meter continues from where it left off.
                for (int idx = 1; idx < fromIndex; ++idx) {
                    // Example: fromIndex 4 feeds the width rises for the pairs 0-1, 1-2 and 2-3,
                    // and flat or falling steps are skipped as in computeDerivedValues.
                    CoordinatePoint prev = points[idx - 1];
                    CoordinatePoint cur = points[idx];
                    double rise = cur.width - prev.width;
                    if (rise > 0.0) {
                        rateMeter.add(rise, cur.offset);
                    }
                }
            }
        }
    }

    private void releaseSources() {
        runSource = null;
        rateMeter = null;
        slopeSource = null;
        smoothingSource = null;
        powerSeries = null;
        strideSeries = null;
        // A negative offset makes updateRanges include every loaded point.
        computeRange(-1.0);
    }

    private int countPoints(int runId) {
        int total = 0;
        // Runs flagged as not loadable count as having no rows.
        if (!RunStore.isDontLoadRunData(runId)) {
            SqlStatement stmt = SqlStatement.getCached("SELECT COUNT(*) FROM coordinate WHERE runID=?");
            stmt.bindInt(runId);
            stmt.step();
            total = stmt.getInt();
            stmt.resetAndDeactivate();
        }
        return total;
    }

    /**
     * The row k places after the start sequence goes into slot index + k, because rows arrive
     * ordered by sequenceID.
     */
    private void loadPoints(int index, TrackPoint extra) {
        if (RunStore.isDontLoadRunData(runId)) {
            return;
        }

        SqlStatement stmt = SqlStatement.getCached("SELECT timeOffset, latitude, longitude, distanceDelta, speed, longSpeed FROM coordinate WHERE runID=? AND sequenceID >= ? ORDER BY sequenceID ASC");
        stmt.bindInt(runId);
        stmt.bindInt(index);
        while (stmt.step()) {
            CoordinatePoint point = points[index];
            // Reads follow the SELECT column order: time, latitude, longitude, distance delta,
            // speed, longSpeed.
            point.scale = stmt.getFloat();
            point.startValue = stmt.getFloat();
            point.endValue = stmt.getFloat();
            point.offset = stmt.getFloat();
            // Negative deltas and deltas above 1.0E7 become zero, so they add nothing to running
            // sums.
            if (point.offset < 0.0F) {
                point.offset = 0.0F;
            }
            if (point.offset > 1.0E7F) {
                point.offset = 0.0F;
            }
            point.originX = stmt.getFloat();
            point.originY = stmt.getFloat();
            ++index;
        }
        stmt.resetAndDeactivate();

        // The live point goes into the slot after the last stored row; its distance is measured
        // from the previous point's coordinates, or is 0 when it is the only point.
        hasExtraPoint = extra != null;
        if (extra != null) {
            double elapsed = RunModel.getRunElapsed();
            double lat = extra.getLatitude();
            double lon = extra.getLongitude();
            double dist = 0.0;
            if (index > 0) {
                CoordinatePoint last = points[index - 1];
                dist = extra.distanceTo(last.startValue, last.endValue);
            }
            CoordinatePoint point = points[index];
            point.scale = (float) elapsed;
            point.startValue = lat;
            point.endValue = lon;
            point.offset = (float) dist;
            Double fallback = RunModel.getSpeedFallback();
            // A missing fallback speed is stored as -1, the no-value marker.
            point.originX = (float) (fallback != null ? fallback : -1.0);
        }

        float lastSpeed = -1.0F;
        float lastElevation = -1.0F;
        // The backward fill starts at the last stored row and leaves the live point as set above.
        int idx = capacity - 1;
        if (extra != null) {
            --idx;
        }

        // Walk backwards and fill missing values with the next known one.
        for (; idx >= 0; --idx) {
            // Example: speeds -1, 3, -1, -1 become 3, 3, -1, -1; trailing gaps stay -1 because no
            // later value exists.
            CoordinatePoint point = points[idx];
            if (point.originX >= 0.0F) {
                lastSpeed = point.originX;
            } else {
                point.originX = lastSpeed;
            }
            if (point.originY >= 0.0F) {
                lastElevation = point.originY;
            } else {
                point.originY = lastElevation;
            }
        }
    }

    /**
     * Rewrites every slot from fromIndex to capacity; earlier slots are only read as the previous
     * point.
     */
    private void computeDerivedValues(int fromIndex) {
        for (int idx = fromIndex; idx < capacity; ++idx) {
            CoordinatePoint point = points[idx];
            CoordinatePoint prev = idx > 0 ? points[idx - 1] : null;

            double smoothed;
            // Width is the smoothing series count at the point's time, clamped at 0, or the raw
            // time when there is no smoothing series.
            if (smoothingSource == null) {
                smoothed = point.scale;
            } else {
                smoothed = smoothingSource.countAtTime(point.scale);
                if (smoothed < 0.0) {
                    smoothed = 0.0;
                }
            }

            point.width = (float) smoothed;
            // The non-negative width step feeds the rate meter; it is 0 for the first point.
            double deltaDistance = prev != null ? point.width - prev.width : 0.0;
            if (deltaDistance < 0.0) {
                deltaDistance = 0.0;
            }

            if (prev != null) {
                // Flipped is set when the slope source reports a stop between the two times; the
                // first point is never flipped.
                point.flipped = slopeSource != null && slopeSource.hasStopBetween(prev.scale, point.scale);
            } else {
                point.flipped = false;
            }

            // Depth and radius are filled in later by computeCalories.
            point.depth = 0.0F;
            point.radius = 0.0F;

            // Height is the stride series offset at this width, else the power series offset, else
            // a running sum of distance deltas; for example, deltas 4, 5 and 7 give heights 0, 5
            // and 12.
            if (hasStrideData) {
                point.height = strideSeries != null ? (float) strideSeries.distanceOffsetAtCount(point.width) : 0.0F;
            } else if (hasPowerData) {
                point.height = powerSeries != null ? (float) powerSeries.distanceOffsetAtCount(point.width) : 0.0F;
            } else {
                point.height = prev != null ? prev.height + point.offset : 0.0F;
            }

            // With stored speeds, spacing is computed only once the time reaches the rate
            // threshold; otherwise -1 marks it as unset.
            if (coordinateHasSpeed) {
                if (point.scale >= runSource.getRateTimeThreshold()) {
                    point.spacing = (float) AppUtils.computeRatio(point.height, point.width);
                } else {
                    point.spacing = -1.0F;
                }
            } else {
                // Without stored speeds, originX becomes the meter's inverse rate, or -1 while it
                // has none, and spacing needs the width or the height to reach the older
                // thresholds.
                if (deltaDistance > 0.0) {
                    rateMeter.add(deltaDistance, point.offset);
                }
                Double rate = rateMeter.getInverseRate();
                point.originX = rate != null ? rate.floatValue() : -1.0F;
                boolean enabled = point.width >= runSource.getOldRateTimeThreshold()
                        || point.height >= runSource.getOldRateDistanceThreshold();
                if (enabled) {
                    point.spacing = (float) AppUtils.computeRatio(point.height, point.width);
                } else {
                    point.spacing = -1.0F;
                }
            }
        }
    }

    private void updateRanges() {
        // The speed, elevation and power ranges restart on each call. A negative startOffset
        // includes every point; otherwise the loop stops at the first point whose width exceeds
        // it.
        hasSpeedRange = false;
        hasElevationRange = false;
        hasPowerRange = false;
        totalDistance = 0.0;

        int idx;
        for (idx = 0; idx < capacity; ++idx) {
            if (!(startOffset >= 0.0 && points[idx].width > startOffset)) {
                CoordinatePoint point = points[idx];
                // Snapshot the ranges before this point is included.
                saveRanges();

                // Points with a zero latitude or a zero longitude are left out of the bounds.
                if (point.startValue != 0.0 && point.endValue != 0.0) {
                    if (minLatitude == 0.0 && minLongitude == 0.0) {
                        minLatitude = point.startValue;
                        maxLatitude = point.startValue;
                        minLongitude = point.endValue;
                        maxLongitude = point.endValue;
                    } else {
                        // Once the bounds are set, a value cannot be both below the minimum and
                        // above the maximum, so else-if is enough.
                        if (point.startValue < minLatitude) {
                            minLatitude = point.startValue;
                        } else if (point.startValue > maxLatitude) {
                            maxLatitude = point.startValue;
                        }
                        if (point.endValue < minLongitude) {
                            minLongitude = point.endValue;
                        } else if (point.endValue > maxLongitude) {
                            maxLongitude = point.endValue;
                        }
                    }
                }

                // Only non-negative values count, because -1 marks a missing value.
                if (point.originX >= 0.0F) {
                    double speed = point.originX;
                    double speedMetric = AppUtils.toMetric(speed);
                    if (hasSpeedRange) {
                        if (speed < minSpeed) {
                            minSpeed = speed;
                        } else if (speed > maxSpeed) {
                            maxSpeed = speed;
                        }
                        if (speedMetric < minSpeedMetric) {
                            minSpeedMetric = speedMetric;
                        } else if (speedMetric > maxSpeedMetric) {
                            maxSpeedMetric = speedMetric;
                        }
                    } else {
                        minSpeed = speed;
                        maxSpeed = speed;
                        minSpeedMetric = speedMetric;
                        maxSpeedMetric = speedMetric;
                        hasSpeedRange = true;
                    }
                }

                // OriginY and spacing follow the same first-value-then-widen pattern, each with a
                // metric copy.
                if (point.originY >= 0.0F) {
                    double elevation = point.originY;
                    double elevationMetric = AppUtils.toMetric(elevation);
                    if (hasElevationRange) {
                        if (elevation < minElevation) {
                            minElevation = elevation;
                        } else if (elevation > maxElevation) {
                            maxElevation = elevation;
                        }
                        if (elevationMetric < minElevationMetric) {
                            minElevationMetric = elevationMetric;
                        } else if (elevationMetric > maxElevationMetric) {
                            maxElevationMetric = elevationMetric;
                        }
                    } else {
                        minElevation = elevation;
                        maxElevation = elevation;
                        minElevationMetric = elevationMetric;
                        maxElevationMetric = elevationMetric;
                        hasElevationRange = true;
                    }
                }

                if (point.spacing >= 0.0F) {
                    double power = point.spacing;
                    double powerMetric = AppUtils.toMetric(power);
                    if (hasPowerRange) {
                        if (power < minPower) {
                            minPower = power;
                        } else if (power > maxPower) {
                            maxPower = power;
                        }
                        if (powerMetric < minPowerMetric) {
                            minPowerMetric = powerMetric;
                        } else if (powerMetric > maxPowerMetric) {
                            maxPowerMetric = powerMetric;
                        }
                    } else {
                        minPower = power;
                        maxPower = power;
                        minPowerMetric = powerMetric;
                        maxPowerMetric = powerMetric;
                        hasPowerRange = true;
                    }
                }

                // Only positive deltas of included points add to the total distance.
                if (point.offset > 0.0F) {
                    totalDistance += point.offset;
                }
            } else {
                break;
            }
        }

        // idx is the first excluded slot, or capacity when none is excluded; for example, widths
        // 0, 10, 20, 30 with offset 15 stop at 2, so pointCount is 2.
        pointCount = Math.min(idx, capacity);
        // With a live point, the snapshot taken before the last included point is kept.
        if (!hasExtraPoint) {
            saveRanges();
        }
    }

    double getTotalCalories() {
        return totalCalories;
    }

    double getMaxPower() {
        return maxPower;
    }

    double getMaxPowerMetric() {
        return maxPowerMetric;
    }

    double getMaxAdjustedSpeed() {
        return maxAdjustedSpeed;
    }

    double getMaxLatitude() {
        return maxLatitude;
    }

    double getMaxElevationMetric() {
        return maxElevationMetric;
    }

    double getMaxElevation() {
        return maxElevation;
    }

    double getSavedMaxElevation() {
        return savedMaxElevation;
    }

    double getMaxLongitude() {
        return maxLongitude;
    }

    double getMaxSpeedMetric() {
        return maxSpeedMetric;
    }

    double getMaxSpeed() {
        return maxSpeed;
    }

    double getSavedMaxSpeed() {
        return savedMaxSpeed;
    }

    /**
     * True when the run stored the GPS-reported speed with its points and some point has one.
     */
    boolean hasGpsSpeed() {
        return coordinateHasSpeed && hasSpeedRange;
    }

    /**
     * Pace is derived from the highest speed, which gives the lowest pace.
     */
    double getMinPace() {
        return AppUtils.speedToPace(getMaxSpeed());
    }

    double getMinPowerMetric() {
        return minPowerMetric;
    }

    double getMinPower() {
        return minPower;
    }

    double getCalorieBase() {
        return calorieBase;
    }

    double getMinAdjustedSpeed() {
        return minAdjustedSpeed;
    }

    double getMinLatitude() {
        return minLatitude;
    }

    double getMinElevationMetric() {
        return minElevationMetric;
    }

    double getSavedMinElevationMetric() {
        return savedMinElevationMetric;
    }

    double getMinElevation() {
        return minElevation;
    }

    double getMinLongitude() {
        return minLongitude;
    }

    double getMinSpeedMetric() {
        return minSpeedMetric;
    }

    double getSavedMinSpeedMetric() {
        return savedMinSpeedMetric;
    }

    double getMinSpeed() {
        return minSpeed;
    }

    @Override
    boolean refresh() {
        // Recounts stored rows and the live point the same way the constructor does.
        int totalCount = countPoints(runId);
        boolean refreshingActive = isActiveRun(runId);
        boolean running = refreshingActive && RunModel.getRunState() == RunState.Running;
        TrackPoint extra = null;
        if (running) {
            extra = RunModel.getLocationSession();
            if (AppUtils.shouldCorrect(extra)) {
                ++totalCount;
            } else {
                extra = null;
            }
        }

        boolean success = true;
        int startIdx = 0;

        // Reloads when rows were added, or on every call while running, since the live point
        // moves.
        if (totalCount > capacity || running) {
            int oldCapacity = points.length;
            if (totalCount > oldCapacity) {
                // Grows the array with 1000 spare slots so later refreshes can reuse it; copyOf
                // pads with nulls, which the loop replaces.
                int newCapacity = 1000 + totalCount;
                try {
                    points = Arrays.copyOf(points, newCapacity);
                    for (int idx = oldCapacity; idx < newCapacity; ++idx) {
                        points[idx] = new CoordinatePoint();
                    }
                    super.refresh();
                } catch (Exception e) {
                    pointCount = 0;
                    capacity = 0;
                    points = null;
                    success = false;
                }
            } else {
                super.refresh();
            }

            if (points != null) {
                // Reload the last two points as well, since they may have changed.
                startIdx = Math.max(0, capacity - 2);
                // startIdx uses the old capacity: growing from 50 to 52 rows reloads slots 48 to
                // 51.
                pointCount = totalCount;
                capacity = totalCount;
                loadSources(startIdx);
                loadPoints(startIdx, extra);
                computeDerivedValues(startIdx);
                // releaseSources resets the offset to -1, so after a refresh the ranges span every
                // loaded point.
                releaseSources();
            }
        } else {
            super.refresh();
        }

        return success;
    }

    int getCapacity() {
        return capacity;
    }

    CoordinatePoint[] getPoints() {
        return points;
    }

    /**
     * Returns null without derived data and 0 with fewer than two points; otherwise it accumulates
     * energy into depth and a per-minute rate into radius.
     */
    Double computeCalories(boolean skipNoise) {
        if (!hasDerivedData(runId)) {
            return null;
        }
        int count = pointCount;
        if (count < 2) {
            return 0.0;
        }

        double weight = RunStore.getUserProfile(runId).getWeight();
        Activity2 activity = RunStore.getActivity(runId);
        ValueSource climbSource = skipNoise ? null : MetricsSeries.createNonEmpty(runId);

        // Speeds and climb speeds above this limit count as 0; the limit is 999.99 divided by the
        // converted value of 1 in the activity's distance unit.
        double limit = 1.0 / AppUtils.convertElevation(activity.getDistanceUnit(), 1.0) * 999.99;
        CoordinatePoint first = points[0];
        first.depth = 0.0F;
        first.radius = 0.0F;

        // The live point is left out of the loop and receives only the final total below.
        int stopIndex = hasExtraPoint ? count - 1 : count;
        double cumulative = 0.0;
        double minRate = 0.0;
        double maxRate = 0.0;
        boolean hasRate = false;
        RateMeter meter = new RateMeter(60.0, 0.0, 2, "runCoordsCaloriesRateMeter");

        for (int idx = 1; idx < stopIndex; ++idx) {
            CoordinatePoint prev = points[idx - 1];
            CoordinatePoint cur = points[idx];
            // Depth carries forward, so steps with no speed or zero speed keep the previous total.
            cur.depth = prev.depth;

            if (cur.originX >= 0.0F) {
                double speed = cur.originX;
                if (speed > limit) {
                    speed = 0.0;
                }

                if (speed > 0.0) {
                    double distDelta = cur.width - prev.width;
                    double climbSpeed = 0.0;
                    if (!skipNoise && climbSource != null) {
                        climbSpeed = climbSource.climbSpeedAtCount(cur.width);
                    }
                    if (climbSpeed > limit) {
                        climbSpeed = 0.0;
                    }
                    // Each step adds the energy for this speed, weight, activity type and climb
                    // speed, multiplied by the width step.
                    cumulative += EnergyTables.energyForDistance(speed, weight, activity.getActivityType(), climbSpeed) * distDelta;
                    cur.depth = (float) cumulative;
                }
            }

            cur.radius = prev.radius;
            // Radius is the meter's inverse rate times 60; it is carried forward when the width
            // does not grow or the meter has no rate yet.
            double rateDelta = cur.width - prev.width;
            if (rateDelta > 0.0) {
                meter.add(rateDelta, cur.depth - prev.depth);
                Double inverse = meter.getInverseRate();
                if (inverse != null) {
                    cur.radius = (float) (inverse * 60.0);
                }
            }

            // Only values that pass isValidValue extend the minimum and maximum rate.
            if (AppUtils.isValidValue(cur.radius)) {
                if (hasRate) {
                    if (cur.radius < minRate) {
                        minRate = cur.radius;
                    } else if (cur.radius > maxRate) {
                        maxRate = cur.radius;
                    }
                } else {
                    minRate = cur.radius;
                    maxRate = cur.radius;
                    hasRate = true;
                }
            }
        }

        // The last slot, which is the live point when present, receives the full total.
        points[count - 1].depth = (float) cumulative;
        calorieBase = 0.0;
        totalCalories = cumulative;
        minAdjustedSpeed = minRate;
        maxAdjustedSpeed = maxRate;
        return cumulative;
    }

    double getStartOffset() {
        return startOffset;
    }

    /**
     * Sets the cut-off, then rebuilds the ranges and pointCount; a negative offset includes
     * everything.
     */
    void computeRange(double offset) {
        startOffset = offset;
        updateRanges();
    }

    double getTotalDistance() {
        return totalDistance;
    }

    int getPointCount() {
        return pointCount;
    }

    /**
     * Divides the last point's height by the number of points; returns 0 when there are no points.
     */
    double getAverageSpeed() {
        if (pointCount > 0) {
            CoordinatePoint last = getLastPoint();
            if (last != null) {
                return last.height / pointCount;
            }
        }
        return 0.0;
    }

    /**
     * Linear scan over the exposed points for the first time at or after the given value; returns
     * -1 if there is none.
     */
    int indexAtTime(double time) {
        for (int idx = 0; idx < pointCount; ++idx) {
            if (points[idx].scale >= time) {
                return idx;
            }
        }
        return -1;
    }

    boolean hasElevationRange() {
        return hasElevationRange;
    }

    /**
     * Both flags come from the snapshot taken by saveRanges, not from the current ranges.
     */
    boolean hasDistanceRange() {
        return savedHasElevationRange;
    }

    boolean hasSpeedRange() {
        return hasSpeedRange;
    }

    boolean hasHeartRateRange() {
        return savedHasSpeedRange;
    }

    CoordinatePoint getLastPoint() {
        return pointCount > 0 ? points[pointCount - 1] : null;
    }

    /**
     * Skips the live point when present, so the last stored point is returned.
     */
    CoordinatePoint getLastLapPoint() {
        return hasExtraPoint ? (pointCount > 1 ? points[pointCount - 2] : null)
                : (pointCount > 0 ? points[pointCount - 1] : null);
    }
}
