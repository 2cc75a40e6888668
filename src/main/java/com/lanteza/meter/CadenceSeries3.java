/*
 * Plots a run's step samples as a chart line, with cumulativeClimb on the x axis and grade on the
 * y axis; a point is valid when grade passes isValidStepCadence, and hasDataAtIndex returns the
 * opposite.
 */
package com.lanteza.meter;

final class CadenceSeries3 extends ChartSeriesBase
{
	private CadenceSeries3(int intervalsId)
	{
		super(intervalsId);
	}

	static CadenceSeries3 create(int runId)
	{
		CadenceSeries3 series = new CadenceSeries3(runId);
		return series.size2() == 0 ? null : series;
	}

	@Override
	boolean hasDataAtIndex(int index)
	{
		return (!AppUtils.isValidStepCadence(this.getSource().getSamples()[index].grade));
	}

	@Override
	Frame bounds()
	{
		StepRunData data = this.getSource();
		// The arguments are first x, minimum steps per minute, x span and y span; for example,
		// climbs 10 and 110 with min 150 and max 180 give 10, 150, 100, 30.
		return Frame.of(data.getSamples()[0].cumulativeClimb, data.getMinStepsPM(), data.getSamples()[data.getCount5() - 1].cumulativeClimb - data.getSamples()[0].cumulativeClimb, data.getMaxStepsPM() - data.getMinStepsPM());
	}

	@Override
	FloatVector2 pointAtIndex(int index)
	{
		AltitudeSample sample = this.getSource().getSamples()[index];
		return FloatVector2.of(sample.cumulativeClimb, sample.grade);
	}

	@Override
	boolean isValidAtIndex(int index)
	{
		return AppUtils.isValidStepCadence(this.getSource().getSamples()[index].grade);
	}
}
