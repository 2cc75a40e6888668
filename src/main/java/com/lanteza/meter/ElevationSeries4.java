/*
 * Charts a run's coordinate points as height against depth, framed horizontally by the
 * first-to-last height span and vertically from the calorie base to the total calories. On
 * construction, when the run has points, it loads the run's CaloriesUseElevation option and
 * recalculates calories on the elevation data before any bounds are read.
 */
package com.lanteza.meter;

final class ElevationSeries4 extends RunDataSeries {
    private ElevationSeries4(int runKey) {
        super(runKey);

        if (size2() > 0) {
            RunStore run = RunStore.loadRun(runKey, OptionSet.of(RunField.CaloriesUseElevation));
            if (run != null) {
                ElevationData elevationData = getData();
                if (elevationData != null) {
                    // The flag passed is the inverse of the run's setting, so a run that uses
                    // elevation passes false.
                    elevationData.computeCalories(!run.isCaloriesUseElevation());
                }
            }
        }
    }

    static ElevationSeries4 createNonEmpty(int runKey) {
        ElevationSeries4 data = new ElevationSeries4(runKey);
        return (data.size2() == 0) ? null : data;
    }

    @Override
    boolean hasDataAtIndex(int index) {
        return !AppUtils.isValidValue(getData().getPoints()[index].depth);
    }

    @Override
    Frame bounds() {
        ElevationData elevationData = getData();
        return Frame.fromDoubles(elevationData.getPoints()[0].height,
                elevationData.getCalorieBase(),
                elevationData.getPoints()[elevationData.getPointCount() - 1].height - elevationData.getPoints()[0].height,
                elevationData.getTotalCalories() - elevationData.getCalorieBase());
    }

    @Override
    FloatVector2 pointAtIndex(int index) {
        CoordinatePoint pt = getData().getPoints()[index];
        return FloatVector2.of(pt.height, pt.depth);
    }

    @Override
    boolean isValidAtIndex(int index) {
        return AppUtils.isValidValue(getData().getPoints()[index].depth);
    }
}
