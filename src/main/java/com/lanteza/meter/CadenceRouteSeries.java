/*
 * Turns a run's RevolutionStats samples into chart points of endX against pace. The constructor
 * runs the calorie estimate on the source, when there is one, before any point is read. create
 * returns null rather than a series whose size2 is zero.
 */
package com.lanteza.meter;

final class CadenceRouteSeries extends MeasureSeries {

    private CadenceRouteSeries(int index) {
        super(index);
        RevolutionStats data = getSource();
        if (data != null) {
            data.estimateCalories();
        }
    }

    static CadenceRouteSeries create(int index) {
        CadenceRouteSeries series = new CadenceRouteSeries(index);
        int count = series.size2();
        // null when the series has no data
        return count == 0 ? null : series;
    }

    @Override
    boolean hasDataAtIndex(int index) {
        RevolutionStats data = getSource();
        // True exactly when the sample's pace holds the no-value marker, which is the opposite of
        // isValidAtIndex.
        return AppUtils.isNoValue(data.getSamples()[index].pace);
    }

    @Override
    Frame bounds() {
        // Reads the first and last samples, so at least one sample must exist. For example, endX
        // 120 to 4120 gives an x origin of 120 and a width of 4000, and y spans the minimum to the
        // maximum calorie rate.
        RevolutionStats stats = getSource();
        return Frame.fromDoubles(
                stats.getSamples()[0].endX,
                stats.getMinCalorieRate(),
                stats.getSamples()[stats.getSampleCount() - 1].endX - stats.getSamples()[0].endX,
                stats.getMaxCalorieRate() - stats.getMinCalorieRate()
        );
    }

    @Override
    FloatVector2 pointAtIndex(int index) {
        SampleRecord sample = getSource().getSamples()[index];
        return FloatVector2.of(sample.endX, sample.pace);
    }

    @Override
    boolean isValidAtIndex(int index) {
        return !AppUtils.isNoValue(getSource().getSamples()[index].pace);
    }
}
