/*
 * Maps numeric workout state codes to constants and back.
 */
package model;

/**
 * State of a workout on a head unit, by code: the codes of CruxWorkoutState.
 */
public enum WorkoutState {
    /**
     * Codes run 0 to 6 in declaration order, but fromCode matches on code, not ordinal.
     */
    NONE(0),
    READY(1),
    ACTIVE(2),
    PAUSED_USER(3),
    PAUSED_AUTO(4),
    IMMINENT(5),
    RECOVERING(6);

    /**
     * @return the state for code, or null if the code is unknown
     */
    public static WorkoutState fromCode(int code) {
        // Linear search over all constants; unknown codes give null, so callers must check the
        // result before use.
        for (WorkoutState state : values()) {
            if (state.code == code) {
                return state;
            }
        }
        return null;
    }

    private final int code;

    WorkoutState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
