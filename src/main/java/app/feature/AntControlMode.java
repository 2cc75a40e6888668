/*
 * Maps each control mode to a distinct integer code, and maps a code back to its mode through a
 * sparse table built once when the class initializes.
 */
package app.feature;

import android.util.SparseArray;

public enum AntControlMode
{
    CONSUME_ANT_CADENCE(1), REGULATE_POWER_FROM_ANT(2), ERG_MODE_SPEED_SIMULATION(3),
    SIMULATE_SPEED_FROM_DOWNHILL(4), POWER_FROM_STRAIN_GAUGE(5),
    ERG_MODE_POWER_SMOOTHING(6);

    private final int code;

    public static final AntControlMode[] VALUES = values();

    private static SparseArray<AntControlMode> CODE_MAP;

    static
    {
        CODE_MAP = new SparseArray<>();
        for (AntControlMode mode : VALUES)
        {
            // A repeated code throws an AssertionError, so the class fails to initialize.
            if (CODE_MAP.indexOfKey(mode.code) >= 0)
            {
                throw new AssertionError("Non unique code " + mode.code);
            }
            CODE_MAP.put(mode.code, mode);
        }
    }

    private AntControlMode(int code)
    {
        this.code = code;
    }

    /**
     * Returns null for a code no mode uses, e.g. 7.
     */
    public static AntControlMode fromCode(int code)
    {
        return CODE_MAP.get(code);
    }
}
