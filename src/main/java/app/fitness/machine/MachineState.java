/*
 * Machine operating states, each keyed by a numeric code and mapped to a coarser StateCategory. A
 * SparseArray filled once in the static block turns received codes back into states, with UNKNOWN
 * as the fallback.
 */
package app.fitness.machine;

import android.util.SparseArray;

public enum MachineState {
    UNKNOWN(0),
    IDLE(1),
    PAUSED(2),
    INUSE(10),
    INUSE_WARM_UP(11),
    INUSE_LOW_INTENSITY(12),
    INUSE_HIGH_INTENSITY(13),
    INUSE_RECOVERY(14),
    INUSE_CUSTOM_STATE(127),
    FINISHED(128);
    
    private static SparseArray<MachineState> BY_CODE;
    private final int code;

    static {
        // Enum static blocks run after the constants are created, so values() is complete when the
        // map is filled here.
        BY_CODE = new SparseArray<>();
        for (MachineState machineState : values()) {
            BY_CODE.put(machineState.getCode(), machineState);
        }
    }

    private MachineState(int code) {
        this.code = code;
    }

    public static MachineState fromCode(int code) {
        MachineState ret = BY_CODE.get(code);
        // Codes that have no mapping, e.g. 5 or 200, become UNKNOWN rather than null.
        return ret != null ? ret : UNKNOWN;
    }

    public int getCode() {
        return this.code;
    }

    public StateCategory getCategory() {
        // IDLE and FINISHED both count as STOPPED. The default branch gives the method a return on
        // every path.
        switch (this) {
            case INUSE:
            case INUSE_WARM_UP:
            case INUSE_LOW_INTENSITY:
            case INUSE_HIGH_INTENSITY:
            case INUSE_RECOVERY:
            case INUSE_CUSTOM_STATE:
                return StateCategory.ACTIVE;
            case UNKNOWN:
                return StateCategory.UNKNOWN;
            case IDLE:
            case FINISHED:
                return StateCategory.STOPPED;
            case PAUSED:
                return StateCategory.PAUSED;
            default:
                return StateCategory.UNKNOWN;
        }
    }
}
