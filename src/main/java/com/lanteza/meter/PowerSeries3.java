/*
 * Plots a run's power samples with endX on x and power on y, treating a sample as valid when
 * isValidPower accepts it; hasDataAtIndex returns the reverse.
 */
package com.lanteza.meter;

final class PowerSeries3 extends MeasureSeries
{
	private PowerSeries3(int runId)
	{
		super(runId);
	}

	static PowerSeries3 create(int runId)
	{
		PowerSeries3 series = new PowerSeries3(runId);
		return series.size2() == 0 ? null : series;
	}

	@Override
	boolean hasDataAtIndex(int index)
	{
		return !AppUtils.isValidPower(this.getSource().getSamples()[index].power);
	}

	@Override
	Frame bounds()
	{
		RevolutionStats stats = this.getSource();
		// y spans min to max power; for example, endX 0 to 3600 with power 90 to 410 gives 0, 90,
		// 3600, 320.
		return Frame.of(stats.getSamples()[0].endX, stats.getMinPower(), stats.getSamples()[stats.getSampleCount() - 1].endX - stats.getSamples()[0].endX, stats.getMaxPower() - stats.getMinPower());
	}

	@Override
	FloatVector2 pointAtIndex(int index)
	{
		SampleRecord sample = this.getSource().getSamples()[index];
		return FloatVector2.of(sample.endX, sample.power);
	}

	@Override
	boolean isValidAtIndex(int index)
	{
		return AppUtils.isValidPower(this.getSource().getSamples()[index].power);
	}
}
