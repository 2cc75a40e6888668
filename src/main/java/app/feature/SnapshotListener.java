/*
 * Listener with one deprecated callback that is handed a timed stride snapshot.
 */
package app.feature;

public interface SnapshotListener
{
   @Deprecated
   void onRunStrideData(TimedSnapshot snapshot);
}
