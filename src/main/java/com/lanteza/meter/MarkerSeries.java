/*
 * Chart series over a run's revolution sample records: x is each sample's startY and y is its
 * endY. The constructor asks a non-null source to estimate calories before any point is read.
 * fromIndex returns null for an empty series.
 */
package com.lanteza.meter;

final class MarkerSeries extends MeasureSeries {
    private MarkerSeries(int runId) {
        super(runId);
        RevolutionStats source = getSource();
        if (source != null) {
            source.estimateCalories();
        }
    }

    static MarkerSeries fromIndex(int runId) {
        MarkerSeries markerSeries = new MarkerSeries(runId);
        return markerSeries.size2() == 0 ? null : markerSeries;
    }

    @Override
    boolean hasDataAtIndex(int i) {
        // The exact inverse of isValidAtIndex: a sample counts as having no data when its endY
        // fails isValidValue.
        return !AppUtils.isValidValue(getSource().getSamples()[i].endY);
    }

    @Override
    Frame bounds() {
        RevolutionStats source = getSource();
        // x spans the first to the last sample's startY, and y spans from the calorie base to the
        // total calories. It reads the first and last samples, so it needs at least one.
        return Frame.fromDoubles(source.getSamples()[0].startY, source.getCalorieBase(), source.getSamples()[source.getSampleCount() - 1].startY - source.getSamples()[0].startY, source.getTotalCalories() - source.getCalorieBase());
    }

    @Override
    FloatVector2 pointAtIndex(int i) {
        SampleRecord sampleRecord = getSource().getSamples()[i];
        return FloatVector2.of(sampleRecord.startY, sampleRecord.endY);
    }

    @Override
    boolean isValidAtIndex(int i) {
        return AppUtils.isValidValue(getSource().getSamples()[i].endY);
    }
}
