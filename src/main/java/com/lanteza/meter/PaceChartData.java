/*
 * Feeds a chart with one point per altitude sample of a run, with adjusted altitude on the x axis
 * and grade on the y axis. create returns null when size2() is zero, so an empty run gives no
 * series.
 */
package com.lanteza.meter;

final class PaceChartData extends ChartSeriesBase
{
    private PaceChartData(int runId)
    {
        super(runId);
    }

    static PaceChartData create(int runId)
    {
        PaceChartData self = new PaceChartData(runId);
        return self.size2() != 0 ? self : null;
    }

    @Override
    boolean hasDataAtIndex(int iSample)
    {
        // True exactly where isValidAtIndex is false.
        return !AppUtils.isValidValue(getSource().getSamples()[iSample].grade);
    }

    @Override
    Frame bounds()
    {
        StepRunData steps = getSource();
        // x spans the first to the last adjusted altitude, at sample getCount5() - 1, and y spans
        // the step-rate minimum to maximum. First 10, last 50 and a range of 80 to 120 give
        // Frame.of(10, 80, 40, 40).
        Frame adjustedRect = Frame.of(steps.getSamples()[0].adjustedAltitude, steps.getMinStepsPM(),
                steps.getSamples()[steps.getCount5() - 1].adjustedAltitude - steps.getSamples()[0].adjustedAltitude,
                steps.getMaxStepsPM() - steps.getMinStepsPM());
        return adjustedRect;
    }

    @Override
    FloatVector2 pointAtIndex(int iSample)
    {
        AltitudeSample altitude = getSource().getSamples()[iSample];
        return FloatVector2.of(altitude.adjustedAltitude, altitude.grade);
    }

    @Override
    boolean isValidAtIndex(int iSample)
    {
        return AppUtils.isValidValue(getSource().getSamples()[iSample].grade);
    }
}
