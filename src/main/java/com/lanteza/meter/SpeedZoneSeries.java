/*
 * Chart series over the RevolutionStats source plotting endX against each sample's cadence, with y
 * bounds from getMinCrankRPM to getMaxCrankRPM. create returns null when size2 reports no points.
 */
package com.lanteza.meter;

final class SpeedZoneSeries extends MeasureSeries {
    private SpeedZoneSeries(int runId) {
        super(runId);
    }

    static SpeedZoneSeries create(int runId) {
        SpeedZoneSeries series = new SpeedZoneSeries(runId);
        return series.size2() == 0 ? null : series;
    }

    /**
     * True exactly where cadence fails AppUtils.isValidValue, the complement of isValidAtIndex.
     */
    @Override
    boolean hasDataAtIndex(int index) {
        return !AppUtils.isValidValue(getSource().getSamples()[index].cadence);
    }

    @Override
    Frame bounds() {
        RevolutionStats stats = getSource();
        return Frame.of(stats.getSamples()[0].endX, stats.getMinCrankRPM(),
                stats.getSamples()[stats.getSampleCount() - 1].endX - stats.getSamples()[0].endX,
                stats.getMaxCrankRPM() - stats.getMinCrankRPM());
    }

    @Override
    FloatVector2 pointAtIndex(int index) {
        SampleRecord sample = getSource().getSamples()[index];
        return FloatVector2.of(sample.endX, sample.cadence);
    }

    @Override
    boolean isValidAtIndex(int index) {
        return AppUtils.isValidValue(getSource().getSamples()[index].cadence);
    }
}
