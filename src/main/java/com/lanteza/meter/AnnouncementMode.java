/*
 * Pairs each announcement interval with a fixed integer code and looks a mode up from its code.
 * The codes follow declaration order, not minutes: Minutes5 is 4 while Minutes4 is 10, because the
 * alternatives come after Hours1.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum AnnouncementMode {
    Off(0),
    Minutes1(1),
    Minutes2(2),
    Minutes3(3),
    Minutes5(4),
    Minutes10(5),
    Minutes15(6),
    Minutes20(7),
    Minutes30(8),
    Hours1(9),

    //region ALTERNATIVES

    Minutes4(10),
    Minutes6(11),
    Minutes7(12),
    Minutes8(13),
    Minutes9(14),
    Minutes45(15);

    //endregion

    //region CONSTANTS

    private static final SparseArray<AnnouncementMode> BY_VALUE = new SparseArray<>();

    static {
        for (AnnouncementMode value : EnumSet.allOf(AnnouncementMode.class)) {
            // If two constants ever shared a code, the one declared first would keep it. fromValue
            // returns null for a code with no constant, such as 16.
            if (BY_VALUE.get(value.getValue()) == null) {
                BY_VALUE.put(value.getValue(), value);
            }
        }
    }

    //endregion

    //region INSTANCE VARIABLES

    private final int value;

    //endregion

    //region INITIALIZATION

    AnnouncementMode(int value) {
        this.value = value;
    }

    static AnnouncementMode fromValue(int value) {
        return BY_VALUE.get(value);
    }

    //endregion

    //region PUBLIC FUNCTIONALITY

    int getValue() {
        return value;
    }

    //endregion
}
