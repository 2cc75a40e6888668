package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum ActivityType {
    Run(0),
    Walk(1),
    Cycle(2),
    Run5K(3),
    Unknown(-1);

    private static final SparseArray<ActivityType> byValue;

    static {
        // Keeps the first constant for each value. Unknown maps to -1, so a lookup of -1 yields
        // Unknown rather than null.
        byValue = new SparseArray<>();
        for (ActivityType type : EnumSet.allOf(ActivityType.class)) {
            if (byValue.get(type.getValue()) == null) {
                byValue.put(type.getValue(), type);
            }
        }
    }

    private final int value;

    ActivityType(int value) {
        this.value = value;
    }

    private int getValue() {
        return value;
    }

}
