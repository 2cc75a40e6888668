package com.lanteza.meter;

import android.content.Context;

final class PowerBalanceGraphView extends BaseGraphView {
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
        setTitle(AppUtils.localizedString("GraphViewLabelPowerBalance"));
        setUnitLabel(AppUtils.localizedString("%"));
    }

    @Override
    GraphKind getType() {
        return GraphKind.PowerBalanceByTime;
    }

    @Override
    GraphMetric getGraphType() {
        return GraphMetric.PowerBalance;
    }

    /**
     * Both series are rebuilt on every update and cleared when there is no run. The secondary
     * series is given the run's duration.
     */
    @Override
    void updateSeries() {
        if (getRun() != null) {
            BaseSeries distanceSeries = new DistanceSeries(getGraph(), 3, DistanceUnit.None, false);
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
