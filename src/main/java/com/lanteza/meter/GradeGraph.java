/*
 * Grade-over-time graph. When map styles exist, buildSeries puts a SummaryStatistic on the left
 * axis and a DistanceGraphView on the right, both with argument 3 and the current units. reset
 * restores default time and grade bounds and sets only a title.
 */
package com.lanteza.meter;

import android.content.Context;

final class GradeGraph extends GraphView2 {
	private DistanceUnit2 units;

	GradeGraph(Context context) {
		super(context);
	}

	@Override
	void buildSeries() {
		// Without map styles, both axes are cleared.
		if (getMapStyles() != null) {
			HorizontalChartAxis gradeRange = new SummaryStatistic(getViewport(), 3, this.units, false);
			gradeRange.setSelected(isHighlighted());
			setLeftAxis(gradeRange);
			// The right axis here is a DistanceGraphView, not the ConvertedValueSeries used by the
			// altitude and descent graphs.
			DistanceGraphView grade = new DistanceGraphView(getViewport(), 3, this.units, false);
			grade.setSelected(isHighlighted());
			setRightAxis(grade);
		} else {
			setLeftAxis(null);
			setRightAxis(null);
		}
	}

	void setDistanceUnit(DistanceUnit2 units) {
		this.units = units;
	}

	@Override
	MetricGraphType getGraphType() {
		return MetricGraphType.GradeByTime;
	}

	@Override
	MetricType getMetricType() {
		return MetricType.Grade;
	}

	@Override
	void reset() {
		// Grade defaults take no units, so reset sets no subtitle and units matter only in
		// buildSeries.
		super.reset();
		setLeftBound(getDefaultTimeMin());
		setRightBound(getDefaultTimeMax());
		setMinRangeX(getDefaultTimeMax());
		setTopBound(getDefaultGradeMin());
		setBottomBound(getDefaultGradeMax());
		setMinRangeY(getDefaultGradeMinRange());
		setTitle(AppUtils.localize("StatsItemGrade"));
	}
}
