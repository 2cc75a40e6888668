/*
 * Chart series of a run's altitude samples from RunAltitude, with sample time on x and altitude on
 * y. The overrides supply bounds, points and per-index flags, and each one indexes straight into
 * getPoints().
 */
package com.lanteza.meter;

final class ElevationSeries2 extends MetricsSeries {

      private ElevationSeries2(int runId) {
            super(runId);
      }

      /**
       * Returns null instead of an empty series, so callers must check for null.
       */
      static ElevationSeries2 createIfNotEmpty(int runId) {
            ElevationSeries2 result = new ElevationSeries2(runId);
            if (result.size2() == 0) {
                  result = null;
            }
            return result;
      }

      @Override
      boolean hasDataAtIndex(int index) {
            RunAltitude altitude = getMetrics();
            // Reports the sample's isPaused flag.
            return altitude.getPoints()[index].isPaused;
      }

      @Override
      Frame bounds() {
            RunAltitude altitude = getMetrics();
            double x = altitude.getPoints()[0].time;
            double y = altitude.getMinAltitude();
            // Example: times 0 to 600 and altitudes 100 to 150 give the frame (0, 100, 600, 50).
            // At least one point is required for this to work.
            double width = altitude.getPoints()[altitude.getPointCount() - 1].time - altitude.getPoints()[0].time;
            double height = altitude.getMaxAltitude() - altitude.getMinAltitude();
            return Frame.fromDoubles(x, y, width, height);
      }

      @Override
      FloatVector2 pointAtIndex(int index) {
            RunAltitude altitude = getMetrics();
            ElevationSample element = altitude.getPoints()[index];
            return FloatVector2.of(element.time, element.altitude);
      }

      @Override
      boolean isValidAtIndex(int index) {
            RunAltitude altitude = getMetrics();
            return AppUtils.isValidValue(altitude.getPoints()[index].altitude);
      }

}
