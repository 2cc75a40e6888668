package app.ble;

import app.connection.DeviceType;

/**
 * Receives scan results. Both scanner variants call it from their scan callbacks.
 */
public interface ScanListener {
    /**
     * Called when a BLE device is discovered.
     *
     * @param btDevice from the Android OS.
     * @param name from ScanResult record.
     * @param rssi from ScanResult.
     */
    void onResult(BluetoothDeviceApi btDevice, DeviceType deviceType, String name, int rssi, AdvertisementData advertisementData);
}
