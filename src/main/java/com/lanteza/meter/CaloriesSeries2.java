/*
 * Supplies chart points for a run from its ElevationData, plotting each point's scale against its
 * depth. Calories are computed once at construction, and create drops a series with no points, so
 * the other methods may index the first and last point.
 */
package com.lanteza.meter;

final class CaloriesSeries2 extends RunDataSeries
{
    private CaloriesSeries2(int runID)
    {
        super(runID);

        // Calories are computed only when points exist, and computeCalories receives the inverse
        // of the run's CaloriesUseElevation setting.
        if (size2() > 0)
        {
            RunStore info = RunStore.loadRun(runID, OptionSet.of(RunField.CaloriesUseElevation));
            if (info != null)
            {
                ElevationData elevationData = getData();
                if (elevationData != null) elevationData.computeCalories(!info.isCaloriesUseElevation());
            }
        }
    }

    static CaloriesSeries2 create5(int runID)
    {
        CaloriesSeries2 series = new CaloriesSeries2(runID);
        return series.size2() == 0 ? null : series;
    }

    @Override
    boolean hasDataAtIndex(int index)
    {
        return !AppUtils.isValidValue(getData().getPoints()[index].depth);
    }

    @Override
    Frame bounds()
    {
        ElevationData series = getData();
        // Width runs from the first to the last scale and height from the calorie base to the
        // total; e.g. scales 0 and 500 with base 10 and total 310 give width 500 and height 300.
        return (Frame.fromDoubles(series.getPoints()[0].scale,
                series.getCalorieBase(),
                series.getPoints()[series.getPointCount()-1].scale - series.getPoints()[0].scale,
                series.getTotalCalories() - series.getCalorieBase()));
    }

    @Override
    FloatVector2 pointAtIndex(int index)
    {
        CoordinatePoint point = getData().getPoints()[index];
        return FloatVector2.of(point.scale, point.depth);
    }

    @Override
    boolean isValidAtIndex(int index)
    {
        return AppUtils.isValidValue(getData().getPoints()[index].depth);
    }
}
