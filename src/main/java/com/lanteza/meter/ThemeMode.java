/*
 * Theme choices with stable integer codes, looked up through a SparseArray that is filled once
 * when the enum loads.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum ThemeMode
{
    Black(0),
    White(1),
    System(2);

    private static final SparseArray<ThemeMode> BY_VALUE = new SparseArray<>();

    static {
        for (final ThemeMode item : EnumSet.allOf(ThemeMode.class)) {
            // If two constants ever shared a code, the first one would be kept.
            if (BY_VALUE.get(item.getValue()) == null) {
                BY_VALUE.put(item.getValue(), item);
            }
        }
    }

    private final int value;

    ThemeMode(int value)
    {
        this.value = value;
    }

    static ThemeMode fromValue(int value)
    {
        // Returns null for an unknown code, such as 3.
        return BY_VALUE.get(value);
    }

    int getValue()
    {
        return value;
    }
}
