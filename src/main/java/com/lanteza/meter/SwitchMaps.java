/*
 * Builds two lookup tables that turn an enum constant's ordinal into a fixed case number: one for
 * RunModel.CompassDirection, with values 1 to 8, and one for MetricType4, with values 1 to 194.
 * Both arrays are sized from the enum's values() at runtime and filled once, in order, during
 * class initialization, the compass table first. Each store sits in its own try that swallows
 * NoSuchFieldError, so a constant the loaded enum lacks just leaves its slot at 0. A lookup
 * indexes a table by ordinal() and gets the case number, where 0 means the constant got none.
 */
package com.lanteza.meter;

/**
 * Ordinal lookup tables used when switching over {@link RunModel.CompassDirection} and {@link Metric}.
 * Each entry maps an enum constant's ordinal to its case index; constants missing at runtime are skipped.
 */
class SwitchMaps {
    /**
     * The array is sized from the enum's runtime constant count, not from the number of entries
     * filled in below. A constant added to RunModel.CompassDirection later still has a slot, and that slot
     * keeps the default 0.
     */
    static final int[] compassDirectionMap = new int[RunModel.CompassDirection.values().length];
    /**
     * Blank final with no initializer here, so the static block must assign it exactly once before
     * any entry is written. That happens at the allocation just ahead of the first MetricType4
     * entry. After that it has one int slot per MetricType4 constant present at runtime, and each
     * slot is 0 until an entry below overwrites it.
     */
    static final int[] metricType4Map;

    static {
        // Each store gets its own try so that a missing constant costs only its own entry.
        // NoSuchFieldError is thrown while the reference to North is resolved, before ordinal() or
        // the array store runs, so a caught error leaves the array unchanged and the block moves
        // on to Northeast. With one shared try, a missing North would skip all eight compass
        // writes.
        try {
            // Worked example: if North is declared first its ordinal is 0, so slot 0 becomes 1,
            // and a later compassDirectionMap[North.ordinal()] yields 1. The stored value belongs
            // to the constant, not to its position. If North were declared third, this line would
            // write index 2 but still store 1.
            compassDirectionMap[RunModel.CompassDirection.North.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // The empty catch does no logging and no rethrow. A swallowed error leaves that slot at 0,
        // and no entry in either table ever writes 0, so a 0 read back always means the constant
        // got no case number.
        try {
            // Compass case numbers run clockwise from North: 1 North, 2 Northeast, 3 East, and so
            // on to 8 Northwest. Each direction gets a distinct value, so no two constants can
            // collide in a lookup.
            compassDirectionMap[RunModel.CompassDirection.Northeast.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            // East gets 3 whatever its ordinal. If East were missing at runtime, Southeast below
            // would still get 4, because every value is a literal and not a running count.
            compassDirectionMap[RunModel.CompassDirection.East.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            compassDirectionMap[RunModel.CompassDirection.Southeast.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            // South gets 5, halfway round the eight directions. Its slot index comes from
            // South.ordinal(), which is always smaller than the array length, because both come
            // from the same runtime enum class.
            compassDirectionMap[RunModel.CompassDirection.South.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            compassDirectionMap[RunModel.CompassDirection.Southwest.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            // West gets 7. As with every entry, the store is reached only after the field
            // reference resolves, so a partly filled table never contains a wrong value, only
            // zeros.
            compassDirectionMap[RunModel.CompassDirection.West.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            // Last compass entry. For an eight-constant enum every slot now holds a distinct value
            // from 1 to 8. Any extra constant present at runtime keeps 0 because no line here
            // names it.
            compassDirectionMap[RunModel.CompassDirection.Northwest.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        // The table has to be allocated here, ahead of its first entry. A blank final cannot be
        // read before it is definitely assigned, so moving this line below the first store would
        // not compile. Its length comes from MetricType4.values(), so every ordinal the runtime
        // enum can produce is a valid index and none of the stores below can go out of bounds.
        metricType4Map = new int[MetricType4.values().length];
        // Metric case numbers are consecutive from 1 in the order written here, so the stored
        // value is the entry's position in this list, not the constant's ordinal. The first group
        // covers the run-time constants, 1 RunTime through 6 PreviousIntervalRunTime.
        try {
            // Worked example: if RunTime has ordinal 0, slot 0 becomes 1. If RunTime were absent
            // at runtime, only this store would be skipped, and CurrentSplitRunTime would still
            // get 2 on the next line, so later numbers never shift.
            metricType4Map[MetricType4.RunTime.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitRunTime.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitRunTime.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitRunTime.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalRunTime.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalRunTime.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            // Stopped-time constants take 7 to 12, in the same order as the run-time group:
            // overall, current split, previous split, trailing split, current interval, previous
            // interval.
            metricType4Map[MetricType4.StoppedTime.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitStoppedTime.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitStoppedTime.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitStoppedTime.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalStoppedTime.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalStoppedTime.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            // TotalTime takes 13 on its own. The remaining-time constants follow at 14 to 16:
            // overall, current split and current interval, with no previous or trailing variants.
            metricType4Map[MetricType4.TotalTime.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.RemainingTime.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitRemainingTime.ordinal()] = 15;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalRemainingTime.ordinal()] = 16;
        } catch (NoSuchFieldError e) {}
        try {
            // Distance constants take 17 to 25: six entries with the run-time layout, then three
            // remaining-distance entries at 23 to 25 with the same layout as remaining time.
            metricType4Map[MetricType4.Distance.ordinal()] = 17;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitDistance.ordinal()] = 18;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitDistance.ordinal()] = 19;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitDistance.ordinal()] = 20;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalDistance.ordinal()] = 21;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalDistance.ordinal()] = 22;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.RemainingDistance.ordinal()] = 23;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitRemainingDistance.ordinal()] = 24;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalRemainingDistance.ordinal()] = 25;
        } catch (NoSuchFieldError e) {}
        try {
            // The speed group runs from 26 to 51 in pairs, with the plain constant on an even
            // number and its Pace twin on the next odd one. For example, Speed is 26 and SpeedPace
            // is 27, and CurrentSplitAverageSpeed is 32 and CurrentSplitAverageSpeedPace is 33.
            metricType4Map[MetricType4.Speed.ordinal()] = 26;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.SpeedPace.ordinal()] = 27;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.AverageSpeed.ordinal()] = 28;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.AverageSpeedPace.ordinal()] = 29;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.FastestSpeed.ordinal()] = 30;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.FastestSpeedPace.ordinal()] = 31;
        } catch (NoSuchFieldError e) {}
        try {
            // Split variants of average speed fill 32 to 37 and split variants of fastest speed
            // fill 38 to 43, each still as speed/pace pairs on even/odd numbers.
            metricType4Map[MetricType4.CurrentSplitAverageSpeed.ordinal()] = 32;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitAverageSpeedPace.ordinal()] = 33;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitAverageSpeed.ordinal()] = 34;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitAverageSpeedPace.ordinal()] = 35;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitAverageSpeed.ordinal()] = 36;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitAverageSpeedPace.ordinal()] = 37;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitFastestSpeed.ordinal()] = 38;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitFastestSpeedPace.ordinal()] = 39;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitFastestSpeed.ordinal()] = 40;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitFastestSpeedPace.ordinal()] = 41;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitFastestSpeed.ordinal()] = 42;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitFastestSpeedPace.ordinal()] = 43;
        } catch (NoSuchFieldError e) {}
        try {
            // Interval variants of average speed and fastest speed take 44 to 51, which closes the
            // paired speed group. The current-interval pair always comes before the
            // previous-interval pair.
            metricType4Map[MetricType4.CurrentIntervalAverageSpeed.ordinal()] = 44;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalAverageSpeedPace.ordinal()] = 45;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalAverageSpeed.ordinal()] = 46;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalAverageSpeedPace.ordinal()] = 47;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalFastestSpeed.ordinal()] = 48;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalFastestSpeedPace.ordinal()] = 49;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalFastestSpeed.ordinal()] = 50;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalFastestSpeedPace.ordinal()] = 51;
        } catch (NoSuchFieldError e) {}
        try {
            // The Pace group starts at 52, apart from the SpeedPace constants above. Pace and
            // SpeedPace are distinct constants with distinct numbers, 52 and 27, so a lookup never
            // merges them.
            metricType4Map[MetricType4.Pace.ordinal()] = 52;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.AveragePace.ordinal()] = 53;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.FastestPace.ordinal()] = 54;
        } catch (NoSuchFieldError e) {}
        try {
            // Split pace constants take 55 to 60: averages for current, previous and trailing,
            // then fastest for the same three. Interval pace follows at 61 to 64.
            metricType4Map[MetricType4.CurrentSplitAveragePace.ordinal()] = 55;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitAveragePace.ordinal()] = 56;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitAveragePace.ordinal()] = 57;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitFastestPace.ordinal()] = 58;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitFastestPace.ordinal()] = 59;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitFastestPace.ordinal()] = 60;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalAveragePace.ordinal()] = 61;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalAveragePace.ordinal()] = 62;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalFastestPace.ordinal()] = 63;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalFastestPace.ordinal()] = 64;
        } catch (NoSuchFieldError e) {}
        try {
            // Elevation takes 65 and Ascent and Descent take 66 and 67. Split ascent and descent
            // follow at 68 to 73, then interval ascent and descent at 74 to 77.
            metricType4Map[MetricType4.Elevation.ordinal()] = 65;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.Ascent.ordinal()] = 66;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.Descent.ordinal()] = 67;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitAscent.ordinal()] = 68;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitAscent.ordinal()] = 69;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitAscent.ordinal()] = 70;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitDescent.ordinal()] = 71;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitDescent.ordinal()] = 72;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitDescent.ordinal()] = 73;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalAscent.ordinal()] = 74;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalAscent.ordinal()] = 75;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalDescent.ordinal()] = 76;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalDescent.ordinal()] = 77;
        } catch (NoSuchFieldError e) {}
        try {
            // Calories take 78 to 83 with the six-entry layout: overall, three split variants, two
            // interval variants.
            metricType4Map[MetricType4.Calories.ordinal()] = 78;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitCalories.ordinal()] = 79;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitCalories.ordinal()] = 80;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitCalories.ordinal()] = 81;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalCalories.ordinal()] = 82;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalCalories.ordinal()] = 83;
        } catch (NoSuchFieldError e) {}
        try {
            // The heart-rate group runs 84 to 96. It holds live, average and maximum, then split
            // and interval averages at 87 to 91, then split and interval maxima at 92 to 96.
            metricType4Map[MetricType4.HeartRate.ordinal()] = 84;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.AverageHeartRate.ordinal()] = 85;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.MaximumHeartRate.ordinal()] = 86;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitAverageHeartRate.ordinal()] = 87;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitAverageHeartRate.ordinal()] = 88;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitAverageHeartRate.ordinal()] = 89;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalAverageHeartRate.ordinal()] = 90;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalAverageHeartRate.ordinal()] = 91;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitMaximumHeartRate.ordinal()] = 92;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitMaximumHeartRate.ordinal()] = 93;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitMaximumHeartRate.ordinal()] = 94;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalMaximumHeartRate.ordinal()] = 95;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalMaximumHeartRate.ordinal()] = 96;
        } catch (NoSuchFieldError e) {}
        try {
            // Cycle cadence takes 97 to 109 with the same thirteen-entry layout as heart rate:
            // live, average, maximum, five average variants, five maximum variants.
            metricType4Map[MetricType4.CycleCadence.ordinal()] = 97;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.AverageCycleCadence.ordinal()] = 98;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.MaximumCycleCadence.ordinal()] = 99;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitAverageCycleCadence.ordinal()] = 100;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitAverageCycleCadence.ordinal()] = 101;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitAverageCycleCadence.ordinal()] = 102;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalAverageCycleCadence.ordinal()] = 103;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalAverageCycleCadence.ordinal()] = 104;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitMaximumCycleCadence.ordinal()] = 105;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitMaximumCycleCadence.ordinal()] = 106;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitMaximumCycleCadence.ordinal()] = 107;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalMaximumCycleCadence.ordinal()] = 108;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalMaximumCycleCadence.ordinal()] = 109;
        } catch (NoSuchFieldError e) {}
        try {
            // Steps take 110 to 115, six entries laid out like calories.
            metricType4Map[MetricType4.Steps.ordinal()] = 110;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitSteps.ordinal()] = 111;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitSteps.ordinal()] = 112;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitSteps.ordinal()] = 113;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalSteps.ordinal()] = 114;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalSteps.ordinal()] = 115;
        } catch (NoSuchFieldError e) {}
        try {
            // Step cadence takes 116 to 128, mirroring the thirteen-entry cycle cadence layout.
            // For example, CurrentSplitAverageStepCadence at 119 matches
            // CurrentSplitAverageCycleCadence at 100, offset by 19.
            metricType4Map[MetricType4.StepCadence.ordinal()] = 116;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.AverageStepCadence.ordinal()] = 117;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.MaximumStepCadence.ordinal()] = 118;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitAverageStepCadence.ordinal()] = 119;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitAverageStepCadence.ordinal()] = 120;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitAverageStepCadence.ordinal()] = 121;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalAverageStepCadence.ordinal()] = 122;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalAverageStepCadence.ordinal()] = 123;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitMaximumStepCadence.ordinal()] = 124;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitMaximumStepCadence.ordinal()] = 125;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitMaximumStepCadence.ordinal()] = 126;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalMaximumStepCadence.ordinal()] = 127;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalMaximumStepCadence.ordinal()] = 128;
        } catch (NoSuchFieldError e) {}
        try {
            // The power group is the largest, running from 129 to 191. It starts with live,
            // average, maximum and adjusted power at 129 to 132. AveragePower here (130) is a
            // different constant from the windowed AveragePower3Sec further down (139).
            metricType4Map[MetricType4.Power.ordinal()] = 129;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.AveragePower.ordinal()] = 130;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.MaximumPower.ordinal()] = 131;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.AdjustedPower.ordinal()] = 132;
        } catch (NoSuchFieldError e) {}
        try {
            // The peak-power windows take 133 to 138, from 20 seconds to 1 hour, which is six
            // entries. The average-power windows that follow take 139 to 145 and add a 3-second
            // window, so there are seven.
            metricType4Map[MetricType4.PeakPower20Sec.ordinal()] = 133;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PeakPower1Min.ordinal()] = 134;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PeakPower5Min.ordinal()] = 135;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PeakPower10Min.ordinal()] = 136;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PeakPower20Min.ordinal()] = 137;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PeakPower1Hr.ordinal()] = 138;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.AveragePower3Sec.ordinal()] = 139;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.AveragePower20Sec.ordinal()] = 140;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.AveragePower1Min.ordinal()] = 141;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.AveragePower5Min.ordinal()] = 142;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.AveragePower10Min.ordinal()] = 143;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.AveragePower20Min.ordinal()] = 144;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.AveragePower1Hr.ordinal()] = 145;
        } catch (NoSuchFieldError e) {}
        try {
            // Split and interval average power take 146 to 150, maximum power 151 to 155 and
            // adjusted power 156 to 160. Each block has five entries in the order current split,
            // previous split, trailing split, current interval, previous interval.
            metricType4Map[MetricType4.CurrentSplitAveragePower.ordinal()] = 146;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitAveragePower.ordinal()] = 147;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitAveragePower.ordinal()] = 148;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalAveragePower.ordinal()] = 149;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalAveragePower.ordinal()] = 150;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitMaximumPower.ordinal()] = 151;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitMaximumPower.ordinal()] = 152;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitMaximumPower.ordinal()] = 153;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalMaximumPower.ordinal()] = 154;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalMaximumPower.ordinal()] = 155;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitAdjustedPower.ordinal()] = 156;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitAdjustedPower.ordinal()] = 157;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitAdjustedPower.ordinal()] = 158;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalAdjustedPower.ordinal()] = 159;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalAdjustedPower.ordinal()] = 160;
        } catch (NoSuchFieldError e) {}
        try {
            // Power balance takes 161 to 167: live and overall average, then five split and
            // interval averages in the same order as above.
            metricType4Map[MetricType4.PowerBalance.ordinal()] = 161;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.AveragePowerBalance.ordinal()] = 162;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitAveragePowerBalance.ordinal()] = 163;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitAveragePowerBalance.ordinal()] = 164;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitAveragePowerBalance.ordinal()] = 165;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalAveragePowerBalance.ordinal()] = 166;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalAveragePowerBalance.ordinal()] = 167;
        } catch (NoSuchFieldError e) {}
        try {
            // Power output takes 168 to 173 with the six-entry layout: overall, three split
            // variants, two interval variants.
            metricType4Map[MetricType4.PowerOutput.ordinal()] = 168;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitPowerOutput.ordinal()] = 169;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitPowerOutput.ordinal()] = 170;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitPowerOutput.ordinal()] = 171;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalPowerOutput.ordinal()] = 172;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalPowerOutput.ordinal()] = 173;
        } catch (NoSuchFieldError e) {}
        try {
            // Power variability takes 174 to 179, again six entries in the same order.
            metricType4Map[MetricType4.PowerVariability.ordinal()] = 174;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitPowerVariability.ordinal()] = 175;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitPowerVariability.ordinal()] = 176;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitPowerVariability.ordinal()] = 177;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalPowerVariability.ordinal()] = 178;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalPowerVariability.ordinal()] = 179;
        } catch (NoSuchFieldError e) {}
        try {
            // Power intensity takes 180 to 185 with the six-entry layout.
            metricType4Map[MetricType4.PowerIntensity.ordinal()] = 180;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitPowerIntensity.ordinal()] = 181;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitPowerIntensity.ordinal()] = 182;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitPowerIntensity.ordinal()] = 183;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalPowerIntensity.ordinal()] = 184;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalPowerIntensity.ordinal()] = 185;
        } catch (NoSuchFieldError e) {}
        try {
            // Power score takes 186 to 191, which closes the power group.
            metricType4Map[MetricType4.PowerScore.ordinal()] = 186;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitPowerScore.ordinal()] = 187;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitPowerScore.ordinal()] = 188;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitPowerScore.ordinal()] = 189;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalPowerScore.ordinal()] = 190;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalPowerScore.ordinal()] = 191;
        } catch (NoSuchFieldError e) {}
        try {
            // The interval-count constants take the last three numbers, 192 to 194.
            metricType4Map[MetricType4.CurrentIntervalNumber.ordinal()] = 192;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalNumber.ordinal()] = 193;
        } catch (NoSuchFieldError e) {}
        try {
            // Last entry, so 194 is the highest value stored. Any MetricType4 constant present at
            // runtime but not named in this block keeps 0, the same as a listed constant whose
            // reference failed to resolve.
            metricType4Map[MetricType4.CurrentIntervalRepetition.ordinal()] = 194;
        } catch (NoSuchFieldError e) {}
    }
}
