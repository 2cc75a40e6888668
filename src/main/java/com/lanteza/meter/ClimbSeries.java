/*
 * Plots the run's sample records as a chart series: x is each record's startY and y is its width
 * passed through AppUtils.normalizeClimb, with a negative width marking a sample without data. The
 * factory returns null rather than an instance whose size2() is 0.
 */
package com.lanteza.meter;

final class ClimbSeries extends MeasureSeries
{
    private ClimbSeries(int runId)
    {
        super(runId);
    }

    static ClimbSeries create(int runId)
    {
        ClimbSeries result = new ClimbSeries(runId);

        return (result.size2() == 0) ? null : result;
    }

    @Override
    boolean hasDataAtIndex(int index)
    {
        return (getSource().getSamples()[index].width < 0.0);
    }

    @Override
    Frame bounds()
    {
        RevolutionStats stats = getSource();
        SampleRecord firstPoint = stats.getSamples()[0];
        SampleRecord lastPoint = stats.getSamples()[stats.getSampleCount() - 1];

        // Spans x from the first to the last startY and y from the minimum to the maximum speed
        // metric; for example, startY values of 10 and 70 give a width of 60.
        return Frame.fromDoubles(firstPoint.startY, stats.getMinSpeedMetric(), lastPoint.startY - firstPoint.startY, stats.getMaxSpeedMetric() - stats.getMinSpeedMetric());
    }

    @Override
    FloatVector2 pointAtIndex(int index)
    {
        RevolutionStats stats = getSource();
        SampleRecord s = stats.getSamples()[index];

        double y = 0.0;
        if (s.width >= 0.0)
            y = AppUtils.normalizeClimb(s.width);

        return FloatVector2.fromDoubles(s.startY, y);
    }

    @Override
    boolean isValidAtIndex(int index)
    {
        return (getSource().getSamples()[index].width >= 0.0);
    }
}
