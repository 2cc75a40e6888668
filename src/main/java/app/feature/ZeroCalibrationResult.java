package app.feature;

/**
 * The result of a manual zero calibration, passed to ManualZeroCalibrationListener.onManualZeroCalibrationResult.
 */
public interface ZeroCalibrationResult
{
}
