package com.lanteza.meter;

/**
 * Series whose range comes straight from its data and whose values pass through unchanged.
 */
final class CalorieSession extends ShadedSeriesLayer {
   CalorieSession(Frame frame, int significantDigits, DistanceUnit2 shortestUnit, boolean metric) {
      super(frame, significantDigits, shortestUnit, metric);
      this.setup();
   }

   @Override
   double minimumValue() {
      return this.getRange().getMinimum();
   }

   @Override
   double maximumValue() {
      return this.getRange().getMaximum();
   }

   @Override
   double convertValue(double value) {
      double result;

      result = value;

      return result;
   }
}
