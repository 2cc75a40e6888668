/*
 * Graphs calorie or kilojoule burn rate against distance. reset sets the default bounds, the
 * localized title and the unit. buildSeries attaches an axis and a series only when map styles are
 * present. Both pass on the distance unit last given to setDistanceUnit, which is null until that
 * call.
 */
package com.lanteza.meter;

import android.content.Context;

final class CaloriesRateGraphFragment extends GraphView2 {
   private DistanceUnit2 userProfile;

   CaloriesRateGraphFragment(Context context) {
      super(context);
   }

   @Override
   MetricType getMetricType() {
      return MetricType.CaloriesRate;
   }

   @Override
   MetricGraphType getGraphType() {
      return MetricGraphType.CaloriesRateByDistance;
   }

   void setDistanceUnit(DistanceUnit2 userProfile) {
      this.userProfile = userProfile;
   }

   @Override
   void reset() {
      super.reset();
      setLeftBound(0.0f);
      setRightBound(distanceStep(this.userProfile));
      setMinRangeX(distanceStep(this.userProfile));
      setTopBound(getDefaultCaloriesRateMin());
      setBottomBound(getDefaultCaloriesRateMax());
      setMinRangeY(getDefaultCaloriesRateMinRange());
      String titleKey;
      // AppUtils.useCalories picks calories over kilojoules for both the title and the unit label.
      if(AppUtils.useCalories) {
         titleKey = "GraphViewLabelCaloriesRate";
      } else {
         titleKey = "GraphViewLabelEnergyBurnRate";
      }
      setTitle(AppUtils.localize(titleKey));
      String unitKey;
      if(AppUtils.useCalories) {
         unitKey = "caloriesRateMeasure";
      } else {
         unitKey = "kilojoulesRateMeasure";
      }
      setSubtitle(AppUtils.localize(unitKey));
   }

   @Override
   void buildSeries() {
      // Without map styles both sides are cleared, so a rebuild drops any earlier axis and series.
      if (getMapStyles() != null) {
         HorizontalChartAxis axis = new ConvertedGraphView(getViewport(), 5, this.userProfile, false);
         axis.setSelected(isHighlighted());
         setLeftAxis(axis);
         CalorieSeries series = new CalorieSeries(getViewport(), 3, this.userProfile, false);
         series.setSelected(isHighlighted());
         setRightAxis(series);
      } else {
         setLeftAxis(null);
         setRightAxis(null);
      }
   }
}
