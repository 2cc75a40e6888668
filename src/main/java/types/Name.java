package types;

/**
 * Security type of a Wi-Fi network.
 */
public enum Name {
    /**
     * The order sets ordinal() and compareTo, so reordering changes both.
     */
    OPEN,
    WEP,
    WPA
}
