package com.lanteza.meter;

import android.content.Context;

final class TemperatureGraphView extends GraphView2 {
	// State
	private DistanceUnit source;

	@Override
	void rebuildSeries() {
		// Without a summary, both series are cleared so stale graphs are not drawn.
		if (getSummary() != null) {
			HorizontalChartAxis primarySeries = new ConvertedGraphView(getContext(), 5,
					source, false);
			primarySeries.setSelected(isHighlighted());
			setPrimarySeries(primarySeries);

			ImperialSummary secondarySeries = new ImperialSummary(getContext(), 3, source,
					false);
			secondarySeries.setSelected(isHighlighted());
			// Only the secondary series takes the summary baseline.
			secondarySeries.setBaseline(getSummary().getBaseline());
			setSecondarySeries(secondarySeries);
		} else {
			setPrimarySeries(null);
			setSecondarySeries(null);
		}
	}

	void setSource(DistanceUnit value) {
		source = value;
	}

	@Override
	MetricGraphType getGraphKind() {
		return MetricGraphType.TemperatureByDistance;
	}

	@Override
	MetricType getMetricType() {
		return MetricType.Temperature;
	}

	@Override
	void configure() {
		super.configure();

		// Max and min X both come from the same computeRange call on source.
		setMaxX(computeRange(source));
		setMinX(computeRange(source));
		setStepX(computeStep(source));
		setGridWidth(getGridWidth());
		setGridHeight(getGridHeight());
		setLabelSpacing(getLabelSpacing());
		setTitle(AppUtils.localize("GraphViewLabelTemperature"));

		// Picks the Celsius or Fahrenheit sign from the global unit setting.
		setUnitLabel(AppUtils.useCelsius ? "\u2103" : "\u2109");
	}

	TemperatureGraphView(Context context) {
		super(context);
	}
}
