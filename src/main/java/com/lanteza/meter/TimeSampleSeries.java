/*
 * Chart series for one run that plots sample speed against altitude from a HeartRateDataSet. Its
 * frame's vertical range comes from the set's calories, not from the speeds. Samples that fail
 * isValidSpeed are the flagged data.
 */
package com.lanteza.meter;

final class TimeSampleSeries extends EnergySeries
{
    //region Initialization

    private TimeSampleSeries(int runId)
    {
        super(runId);

        HeartRateDataSet rho = getSeries();

        // getSeries() can return null here, so the calories call is guarded.
        if(rho != null)
            rho.getCalories();
    }

    /**
     * Null when size2() is 0.
     */
    static TimeSampleSeries create(int runId)
    {
        TimeSampleSeries series = new TimeSampleSeries(runId);

        if(series.size2() == 0)
            series = null;

        return series;
    }

    //endregion



    //region Operations

    @Override
    boolean hasDataAtIndex(int itemIndex)
    {
        return !AppUtils.isValidSpeed(getSeries().getSamples()[itemIndex].speed);
    }

    @Override
    Frame bounds()
    {
        HeartRateDataSet rho = getSeries();

        // Horizontal span runs from the first to the last sample's altitude. Vertical span runs
        // from getStartCalories() to getTotalCalories(); for example, 100 and 600 give origin y
        // 100 and height 500.
        return Frame.fromDoubles(rho.getSamples()[0].altitude, rho.getStartCalories(), rho.getSamples()[rho.getSampleCount() - 1].altitude -
                        rho.getSamples()[0].altitude,
                rho.getTotalCalories() - rho.getStartCalories());
    }

    @Override
    FloatVector2 pointAtIndex(int itemIndex)
    {
        RunSample sample = getSeries().getSamples()[itemIndex];

        return FloatVector2.of(sample.altitude, sample.speed);
    }

    @Override
    boolean isValidAtIndex(int itemIndex)
    {
        return AppUtils.isValidSpeed(getSeries().getSamples()[itemIndex].speed);
    }

    //endregion
}
