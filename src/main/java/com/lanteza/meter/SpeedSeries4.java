/*
 * Presents a run's samples as a chart series, plotting the sample's distance against its time. A
 * negative distance is treated as not valid and is drawn at zero. create returns null when there
 * are no samples.
 */
package com.lanteza.meter;

final class SpeedSeries4 extends ChartSeriesBase {
    private SpeedSeries4(int runId) {
        super(runId);
    }

    static SpeedSeries4 create(int runId) {
        SpeedSeries4 series = new SpeedSeries4(runId);
        if (series.size2() == 0)
            return null;
        return series;
    }

    @Override
    boolean hasDataAtIndex(int index) {
        StepRunData data = getSource();
        AltitudeSample sample = data.getSamples()[index];
        // True exactly where isValidAtIndex is false, that is, where the distance is negative.
        return sample.distance < 0;
    }

    @Override
    boolean isValidAtIndex(int index) {
        StepRunData data = getSource();
        AltitudeSample sample = data.getSamples()[index];
        return sample.distance >= 0;
    }

    @Override
    FloatVector2 pointAtIndex(int index) {
        StepRunData data = getSource();
        AltitudeSample sample = data.getSamples()[index];
        // negative distances are drawn at zero
        double y = sample.distance < 0 ? 0 : sample.distance;
        return FloatVector2.fromDoubles(sample.time, y);
    }

    @Override
    Frame bounds() {
        StepRunData data = getSource();
        // For example, times 0 to 300 with distances from 2 to 12 give a frame at (0, 2) that is
        // 300 wide and 10 tall. It needs at least one sample.
        return Frame.fromDoubles(data.getSamples()[0].time,
                data.getMinDistance(),
                data.getSamples()[data.getCount5() - 1].time - data.getSamples()[0].time,
                data.getMaxDistance() - data.getMinDistance());
    }
}
