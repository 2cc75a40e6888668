/*
 * Maps three control modes to stable integers and back; the reverse lookup is built once when the
 * enum loads.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum ControlMode {

    Off(0),
    RemoteControl(1),
    Always(2);

    private static final SparseArray<ControlMode> valueLookup = new SparseArray<>();
    static {
        for (ControlMode item : EnumSet.allOf(ControlMode.class)) {
            // For a duplicate value, the first constant in declaration order is kept; fromValue
            // returns null for a value that has no constant.
            if (valueLookup.get(item.getValue()) == null) {
                valueLookup.put(item.getValue(), item);
            }
        }
    }
    static ControlMode fromValue(int value) {
        return valueLookup.get(value);
    }

    private final int value;
    ControlMode(int value) {
        this.value = value;
    }

    int getValue() {
        return value;
    }
}
