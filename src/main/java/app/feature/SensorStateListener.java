package app.feature;

public interface SensorStateListener
{
   /**
    * Each callback is given the DeviceType it concerns. onSwitched is given both the switched type
    * and the running type.
    */
   void onConnected(boolean connected, DeviceType type, RawDataProvider source);
   void onSwitched(boolean b, DeviceType switched, DeviceType running);
   void onEnabled(boolean enabled, DeviceType type);
   void onDisabled(boolean b, DeviceType type);
   void onReady(boolean b, DeviceType type);
}
