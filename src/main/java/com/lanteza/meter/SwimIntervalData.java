/*
 * Chart series over a run's RevolutionStats samples, plotting startY on x against the altitude
 * field on y. A sample counts as valid when that y value passes the power-balance check. create
 * returns null for an empty series.
 */
package com.lanteza.meter;

final class SwimIntervalData extends MeasureSeries
{

    private SwimIntervalData(int runId)
    {
        super(runId);
    }

    static SwimIntervalData create(int runId)
    {
        final SwimIntervalData result = new SwimIntervalData(runId);
        // Callers get null instead of an empty series.
        return result.size2() == 0 ? null : result;
    }

    @Override
    boolean hasDataAtIndex(int index)
    {
        return !AppUtils.isValidPowerBalance(getSource().getSamples()[index].altitude);
    }

    @Override
    Frame bounds()
    {
        final RevolutionStats powerData = getSource();
        // x spans from the first sample's startY to the last, so startY 0 to 600 gives a width of
        // 600. y spans from the minimum to the maximum power balance. Needs at least one sample.
        return Frame.of(
                powerData.getSamples()[0].startY,
                powerData.getMinPowerBalance(),
                powerData.getSamples()[powerData.getSampleCount() - 1].startY - powerData.getSamples()[0].startY,
                powerData.getMaxPowerBalance() - powerData.getMinPowerBalance());
    }

    @Override
    FloatVector2 pointAtIndex(int index)
    {
        final SampleRecord point = getSource().getSamples()[index];
        return FloatVector2.of(point.startY, point.altitude);
    }

    @Override
    boolean isValidAtIndex(int index)
    {
        return AppUtils.isValidPowerBalance(getSource().getSamples()[index].altitude);
    }
}
