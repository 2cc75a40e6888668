/*
 * Charts a run's altitude samples as cumulative climb against climb speed, after first asking the
 * source to compute calories.
 */
package com.lanteza.meter;

final class SplitSeries extends ChartSeriesBase {

    static SplitSeries create(final int runID) {
        final SplitSeries sliderSeries = new SplitSeries(runID);
        return (sliderSeries.size2() == 0) ? null : sliderSeries;
    }

    /**
     * Origin is the first sample's cumulative climb and the start rate; width runs to the last
     * sample, located through getCount5(), and height runs from the start rate to the total
     * calories. At least one sample must exist.
     */
    @Override
    Frame bounds() {
        final StepRunData data = getSource();
        return Frame.fromDoubles(data.getSamples()[0].cumulativeClimb, data.getStartRate(),
                data.getSamples()[data.getCount5() - 1].cumulativeClimb -
                        data.getSamples()[0].cumulativeClimb, data.getTotalCalories() - data.getStartRate());
    }

    @Override
    FloatVector2 pointAtIndex(final int index) {
        final AltitudeSample pt = getSource().getSamples()[index];
        return FloatVector2.of(pt.cumulativeClimb, pt.climbSpeed);
    }

    @Override
    boolean isValidAtIndex(final int index) {
        // This is the inverse of hasDataAtIndex: a flagged climb speed is not valid.
        return !AppUtils.isNoValue(getSource().getSamples()[index].climbSpeed);
    }

    @Override
    boolean hasDataAtIndex(final int index) {
        return AppUtils.isNoValue(getSource().getSamples()[index].climbSpeed);
    }

    private SplitSeries(final int runID) {
        super(runID);
        final StepRunData data = getSource();
        // No computation runs when the source is null; otherwise computeCalories runs before any
        // bounds() call reads getTotalCalories.
        if (data != null) {
            data.computeCalories();
        }
    }

}
