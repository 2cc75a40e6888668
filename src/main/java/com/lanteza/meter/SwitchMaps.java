package com.lanteza.meter;

/**
 * Ordinal lookup tables used when switching over {@link Bearing.Direction} and {@link Metric}.
 * Each entry maps an enum constant's ordinal to its case index; constants missing at runtime are skipped.
 */
class SwitchMaps {
    /**
     * The array is sized from the enum's runtime constant count, not from the number of entries
     * filled in below. A constant added to Bearing.Direction later still has a slot, and that slot
     * keeps the default 0.
     */
    static final int[] $SwitchMap$com$lanteza$meter$Bearing$Direction = new int[Bearing.Direction.values().length];
    /**
     * This is declared without an initializer and assigned in the static block, so it is set only
     * after the Direction table has been filled. The field is final, so it must be assigned
     * exactly once, on every path through the block.
     */
    static final int[] $SwitchMap$com$lanteza$meter$Metric;

    static {
        // Each assignment sits in its own try block. A constant that no longer exists at runtime
        // throws NoSuchFieldError, and that error then skips only that one entry. The rest of the
        // table is still filled, and class initialization does not fail.
        try {
            // The index comes from ordinal() at runtime, not from a fixed position. Reordering the
            // Direction constants therefore still maps each one to the same case number.
            $SwitchMap$com$lanteza$meter$Bearing$Direction[Bearing.Direction.North.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            // The case numbers for Direction run from 1 to 8 with no gaps, in the order listed.
            // Changing a number here changes which branch a switch reading this table takes for
            // that constant.
            $SwitchMap$com$lanteza$meter$Bearing$Direction[Bearing.Direction.Northeast.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Bearing$Direction[Bearing.Direction.East.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Bearing$Direction[Bearing.Direction.Southeast.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Bearing$Direction[Bearing.Direction.South.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Bearing$Direction[Bearing.Direction.Southwest.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Bearing$Direction[Bearing.Direction.West.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Bearing$Direction[Bearing.Direction.Northwest.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        // The table is created before any entry is written. Moving this line below the first try
        // would make the first Metric store hit a null array and throw NullPointerException during
        // class initialization. That exception is not a NoSuchFieldError, so nothing here would
        // catch it.
        $SwitchMap$com$lanteza$meter$Metric = new int[Metric.values().length];
        // The Metric case numbers start again at 1. They are independent of the Direction numbers
        // because the two tables are read separately.
        try {
            // As with Direction, any Metric constant with no line here keeps 0 and falls to the
            // default branch of a switch that reads this table.
            $SwitchMap$com$lanteza$meter$Metric[Metric.RunTime.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentSplitRunTime.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousSplitRunTime.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.TrailingSplitRunTime.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentIntervalRunTime.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousIntervalRunTime.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.StoppedTime.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentSplitStoppedTime.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousSplitStoppedTime.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.TrailingSplitStoppedTime.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentIntervalStoppedTime.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousIntervalStoppedTime.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.TotalTime.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.RemainingTime.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentSplitRemainingTime.ordinal()] = 15;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentIntervalRemainingTime.ordinal()] = 16;
        } catch (NoSuchFieldError e) {}
        try {
            // From here on, each measurement family takes one run of consecutive case numbers.
            // Distance and its split, interval and remaining variants take 17 to 25.
            $SwitchMap$com$lanteza$meter$Metric[Metric.Distance.ordinal()] = 17;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentSplitDistance.ordinal()] = 18;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousSplitDistance.ordinal()] = 19;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.TrailingSplitDistance.ordinal()] = 20;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentIntervalDistance.ordinal()] = 21;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousIntervalDistance.ordinal()] = 22;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.RemainingDistance.ordinal()] = 23;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentSplitRemainingDistance.ordinal()] = 24;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentIntervalRemainingDistance.ordinal()] = 25;
        } catch (NoSuchFieldError e) {}
        try {
            // Speed entries alternate a value with its pace form, for example 26 and 27 or 28 and
            // 29. A new pair must be inserted as two adjacent numbers, and every later number must
            // shift to match whatever reads them.
            $SwitchMap$com$lanteza$meter$Metric[Metric.Speed.ordinal()] = 26;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.SpeedPace.ordinal()] = 27;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.AverageSpeed.ordinal()] = 28;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.AverageSpeedPace.ordinal()] = 29;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.FastestSpeed.ordinal()] = 30;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.FastestSpeedPace.ordinal()] = 31;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentSplitAverageSpeed.ordinal()] = 32;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentSplitAverageSpeedPace.ordinal()] = 33;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousSplitAverageSpeed.ordinal()] = 34;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousSplitAverageSpeedPace.ordinal()] = 35;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.TrailingSplitAverageSpeed.ordinal()] = 36;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.TrailingSplitAverageSpeedPace.ordinal()] = 37;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentSplitFastestSpeed.ordinal()] = 38;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentSplitFastestSpeedPace.ordinal()] = 39;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousSplitFastestSpeed.ordinal()] = 40;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousSplitFastestSpeedPace.ordinal()] = 41;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.TrailingSplitFastestSpeed.ordinal()] = 42;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.TrailingSplitFastestSpeedPace.ordinal()] = 43;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentIntervalAverageSpeed.ordinal()] = 44;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentIntervalAverageSpeedPace.ordinal()] = 45;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousIntervalAverageSpeed.ordinal()] = 46;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousIntervalAverageSpeedPace.ordinal()] = 47;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentIntervalFastestSpeed.ordinal()] = 48;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentIntervalFastestSpeedPace.ordinal()] = 49;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousIntervalFastestSpeed.ordinal()] = 50;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousIntervalFastestSpeedPace.ordinal()] = 51;
        } catch (NoSuchFieldError e) {}
        try {
            // Pace entries (52 to 64) are numbered separately from the SpeedPace entries above.
            // The two groups get distinct case numbers even though both are pace values.
            $SwitchMap$com$lanteza$meter$Metric[Metric.Pace.ordinal()] = 52;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.AveragePace.ordinal()] = 53;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.FastestPace.ordinal()] = 54;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentSplitAveragePace.ordinal()] = 55;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousSplitAveragePace.ordinal()] = 56;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.TrailingSplitAveragePace.ordinal()] = 57;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentSplitFastestPace.ordinal()] = 58;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousSplitFastestPace.ordinal()] = 59;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.TrailingSplitFastestPace.ordinal()] = 60;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentIntervalAveragePace.ordinal()] = 61;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousIntervalAveragePace.ordinal()] = 62;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentIntervalFastestPace.ordinal()] = 63;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousIntervalFastestPace.ordinal()] = 64;
        } catch (NoSuchFieldError e) {}
        try {
            // Elevation, ascent and descent take 65 to 77. Ascent and descent each have their own
            // split and interval variants.
            $SwitchMap$com$lanteza$meter$Metric[Metric.Elevation.ordinal()] = 65;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.Ascent.ordinal()] = 66;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.Descent.ordinal()] = 67;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentSplitAscent.ordinal()] = 68;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousSplitAscent.ordinal()] = 69;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.TrailingSplitAscent.ordinal()] = 70;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentSplitDescent.ordinal()] = 71;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousSplitDescent.ordinal()] = 72;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.TrailingSplitDescent.ordinal()] = 73;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentIntervalAscent.ordinal()] = 74;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousIntervalAscent.ordinal()] = 75;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentIntervalDescent.ordinal()] = 76;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousIntervalDescent.ordinal()] = 77;
        } catch (NoSuchFieldError e) {}
        try {
            // The Calories family takes 78 to 83: the total, then current, previous and trailing
            // split, then current and previous interval.
            $SwitchMap$com$lanteza$meter$Metric[Metric.Calories.ordinal()] = 78;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentSplitCalories.ordinal()] = 79;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousSplitCalories.ordinal()] = 80;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.TrailingSplitCalories.ordinal()] = 81;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentIntervalCalories.ordinal()] = 82;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousIntervalCalories.ordinal()] = 83;
        } catch (NoSuchFieldError e) {}
        try {
            // The heart rate family takes 84 to 96, with the average variants listed before the
            // maximum variants.
            $SwitchMap$com$lanteza$meter$Metric[Metric.HeartRate.ordinal()] = 84;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.AverageHeartRate.ordinal()] = 85;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.MaximumHeartRate.ordinal()] = 86;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentSplitAverageHeartRate.ordinal()] = 87;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousSplitAverageHeartRate.ordinal()] = 88;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.TrailingSplitAverageHeartRate.ordinal()] = 89;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentIntervalAverageHeartRate.ordinal()] = 90;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousIntervalAverageHeartRate.ordinal()] = 91;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentSplitMaximumHeartRate.ordinal()] = 92;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousSplitMaximumHeartRate.ordinal()] = 93;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.TrailingSplitMaximumHeartRate.ordinal()] = 94;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentIntervalMaximumHeartRate.ordinal()] = 95;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousIntervalMaximumHeartRate.ordinal()] = 96;
        } catch (NoSuchFieldError e) {}
        try {
            // The cycle cadence family takes 97 to 109. It is kept apart from the step cadence
            // entries further down.
            $SwitchMap$com$lanteza$meter$Metric[Metric.CycleCadence.ordinal()] = 97;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.AverageCycleCadence.ordinal()] = 98;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.MaximumCycleCadence.ordinal()] = 99;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentSplitAverageCycleCadence.ordinal()] = 100;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousSplitAverageCycleCadence.ordinal()] = 101;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.TrailingSplitAverageCycleCadence.ordinal()] = 102;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentIntervalAverageCycleCadence.ordinal()] = 103;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousIntervalAverageCycleCadence.ordinal()] = 104;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentSplitMaximumCycleCadence.ordinal()] = 105;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousSplitMaximumCycleCadence.ordinal()] = 106;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.TrailingSplitMaximumCycleCadence.ordinal()] = 107;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentIntervalMaximumCycleCadence.ordinal()] = 108;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousIntervalMaximumCycleCadence.ordinal()] = 109;
        } catch (NoSuchFieldError e) {}
        try {
            // Steps take 110 to 115, and step cadence follows directly at 116.
            $SwitchMap$com$lanteza$meter$Metric[Metric.Steps.ordinal()] = 110;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentSplitSteps.ordinal()] = 111;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousSplitSteps.ordinal()] = 112;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.TrailingSplitSteps.ordinal()] = 113;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentIntervalSteps.ordinal()] = 114;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousIntervalSteps.ordinal()] = 115;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.StepCadence.ordinal()] = 116;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.AverageStepCadence.ordinal()] = 117;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.MaximumStepCadence.ordinal()] = 118;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentSplitAverageStepCadence.ordinal()] = 119;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousSplitAverageStepCadence.ordinal()] = 120;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.TrailingSplitAverageStepCadence.ordinal()] = 121;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentIntervalAverageStepCadence.ordinal()] = 122;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousIntervalAverageStepCadence.ordinal()] = 123;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentSplitMaximumStepCadence.ordinal()] = 124;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousSplitMaximumStepCadence.ordinal()] = 125;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.TrailingSplitMaximumStepCadence.ordinal()] = 126;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentIntervalMaximumStepCadence.ordinal()] = 127;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousIntervalMaximumStepCadence.ordinal()] = 128;
        } catch (NoSuchFieldError e) {}
        try {
            // The power family is the largest run here, 129 to 191. It covers plain, average,
            // maximum and adjusted power and then the derived power measures.
            $SwitchMap$com$lanteza$meter$Metric[Metric.Power.ordinal()] = 129;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.AveragePower.ordinal()] = 130;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.MaximumPower.ordinal()] = 131;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.AdjustedPower.ordinal()] = 132;
        } catch (NoSuchFieldError e) {}
        try {
            // The peak power windows run from 20 seconds to 1 hour and take 133 to 138.
            $SwitchMap$com$lanteza$meter$Metric[Metric.PeakPower20Sec.ordinal()] = 133;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PeakPower1Min.ordinal()] = 134;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PeakPower5Min.ordinal()] = 135;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PeakPower10Min.ordinal()] = 136;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PeakPower20Min.ordinal()] = 137;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PeakPower1Hr.ordinal()] = 138;
        } catch (NoSuchFieldError e) {}
        try {
            // The average power windows begin at 3 seconds, a window with no peak counterpart
            // above. This run takes 139 to 145.
            $SwitchMap$com$lanteza$meter$Metric[Metric.AveragePower3Sec.ordinal()] = 139;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.AveragePower20Sec.ordinal()] = 140;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.AveragePower1Min.ordinal()] = 141;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.AveragePower5Min.ordinal()] = 142;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.AveragePower10Min.ordinal()] = 143;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.AveragePower20Min.ordinal()] = 144;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.AveragePower1Hr.ordinal()] = 145;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentSplitAveragePower.ordinal()] = 146;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousSplitAveragePower.ordinal()] = 147;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.TrailingSplitAveragePower.ordinal()] = 148;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentIntervalAveragePower.ordinal()] = 149;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousIntervalAveragePower.ordinal()] = 150;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentSplitMaximumPower.ordinal()] = 151;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousSplitMaximumPower.ordinal()] = 152;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.TrailingSplitMaximumPower.ordinal()] = 153;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentIntervalMaximumPower.ordinal()] = 154;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousIntervalMaximumPower.ordinal()] = 155;
        } catch (NoSuchFieldError e) {}
        try {
            // The adjusted power split and interval variants take 156 to 160, directly after the
            // maximum power variants.
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentSplitAdjustedPower.ordinal()] = 156;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousSplitAdjustedPower.ordinal()] = 157;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.TrailingSplitAdjustedPower.ordinal()] = 158;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentIntervalAdjustedPower.ordinal()] = 159;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousIntervalAdjustedPower.ordinal()] = 160;
        } catch (NoSuchFieldError e) {}
        try {
            // Power balance has no trailing interval variant. That leaves this family seven
            // entries, 161 to 167.
            $SwitchMap$com$lanteza$meter$Metric[Metric.PowerBalance.ordinal()] = 161;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.AveragePowerBalance.ordinal()] = 162;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentSplitAveragePowerBalance.ordinal()] = 163;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousSplitAveragePowerBalance.ordinal()] = 164;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.TrailingSplitAveragePowerBalance.ordinal()] = 165;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentIntervalAveragePowerBalance.ordinal()] = 166;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousIntervalAveragePowerBalance.ordinal()] = 167;
        } catch (NoSuchFieldError e) {}
        try {
            // The power output, variability, intensity and score families each take six numbers:
            // the total plus five split and interval variants.
            $SwitchMap$com$lanteza$meter$Metric[Metric.PowerOutput.ordinal()] = 168;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentSplitPowerOutput.ordinal()] = 169;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousSplitPowerOutput.ordinal()] = 170;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.TrailingSplitPowerOutput.ordinal()] = 171;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentIntervalPowerOutput.ordinal()] = 172;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousIntervalPowerOutput.ordinal()] = 173;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PowerVariability.ordinal()] = 174;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentSplitPowerVariability.ordinal()] = 175;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousSplitPowerVariability.ordinal()] = 176;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.TrailingSplitPowerVariability.ordinal()] = 177;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentIntervalPowerVariability.ordinal()] = 178;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousIntervalPowerVariability.ordinal()] = 179;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PowerIntensity.ordinal()] = 180;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentSplitPowerIntensity.ordinal()] = 181;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousSplitPowerIntensity.ordinal()] = 182;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.TrailingSplitPowerIntensity.ordinal()] = 183;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentIntervalPowerIntensity.ordinal()] = 184;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousIntervalPowerIntensity.ordinal()] = 185;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PowerScore.ordinal()] = 186;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentSplitPowerScore.ordinal()] = 187;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousSplitPowerScore.ordinal()] = 188;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.TrailingSplitPowerScore.ordinal()] = 189;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentIntervalPowerScore.ordinal()] = 190;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousIntervalPowerScore.ordinal()] = 191;
        } catch (NoSuchFieldError e) {}
        try {
            // The interval count and repetition entries close the table at 194. A new Metric
            // constant needs the next free number, or a renumbering that every reader of this
            // table follows.
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentIntervalNumber.ordinal()] = 192;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$Metric[Metric.PreviousIntervalNumber.ordinal()] = 193;
        } catch (NoSuchFieldError e) {}
        try {
            // This is the last entry. Any Metric ordinal beyond those listed here still has a slot
            // in the array and reads as 0.
            $SwitchMap$com$lanteza$meter$Metric[Metric.CurrentIntervalRepetition.ordinal()] = 194;
        } catch (NoSuchFieldError e) {}
    }
}
