/*
 * Callbacks for device operations on DeviceSource items. They cover fetching summaries with
 * progress counts, the current summary, downloading and erasing activities, starting and stopping
 * the current activity, and aborting. Depending on the callback, the outcome arrives as a boolean
 * flag, an OperationResult or a SaveResult.
 */
package app.feature;

import java.util.Collection;
import units.TimeInstant;

public interface DeviceListener
{
   void onGetCurrentSummary(boolean success, DeviceSource source);

   void onSummariesProgress(int count);

   void onGetActivityFailed(DeviceSource source, OperationResult result);

   /**
    * Gives the whole current collection of sources. onActivityStarted gives one source at a time.
    */
   void onGetSummaries(Collection<DeviceSource> list);

   void onActivityEnded(TimeInstant time, CalibrationMode mode, SaveResult result);

   void onGetSummariesFailed(OperationResult result);

   void onAbort(boolean success);

   void onDownloadProgress(DeviceSource deviceSource, int first, int second);

   void onActivityStarted(DeviceSource source);

   void onDownloadActivity(DeviceSource source, ActivityData data);

   void onEraseActivities(boolean success);

   void onStopCurrentActivity(boolean success, DeviceSource source);
}
