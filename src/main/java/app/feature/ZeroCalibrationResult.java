package app.feature;

/**
 * The result of a manual zero calibration, passed to RemoteConfig.onManualZeroCalibrationResult.
 */
public interface ZeroCalibrationResult
{
}
