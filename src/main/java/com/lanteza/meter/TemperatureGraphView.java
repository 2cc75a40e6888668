/*
 * Temperature-by-distance graph. buildSeries sets a left and a right axis built from the stored
 * distance unit and highlight state, or clears both when there are no map styles. reset sets the x
 * span to one distanceStep of that unit, the default temperature bounds, the title, and a Celsius
 * or Fahrenheit symbol chosen by AppUtils.useCelsius. setDistanceUnit only stores the unit for
 * these later calls.
 */
package com.lanteza.meter;

import android.content.Context;

final class TemperatureGraphView extends GraphView2 {
	// State
	private DistanceUnit2 source;

	@Override
	void buildSeries() {
		if (getMapStyles() != null) {
			HorizontalChartAxis primarySeries = new ConvertedGraphView(getViewport(), 5,
					source, false);
			primarySeries.setSelected(isHighlighted());
			setLeftAxis(primarySeries);
			ImperialSummary secondarySeries = new ImperialSummary(getViewport(), 3, source,
					false);
			secondarySeries.setSelected(isHighlighted());
			setRightAxis(secondarySeries);
		} else {
			setLeftAxis(null);
			setRightAxis(null);
		}
	}

	void setDistanceUnit(DistanceUnit2 value) {
		source = value;
	}

	@Override
	MetricGraphType getGraphType() {
		return MetricGraphType.TemperatureByDistance;
	}

	@Override
	MetricType getMetricType() {
		return MetricType.Temperature;
	}

	@Override
	void reset() {
		super.reset();
		setLeftBound(0.0f);
		setRightBound(distanceStep(this.source));
		setMinRangeX(distanceStep(this.source));
		setTopBound(getDefaultTemperatureMin());
		setBottomBound(getDefaultTemperatureMax());
		setTitle(AppUtils.localize("GraphViewLabelTemperature"));
		setSubtitle(AppUtils.useCelsius ? "\u2103" : "\u2109");
	}

	TemperatureGraphView(Context context) {
		super(context);
	}
}
