/*
 * Detects automatic stops and restarts during an active run from incoming track points and records
 * each transition in the stopDetection table. Points are kept newest first in a window spanning
 * the activity type's stop window. Once the window is full, the latitude and longitude extents of
 * its points are turned into distances, and a stop is declared when both fall within the type's
 * stop distance. start must run before apply, because it creates the point list, loads the
 * activity and seeds the sequence counter.
 */
package com.lanteza.meter;

import java.util.ArrayList;

final class StopDetector
    extends AbstractSlot
{
    
    private boolean stopped;
    private double stoppedDuration;
    private TimePoint lastStateChange;
    private ArrayList<TrackPoint> candidates;
    private Activity2 activity;
    /**
     * minX and maxX hold latitudes, and minY and maxY hold longitudes, of the current window.
     */
    private double minX, maxX;
    private double minY, maxY;
    /**
     * These convert one degree of latitude or longitude into distance; zero means the scale has
     * not been measured yet.
     */
    private double xScale, yScale;
    private boolean needsXScale;
    private boolean needsYScale;
    private TimePoint lastCheck;
    private TrackPoint lastPoint;
    private int stopCount;
    /**
     * Reloads the run's activity when the selected activity changes, so the stop window and stop
     * distance follow the new type.
     */
    private final ValueSink activityListener = new ValueSink() {
        @Override
        public void put(String type, Object value) {
            if (type.equals("ActivitySetSelectedActivityNotification")) {
                refreshActivity();
            }
        }
    };
    
    StopDetector() {
        minX = 0.0;
        maxX = 0.0;
        minY = 0.0;
        maxY = 0.0;
        xScale = 0.0;
        yScale = 0.0;
        needsXScale = true;
        needsYScale = true;
        lastCheck = RunModel.getCurrentTime();
        activity = null;
        lastPoint = null;
        lastStateChange = null;
        candidates = null;
        stopCount = 0;
        stopped = false;
        stoppedDuration = 0.0;
        NotificationCenter.subscribe("ActivitySetSelectedActivityNotification", activityListener);
    }
    
    private boolean updateWindow(TrackPoint loc, TimePoint currentTime) {
        int validCount;
        boolean stationary;
    
        validCount = 0;
        // Only when stopOnNoMovement is off does a point at exactly the newest candidate's
        // coordinates count as stationary. Such a point is dropped, the window is left untouched,
        // and apply returns early.
        stationary = (AppUtils.stopOnNoMovement == false && isStationary(loc, currentTime));
    
        if (stationary == false) {
            if (lastPoint != null) {
                // A later point joins only if LocationCuller does not flag it as an outlier
                // against the last accepted point. The first point needs a GPS accuracy score of
                // at least minGPSStatusForStart.
                if (!LocationCuller.isHorizontalOutlier(lastPoint, loc, activity, false, OutlierMode.None)) {
                    candidates.add(0, loc);
                    lastPoint = loc;
                }
            } else if (GpsStatusTracker.horizontalAccuracyScore(loc.getAccuracy()) >= AppUtils.minGPSStatusForStart) {
                candidates.add(0, loc);
                lastPoint = loc;
            }
    
            // keep the points up to and including the first one older than the window
            boolean valid;
            // Example: with a 30-second window and candidates that are 5, 20, 35 and 50 seconds
            // old, the loop stops at 35 with validCount 3 and the 50-second point is removed, so
            // the oldest kept point covers the whole window.
            for (TrackPoint p : candidates) {
                validCount++;
                valid = currentTime.secondsSince(p.getTimeValue()) < activity.getType().getStopWindow();
                if (!valid) {
                    break;
                }
            }
    
            int excess = candidates.size() - validCount;
            while (excess-- > 0) {
                candidates.remove(candidates.size() - 1);
            }
        }
    
        return (stationary == false);
    }
    
    private boolean isStationary(TrackPoint p0, TimePoint time) {
        boolean stationary = false;
        if (candidates.size() > 0) {
            TrackPoint p1 = candidates.get(0);
            double dLat = p1.getLatitude() - p0.getLatitude();
            if (dLat < 0.0) {
                dLat = -dLat;
            }
            double dLng = p1.getLongitude() - p0.getLongitude();
            if (dLng < 0.0) {
                dLng = -dLng;
            }
            // After taking absolute values, both differences are at most zero only when they are
            // exactly zero, so any movement at all counts as moving.
            stationary = (dLat <= 0.0 && dLng <= 0.0);
        }
        return stationary;
    }
    
    private void recordEvent(EventType type, TimePoint time) {
        SqlStatement insertStopStmt = SqlStatement.getCached("INSERT INTO stopDetection (runID, sequenceID, timeOffset, action) VALUES (?, ?, ?, ?)");
        insertStopStmt.bindInt(getIndex());
        // Sequence ids keep rising from the count loaded in start, and the time offset is in
        // seconds since getFirst. The run's caches are invalidated after each insert.
        insertStopStmt.bindInt(stopCount++);
        insertStopStmt.bindDouble(time.secondsSince(getFirst()));
        insertStopStmt.bindInt(type.getValue());
        insertStopStmt.step();
        insertStopStmt.resetAndDeactivate();
        RunStore.invalidateRunCaches(getIndex());
    }
    
    private boolean shouldStop(TimePoint currentTime) {
        // Activity type Other never stops automatically.
        if (activity.getActivityType() == ActivityType.Other) {
            return false;
        }
        // With stopOnNoMovement on, a window whose points all share one coordinate stops even
        // before any scale has been measured.
        if (AppUtils.stopOnNoMovement && maxX - minX <= 0.0 && maxY - minY <= 0.0) {
            return true;
        }
        if (xScale == 0.0 || yScale == 0.0) {
            return false;
        }
        double displacementX = maxX * xScale - minX * xScale;
        double displacementY = maxY * yScale - minY * yScale;
        // Both axis spans must be within the stop distance, measured in the units that
        // distanceBetween returns.
        return displacementX <= activity.getType().getStopDistance() && displacementY <= activity.getType().getStopDistance();
    }
    
    private void refreshActivity() {
        // An index of -1 means there is no run, so there is no activity to load.
        if (getIndex() == -1) {
            return;
        }
        activity = RunStore.getActivity(getIndex());
    }
    
    // distance per degree along each axis, measured across the middle of the bounding box
    private void updateScales() {
        if (needsXScale) {
            double deltaX = maxX - minX;
            // A zero extent leaves both the scale and its flag unchanged, so the previous scale
            // stays in use until the window has width on that axis.
            if (deltaX != 0.0) {
                double midpointY = minY + (maxY - minY) / 2.0;
                TrackPoint xLeft = new TrackPoint(minX, midpointY);
                TrackPoint xRight = new TrackPoint(maxX, midpointY);
                double distance = AppUtils.distanceBetween(xLeft, xRight);
                xScale = distance / deltaX;
                needsXScale = false;
            }
        }
        if (needsYScale) {
            double deltaY = maxY - minY;
            if (deltaY != 0.0) {
                double midpointX = minX + (maxX - minX) / 2.0;
                TrackPoint yLeft = new TrackPoint(midpointX, minY);
                TrackPoint yRight = new TrackPoint(midpointX, maxY);
                double distance = AppUtils.distanceBetween(yLeft, yRight);
                yScale = distance / deltaY;
                needsYScale = false;
            }
        }
    }
    
    @Override
    void apply(TrackPoint loc, RunState stateMap) {
        // A point is ignored unless the detector is active, the activity is not Other, the run id
        // is valid, the accuracy is positive and the point is not at latitude and longitude both
        // zero.
        if (isActive() && activity.getActivityType() != ActivityType.Other
            && RunStore.isValidRunId(getIndex()) && !(loc.getAccuracy() <= 0.0)
            && (loc.getLatitude() != 0.0 || loc.getLongitude() != 0.0)) {
            boolean first;
            int i;
            double lat, lng;
            TimePoint currentTime = RunModel.getCurrentTime();
            if (!updateWindow(loc, currentTime)) {
                return;
            }
            if (candidates.size() == 0) {
                return;
            }
            // The window is not judged until its oldest kept point is at least one stop window
            // old.
            boolean validPartition = currentTime.secondsSince(candidates.get(candidates.size() - 1).getTimeValue()) >= activity.getType().getStopWindow();
            if (!validPartition) {
                return;
            }
            first = true;
            // The bounding box is rebuilt from scratch on every call. The else-if is enough
            // because after the first point the minimum and maximum start out equal.
            for (TrackPoint p : candidates) {
                lat = p.getLatitude();
                lng = p.getLongitude();
                if (first) {
                    maxX = minX = lat;
                    maxY = minY = lng;
                    first = false;
                } else {
                    if (lat < minX) {
                        minX = lat;
                    } else if (lat > maxX) {
                        maxX = lat;
                    }
                    if (lng < minY) {
                        minY = lng;
                    } else if (lng > maxY) {
                        maxY = lng;
                    }
                }
            }
            // The scales are measured again once 60 seconds have passed since the last check; in
            // between, the old scales are reused.
            if (currentTime.secondsSince(lastCheck) >= 60.0) {
                lastCheck = currentTime;
                needsXScale = true;
                needsYScale = true;
            }
            updateScales();
            // At least three points are needed before a stop can be declared.
            final boolean eligibleStop = candidates.size() < 3 ? false : shouldStop(currentTime);
            if (eligibleStop) {
                if (stopped == false) {
                    TrackPoint last = candidates.get(candidates.size() - 1);
                    // The stop is dated back to the oldest point in the window, but never earlier
                    // than the last transition. Example: with the last change at 100 s and the
                    // oldest point at 130 s, the stop is recorded at 130 s.
                    TimePoint nextStateChange = lastStateChange.laterOf(last.getTimeValue());
                    recordEvent(EventType.AutoStop, nextStateChange);
                    lastStateChange = nextStateChange;
                }
                stopped = true;
            } else {
                if (stopped) {
                    TimePoint nextStateChange = loc.getTimeValue();
                    // The restart is dated at the current point, and the interval since the stop
                    // is added to the stopped total.
                    stoppedDuration += nextStateChange.secondsSince(lastStateChange);
                    recordEvent(EventType.AutoStart, nextStateChange);
                    lastStateChange = nextStateChange;
                }
                stopped = false;
            }
        }
    }
    
    @Override
    void start(int id, TimePoint timeSeconds, TimePoint timeSeconds2, TimePoint timeSeconds3, double distance) {
        super.start(id, timeSeconds, timeSeconds2, timeSeconds3, distance);
        candidates = new ArrayList<>();
        lastStateChange = timeSeconds;
        lastCheck = timeSeconds;
        lastPoint = null;
        stopped = false;
        stoppedDuration = 0.0;
        xScale = 0.0;
        yScale = 0.0;
        needsXScale = true;
        needsYScale = true;
        SqlStatement countStopsStmt = SqlStatement.getCached("SELECT COUNT(*) FROM stopDetection WHERE runID=?");
        countStopsStmt.bindInt(id);
        countStopsStmt.step();
        // Continuing from the existing row count keeps sequence ids unique when rows for this id
        // already exist.
        stopCount = countStopsStmt.getInt();
        countStopsStmt.resetAndDeactivate();
        refreshActivity();
        recordEvent(EventType.Start, timeSeconds);
    }
    
    @Override
    void stop(TimePoint timeSeconds) {
        // An open stopped interval is added to the total, and lastStateChange is cleared.
        if (stopped && lastStateChange != null) {
            stoppedDuration += timeSeconds.secondsSince(lastStateChange);
            lastStateChange = null;
        }
        recordEvent(EventType.Stop, timeSeconds);
        stopped = true;
        super.stop(timeSeconds);
    }
    
    boolean isStopped() {
        return stopped;
    }
    
    double getTotalStoppedTime() {
        // While the detector is stopped and active, the open interval up to the current time is
        // included.
        if (stopped && isActive()) {
            TimePoint currentTime = RunModel.getCurrentTime();
            return stoppedDuration + currentTime.secondsSince(lastStateChange);
        }
        return stoppedDuration;
    }
    
}
