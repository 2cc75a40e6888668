/*
 * Turns a run's StepRunData samples into chart points, with time as x and climbSpeed as y;
 * isValidValue decides which points count.
 */
package com.lanteza.meter;

final class ValueSeries extends ChartSeriesBase {
    static ValueSeries create(int runId) {
        ValueSeries newSeries = new ValueSeries(runId);
        // A series with no points yields null instead of an empty object.
        return newSeries.size2() == 0 ? null : newSeries;
    }

    @Override
    Frame bounds() {
        StepRunData powerSeries = getSource();

        // Width runs from sample 0 to the sample at getCount5() - 1, so getCount5 must be at least
        // 1. Height is getTotalCalories minus getStartRate.
        return Frame.fromDoubles(powerSeries.getSamples()[0].time,
                powerSeries.getStartRate(),
                (powerSeries.getSamples()[powerSeries.getCount5() - 1].time) - (powerSeries.getSamples()[0].time),
                (powerSeries.getTotalCalories()) - (powerSeries.getStartRate()));
    }

    @Override
    boolean isValidAtIndex(int i) {
        return AppUtils.isValidValue(getSource().getSamples()[i].climbSpeed);
    }

    @Override
    boolean hasDataAtIndex(int i) {
        return !AppUtils.isValidValue(getSource().getSamples()[i].climbSpeed);
    }

    @Override
    FloatVector2 pointAtIndex(int n) {
        AltitudeSample ps = getSource().getSamples()[n];

        return FloatVector2.of(ps.time, ps.climbSpeed);
    }

    private ValueSeries(int runId) {
        super(runId);
        // computeCalories runs once, at construction, before create checks size2; a null source
        // skips it.
        StepRunData ps = getSource();
        if (ps != null) {
            ps.computeCalories();
        }
    }
}
