package app.ant.event;

/**
 * A raw ANT data page received from a device.
 */
public interface RawAntEvent {
}
