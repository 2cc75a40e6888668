/*
 * Time periods with fixed integer codes, where None has code -1, and a code-to-constant table
 * built at class load for reverse lookup.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum Period {
    Calendar(0),
    Days(1),
    Weeks(2),
    Months(3),
    Years(4),
    All(5),
    None(-1);

    private final int code;
    Period(int code) {
        this.code = code;
    }
    private static final SparseArray<Period> valuesByCode = new SparseArray<>();
    static {
        for (Period value : EnumSet.allOf(Period.class)) {
            if (valuesByCode.get(value.getCode()) == null) {
                valuesByCode.put(value.getCode(), value);
            }
        }
    }

    int getCode() {
        return code;
    }

    /**
     * Returns null for a code that has no matching constant.
     */
    static Period fromCode(final int code) {
        return valuesByCode.get(code);
    }
}
