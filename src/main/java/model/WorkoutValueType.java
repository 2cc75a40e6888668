/*
 * Maps numeric value-type codes to constants, each paired with the byte length of its value.
 * getLength goes from a code straight to that length, and both lookups fail softly on unknown
 * codes.
 */
package model;

/**
 * Type of a value in a workout sample, by code, with the number of bytes its value takes.
 */
public enum WorkoutValueType {
    /**
     * Lengths are 1, 2 or 4 bytes; for example SPEED takes 2 and DISTANCE 4.
     */
    LAP_INDEX(0, 1),
    INTERVAL_INDEX(1, 1),
    ACTIVE(2, 1),
    CADENCE(3, 1),
    HEARTRATE(4, 1),
    BATTERY_LOCAL(5, 1),
    SPEED(6, 2),
    DISTANCE(7, 4),
    WORK(8, 4),
    GPS_LAT(9, 4),
    GPS_LON(10, 4),
    ROUTE_LAT(11, 4),
    ROUTE_LON(12, 4),
    HEART_BEATS(13, 4),
    ELEVATION(14, 2),
    GRADE(15, 1),
    TEMPERATURE(16, 1),
    GPS_HEADING(17, 1),
    ROUTE_HEADING(18, 1),
    POWER_BIKE(19, 2),
    POWER_BIKE_LR_BALANCE(20, 2),
    SATURATED_HEMOGLOBIN(21, 2),
    HEMOGLOBIN_CONCENTRATION(22, 2);

    /**
     * @return the type for code, or null if the code is unknown
     */
    public static WorkoutValueType fromCode(int code) {
        // Linear search by code; an unknown code gives null.
        for (WorkoutValueType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }

    /**
     * @return the number of bytes the value of a type takes, 0 if the code is unknown
     */
    public static int getLength(int code) {
        final WorkoutValueType type = fromCode(code);
        // Example: getLength(7) finds DISTANCE and returns 4, while getLength(99) finds nothing
        // and returns 0.
        return type != null ? type.length : 0;
    }

    private final int code;

    /**
     * Read only through getLength(int); there is no instance getter.
     */
    private final int length;

    WorkoutValueType(int code, int length) {
        this.code = code;
        this.length = length;
    }

    public int getCode() {
        return code;
    }
}
