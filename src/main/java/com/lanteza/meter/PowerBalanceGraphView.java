package com.lanteza.meter;

import android.content.Context;

final class PowerBalanceGraphView extends GraphView2 {
    PowerBalanceGraphView(Context context) {
        super(context);
    }

    @Override
    void applyLabels() {
        super.applyLabels();
        setLineColor(getDefaultLineColor());
        setFillColor(getDefaultFillColor());
        setAxisColor(getDefaultAxisColor());
        setGridColor(getDefaultGridColor());
        setLabelColor(getDefaultLabelColor());
        setBackgroundColor(getDefaultBackgroundColor());
        setTitle(AppUtils.localize("GraphViewLabelPowerBalance"));
        setUnitLabel(AppUtils.localize("%"));
    }

    @Override
    MetricGraphType getType() {
        return MetricGraphType.PowerBalanceByTime;
    }

    @Override
    MetricType getGraphType() {
        return MetricType.PowerBalance;
    }

    /**
     * Both series are rebuilt on every update and cleared when there is no run. The secondary
     * series is given the run's duration.
     */
    @Override
    void updateSeries() {
        if (getRun() != null) {
            HorizontalChartAxis distanceSeries = new SummaryStatistic(getGraph(), 3, DistanceUnit.None, false);
            distanceSeries.setSelected(isSelected());
            setPrimarySeries(distanceSeries);
            CalorieSession srm = new CalorieSession(getGraph(), 3, DistanceUnit.None, false);
            srm.setSelected(isSelected());
            srm.setDuration(getRun().getDuration());
            setSecondarySeries(srm);
        } else {
            setPrimarySeries(null);
            setSecondarySeries(null);
        }
    }

}
