/*
 * Names aggregation kinds by fixed integer codes, 0 to 8 in declaration order, and maps a code
 * back to its constant through a lookup built once when the class loads.
 */
package com.ralrevio.crux.track;

import android.util.SparseArray;

public enum CruxAvgType {

    AVG(0), MAX(1), MIN(2), RANGE(3), ACCUM(4), ACCUM_OVER_TIME(5), LAST(6), FIRST(7), ACCUM_PLUS_TIME(8);

    public static final CruxAvgType[] VALUES = values();

    private final int code;

    private CruxAvgType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Only ACCUM matches; ACCUM_OVER_TIME and ACCUM_PLUS_TIME return false.
     */
    public boolean isAccum() {
        return this == ACCUM;
    }

    public boolean isFirst() {
        return this == FIRST;
    }

    public boolean isLast() {
        return this == LAST;
    }

    private static final SparseArray<CruxAvgType> CODE_LOOKUP;

    static {
        CODE_LOOKUP = new SparseArray<>();
        for (CruxAvgType item : VALUES) {
            // A repeated code makes class initialisation fail with AssertionError, so each code
            // maps to exactly one constant.
            if (CODE_LOOKUP.get(item.code) == null) {
                CODE_LOOKUP.put(item.code, item);
            } else {
                throw new AssertionError("Non unique code");
            }
        }
    }

    public static CruxAvgType fromCode(int code) {
        // Returns null for a code with no constant, such as 9.
        return CODE_LOOKUP.get(code);
    }
}
