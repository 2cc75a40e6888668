/*
 * Hears each connection retry with its attempt count, and each state transition.
 */
package app.feature;

public interface ConnectionListener
{
   void onRetry(int attempts);

   void onStateChanged(ConnectionState previous, ConnectionState newState);
}
