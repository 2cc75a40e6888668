/*
 * Charts each sample's height value, converted by AppUtils.convertSlope, against endX. A negative
 * value is drawn at zero and flagged through hasDataAtIndex instead of isValidAtIndex, and create
 * returns null when the series is empty.
 */
package com.lanteza.meter;

final class SlopeDataSet extends MeasureSeries {

    private SlopeDataSet(int runId) {
        super(runId);
    }

    static SlopeDataSet create(int runId) {
        final SlopeDataSet series = new SlopeDataSet(runId);
        if (series.size2() == 0) {
            return null;
        }
        return series;
    }

    @Override
    Frame bounds() {
        RevolutionStats data = getSource();
        // The arguments are the first endX, the minimum adjusted speed metric, the endX span from
        // first to last sample and the metric span.
        return Frame.fromDoubles(
            data.getSamples()[0].endX,
            data.getMinAdjustedSpeedMetric(),
            data.getSamples()[data.getSampleCount() - 1].endX - data.getSamples()[0].endX,
            data.getMaxAdjustedSpeedMetric() - data.getMinAdjustedSpeedMetric()
        );
    }

    @Override
    FloatVector2 pointAtIndex(int index) {
        SampleRecord sample = getSource().getSamples()[index];
        double gradient = sample.height;
        double value;
        // Zero still goes through convertSlope, and only negatives become 0.0; for example, -2
        // plots at 0 and is invalid.
        if (gradient >= 0.0) {
            value = AppUtils.convertSlope(gradient);
        } else {
            value = 0.0;
        }
        return FloatVector2.fromDoubles(sample.endX, value);
    }

    @Override
    boolean isValidAtIndex(int index) {
        // Uses the same sign test as pointAtIndex, so a drawn zero from a negative input always
        // counts as invalid.
        double slope = getSource().getSamples()[index].height;
        return slope >= 0.0;
    }

    @Override
    boolean hasDataAtIndex(int index) {
        double slope = getSource().getSamples()[index].height;
        return slope < 0.0;
    }
}
