/*
 * Lists the date-filter period choices, each carrying a fixed integer value from -1 (All) to 9
 * (DateRange).
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum DateFilterPeriod {
    All(-1),
    None(0),
    Today(1),
    Yesterday(2),
    ThisWeek(3),
    LastWeek(4),
    ThisMonth(5),
    LastMonth(6),
    ThisYear(7),
    LastYear(8),
    DateRange(9);

    private final int value;

    private static final SparseArray<DateFilterPeriod> lookup = new SparseArray<>();

    DateFilterPeriod(int value) {
        this.value = value;
    }

    int getValue() {
        return value;
    }

    static {
        // Built once when the enum loads, mapping each integer value to its constant; if a value
        // repeated, the constant declared first would be kept.
        for (DateFilterPeriod element : EnumSet.allOf(DateFilterPeriod.class)) {
            if (lookup.get(element.getValue()) == null) {
                lookup.put(element.getValue(), element);
            }
        }
    }

}
