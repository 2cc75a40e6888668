/*
 * Label length options, each with a fixed integer code from 0 to 6, and a static table built at
 * class load that maps each code to its constant.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum LabelLength {
    None(0),
    AppendLong(1),
    AppendShort(2),
    AppendShorter(3),
    Long(4),
    Short(5),
    Shorter(6);

    private final int code;
    LabelLength(int code) {
        this.code = code;
    }

    private static final SparseArray<LabelLength> codesByValue = new SparseArray<>();
    static {
        for (LabelLength value : EnumSet.allOf(LabelLength.class)) {
            // Only the first constant seen for a code is stored, so a code shared by two constants
            // would map to the earlier one.
            if (codesByValue.get(value.getCode()) == null) {
                codesByValue.put(value.getCode(), value);
            }
        }
    }

    private int getCode() {
        return code;
    }
}
