/*
 * Exposes a StepRunData's altitude samples as a chart series, with adjustedAltitude on x and the
 * metric-converted distance on y; forRun returns null when the series has no samples.
 */
package com.lanteza.meter;

final class AltitudeSeries2 extends ChartSeriesBase {
    private AltitudeSeries2(int runId) {
        super(runId);
    }

    static AltitudeSeries2 forRun(int runId) {
        AltitudeSeries2 series = new AltitudeSeries2(runId);
        return series.size2() == 0 ? null : series;
    }

    @Override
    boolean hasDataAtIndex(int index) {
        AltitudeSample sample = getSource().getSamples()[index];
        // True for samples with a negative distance, so it is always the opposite of
        // isValidAtIndex.
        return sample.distance < 0.0;
    }

    @Override
    Frame bounds() {
        StepRunData source = getSource();
        // The origin is the first sample's adjustedAltitude and the minimum scaled distance; the
        // width runs to sample getCount5() - 1 and the height spans the scaled distance range.
        return Frame.fromDoubles(
                source.getSamples()[0].adjustedAltitude,
                source.getMinDistanceScaled(),
                source.getSamples()[source.getCount5() - 1].adjustedAltitude
                        - source.getSamples()[0].adjustedAltitude,
                source.getMaxDistanceScaled() - source.getMinDistanceScaled());
    }

    @Override
    FloatVector2 pointAtIndex(int index) {
        AltitudeSample sample = getSource().getSamples()[index];
        // Negative distances plot at 0 instead of being converted.
        double elevationMeters = sample.distance >= 0.0 ? AppUtils.toMetric(sample.distance) : 0.0;
        return FloatVector2.fromDoubles(sample.adjustedAltitude, elevationMeters);
    }

    @Override
    boolean isValidAtIndex(int index) {
        AltitudeSample sample = getSource().getSamples()[index];
        return sample.distance >= 0.0;
    }
}
