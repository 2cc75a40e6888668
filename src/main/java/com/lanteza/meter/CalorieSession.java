package com.lanteza.meter;

/**
 * Series whose range comes straight from its bounds and whose values pass through unchanged.
 */
final class CalorieSession extends ShadedSeriesLayer {
   CalorieSession(Frame frame, int significantDigits, DistanceUnit2 shortestUnit, boolean metric) {
      super(frame, significantDigits, shortestUnit, metric);
      this.buildLabelledTicks();
   }

   @Override
   double getMin() {
      return this.getBounds().getTop();
   }

   @Override
   double getMax() {
      return this.getBounds().getBottom();
   }

   @Override
   double toPosition(double value) {
      double result;

      result = value;

      return result;
   }
}
