package com.lanteza.meter;

import android.content.Context;

/**
 * Grade over time, drawn as a range series under a grade value series.
 */
final class GradeGraph extends GraphView2 {
	private DistanceUnit2 units;

	GradeGraph(Context context) {
		super(context);
	}

	@Override
	void buildSeries() {
		// Without run data both series are cleared.
		if (getRunData() != null) {
			GraphSeries gradeRange = new SummaryStatistic(getDataSource(), 3, this.units, false);

			gradeRange.setSelected(isHighlighted());
			setFirstSeries(gradeRange);

			DistanceGraphView grade = new DistanceGraphView(getDataSource(), 3, this.units, false);

			grade.setSelected(isHighlighted());
			// Ticks are highlighted only while the run data is valid.
			grade.setTicksHighlighted(getRunData().isValid());
			setSecondSeries(grade);
		} else {
			setFirstSeries(null);
			setSecondSeries(null);
		}
	}

	void setUnits(DistanceUnit2 units) {
		this.units = units;
	}

	@Override
	MetricGraphType getGraphType() {
		return MetricGraphType.GradeByTime;
	}

	@Override
	MetricType getMetric() {
		return MetricType.Grade;
	}

	@Override
	void refreshLabels() {
		super.refreshLabels();
		setMinValue(getMinValue());
		setMaxValue(getMaxValue());
		setStepValue(getStepValue());
		// Grade labels take no unit because grade is shown as a percentage.
		setMinLabel(getGradeMin());
		setMaxLabel(getGradeMax());
		setStepLabel(getGradeStep());
		setTitle(AppUtils.localize("StatsItemGrade"));
		setUnitName("%");
	}
}
