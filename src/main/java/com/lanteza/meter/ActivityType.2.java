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
    None(-1);


    // Lookup from id to activity type
    private static final SparseArray<ActivityType> byId;

    // Initialise the lookup table
    static
    {
        byId = new SparseArray<>();
        for (ActivityType x : EnumSet.allOf(ActivityType.class)) {
            // Only the first constant for an id is stored, so a repeated id would map to the
            // earlier constant.
            if (byId.get(x.getId()) == null)
                byId.put(x.getId(), x);
        }
    }

    /// Id used to encode the value to external storage
    private final int id;

    // Internal constructor to assign the unique id
    private ActivityType(int id) {
        this.id = id;
    }

    /// Returns the activity type for an id, or null if unknown
    static ActivityType fromId(int id) {
        // Limit and None are also found by their ids 20 and -1, and any other unknown id gives
        // null.
        return byId.get(id);
    }

    /// Returns the public id of this enum
    int getId() {
        return id;
    }
}
