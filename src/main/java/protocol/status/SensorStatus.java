package protocol.status;

/**
 * Exposes only whether the sensor is paired.
 */
public interface SensorStatus {
    
    boolean isPaired();
}
