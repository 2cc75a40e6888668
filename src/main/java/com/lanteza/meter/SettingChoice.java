/*
 * Three-way setting choice with integer codes 0 to 2, resolved through a SparseArray filled once
 * at class load.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum SettingChoice {
    AppSetting(0),
    Yes(1),
    No(2);

    private static final SparseArray<SettingChoice> BY_VALUE = new SparseArray<>();

    static {
        for (SettingChoice item : EnumSet.allOf(SettingChoice.class)) {
            if (BY_VALUE.get(item.getValue()) == null) {
                BY_VALUE.put(item.getValue(), item);
            }
        }
    }

    private final int value;

    SettingChoice(int inValue) {
        value = inValue;
    }

    /**
     * Returns null for any code other than 0, 1 or 2.
     */
    static SettingChoice fromValue(int inValue) {
        return BY_VALUE.get(inValue);
    }

    int getValue() {
        return value;
    }
}
