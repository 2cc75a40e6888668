/*
 * Outlier handling choices, each with an int code, and a code-to-constant table built once when
 * the class loads.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum OutlierMode {
    None(0),
    Outliers(1),
    All(2);
    
    private final int value;

    private static final SparseArray<OutlierMode> valueLookup = new SparseArray<>();

    static {
        for (OutlierMode type : EnumSet.allOf(OutlierMode.class)) {
            // Keeps the first constant for each code, so a duplicate code cannot replace an
            // earlier entry.
            if (valueLookup.get(type.getValue()) == null) {
                valueLookup.put(type.getValue(), type);
            }
        }
    }

    OutlierMode(int i) {
        value = i;
    }

    private int getValue() {
        return value;
    }

}
