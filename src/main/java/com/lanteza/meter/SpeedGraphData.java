/*
 * Turns a run's StepRunData samples into a chart series with cumulativeClimb on x and descent,
 * floored at zero, on y; bounds run from the first to the last sample on x and from min to max
 * speed on y.
 */
package com.lanteza.meter;

final class SpeedGraphData extends ChartSeriesBase {

    private SpeedGraphData(int runId) {
        super(runId);
    }

    static SpeedGraphData createIfNotEmpty(int runId) {
        SpeedGraphData data = new SpeedGraphData(runId);
        // Null rather than an empty series, since bounds indexes the first sample.
        return data.size2() == 0 ? null : data;
    }

    @Override
    Frame bounds() {
        StepRunData source = getSource();
        return Frame.fromDoubles(
                source.getSamples()[0].cumulativeClimb,
                source.getMinSpeed(),
                source.getSamples()[source.getCount5() - 1].cumulativeClimb
                        - source.getSamples()[0].cumulativeClimb,
                source.getMaxSpeed() - source.getMinSpeed());
    }

    @Override
    FloatVector2 pointAtIndex(int index) {
        AltitudeSample sample = getSource().getSamples()[index];
        double climb = sample.descent;
        // Negative values plot as 0.0, e.g. -3.2 gives 0.0; hasDataAtIndex and isValidAtIndex
        // split samples on this same sign test.
        if (climb < 0.0) {
            climb = 0.0;
        }
        return FloatVector2.fromDoubles(sample.cumulativeClimb, climb);
    }

    @Override
    boolean hasDataAtIndex(int index) {
        return getSource().getSamples()[index].descent < 0.0;
    }

    @Override
    boolean isValidAtIndex(int index) {
        return getSource().getSamples()[index].descent >= 0.0;
    }
}
