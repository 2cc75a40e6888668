package com.lanteza.meter;

import android.content.Context;

/**
 * Graph of cycle cadence over run time.
 */
final class CycleCadenceGraphView extends GraphView2 {
	CycleCadenceGraphView(Context context) {
		super(context);
	}

	@Override
	void buildGraph() {
		// With no run data both series are cleared, so nothing is drawn.
		if (getRunData() != null) {
			SummaryStatistic primarySeries = new SummaryStatistic(getDataSource(), 3, DistanceUnit.None, false);
			primarySeries.setSelected(isSelected());
			setPrimarySeries(primarySeries);

			SpeedGraphSeries2 secondarySeries = new SpeedGraphSeries2(getDataSource(), 3, DistanceUnit.None, false);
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
		return MetricGraphType.CycleCadenceByRunTime;
	}

	@Override
	MetricType getMetric() {
		return MetricType.CycleCadence;
	}

	@Override
	void configureLabels() {
		super.configureLabels();
		setMinValue(getMinValue());
		setMaxValue(getMaxValue());
		setStepValue(getStepValue());
		setAverageValue(getAverageCadence());
		setPeakValue(getPeakCadence());
		setTotalValue(getTotalCadence());
		
		String title = AppUtils.localize("GraphViewLabelCycleCadence");
		setTitle(title);
		
		String units = AppUtils.localize("cycleCadenceMeasurePlu");
		setUnits(units);
	}
}
