/*
 * Charts a run's samples as startX against endY, after first asking the source to estimate
 * calories.
 */
package com.lanteza.meter;

final class LapSeries extends MeasureSeries {

    static LapSeries create(final int runID) {
        final LapSeries sliderSeries = new LapSeries(runID);
        return (sliderSeries.size2() == 0) ? null : sliderSeries;
    }

    @Override
    boolean hasDataAtIndex(final int index) {
        // hasDataAtIndex and isValidAtIndex are exact opposites here, so a flagged endY is not
        // valid and breaks the line.
        return AppUtils.isNoValue(getSource().getSamples()[index].endY);
    }

    /**
     * Origin is the first sample's startX and the calorie base; width runs to the last sample's
     * startX, and height runs from the base to the total calories, e.g. base 20 and total 320 give
     * 300. At least one sample must exist.
     */
    @Override
    Frame bounds() {
        final RevolutionStats data = getSource();
        return Frame.fromDoubles(data.getSamples()[0].startX, data.getCalorieBase(),
                data.getSamples()[data.getSampleCount() - 1].startX -
                        data.getSamples()[0].startX, data.getTotalCalories() - data.getCalorieBase());
    }

    @Override
    FloatVector2 pointAtIndex(final int index) {
        final SampleRecord pt = getSource().getSamples()[index];
        return FloatVector2.of(pt.startX, pt.endY);
    }

    @Override
    boolean isValidAtIndex(final int index) {
        return !AppUtils.isNoValue(getSource().getSamples()[index].endY);
    }

    private LapSeries(final int runID) {
        super(runID);
        final RevolutionStats data = getSource();
        // No estimate runs when the source is null; otherwise calories are estimated before any
        // bounds() call reads the calorie base and total.
        if (data != null) {
            data.estimateCalories();
        }
    }

}
