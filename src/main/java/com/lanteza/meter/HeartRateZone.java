/*
 * Heart-rate zone constants with integer values. The static block builds a SparseArray from value
 * to constant, so fromValue is a single lookup that returns null for a value with no constant,
 * such as 9.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum HeartRateZone {
    None(0),
    HeartRateFatBurning(1),
    HeartRateAerobic(2),
    HeartRateAnaerobic(3),
    HeartRateMaximum(4),
    HeartRateHard(5),
    HeartRateModerate(6),
    HeartRateLight(7),
    HeartRateVeryLight(8);

    private final static SparseArray<HeartRateZone> zonesByValue = new SparseArray<>();
    static
    {
        for (HeartRateZone zone : EnumSet.allOf(HeartRateZone.class)) {
            // The null check keeps the first constant if two constants ever share a value.
            if (zonesByValue.get(zone.getValue()) == null)
                zonesByValue.put(zone.getValue(), zone);
        }
    }

    private final int value;

    HeartRateZone(int value) {
        this.value = value;
    }

    int getValue() {
        return value;
    }

    static HeartRateZone fromValue(int value) {
        return zonesByValue.get(value);
    }

    static HeartRateZone getFatBurningZone() {
        return HeartRateFatBurning;
    }

    static HeartRateZone getVeryLightZone() {
        return HeartRateVeryLight;
    }
}
