/*
 * Maps stored integer codes to date-boundary constants through a SparseArray filled once when the
 * enum loads; fromCode gives null for a code no constant uses.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum DateBoundary {

    None(0),
    StartDate(1),
    EndDate(2),
    StartWeekday(3);

    private static final SparseArray<DateBoundary>
            byCode = new SparseArray<>();

    static {
        for (DateBoundary item : EnumSet.allOf
                (DateBoundary.class)) {
            // Keeps the first constant for a code if two ever share one.
            if (byCode.get(item.getCode()) == null) {
                byCode.put(item.getCode(), item);
            }
        }
    }

    private final int code;

    DateBoundary(int code) {
        this.code = code;
    }

    static DateBoundary fromCode(int code) {
        return byCode.get(code);
    }

    int getCode() {
        return code;
    }

}
