/*
 * Fitness machine kinds, each keyed by a numeric code. fromCode looks the code up in a SparseArray
 * built once from all the constants and returns UNKNOWN for any code not listed.
 */
package app.fitness.machine;

import android.util.SparseArray;

public enum MachineType {
    UNKNOWN(0),
    TREADMILL(1),
    BIKE(2),
    STEPPER(3),
    STEP_MILL(4),
    CROSS_TRAINER_ELLIPTICAL(5),
    TOTAL_BODY_TRAINER(6),
    TREAD_CLIMBER(7),
    ROWER(8),
    /**
     * Code 144 lies outside the 0 to 8 run, so codes cannot index VALUES directly; the map handles
     * the gap.
     */
    BIKE_RECUMBENT(144);
    
    private static final MachineType[] VALUES;
    private static SparseArray<MachineType> BY_CODE;
    private final int code;

    static {
        VALUES = values();
        BY_CODE = new SparseArray<>();
        for (MachineType type : VALUES) {
            BY_CODE.put(type.getCode(), type);
        }
    }

    private MachineType(int code) {
        this.code = code;
    }

    public static MachineType fromCode(int code) {
        MachineType ret = BY_CODE.get(code);
        return ret != null ? ret : UNKNOWN;
    }

    public int getCode() {
        return this.code;
    }
}
