package app.feature;

/**
 * Reasons an operation can fail, passed to OperationListener.onFailed.
 */
public enum ErrorCode
{
   ABORTED,
   TIMEOUT,
   BLUETOOTH_ERROR,
   PARSE_ERROR,
   INVALID_SERIAL_INPUT,
   ERROR_SETTING_SERIAL,
   SPINDOWN_UNSUCCESSFUL,
   ERROR_SETTING_BRAKE_STRENGTH,
   SPINDOWN_UNAVAILABLE,
   ERROR_REBOOTING_DEVICE
}
