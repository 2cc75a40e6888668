package feature;

/**
 * The battery of a device that a battery level belongs to.
 */
public enum BatteryComponent {
    /**
     * The only component, so every battery level belongs to it.
     */
    DEFAULT
}
