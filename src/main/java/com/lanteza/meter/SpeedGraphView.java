package com.lanteza.meter;

import android.content.Context;

/**
 * Speed or pace graph. setUnits and setPaceMode must be called before the graphs and axes are
 * built.
 */
final class SpeedGraphView extends GraphView2 {
   private boolean paceMode;
   private DistanceUnit2 units;

   SpeedGraphView(Context context) {
      super(context);
   }

   @Override
   void buildGraphs() {
      // Without a series, both graphs are cleared.
      if (this.getSeries() != null) {
         ConvertedGraphView graph = new ConvertedGraphView(this.getContext(), 5, this.units, false);
         graph.setSelected(this.isSelected());
         this.setPrimaryGraph(graph);
         ScaledMetricGraph secondaryGraph = new ScaledMetricGraph(this.getContext(), 3, this.units, this.paceMode);
         secondaryGraph.setSelected(this.isSelected());
         secondaryGraph.setTicksHighlighted(this.getSeries().hasTicks());
         this.setSecondaryGraph(secondaryGraph);
      } else {
         this.setPrimaryGraph(null);
         this.setSecondaryGraph(null);
      }

   }

   void setUnits(DistanceUnit2 units) {
      this.units = units;
   }

   void setPaceMode(boolean paceMode) {
      this.paceMode = paceMode;
   }

   @Override
   MetricGraphType getDisplayType() {
      return MetricGraphType.SpeedByDistance;
   }

   @Override
   MetricType getAxisType() {
      return MetricType.Speed;
   }

   @Override
   void configureAxes() {
      super.configureAxes();
      // Both axis bounds are set from getAxisMin.
      this.setMinAxis(this.getAxisMin(this.units));
      this.setMaxAxis(this.getAxisMin(this.units));
      this.setTickInterval(this.getTickInterval(this.units));
      this.setLabelStep(this.getLabelStep(this.units));
      // In pace mode the axis uses the pace range passed through convertValue. Any unit that is
      // neither miles nor kilometres gets the nautical-mile label.
      if (this.paceMode) {
         this.setAxisMinimum((float)AppUtils.convertValue(this.getMinPace(this.units)));
         this.setAxisMaximum((float)AppUtils.convertValue(this.getMaxPace(this.units)));
         this.setTitle(AppUtils.localize("GraphViewLabelPace"));
         if (this.units == DistanceUnit2.Miles) {
            this.setUnitLabel(AppUtils.localize("majorPaceMeasureMiles"));
         } else if (this.units == DistanceUnit2.Kilometers) {
            this.setUnitLabel(AppUtils.localize("majorPaceMeasureKilometers"));
         } else {
            this.setUnitLabel(AppUtils.localize("majorPaceMeasureNauticalMiles"));
         }
      } else {
         this.setAxisMinimum(this.getMinSpeed(this.units));
         this.setAxisMaximum(this.getMaxSpeed(this.units));
         this.setTitle(AppUtils.localize("GraphViewLabelSpeed"));
         if (this.units == DistanceUnit2.Miles) {
            this.setUnitLabel(AppUtils.localize("majorSpeedMeasureMiles"));
         } else if (this.units == DistanceUnit2.Kilometers) {
            this.setUnitLabel(AppUtils.localize("majorSpeedMeasureKilometers"));
         } else {
            this.setUnitLabel(AppUtils.localize("majorSpeedMeasureNauticalMiles"));
         }
      }

   }
}
