/*
 * Feeds a chart with one point per sample of a run, with x from the sample's startY and y from its
 * power. create returns null when size2() is zero.
 */
package com.lanteza.meter;

final class SeriesChartData extends MeasureSeries
{
    private SeriesChartData(int runId)
    {
        super(runId);
    }

    static SeriesChartData create(int runId)
    {
        SeriesChartData self = new SeriesChartData(runId);
        return self.size2() != 0 ? self : null;
    }

    @Override
    boolean hasDataAtIndex(int iSample)
    {
        // True exactly where power has no value, the opposite of isValidAtIndex.
        return AppUtils.isNoValue(getSource().getSamples()[iSample].power);
    }

    @Override
    Frame bounds()
    {
        RevolutionStats source = getSource();
        // x runs from the first sample's startY to the last one at getSampleCount() - 1, and y
        // from minimum to maximum power.
        Frame rect = Frame.of(source.getSamples()[0].startY, source.getMinPower(),
                source.getSamples()[source.getSampleCount() - 1].startY - source.getSamples()[0].startY,
                source.getMaxPower() - source.getMinPower());
        return rect;
    }

    @Override
    FloatVector2 pointAtIndex(int iSample)
    {
        SampleRecord sample = getSource().getSamples()[iSample];
        return FloatVector2.of(sample.startY, sample.power);
    }

    @Override
    boolean isValidAtIndex(int iSample)
    {
        return !AppUtils.isNoValue(getSource().getSamples()[iSample].power);
    }
}
