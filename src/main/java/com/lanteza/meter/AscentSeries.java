/*
 * Exposes a run's energy-series samples as chart points, pairing each sample's distance with its
 * power, and frames them by the distance span and the min-to-max calorie rate. The static factory
 * returns null instead of a series with no samples, and the overrides index the sample array
 * directly, so an index must stay below the sample count.
 */
package com.lanteza.meter;

final class AscentSeries extends EnergySeries {
    private AscentSeries(int runKey) {
        super(runKey);

        HeartRateDataSet caloriesSeries = getSeries();
        if (caloriesSeries != null) {
            caloriesSeries.getCalories();
        }
    }

    static AscentSeries createNonEmpty(int runKey) {
        AscentSeries data = new AscentSeries(runKey);
        // Null stands for an empty run, so callers never receive a series whose size2() is zero.
        return (data.size2() == 0) ? null : data;
    }

    @Override
    boolean hasDataAtIndex(int index) {
        // Exact negation of isValidAtIndex, so each sample counts either as a gap or as a plotted
        // point.
        return !AppUtils.isValidPower(getSeries().getSamples()[index].power);
    }

    @Override
    Frame bounds() {
        HeartRateDataSet caloriesSeries = getSeries();
        return Frame.fromDoubles(caloriesSeries.getSamples()[0].distance,
                caloriesSeries.getMinCalorieRate(),
                caloriesSeries.getSamples()[caloriesSeries.getSampleCount() - 1].distance -
                    caloriesSeries.getSamples()[0].distance,
                caloriesSeries.getMaxCalorieRate() - caloriesSeries.getMinCalorieRate());
    }

    @Override
    FloatVector2 pointAtIndex(int index) {
        RunSample sample = getSeries().getSamples()[index];
        return FloatVector2.of(sample.distance, sample.power);
    }

    @Override
    boolean isValidAtIndex(int index) {
        return AppUtils.isValidPower(getSeries().getSamples()[index].power);
    }
}
