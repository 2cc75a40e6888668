/*
 * Graph of step cadence over distance. reset sets the default ranges and the localized titles, and
 * buildSeries attaches or clears the two axis objects. Both use the unit from setDistanceUnit,
 * which stays null until that call, so the call should come before buildSeries and reset.
 */
package com.lanteza.meter;

import android.content.Context;

final class StepCadenceGraphPresenter extends GraphView2 {

  private DistanceUnit2 units;

  StepCadenceGraphPresenter(Context context) {
    super(context);
  }

  @Override void buildSeries() {
    // Without map styles both axes are cleared; otherwise new axes follow the current highlight
    // state.
    if (getMapStyles() == null) {
      setLeftAxis(null);
      setRightAxis(null);
    } else {
      HorizontalChartAxis series = new ConvertedGraphView(getViewport(), 5, units, false);
      series.setSelected(isHighlighted());
      setLeftAxis(series);
      RawValueSeries series2 = new RawValueSeries(getViewport(), 3, units, false);
      series2.setSelected(isHighlighted());
      setRightAxis(series2);
    }
  }

  void setDistanceUnit(DistanceUnit2 unit) {
    units = unit;
  }

  @Override MetricGraphType getGraphType() {
    return MetricGraphType.StepCadenceByDistance;
  }

  @Override MetricType getMetricType() {
    return MetricType.StepCadence;
  }

  @Override void reset() {
    super.reset();
    // X starts at 0 and spans one distance step of the current unit, and that step is also the
    // smallest allowed X range.
    setLeftBound(0.0f);
    setRightBound(distanceStep(this.units));
    setMinRangeX(distanceStep(this.units));
    setTopBound(getDefaultStepCadenceMin());
    setBottomBound(getDefaultStepCadenceMax());
    setTitle(AppUtils.localize("GraphViewLabelStepCadence"));
    setSubtitle(AppUtils.localize("stepCadenceMeasurePlu"));
  }
}
