/*
 * Configures a descent-versus-distance graph. reset sets the default bounds, the title and a
 * unit-dependent subtitle, and buildSeries creates both axes for the chosen distance unit.
 * setDistanceUnit should come before both, since each reads the stored unit.
 */
package com.lanteza.meter;

import android.content.Context;

final class DescentDistanceGraph extends GraphView2
{
    private DistanceUnit2 distanceUnit;

    DescentDistanceGraph(Context context) {
        super(context);
    }

    @Override
    void buildSeries() {
        // With no map styles, both axes are cleared instead of built.
        if (getMapStyles() != null) {
            ConvertedGraphView distanceAxis = new ConvertedGraphView(getViewport(), 5, distanceUnit, false);
            setLeftAxis(distanceAxis);
            ConvertedValueSeries descentSeries = new ConvertedValueSeries(getViewport(), 3, distanceUnit, false);
            setRightAxis(descentSeries);
        }
        else {
            setLeftAxis(null);
            setRightAxis(null);
        }
    }

    void setDistanceUnit(DistanceUnit2 distanceUnit) {
        this.distanceUnit = distanceUnit;
    }

    @Override
    MetricGraphType getGraphType() {
        return MetricGraphType.DescentByDistance;
    }

    @Override
    MetricType getMetricType() {
        return MetricType.Descent;
    }

    @Override
    void reset() {
        super.reset();
        // The x range starts at zero and spans one distance step for the unit, which is also the
        // smallest x range allowed.
        setLeftBound(0.0f);
        setRightBound(distanceStep(this.distanceUnit));
        setMinRangeX(distanceStep(this.distanceUnit));
        setTopBound(getDefaultDescentMin());
        setBottomBound(getDefaultDescentMax());
        setTitle(AppUtils.localize("GraphViewLabelDescent"));
        // Miles and Kilometers get their own subtitles; every other unit, including null, gets the
        // nautical-mile subtitle.
        if (distanceUnit == DistanceUnit2.Miles) {
            setSubtitle(AppUtils.localize("minorDistanceMeasureMiles"));
        }
        else if (distanceUnit == DistanceUnit2.Kilometers) {
            setSubtitle(AppUtils.localize("minorDistanceMeasureKilometers"));
        }
        else {
            setSubtitle(AppUtils.localize("minorDistanceMeasureNauticalMiles"));
        }
    }
}
