package sensor.pedal;

/**
 * A pedal sensor's configuration result, passed to PedalEventCallbacks.onSensorConfigured.
 */
public interface SensorConfig {
}
