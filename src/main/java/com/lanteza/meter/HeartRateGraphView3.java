/*
 * Graph of heart rate over time. buildSeries installs the two axes only when map styles are
 * present. reset restores the default time and heart-rate bounds and sets the localized title and
 * unit subtitle.
 */
package com.lanteza.meter;

import android.content.Context;

final class HeartRateGraphView3 extends GraphView2 {
	HeartRateGraphView3(Context context) {
		super(context);
	}

	@Override
	void buildSeries() {
		// Without map styles both axes are cleared rather than left from an earlier build.
		if (getMapStyles() != null) {
			HorizontalChartAxis repSeries = new SummaryStatistic(getViewport(), 3, DistanceUnit2.None, false);
			repSeries.setSelected(isHighlighted());
			setLeftAxis(repSeries);
			DirectMeasure graphSeries = new DirectMeasure(getViewport(), 3, DistanceUnit2.None, false);
			graphSeries.setSelected(isHighlighted());
			setRightAxis(graphSeries);
		} else {
			setLeftAxis(null);
			setRightAxis(null);
		}
	}

	@Override
	MetricGraphType getGraphType() { return MetricGraphType.HeartRateByTime; }
	@Override
	MetricType getMetricType() { return MetricType.HeartRate; }

	@Override
	void reset() {
		super.reset();
		setLeftBound(getDefaultTimeMin());
		setRightBound(getDefaultTimeMax());
		// The minimum x range equals the default time maximum, so zooming cannot narrow the time
		// span below the full default window.
		setMinRangeX(getDefaultTimeMax());
		// The top bound gets the heart-rate minimum and the bottom bound the maximum. This is the
		// same pairing as DistanceGraphView, whose getMin reads the top and getMax the bottom.
		setTopBound(getDefaultHeartRateMin());
		setBottomBound(getDefaultHeartRateMax());
		setMinRangeY(getDefaultHeartRateMinRange());
		// configure label & suffix
		setTitle(AppUtils.localize("GraphViewLabelHeartRate"));
		setSubtitle(AppUtils.localize("heartRateMeasurePlu"));
	}

}
