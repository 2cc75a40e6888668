/*
 * Chart series plotting each sample record's startX against its width, with frame y from the
 * source's speed extremes; the factory returns null when there are no points.
 */
package com.lanteza.meter;

final class NegativeGradeSeries extends MeasureSeries {

    private NegativeGradeSeries(int runId) {
        super(runId);
    }

    static NegativeGradeSeries create(int runId) {
        NegativeGradeSeries series = new NegativeGradeSeries(runId);
        return series.size2() == 0 ? null : series;
    }

    @Override
    boolean hasDataAtIndex(int index) {
        RevolutionStats source = getSource();
        SampleRecord sample = source.getSamples()[index];
        // True exactly for negative widths, which isValidAtIndex rejects.
        return sample.width < 0;
    }

    @Override
    Frame bounds() {
        RevolutionStats source = getSource();
        return Frame.fromDoubles(
                source.getSamples()[0].startX, source.getMinSpeed(),
                source.getSamples()[source.getSampleCount() - 1].startX - source.getSamples()[0].startX, source.getMaxSpeed() - source.getMinSpeed() );
    }

    @Override
    FloatVector2 pointAtIndex(int index) {
        RevolutionStats source = getSource();
        SampleRecord sample = source.getSamples()[index];
        // Negative widths are drawn at 0 rather than below the axis, e.g. width -2.5 at startX 40
        // plots as (40, 0).
        return FloatVector2.fromDoubles(sample.startX, sample.width < 0.0 ? 0.0 : sample.width);
    }

    @Override
    boolean isValidAtIndex(int index) {
        RevolutionStats source = getSource();
        SampleRecord sample = source.getSamples()[index];
        return sample.width >= 0.0;
    }
}
