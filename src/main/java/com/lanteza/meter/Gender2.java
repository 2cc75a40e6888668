/*
 * Two constants with integer values 0 and 1, indexed by value in a SparseArray that the static
 * block builds; the block keeps the first constant whenever two values coincide.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum Gender2 {

    Masculine(0),
    Feminine(1);

    private static final SparseArray<Gender2> byValue;

    static {
        byValue = new SparseArray<>();
        for (Gender2 gender : EnumSet.allOf(Gender2.class)) {
            if (byValue.get(gender.getValue()) == null) {
                byValue.put(gender.getValue(), gender);
            }
        }
    }

    private final int value;

    Gender2(int value) {
        this.value = value;

    }

    private int getValue() {
        return value;
    }

}
