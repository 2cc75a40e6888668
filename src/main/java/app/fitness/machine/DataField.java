/*
 * Workout metrics that a fitness machine can report.
 */
package app.fitness.machine;

public enum DataField {
    ELAPSED_WORKOUT_TIME,
    REMAINING_WORKOUT_TIME,
    HEARTRATE_BPM,
    LEVEL_INTENSITY,
    RESISTANCE,
    SPEED,
    CADENCE,
    MOVEMENTS,
    HORIZONTAL_DISTANCE,
    VERTICAL_DISTANCE,
    VERTICAL_DISTANCE_NEGATIVE,
    ENERGY,
    ENERGY_RATE,
    METS,
    POWER,
    TORQUE,
    GEAR,
    GRADE,
    ANGLE,
    FLOOR_RATE,
    FLOORS;

    /**
     * Built once from values(), which returns a fresh copy on each call; callers can index this
     * array by ordinal.
     */
    public static final DataField[] VALUES = values();
}
