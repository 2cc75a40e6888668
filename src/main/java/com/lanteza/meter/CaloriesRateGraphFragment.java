package com.lanteza.meter;

import android.content.Context;

/**
 * Energy burn-rate graph whose colours, unit and series depend on the unit set by setUserProfile,
 * which must be called before the axes are configured.
 */
final class CaloriesRateGraphFragment extends GraphView2 {
   private DistanceUnit userProfile;

   CaloriesRateGraphFragment(Context context) {
      super(context);
   }

   @Override
   MetricType getUnit() {
      return MetricType.CaloriesRate;
   }

   @Override
   MetricGraphType getGraphType() {
      return MetricGraphType.CaloriesRateByDistance;
   }

   void setUserProfile(DistanceUnit userProfile) {
      this.userProfile = userProfile;
   }

   @Override
   void configureAxes() {
      super.configureAxes();
      this.setPrimaryColor(this.colorFor(this.userProfile));
      this.setSecondaryColor(this.colorFor(this.userProfile));
      this.setPrimaryUnit(this.unitFor(this.userProfile));
      this.setMaxRange(this.getMaxRange());
      this.setMinRange(this.getMinRange());
      this.setStepRange(this.getStepRange());
      String titleKey;
      // The flag picks between calorie labels and kilojoule labels for both the title and the
      // unit.
      if(AppUtils.useCalories) {
         titleKey = "GraphViewLabelCaloriesRate";
      } else {
         titleKey = "GraphViewLabelEnergyBurnRate";
      }

      this.setGraphTitle(AppUtils.localize(titleKey));
      String unitKey;
      if(AppUtils.useCalories) {
         unitKey = "caloriesRateMeasure";
      } else {
         unitKey = "kilojoulesRateMeasure";
      }

      this.setUnitLabel(AppUtils.localize(unitKey));
   }

   @Override
   void refreshGraph() {
      // Without a current point both axes are cleared, so nothing old stays drawn.
      if (this.getCurrentPoint() != null) {
         HorizontalChartAxis axis = new ConvertedGraphView(this.getContext(), 5, this.userProfile, false);
         axis.setSelected(this.isHighlighted());
         this.setPrimaryAxis(axis);
         CalorieSeries series = new CalorieSeries(this.getContext(), 3, this.userProfile, false);
         series.setSelected(this.isHighlighted());
         series.setCurrentValue(this.getCurrentPoint().getSpeed());
         this.setSecondaryAxis(series);
      } else {
         this.setPrimaryAxis(null);
         this.setSecondaryAxis(null);
      }

   }
}
