/*
 * Kinds of machine parameters that get and error callbacks refer to.
 */
package app.fitness.machine;

public enum ParameterType {
    SPEED,
    INCLINATION,
    RESISTANCE,
    TARGET_POWER,
    TARGET_HR,
    INDOOR_BIKE_SIM_SETTINGS,
    INDOOR_BIKE_SIM_CONSTANTS;
}
