/*
 * Plots a run's samples as a chart series, with adjustedAltitude on x and smoothedAltitude on y.
 * create returns null when there is nothing to plot.
 */
package com.lanteza.meter;

final class StepChartSeries extends ChartSeriesBase
{
    private StepChartSeries(int runID)
    {
        super(runID);
    }

    /**
     * Returns null when size2 is 0, so callers must check before drawing.
     */
    static StepChartSeries create(int runID)
    {
        var elevationChartSeries = new StepChartSeries(runID);

        if (elevationChartSeries.size2() == 0)
        {
            return null;
        }

        return elevationChartSeries;
    }

    @Override
    boolean isValidAtIndex(int index)
    {
        var samples = getSource().getSamples();
        // A sample is valid when its smoothed altitude is not the no-value marker.
        return !AppUtils.isNoValue(samples[index].smoothedAltitude);
    }

    @Override
    Frame bounds()
    {
        var data = getSource();
        var samples = data.getSamples();
        var n = data.getCount5() - 1;

        // The arguments are first x, 0, x span from first to last sample, and last y. For example,
        // first x 2, last x 12 and last y 30 give 2, 0, 10, 30.
        return Frame.of(
                samples[0].adjustedAltitude,
                0.0F,
                samples[n].adjustedAltitude - samples[0].adjustedAltitude,
                samples[n].smoothedAltitude);
    }

    @Override
    FloatVector2 pointAtIndex(int index)
    {
        var sample = getSource().getSamples()[index];
        return FloatVector2.of(sample.adjustedAltitude, sample.smoothedAltitude);
    }

    @Override
    boolean hasDataAtIndex(int index)
    {
        var samples = getSource().getSamples();
        return AppUtils.isNoValue(samples[index].smoothedAltitude);
    }

}
