/*
 * Chart series over step-run altitude samples plotting cumulative climb on x against distance on
 * y, with frame y from the source's distance extremes; the factory returns null for an empty
 * series.
 */
package com.lanteza.meter;

final class NegativeSlopeSeries extends ChartSeriesBase {

    private NegativeSlopeSeries(int runId) {
        super(runId);
    }

    static NegativeSlopeSeries create(int runId) {
        NegativeSlopeSeries series = new NegativeSlopeSeries(runId);
        return series.size2() == 0 ? null : series;
    }

    @Override
    boolean hasDataAtIndex(int index) {
        StepRunData source = getSource();
        AltitudeSample sample = source.getSamples()[index];
        // True only for negative distances, the samples isValidAtIndex rejects.
        return sample.distance < 0.0;
    }

    @Override
    Frame bounds() {
        StepRunData source = getSource();
        AltitudeSample[] points = source.getSamples();
        // The last point is taken at getCount5() - 1, so the count must be at least one and within
        // the array.
        return Frame.fromDoubles(
                points[0].cumulativeClimb, source.getMinDistance(),
                points[source.getCount5() - 1].cumulativeClimb - points[0].cumulativeClimb, source.getMaxDistance() - source.getMinDistance() );
    }

    @Override
    FloatVector2 pointAtIndex(int index) {
        StepRunData source = getSource();
        AltitudeSample sample = source.getSamples()[index];
        // Negative distances plot at 0, e.g. -1.2 at climb 300 becomes (300, 0).
        return FloatVector2.fromDoubles(sample.cumulativeClimb, sample.distance < 0.0 ? 0.0 : sample.distance);
    }

    @Override
    boolean isValidAtIndex(int index) {
        StepRunData source = getSource();
        AltitudeSample sample = source.getSamples()[index];
        return sample.distance >= 0.0;
    }
}
