package app.model;

/**
 * The device's Wi-Fi status.
 */
public interface WifiStatusInfo {
}
