/*
 * The four stages of a connection, from connecting to disconnected.
 */
package app.feature;

public enum ConnectionState
{
   CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED;
}
