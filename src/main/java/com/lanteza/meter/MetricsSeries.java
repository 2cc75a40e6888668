/*
 * Serves a run's altitude metrics point by point through the value-source accessors, one per
 * quantity. The RunAltitude is looked up once by run id in the constructor; when none is found
 * size2() reports zero and createNonEmpty returns null, and every per-index accessor dereferences
 * it directly, so they work only on a non-empty instance with an index below the point count. When
 * isFlagged() is true, length-like values are converted to the series units: distance through
 * convertDistance, altitude, ascent and descent through convertElevation, and climb speed through
 * convertClimbSpeed; time, count and grade are returned unconverted.
 */
package com.lanteza.meter;

class MetricsSeries extends ValueSource {
    private final RunAltitude metrics;

    MetricsSeries(int runKey) {
        super(runKey);
        this.metrics = RunAltitude.findByRunId(runKey);
    }

    static MetricsSeries createNonEmpty(int runKey) {
        MetricsSeries data = new MetricsSeries(runKey);
        return (data.size2() == 0) ? null : data;
    }

    RunAltitude getMetrics() {
        return metrics;
    }

    @Override
    double timeOffsetAtIndex(int index) {
        return metrics.getPoints()[index].time;
    }

    @Override
    double countAtIndex(int index) {
        return metrics.getPoints()[index].adjustedAltitude;
    }

    @Override
    double distanceOffsetAtIndex(int index) {
        double distance = metrics.getPoints()[index].cumulativeClimb;
        if (isFlagged()) {
            distance = AppUtils.convertDistance(getUnits(), distance);
        }
        return distance;
    }

    @Override
    double altitudeAtIndex(int index) {
        double altitude = metrics.getPoints()[index].altitude;
        if (isFlagged()) {
            altitude = AppUtils.convertElevation(getUnits(), altitude);
        }
        return altitude;
    }

    @Override
    double climbSpeedAtIndex(int index) {
        double climbSpeed = metrics.getPoints()[index].climbSpeed;
        if (isFlagged()) {
            climbSpeed = AppUtils.convertClimbSpeed(getUnits(), climbSpeed);
        }
        return climbSpeed;
    }

    @Override
    double ascentOffsetAtIndex(int index) {
        double ascentOffset = metrics.getPoints()[index].distance;
        if (isFlagged()) {
            ascentOffset = AppUtils.convertElevation(getUnits(), ascentOffset);
        }
        return ascentOffset;
    }

    @Override
    double descentOffsetAtIndex(int index) {
        double descentOffset = metrics.getPoints()[index].descent;
        if (isFlagged()) {
            descentOffset = AppUtils.convertElevation(getUnits(), descentOffset);
        }
        return descentOffset;
    }

    @Override
    double gradeAtIndex(int index) {
        return metrics.getPoints()[index].grade;
    }

    @Override
    int size2() {
        return (metrics != null) ? metrics.getPointCount() : 0;
    }
}
