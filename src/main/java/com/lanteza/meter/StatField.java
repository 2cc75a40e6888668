/*
 * Enumerates stat fields, each tied to a fixed integer code, with None at -1.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum StatField {

    RunTime(0),
    StoppedTime(1),
    ClockTime(2),
    Distance(3),
    RemainingDistance(4),
    SpeedPace(5),
    AverageSpeedPace(6),
    Elevation(7),
    Calories(8),
    Ascent(9),
    ClimbSpeed(10),
    FromBestTime(11),
    FromBestDistance(12),
    FromMedianTime(13),
    FromMedianDistance(14),
    FromWorstTime(15),
    FromWorstDistance(16),
    FromAnyBMWTime(17),
    FromAnyBMWDistance(18),
    RemainingTime(19),
    FastestSpeedPace(20),
    FromCompetitorsTime(21),
    FromCompetitorsDistance(22),
    Descent(23),
    SplitSpeedPace(24),
    Grade(25),
    Speed(26),
    Pace(27),
    AverageSpeed(28),
    AveragePace(29),
    FastestSpeed(30),
    FastestPace(31),
    SplitSpeed(32),
    SplitPace(33),
    None(-1);

    private final int code;

    /**
     * Lookup from code to constant, filled once when the class loads. EnumSet.allOf walks
     * constants in declaration order, and the null check keeps the first constant seen, so a
     * duplicate code would map to the earlier constant.
     */
    private static final SparseArray<StatField> byCode = new SparseArray<StatField>();

    static {
        for (StatField key : EnumSet.allOf(StatField.class)) {
            if (byCode.get(key.getCode()) == null) {
                byCode.put(key.getCode(), key);
            }
        }
    }

    StatField(int theCode) {
        code = theCode;
    }

    int getCode() {
        return code;
    }

}
