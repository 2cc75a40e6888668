/*
 * Chart series plotting time against the altitude field of each sample from the base class's
 * StepRunData source. Building it runs computeCalories on the source, and create returns null when
 * size2 reports no points.
 */
package com.lanteza.meter;

final class HeartRateZoneSeries extends ChartSeriesBase {
    private HeartRateZoneSeries(int runId) {
        super(runId);
        StepRunData source = getSource();
        if (source != null) {
            source.computeCalories();
        }
    }

    static HeartRateZoneSeries create(int runId) {
        HeartRateZoneSeries series = new HeartRateZoneSeries(runId);
        return series.size2() == 0 ? null : series;
    }

    /**
     * True exactly where isValidAtIndex is false.
     */
    @Override
    boolean hasDataAtIndex(int index) {
        return !AppUtils.isValidValue(getSource().getSamples()[index].altitude);
    }

    /**
     * Spans x from the first sample's time to the time of sample getCount5()-1, and y from
     * getMinRate to getMaxRate.
     */
    @Override
    Frame bounds() {
        StepRunData source = getSource();
        return Frame.fromDoubles(source.getSamples()[0].time, source.getMinRate(),
                source.getSamples()[source.getCount5() - 1].time - source.getSamples()[0].time,
                source.getMaxRate() - source.getMinRate());
    }

    @Override
    FloatVector2 pointAtIndex(int index) {
        AltitudeSample sample = getSource().getSamples()[index];
        return FloatVector2.of(sample.time, sample.altitude);
    }

    @Override
    boolean isValidAtIndex(int index) {
        return AppUtils.isValidValue(getSource().getSamples()[index].altitude);
    }
}
