/*
 * Race distances, each holding a numeric code equal to its declaration position, from 0 to 25. The
 * static block indexes every constant by its code in a SparseArray.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum RaceDistance2 {

    Dist2(0),
    Dist3(1),
    Dist5K(2),
    Dist5(3),
    Dist10K(4),
    Dist7(5),
    Dist10(6),
    DistHalfMarathon(7),
    Dist15(8),
    Dist20(9),
    DistMarathon(10),
    Dist2Half(11),
    Dist3Half(12),
    Dist4Half(13),
    Dist5Half(14),
    Dist4(15),
    Dist6(16),
    Dist8(17),
    Dist9(18),
    Dist11(19),
    Dist12(20),
    Dist14(21),
    Dist16(22),
    Dist17(23),
    Dist18(24),
    Dist19(25);

    private static final SparseArray<RaceDistance2> lookup = new SparseArray<>();

    static {
        for (RaceDistance2 t : EnumSet.allOf(RaceDistance2.class)) {
            // If a code repeats, the first constant keeps the slot. The codes listed here are all
            // distinct, so each constant gets its own entry.
            if (lookup.get(t.getCode()) == null) {
                lookup.put(t.getCode(), t);
            }
        }
    }

    private final int code;

    RaceDistance2(int code) {
        this.code = code;
    }

    private int getCode() {
        return code;
    }
}
