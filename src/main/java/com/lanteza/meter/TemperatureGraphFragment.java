package com.lanteza.meter;

import android.content.Context;

/**
 * Graphs temperature over time with a distance series as the primary series and a run summary
 * series as the secondary.
 */
final class TemperatureGraphFragment extends GraphView2 {
	TemperatureGraphFragment(Context context) {
		super(context);
	}

	@Override
	MetricType getDataType() {
		return MetricType.Temperature;
	}

	@Override
	MetricGraphType getGraphType() {
		return MetricGraphType.TemperatureByTime;
	}

	@Override
	void configureGraph() {
		super.configureGraph();

		setPrimaryMarkerColor(getMarkerColor());
		setPrimaryFillColor(getFillColor());
		setPrimaryLineColor(getLineColor());
		setSecondaryMarkerColor(getSecondaryMarkerColor());
		setSecondaryFillColor(getSecondaryFillColor());
		setSecondaryLineColor(getSecondaryLineColor());

		setValueLabel(AppUtils.localize("GraphViewLabelTemperature"));
		// The unit label is the Celsius or Fahrenheit degree sign, chosen by the app's unit
		// setting.
		setUnitLabel(AppUtils.useCelsius ? "\u2103" : "\u2109");
	}

	@Override
	void refreshGraphSeries() {
		if (getRunData() != null) {
			HorizontalChartAxis ds = new SummaryStatistic(getGraphContext(), 3, DistanceUnit.None, false);
			ds.setAxisScale(getAxisScale());
			setPrimarySeries(ds);

			ImperialSummary imperialSummary = new ImperialSummary(getGraphContext(), 3, DistanceUnit.None, false);
			imperialSummary.setAxisScale(getAxisScale());
			imperialSummary.setStatistics(getRunData().getStatistics());
			setSecondarySeries(imperialSummary);
		} else {
			// With no run data both series are cleared, so no stale series stays on the graph.
			setPrimarySeries(null);
			setSecondarySeries(null);
		}
	}
}
