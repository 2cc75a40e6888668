/*
 * Defines the activity kinds, each with a fixed integer code. A static SparseArray built once at
 * class load maps codes back to constants, so fromCode is the way to turn a stored code into a
 * type.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum ActivityType4 {
    None(0),
    Run(1),
    Walk(2),
    Hike(3),
    Cycle(4),
    Swim(5),

    DownhillSki(6),
    Skate(7),
    Row(8),
    Wheelchair(9),

    Car(10),
    Boat(11),
    Sail(12),
    Train(13),

    Plane(14),
    Motorcycle(15),
    MountainCycle(16),
    CrossCountrySki(17),

    CycleIntervals(18),
    RunIntervals(19),
    WalkIntervals(20),

    NordicWalk(21),
    HorseRide(22),

    Unused1(23),

    Unused2(24),
    Rest(25),
    Unused3(26),
    RunWalk(27),
    CycleForDistance(28),
    CycleForTime(29),
    RunForDistance(30),
    RunForTime(31),
    WalkForDistance(32),
    WalkForTime(33),
    SevenMinuteWorkout(34),
    TreadmillRun(35),
    TreadmillWalk(36);

    ActivityType4(int code) {
        this.code = code;
    }

    static ActivityType4 getDefaultType() {
        return Run;
    }

    static ActivityType4 getLastType() {
        return TreadmillWalk;
    }

    /**
     * SparseArray.get returns null for a code with no constant, so callers must handle null for
     * any value outside 0 to 36.
     */
    static ActivityType4 fromCode(int code) {
        return typesByCode.get(code);
    }

    private final int code;

    int getCode() {
        return code;
    }

    private static final SparseArray<ActivityType4> typesByCode = new SparseArray<ActivityType4>();

    static {
        for (ActivityType4 type : EnumSet.allOf(ActivityType4.class)) {
            // If two constants ever share a code, this check keeps the first one declared.
            if (typesByCode.get(type.getCode()) == null)
                typesByCode.put(type.getCode(), type);
        }
    }
}
