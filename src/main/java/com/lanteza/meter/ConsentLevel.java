/*
 * Maps stored integer values 0 to 2 to consent levels; fromValue looks them up in a table built
 * once when the enum loads and returns null for any other value.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

//The consent level
enum ConsentLevel {
    Never(0),
    Prompt(1),
    Always(2);

    private final int value;
    private static final SparseArray<ConsentLevel> byValue = new SparseArray<>();

    static {
        for (final ConsentLevel value : EnumSet.allOf(ConsentLevel.class)) {
            if (byValue.get(value.getValue()) == null) {
                byValue.put(value.getValue(), value);
            }
        }
    }

    ConsentLevel(final int value) {
        this.value = value;
    }

    static ConsentLevel fromValue(final int value) {
        return byValue.get(value);
    }

    int getValue() {
        return value;
    }
}
