/*
 * Root of the telemetry types. Timestamped gives any sample a time in milliseconds. DataType names
 * the kinds of data a device feature can carry, from heart rate and revolutions to pedal metrics,
 * run dynamics and trainer control.
 */
package app.feature;

public interface Telemetry
{
  interface Timestamped
  {
    /**
     * TimedRecord returns the value passed to its constructor, unchanged.
     */
    long getTimeMs();
  }

  /**
   * The constants carry no codes. Any mapping that uses ordinal() depends on declaration order, so
   * inserting or reordering constants changes it.
   */
  enum DataType
  {
    CrankRevs, Heartrate, WheelRevs,

    FirmwareUpgrade,

    Battery,
    BatteryPercent,
    Rflkt,
    FirmwareDebug,
    CalibrationStatus,
    ManualZeroCalibration,
    CrankLength,

    BikeTorque,
    BikePower,
    BikeDeadSpotAngles,
    BikeEnergy,
    BikeExtremeMagnitudes,
    BikePedalPowerBalance,
    BikePedalPowerContribution,
    BikePedalSmoothness,
    BikeTorqueEffectiveness,
    DeviceInfo, ConfirmConnection,
    RunStepRate, RunSpeed, RunDistance,
    RunStride, RunSteps, RunMotion,
    ActivityDownload, RunSmoothness,
    DeviceTap, ActivityControl,
    Connection, RunCalibration,
    FirmwareVersion, XMotion, Gps,
    BoltWifi, BoltCfg, PressureCapability, TemperatureCapability,
    BoltShare, BoltWorkout, Accelerometer,
    SpinDown, Kickr, KickrAdvanced, KickrCfg, BoltNotif,
    BoltSensor, FEMeasurement, FEType, FEState, FEStateName, FEProgramName, FESensorInput,
    ButtonInput, FEUserDataControlPoint, FEControl, GearSelection, 
    SaturatedHemoglobin, HemoglobinConcentration, SpinDownAdvanced, BoltFit,
    SessionStateControlPoint, GenericSpeed, GenericCadence, GenericPower, GenericGrade,
    KickrSerialCheck, TyrePressure, BoltFile, Headwind, PioneerPedalMonitor, RawAnt,
    CruxCapability, KickrBike, BikeRadar, WahooSensorDiagnostic, Lev, BoltAngi
  }
}
