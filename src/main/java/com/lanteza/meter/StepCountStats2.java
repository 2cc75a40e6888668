package com.lanteza.meter;

import android.content.Context;

/**
 * Step count statistics graph over time.
 */
final class StepCountStats2 extends GraphView2 {
	StepCountStats2(Context context) {
		super(context);
	}

	/**
	 * Builds the summary and graph when a data source exists; otherwise both are cleared, so the
	 * view never shows data left from an earlier source.
	 */
	@Override
	void refreshItems() {
		if (getDataSource() != null) {
			// Both views get the same value count, unit and flag so they stay in step with each
			// other.
			int valueCount = 3;
			DistanceUnit2 unit = DistanceUnit2.None;
			boolean flag = false;
			HorizontalChartAxis summaryStatistic = new SummaryStatistic(getHostContext(), valueCount, unit, flag);
			summaryStatistic.setSelected(getSelectionState());
			setSummary(summaryStatistic);
			SpeedGraph chartGraph = new SpeedGraph(getHostContext(), valueCount, unit, flag);
			chartGraph.setSelected(getSelectionState());
			chartGraph.setLimit(getDataSource().getLimit());
			setGraph(chartGraph);
			return;
		}

		setSummary(null);
		setGraph(null);
	}

	@Override
	MetricGraphType getStatsType() {
		return MetricGraphType.StepCountByTime;
	}

	@Override
	MetricType getStatsItem() {
		return MetricType.StepCount;
	}

	@Override
	void configure() {
		super.configure();
		setTotalLabel(totalLabel());
		setAverageLabel(averageLabel());
		setMaximumLabel(maximumLabel());
		setMinimumLabel(minimumLabel());
		setRangeLabel(rangeLabel());
		setUnitLabel(unitLabel());
		setTitle(AppUtils.localize("StatsItemSteps"));
		setSubtitle(null);
	}
}
