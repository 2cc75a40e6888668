/*
 * Compares GPS altitude with an elevation looked up for the same position and reports the
 * difference to a callback. onLocation filters each fix and starts at most one lookup at a time,
 * with lookups at least 10 seconds apart. Once 20 seconds have passed since the first lookup, it
 * asks the callback for calibration instead of starting more. The in-flight lookup field is shared
 * with the lookup's callbacks, which clear it so a later fix can start another.
 */
package com.lanteza.meter;

final class ElevationCalibrator {
    private ElevationCallback listener;
    private TimePoint firstLocation;
    private TimePoint lastLocation;
    private ElevationLookup elevationLookup;

    /**
     * Detaches the listener before cancelling and drops the reference, so a later onLocation can
     * start a new lookup.
     */
    void cancelLookup() {
        if (elevationLookup != null) {
            elevationLookup.setListener(null);
            elevationLookup.cancel();
            elevationLookup = null;
        }
    }

    void onLocation(TrackPoint location) {
        if (elevationLookup != null) {
            return;
        }
        if (!AppUtils.isAccurateLocation(location)) {
            return;
        }
        if (!AppUtils.hasRecentFix(location)) {
            return;
        }
        final double altitude = location.getAltitude();
        // A zero altitude is treated as no reading and skipped.
        if (altitude == 0d) {
            return;
        }
        if (!FeatureGate.isAvailable(Feature.ElevationLookup)) {
            return;
        }
        TimePoint now = TimePoint.now();
        if (firstLocation != null) {
            // The negated secondsSince result serves as seconds elapsed since the first lookup.
            // From 20 on, every qualifying fix calls onCalibrationNeeded and no lookup starts.
            double elapsed = -firstLocation.secondsSince(now);
            if (elapsed >= 20d) {
                if (elevationLookup == null) {
                    if (listener != null) {
                        listener.onCalibrationNeeded(this);
                    }
                }
                return;
            }
        }
        if (lastLocation != null) {
            double position = -lastLocation.secondsSince(now);
            final double minimumWaitSeconds = 10d;
            if (position < minimumWaitSeconds) {
                return;
            }
        }
        if (firstLocation == null) {
            firstLocation = now;
        }
        lastLocation = now;
        elevationLookup = new ElevationLookup();
        elevationLookup.setListener(new ElevationLookup.Listener() {
            @Override
            void onError(ElevationLookup sender, Exception e) {
                AppLog.logFormatted("Calibration elevationLookupFailed",
                        "%s", e.toString());
                elevationLookup = null;
            }

            @Override
            void onElevation(ElevationLookup sender, double elevationResult) {
                if (listener != null) {
                    // The delta is the looked-up elevation minus the GPS altitude captured when
                    // the lookup began: a lookup result of 120 against a GPS value of 100 gives
                    // 20.
                    double delta = elevationResult - altitude;
                    listener.onElevationDelta(ElevationCalibrator.this, delta);
                    double elapsed = -firstLocation.secondsFromNow();
                    if (elapsed >= 20d) {
                        listener.onCalibrationNeeded(ElevationCalibrator.this);
                    }
                }
                elevationLookup = null;
            }
        });
        elevationLookup.lookup(location.getLatitude(), location.getLongitude());
    }

    void setListener(ElevationCallback value) {
        this.listener = value;
    }

    static abstract class ElevationCallback {
        abstract void onElevationDelta(ElevationCalibrator sender, double elevationDelta);
        abstract void onCalibrationNeeded(ElevationCalibrator sender);
    }
}
