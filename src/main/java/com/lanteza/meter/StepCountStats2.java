/*
 * Step-count-by-time graph whose axes are built only when map styles are present. reset restores
 * the default time and step ranges and the title after the base reset.
 */
package com.lanteza.meter;

import android.content.Context;

final class StepCountStats2 extends GraphView2 {
	StepCountStats2(Context context) {
		super(context);
	}

	@Override
	void buildSeries() {
		// Both axes share the viewport and settings, and each copies the current highlight state;
		// without map styles, both axes are cleared.
		if (getMapStyles() != null) {
			int valueCount = 3;
			DistanceUnit2 unit = DistanceUnit2.None;
			boolean flag = false;
			HorizontalChartAxis summaryStatistic = new SummaryStatistic(getViewport(), valueCount, unit, flag);
			summaryStatistic.setSelected(isHighlighted());
			setLeftAxis(summaryStatistic);
			SpeedGraph chartGraph = new SpeedGraph(getViewport(), valueCount, unit, flag);
			chartGraph.setSelected(isHighlighted());
			setRightAxis(chartGraph);
			return;
		}
		setLeftAxis(null);
		setRightAxis(null);
	}

	@Override
	MetricGraphType getGraphType() {
		return MetricGraphType.StepCountByTime;
	}

	@Override
	MetricType getMetricType() {
		return MetricType.StepCount;
	}

	@Override
	void reset() {
		super.reset();
		// The x range spans the default time bounds, and the default maximum also serves as the
		// minimum x range.
		setLeftBound(getDefaultTimeMin());
		setRightBound(getDefaultTimeMax());
		setMinRangeX(getDefaultTimeMax());
		// The top bound is 0 and the bottom bound is the default step maximum.
		setTopBound(0.0f);
		setBottomBound(getDefaultStepCountMax());
		setMinRangeY(getDefaultStepCountMinRange());
		setTitle(AppUtils.localize("StatsItemSteps"));
	}
}
