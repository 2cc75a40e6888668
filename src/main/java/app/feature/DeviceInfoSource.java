package app.feature;

public interface DeviceInfoSource {
    /**
     * Reports the firmware version a device runs and when it needs an upgrade.
     */
    interface ScanCallback2
    {
        void onFirmwareUpgradeRequired(String current, String required);
        void onFirmwareVersion(String firmwareName);
    }

    String getFirmwareVersion();
}
