/*
 * Chart view for ascent plotted against distance, in the unit given through setDistanceUnit. reset
 * sets default bounds, the title and a unit subtitle. buildSeries attaches two converted axes,
 * both following the highlight state, only while getMapStyles returns a value.
 */
package com.lanteza.meter;

import android.content.Context;

final class AscentGraphView extends GraphView2 {
  private DistanceUnit2 units;

	AscentGraphView(Context context) {
		super(context);
	}

	@Override
	void buildSeries() {
		// Without map styles both axes are removed, so none are kept from an earlier build.
		if (getMapStyles() != null) {
			HorizontalChartAxis distanceAxis = new ConvertedGraphView(getViewport(), 5, this.units, false);
			distanceAxis.setSelected(isHighlighted());
		  setLeftAxis(distanceAxis);
			ConvertedValueSeries ascentAxis = new ConvertedValueSeries(getViewport(), 3, this.units, false);
      ascentAxis.setSelected(isHighlighted());
			setRightAxis(ascentAxis);
		} else {
			setLeftAxis(null);
			setRightAxis(null);
		}
	}

	void setDistanceUnit(DistanceUnit2 newUnits) {
		this.units = newUnits;
	}

	@Override
	MetricGraphType getGraphType() {
		return MetricGraphType.AscentByDistance;
	}

	@Override
	MetricType getMetricType() {
		return MetricType.Ascent;
	}

	@Override
	void reset() {
		super.reset();
		setLeftBound(0.0f);
		setRightBound(distanceStep(this.units));
		setMinRangeX(distanceStep(this.units));
		setTopBound(getDefaultAscentMin());
		setBottomBound(getDefaultAscentMax());
		setTitle(AppUtils.localize("GraphViewLabelAscent"));
		// A null unit, as before setDistanceUnit is called, falls through to the nautical-miles
		// subtitle.
		if (this.units == DistanceUnit2.Miles) {
			setSubtitle(AppUtils.localize("minorDistanceMeasureMiles"));
		} else if (this.units == DistanceUnit2.Kilometers) {
			setSubtitle(AppUtils.localize("minorDistanceMeasureKilometers"));
		} else {
			setSubtitle(AppUtils.localize("minorDistanceMeasureNauticalMiles"));
		}
	}
}
