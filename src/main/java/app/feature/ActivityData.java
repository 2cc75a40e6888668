package app.feature;

/**
 * An activity downloaded from a device's memory.
 */
public interface ActivityData {
}
