/*
 * Four split periods with codes 0 to 3, stored in a SparseArray at class load. getCode is private,
 * so the codes are read only inside the enum.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum SplitPeriod {
    Current(0),
    Previous(1),
    Trailing(2),
    Invalid(3);
    
    private static final SparseArray<SplitPeriod> codeMap = new SparseArray<>();
    private final int code;

    static {
        for (SplitPeriod splitPeriod : EnumSet.allOf(SplitPeriod.class)) {
            if (codeMap.get(splitPeriod.getCode()) == null) {
                codeMap.put(splitPeriod.getCode(), splitPeriod);
            }
        }
    }

    private SplitPeriod(int i) {
        code = i;
    }

    private int getCode() {
        return code;
    }
}
