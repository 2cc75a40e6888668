/*
 * Plots values unscaled: toPosition returns the value itself, the layer bounds supply the range
 * with bottom as maximum and top as minimum, and labelled ticks are built after the base
 * constructor.
 */
package com.lanteza.meter;

final class RawValueSeries extends ShadedSeriesLayer {
   RawValueSeries(Frame frame, int valueKey, DistanceUnit2 units, boolean showDetail) {
      super(frame, valueKey, units, showDetail);
      buildLabelledTicks();
   }

   @Override
   double getMax() {
      return getBounds().getBottom();
   }

   @Override
   double getMin() {
      return getBounds().getTop();
   }

   @Override
   double toPosition(double value) {
      return value;
   }
}
