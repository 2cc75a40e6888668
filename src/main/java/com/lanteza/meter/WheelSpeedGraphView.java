package com.lanteza.meter;

import android.content.Context;

/**
 * Graph of wheel speed over run time, with a distance primary series and a value secondary series.
 */
final class WheelSpeedGraphView extends GraphView2 {
	WheelSpeedGraphView(Context context) {
		super(context);
	}

	@Override
	void buildGraph() {
		// With no run data both series are cleared, so nothing is drawn.
		if (getRunData() != null) {
			SummaryStatistic primarySeries = new SummaryStatistic(getDataSource(), 3, DistanceUnit.None, false);
			primarySeries.setSelected(isSelected());
			setPrimarySeries(primarySeries);

			PlainValueSeries secondarySeries = new PlainValueSeries(getDataSource(), 3, DistanceUnit.None, false);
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
		return MetricGraphType.WheelSpeedByRunTime;
	}

	@Override
	MetricType getMetric() {
		return MetricType.WheelSpeed;
	}

	@Override
	void configureLabels() {
		super.configureLabels();
		setMinValue(getMinValue());
		setMaxValue(getMaxValue());
		setStepValue(getStepValue());
		setAverageValue(getAverageSpeed());
		setPeakValue(getPeakSpeed());
		setTotalValue(getTotalSpeed());
		
		String title = AppUtils.localize("GraphViewLabelWheelSpeed");
		setTitle(title);
		
		String units = AppUtils.localize("wheelRPMMeasurePlu");
		setUnits(units);
	}
}
