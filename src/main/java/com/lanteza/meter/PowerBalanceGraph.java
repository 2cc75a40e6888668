package com.lanteza.meter;

import android.content.Context;

/**
 * Graph of power balance by distance; setDistanceUnit must run before configure and addGraphs,
 * because both read the unit.
 */
final class PowerBalanceGraph extends GraphView2 {
    private DistanceUnit distanceUnit;

    PowerBalanceGraph(Context context) {
        super(context);
    }

    @Override
    void addGraphs() {
        // Without graph data both series are cleared, so nothing stale is drawn.
        if (getGraphData() != null) {
            ConvertedGraphView convertedGraphView = new ConvertedGraphView(getContext(), 5, distanceUnit, false);
            convertedGraphView.setSelected(isSelectedState());
            setPrimarySeries(convertedGraphView);
            CalorieSession calorieSession = new CalorieSession(getContext(), 3, distanceUnit, false);
            calorieSession.setSelected(isSelectedState());
            calorieSession.setTimeValue(getGraphData().getStartTime());
            setSecondarySeries(calorieSession);
            return;
        }
        setPrimarySeries(null);
        setSecondarySeries(null);
    }

    void setDistanceUnit(DistanceUnit distanceUnit) {
        this.distanceUnit = distanceUnit;
    }

    @Override
    MetricGraphType getGraphType() {
        return MetricGraphType.PowerBalanceByDistance;
    }

    @Override
    MetricType getGraphCategory() {
        return MetricType.PowerBalance;
    }

    @Override
    void configure() {
        super.configure();
        setPrimaryScale(buildScale(distanceUnit));
        setSecondaryScale(buildScale(distanceUnit));
        setPrimaryLabelFormat(buildFormat(distanceUnit));
        setPrimaryPaint(buildPrimaryPaint());
        setSecondaryPaint(buildSecondaryPaint());
        setGridPaint(buildGridPaint());
        setPrimaryLabel(AppUtils.localize("GraphViewLabelPowerBalance"));
        // The key is passed exactly as written.
        setSecondaryLabel(AppUtils.localize("powerMea%surePlu"));
    }

}
