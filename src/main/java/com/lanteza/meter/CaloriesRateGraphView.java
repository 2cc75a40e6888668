package com.lanteza.meter;

import android.content.Context;

/**
 * Graph of energy burn rate over time.
 */
final class CaloriesRateGraphView extends GraphView2 {
	CaloriesRateGraphView(Context context) {
		super(context);
	}

	@Override
	void buildGraph() {
		// With no run data both series are cleared, so nothing is drawn.
		if (getRunData() != null) {
			SummaryStatistic primarySeries = new SummaryStatistic(getDataSource(), 3, DistanceUnit.None, false);
			primarySeries.setSelected(isSelected());
			setPrimarySeries(primarySeries);

			CalorieSeries secondarySeries = new CalorieSeries(getDataSource(), 3, DistanceUnit.None, false);
			secondarySeries.setSelected(isSelected());
			secondarySeries.setValues(getRunData().getValues());
			setSecondarySeries(secondarySeries);
		} else {
			setPrimarySeries(null);
			setSecondarySeries(null);
		}
	}

	@Override
	MetricGraphType getKind() {
		return MetricGraphType.CaloriesRateByTime;
	}

	@Override
	MetricType getMetric() {
		return MetricType.CaloriesRate;
	}

	@Override
	void configureLabels() {
		super.configureLabels();
		setMinValue(getMinValue());
		setMaxValue(getMaxValue());
		setStepValue(getStepValue());
		setAverageValue(getAverageCalories());
		setPeakValue(getPeakCalories());
		setTotalValue(getTotalCalories());
		
		// Title and units follow the calories or kilojoules setting.
		String title = AppUtils.localize(AppUtils.useCalories ? "GraphViewLabelCaloriesRate" : "GraphViewLabelEnergyBurnRate");
		setTitle(title);
		
		String units = AppUtils.localize(AppUtils.useCalories ? "caloriesRateMeasure" : "kilojoulesRateMeasure");
		setUnits(units);
	}
}
