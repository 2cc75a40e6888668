/*
 * Graph of power balance against run time. reset sets the default time and balance bounds and the
 * titles. buildSeries installs a left and a right series only when map styles exist, and clears
 * both otherwise.
 */
package com.lanteza.meter;

import android.content.Context;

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
  void buildSeries() {
      if (getMapStyles() != null) {
          DistanceUnit2 unit = DistanceUnit2.None;
          // Both sides get the same viewport, count 3, DistanceUnit2.None and false.
          SummaryStatistic series = new SummaryStatistic(getViewport(), 3, unit, false);
          setLeftAxis(series);
          CalorieSession berries = new CalorieSession(getViewport(), 3, unit, false);
          setRightAxis(berries);
      } else {
          setLeftAxis(null);
          setRightAxis(null);
      }
  }

  @Override
  void reset() {
      super.reset();
      setLeftBound(getDefaultTimeMin());
      setRightBound(getDefaultTimeMax());
      // The minimum x range is set to the same default maximum time used for the right bound.
      setMinRangeX(getDefaultTimeMax());
      setTopBound(getDefaultPowerBalanceMin());
      setBottomBound(getDefaultPowerBalanceMax());
      setTitle(AppUtils.localize("GraphViewLabelPowerBalance"));
      // The subtitle is the localized percent sign.
      setSubtitle(AppUtils.localize("%"));
  }

}
