/*
 * Scores each incoming location fix by its two accuracy values, smooths the scores in a RateMeter,
 * and turns the smoothed score into a 0..5 GPS status when asked. apply records the fix time and
 * feeds the meter, and computeStatus reads it back. computeStatus returns -1 during a 20-second
 * warm-up from construction, unless a fix under 15 seconds old reaches
 * AppUtils.minGPSStatusForStart first. After that, it returns the status of a fresh fix, or 0 when
 * the fix is stale or missing.
 */
package com.lanteza.meter;

final class GpsStatusTracker extends AbstractSlot {
    /**
     * Set to null once warm-up ends early. That makes secondsSinceStart -1, which switches the
     * warm-up off for good.
     */
    private TimePoint startTime;
    private TimePoint lastFixTime;
    private final RateMeter smoother;

    GpsStatusTracker() {
        this.startTime = RunModel.getCurrentTime();
        this.lastFixTime = null;
        this.smoother = new RateMeter(5.0, 0.0,
                30, "LPGPS");
    }

    @Override void apply(TrackPoint trPoint, RunState runState) {
        lastFixTime = trPoint.getTimeValue();
        // Each point contributes a horizontal accuracy score doubled plus an accuracy score, so 0..15 in total.
        // For example, scores of 5 and 4 give 14.
        double value = horizontalAccuracyScore(trPoint.getAccuracy()) * 2.0 +
                accuracyScore(trPoint.getAccuracyValue());
        smoother.add(1.0, value);
    }

    int computeStatus() {
        TimePoint now = RunModel.getCurrentTime();
        // -1 marks a finished warm-up, and each branch below treats it the same as being past 20
        // seconds.
        double secondsSinceStart = startTime != null ? now.secondsSince(startTime) : -1;
        int newStatus = 0;
        int gpsStatus = -1;
        TimePoint locationTime = lastFixTime;
        if(locationTime != null) {
            double locationAge = now.secondsSince(locationTime);
            if (locationAge < 15) {
                // the smoothed score ranges 0..15; dividing by 3 gives a status of 0..5
                Double score = smoother.getInverseRate();
                if (score != null) {
                    // For example, a smoothed score of 14 gives 4.67, which rounds to 5. If the
                    // meter returns null, the status stays 0.
                    newStatus = (int)Math.round(score / 3.0);
                }
                if(newStatus < 0 || newStatus > 5) {
                    AppLog.logWithTag("LPGPS gpsStatus", "GPS status out of range");
                }
                if (!(secondsSinceStart < 0) && !(secondsSinceStart > 20)) {
                    // within the first 20 s, report only once the status is good enough
                    if (newStatus >= AppUtils.minGPSStatusForStart) {
                        startTime = null;
                        gpsStatus = newStatus;
                    }
                } else {
                    gpsStatus = newStatus;
                }
            } else if (secondsSinceStart < 0 || secondsSinceStart > 20) {
                return newStatus;
            }
        } else if (secondsSinceStart < 0 || secondsSinceStart > 20) {
            return newStatus;
        }
        return gpsStatus;
    }

    /**
     * Maps a distance to a score of 0..5. Negative values, 250 and above, and NaN (which fails
     * every comparison) all give 0. For example, 40 falls in the 50 band and scores 4.
     */
    static double horizontalAccuracyScore(double accuracy) {
        double value = 0;
        if (accuracy < 0) value = 0;
        else if (accuracy <= 13) value = 5;
        else if (accuracy <= 32) value = 5;
        else if (accuracy <= 50) value = 4;
        else if (accuracy <= 100) value = 3;
        else if (accuracy < 250) value = 2;

        return value;
    }

    /**
     * Uses the same banding with cut-offs at 47, 75, 100 and 200, so 60 scores 4 and 200 or more
     * scores 0.
     */
    static double accuracyScore(double accuracy) {
        double value = 0;
        if (accuracy < 0) value = 0;
        else if (accuracy <= 18) value = 5;
        else if (accuracy <= 47) value = 5;
        else if (accuracy <= 75) value = 4;
        else if (accuracy <= 100) value = 3;
        else if (accuracy < 200) value = 2;

        return value;
    }
}
