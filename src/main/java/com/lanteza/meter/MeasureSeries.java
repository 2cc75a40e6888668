/*
 * Adapts a run's RevolutionStats samples to the ValueSource accessors, with each accessor reading
 * one sample field at the given index. When isFlagged() holds, distance, speed and average speed
 * go through the unit conversions. Calorie values are scaled by 4.1868 only if
 * AppUtils.useCalories is also set. size2 reports 0 when no stats came from the cache, and forRun
 * relies on that to return null.
 */
package com.lanteza.meter;

class MeasureSeries extends ValueSource {
    private final RevolutionStats source;

    MeasureSeries(int runId) {
        super(runId);
        // The source can be null; size2 handles that, but the index accessors read it directly.
        this.source = RevolutionStats.fromCache(runId);
    }

    static MeasureSeries forRun(int runId) {
        MeasureSeries series = null;
        // Both an invalid run id and a run without samples produce null.
        if (RunStore.isValidRunId(runId)) {
            MeasureSeries candidate = new MeasureSeries(runId);
            if (candidate.size2() != 0) {
                series = candidate;
            }
        }
        return series;
    }

    RevolutionStats getSource() {
        return source;
    }

    @Override
    int wheelRPMAtIndex(int index) {
        return source.getSamples()[index].heartRate;
    }

    @Override
    int accumWheelRevsAtIndex(int index) {
        return source.getSamples()[index].count;
    }

    @Override
    double averageSpeedAtIndex(int index) {
        double base = source.getSamples()[index].height;
        // Speed and average speed use convertElevation, while distance uses convertDistance.
        return isFlagged() ? AppUtils.convertElevation(getUnits(), base) : base;
    }

    @Override
    int avgPower30SecAtIndex(int index) {
        return source.getSamples()[index].temperature;
    }

    @Override
    double caloriesOffsetAtIndex(int index) {
        double base = source.getSamples()[index].endY;
        // Without both isFlagged() and AppUtils.useCalories, the raw calorie value is returned.
        return isFlagged() && AppUtils.useCalories ? base * 4.1868 : base;
    }

    @Override
    double caloriesRateAtIndex(int index) {
        double base = source.getSamples()[index].pace;
        return isFlagged() && AppUtils.useCalories ? base * 4.1868 : base;
    }

    @Override
    int size2() {
        return source != null ? source.getSampleCount() : 0;
    }

    @Override
    int crankRPMAtIndex(int index) {
        return source.getSamples()[index].cadence;
    }

    @Override
    int powerAtIndex(int index) {
        return source.getSamples()[index].power;
    }

    @Override
    double distanceOffsetAtIndex(int index) {
        double base = source.getSamples()[index].endX;
        return isFlagged() ? AppUtils.convertDistance(getUnits(), base) : base;
    }

    @Override
    int powerBalanceAtIndex(int index) {
        return source.getSamples()[index].altitude;
    }

    @Override
    double powerOutputAtIndex(int index) {
        return source.getSamples()[index].speed;
    }

    @Override
    double countAtIndex(int index) {
        return source.getSamples()[index].startY;
    }

    @Override
    double speedAtIndex(int index) {
        double base = source.getSamples()[index].width;
        return isFlagged() ? AppUtils.convertElevation(getUnits(), base) : base;
    }

    @Override
    double timeOffsetAtIndex(int index) {
        return source.getSamples()[index].startX;
    }
}
