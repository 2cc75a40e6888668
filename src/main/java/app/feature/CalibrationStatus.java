package app.feature;

/**
 * What calibrations a trainer supports and which of them have been done.
 */
public interface CalibrationStatus
{
   /**
    * Flag and capability are asked about separately for each calibration type.
    */
   boolean hasCalibrationFlag(CalibrationType calibrationType);

   boolean hasCapabilityFlag(CalibrationType calibrationType);
}
