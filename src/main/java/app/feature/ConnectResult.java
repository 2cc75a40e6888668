/*
 * Outcomes of a connection attempt: SUCCESS or one of five other results.
 */
package app.feature;

public enum ConnectResult
{
   BUSY, CONNECTION_ERROR, DEVICE_ERROR, SUCCESS, TIMEOUT, USER_CANCELLED;
}
