/*
 * Plots a run's altitude samples as adjustedAltitude against distance, framed by the first-to-last
 * adjustedAltitude span and the minimum-to-maximum distance; a negative distance marks a sample as
 * having no value.
 */
package com.lanteza.meter;

final class GradientSeries2 extends ChartSeriesBase {
    private GradientSeries2(int runKey) {
        super(runKey);
    }

    static GradientSeries2 createNonEmpty(int runKey) {
        GradientSeries2 data = new GradientSeries2(runKey);
        return (data.size2() == 0) ? null : data;
    }

    @Override
    boolean hasDataAtIndex(int index) {
        StepRunData raw = getSource();
        return raw.getSamples()[index].distance < 0.0;
    }

    @Override
    Frame bounds() {
        StepRunData raw = getSource();
        return Frame.fromDoubles(raw.getSamples()[0].adjustedAltitude, raw.getMinDistance(),
            raw.getSamples()[raw.getCount5() - 1].adjustedAltitude -
                raw.getSamples()[0].adjustedAltitude,
            raw.getMaxDistance() - raw.getMinDistance());
    }

    @Override
    FloatVector2 pointAtIndex(int index) {
        AltitudeSample sample = getSource().getSamples()[index];
        double x = sample.distance;
        // Invalid samples still get a point, pinned at 0: a distance of -2.5 is drawn at 0 while
        // isValidAtIndex reports false.
        if (x < 0.0) {
            x = 0.0;
        }
        return FloatVector2.fromDoubles(sample.adjustedAltitude, x);
    }

    @Override
    boolean isValidAtIndex(int index) {
        return getSource().getSamples()[index].distance >= 0.0;
    }
}
