/*
 * Three setting choices, each with a fixed integer code that fromValue turns back into a constant.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum SettingOption {

    AppSetting(0),
    Yes(1),
    No(2);

    private static final SparseArray<SettingOption> valueLookup = new SparseArray<>();
    static {
        for (SettingOption item : EnumSet.allOf(SettingOption.class)) {
            // The lookup is filled once at class load. The first constant keeps a repeated code,
            // and unknown codes map to null.
            if (valueLookup.get(item.getValue()) == null) {
                valueLookup.put(item.getValue(), item);
            }
        }
    }
    static SettingOption fromValue(int value) {
        return valueLookup.get(value);
    }

    private final int value;
    SettingOption(int value) {
        this.value = value;
    }
    int getValue() {
        return value;
    }
}
