/*
 * Turns a run's StepRunData samples into chart points of adjusted altitude against climb speed.
 * The constructor computes calories on the source, when there is one, before anything is read.
 * create returns null rather than a series whose size2 is zero.
 */
package com.lanteza.meter;

final class ElevationRouteSeries extends ChartSeriesBase {

    private ElevationRouteSeries(final int runId) {
        super(runId);
        StepRunData runData = getSource();
        if (runData != null) {
            runData.computeCalories();
        }
    }

    static ElevationRouteSeries create(int runId) {
        ElevationRouteSeries series = new ElevationRouteSeries(runId);
        int count = series.size2();
        // null when the series has no data
        return count == 0 ? null : series;
    }

    @Override
    boolean hasDataAtIndex(final int index) {
        return AppUtils.isNoValue(getSource().getSamples()[index].climbSpeed);
    }

    @Override
    Frame bounds() {
        // The x box runs from the first to the last of getCount5 samples by adjusted altitude, so
        // 10 to 85 gives an origin of 10 and a width of 75. The y box runs from the start rate up
        // to the total calories, so at least one sample must exist.
        StepRunData runData = getSource();
        return Frame.fromDoubles(
                runData.getSamples()[0].adjustedAltitude,
                runData.getStartRate(),
                runData.getSamples()[runData.getCount5() - 1].adjustedAltitude - runData.getSamples()[0].adjustedAltitude,
                runData.getTotalCalories() - runData.getStartRate()
        );
    }

    @Override
    FloatVector2 pointAtIndex(final int index) {
        AltitudeSample sample = getSource().getSamples()[index];
        return FloatVector2.of(sample.adjustedAltitude, sample.climbSpeed);
    }

    @Override
    boolean isValidAtIndex(final int index) {
        return !AppUtils.isNoValue(getSource().getSamples()[index].climbSpeed);
    }
}
