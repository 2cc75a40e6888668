package protocol.status;

/**
 * The state of a device's sensor manager: its Bluetooth and ANT radios and whether each is
 * discovering.
 */
public interface SensorManagerStatus {
}
