package app.feature;

public interface DeviceInfoSource {
    /**
     * Reports devices as a scan finds them and loses them. A lost device is given by name only.
     */
    interface ScanCallback2
    {
        void onDeviceFound(String name, String address);
        void onDeviceLost(String name);
    }

    String getDeviceName();
}
