/*
 * Chart series over a run's samples plotting each sample's time on x against its power on y, with
 * frame y spanning the run's calorie-rate extremes; the factory returns null when the series has
 * no points.
 */
package com.lanteza.meter;

final class AltitudeSeries3 extends EnergySeries {

    private AltitudeSeries3(int runId) {
        super(runId);
        HeartRateDataSet run = getSeries();
        if( run != null ) {
            run.getCalories();
        }
    }

    static AltitudeSeries3 create4(int runId) {
        AltitudeSeries3 series = new AltitudeSeries3(runId);
        return series.size2() == 0 ? null : series;
    }

    @Override
    boolean hasDataAtIndex(int index) {
        HeartRateDataSet run = getSeries();
        RunSample sample = run.getSamples()[index];
        // True when the power is not valid, the opposite of isValidAtIndex.
        return !AppUtils.isValidPower(sample.power);
    }

    @Override
    Frame bounds() {
        HeartRateDataSet run = getSeries();
        // Width is last minus first sample time, e.g. times 5 and 65 give x 5 and width 60.
        return Frame.fromDoubles(
                run.getSamples()[0].time, run.getMinCalorieRate(),
                run.getSamples()[run.getSampleCount() - 1].time - run.getSamples()[0].time, run.getMaxCalorieRate() - run.getMinCalorieRate() );
    }

    @Override
    FloatVector2 pointAtIndex(int index) {
        HeartRateDataSet run = getSeries();
        RunSample sample = run.getSamples()[index];
        return FloatVector2.of(sample.time, sample.power);
    }

    @Override
    boolean isValidAtIndex(int index) {
        HeartRateDataSet run = getSeries();
        RunSample sample = run.getSamples()[index];
        return AppUtils.isValidPower(sample.power);
    }
}
