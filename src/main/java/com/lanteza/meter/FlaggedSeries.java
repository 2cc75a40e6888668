/*
 * Adapts a run's HeartRateDataSet samples into chart points, with each sample's altitude as x and
 * its lapIndex as y. It supplies the plotting frame and the per-index validity that the
 * EnergySeries base asks for.
 */
package com.lanteza.meter;

final class FlaggedSeries extends EnergySeries {
    static FlaggedSeries create(int runId) {
        FlaggedSeries newSeries = new FlaggedSeries(runId);
        // When size2 reports zero points, create returns null instead of an empty series, so
        // callers must check for null.
        return newSeries.size2() == 0 ? null : newSeries;
    }

    @Override
    Frame bounds() {
        HeartRateDataSet series = getSeries();

        // Sample 0 and the last sample are both indexed, so at least one sample must exist. Width
        // is the last altitude minus the first and height is the max rate minus the min rate;
        // altitudes 10 to 250 with rates 60 to 180 give a 240 by 120 frame.
        return Frame.of(series.getSamples()[0].altitude,
                series.getMinRate(),
                (series.getSamples()[series.getSampleCount() - 1].altitude) - (series.getSamples()[0].altitude),
                (series.getMaxRate()) - (series.getMinRate()));
    }

    @Override
    boolean isValidAtIndex(int i) {
        return AppUtils.isValidValue(getSeries().getSamples()[i].lapIndex);
    }

    @Override
    boolean hasDataAtIndex(int i) {
        // This is always the exact negation of isValidAtIndex.
        return !AppUtils.isValidValue(getSeries().getSamples()[i].lapIndex);
    }

    @Override
    FloatVector2 pointAtIndex(int n) {
        RunSample ts = getSeries().getSamples()[n];

        return FloatVector2.of(ts.altitude, ts.lapIndex);
    }

    private FlaggedSeries(int runId) {
        super(runId);
    }
}
