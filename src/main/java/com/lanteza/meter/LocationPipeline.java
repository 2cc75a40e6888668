/*
 * Fans each location fix and sensor sample out to a fixed set of location processors and exposes
 * their results through typed getters. The processor list, the type map and the last accepted
 * location are static, so constructing a new pipeline replaces the state for every instance.
 * Locations reach processors in registration order; a fix whose distance from the last accepted
 * one is negative goes only to processors whose canStop() is true and is not stored. processSample
 * and processEvent both re-feed the session's current location when there is one, before stopping
 * in the event case.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

final class LocationPipeline {

    /**
     * Keys into the type map; each type maps to the one processor registered with it.
     */
    private enum ProcessorType {
        LPStopDetection(0),
        LPSpeedometer(1),
        LPAltimeter(2),
        LPCull(3),
        LPAll(4),
        LPBadGPSTime(5),
        LPGPS(6);

        ProcessorType(int i) {
            this.code = i;
        }

        private static final SparseArray<ProcessorType> byCode = new SparseArray<>();
        private final int code;

        static {
            for (ProcessorType lpTypes : EnumSet.allOf(ProcessorType.class)) {
                if( byCode.get(lpTypes.getCode() ) == null ) {
                    byCode.put(lpTypes.getCode(), lpTypes);
                }
            }
        }

        int getCode() {
            return code;
        }
    }

    private static ArrayList<AbstractSlot> s_lps;
    private static Map<ProcessorType, AbstractSlot> s_lpsByType;
    /**
     * Last location passed to all processors; null until the first fix, and reset to null by the
     * constructor.
     */
    private static TrackPoint s_lastLocation;

    LocationPipeline() {
        s_lps = new ArrayList<>();
        s_lpsByType = new HashMap<>();
        register(new StopDetector(), ProcessorType.LPStopDetection);
        register(new SpeedometerTracker(), ProcessorType.LPSpeedometer);
        register(new ElevationTracker(), ProcessorType.LPAltimeter);
        register(new LocationCuller(), ProcessorType.LPCull);
        register(new LocationBlobStore(), ProcessorType.LPAll);
        register(new ElapsedTimeTracker(), ProcessorType.LPBadGPSTime);
        register(new GpsStatusTracker(), ProcessorType.LPGPS);
        s_lastLocation = null;
    }

    private void _locationManagerDidUpdateToLocation(TrackPoint newLocation) {
        if (newLocation != null) {
            // A fix is compared with the last accepted one only when one exists; the first fix
            // goes to every processor and becomes the last.
            if (s_lastLocation != null) {
                RunState runState = RunModel.getRunState();
                double delta = newLocation.distanceFromPrevious(s_lastLocation);
                if( delta >= 0.0 ) {
                    for (AbstractSlot processor : s_lps) {
                        processor.apply(newLocation, runState);
                    }
                    s_lastLocation = newLocation;
                } else {
                    // Out-of-order location: only processors that opt in see it, and it is not kept as the last one.
                    for (AbstractSlot processor : s_lps) {
                        if( processor.canStop() ) {
                            processor.apply(newLocation, runState);
                        }
                    }
                    // Small negative deltas down to -1 are passed on silently; e.g. -0.5 is not
                    // logged, -3 is.
                    if( delta < -1 ) {
                        AppLog.logFormatted( "LPManager _locationManagerDidUpdateToLocation", "delta=%f", delta );
                    }
                }
            } else {
                RunState runState = RunModel.getRunState();
                for (AbstractSlot processor : s_lps) {
                    processor.apply(newLocation, runState);
                }
                s_lastLocation = newLocation;
            }
        }
    }

    private void register(AbstractSlot lp, ProcessorType type) {
        // Registration order is the order processors are applied, started, stopped and reset in.
        s_lps.add(lp);
        s_lpsByType.put(type, lp);
    }

    double getBadGpsTime() {
        ElapsedTimeTracker lp = (ElapsedTimeTracker) s_lpsByType.get(ProcessorType.LPBadGPSTime);
        // Each getter looks up its processor by type and returns 0 or null when none is registered
        // under it.
        return lp != null ? lp.getElapsed() : 0;
    }

    void reset() {
        for (AbstractSlot processor : s_lps) {
            processor.reset();
        }
    }

    /**
     * The altimeter getters map to differently named tracker values: this one to getClimb, the
     * average to getGrade and the max to getAltitude.
     */
    Double getAltitude() {
        ElevationTracker lp = (ElevationTracker) s_lpsByType.get(ProcessorType.LPAltimeter);
        return lp != null ? lp.getClimb() : null;
    }

    Double getAltitudeAverage() {
        ElevationTracker lp = (ElevationTracker) s_lpsByType.get(ProcessorType.LPAltimeter);
        return lp != null ? lp.getGrade() : null;
    }

    Double getAltitudeMax() {
        ElevationTracker lp = (ElevationTracker) s_lpsByType.get(ProcessorType.LPAltimeter);
        return lp != null ? lp.getAltitude() : null;
    }

    /**
     * Likewise the speed getters return the tracker's long rate average, long rate deviation, rate
     * average and rate deviation, in the order speed, average, max, min.
     */
    Double getSpeed() {
        SpeedometerTracker lp = (SpeedometerTracker) s_lpsByType.get(ProcessorType.LPSpeedometer);
        return lp != null ? lp.getLongRateAverage() : null;
    }

    Double getSpeedAverage() {
        SpeedometerTracker lp = (SpeedometerTracker) s_lpsByType.get(ProcessorType.LPSpeedometer);
        return lp != null ? lp.getLongRateDeviation() : null;
    }

    Double getSpeedMax() {
        SpeedometerTracker lp = (SpeedometerTracker) s_lpsByType.get(ProcessorType.LPSpeedometer);
        return lp != null ? lp.getRateAverage() : null;
    }

    Double getSpeedMin() {
        SpeedometerTracker lp = (SpeedometerTracker) s_lpsByType.get(ProcessorType.LPSpeedometer);
        return lp != null ? lp.getRateDeviation() : null;
    }

    int getSatelliteCount() {
        GpsStatusTracker lp = (GpsStatusTracker) s_lpsByType.get(ProcessorType.LPGPS);
        return lp != null ? lp.computeStatus() : 0;
    }

    void submitLocation(TrackPoint p) {
        _locationManagerDidUpdateToLocation(p);
    }

    void processSample(int sampleType, TimePoint sampleStart, TimePoint sampleEnd, TimePoint fixTime, double accuracy) {
        // Every processor is started with the sample before the current session location, if any,
        // is fed through the update path.
        for( AbstractSlot lp : s_lps ) {
            lp.start( sampleType, sampleStart, sampleEnd, fixTime, accuracy );
        }
        TrackPoint lastLoc = RunModel.getLocationSession();
        if( lastLoc != null ) {
            _locationManagerDidUpdateToLocation(lastLoc);
        }
    }

    boolean isStopped() {
        StopDetector lp = (StopDetector) s_lpsByType.get(ProcessorType.LPStopDetection);
        return lp != null ? lp.isStopped() : false;
    }

    double getStopDuration() {
        StopDetector lp = (StopDetector) s_lpsByType.get(ProcessorType.LPStopDetection);
        return lp != null ? lp.getTotalStoppedTime() : 0;
    }

    void processEvent( TimePoint fixTime ) {
        TrackPoint lastLoc = RunModel.getLocationSession();
        if( lastLoc != null ) {
            // The location is fed first, so the last fix reaches the processors before
            // stop(fixTime).
            _locationManagerDidUpdateToLocation(lastLoc);
        }
        for (AbstractSlot processor : s_lps) {
            processor.stop(fixTime);
        }
    }

}
