package com.lanteza.meter;

import android.content.Context;

final class HeartRateGraphView3 extends GraphView2 {
	HeartRateGraphView3(Context context) {
		super(context);
	}

	@Override
	void configureGraphs() {
		// With no source, both series are cleared so no stale graph stays drawn.
		if (getSource() != null) {
			HorizontalChartAxis repSeries = new SummaryStatistic(getFrame(), 3, DistanceUnit2.None, false);
			repSeries.setSelected(isSelectedSeries());
			setPrimarySeries(repSeries);
			
			DirectMeasure graphSeries = new DirectMeasure(getFrame(), 3, DistanceUnit2.None, false);
			graphSeries.setSelected(isSelectedSeries());
			graphSeries.setTicksHighlighted(getSource().isHighlighted());
			setSecondarySeries(graphSeries);
		} else {
			setPrimarySeries(null);
			setSecondarySeries(null);
		}
	}

	@Override
	MetricGraphType getGraphType() { return MetricGraphType.HeartRateByTime; }
	@Override
	MetricType getKind() { return MetricType.HeartRate; }

	@Override
	void applyConfiguration() {
		// The base configuration runs first, so the heart-rate bounds, step and labels below
		// override it.
		super.applyConfiguration();

		setLowerBound(getLowerBound());
		setUpperBound(getUpperBound());
		setStep(getStepSize());
		setPrecision(getPrecision());
		setRangeMax(getRangeMax());
		setRangeMin(getRangeMin());

		// configure label & suffix
		setLabel(AppUtils.localize("GraphViewLabelHeartRate"));
		setSuffix(AppUtils.localize("heartRateMeasurePlu"));
	}

}
