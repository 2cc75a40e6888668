/*
 * Turns a run's RevolutionStats samples into chart points, with startY as x and pace as y;
 * isValidPace decides which points count.
 */
package com.lanteza.meter;

final class UsableSeries extends MeasureSeries {
    static UsableSeries create(int runId) {
        UsableSeries newSeries = new UsableSeries(runId);
        // A series with no points yields null instead of an empty object.
        return newSeries.size2() == 0 ? null : newSeries;
    }

    @Override
    Frame bounds() {
        RevolutionStats runData = getSource();

        // At least one sample must exist. Width runs from the first to the last startY, and height
        // is the max calorie rate minus the min.
        return Frame.fromDoubles(runData.getSamples()[0].startY,
                runData.getMinCalorieRate(),
                (runData.getSamples()[runData.getSampleCount() - 1].startY) - (runData.getSamples()[0].startY),
                (runData.getMaxCalorieRate()) - (runData.getMinCalorieRate()));
    }

    @Override
    boolean isValidAtIndex(int i) {
        return AppUtils.isValidPace(getSource().getSamples()[i].pace);
    }

    @Override
    boolean hasDataAtIndex(int i) {
        return !AppUtils.isValidPace(getSource().getSamples()[i].pace);
    }

    @Override
    FloatVector2 pointAtIndex(int n) {
        SampleRecord ss = getSource().getSamples()[n];

        return FloatVector2.of(ss.startY, ss.pace);
    }

    private UsableSeries(int runId) {
        super(runId);
        // Calorie estimation runs once, at construction, before create checks size2; a null source
        // skips it.
        RevolutionStats src = getSource();
        if (src != null) {
            src.estimateCalories();
        }
    }
}
