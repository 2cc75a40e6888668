/*
 * Chart series of temperature against distance for one run, read from a TemperatureSeries store.
 * Readings rejected by isValidValue count as flagged data; the rest are valid points.
 */
package com.lanteza.meter;

final class StepFlagSeries extends DataSeries
{
    //region Initialization

    private StepFlagSeries(int runId)
    {
        super(runId);
    }

    /**
     * Returns null when size2() is 0.
     */
    static StepFlagSeries create(int runId)
    {
        StepFlagSeries series = new StepFlagSeries(runId);

        if(series.size2() == 0)
            series = null;

        return series;
    }

    //endregion



    //region Operations

    @Override
    boolean hasDataAtIndex(int itemIndex)
    {
        return !AppUtils.isValidValue(getStore().getSamples()[itemIndex].temperature);
    }

    @Override
    Frame bounds()
    {
        TemperatureSeries seg = getStore();

        // X starts at the first reading's distance and spans to the last one, whose index comes
        // from getCount8(). Y spans getMin() to getMax(). For example, distances 0 to 5000 and
        // temperatures 12 to 20 give origin (0, 12) and size 5000 by 8.
        return Frame.fromDoubles(seg.getSamples()[0].distance, seg.getMin(), seg.getSamples()[seg.getCount8() - 1].distance -
                seg.getSamples()[0].distance,  seg.getMax() - seg.getMin());
    }

    @Override
    FloatVector2 pointAtIndex(int itemIndex)
    {
        TemperatureReading item = getStore().getSamples()[itemIndex];

        return FloatVector2.of(item.distance, item.temperature);
    }

    @Override
    boolean isValidAtIndex(int itemIndex)
    {
        return AppUtils.isValidValue(getStore().getSamples()[itemIndex].temperature);
    }

    //endregion
}
