/*
 * Charts smoothed altitude against time from one run's samples. create returns null for an empty
 * series, and validity and the data flag split on whether the altitude value is valid.
 */
package com.lanteza.meter;

final class SecondaryDataSet extends ChartSeriesBase {

    private SecondaryDataSet(int runId) {
        super(runId);
    }

    static SecondaryDataSet create(int runId) {
        SecondaryDataSet series = new SecondaryDataSet(runId);
        if (series.size2() == 0) {
            return null;
        }
        return series;
    }

    @Override
    Frame bounds() {
        StepRunData data = getSource();
        // The arguments are the first time, 0, the time span, and the last sample's altitude
        // rather than a maximum. For example, times of 100 and 1900 with a final altitude of 42
        // give 100, 0, 1800 and 42.
        return Frame.of(
            data.getSamples()[0].time,
            0.0f,
            data.getSamples()[data.getCount5() - 1].time - data.getSamples()[0].time,
            data.getSamples()[data.getCount5() - 1].smoothedAltitude
        );
    }

    @Override
    FloatVector2 pointAtIndex(int index) {
        AltitudeSample sample = this.getSource().getSamples()[index];
        return FloatVector2.of(sample.time, sample.smoothedAltitude);
    }

    @Override
    boolean isValidAtIndex(int index) {
        // This test and hasDataAtIndex are exact opposites, so each index falls in exactly one of
        // them.
        float altitude = getSource().getSamples()[index].smoothedAltitude;
        return AppUtils.isValidValue(altitude);
    }

    @Override
    boolean hasDataAtIndex(int index) {
        float altitude = getSource().getSamples()[index].smoothedAltitude;
        return !AppUtils.isValidValue(altitude);
    }
}
