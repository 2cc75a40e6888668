package app.bolt.common;

/**
 * The time, time zone and zone offset of a head unit.
 */
public interface BBoltTimeInfo {
}
