/*
 * Exposes the samples of a TemperatureSeries store as chart points, with each sample's elevation
 * as x and its temperature as y. The create factory gates construction, and bounds spans the
 * sample elevations and the store's temperature range.
 */
package com.lanteza.meter;

final class ChartSeries extends DataSeries {
    private ChartSeries(int inCount) {
        super(inCount);
    }

    /**
     * Returns null instead of a series when size2 reports zero, so callers must check the result.
     */
    static ChartSeries create(int inCount) {
        ChartSeries result = new ChartSeries(inCount);

        if (result.size2() == 0) {
            return null;
        }

        return result;
    }

    @Override
    boolean hasDataAtIndex(int inIndex) {
        final TemperatureReading sample = getStore().getSamples()[inIndex];
        return !AppUtils.isValidValue(sample.temperature);
    }

    @Override
    Frame bounds() {
        // Needs at least one sample; elevations 100 to 250 with min 10 and max 30 give origin
        // (100, 10), width 150 and height 20.
        TemperatureSeries store = getStore();
        return Frame.fromDoubles(
                store.getSamples()[0].elevation,
                store.getMin(),
                store.getSamples()[store.getCount8() - 1].elevation -
                        store.getSamples()[0].elevation,
                store.getMax() - store.getMin());
    }

    @Override
    FloatVector2 pointAtIndex(int inIndex) {
        TemperatureReading sample = getStore().getSamples()[inIndex];
        return FloatVector2.of(sample.elevation, sample.temperature);
    }

    @Override
    boolean isValidAtIndex(int inIndex) {
        return AppUtils.isValidValue(getStore().getSamples()[inIndex].temperature);
    }
}
