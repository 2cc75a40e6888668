/*
 * Temperature-over-time graph: reset restores the default time and temperature bounds and labels
 * the graph, and buildSeries installs left and right axes only when map styles are present,
 * clearing them otherwise.
 */
package com.lanteza.meter;

import android.content.Context;

final class TemperatureGraphFragment extends GraphView2 {
	TemperatureGraphFragment(Context context) {
		super(context);
	}

	@Override
	MetricType getMetricType() {
		return MetricType.Temperature;
	}

	@Override
	MetricGraphType getGraphType() {
		return MetricGraphType.TemperatureByTime;
	}

	@Override
	void reset() {
		super.reset();
		setLeftBound(getDefaultTimeMin());
		setRightBound(getDefaultTimeMax());
		setMinRangeX(getDefaultTimeMax());
		setTopBound(getDefaultTemperatureMin());
		setBottomBound(getDefaultTemperatureMax());
		setTitle(AppUtils.localize("GraphViewLabelTemperature"));
		// The subtitle is the degree Celsius sign when AppUtils.useCelsius is set, otherwise the
		// degree Fahrenheit sign.
		setSubtitle(AppUtils.useCelsius ? "\u2103" : "\u2109");
	}

	@Override
	void buildSeries() {
		if (getMapStyles() != null) {
			HorizontalChartAxis ds = new SummaryStatistic(getViewport(), 3, DistanceUnit2.None, false);
			setLeftAxis(ds);
			ImperialSummary imperialSummary = new ImperialSummary(getViewport(), 3, DistanceUnit2.None, false);
			setRightAxis(imperialSummary);
		} else {
			setLeftAxis(null);
			setRightAxis(null);
		}
	}
}
