/*
 * Graph of power balance over time. reset applies the default time and balance bounds and the
 * titles, and buildSeries adds the two axes only when map styles exist.
 */
package com.lanteza.meter;

import android.content.Context;

final class PowerBalanceGraphView extends GraphView2 {
    PowerBalanceGraphView(Context context) {
        super(context);
    }

    @Override
    void reset() {
        super.reset();
        setLeftBound(getDefaultTimeMin());
        setRightBound(getDefaultTimeMax());
        // The minimum x range is set to the same value as the default time maximum.
        setMinRangeX(getDefaultTimeMax());
        // The top bound takes the minimum of the default balance range and the bottom bound takes
        // the maximum.
        setTopBound(getDefaultPowerBalanceMin());
        setBottomBound(getDefaultPowerBalanceMax());
        setTitle(AppUtils.localize("GraphViewLabelPowerBalance"));
        setSubtitle(AppUtils.localize("%"));
    }

    @Override
    MetricGraphType getGraphType() {
        return MetricGraphType.PowerBalanceByTime;
    }

    @Override
    MetricType getMetricType() {
        return MetricType.PowerBalance;
    }

    @Override
    void buildSeries() {
        // Without map styles, both axes are removed. With them, the left and right axes are built
        // with the same arguments and follow the highlight state.
        if (getMapStyles() != null) {
            HorizontalChartAxis distanceSeries = new SummaryStatistic(getViewport(), 3, DistanceUnit2.None, false);
            distanceSeries.setSelected(isHighlighted());
            setLeftAxis(distanceSeries);
            CalorieSession srm = new CalorieSession(getViewport(), 3, DistanceUnit2.None, false);
            srm.setSelected(isHighlighted());
            setRightAxis(srm);
        } else {
            setLeftAxis(null);
            setRightAxis(null);
        }
    }

}
