package com.lanteza.meter;

import android.content.Context;

final class StepCadenceGraphPresenter extends GraphView2 {

  private DistanceUnit2 units;

  StepCadenceGraphPresenter(Context context) {
    super(context);
  }

  @Override void buildGraphs() {
    // Without data both series are cleared, so no stale graph stays on screen.
    if (getData() == null) {
      setPrimarySeries(null);
      setSecondarySeries(null);
    } else {
      GraphSeries series = new ConvertedGraphView(getContext(), 5, units, false);
      series.setSelected(isSelected());
      setPrimarySeries(series);

      RawValueSeries series2 = new RawValueSeries(getContext(), 3, units, false);
      series2.setSelected(isSelected());
      // Only the secondary series follows the data's highlight flag.
      series2.setTicksHighlighted(getData().isHighlighted());
      setSecondarySeries(series2);
    }
  }

  /**
   * Call this before buildGraphs and setupLabels, because both read units and would otherwise pass
   * null.
   */
  void setUnits(DistanceUnit2 unit) {
    units = unit;
  }

  @Override MetricGraphType getGraphType() {
    return MetricGraphType.StepCadenceByDistance;
  }

  @Override MetricType getGraphStyle() {
    return MetricType.StepCadence;
  }

  @Override void setupLabels() {
    super.setupLabels();
    // Both side axes are built from the same distance units.
    setLeftAxis(createDistanceAxis(units));
    setRightAxis(createDistanceAxis(units));
    setBottomAxis(createBottomAxis(units));
    setPadding(createPadding());
    setLegend(createLegend());
    setAnnotation(createAnnotation());
    setTitle(AppUtils.localize("GraphViewLabelStepCadence"));
    setSubtitle(AppUtils.localize("stepCadenceMeasurePlu"));
  }
}
