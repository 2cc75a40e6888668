/*
 * Presents a run's heart-rate data set as a chart series, with sample time on x and sample speed
 * on y. bounds spans the first to last sample time and the start calories to the total calories.
 * forRun returns null when there are no samples.
 */
package com.lanteza.meter;

final class TrackSeries extends EnergySeries {

    private TrackSeries(int runId) {
        super(runId);
        HeartRateDataSet source = getSeries();
        // When a data set exists, getCalories is called on it before the series is used.
        if (source != null) {
            source.getCalories();
        }
    }

    static TrackSeries forRun(int runId) {
        TrackSeries series = new TrackSeries(runId);
        return series.size2() == 0 ? null : series;
    }

    @Override
    boolean hasDataAtIndex(int index) {
        // True when the speed is the no-value marker, so it is always the opposite of
        // isValidAtIndex.
        return AppUtils.isNoValue(getSeries().getSamples()[index].speed);
    }

    @Override
    Frame bounds() {
        HeartRateDataSet source = getSeries();
        // Reads the first and the last sample, so at least one sample must exist.
        return Frame.fromDoubles(
                source.getSamples()[0].time,
                source.getStartCalories(),
                source.getSamples()[source.getSampleCount() - 1].time - source.getSamples()[0].time,
                source.getTotalCalories() - source.getStartCalories());
    }

    @Override
    FloatVector2 pointAtIndex(int index) {
        RunSample sample = getSeries().getSamples()[index];
        return FloatVector2.of(sample.time, sample.speed);
    }

    @Override
    boolean isValidAtIndex(int index) {
        return !AppUtils.isNoValue(getSeries().getSamples()[index].speed);
    }
}
