package app.feature;

public interface SensorStateListener
{
   /**
    * Each callback is given the DeviceType it concerns. onSetActivityType is given both the old
    * type and the new type.
    */
   void onGetActivityCalibration(boolean success, DeviceType type, RawDataProvider source);
   void onSetActivityType(boolean success, DeviceType oldType, DeviceType newType);
   void onGetActivityType(boolean success, DeviceType type);
   void onResetActivityCalibration(boolean success, DeviceType type);
   void onSetActivityCalibration(boolean success, DeviceType type);
}
