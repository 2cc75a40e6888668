package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

/**
 * Which run is used for comparison.
 */
enum ComparisonMode {
    /**
     * No comparison is selected.
     */
    None(-1),

    /**
     * The best run has been selected.
     */
    Best(0),

    /**
     * The median run has been selected.
     */
    Median(1),

    /**
     * The worst run has been selected.
     */
    Worst(2);

    /**
     * Maps codes back to values.
     */
    private final static SparseArray<ComparisonMode> byCode = new SparseArray<>();

    /**
     * Adds each mode to the code map.
     */
    static {
        // Only the first mode with a given code is stored, so a duplicated code keeps the earlier
        // constant.
        for (ComparisonMode runMode : EnumSet.allOf(ComparisonMode.class)) {
            if (byCode.get(runMode.getCode()) == null) {
                byCode.put(runMode.getCode(), runMode);
            }
        }
    }

    /**
     * A unique code used to reference the value.
     */
    private final int code;

    /**
     * Instantiate with a unique code.
     *
     * @param code
     *            The code.
     */
    ComparisonMode(int code) {
        this.code = code;
    }

    /**
     * Gets the unique code associated with the comparison mode.
     *
     * @return The code.
     */
    private int getCode() {
        // Codes are only used to fill byCode. None is stored under -1.
        return code;
    }
}
