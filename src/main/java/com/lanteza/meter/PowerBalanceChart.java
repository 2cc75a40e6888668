package com.lanteza.meter;

import android.content.Context;

/**
 * Power balance plotted against run time, shown in percent.
 */
final class PowerBalanceChart extends GraphView2 {

  PowerBalanceChart(Context context) {
      super(context);
  }

  @Override
  MetricGraphType getGraphType() {
      return MetricGraphType.PowerBalanceByRunTime;
  }

  @Override
  MetricType getMetricType() {
      return MetricType.PowerBalance;
  }

  @Override
  void updateSeries() {
      // Without a session both series are cleared, so stale data is not drawn.
      if (getSession() != null) {
          DistanceUnit2 unit = DistanceUnit2.None;
          SummaryStatistic series = new SummaryStatistic(getDataSource(), 3, unit, false);
          series.setScale(getScale());
          setPrimarySeries(series);

          // The secondary series also carries the session summary, which the primary does not.
          CalorieSession berries = new CalorieSession(getDataSource(), 3, unit, false);
          berries.setScale(getScale());
          berries.setSummary(getSession().getSummary());
          setSecondarySeries(berries);

      } else {
          setPrimarySeries(null);
          setSecondarySeries(null);
      }
  }

  @Override
  void setupStyle() {
      super.setupStyle();
      setLineColor(defaultLineColor());
      setFillColor(defaultFillColor());
      setMarkerColor(defaultMarkerColor());
      setMinorGridColor(defaultMinorGridColor());
      setMajorGridColor(defaultMajorGridColor());
      setLabelColor(defaultLabelColor());
      setValueLabel(AppUtils.localize("GraphViewLabelPowerBalance"));
      setUnitLabel(AppUtils.localize("%"));
  }

}
