/*
 * Adapts a run's RevolutionStats samples into a chart series: each point is a sample's endX and
 * endY, and bounds span the first to last sample on x and the calorie base up to total calories on
 * y.
 */
package com.lanteza.meter;

final class AltitudeGraphData extends MeasureSeries {

    private AltitudeGraphData(int runId) {
        super(runId);
        // estimateCalories runs once here, before bounds can read the calorie base and total
        // calories.
        RevolutionStats source = getSource();
        if (source != null) {
            source.estimateCalories();
        }
    }

    static AltitudeGraphData createIfNotEmpty(int runId) {
        AltitudeGraphData data = new AltitudeGraphData(runId);
        // Returns null instead of an empty series; bounds reads samples[0], so it needs at least
        // one sample.
        return data.size2() == 0 ? null : data;
    }

    @Override
    Frame bounds() {
        RevolutionStats source = getSource();
        return Frame.fromDoubles(
                source.getSamples()[0].endX,
                source.getCalorieBase(),
                source.getSamples()[source.getSampleCount() - 1].endX - source.getSamples()[0].endX,
                source.getTotalCalories() - source.getCalorieBase());
    }

    @Override
    FloatVector2 pointAtIndex(int index) {
        SampleRecord sample = getSource().getSamples()[index];
        return FloatVector2.of(sample.endX, sample.endY);
    }

    @Override
    boolean isValidAtIndex(int index) {
        return AppUtils.isFiniteValue(getSource().getSamples()[index].endY);
    }

    @Override
    boolean hasDataAtIndex(int index) {
        // The exact complement of isValidAtIndex: true when endY is not finite.
        return !AppUtils.isFiniteValue(getSource().getSamples()[index].endY);
    }
}
