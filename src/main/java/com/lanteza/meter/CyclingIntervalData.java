/*
 * Chart series over a run's ElevationData points, plotting each point's height on x against its
 * radius on y. create returns null when the series is empty. The constructor recomputes calories
 * on the loaded data, passing the negation of the run's CaloriesUseElevation flag, before the
 * series is used.
 */
package com.lanteza.meter;

final class CyclingIntervalData extends RunDataSeries
{

    private CyclingIntervalData(int runId)
    {
        super(runId);
        // Calories are recomputed only when the series has data and both the run and its data
        // load.
        if (size2() > 0) {
            final RunStore cr = RunStore.loadRun(runId, OptionSet.of(RunField.CaloriesUseElevation));
            if (null != cr) {
                final ElevationData ed = getData();
                if (null != ed) {
                    ed.computeCalories(!cr.isCaloriesUseElevation());
                }
            }
        }
    }

    static CyclingIntervalData create(int runId)
    {
        final CyclingIntervalData result = new CyclingIntervalData(runId);
        // Callers get null instead of an empty series, so a non-null result always has size2 above
        // zero.
        return result.size2() == 0 ? null : result;
    }

    @Override
    boolean hasDataAtIndex(int index)
    {
        return !AppUtils.isValidValue(getData().getPoints()[index].radius);
    }

    @Override
    Frame bounds()
    {
        final ElevationData data = getData();
        // x starts at the first point's height and spans to the last point's height, so heights 10
        // to 250 give a width of 240. y spans from the minimum to the maximum adjusted speed.
        // Needs at least one point.
        return Frame.fromDoubles(
                data.getPoints()[0].height,
                data.getMinAdjustedSpeed(),
                data.getPoints()[data.getPointCount() - 1].height - data.getPoints()[0].height,
                data.getMaxAdjustedSpeed() - data.getMinAdjustedSpeed());
    }

    @Override
    FloatVector2 pointAtIndex(int index)
    {
        final CoordinatePoint p = getData().getPoints()[index];
        return FloatVector2.of(p.height, p.radius);
    }

    @Override
    boolean isValidAtIndex(int index)
    {
        return AppUtils.isValidValue(getData().getPoints()[index].radius);
    }
}
