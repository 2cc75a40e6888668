/*
 * Draws speed or pace against distance for a chosen distance unit. setDistanceUnit and setPaceMode
 * only store their values, so call them before reset and buildSeries, which read both.
 */
package com.lanteza.meter;

import android.content.Context;

final class SpeedGraphView extends GraphView2 {
   private boolean paceMode;
   private DistanceUnit2 units;

   SpeedGraphView(Context context) {
      super(context);
   }

   @Override
   void buildSeries() {
      // Axes are built only when map styles are present. Otherwise both axes are cleared.
      if (getMapStyles() != null) {
         ConvertedGraphView graph = new ConvertedGraphView(getViewport(), 5, this.units, false);
         graph.setSelected(isHighlighted());
         setLeftAxis(graph);
         ScaledMetricGraph secondaryGraph = new ScaledMetricGraph(getViewport(), 3, this.units, this.paceMode);
         secondaryGraph.setSelected(isHighlighted());
         setRightAxis(secondaryGraph);
      } else {
         setLeftAxis(null);
         setRightAxis(null);
      }
   }

   void setDistanceUnit(DistanceUnit2 units) {
      this.units = units;
   }

   void setPaceMode(boolean paceMode) {
      this.paceMode = paceMode;
   }

   @Override
   MetricGraphType getGraphType() {
      return MetricGraphType.SpeedByDistance;
   }

   @Override
   MetricType getMetricType() {
      return MetricType.Speed;
   }

   @Override
   void reset() {
      super.reset();
      setLeftBound(0.0f);
      // The x range starts at one distance step for the unit and cannot be narrower than that
      // step.
      setRightBound(distanceStep(this.units));
      setMinRangeX(distanceStep(this.units));
      // In pace mode, the y range spans one major pace step, with a minor step as the smallest
      // range. Speed mode uses the default speed ranges.
      if (this.paceMode) {
         setTopBound(0.0f);
         setBottomBound(paceStepMajor(this.units));
         setMinRangeY(paceStepMinor(this.units));
      } else {
         setTopBound(0.0f);
         setBottomBound(getDefaultSpeedRange());
         setMinRangeY(getDefaultSpeedMinRange());
      }
      if (this.paceMode) {
         setTitle(AppUtils.localize("GraphViewLabelPace"));
         // Any unit other than miles or kilometres gets the nautical-mile subtitle.
         if (this.units == DistanceUnit2.Miles) {
            setSubtitle(AppUtils.localize("majorPaceMeasureMiles"));
         } else if (this.units == DistanceUnit2.Kilometers) {
            setSubtitle(AppUtils.localize("majorPaceMeasureKilometers"));
         } else {
            setSubtitle(AppUtils.localize("majorPaceMeasureNauticalMiles"));
         }
      } else {
         setTitle(AppUtils.localize("GraphViewLabelSpeed"));
         if (this.units == DistanceUnit2.Miles) {
            setSubtitle(AppUtils.localize("majorSpeedMeasureMiles"));
         } else if (this.units == DistanceUnit2.Kilometers) {
            setSubtitle(AppUtils.localize("majorSpeedMeasureKilometers"));
         } else {
            setSubtitle(AppUtils.localize("majorSpeedMeasureNauticalMiles"));
         }
      }
   }
}
