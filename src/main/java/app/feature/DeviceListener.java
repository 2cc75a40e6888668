package app.feature;

import java.util.Collection;
import units.TimeInstant;

public interface DeviceListener
{
   /**
    * Device callbacks. Most of them name the DeviceSource they concern.
    */
   void onConnected(boolean connected, DeviceSource source);

   void onCount(int count);

   void onOperation(DeviceSource source, OperationResult result);

   /**
    * Gives the whole current collection of sources. onSourceAdded gives one source at a time.
    */
   void onSources(Collection<DeviceSource> list);

   /**
    * Reports the outcome of a save, with the time and the CalibrationMode.
    */
   void onSave(TimeInstant time, CalibrationMode mode, SaveResult result);

   void onResult(OperationResult result);

   void onEnabled(boolean enabled);

   /**
    * Reports two integers for a source. Which is which is given only by the parameter names first
    * and second.
    */
   void onRange(DeviceSource deviceSource, int first, int second);

   void onSourceAdded(DeviceSource source);

   void onData(DeviceSource source, ActivityData data);

   void onScanning(boolean scanning);

   void onStateChanged(boolean changed, DeviceSource source);
}
