package com.lanteza.meter;

import android.content.Context;

final class AscentGraphView extends GraphView2 {
  private DistanceUnit units;

	AscentGraphView(Context context) {
		super(context);
	}

	@Override
	void rebuildAxes() {
		if (this.getDataset() != null) {
			HorizontalChartAxis distanceAxis = new ConvertedGraphView(this.getViewContext(), 5, this.units, false);
			distanceAxis.setSelected(this.isSelectionEnabled());
		  setHorizontalAxis(distanceAxis);

			ConvertedValueSeries ascentAxis = new ConvertedValueSeries(this.getViewContext(), 3, this.units, false);
      ascentAxis.setSelected(this.isSelectionEnabled());
      ascentAxis.setTicksHighlighted(this.getDataset().isTicksHighlighted());
			setVerticalAxis(ascentAxis);
		} else {
			setHorizontalAxis(null);
			setVerticalAxis(null);
		}
	}

	void setUnits(DistanceUnit newUnits) {
		this.units = newUnits;
	}

	@Override
	MetricGraphType getGraphKind() {
		return MetricGraphType.AscentByDistance;
	}

	@Override
	MetricType getGraphMetric() {
		return MetricType.Ascent;
	}

	@Override
	void applySettings() {
		super.applySettings();

		setHorizontalFactor(horizontalFactor(this.units));
		setHorizontalLabelFactor(horizontalFactor(this.units));
		setVerticalFactor(verticalFactor(this.units));
		setHorizontalStep(horizontalStep(this.units));
		setVerticalStep(verticalStep(this.units));
		setVerticalRange(verticalRange(this.units));

		setValueLabel(AppUtils.localize("GraphViewLabelAscent"));
		// Any unit other than miles or kilometres falls back to the nautical-mile label.
		if (this.units == DistanceUnit.Miles) {
			setUnitLabel(AppUtils.localize("minorDistanceMeasureMiles"));
		} else if (this.units == DistanceUnit.Kilometers) {
			setUnitLabel(AppUtils.localize("minorDistanceMeasureKilometers"));
		} else {
			setUnitLabel(AppUtils.localize("minorDistanceMeasureNauticalMiles"));
		}
	}
}
