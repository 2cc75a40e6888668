/*
 * Plots a run's ElevationData points with scale on x and radius on y, valid where isValidValue
 * accepts radius. When the run has points, the constructor first recomputes calories on that data
 * using the inverse of the run's CaloriesUseElevation setting.
 */
package com.lanteza.meter;

final class DataSeries2 extends RunDataSeries
{
	private DataSeries2(int runId)
	{
		super(runId);
		if (this.size2() > 0)
		{
			RunStore record = RunStore.loadRun(runId, OptionSet.of(RunField.CaloriesUseElevation));
			// If the run record cannot be loaded, calories are left as they were.
			if (record != null)
			{
				ElevationData data = this.getData();
				if (data != null)
					data.computeCalories(!record.isCaloriesUseElevation());
			}
		}
	}

	static DataSeries2 create(int runId)
	{
		DataSeries2 series = new DataSeries2(runId);
		return series.size2() == 0 ? null : series;
	}

	@Override
	boolean hasDataAtIndex(int index)
	{
		return !AppUtils.isValidValue(this.getData().getPoints()[index].radius);
	}

	@Override
	Frame bounds()
	{
		ElevationData data = this.getData();
		// The y range comes from the minimum and maximum adjusted speed; x spans the first to the
		// last point's scale.
		return Frame.fromDoubles(data.getPoints()[0].scale, data.getMinAdjustedSpeed(), data.getPoints()[data.getPointCount() - 1].scale - data.getPoints()[0].scale, data.getMaxAdjustedSpeed() - data.getMinAdjustedSpeed());
	}

	@Override
	FloatVector2 pointAtIndex(int index)
	{
		CoordinatePoint sample = this.getData().getPoints()[index];
		return FloatVector2.of(sample.scale, sample.radius);
	}

	@Override
	boolean isValidAtIndex(int index)
	{
		return AppUtils.isValidValue(this.getData().getPoints()[index].radius);
	}
}
