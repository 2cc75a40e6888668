/*
 * Configures a graph of power balance against distance. reset sets the x range from 0 to one
 * distanceStep of the stored unit, the y bounds from the default power balance limits, and the
 * localized titles. buildSeries installs left and right axis views only when map styles are
 * present and clears both otherwise. Both methods read the unit that setDistanceUnit stores, which
 * is null until that call.
 */
package com.lanteza.meter;

import android.content.Context;

final class PowerBalanceGraph extends GraphView2 {
    private DistanceUnit2 distanceUnit;

    PowerBalanceGraph(Context context) {
        super(context);
    }

    @Override
    void buildSeries() {
        if (getMapStyles() != null) {
            ConvertedGraphView convertedGraphView = new ConvertedGraphView(getViewport(), 5, distanceUnit, false);
            convertedGraphView.setSelected(isHighlighted());
            setLeftAxis(convertedGraphView);
            CalorieSession calorieSession = new CalorieSession(getViewport(), 3, distanceUnit, false);
            calorieSession.setSelected(isHighlighted());
            setRightAxis(calorieSession);
            return;
        }
        setLeftAxis(null);
        setRightAxis(null);
    }

    void setDistanceUnit(DistanceUnit2 distanceUnit) {
        this.distanceUnit = distanceUnit;
    }

    @Override
    MetricGraphType getGraphType() {
        return MetricGraphType.PowerBalanceByDistance;
    }

    @Override
    MetricType getMetricType() {
        return MetricType.PowerBalance;
    }

    @Override
    void reset() {
        super.reset();
        setLeftBound(0.0f);
        setRightBound(distanceStep(this.distanceUnit));
        setMinRangeX(distanceStep(this.distanceUnit));
        setTopBound(getDefaultPowerBalanceMin());
        setBottomBound(getDefaultPowerBalanceMax());
        setTitle(AppUtils.localize("GraphViewLabelPowerBalance"));
        setSubtitle(AppUtils.localize("powerMea%surePlu"));
    }

}
