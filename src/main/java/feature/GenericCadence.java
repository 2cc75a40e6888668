package feature;

/**
 * A cadence reading from a fitness machine.
 */
public interface GenericCadence {
}
