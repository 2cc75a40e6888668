package app.feature;

import units.Speed;
import units.TimePeriod;

public interface TrainerController
{
  /**
   * Trainer phases. The spinup and spindown states are split into brake off and brake on.
   */
  enum TrainerState
  {
    READY,
    WARMING_UP,

    /**
     * Initiating a BRAKE OFF spinup
     */
    BRAKE_OFF_SPINUP,

    /**
     * Initiating a BRAKE OFF spindown
     */
    BRAKE_OFF_SPINDOWN,

    /**
     * Initiating a BRAKE ON spinup
     */
    BRAKE_ON_SPINUP,

    /**
     * Initiating a BRAKE ON spindown
     */
    BRAKE_ON_SPINDOWN,

    FINALIZING
  }

  /**
   * Trainer failures by step. REQUEST_FAILED, RSP_TIMEOUT and RSP_FAILED tell apart failing to
   * send a request, getting no response in time, and getting a failed response.
   */
  enum TrainerError
  {
    KICKR_NOT_PROVIDING_DATA,
    ABORTED,
    CONTINUED_SPEEDUP_DURING_SPINDOWN,
    START_WARMUP_REQUEST_FAILED,
    START_BRAKE_OFF_REQUEST_FAILED,
    START_BRAKE_ON_REQUEST_FAILED,
    SET_BRAKE_STRENGTH_REQUEST_FAILED,
    READ_BRAKE_MODEL_STRENGTH_REQUEST_FAILED,
    START_WARMUP_RSP_TIMEOUT,
    START_BRAKE_OFF_RSP_TIMEOUT,
    START_BRAKE_ON_RSP_TIMEOUT,
    SET_BRAKE_STRENGTH_RSP_TIMEOUT,
    START_WARMUP_RSP_FAILED,
    START_BRAKE_OFF_RSP_FAILED,
    START_BRAKE_ON_RSP_FAILED,
    SET_BRAKE_STRENGTH_RSP_FAILED,
    READ_BRAKE_MODEL_STRENGTH_RSP_FAILED,
    BRAKE_OFF_SPINUP_TIMEOUT,
    BRAKE_ON_SPINUP_TIMEOUT,
    BRAKE_OFF_SPINDOWN_TIMEOUT,
    BRAKE_ON_SPINDOWN_TIMEOUT
  }

  /**
   * Empty type for spindown progress values.
   */
  interface SpinDownProgress
  {;
  }

  /**
   * A period of 180 seconds.
   */
  static final TimePeriod ANGLE_180 = TimePeriod.fromSeconds(180.0);
  /**
   * A speed of 36 km/h.
   */
  static final Speed ANGLE_36 = Speed.fromKilometresPerHour(36.0);

  interface SpinDownListener
  {
    void onBrakeOffResult(SpinDownProgress result);

    /**
     * Reports the brake strength factor as a raw double, with no unit type.
     */
    void onBrakeFactorDetermined(double maxRateOfChange);

    void onBrakeOnResult(SpinDownProgress result);

    void onStateChanged(TrainerState state);

    void onError(TrainerError error);
  }

  /**
   * Sets the listener that receives spindown state, progress and errors.
   */
  void setStateListener(SpinDownListener listener);
}
