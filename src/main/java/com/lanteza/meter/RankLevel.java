/*
 * Ranking levels, each tied to an integer code from 0 to 7. A static block indexes the constants
 * by code in a SparseArray, and its null check keeps the first constant if two ever share a code.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum RankLevel {
    None(0),
    Best(1),
    Better(2),
    Median(3),
    Worse(4),
    Worst(5),
    Official(6),
    Current(7);
    private static final SparseArray<RankLevel> byValue;
    private final int code;
    RankLevel(int code) {
        this.code = code;
    }

    static {
        byValue = new SparseArray<RankLevel>();
        for (RankLevel unit : EnumSet.allOf(RankLevel.class)) {
            if (byValue.get(unit.getCode()) == null) {
                byValue.put(unit.getCode(), unit);
            }
        }
    }

    private int getCode() {
        return code;
    }
}
