/*
 * Lists the kinds of calibration, from wheel circumference to temperature slope.
 */
package app.feature;

public enum CalibrationType
{
   WHEEL_CIRCUMFERENCE, SYSTEM_DRAG_SPINDOWN,
   BRAKE_STRENGTH_SPINDOWN, MANUAL_ZERO,
   FACTORY_CALIBRATION,SLOPE, TEMPERATURE_SLOPE;

   public static final CalibrationType[] VALUES = values();
}
