/*
 * Maps the stored integers 0 and 1 to Off and Auto through a table filled once in the static
 * initializer; fromValue returns null for any other integer, as SparseArray.get does for a missing
 * key.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum AutoMode {
    Off(0),
    Auto(1);

    private static final SparseArray<AutoMode> byValue = new SparseArray<>();
    private final int value;

    static {
        for (AutoMode autoMode : EnumSet.allOf(AutoMode.class)) {
            if (byValue.get(autoMode.getValue()) == null) {
                byValue.put(autoMode.getValue(), autoMode);
            }
        }
    }

    AutoMode(int i) {
        this.value = i;
    }

    static AutoMode fromValue(int i) {
        return byValue.get(i);
    }

    int getValue() {
        return this.value;
    }
}
