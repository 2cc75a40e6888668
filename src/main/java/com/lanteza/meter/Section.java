/*
 * Maps each app section to a fixed integer code and back. A static SparseArray built from all the
 * constants at class load serves fromValue, and getValue returns the code declared for a constant.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum Section {
    Stopwatch(0),
    Map(1),
    Calendar(2),
    History(3),
    Graphs(4),
    Settings(5),
    Register(6),
    Help(7),
    Support(8),
    About(9),
    Announcements(10),
    RemoteControl(11),
    More(12),
    Twitter(13),
    Facebook(14),
    EmailUpdates(15),
    Competitors(16),
    Dailymile(17),
    Activities(18),
    ZoneSets(19),
    Plans(20),
    Routes(21),
    Sensors(22),
    Backup(24),
    Upgrade(25),
    Store(26),
    Pedometer(27),
    Strava(28),
    MyFitnessPal(29),
    AppleWatch(30),
    Friends(31),
    Test(32),
    Limit(33),
    Unknown(-1);

    /**
     * Filled in declaration order, so on a duplicate code the first constant would stay; code 23
     * has no entry.
     */
    private static final SparseArray<Section> BY_VALUE = new SparseArray<>();

    static {
        for (Section item : EnumSet.allOf(Section.class)) {
            if (BY_VALUE.get(item.getValue()) == null) {
                BY_VALUE.put(item.getValue(), item);
            }
        }
    }

    private final int value;

    Section(int inValue) {
        value = inValue;
    }

    /**
     * Returns null for a code with no constant, such as 23 or 40; -1 gives Unknown.
     */
    static Section fromValue(int inValue) {
        return BY_VALUE.get(inValue);
    }

    int getValue() {
        return value;
    }
}
