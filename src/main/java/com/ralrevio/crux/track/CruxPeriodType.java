/*
 * Period types with fixed integer codes; these codes are what CruxPeriodDefn writes in its binary
 * and JSON forms, and fromCode maps a code back to its constant.
 */
package com.ralrevio.crux.track;

import android.util.SparseArray;

public enum CruxPeriodType {

    WORKOUT(7),

    SESSION(0),

    LAP(1),

    TOTAL(4),

    LENGTH(5),

    DAY(6);

    /****************************
     *
     *              Static
     *
     ****************************/

    public static final CruxPeriodType[] VALUES = values();

    /**
     * Built once when the class loads; a duplicate code throws AssertionError there, so no two
     * constants can share a code.
     */
    private static SparseArray<CruxPeriodType> CODE_LOOKUP;

    static {
        CODE_LOOKUP = new SparseArray<>();
        for (CruxPeriodType periodType : VALUES) {
            if (CODE_LOOKUP.indexOfKey(periodType.code) >= 0) {
                throw new AssertionError("Non unique code");
            }
            CODE_LOOKUP.put(periodType.code, periodType);
        }
    }

    /**
     * Works on raw codes, so it also names code 2 as INTERVAL, which no constant uses; other
     * unmatched codes give UNKNOWN.
     */
    public static String toString(int code) {
        switch (code) {
            case 0:
                return "SESSION";

            case 1:
                return "LAP";

            case 2:
                return "INTERVAL";

            case 4:
                return "TOTAL";

            case 5:
                return "LENGTH";

            case 6:
                return "DAY";

            case 7:
                return "WORKOUT";
        }
        return "UNKNOWN";
    }

    /**
     * Returns null for a code with no constant, such as 2 or 3; both createStdPeriod methods check
     * for that null.
     */
    public static CruxPeriodType fromCode(int code) {
        return CODE_LOOKUP.get(code);
    }

    /**************************
     *
     *               Non Static
     *
     **************************/

    private final int code;

    private CruxPeriodType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public boolean isWorkout() {
        return this == WORKOUT;
    }

}
