/*
 * Race distances, each with an integer code. The static block indexes them by code, so fromValue
 * maps a stored int back to its constant and gives null for codes not listed.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum RaceDistance {
    None(0),
    Custom(1),
    FiveK(2),
    TenK(3),
    HalfMarathon(4),
    Marathon(5);

    private static final SparseArray<RaceDistance> byValue = new SparseArray<>();

    static {
        for (RaceDistance raceDistance : EnumSet.allOf(RaceDistance.class)) {
            if (byValue.get(raceDistance.getValue()) == null) {
                RaceDistance.byValue.put(raceDistance.getValue(), raceDistance);
            }
        }
    }

    private final int value;

    RaceDistance(int value) {
        this.value = value;
    }

    static RaceDistance fromValue(int value) {
        return byValue.get(value);
    }

    int getValue() {
        return this.value;
    }
}
