package app.model;

/**
 * A Wi-Fi network seen by the device.
 */
public interface WifiNetworkInfo {
}
