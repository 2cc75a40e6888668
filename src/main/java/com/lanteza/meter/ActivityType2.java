/*
 * Defines activity kinds, each tied to an integer code, and indexes them by code in a sparse array
 * that is built once when the enum class initializes.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum ActivityType2 {
    Run         (0),
    Walk        (1),
    Unused      (2),
    Cycle       (3),
    Run5K       (4),
    Unknown     (-1);

    private static final SparseArray<ActivityType2> byCode = new SparseArray<>();

    static {

        for (ActivityType2 activityType : EnumSet.allOf(ActivityType2.class)) {
            // A constant whose code is already mapped never replaces the earlier one, so the first
            // declared constant wins for any code.
            if (byCode.get(activityType.getCode()) == null) {
                byCode.put(activityType.getCode(), activityType);
            }
        }
    }

    private final int code;

    ActivityType2(int code) {
        this.code = code;
    }

    int getCode() {
        return this.code;
    }
}
