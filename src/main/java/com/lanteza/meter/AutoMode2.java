/*
 * Defines three modes with the integer codes 0, 1 and 2. A lookup table, filled once when the enum
 * loads, maps a code back to its mode, and an unknown code gives null.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum AutoMode2 {
    Off(0), On(1), Auto(2);

    private static final SparseArray<AutoMode2> valueMap = new SparseArray<AutoMode2>();

    static {
        EnumSet<AutoMode2> set = EnumSet.allOf(AutoMode2.class);
        for (AutoMode2 value : set) {
            // If two modes ever share a code, the first one registered keeps it.
            if (valueMap.get(value.getValue()) == null) {
                valueMap.put(value.getValue(), value);
            }
        }
    }

    private final int value;

    AutoMode2(int value) {
        this.value = value;
    }

    static AutoMode2 fromValue(int code) {
        return valueMap.get(code);
    }

    int getValue() {
        return this.value;
    }
}
