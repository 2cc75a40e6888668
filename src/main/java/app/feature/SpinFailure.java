/*
 * Reasons a spindown can fail, covering connectivity, timeouts and continued speedup.
 */
package app.feature;

public enum SpinFailure
{
   CONTINUED_SPEEDUP_DURING_SPINDOWN,
   BLUETOOTH_CONNECTIVITY_ERROR,
   CONNECTION_ERROR,
   WAIT_TARGET_SPEED_TIMEOUT,
   SPIN_UP_TIMEOUT, SPIN_DOWN_TIMEOUT;
}
