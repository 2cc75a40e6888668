package protocol.status;

/**
 * Exposes only whether the sensor is ready.
 */
public interface SensorStatus {
    
    boolean isReady();
}
