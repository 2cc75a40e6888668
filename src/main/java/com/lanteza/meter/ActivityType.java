package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

/// List of activity types that can be stored with an exercise.
enum ActivityType {
    Run(0),
    Walk(1),
    Hike(2),
    Cycle(3),
    Swim(4),
    DownhillSki(5),
    Skate(6),
    Row(7),
    Wheelchair(8),
    Car(9),
    Boat(10),
    Sail(11),
    Train(12),
    Plane(13),
    Motorcycle(14),
    MountainCycle(15),
    CrossCountrySki(16),
    NordicWalk(17),
    HorseRide(18),
    Other(19),

    // Number of activity types
    Limit(20),

    // No activity type
    None(-1),

    // Shares its value with Cycle, which is declared first and is the one found by the value
    Run5K(3),
    Unknown(-1);

    private static final SparseArray<ActivityType> byValue;

    static {
        // Keeps the first constant for each value, so a lookup of -1 yields None and of 3 yields
        // Cycle.
        byValue = new SparseArray<>();
        for (ActivityType type : EnumSet.allOf(ActivityType.class)) {
            if (byValue.get(type.getValue()) == null) {
                byValue.put(type.getValue(), type);
            }
        }
    }

    private final int value;

    ActivityType(int value) {
        this.value = value;
    }

    private int getValue() {
        return value;
    }

    /// Returns the activity type for an id, or null if unknown
    static ActivityType fromId(int id) {
        // Limit and None are also found by their ids 20 and -1, and any other unknown id gives
        // null.
        return byValue.get(id);
    }

    /// Returns the public id of this enum
    int getId() {
        return value;
    }

    int id() {
        return value;
    }

    /// The type's name as used in file names and links, e.g. "Run"
    String getName() {
        return name();
    }

}
