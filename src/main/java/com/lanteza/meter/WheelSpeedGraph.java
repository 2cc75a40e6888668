/*
 * Configures a wheel speed graph against distance, using the unit given to setDistanceUnit.
 * buildSeries installs left and right series only when map styles exist. reset spans one distance
 * step from zero and applies the default wheel speed bounds and labels.
 */
package com.lanteza.meter;

import android.content.Context;

final class WheelSpeedGraph extends GraphView2 {

    WheelSpeedGraph(final Context context) {
        super(context);
    }
    @Override
    final void buildSeries() {
        if (getMapStyles() != null) {
            final ConvertedGraphView rev = new ConvertedGraphView(getViewport(), 5, unit, false);
            setLeftAxis(rev);
            final PlainValueSeries revs = new PlainValueSeries(getViewport(), 3, unit, false);
            setRightAxis(revs);
        }
        else {
            setLeftAxis(null);
            setRightAxis(null);
        }
    }

    /**
     * buildSeries and reset both read this unit, so it needs to be set first; it starts as null.
     */
    private DistanceUnit2 unit;
    final void setDistanceUnit(final DistanceUnit2 unit) {
        this.unit = unit;
    }

    @Override
    final MetricGraphType getGraphType() {
        return MetricGraphType.WheelSpeedByDistance;
    }

    @Override
    final MetricType getMetricType() {
        return MetricType.WheelSpeed;
    }

    @Override
    final void reset() {
        super.reset();
        setLeftBound(0.0f);
        setRightBound(distanceStep(this.unit));
        setMinRangeX(distanceStep(this.unit));
        // Unlike the cadence graph, this reset sets no minimum y range.
        setTopBound(getDefaultWheelSpeedMin());
        setBottomBound(getDefaultWheelSpeedMax());
        setTitle(AppUtils.localize("GraphViewLabelWheelSpeed"));
        setSubtitle(AppUtils.localize("wheelRPMMeasurePlu"));
    }
}
