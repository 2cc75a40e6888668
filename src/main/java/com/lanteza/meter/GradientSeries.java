/*
 * Chart series over ElevationData that plots each point's height on x and its spacing, converted
 * to display units, on y. A negative spacing marks a point as having data but being invalid, and
 * such a point is plotted at zero.
 */
package com.lanteza.meter;

final class GradientSeries extends RunDataSeries {

      private GradientSeries(int runId) {
            super(runId);
      }

      /**
       * Returns null instead of an empty series, so callers must check for null.
       */
      static GradientSeries createIfNotEmpty(int runId) {
            GradientSeries result = new GradientSeries(runId);
            if (result.size2() == 0) {
                  result = null;
            }
            return result;
      }

      @Override
      boolean hasDataAtIndex(int index) {
            ElevationData altitude = getData();
            return altitude.getPoints()[index].spacing< 0;
      }

      @Override
      Frame bounds() {
            ElevationData altitude = getData();
            double x = altitude.getPoints()[0].height;
            // The vertical range comes from the stored power metric bounds, without the
            // display-unit conversion applied to the points.
            double y = altitude.getMinPowerMetric();
            double width = altitude.getPoints()[altitude.getPointCount() - 1].height - altitude.getPoints()[0].height;
            double height = altitude.getMaxPowerMetric() - altitude.getMinPowerMetric();
            return Frame.fromDoubles(x, y, width, height);
      }

      @Override
      FloatVector2 pointAtIndex(int index) {
            ElevationData altitude = getData();
            CoordinatePoint element = altitude.getPoints()[index];
            double value;
            // Example: a spacing of -1 gives y 0, while a spacing of 2 gives toDisplayUnits(2).
            if (element.spacing >= 0) {
                  value = AppUtils.toDisplayUnits(element.spacing);
            } else {
                  value = 0;
            }
            return FloatVector2.fromDoubles(element.height, value);
      }

      @Override
      boolean isValidAtIndex(int index) {
            ElevationData altitude = getData();
            return altitude.getPoints()[index].spacing >= 0;
      }

}
