/*
 * Builds four int lookup tables, one each for CompassDirection, MetricType4, ShareType and
 * LapEvent, that turn a constant's ordinal into a small fixed case number. All the work happens
 * once, in the static initializer, when the class is first initialized. Each table is sized from
 * its enum's values() at run time, then filled one constant at a time with consecutive numbers
 * starting at 1. Every store sits in its own try block that swallows NoSuchFieldError, so a
 * constant missing from the enum loaded at run time leaves its slot at 0 instead of failing
 * initialization. Readers index a table with constant.ordinal() and get 0 for any constant not
 * listed.
 */
package com.lanteza.meter;

import com.lanteza.meter.RunModel.CompassDirection;

// Ordinal-to-case lookup tables used by switch statements over these enums.
class SwitchMapHolder {
    /**
     * Indexed by CompassDirection ordinal. It holds 1 to 8 for the eight directions named in the
     * static block, in the order written, and 0 for every other slot. For example, Southeast
     * stores 4, so compassDirectionMap[Southeast.ordinal()] yields 4 wherever Southeast sits in
     * the enum. The final modifier fixes only the array reference, not its elements; in the shown
     * code the elements are written only inside the static block.
     */
    static final int[] compassDirectionMap;
    /**
     * Indexed by MetricType4 ordinal. The static block assigns 1 through 250, each value exactly
     * once, so a nonzero entry identifies exactly one listed constant. A 0 means the constant is
     * not listed here or did not exist when the table was built. Any code that compares against
     * these numbers depends on this exact assignment, because the numbers are literals rather than
     * values derived from the enum.
     */
    static final int[] metricType4Map;
    /**
     * Indexed by ShareType ordinal and filled with 1 to 10 in the order written. Its numbers are
     * independent of the other tables, so the same value in two tables implies no link between the
     * constants that hold it.
     */
    static final int[] shareTypeMap;
    /**
     * Indexed by LapEvent ordinal with values 1 to 8. OnStart, OnStop, OnContinue and OnDone take
     * 1 to 4. AtTimeInterval, AtDistanceInterval, EndSplit and EndInterval take 5 to 8. A range
     * test on a looked-up value can therefore separate those two groups only while this numbering
     * is kept.
     */
    static final int[] lapEventMap;

    static {
        // Sizing from values().length at initialization time, rather than from a fixed count,
        // keeps every index that ordinal() can return inside the array. This holds even if the
        // loaded enum has more or fewer constants than are listed here; extra constants simply
        // keep the default 0. The call also forces CompassDirection to be initialized before any
        // entry is written. Assigning the array before the try blocks satisfies the rule that a
        // static final field is definitely assigned exactly once in the initializer.
        compassDirectionMap = new int[CompassDirection.values().length];
        // Each store gets its own try because the JVM raises NoSuchFieldError when a referenced
        // enum constant does not exist in the class loaded at run time. Wrapping several stores in
        // one try would leave every later entry in that group at 0 after the first missing
        // constant. With one try per store, only the missing constant's slot is skipped.
        try {
            // The index comes from the constant itself, not from its position in this list.
            // Reordering CompassDirection's constants therefore leaves each one on the same case
            // number: North keeps 1 whether it is declared first or last. Renaming a constant
            // without updating this reference is what leaves its slot at 0.
            compassDirectionMap[CompassDirection.North.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            // The catch body is empty, so a missing Northeast leaves its slot at 0 and execution
            // carries on with East. One absent constant never stops the later ones from being
            // mapped, and never makes class initialization fail.
            compassDirectionMap[CompassDirection.Northeast.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            compassDirectionMap[CompassDirection.East.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            compassDirectionMap[CompassDirection.Southeast.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            compassDirectionMap[CompassDirection.South.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            compassDirectionMap[CompassDirection.Southwest.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            compassDirectionMap[CompassDirection.West.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            // Northwest closes the direction table at 8. A direction added to the enum gets a
            // nonzero entry only through its own try block here, for instance with 9; without one,
            // lookups for it return 0.
            compassDirectionMap[CompassDirection.Northwest.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        // The metric table is built after the direction table, but the order between tables does
        // not affect the results. Each table reads only its own enum, and no entry depends on
        // another table. As with the first table, values() here initializes MetricType4 before its
        // ordinals are read.
        metricType4Map = new int[MetricType4.values().length];
        try {
            // The numbers run consecutively with no gaps across all 250 metric entries, so the
            // value stored for a constant is its position in this list counted from 1. RunTime
            // through CurrentIntervalRemainingTime take 1 to 15, with the run-time, stopped-time
            // and remaining-time groups in that order.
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
            metricType4Map[MetricType4.RemainingTime.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitRemainingTime.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalRemainingTime.ordinal()] = 15;
        } catch (NoSuchFieldError e) {}
        try {
            // Distance starts the next run at 16, directly after CurrentIntervalRemainingTime at
            // 15. The nine distance constants end with CurrentIntervalRemainingDistance at 24. The
            // first six follow the same base, current split, previous split, trailing split,
            // current interval, previous interval order used by the calories and steps sections
            // further down.
            metricType4Map[MetricType4.Distance.ordinal()] = 16;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitDistance.ordinal()] = 17;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitDistance.ordinal()] = 18;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitDistance.ordinal()] = 19;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalDistance.ordinal()] = 20;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalDistance.ordinal()] = 21;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.RemainingDistance.ordinal()] = 22;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitRemainingDistance.ordinal()] = 23;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalRemainingDistance.ordinal()] = 24;
        } catch (NoSuchFieldError e) {}
        try {
            // The speed section runs from 25 to 50 and pairs each speed constant with its
            // Pace-suffixed partner. In this range a name ending in Pace always gets the even
            // number, and its partner gets the odd number just before it. For example,
            // AverageSpeed is 27 and AverageSpeedPace is 28, and the last pair is 49 and 50.
            metricType4Map[MetricType4.Speed.ordinal()] = 25;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.SpeedPace.ordinal()] = 26;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.AverageSpeed.ordinal()] = 27;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.AverageSpeedPace.ordinal()] = 28;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.FastestSpeed.ordinal()] = 29;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.FastestSpeedPace.ordinal()] = 30;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitAverageSpeed.ordinal()] = 31;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitAverageSpeedPace.ordinal()] = 32;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitAverageSpeed.ordinal()] = 33;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitAverageSpeedPace.ordinal()] = 34;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitAverageSpeed.ordinal()] = 35;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitAverageSpeedPace.ordinal()] = 36;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitFastestSpeed.ordinal()] = 37;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitFastestSpeedPace.ordinal()] = 38;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitFastestSpeed.ordinal()] = 39;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitFastestSpeedPace.ordinal()] = 40;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitFastestSpeed.ordinal()] = 41;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitFastestSpeedPace.ordinal()] = 42;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalAverageSpeed.ordinal()] = 43;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalAverageSpeedPace.ordinal()] = 44;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalAverageSpeed.ordinal()] = 45;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalAverageSpeedPace.ordinal()] = 46;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalFastestSpeed.ordinal()] = 47;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalFastestSpeedPace.ordinal()] = 48;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalFastestSpeed.ordinal()] = 49;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalFastestSpeedPace.ordinal()] = 50;
        } catch (NoSuchFieldError e) {}
        try {
            // Pace, AveragePace and the other pace constants occupy 51 to 63. They are entries
            // separate from the Pace-suffixed speed constants at 26 to 50, so two constants with
            // similar names still reach different case numbers; Pace is 51 while SpeedPace is 26.
            metricType4Map[MetricType4.Pace.ordinal()] = 51;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.AveragePace.ordinal()] = 52;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.FastestPace.ordinal()] = 53;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitAveragePace.ordinal()] = 54;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitAveragePace.ordinal()] = 55;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitAveragePace.ordinal()] = 56;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitFastestPace.ordinal()] = 57;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitFastestPace.ordinal()] = 58;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitFastestPace.ordinal()] = 59;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalAveragePace.ordinal()] = 60;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalAveragePace.ordinal()] = 61;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalFastestPace.ordinal()] = 62;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalFastestPace.ordinal()] = 63;
        } catch (NoSuchFieldError e) {}
        try {
            // Elevation is 64, followed by Ascent at 65 and Descent at 66. The split and interval
            // ascent and descent constants follow, through PreviousIntervalDescent at 76.
            metricType4Map[MetricType4.Elevation.ordinal()] = 64;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.Ascent.ordinal()] = 65;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.Descent.ordinal()] = 66;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitAscent.ordinal()] = 67;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitAscent.ordinal()] = 68;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitAscent.ordinal()] = 69;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitDescent.ordinal()] = 70;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitDescent.ordinal()] = 71;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitDescent.ordinal()] = 72;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalAscent.ordinal()] = 73;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalAscent.ordinal()] = 74;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalDescent.ordinal()] = 75;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalDescent.ordinal()] = 76;
        } catch (NoSuchFieldError e) {}
        try {
            // Calories and its five split and interval forms take 77 to 82, in the same six-step
            // order as the first six distance entries: base, current split, previous split,
            // trailing split, current interval, previous interval.
            metricType4Map[MetricType4.Calories.ordinal()] = 77;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitCalories.ordinal()] = 78;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitCalories.ordinal()] = 79;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitCalories.ordinal()] = 80;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalCalories.ordinal()] = 81;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalCalories.ordinal()] = 82;
        } catch (NoSuchFieldError e) {}
        try {
            // Heart rate occupies 83 to 95 as a block of 13 entries. The cycle-cadence block (96
            // to 108) and the step-cadence block (109 to 121) list their variants in the same
            // order. Each matching variant is therefore 13 higher in the next block:
            // AverageHeartRate is 84, AverageCycleCadence 97 and AverageStepCadence 110.
            metricType4Map[MetricType4.HeartRate.ordinal()] = 83;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.AverageHeartRate.ordinal()] = 84;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.MaximumHeartRate.ordinal()] = 85;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitAverageHeartRate.ordinal()] = 86;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitAverageHeartRate.ordinal()] = 87;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitAverageHeartRate.ordinal()] = 88;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalAverageHeartRate.ordinal()] = 89;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalAverageHeartRate.ordinal()] = 90;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitMaximumHeartRate.ordinal()] = 91;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitMaximumHeartRate.ordinal()] = 92;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitMaximumHeartRate.ordinal()] = 93;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalMaximumHeartRate.ordinal()] = 94;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalMaximumHeartRate.ordinal()] = 95;
        } catch (NoSuchFieldError e) {}
        try {
            // CycleCadence at 96 opens the second 13-entry block. Its last entry,
            // PreviousIntervalMaximumCycleCadence at 108, sits exactly 13 above
            // PreviousIntervalMaximumHeartRate at 95.
            metricType4Map[MetricType4.CycleCadence.ordinal()] = 96;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.AverageCycleCadence.ordinal()] = 97;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.MaximumCycleCadence.ordinal()] = 98;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitAverageCycleCadence.ordinal()] = 99;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitAverageCycleCadence.ordinal()] = 100;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitAverageCycleCadence.ordinal()] = 101;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalAverageCycleCadence.ordinal()] = 102;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalAverageCycleCadence.ordinal()] = 103;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitMaximumCycleCadence.ordinal()] = 104;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitMaximumCycleCadence.ordinal()] = 105;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitMaximumCycleCadence.ordinal()] = 106;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalMaximumCycleCadence.ordinal()] = 107;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalMaximumCycleCadence.ordinal()] = 108;
        } catch (NoSuchFieldError e) {}
        try {
            // StepCadence at 109 opens the third 13-entry block, each entry 13 above its
            // cycle-cadence counterpart. For example, CurrentSplitMaximumStepCadence is 117 and
            // CurrentSplitMaximumCycleCadence is 104.
            metricType4Map[MetricType4.StepCadence.ordinal()] = 109;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.AverageStepCadence.ordinal()] = 110;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.MaximumStepCadence.ordinal()] = 111;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitAverageStepCadence.ordinal()] = 112;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitAverageStepCadence.ordinal()] = 113;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitAverageStepCadence.ordinal()] = 114;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalAverageStepCadence.ordinal()] = 115;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalAverageStepCadence.ordinal()] = 116;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitMaximumStepCadence.ordinal()] = 117;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitMaximumStepCadence.ordinal()] = 118;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitMaximumStepCadence.ordinal()] = 119;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalMaximumStepCadence.ordinal()] = 120;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalMaximumStepCadence.ordinal()] = 121;
        } catch (NoSuchFieldError e) {}
        try {
            // Steps and its five split and interval forms take 122 to 127, in the same six-step
            // order as calories.
            metricType4Map[MetricType4.Steps.ordinal()] = 122;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitSteps.ordinal()] = 123;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitSteps.ordinal()] = 124;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitSteps.ordinal()] = 125;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalSteps.ordinal()] = 126;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalSteps.ordinal()] = 127;
        } catch (NoSuchFieldError e) {}
        try {
            // Power through AdjustedPower take 128 to 131. The peak-power windows follow at 132 to
            // 137, then the average-power windows at 138 to 144. The average-power windows include
            // a 3-second entry at 138 that has no peak counterpart, which is why those windows
            // span seven numbers against the peak windows' six.
            metricType4Map[MetricType4.Power.ordinal()] = 128;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.AveragePower.ordinal()] = 129;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.MaximumPower.ordinal()] = 130;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.AdjustedPower.ordinal()] = 131;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PeakPower20Sec.ordinal()] = 132;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PeakPower1Min.ordinal()] = 133;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PeakPower5Min.ordinal()] = 134;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PeakPower10Min.ordinal()] = 135;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PeakPower20Min.ordinal()] = 136;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PeakPower1Hr.ordinal()] = 137;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.AveragePower3Sec.ordinal()] = 138;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.AveragePower20Sec.ordinal()] = 139;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.AveragePower1Min.ordinal()] = 140;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.AveragePower5Min.ordinal()] = 141;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.AveragePower10Min.ordinal()] = 142;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.AveragePower20Min.ordinal()] = 143;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.AveragePower1Hr.ordinal()] = 144;
        } catch (NoSuchFieldError e) {}
        try {
            // Split and interval average power take 145 to 149, maximum power 150 to 154 and
            // adjusted power 155 to 159. Each is a run of five in the order current split,
            // previous split, trailing split, current interval, previous interval.
            metricType4Map[MetricType4.CurrentSplitAveragePower.ordinal()] = 145;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitAveragePower.ordinal()] = 146;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitAveragePower.ordinal()] = 147;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalAveragePower.ordinal()] = 148;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalAveragePower.ordinal()] = 149;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitMaximumPower.ordinal()] = 150;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitMaximumPower.ordinal()] = 151;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitMaximumPower.ordinal()] = 152;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalMaximumPower.ordinal()] = 153;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalMaximumPower.ordinal()] = 154;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitAdjustedPower.ordinal()] = 155;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitAdjustedPower.ordinal()] = 156;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitAdjustedPower.ordinal()] = 157;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalAdjustedPower.ordinal()] = 158;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalAdjustedPower.ordinal()] = 159;
        } catch (NoSuchFieldError e) {}
        try {
            // Power balance takes 160 to 166. That is seven entries, because both PowerBalance and
            // AveragePowerBalance come before the five split and interval averages.
            metricType4Map[MetricType4.PowerBalance.ordinal()] = 160;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.AveragePowerBalance.ordinal()] = 161;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitAveragePowerBalance.ordinal()] = 162;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitAveragePowerBalance.ordinal()] = 163;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitAveragePowerBalance.ordinal()] = 164;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalAveragePowerBalance.ordinal()] = 165;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalAveragePowerBalance.ordinal()] = 166;
        } catch (NoSuchFieldError e) {}
        try {
            // Output, variability, intensity and score each take six consecutive numbers: a base
            // constant followed by five split and interval forms. Their base values therefore step
            // by 6: PowerOutput is 167, PowerVariability 173, PowerIntensity 179 and PowerScore
            // 185.
            metricType4Map[MetricType4.PowerOutput.ordinal()] = 167;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitPowerOutput.ordinal()] = 168;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitPowerOutput.ordinal()] = 169;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitPowerOutput.ordinal()] = 170;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalPowerOutput.ordinal()] = 171;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalPowerOutput.ordinal()] = 172;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PowerVariability.ordinal()] = 173;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitPowerVariability.ordinal()] = 174;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitPowerVariability.ordinal()] = 175;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitPowerVariability.ordinal()] = 176;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalPowerVariability.ordinal()] = 177;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalPowerVariability.ordinal()] = 178;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PowerIntensity.ordinal()] = 179;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitPowerIntensity.ordinal()] = 180;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitPowerIntensity.ordinal()] = 181;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitPowerIntensity.ordinal()] = 182;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalPowerIntensity.ordinal()] = 183;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalPowerIntensity.ordinal()] = 184;
        } catch (NoSuchFieldError e) {}
        try {
            // PowerScore's block ends at 190 with PreviousIntervalPowerScore. This closes the
            // power-related numbers that began at 128.
            metricType4Map[MetricType4.PowerScore.ordinal()] = 185;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentSplitPowerScore.ordinal()] = 186;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousSplitPowerScore.ordinal()] = 187;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TrailingSplitPowerScore.ordinal()] = 188;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalPowerScore.ordinal()] = 189;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalPowerScore.ordinal()] = 190;
        } catch (NoSuchFieldError e) {}
        try {
            // Interval name, number and repetition take 191 to 195. CurrentIntervalRepetition at
            // 195 has no previous-interval partner, so the odometer block starts at 196.
            metricType4Map[MetricType4.CurrentIntervalName.ordinal()] = 191;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalName.ordinal()] = 192;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalNumber.ordinal()] = 193;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.PreviousIntervalNumber.ordinal()] = 194;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CurrentIntervalRepetition.ordinal()] = 195;
        } catch (NoSuchFieldError e) {}
        try {
            // Four odometer groups follow, each listing the same nine periods in the same order,
            // so matching periods are 9 apart. For example, OdometerThisWeek is 199,
            // ActivityTypeOdometerThisWeek 208, ActivityOdometerThisWeek 217 and
            // RouteOdometerThisWeek 226.
            metricType4Map[MetricType4.OdometerAll.ordinal()] = 196;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.OdometerThisYear.ordinal()] = 197;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.OdometerThisMonth.ordinal()] = 198;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.OdometerThisWeek.ordinal()] = 199;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.OdometerToday.ordinal()] = 200;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.OdometerLastYear.ordinal()] = 201;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.OdometerLastMonth.ordinal()] = 202;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.OdometerLastWeek.ordinal()] = 203;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.OdometerYesterday.ordinal()] = 204;
        } catch (NoSuchFieldError e) {}
        try {
            // ActivityTypeOdometerAll at 205 opens the second nine-period group, exactly 9 above
            // OdometerAll at 196.
            metricType4Map[MetricType4.ActivityTypeOdometerAll.ordinal()] = 205;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.ActivityTypeOdometerThisYear.ordinal()] = 206;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.ActivityTypeOdometerThisMonth.ordinal()] = 207;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.ActivityTypeOdometerThisWeek.ordinal()] = 208;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.ActivityTypeOdometerToday.ordinal()] = 209;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.ActivityTypeOdometerLastYear.ordinal()] = 210;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.ActivityTypeOdometerLastMonth.ordinal()] = 211;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.ActivityTypeOdometerLastWeek.ordinal()] = 212;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.ActivityTypeOdometerYesterday.ordinal()] = 213;
        } catch (NoSuchFieldError e) {}
        try {
            // ActivityOdometerAll at 214 opens the third nine-period group, which ends with
            // ActivityOdometerYesterday at 222.
            metricType4Map[MetricType4.ActivityOdometerAll.ordinal()] = 214;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.ActivityOdometerThisYear.ordinal()] = 215;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.ActivityOdometerThisMonth.ordinal()] = 216;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.ActivityOdometerThisWeek.ordinal()] = 217;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.ActivityOdometerToday.ordinal()] = 218;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.ActivityOdometerLastYear.ordinal()] = 219;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.ActivityOdometerLastMonth.ordinal()] = 220;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.ActivityOdometerLastWeek.ordinal()] = 221;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.ActivityOdometerYesterday.ordinal()] = 222;
        } catch (NoSuchFieldError e) {}
        try {
            // RouteOdometerAll at 223 opens the last nine-period group, which ends with
            // RouteOdometerYesterday at 231.
            metricType4Map[MetricType4.RouteOdometerAll.ordinal()] = 223;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.RouteOdometerThisYear.ordinal()] = 224;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.RouteOdometerThisMonth.ordinal()] = 225;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.RouteOdometerThisWeek.ordinal()] = 226;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.RouteOdometerToday.ordinal()] = 227;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.RouteOdometerLastYear.ordinal()] = 228;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.RouteOdometerLastMonth.ordinal()] = 229;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.RouteOdometerLastWeek.ordinal()] = 230;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.RouteOdometerYesterday.ordinal()] = 231;
        } catch (NoSuchFieldError e) {}
        try {
            // Grade at 232 begins a run of single constants, 232 to 250, that share no split,
            // interval or period pattern. Each of these numbers stands alone, so reordering this
            // run would change what every later entry maps to.
            metricType4Map[MetricType4.Grade.ordinal()] = 232;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.FromAnyBMWTime.ordinal()] = 233;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.FromAnyBMWDistance.ordinal()] = 234;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.Route.ordinal()] = 235;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.MapLink.ordinal()] = 236;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.WillSpeakToMe.ordinal()] = 237;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.Activity.ordinal()] = 238;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.GPXLink.ordinal()] = 239;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TCXLink.ordinal()] = 240;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.FITLink.ordinal()] = 241;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.CSVLink.ordinal()] = 242;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.FromCompetitorsTime.ordinal()] = 243;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.FromCompetitorsDistance.ordinal()] = 244;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.Notes.ordinal()] = 245;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.Direction.ordinal()] = 246;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.TotalTime.ordinal()] = 247;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.ArrivalTime.ordinal()] = 248;
        } catch (NoSuchFieldError e) {}
        try {
            metricType4Map[MetricType4.Bike.ordinal()] = 249;
        } catch (NoSuchFieldError e) {}
        try {
            // Shoes closes the metric table at 250, the highest value in any of the four tables. A
            // MetricType4 constant appended to the enum needs its own entry here, for instance
            // 251; without one its slot reads 0.
            metricType4Map[MetricType4.Shoes.ordinal()] = 250;
        } catch (NoSuchFieldError e) {}
        // The share table follows the same pattern as the others: it is sized from
        // ShareType.values() at run time and assigned once before its try blocks run.
        shareTypeMap = new int[ShareType.values().length];
        try {
            // ShareType numbering restarts at 1 and runs to 10 without gaps, in the order written.
            shareTypeMap[ShareType.Twitter.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            shareTypeMap[ShareType.FacebookTitle.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            shareTypeMap[ShareType.FacebookDescription.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            shareTypeMap[ShareType.Email.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            shareTypeMap[ShareType.CalendarTitle.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            shareTypeMap[ShareType.CalendarNote.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            shareTypeMap[ShareType.Notify.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            shareTypeMap[ShareType.MyFitnessPalMessage.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            shareTypeMap[ShareType.DailymileTitle.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            shareTypeMap[ShareType.DailymileMessage.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        lapEventMap = new int[LapEvent.values().length];
        // LapEvent numbering restarts at 1, in the order written. The same one-try-per-store rule
        // applies, so a missing LapEvent constant costs only its own slot.
        try {
            lapEventMap[LapEvent.OnStart.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            lapEventMap[LapEvent.OnStop.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            lapEventMap[LapEvent.OnContinue.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            lapEventMap[LapEvent.OnDone.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            lapEventMap[LapEvent.AtTimeInterval.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            lapEventMap[LapEvent.AtDistanceInterval.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            lapEventMap[LapEvent.EndSplit.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            // EndInterval closes the lap table at 8 and ends the initializer. Only
            // NoSuchFieldError is caught. Any other failure, such as one raised while an enum
            // itself initializes, escapes as ExceptionInInitializerError and leaves this class
            // unusable for later access.
            lapEventMap[LapEvent.EndInterval.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
    }
}
