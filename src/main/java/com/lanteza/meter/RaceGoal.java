/*
 * Maps stored integer values 0 to 4 to race goals, from none up to a marathon; fromValue uses a
 * table built once when the enum loads and returns null for unknown values.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

//Race run goal
enum RaceGoal {
    None(0),
    FiveK(1),
    TenK(2),
    HalfMarathon(3),
    Marathon(4);

    private final int value;
    private static final SparseArray<RaceGoal> byValue = new SparseArray<>();

    static {
        for (final RaceGoal value : EnumSet.allOf(RaceGoal.class)) {
            if (byValue.get(value.getValue()) == null) {
                byValue.put(value.getValue(), value);
            }
        }
    }

    RaceGoal(final int value) { this.value = value; }

    /**
     * FiveK is the default goal, and Marathon holds the highest value, 4.
     */
    static RaceGoal getDefault() { return FiveK; }

    static RaceGoal getMax() { return Marathon; }

    static RaceGoal fromValue(final int value) {
        return byValue.get(value);
    }

    int getValue() {
        return value;
    }
}
