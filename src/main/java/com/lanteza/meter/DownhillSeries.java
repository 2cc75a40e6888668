/*
 * Plots elevation-data points with width on x and originX on y, treating a negative originX as a
 * gap; forRun returns null when no points result. pointAtIndex clamps a negative value to 0, so a
 * gap still yields a point on the axis.
 */
package com.lanteza.meter;

final class DownhillSeries extends RunDataSeries {

	private DownhillSeries(final int activityID) {
		super(activityID);
	}

	static DownhillSeries forRun(final int runID) {
		final DownhillSeries series = new DownhillSeries(runID);

		return (series.size2() == 0) ? null : series;
	}

	@Override
	boolean hasDataAtIndex(final int index) {
		return (getData().getPoints()[index].originX < 0.0);
	}

	@Override
	Frame bounds() {
		final ElevationData data = getData();

		return Frame.fromDoubles(data.getPoints()[0].width, data.getMinElevation(), data.getPoints()[data.getPointCount() - 1].width - data.getPoints()[0].width, data.getMaxElevation() - data.getMinElevation());
	}

	@Override
	FloatVector2 pointAtIndex(final int index) {
		final CoordinatePoint value = (getData().getPoints()[index]);
		final double y = (value.originX < 0.0D) ? 0.0D : value.originX;

		return FloatVector2.fromDoubles(value.width, y);
	}

	@Override
	boolean isValidAtIndex(final int index) {
		return (getData().getPoints()[index].originX >= 0.0D);
	}

}
