/*
 * Chart series over the RevolutionStats source that plots endX against the width field, converted
 * with AppUtils.toDisplayUnits. A negative width marks a sample as invalid, and create returns
 * null when size2 reports no points.
 */
package com.lanteza.meter;

final class PowerZoneSeries extends MeasureSeries {
    private PowerZoneSeries(int runId) {
        super(runId);
    }

    static PowerZoneSeries create(int runId) {
        PowerZoneSeries series = new PowerZoneSeries(runId);
        return series.size2() == 0 ? null : series;
    }

    /**
     * True exactly where isValidAtIndex is false.
     */
    @Override
    boolean hasDataAtIndex(int index) {
        return getSource().getSamples()[index].width < 0;
    }

    @Override
    Frame bounds() {
        RevolutionStats stats = getSource();
        return Frame.fromDoubles(stats.getSamples()[0].endX, stats.getMinSpeedMetric(),
                stats.getSamples()[stats.getSampleCount() - 1].endX - stats.getSamples()[0].endX,
                stats.getMaxSpeedMetric() - stats.getMinSpeedMetric());
    }

    @Override
    FloatVector2 pointAtIndex(int index) {
        SampleRecord sample = getSource().getSamples()[index];
        // Invalid samples still get a point, at y = 0.
        double y = sample.width < 0 ? 0 : AppUtils.toDisplayUnits(sample.width);
        return FloatVector2.fromDoubles(sample.endX, y);
    }

    @Override
    boolean isValidAtIndex(int index) {
        return getSource().getSamples()[index].width >= 0;
    }
}
