/*
 * Telemetry feature for pairing. The PairingCallback set through setCallback hears onStarted, and
 * onResult with a state and an error. requestReconfirmation returns a boolean.
 */
package app.feature;

public interface PairingController extends Telemetry
{
  public enum PairingState
  {
    ACCEPTED, FAILED, READY, REJECTED, WAITING_SETUP, WAITING_USER_CONFIRMATION;

    /**
     * True only for WAITING_SETUP and WAITING_USER_CONFIRMATION.
     */
    public boolean isWaiting()
    {
      return this == WAITING_SETUP || this == WAITING_USER_CONFIRMATION;
    }
  }

  enum PairingError
  {
    CONNECTION_ID_MISMATCH, DEVICE_ERROR, TIMEOUT
  }

  enum PairingRole
  {
    ADMIN(0x01), MASTER(0x00);
    private final byte code;

    /**
     * The code is narrowed to a byte, so ADMIN gives 0x01 and MASTER gives 0x00.
     */
    private PairingRole(int code)
    {
      this.code = (byte) code;
    }

    public byte getCode()
    {
      return code;
    }
  }

  interface PairingCallback
  {
    void onStarted();
    void onResult(PairingState state, PairingError error);
  }

  boolean requestReconfirmation();
  void setCallback(PairingCallback callback);
}
