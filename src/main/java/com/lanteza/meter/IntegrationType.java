/*
 * Integration kinds, each tied to a fixed integer code. The codes are mapped back to constants
 * through a SparseArray that the static initializer fills once.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum IntegrationType {
    None(0),
    HeartRateSensor(1),
    SpeedSensor(2),
    CrankSensor(3),
    PowerSensor(4),
    Altimeter(5),
    Thermometer(6),
    Rflkt(7),
    CasioWatch(8),
    EmailUpdates(9),
    Facebook(10),
    Twitter(11),
    Dailymile(12),
    Strava(13),
    MyFitnessPal(14),
    StopDetection(15),
    Steps(16),
    DistanceFromSteps(17),
    Indoors(18),
    Offline(19),
    Unused(20),
    More(21),
    Calendar(22),
    Health(23),
    Friends(24),
    LantezaDisplay(25);
    
    private static final SparseArray<IntegrationType> codeMap = new SparseArray<>();
    private final int code;

    static {
        for (IntegrationType integrationType : EnumSet.allOf(IntegrationType.class)) {
            // If two constants ever shared a code, the first one in declaration order would keep
            // it. The codes 0 to 25 here are all distinct.
            if (codeMap.get(integrationType.getCode()) == null) {
                codeMap.put(integrationType.getCode(), integrationType);
            }
        }
    }

    private IntegrationType(int i) {
        code = i;
    }

    static IntegrationType fromCode(int i) {
        // Any code with no constant, such as 26 or -1, returns null, so callers must handle null.
        return codeMap.get(i);
    }

    int getCode() {
        return code;
    }
}
