/*
 * Lists pane kinds, each with a fixed integer id starting at 1000. A SparseArray, filled once in a
 * static block, maps ids back to constants.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum PaneType {
    None(1000),
    CurrentSplit(1001),
    PreviousSplit(1002),
    TrailingSplit(1003),
    CurrentInterval(1004),
    PreviousInterval(1005),
    Competitors(1006),
    Odometer(1007),
    Link(1008),
    PeakPower(1009),
    Labs(1010),
    AveragePower(1011);

    private final int id;

    private static final SparseArray<PaneType> BY_ID = new SparseArray<>();
    static {
        for (final PaneType payloadType : EnumSet.allOf(PaneType.class)) {
            // For a repeated id, the first constant is kept.
            if (BY_ID.get(payloadType.getId()) == null)
                BY_ID.put(payloadType.getId(), payloadType);
        }
    }

    PaneType(int id) {
        this.id = id;
    }

    static PaneType fromId(int id) {
        // An id with no constant gives null.
        return BY_ID.get(id);
    }

    int getId() {
        return id;
    }

}
