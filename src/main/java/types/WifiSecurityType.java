/*
 * Lists the Wi-Fi security kinds a network can have.
 */
package types;

/**
 * Security type of a Wi-Fi network.
 */
public enum WifiSecurityType {
    OPEN,
    WEP,
    WPA
}
