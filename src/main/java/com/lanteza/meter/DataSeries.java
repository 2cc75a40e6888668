/*
 * Exposes the samples of a cached TemperatureSeries for one run id as indexed distance, elevation,
 * temperature and time values. createIfPresent returns a series only when the id is valid and the
 * cache holds at least one point, and null otherwise. When isFlagged() is true, distance is
 * converted to getUnits() and temperature is converted unless Celsius is selected.
 */
package com.lanteza.meter;

class DataSeries extends ValueSource
{
    DataSeries(int id)
    {
        super(id);
        this.store = TemperatureSeries.getCached(id);
    }

    static DataSeries createIfPresent(int id)
    {
        if (RunStore.isValidRunId(id))
        {
            DataSeries series = new DataSeries(id);
            // A missing store also reports size 0, so this one check covers both an absent and an
            // empty series.
            if (series.size2() != 0)
            {
                return series;
            }
        }

        return null;
    }

    private final TemperatureSeries store;

    TemperatureSeries getStore()
    {
        return this.store;
    }

    /**
     * Get the number of data points
     *
     * @return The number of data points
     */
    @Override
    int size2()
    {
        // The index accessors below read the store directly, so they need a non-null store and an
        // index below size2().
        return this.store != null ? this.store.getCount8() : 0;
    }

    @Override
    double distanceOffsetAtIndex(int index)
    {
        double value = this.store.getSamples()[index].distance;
        if (isFlagged())
        {
            value = AppUtils.convertDistance(getUnits(), value);
        }
        return value;
    }

    @Override
    double countAtIndex(int index)
    {
        // countAtIndex returns the sample's elevation, with no unit conversion.
        return this.store.getSamples()[index].elevation;
    }

    @Override
    double temperatureAtIndex(int index)
    {
        double value = this.store.getSamples()[index].temperature;
        if (isFlagged() && !AppUtils.useCelsius)
        {
            value = AppUtils.convertTemperature(value);
        }
        return value;
    }

    @Override
    double timeOffsetAtIndex(int index)
    {
        return this.store.getSamples()[index].time;
    }
}
