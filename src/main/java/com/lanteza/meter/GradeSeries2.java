/*
 * Charts an ElevationData point list with height on x and originX, converted for display, on y. A
 * negative originX marks a missing value: isValidAtIndex rejects it, hasDataAtIndex reports it,
 * and pointAtIndex plots 0 in its place. createOrNull returns null for an empty series, and bounds
 * takes the y range from the data's min and max speed metric.
 */
package com.lanteza.meter;

final class GradeSeries2 extends RunDataSeries
{
    private GradeSeries2(int id)
    {
        super(id);
    }

    static GradeSeries2 createOrNull(int id)
    {
        GradeSeries2 series = new GradeSeries2(id);
        return series.size2() == 0 ? null : series;
    }

    @Override
    boolean hasDataAtIndex(int index)
    {
        return getData().getPoints()[index].originX < 0;
    }

    @Override
    Frame bounds()
    {
        ElevationData data = getData();

        return Frame.fromDoubles
        (
            data.getPoints()[0].height,
            data.getMinSpeedMetric(),
            data.getPoints()[data.getPointCount() - 1].height - data.getPoints()[0].height,
            data.getMaxSpeedMetric() - data.getMinSpeedMetric()
        );
    }

    @Override
    FloatVector2 pointAtIndex(int index)
    {
        CoordinatePoint point = getData().getPoints()[index];
        double cumulativeClimb = point.originX >= 0 ? AppUtils.toDisplayValue(point.originX) : 0.0;
        return FloatVector2.fromDoubles(point.height, cumulativeClimb);
    }

    @Override
    boolean isValidAtIndex(int index)
    {
        return getData().getPoints()[index].originX >= 0;
    }
}
