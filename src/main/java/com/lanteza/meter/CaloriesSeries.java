/*
 * Turns a run's elevation points into a chart series of calorie values plotted against each
 * point's width. The constructor recomputes the calories only when the series is non-empty, and it
 * passes the inverse of the run's stored elevation flag. createIfHasData returns null for an empty
 * series. The per-index tests, the points and the bounds all read the same ElevationData that
 * getData returns.
 */
package com.lanteza.meter;

final class CaloriesSeries extends RunDataSeries {
    private CaloriesSeries(int runId) {
        super(runId);

        // The stored run is loaded only when there are points, so a series that createIfHasData
        // will discard costs no extra load.
        if (size2() > 0) {
            // Only the CaloriesUseElevation field is requested. If the run or the data is null,
            // the calories stay as the base class loaded them.
            RunStore run = RunStore.loadRun(runId, OptionSet.of(RunField.CaloriesUseElevation));
            if (run != null) {
                ElevationData data = getData();
                if (data != null)
                    data.computeCalories(!run.isCaloriesUseElevation());
            }
        }
    }

    static CaloriesSeries createIfHasData(int runId) {
        CaloriesSeries series = new CaloriesSeries(runId);
        if (series.size2() == 0)
            return null;
        return series;
    }

    @Override
    boolean hasDataAtIndex(int index) {
        ElevationData data = getData();
        CoordinatePoint points = data.getPoints()[index];
        return !AppUtils.isValidValue(points.depth);
    }

    @Override
    boolean isValidAtIndex(int index) {
        ElevationData data = getData();
        return AppUtils.isValidValue(data.getPoints()[index].depth);
    }

    @Override
    FloatVector2 pointAtIndex(int index) {
        ElevationData data = getData();
        CoordinatePoint point = data.getPoints()[index];
        return FloatVector2.of(point.width, point.depth);
    }

    @Override
    Frame bounds() {
        ElevationData data = getData();

        // Needs at least one point. For example, widths 10 to 70 with a calorie base of 5 and a
        // total of 305 give a frame at (10, 5) that is 60 wide and 300 tall.
        return Frame.fromDoubles(data.getPoints()[0].width,
                data.getCalorieBase(),
                data.getPoints()[data.getPointCount() - 1].width - data.getPoints()[0].width,
                data.getTotalCalories() - data.getCalorieBase());
    }
}
