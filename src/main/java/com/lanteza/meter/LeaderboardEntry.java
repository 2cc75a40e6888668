/*
 * Builds a snapshot of one run's stats, taken either at a point inside the run or at its end. of
 * returns null when the run's data list or series is missing. compareByOrder ranks entries by the
 * app-wide split mode.
 */
package com.lanteza.meter;

import com.google.android.gms.maps.model.LatLng;

final class LeaderboardEntry {
    private double distance;
    private double time;
    private int activityId;
    private double pace;
    private double speed;
    private TrackPoint location;
    private double elevation;
    private double elapsedTime;

    private boolean load(int activityId_, double count, double distance_) {
        ValueSource points = RunStore.dataList(activityId_);
        RunDataSeries data = RunDataSeries.create(activityId_);

        // Missing data makes load return false, which in turn makes of return null.
        if (points == null || data == null)
            return false;

        MetricsSeries altitude = MetricsSeries.createNonEmpty(activityId_);

        activityId = activityId_;

        elapsedTime = 0;
        time = 0;
        distance = 0;
        speed = 0;
        pace = 0;
        location = null;
        elevation = -11000; // marker for no elevation

        // A non-negative count or distance selects the in-run path, for example count 120 with
        // distance -1. When both are negative, totals are read from the stored run instead.
        boolean atRun = (count >= 0) || (distance_ >= 0);

        if (atRun) {
            // time comes from distance_, while distance comes from count. The steps below use this
            // derived distance, so it must be set first.
            time = points.countAtDistance(distance_);
            distance = points.distanceOffsetAtCount(count);
            elapsedTime = points.timeOffsetAtDistance(distance);

            Double speedVal = points.averageSpeedAtDistance(distance);
            if (speedVal != null)
                speed = speedVal;

            // Pace is the average speed converted by speedToPace; a null result leaves pace at 0.
            Double paceVal = points.averageSpeedAtDistanceOrZero(distance);
            if (paceVal != null)
                pace = AppUtils.speedToPace(paceVal);

            LatLng ptCoord = data.latLngAtCount(count);
            // A missing coordinate becomes latitude 0 and longitude 0.
            double lat = ptCoord != null ? ptCoord.latitude : 0;
            double lng = ptCoord != null ? ptCoord.longitude : 0;
            location = new TrackPoint(lat, lng);

            if (altitude != null)
                elevation = altitude.altitudeAtCount(count);
        } else {
            RunStore run = RunStore.loadRun(activityId_, OptionSet.ofAll(RunField.RunTime, RunField.StoppedTime, RunField.Distance, RunField.AverageSpeed, RunField.AveragePace, RunField.BitsEnd));

            // If the run cannot be loaded, time, distance, speed and pace stay 0, but location and
            // elevation are still filled from the series.
            if (run != null) {
                elapsedTime = run.getRunTime() + run.getStoppedTime();
                time = run.getRunTime();
                distance = run.getDistance();
                speed = run.getAverageSpeed();
                pace = run.getAveragePace();
            }
            // Uses the last point, so the series must hold at least one. startValue is passed as
            // latitude and endValue as longitude.
            int index = data.getData().getPointCount() - 1;
            location = new TrackPoint(data.getData().getPoints()[index].startValue, data.getData().getPoints()[index].endValue);
            if (altitude != null) {
                int elevIndex = altitude.getMetrics().getPointCount() - 1;
                elevation = altitude.getMetrics().getPoints()[elevIndex].altitude;
            }
        }
        return true;
    }

    static LeaderboardEntry of(int activityId, double count, double distance) {
        LeaderboardEntry entry = new LeaderboardEntry();
        if (!entry.load(activityId, count, distance))
            return null;
        return entry;
    }

    double getPace() {
        return pace;
    }

    double getSpeed() {
        return speed;
    }

    /**
     * LeastTime ranks smaller times first, GreatestTime ranks larger times first, and any other
     * mode ranks larger distances first; for example, under LeastTime 280 sorts before 300.
     */
    int compareByOrder(LeaderboardEntry e) {
        if (AppUtils.splitMode == RunModel.SplitMode.LeastTime)
            return Double.compare(time, e.time);
        else if (AppUtils.splitMode == RunModel.SplitMode.GreatestTime)
            return Double.compare(e.time, time);
        else
            return Double.compare(e.distance, distance);
    }

    double getDistance() {
        return distance;
    }

    TrackPoint getLocation() {
        return location;
    }

    int getActivityId() {
        return activityId;
    }

    double getTime() {
        return time;
    }

    /**
     * -11000 when the run has no altitude series.
     */
    double getElevation() {
        return elevation;
    }
}
