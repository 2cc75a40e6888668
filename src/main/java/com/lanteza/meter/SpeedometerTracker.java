/*
 * Feeds accepted GPS points into two rate meters, one using the selected activity type's rate time
 * threshold and one its long threshold, and exposes their rate and inverse rate. The meters and
 * the last accepted point are rebuilt whenever the selected activity changes and whenever start
 * runs, so samples never carry across activities or runs. Until an activity is set the meters are
 * null, apply ignores every point and the getters return null.
 */
package com.lanteza.meter;

final class SpeedometerTracker extends AbstractSlot {
    private Activity2 currentActivity = null;
    private RateMeter rateMeter = null;
    private RateMeter longRateMeter = null;
    private TrackPoint lastPoint = null;

    private ValueSink activityListener = new ValueSink() {
        @Override
        public void put(String action, Object arg0) {
            if (action.equals("ActivitySetSelectedActivityNotification")) {
                refreshActivity();
            }
        }
    };

    SpeedometerTracker() {
        NotificationCenter.subscribe("ActivitySetSelectedActivityNotification", activityListener);
    }

    private void refreshActivity() {
        lastPoint = null;

        currentActivity = RunModel.getActiveActivity();
        if (currentActivity != null) {
            rateMeter = new RateMeter(currentActivity.getType().getRateTimeThreshold(), 0.0, 30, "LPSpeedometer rate");
            longRateMeter = new RateMeter(currentActivity.getType().getLongRateTimeThreshold(), 0.0, 30, "LPSpeedometer longRate");
        }
    }

    @Override
    void apply(TrackPoint p, RunState newState) {
        // The negated comparison also rejects a NaN accuracy; a latitude or longitude of exactly 0
        // is rejected as well.
        if (!(p.getAccuracy() > 0.0) || p.getLatitude() == 0.0 || p.getLongitude() == 0.0 ||
            rateMeter == null || longRateMeter == null || currentActivity == null)
            return;

        // Without a previous point, the final branch accepts p as the start only if its accuracy
        // score reaches minGPSStatusForStart and it is not earlier than getSecond() when that is
        // set.
        if (lastPoint != null) {
            double dist = p.distanceFromPrevious(lastPoint);
            if (dist > 0.0) {
                double delta = p.getLatitude() - lastPoint.getLatitude();
                if (delta < 0.0) {
                    delta = -delta;
                }

                double delta2 = p.getLongitude() - lastPoint.getLongitude();
                if (delta2 < 0.0) {
                    delta2 = -delta2;
                }

                // Points whose horizontal move passes the outlier check add distance and time to
                // both meters; an outlier leaves lastPoint unchanged, so the next point is
                // measured from the last accepted one.
                if (!(delta <= 0.0 && delta2 <= 0.0)) {
                    if (!LocationCuller.isHorizontalOutlier(lastPoint, p, currentActivity, false, OutlierMode.None)) {
                        double duration = p.distanceToPoint(lastPoint);
                        rateMeter.add(dist, duration);
                        longRateMeter.add(dist, duration);
                        lastPoint = p;
                    }
                } else {
                    // Identical coordinates with a positive distance add that distance with zero
                    // time.
                    rateMeter.add(dist, 0.0);
                    longRateMeter.add(dist, 0.0);
                    lastPoint = p;
                }
            }
        } else if ((GpsStatusTracker.horizontalAccuracyScore(p.getAccuracy()) >= AppUtils.minGPSStatusForStart) &&
                (getSecond() == null || p.getTimeValue().secondsSince(getSecond()) >= 0.0)) {
            lastPoint = p;
        }
    }

    @Override
    void start(int priorId, TimePoint start, TimePoint prevUpdate, TimePoint currentTime,
            double paused) {
        super.start(priorId, start, prevUpdate, currentTime, paused);
        refreshActivity();
    }

    Double getLongRateAverage() {
        return longRateMeter != null ? longRateMeter.getRate() : null;
    }

    Double getLongRateDeviation() {
        return longRateMeter != null ? longRateMeter.getInverseRate() : null;
    }

    Double getRateAverage() {
        return rateMeter != null ? rateMeter.getRate() : null;
    }

    Double getRateDeviation() {
        return rateMeter != null ? rateMeter.getInverseRate() : null;
    }
}
