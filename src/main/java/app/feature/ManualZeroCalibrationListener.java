/*
 * Callback contract reporting whether a manual zero calibration succeeded, with its result.
 */
package app.feature;

/**
 * Receives the outcome of a manual zero calibration.
 */
public interface ManualZeroCalibrationListener
{
   void onManualZeroCalibrationResult(boolean success, ZeroCalibrationResult result);
}
