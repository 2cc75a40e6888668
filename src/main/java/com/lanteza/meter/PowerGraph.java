/*
 * Power graph view whose axes and bounds depend on a distance unit set through setDistanceUnit.
 * Axes are built only when map styles are present, and reset restores the default power and
 * distance ranges and the localized titles.
 */
package com.lanteza.meter;

import android.content.Context;

final class PowerGraph extends GraphView2 {

    private DistanceUnit2 distanceUnit;

    PowerGraph(Context context) {
        super(context);
    }

    @Override
    void buildSeries() {
        if (getMapStyles() != null) {
            // Both axes take the current highlight state and the same distance unit; without map
            // styles both axes are cleared.
            HorizontalChartAxis alt = new ConvertedGraphView(getViewport(), 5, distanceUnit, false);
            alt.setSelected(isHighlighted());
            setLeftAxis(alt);
            DistanceGraph dist = new DistanceGraph(getViewport(), 3, distanceUnit, false);
            dist.setSelected(isHighlighted());
            setRightAxis(dist);
        } else {
            setLeftAxis(null);
            setRightAxis(null);
        }
    }

    void setDistanceUnit(DistanceUnit2 distanceUnit) {
        this.distanceUnit = distanceUnit;
    }

    @Override
    MetricGraphType getGraphType() {
        return MetricGraphType.PowerByDistance;
    }

    @Override
    MetricType getMetricType() {
        return MetricType.Power;
    }

    /**
     * Formatters and axis limits read distanceUnit, so it must be set before configure runs.
     */
    @Override
    void reset() {
        super.reset();
        // X starts at 0 and is one distance step wide, which is also the smallest allowed x range;
        // the top bound takes the default power minimum and the bottom the maximum.
        setLeftBound(0.0f);
        setRightBound(distanceStep(this.distanceUnit));
        setMinRangeX(distanceStep(this.distanceUnit));
        setTopBound(getDefaultPowerMin());
        setBottomBound(getDefaultPowerMax());
        setMinRangeY(getDefaultPowerMinRange());
        setTitle(AppUtils.localize("GraphViewLabelPower"));
        setSubtitle(AppUtils.localize("powerMeasurePlu"));
    }
}
