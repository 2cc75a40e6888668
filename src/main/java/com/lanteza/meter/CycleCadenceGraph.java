/*
 * Configures a cycle cadence graph plotted against distance, using the distance unit supplied by
 * setDistanceUnit. buildSeries installs a left and a right series when map styles exist and clears
 * both otherwise. reset sets the x range to one distance step starting at zero and applies the
 * default cadence bounds.
 */
package com.lanteza.meter;

import android.content.Context;

@SuppressWarnings("unused")
final class CycleCadenceGraph extends GraphView2 {

    CycleCadenceGraph(final Context context) {
        super(context);

    }

    @Override
    final void buildSeries() {
        if (getMapStyles() != null) {
            final ConvertedGraphView cad = new ConvertedGraphView(getViewport(), 5, unit, false);
            setLeftAxis(cad);
            final SpeedGraphSeries2 cadence = new SpeedGraphSeries2(getViewport(), 3, unit, false);
            setRightAxis(cadence);
        }
        else {
            setLeftAxis(null);
            setRightAxis(null);
        }
    }

    /**
     * Both buildSeries and reset read this unit, so it has to be set before either runs; until
     * then it is null.
     */
    private DistanceUnit2 unit;
    final void setDistanceUnit(final DistanceUnit2 unit) {
        this.unit = unit;
    }

    @Override
    final MetricGraphType getGraphType() {
        return MetricGraphType.CycleCadenceByDistance;
    }

    @Override
    final MetricType getMetricType() {
        return MetricType.CycleCadence;
    }

    @Override
    final void reset() {
        super.reset();
        setLeftBound(0.0f);
        setRightBound(distanceStep(this.unit));
        setMinRangeX(distanceStep(this.unit));
        setTopBound(getDefaultCycleCadenceMin());
        setBottomBound(getDefaultCycleCadenceMax());
        setMinRangeY(getDefaultCycleCadenceMinRange());
        setTitle(AppUtils.localize("GraphViewLabelCycleCadence"));
        setSubtitle(AppUtils.localize("cycleCadenceMeasurePlu"));
    }
}
