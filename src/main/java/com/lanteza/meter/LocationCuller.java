/*
 * Filters the stream of location samples for the active run slot into stored coordinate and
 * altitude rows. apply hands samples at or after the slot's second time point to handleSample.
 * handleSample checks each sample against the last written point for implausible speed and queues
 * it newest-first. It then merges overlapping fixes, drops near-repeats, thins straight stretches
 * and writes the oldest survivors, with sequence IDs that continue from the existing row counts.
 * start must run first to reset state, read those counts and load the run and its type. stop
 * flushes everything still queued plus the last candidate sample.
 */
package com.lanteza.meter;

import java.util.ArrayList;

final class LocationCuller extends AbstractSlot {
    /**
     * Altitude sample plus the sensor values taken with it; mergeAltitudes overwrites these fields
     * directly, so none of them is final.
     */
    private static final class AltitudePoint {
        private double climbSpeed;
        private double grade;
        private TrackPoint location;
        private double longAltitude;
        private int roundedClimb;

        AltitudePoint(TrackPoint trackPoint, double climbSpeed, double longAltitude, double grade) {
            this.location = new TrackPoint(trackPoint);
            this.climbSpeed = climbSpeed;
            // Band index for the climb speed. cullAltitudes writes a sample out once its band
            // differs from its neighbour's, and mergeAltitudes copies the index together with
            // climbSpeed so the two stay consistent.
            this.roundedClimb = EnergyTables.elevationBreakIndex(climbSpeed);
            this.longAltitude = longAltitude;
            this.grade = grade;
        }

        double getClimbSpeed() {
            return this.climbSpeed;
        }

        double getGrade() {
            return this.grade;
        }

        TrackPoint getLocation() {
            return this.location;
        }

        double getLongAltitude() {
            return this.longAltitude;
        }
    }

    /**
     * Horizontal fix holding two speeds: the one stored on the copied location, which is written
     * to the speed column, and the field, which is written to the longSpeed column.
     */
    private static final class CoordinatePoint {
        private TrackPoint location;
        private double speed;

        private CoordinatePoint() {
        }

        /**
         * speed comes from RunModel.getSensorSpeedK and longSpeed from getSensorSpeedI;
         * handleSample passes -1.0 for either when the sensor gives no value.
         */
        CoordinatePoint(TrackPoint trackPoint, double speed, double longSpeed) {
            this.location = new TrackPoint(trackPoint);
            this.location.setSpeed(speed);
            this.speed = longSpeed;
        }

        TrackPoint getLocation() {
            return this.location;
        }

        double getSpeed() {
            return this.speed;
        }

        /**
         * Builds the point used in smoothing mode: the midpoint of both locations and the mean of
         * the two field speeds, so 3.0 and 5.0 give 4.0. If only one speed is valid it is taken
         * alone; if neither is, the speed keeps its default of 0.0.
         */
        CoordinatePoint mergeWith(CoordinatePoint coordinatePoint) {
            CoordinatePoint merged = new CoordinatePoint();
            merged.location = this.location.midpoint(coordinatePoint.location);
            if (AppUtils.isValidSpeed(coordinatePoint.speed) && AppUtils.isValidSpeed(this.speed)) {
                merged.speed = (coordinatePoint.speed + this.speed) / 2.0;
            } else if (AppUtils.isValidSpeed(coordinatePoint.speed)) {
                merged.speed = coordinatePoint.speed;
            } else if (AppUtils.isValidSpeed(this.speed)) {
                merged.speed = this.speed;
            }
            return merged;
        }

        void setLocation(TrackPoint trackPoint) {
            this.location = trackPoint;
        }

        void setSpeed(double d) {
            this.speed = d;
        }
    }

    // Newest items are added at index 0; the oldest one sits at the end.
    private static final class PointQueue<E> {
        private final ArrayList<E> items;

        private PointQueue() {
            this.items = new ArrayList<>();
        }

        void addFirst(E e) {
            this.items.add(0, e);
        }

        int size() {
            return this.items.size();
        }

        /**
         * Returns the oldest item, or logs and returns null when the queue is empty.
         */
        E peekLast() {
            if (this.items.size() > 0) {
                return this.items.get(this.items.size() - 1);
            }
            AppLog.logWithTag("LPCullQueue objectAtFront", "queue is empty");
            return null;
        }

        /**
         * Out-of-range indexes are logged and give null instead of throwing.
         */
        E get(int i) {
            if (i < 0 || i > this.items.size() - 1) {
                AppLog.logWithTag("LPCullQueue objectAtIndex", "index out of range");
                return null;
            }
            return this.items.get(i);
        }

        void clear() {
            this.items.clear();
        }

        E removeAt(int i) {
            if (i < 0 || i > this.items.size() - 1) {
                AppLog.logWithTag("LPCullQueue removeObjectAtIndex", "index out of range");
                return null;
            }
            return this.items.remove(i);
        }

        /**
         * Has no range check, so on an empty queue ArrayList throws; every caller tests the size
         * before calling.
         */
        E removeLast() {
            return this.items.remove(this.items.size() - 1);
        }
    }

    /**
     * Next sequenceID for coordinate rows; start seeds it with the run's existing row count so new
     * rows follow the old ones. altitudeSequence does the same for altitude rows.
     */
    private PointQueue<CoordinatePoint> coordinateQueue;
    private int coordinateSequence;
    private PointQueue<AltitudePoint> altitudeQueue;
    private int altitudeSequence;
    /**
     * Raw point held back in smoothing mode so that the next emitted point can be written as the
     * midpoint of the two.
     */
    private CoordinatePoint pendingCoordinate;
    /**
     * Last coordinate actually written, which may be a smoothed midpoint. It is the baseline for
     * outlier checks and trimming, and while it is null no altitudes are taken.
     */
    private CoordinatePoint lastCoordinate;
    private AltitudePoint lastAltitude;
    /**
     * Newest usable horizontal sample, kept even when it was rejected or culled so that stop can
     * retry it.
     */
    private CoordinatePoint candidateCoordinate;
    /**
     * Becomes true once a nonzero altitude below 100.0 is seen; until then altitudes of exactly
     * 0.0 are skipped.
     */
    private boolean hasAccurateAltitude;
    /**
     * Newest altitude sample taken. It is the baseline for the 5.0 spacing check and is retried by
     * stop, and it is replaced even when the sample is then rejected.
     */
    private AltitudePoint candidateAltitude;
    private AutoAdjustChoice altitudeAdjust;
    /**
     * Limits markAltimeterRun to one database update per start.
     */
    private boolean altimeterFlagged;
    private boolean smoothingEnabled;
    private Activity2 run;
    private ActivityTypeInfo settings;

    private final ValueSink activityListener;

    LocationCuller() {
        this.coordinateQueue = new PointQueue<>();
        this.altitudeQueue = new PointQueue<>();
        this.pendingCoordinate = null;
        this.lastCoordinate = null;
        this.lastAltitude = null;
        this.candidateCoordinate = null;
        this.hasAccurateAltitude = false;
        this.candidateAltitude = null;
        this.altimeterFlagged = false;
        this.smoothingEnabled = false;
        this.run = null;
        this.settings = null;
        this.activityListener = new ValueSink() {
            @Override
            public void put(String name, Object value) {
                name.hashCode();
                if (name.equals("ActivitySetSelectedActivityNotification")) {
                    LocationCuller.this.reloadSelectedRun();
                }
            }
        };
        // The subscription lasts until reset removes it.
        NotificationCenter.subscribe("ActivitySetSelectedActivityNotification", this.activityListener);
    }

    /**
     * Drops the oldest queued altitude while it is within 3.0 of the last written one, for example
     * 121.5 queued against 120.0 written. It returns true after a removal so cullAltitudes loops,
     * and false when nothing has been written yet or the queue is empty.
     */
    private boolean trimAltitudeQueue() {
        boolean isClose = true;
        if (this.lastAltitude != null && this.altitudeQueue.size() >= 1) {
            if (!(Math.abs(this.altitudeQueue.peekLast().getLocation().getAltitude() - this.lastAltitude.getLocation().getAltitude()) < 3.0)) {
                isClose = false;
            }
            if (isClose) {
                this.altitudeQueue.removeLast();
            }
            return isClose;
        }
        return false;
    }

    /**
     * Same as trimAltitudeQueue for positions, with AppUtils.minCoordMove as the distance limit.
     */
    private boolean trimCoordinateQueue() {
        boolean isClose = true;
        if (this.lastCoordinate != null && this.coordinateQueue.size() >= 1) {
            if (!(this.coordinateQueue.peekLast().getLocation().distanceToPoint(this.lastCoordinate.getLocation()) < AppUtils.minCoordMove)) {
                isClose = false;
            }
            if (isClose) {
                this.coordinateQueue.removeLast();
            }
            return isClose;
        }
        return false;
    }

    /**
     * Loads the run for the slot's index, or the selected activity when the store has none, and
     * then its type, whose getMaxABDistance removeStraightPoint reads. Does nothing while the
     * index is -1.
     */
    private void reloadSelectedRun() {
        if (getIndex() != -1) {
            this.run = RunStore.getActivity(getIndex());
            if (this.run == null) {
                this.run = Activity2.getSelected();
            }
            this.settings = this.run.getType();
        }
    }

    /**
     * Acts only on flagged samples and only while the state is not YesWithAdjustment. A sample
     * with a correction sets YesWithAdjustment and saves the correction; one without a correction
     * sets Yes. Each state is written to the run row only when it is first reached.
     */
    private void updateAltitudeAdjustment(TrackPoint location) {
        SqlStatement cached;
        if (this.altitudeAdjust != AutoAdjustChoice.YesWithAdjustment && location.hasCorrectionFlag()) {
            Double correction = location.getCorrection();
            if (correction != null) {
                this.altitudeAdjust = AutoAdjustChoice.YesWithAdjustment;
                // Bind calls must follow the placeholder order: state, correction, run id.
                cached = SqlStatement.getCached("UPDATE run SET altitudeAdjust=?, altitudeAdjustment=? WHERE runID=?");
                cached.bindInt(this.altitudeAdjust.getValue());
                cached.bindDouble(correction);
                cached.bindInt(getIndex());
                cached.step();
                cached.resetAndDeactivate();
            } else if (this.altitudeAdjust != AutoAdjustChoice.Yes) {
                this.altitudeAdjust = AutoAdjustChoice.Yes;
                cached = SqlStatement.getCached("UPDATE run SET altitudeAdjust=? WHERE runID=?");
                cached.bindInt(this.altitudeAdjust.getValue());
                cached.bindInt(getIndex());
                cached.step();
                cached.resetAndDeactivate();
            }
        }
    }

    /**
     * Sets altitudeFromAltimeter on the run row the first time an altimeter reading is seen after
     * start.
     */
    private void markAltimeterRun() {
        if (!this.altimeterFlagged) {
            this.altimeterFlagged = true;
            SqlStatement cached = SqlStatement.getCached("UPDATE run SET altitudeFromAltimeter=1 WHERE runID=?");
            cached.bindInt(getIndex());
            cached.step();
            cached.resetAndDeactivate();
        }
    }

    /**
     * The horizontal half runs first so that its outlier verdict can also reject the altitude from
     * the same sample. Both queues are culled on every call, even when the sample added nothing.
     */
    private void handleSample(TrackPoint trackPoint) {
        boolean rejected = false;
        // A fix needs a positive horizontal accuracy and a nonzero latitude and longitude; a zero
        // in either coordinate is enough to skip it.
        if (trackPoint.getAccuracy() > 0.0) {
            if (!(trackPoint.getLatitude() == 0.0 || trackPoint.getLongitude() == 0.0)) {
                Double sensorSpeedK = RunModel.getSensorSpeedK();
                double speed = sensorSpeedK == null ? -1.0 : sensorSpeedK;
                Double sensorSpeedI = RunModel.getSensorSpeedI();
                double longSpeed = sensorSpeedI != null ? sensorSpeedI : -1.0;
                this.candidateCoordinate = new CoordinatePoint(trackPoint, speed, longSpeed);
                // Once a point has been written, the new fix is queued only if it is not a
                // horizontal outlier against that written point; rejected carries the verdict on
                // to the altitude half.
                if (this.lastCoordinate != null) {
                    boolean isHorizontalOutlier = checkHorizontalOutlier(this.lastCoordinate, this.candidateCoordinate);
                    rejected = isHorizontalOutlier;
                    if (!isHorizontalOutlier) this.coordinateQueue.addFirst(this.candidateCoordinate);

                } else if (GpsStatusTracker.horizontalAccuracyScore(trackPoint.getAccuracy()) >= AppUtils.minGPSStatusForStart) {
                    // Before any point is written, a fix is accepted only with a high enough
                    // horizontal accuracy score. It is flushed at once, so lastCoordinate is set
                    // and later fixes are checked against it.
                    this.coordinateQueue.addFirst(this.candidateCoordinate);
                    flushCoordinates();
                }
            }
        }
        cullCoordinates();
        if (trackPoint.getAccuracyValue() > 0.0) {
            // Altitudes of exactly 0.0 are skipped until hasAccurateAltitude is set, and no
            // altitude is taken before the first coordinate is written.
            if (!(trackPoint.getAltitude() == 0.0 && !this.hasAccurateAltitude)) {
                if (this.lastCoordinate != null) {
                    boolean shouldUseAltitude = true;
                    if (this.candidateAltitude != null) {
                        // Spaces out altitude samples: a new one is taken only when
                        // distanceFromPrevious to the previous candidate reaches 5.0. A negative
                        // gap is clamped to 0 and so counts as too close.
                        double secondsSinceCandidate = trackPoint.distanceFromPrevious(this.candidateAltitude.getLocation());
                        if (secondsSinceCandidate < 0.0) {
                            secondsSinceCandidate = 0.0;
                        }
                        if (!(secondsSinceCandidate >= 5.0)) {
                            shouldUseAltitude = false;
                        }
                    }
                    if (shouldUseAltitude) {
                        Double sensorDistance = RunModel.getSensorDistance();
                        double climbSpeed = sensorDistance == null ? 0.0 : sensorDistance;
                        Double sensorMetricG = RunModel.getSensorMetricG();
                        // Falls back to -11000.0 when the sensor gives no value, while climb speed
                        // and grade fall back to 0.0.
                        double longAlt = sensorMetricG == null ? -11000.0 : sensorMetricG;
                        Double sensorMetricF = RunModel.getSensorMetricF();
                        double grade = sensorMetricF == null ? 0.0 : sensorMetricF;
                        this.candidateAltitude = new AltitudePoint(trackPoint, climbSpeed, longAlt, grade);
                        // Any nonzero altitude below 100.0, negative ones included, lets zero
                        // altitudes through for the rest of the run.
                        if (trackPoint.getAltitude() != 0.0 && trackPoint.getAltitude() < 100.0) {
                            this.hasAccurateAltitude = true;
                        }
                        if (this.lastAltitude != null) {
                            // A sample whose horizontal fix was just rejected is dropped for
                            // altitude too, whatever its vertical check would say.
                            if (!rejected && !checkVerticalOutlier(this.lastAltitude, this.candidateAltitude))
                                this.altitudeQueue.addFirst(this.candidateAltitude);
                        } else if (GpsStatusTracker.accuracyScore(trackPoint.getAccuracyValue()) >= AppUtils.minGPSStatusForStart) {
                            // First altitude of the run: it needs a high enough accuracy score
                            // from getAccuracyValue and is written at once, which sets
                            // lastAltitude.
                            this.altitudeQueue.addFirst(this.candidateAltitude);
                            flushAltitudes();
                        }
                    }
                }
            }
        }
        cullAltitudes();
    }

    // Drops the middle of three queued points when it lies close to the line through its neighbours.
    private boolean removeStraightPoint() {
        // Index 2 is the oldest point A, index 1 the middle point B and index 0 the newest point
        // C. The test runs only when A to B is shorter than the run type's getMaxABDistance.
        if (this.coordinateQueue.size() >= 3) {
            CoordinatePoint coordinatePoint0 = this.coordinateQueue.get(2);
            CoordinatePoint coordinatePoint1 = this.coordinateQueue.get(1);
            double distanceToPoint0_1 = coordinatePoint1.getLocation().distanceToPoint(coordinatePoint0.getLocation());
            if (distanceToPoint0_1 < this.settings.getMaxABDistance()) {
                CoordinatePoint coordinatePoint2 = this.coordinateQueue.get(0);
                double distanceToPoint01_2 = coordinatePoint2.getLocation().distanceToPoint(coordinatePoint1.getLocation());
                double distanceToPoint02_2 = coordinatePoint2.getLocation().distanceToPoint(coordinatePoint0.getLocation());
                // Law of cosines for the angle at A between AB and AC; the sine of that angle
                // times AB is B's distance from line AC. For AB 30, BC 40 and AC 50: cos = (2500 +
                // 900 − 1600) / 3000 = 0.6, sin = 0.8, distance 24.
                double cosAngle = ((distanceToPoint02_2 * distanceToPoint02_2) + (distanceToPoint0_1 * distanceToPoint0_1) - (distanceToPoint01_2 * distanceToPoint01_2)) / ((2.0 * distanceToPoint02_2) * distanceToPoint0_1);
                // Rounding can push the ratio just past ±1, where Math.acos would return NaN.
                if (cosAngle > 1.0) {
                    cosAngle = 1.0;
                } else if (cosAngle < -1.0) {
                    cosAngle = -1.0;
                }
                // A removal returns true, so cullCoordinates goes on to test the next triple.
                boolean isCollinear = (Math.sin(Math.acos(cosAngle)) * distanceToPoint0_1) < AppUtils.coordMaxBToACDistance;
                if (isCollinear) {
                    this.coordinateQueue.removeAt(1);
                }
                return isCollinear;
            }
        }
        return false;
    }

    /**
     * Writes every queued altitude, oldest first, so the rows keep time order.
     */
    private void flushAltitudes() {
        if (this.altitudeQueue.size() > 0) {
            while (this.altitudeQueue.size() > 0) {
                outputAltitude(this.altitudeQueue.removeLast());
            }
        }
    }

    private void flushCoordinates() {
        if (this.coordinateQueue.size() > 0) {
            while (this.coordinateQueue.size() > 0) {
                // Arguments are evaluated left to right, so the size is read after the removal.
                // Three queued points are emitted with the flags false, true, false, and a single
                // point with false.
                emitCoordinate(this.coordinateQueue.removeLast(), this.coordinateQueue.size() == 1);
            }
        }
    }

    /**
     * Compares the speed between the two points with the run type's weight; checkHorizontalOutlier
     * passes the last written point as trackPoint. Moves no longer than minOutlierDistance, a
     * missing run and a non-positive weight never count as outliers.
     */
    static boolean isHorizontalOutlier(TrackPoint trackPoint, TrackPoint trackPoint2, Activity2 run2, boolean shouldLog, OutlierMode mode) {
        if (run2 == null) {
            return false;
        }
        double distance = trackPoint2.distanceToPoint(trackPoint);
        if (!(distance > AppUtils.minOutlierDistance)) {
            return false;
        }
        double weight = run2.getTypeWeight();
        if (!(weight > 0.0)) {
            return false;
        }
        // The time gap comes from distanceFromPrevious; it is clamped at 0 and divided by
        // SERVER_DISTANCE_SCALE for the server tracker.
        double seconds = trackPoint2.distanceFromPrevious(trackPoint);
        if (seconds < 0.0) {
            seconds = 0.0;
        }
        if (RunModel.isServerTracker()) {
            seconds = seconds / AppUtils.SERVER_DISTANCE_SCALE;
        }
        double lowerCap = weight * 0.75;
        double upperCap = weight * 1.25;
        double speed = AppUtils.computeSpeed(distance, seconds);
        double accuracyScore = 0.0;
        // Linear ramp from 0 at 0.75 × weight to 1 at 1.25 × weight. Weight 10 gives caps of 7.5
        // and 12.5, and a speed of 12.0 scores 0.9.
        double speedScore = speed <= lowerCap ? 0.0 : speed >= upperCap ? 1.0 : (speed - lowerCap) / (upperCap - lowerCap);
        double accuracy = trackPoint2.getAccuracy();
        // the accuracy score is not weighted in; only the speed score counts
        GpsStatusTracker.horizontalAccuracyScore(accuracy);
        double score = (speedScore + accuracyScore) / 2.0;
        // With the accuracy term at 0 the score is half the speed score, so only a speed score
        // above 0.98 (speed beyond 1.24 × weight) counts. Against weight 10, a speed of 12.45
        // scores 0.99, halved to 0.495, an outlier; 12.0 gives 0.45 and passes.
        boolean isOutlier = score > 0.49;
        // Outliers mode logs only hits, and All logs every pair that got this far; the 16 values
        // must stay in step with the format specifiers.
        if ((isOutlier && mode == OutlierMode.Outliers) || mode == OutlierMode.All) {
            Object[] values = new Object[16];
            values[0] = isOutlier ? "found" : "not found";
            values[1] = AppUtils.formatDistance(DistanceUnit.Miles, distance);
            values[2] = distance;
            values[3] = seconds;
            values[4] = AppUtils.formatSpeed(DistanceUnit.Miles, speed);
            values[5] = AppUtils.formatSpeed(DistanceUnit.Miles, weight);
            values[6] = run2.getNameOrDefault();
            values[7] = run2.getType().getName();
            values[8] = speedScore;
            values[9] = accuracy;
            values[10] = accuracyScore;
            values[11] = score;
            values[12] = trackPoint.getLatitude();
            values[13] = trackPoint.getLongitude();
            values[14] = trackPoint2.getLatitude();
            values[15] = trackPoint2.getLongitude();
            AppLog.logFormatted("horizOutlier", "%s, %f miles (%.1f meters), %.1f secs, %.1f mph, %.1f mph max, %s (%s), spdScr %.2f, hAcc %.1f hAccScr %.2f, scr %.2f, %.14f,%.14f => %.14f,%.14f", values);
        }
        // shouldLog decides only whether an outlier restarts the location manager;
        // checkHorizontalOutlier passes true and checkVerticalOutlier false.
        if (isOutlier && shouldLog) {
            RunModel.restartLocationManager("LPCull isHorizontalOutlier");
        }
        return isOutlier;
    }

    private boolean checkHorizontalOutlier(CoordinatePoint coordinatePoint, CoordinatePoint coordinatePoint2) {
        return isHorizontalOutlier(coordinatePoint.getLocation(), coordinatePoint2.getLocation(), run, true, OutlierMode.Outliers);
    }

    /**
     * Averages three scores: the vertical rate against a limit taken from the run type's weight,
     * and penalties for weak vertical and weak horizontal accuracy on the new point. Changes of
     * 5.0 or less, a missing run and a non-positive weight never count as outliers.
     */
    static boolean isVerticalOutlier(TrackPoint trackPoint, TrackPoint trackPoint2, Activity2 run2, boolean shouldLog, OutlierMode mode) {
        double rateScore;
        double altitudeChange = trackPoint2.getAltitude() - trackPoint.getAltitude();
        double gradeSign = altitudeChange;
        if (gradeSign < 0.0) {
            // gradeSign keeps the direction while altitudeChange becomes the magnitude.
            altitudeChange = -altitudeChange;
        }
        if (!(altitudeChange > 5.0) || run2 == null) {
            return false;
        }
        double weight = run2.getTypeWeight();
        if (!(weight > 0.0)) {
            return false;
        }
        // descents allow a larger vertical rate than climbs
        double maxVert = weight * (gradeSign < 0.0 ? 0.25 : 0.1);
        // Same clamped, server-scaled time gap as in the horizontal check.
        double seconds = trackPoint2.distanceFromPrevious(trackPoint);
        if (seconds < 0.0) {
            seconds = 0.0;
        }
        if (RunModel.isServerTracker()) {
            seconds /= AppUtils.SERVER_DISTANCE_SCALE;
        }
        double lowerCap = 0.75 * maxVert;
        double upperCap = 1.25 * maxVert;
        double verticalRate = AppUtils.computeSpeed(altitudeChange, seconds);
        if (verticalRate <= lowerCap) {
            rateScore = 0.0;
        } else if (verticalRate >= upperCap) {
            rateScore = 1.0;
        } else {
            rateScore = (verticalRate - lowerCap) / (upperCap - lowerCap);
        }
        double verticalAccuracy = trackPoint2.getAccuracyValue();
        double verticalAccuracyScore = GpsStatusTracker.accuracyScore(verticalAccuracy);
        // An accuracy score s below 3 costs (3 − s) / 3, so 0 costs 1 and 2 costs 1/3; a score of
        // 3 or more costs nothing.
        if (verticalAccuracyScore < 3.0) {
            verticalAccuracyScore = (3.0 - verticalAccuracyScore) / 3.0;
        } else if (verticalAccuracyScore >= 3.0) {
            verticalAccuracyScore = 0.0;
        }
        double accuracy = trackPoint2.getAccuracy();
        double horizontalAccuracyScore = GpsStatusTracker.horizontalAccuracyScore(accuracy);
        // Below AppUtils.minHBarsForOutliers, the horizontal score costs its shortfall as a
        // fraction of that minimum; at or above it, it costs 0.
        if (!(horizontalAccuracyScore >= AppUtils.minHBarsForOutliers)) {
            horizontalAccuracyScore = (AppUtils.minHBarsForOutliers - horizontalAccuracyScore) / AppUtils.minHBarsForOutliers;
        } else {
            horizontalAccuracyScore = 0.0;
        }
        // A mean above 0.32 is an outlier. Take a climb with weight 10: maxVert is 1.0 and the
        // caps are 0.75 and 1.25. A rate of 1.0 scores 0.5; with a vertical accuracy score of 2
        // (cost 1/3) and good horizontal accuracy the mean is 0.28 and the sample is kept. At a
        // rate of 1.25 or more the mean is 0.44, an outlier.
        double score = (rateScore + horizontalAccuracyScore + verticalAccuracyScore) / 3.0;
        boolean isOutlier = score > 0.32;
        // The 18 values must match the format specifiers in order; the log tag tells descents from
        // climbs.
        if ((isOutlier && mode == OutlierMode.Outliers) || mode == OutlierMode.All) {
            String outlierType = gradeSign < 0.0 ? "vertDownOutlier" : "vertUpOutlier";
            Object[] values = new Object[18];
            values[0] = isOutlier ? "found" : "not found";
            values[1] = AppUtils.formatElevation(DistanceUnit.Miles, altitudeChange);
            values[2] = altitudeChange;
            values[3] = seconds;
            values[4] = verticalRate;
            values[5] = maxVert;
            values[6] = run2.getNameOrDefault();
            values[7] = run2.getType().getName();
            values[8] = rateScore;
            values[9] = verticalAccuracy;
            values[10] = verticalAccuracyScore;
            values[11] = accuracy;
            values[12] = horizontalAccuracyScore;
            values[13] = score;
            values[14] = AppUtils.formatElevation(DistanceUnit.Miles, trackPoint.getAltitude());
            values[15] = trackPoint.getAltitude();
            values[16] = AppUtils.formatElevation(DistanceUnit.Miles, trackPoint2.getAltitude());
            values[17] = trackPoint2.getAltitude();
            AppLog.logFormatted(outlierType,
                    "%s, %.0f feet (%.1f meters), %.1f secs, %.1f meters/sec, %.1f meters/sec max, %s (%s), spdScr %.2f, vAcc %.1f, vAccScr %.2f, hAcc %.1f, hAccScr %.2f, scr %.2f, %.0f feet (%.1f meters) => %.0f feet (%.1f meters)",
                    values);
        }
        if (isOutlier && shouldLog) {
            RunModel.restartLocationManager("LPCull isVerticalOutlier");
        }
        return isOutlier;
    }

    private boolean checkVerticalOutlier(AltitudePoint altitudePoint, AltitudePoint altitudePoint2) {
        return isVerticalOutlier(altitudePoint.getLocation(), altitudePoint2.getLocation(), run, false, OutlierMode.Outliers);
    }

    /**
     * Sets lastAltitude before writing, so later trims and band checks compare against this
     * sample.
     */
    private void outputAltitude(AltitudePoint altitudePoint) {
        SqlStatement cached;
        this.lastAltitude = altitudePoint;
        // distanceDelta is fixed at 0.0 for altitude rows.
        cached = SqlStatement.getCached("INSERT INTO altitude (runID, sequenceID, timeOffset, altitude, distanceDelta, climbSpeed, longAltitude, grade) VALUES (?, ?, ?, ?, 0.0, ?, ?, ?)");
        cached.bindInt(getIndex());
        // Binds the value from before the increment, so a run with 42 stored rows gets sequenceID
        // 42 next.
        int sequence = altitudeSequence + 1;
        altitudeSequence = sequence;
        cached.bindInt(sequence - 1);
        // timeOffset is seconds since the slot's first time point.
        cached.bindDouble(altitudePoint.getLocation().getTimeValue().secondsSince(getFirst()));
        cached.bindDouble(altitudePoint.getLocation().getAltitude());
        cached.bindDouble(altitudePoint.getClimbSpeed());
        cached.bindDouble(altitudePoint.getLongAltitude());
        cached.bindDouble(altitudePoint.getGrade());
        cached.step();
        cached.resetAndDeactivate();
        // A valid location marks the run as altimeter-based, and the adjustment update runs for
        // every row.
        if (altitudePoint.getLocation().isValid()) {
            markAltimeterRun();
        }
        updateAltitudeAdjustment(altitudePoint.getLocation());
    }

    private void writeCoordinate(CoordinatePoint coordinatePoint) {
        // Distance from the previously written point, or 0.0 for the first point since start.
        double metersTo = this.lastCoordinate != null ? coordinatePoint.getLocation().distanceToPoint(lastCoordinate.getLocation()) : 0.0;
        this.lastCoordinate = coordinatePoint;
        SqlStatement cached = SqlStatement.getCached("INSERT INTO coordinate (runID, sequenceID, timeOffset, latitude, longitude, distanceDelta, speed, longSpeed) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
        cached.bindInt(getIndex());
        // Same post-increment numbering as the altitude rows.
        coordinateSequence++;
        cached.bindInt(coordinateSequence - 1);
        cached.bindDouble(coordinatePoint.getLocation().getTimeValue().secondsSince(getFirst()));
        cached.bindDouble(coordinatePoint.getLocation().getLatitude());
        cached.bindDouble(coordinatePoint.getLocation().getLongitude());
        cached.bindValidatedDouble(metersTo, 0.0, "LPCull outputCoordinate distanceDelta");
        // The location's speed (the getSensorSpeedK value) goes to speed and the field (the
        // getSensorSpeedI value) to longSpeed; -1.0 is also what handleSample stores when a sensor
        // gives no value.
        cached.bindValidatedDouble(coordinatePoint.getLocation().getSpeed(), -1.0, "LPCull outputCoordinate speed");
        cached.bindValidatedDouble(coordinatePoint.getSpeed(), -1.0, "LPCull outputCoordinate longSpeed");
        cached.step();
        cached.resetAndDeactivate();
        // A cached run whose speed rank is 0 gets both its speed and distance ranks set to -1 when
        // a coordinate is stored.
        RunCache.RunCacheEntry workout = RunCache.getRun(getIndex());
        if (workout != null && workout.getSpeedRank() == 0) {
            workout.setSpeedRank(-1);
            workout.setDistanceRank(-1);
        }
    }

    /**
     * Without smoothing, each point is written as it is. With smoothing, a non-final point is
     * written as the midpoint with the held point and is then held itself. A final point first
     * writes any held point unmerged and then itself, leaving nothing held.
     */
    private void emitCoordinate(CoordinatePoint coordinatePoint, boolean isFinal) {
        if (this.smoothingEnabled) {
            if (isFinal) {
                if (this.pendingCoordinate != null) {
                    writeCoordinate(this.pendingCoordinate);
                    this.pendingCoordinate = null;
                }
                writeCoordinate(coordinatePoint);
            } else {
                if (this.pendingCoordinate != null) {
                    // The held point is raw, so each midpoint lies between two consecutive raw
                    // points, and this midpoint becomes lastCoordinate.
                    writeCoordinate(coordinatePoint.mergeWith(this.pendingCoordinate));
                } else {
                    writeCoordinate(coordinatePoint);
                }
                this.pendingCoordinate = coordinatePoint;
            }
        } else {
            writeCoordinate(coordinatePoint);
        }
    }

    private void cullAltitudes() {
        // a change of climb band is written out at once
        boolean rounded = false;
        // With exactly two queued samples in different bands, both are written, oldest first,
        // which empties the queue.
        if (altitudeQueue.size() == 2) {
            if (altitudeQueue.get(1).roundedClimb != altitudeQueue.get(0).roundedClimb) {
                outputAltitude(altitudeQueue.removeLast());
                outputAltitude(altitudeQueue.removeLast());
                rounded = true;
            }
        } else if (lastAltitude != null && altitudeQueue.size() > 0 && altitudeQueue.peekLast().roundedClimb != lastAltitude.roundedClimb) {
            // Otherwise the oldest queued sample is written when its band differs from that of the
            // last written sample.
            outputAltitude(altitudeQueue.removeLast());
            rounded = true;
        }
        if (!rounded) {
            // The order matters: merges first, then drops of a repeated newest sample, then trims
            // against the written point. Each loop runs until its step changes nothing.
            while (mergeAltitudes()) { }
            while (dropRepeatAltitude()) { }
            while (trimAltitudeQueue()) { }
            // The newest sample always stays queued so the next one can be compared with it.
            if (altitudeQueue.size() >= 2) {
                outputAltitude(altitudeQueue.removeLast());
            }
        }
    }

    private void cullCoordinates() {
        // Same sequence as in cullAltitudes, followed by thinning of straight stretches.
        while (mergeCoordinates()) { }
        while (dropRepeatCoordinate()) { }
        while (trimCoordinateQueue()) { }
        while (removeStraightPoint()) { }
        // Two points stay queued so that removeStraightPoint has neighbours for the next middle
        // point.
        if (coordinateQueue.size() >= 3) {
            emitCoordinate(coordinateQueue.removeLast(), false);
        }
    }

    private boolean dropRepeatAltitude() {
        if (altitudeQueue.size() < 2) {
            return false;
        }
        // Drops the newer of the two latest samples when it is within 3.0 of the other, as with
        // 200.0 followed by 202.0, and keeps the older one.
        final boolean drop = Math.abs(altitudeQueue.get(0).getLocation().getAltitude() - altitudeQueue.get(1).getLocation().getAltitude()) < 3.0;
        if (drop) {
            altitudeQueue.removeAt(0);
        }
        return drop;
    }

    // A newer sample lying inside the older sample's accuracy range replaces it, keeping the older timestamps.
    private boolean mergeAltitudes() {
        if (altitudeQueue.size() < 2) {
            return false;
        }
        AltitudePoint alt1 = altitudeQueue.get(1);
        AltitudePoint alt0 = altitudeQueue.get(0);
        // Both accuracies must be positive for a merge.
        if (!(alt1.getLocation().getAccuracyValue() > 0.0 && alt0.location.getAccuracyValue() > 0.0)) {
            return false;
        }
        // The newer range must lie inside the older one. For an older 150.0 ± 20 and a newer 155.0
        // ± 10, 5 + 10 = 15 < 20, so the older slot takes the newer altitude, accuracy and sensor
        // values.
        boolean canRemove = Math.abs(alt0.getLocation().getAltitude() - alt1.getLocation().getAltitude()) + alt0.getLocation().getAccuracyValue() < alt1.getLocation().getAccuracyValue();
        if (canRemove) {
            TrackPoint loc0 = alt0.getLocation();
            TrackPoint newLoc = new TrackPoint(loc0);
            newLoc.setTimeStamp(alt1.getLocation().getTimeStamp());
            newLoc.setTimeValue(alt1.getLocation().getTimeValue());
            alt1.location = newLoc;
            alt1.climbSpeed = alt0.getClimbSpeed();
            alt1.roundedClimb = alt0.roundedClimb;
            alt1.longAltitude = alt0.getLongAltitude();
            alt1.grade = alt0.getGrade();
            altitudeQueue.removeAt(0);
        }
        return canRemove;
    }

    private boolean dropRepeatCoordinate() {
        if (coordinateQueue.size() < 2) {
            return false;
        }
        // Drops the newer fix when it lies within AppUtils.minCoordMove of the one before, keeping
        // the older fix.
        final boolean drop = coordinateQueue.get(0).getLocation().distanceToPoint(coordinateQueue.get(1).getLocation()) < AppUtils.minCoordMove;
        if (drop) {
            coordinateQueue.removeAt(0);
        }
        return drop;
    }

    // A newer fix lying inside the older fix's accuracy circle replaces it, keeping the older timestamps.
    private boolean mergeCoordinates() {
        if (coordinateQueue.size() < 2) {
            return false;
        }
        CoordinatePoint coord1 = coordinateQueue.get(1);
        CoordinatePoint coord0 = coordinateQueue.get(0);
        if (!(coord1.getLocation().getAccuracy() > 0.0 && coord0.getLocation().getAccuracy() > 0.0)) {
            return false;
        }
        // For an older fix ± 50 and a newer fix ± 10 lying 30 away, 30 + 10 = 40 < 50, so the
        // newer position and its field speed replace the older ones.
        boolean canRemove = coord0.getLocation().distanceToPoint(coord1.getLocation()) + coord0.getLocation().getAccuracy() < coord1.getLocation().getAccuracy();
        if (canRemove) {
            TrackPoint loc0 = coord0.getLocation();
            TrackPoint newLoc = new TrackPoint(loc0);
            newLoc.setTimeStamp(coord1.getLocation().getTimeStamp());
            newLoc.setTimeValue(coord1.getLocation().getTimeValue());
            coord1.setLocation(newLoc);
            coord1.setSpeed(coord0.getSpeed());
            coordinateQueue.removeAt(0);
        }
        return canRemove;
    }

    /**
     * Only detaches the notification listener; start and stop clear the queues and other state.
     */
    @Override
    void reset() {
        if (activityListener != null) {
            NotificationCenter.unsubscribeAll(activityListener);
        }
    }

    /**
     * Samples are ignored unless the slot's run id is valid and the slot is active, and also when
     * they come before the slot's second time point.
     */
    @Override
    void apply(TrackPoint trackPoint, RunState run2) {
        if (!RunStore.isValidRunId(getIndex()) || !isActive()) {
            return;
        }
        if (trackPoint.getTimeValue().secondsSince(getSecond()) >= 0.0) {
            handleSample(trackPoint);
        }
    }

    /**
     * Resets all per-run state, then seeds both sequence counters and the adjustment state from
     * the database and loads the run. handleSample needs the run and settings loaded here.
     */
    @Override
    void start(int runId, TimePoint sessionStart, TimePoint sessionStop, TimePoint firstPointTime, double sessionDuration) {
        super.start(runId, sessionStart, sessionStop, firstPointTime, sessionDuration);
        this.coordinateQueue.clear();
        this.altitudeQueue.clear();
        this.pendingCoordinate = null;
        this.lastCoordinate = null;
        this.lastAltitude = null;
        this.candidateCoordinate = null;
        this.candidateAltitude = null;
        this.hasAccurateAltitude = false;
        this.altimeterFlagged = false;
        // Smoothing is read once per start, so a changed setting takes effect at the next run.
        this.smoothingEnabled = AppUtils.isSmoothingEnabled();
        Double altitudeFromBaro = BarometricAltimeter.getAltitude();
        // A valid barometer reading at start marks the run as altimeter-based before any altitude
        // row is written.
        if (altitudeFromBaro != null && AppUtils.isValidAltitude(altitudeFromBaro.doubleValue())) {
            markAltimeterRun();
        }
        SqlStatement cached = SqlStatement.getCached("SELECT COUNT(*) FROM coordinate WHERE runID=?");
        cached.bindInt(runId);
        cached.step();
        // COUNT(*) of the existing rows becomes the next sequenceID, so a restarted run continues
        // its numbering.
        this.coordinateSequence = cached.getInt();
        cached.resetAndDeactivate();
        SqlStatement cached2 = SqlStatement.getCached("SELECT COUNT(*) FROM altitude WHERE runID=?");
        cached2.bindInt(runId);
        cached2.step();
        this.altitudeSequence = cached2.getInt();
        cached2.resetAndDeactivate();
        SqlStatement cached3 = SqlStatement.getCached("SELECT altitudeAdjust FROM run WHERE runID=?");
        cached3.bindInt(runId);
        cached3.step();
        this.altitudeAdjust = AutoAdjustChoice.fromValue(cached3.getInt());
        cached3.resetAndDeactivate();
        reloadSelectedRun();
    }

    /**
     * Writes whatever is still queued, then tries the latest candidate samples, which culling may
     * have dropped or held back, under the same outlier rules. A candidate fix that is an outlier
     * also blocks the candidate altitude. Queues and baselines are cleared before super.stop.
     */
    @Override
    void stop(TimePoint dateTime) {
        // Coordinates are flushed first, so lastCoordinate is the final written point when the
        // candidate is checked.
        flushCoordinates();
        boolean horizontalOutlier = false;
        if (this.candidateCoordinate != null && this.lastCoordinate != null) {
            horizontalOutlier = checkHorizontalOutlier(this.lastCoordinate, this.candidateCoordinate);
            if (!horizontalOutlier) {
                this.coordinateQueue.addFirst(this.candidateCoordinate);
                flushCoordinates();
            }
        }
        flushAltitudes();
        if (!(this.candidateAltitude == null || this.lastAltitude == null || horizontalOutlier || checkVerticalOutlier(this.lastAltitude, this.candidateAltitude))) {
            this.altitudeQueue.addFirst(this.candidateAltitude);
            flushAltitudes();
        }
        this.coordinateQueue.clear();
        this.altitudeQueue.clear();
        this.pendingCoordinate = null;
        this.lastCoordinate = null;
        this.lastAltitude = null;
        this.candidateCoordinate = null;
        this.candidateAltitude = null;
        super.stop(dateTime);
    }
}
