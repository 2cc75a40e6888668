/*
 * Builds, once, a lookup table indexed by MetricType4 ordinal whose entries are fixed numbers from
 * 1 to 269, one number per named constant. The static field is allocated first, sized to the
 * constant count of MetricType4 as loaded, and the static block then fills it one slot at a time.
 * Each assignment has its own try, so a constant that the loaded enum lacks raises
 * NoSuchFieldError for that entry alone. The error is discarded and that number is simply never
 * stored. Slots left unwritten keep Java's default of 0, which lies outside 1 to 269 and so marks
 * a constant with no mapping.
 */
package com.lanteza.meter;

// Maps each MetricType4 ordinal to a fixed case index for switch statements;
// constants missing at runtime are skipped.
class MetricSwitchMap {
    /**
     * The size comes from values().length at run time, not from the 269 numbers below, so any
     * ordinal the loaded enum can produce is a valid index and no lookup can go out of bounds.
     * values() returns a fresh array each call and only its length is kept. The call also
     * initializes MetricType4 before the static block reads its fields. If the enum has constants
     * no block names, their slots stay 0; if it lacks some named here, fewer than 269 numbers get
     * stored. final pins only the array reference, and its elements stay writable from this
     * package.
     */
    static final int[] metricTypeOrdinals = new int[MetricType4.values().length];

    static {
        // The static block runs once, when the JVM first initializes this class, and the JVM
        // serializes that initialization, so code reaching the array through this class sees every
        // slot written here. It must come after the field declaration, because the array has to
        // exist before any slot is written.
        try {
            // Worked example: if None is declared first, its ordinal is 0 and slot 0 receives 1.
            // The stored number depends only on which constant a block names, not on where that
            // constant sits in the enum. Reordering MetricType4 therefore moves a number to a
            // different slot without changing the number.
            metricTypeOrdinals[MetricType4.None.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        // If the loaded MetricType4 has no RunTime, resolving that field throws NoSuchFieldError
        // here, the empty handler drops it, and the next block still runs. A single try around
        // every assignment would instead abandon all the mappings after the first absent constant.
        try {
            // Worked example: with RunTime at ordinal 1, slot 1 becomes 2. If RunTime moved to
            // ordinal 5, slot 5 would hold 2, and slot 1 would be filled by whichever block names
            // the constant now at ordinal 1.
            metricTypeOrdinals[MetricType4.RunTime.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.StoppedTime.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        // Only NoSuchFieldError is caught. Any other Throwable raised while this block runs
        // escapes the static block, the JVM marks initialization of MetricSwitchMap as failed, and
        // the class cannot be used for the rest of that run.
        try {
            metricTypeOrdinals[MetricType4.Distance.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.RemainingDistance.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            // SpeedPace takes 6 and AverageSpeedPace 7, while the split Speed and Pace variants
            // come much later. The numbers follow the order of the blocks, not any grouping by
            // name.
            metricTypeOrdinals[MetricType4.SpeedPace.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.AverageSpeedPace.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.Elevation.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.Calories.ordinal()] = 9;
        } catch (NoSuchFieldError e) {
        }
        try {
            // Numbers rise by exactly one from block to block through the whole initializer, with
            // none skipped or reused. So this tenth block stores 10, the last block stores 269,
            // and the count of numbers equals the count of blocks.
            metricTypeOrdinals[MetricType4.Ascent.ordinal()] = 10;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.FromAnyBMWTime.ordinal()] = 11;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.FromAnyBMWDistance.ordinal()] = 12;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.Route.ordinal()] = 13;
        } catch (NoSuchFieldError e) {
        }
        try {
            // MapLink takes 14, and the other constants ending in Link are spread across the
            // table: GPXLink 19, CSVLink 26, TCXLink 181 and FITLink 261. Their numbers are not
            // adjacent, so none of them can be found by an offset from another.
            metricTypeOrdinals[MetricType4.MapLink.ordinal()] = 14;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.WillSpeakToMe.ordinal()] = 15;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.RemainingTime.ordinal()] = 16;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.FastestSpeedPace.ordinal()] = 17;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.Activity.ordinal()] = 18;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.GPXLink.ordinal()] = 19;
        } catch (NoSuchFieldError e) {
        }
        try {
            // FromCompetitorsTime and FromCompetitorsDistance take 20 and 21. The other From pairs
            // (Best, Median, Worst) come later at 44 to 49, always as a Time then a Distance
            // entry.
            metricTypeOrdinals[MetricType4.FromCompetitorsTime.ordinal()] = 20;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.FromCompetitorsDistance.ordinal()] = 21;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.Descent.ordinal()] = 22;
        } catch (NoSuchFieldError e) {
        }
        try {
            // TrailingSplitAverageSpeedPace gets 23, far from the rest of its name family at 147
            // to 159. TrailingSplitAverageSpeed and TrailingSplitAveragePace get 33 and 34, so a
            // constant's number must be read from its own block rather than inferred from its
            // family.
            metricTypeOrdinals[MetricType4.TrailingSplitAverageSpeedPace.ordinal()] = 23;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.Notes.ordinal()] = 24;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.Grade.ordinal()] = 25;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CSVLink.ordinal()] = 26;
        } catch (NoSuchFieldError e) {
        }
        try {
            // Each number may be stored by at most one block. If two blocks wrote the same number,
            // two constants would look the same to anything reading the table. If one constant
            // were named twice, its later block would overwrite the earlier value.
            metricTypeOrdinals[MetricType4.Speed.ordinal()] = 27;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.Pace.ordinal()] = 28;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.AverageSpeed.ordinal()] = 29;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.AveragePace.ordinal()] = 30;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.FastestSpeed.ordinal()] = 31;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.FastestPace.ordinal()] = 32;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.TrailingSplitAverageSpeed.ordinal()] = 33;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.TrailingSplitAveragePace.ordinal()] = 34;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.Direction.ordinal()] = 35;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.TotalTime.ordinal()] = 36;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.ArrivalTime.ordinal()] = 37;
        } catch (NoSuchFieldError e) {
        }
        try {
            // If the loaded MetricType4 lacks HeartRate, only the number 38 goes unused.
            // AverageHeartRate and MaximumHeartRate still receive 39 and 40, because nothing here
            // renumbers after a gap.
            metricTypeOrdinals[MetricType4.HeartRate.ordinal()] = 38;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.AverageHeartRate.ordinal()] = 39;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.MaximumHeartRate.ordinal()] = 40;
        } catch (NoSuchFieldError e) {
        }
        try {
            // CycleCadence, AverageCycleCadence and MaximumCycleCadence take 41 to 43, matching
            // the three heart rate entries just above. The step cadence trio is numbered
            // separately, at 183 to 185.
            metricTypeOrdinals[MetricType4.CycleCadence.ordinal()] = 41;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.AverageCycleCadence.ordinal()] = 42;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.MaximumCycleCadence.ordinal()] = 43;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.FromBestTime.ordinal()] = 44;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.FromBestDistance.ordinal()] = 45;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.FromMedianTime.ordinal()] = 46;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.FromMedianDistance.ordinal()] = 47;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.FromWorstTime.ordinal()] = 48;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.FromWorstDistance.ordinal()] = 49;
        } catch (NoSuchFieldError e) {
        }
        try {
            // ClimbSpeed takes 50's successor 51, but ClimbSpeedQuantum is placed at 72, after the
            // odometer runs. Similar names do not guarantee neighbouring numbers.
            metricTypeOrdinals[MetricType4.ClockTime.ordinal()] = 50;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.ClimbSpeed.ordinal()] = 51;
        } catch (NoSuchFieldError e) {
        }
        try {
            // The odometer families fill 52 to 71 in runs of five: Odometer, ActivityTypeOdometer,
            // ActivityOdometer and RouteOdometer, each in All, ThisYear, ThisMonth, ThisWeek,
            // Today order. Worked check: ActivityOdometerThisMonth is 52 + 2*5 + 2 = 64.
            metricTypeOrdinals[MetricType4.OdometerAll.ordinal()] = 52;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.OdometerThisYear.ordinal()] = 53;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.OdometerThisMonth.ordinal()] = 54;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.OdometerThisWeek.ordinal()] = 55;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.OdometerToday.ordinal()] = 56;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.ActivityTypeOdometerAll.ordinal()] = 57;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.ActivityTypeOdometerThisYear.ordinal()] = 58;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.ActivityTypeOdometerThisMonth.ordinal()] = 59;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.ActivityTypeOdometerThisWeek.ordinal()] = 60;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.ActivityTypeOdometerToday.ordinal()] = 61;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.ActivityOdometerAll.ordinal()] = 62;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.ActivityOdometerThisYear.ordinal()] = 63;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.ActivityOdometerThisMonth.ordinal()] = 64;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.ActivityOdometerThisWeek.ordinal()] = 65;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.ActivityOdometerToday.ordinal()] = 66;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.RouteOdometerAll.ordinal()] = 67;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.RouteOdometerThisYear.ordinal()] = 68;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.RouteOdometerThisMonth.ordinal()] = 69;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.RouteOdometerThisWeek.ordinal()] = 70;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.RouteOdometerToday.ordinal()] = 71;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.ClimbSpeedQuantum.ordinal()] = 72;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.BadGPSTime.ordinal()] = 73;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.BatteryUsage.ordinal()] = 74;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.BatteryLevel.ordinal()] = 75;
        } catch (NoSuchFieldError e) {
        }
        try {
            // WheelRPM, WheelRevs and CrankRevs take 76 to 78, directly before the first run of
            // split entries begins.
            metricTypeOrdinals[MetricType4.WheelRPM.ordinal()] = 76;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.WheelRevs.ordinal()] = 77;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CrankRevs.ordinal()] = 78;
        } catch (NoSuchFieldError e) {
        }
        try {
            // CurrentSplit runs from 79 to 94, CurrentInterval from 95 to 110, PreviousSplit from
            // 115 to 130 and PreviousInterval from 131 to 146. Each run lists the same sixteen
            // suffixes in the same order, so a suffix keeps its offset within a run. Calories, for
            // example, is 90, 106, 126 and 142, always the twelfth entry.
            metricTypeOrdinals[MetricType4.CurrentSplitRunTime.ordinal()] = 79;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentSplitStoppedTime.ordinal()] = 80;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentSplitDistance.ordinal()] = 81;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentSplitAverageSpeed.ordinal()] = 82;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentSplitAveragePace.ordinal()] = 83;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentSplitAverageSpeedPace.ordinal()] = 84;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentSplitFastestSpeed.ordinal()] = 85;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentSplitFastestPace.ordinal()] = 86;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentSplitFastestSpeedPace.ordinal()] = 87;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentSplitAscent.ordinal()] = 88;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentSplitDescent.ordinal()] = 89;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentSplitCalories.ordinal()] = 90;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentSplitAverageHeartRate.ordinal()] = 91;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentSplitMaximumHeartRate.ordinal()] = 92;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentSplitAverageCycleCadence.ordinal()] = 93;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentSplitMaximumCycleCadence.ordinal()] = 94;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentIntervalRunTime.ordinal()] = 95;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentIntervalStoppedTime.ordinal()] = 96;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentIntervalDistance.ordinal()] = 97;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentIntervalAverageSpeed.ordinal()] = 98;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentIntervalAveragePace.ordinal()] = 99;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentIntervalAverageSpeedPace.ordinal()] = 100;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentIntervalFastestSpeed.ordinal()] = 101;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentIntervalFastestPace.ordinal()] = 102;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentIntervalFastestSpeedPace.ordinal()] = 103;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentIntervalAscent.ordinal()] = 104;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentIntervalDescent.ordinal()] = 105;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentIntervalCalories.ordinal()] = 106;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentIntervalAverageHeartRate.ordinal()] = 107;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentIntervalMaximumHeartRate.ordinal()] = 108;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentIntervalAverageCycleCadence.ordinal()] = 109;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentIntervalMaximumCycleCadence.ordinal()] = 110;
        } catch (NoSuchFieldError e) {
        }
        try {
            // The four Remaining entries at 111 to 114 sit between the CurrentInterval and
            // PreviousSplit runs, so the sixteen-entry runs are not back to back. PreviousSplit
            // starts at 115, not at 111.
            metricTypeOrdinals[MetricType4.CurrentSplitRemainingDistance.ordinal()] = 111;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentSplitRemainingTime.ordinal()] = 112;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentIntervalRemainingDistance.ordinal()] = 113;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentIntervalRemainingTime.ordinal()] = 114;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousSplitRunTime.ordinal()] = 115;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousSplitStoppedTime.ordinal()] = 116;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousSplitDistance.ordinal()] = 117;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousSplitAverageSpeed.ordinal()] = 118;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousSplitAveragePace.ordinal()] = 119;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousSplitAverageSpeedPace.ordinal()] = 120;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousSplitFastestSpeed.ordinal()] = 121;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousSplitFastestPace.ordinal()] = 122;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousSplitFastestSpeedPace.ordinal()] = 123;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousSplitAscent.ordinal()] = 124;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousSplitDescent.ordinal()] = 125;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousSplitCalories.ordinal()] = 126;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousSplitAverageHeartRate.ordinal()] = 127;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousSplitMaximumHeartRate.ordinal()] = 128;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousSplitAverageCycleCadence.ordinal()] = 129;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousSplitMaximumCycleCadence.ordinal()] = 130;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousIntervalRunTime.ordinal()] = 131;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousIntervalStoppedTime.ordinal()] = 132;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousIntervalDistance.ordinal()] = 133;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousIntervalAverageSpeed.ordinal()] = 134;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousIntervalAveragePace.ordinal()] = 135;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousIntervalAverageSpeedPace.ordinal()] = 136;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousIntervalFastestSpeed.ordinal()] = 137;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousIntervalFastestPace.ordinal()] = 138;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousIntervalFastestSpeedPace.ordinal()] = 139;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousIntervalAscent.ordinal()] = 140;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousIntervalDescent.ordinal()] = 141;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousIntervalCalories.ordinal()] = 142;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousIntervalAverageHeartRate.ordinal()] = 143;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousIntervalMaximumHeartRate.ordinal()] = 144;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousIntervalAverageCycleCadence.ordinal()] = 145;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousIntervalMaximumCycleCadence.ordinal()] = 146;
        } catch (NoSuchFieldError e) {
        }
        try {
            // The TrailingSplit run holds only thirteen entries, 147 to 159. It leaves out the
            // AverageSpeed, AveragePace and AverageSpeedPace suffixes, which are mapped at 33, 34
            // and 23. Worked check: TrailingSplitCalories is 155, the ninth entry here, whereas
            // Calories is the twelfth entry in the sixteen-entry runs.
            metricTypeOrdinals[MetricType4.TrailingSplitRunTime.ordinal()] = 147;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.TrailingSplitStoppedTime.ordinal()] = 148;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.TrailingSplitDistance.ordinal()] = 149;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.TrailingSplitFastestSpeed.ordinal()] = 150;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.TrailingSplitFastestPace.ordinal()] = 151;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.TrailingSplitFastestSpeedPace.ordinal()] = 152;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.TrailingSplitAscent.ordinal()] = 153;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.TrailingSplitDescent.ordinal()] = 154;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.TrailingSplitCalories.ordinal()] = 155;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.TrailingSplitAverageHeartRate.ordinal()] = 156;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.TrailingSplitMaximumHeartRate.ordinal()] = 157;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.TrailingSplitAverageCycleCadence.ordinal()] = 158;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.TrailingSplitMaximumCycleCadence.ordinal()] = 159;
        } catch (NoSuchFieldError e) {
        }
        try {
            // ActivityTotalTime, ActivityDistance, ActivityRemainingTime and
            // ActivityRemainingDistance take 160 to 163. CurrentIntervalTotalTime follows alone at
            // 164, apart from the CurrentInterval run at 95 to 110.
            metricTypeOrdinals[MetricType4.ActivityTotalTime.ordinal()] = 160;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.ActivityDistance.ordinal()] = 161;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.ActivityRemainingTime.ordinal()] = 162;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.ActivityRemainingDistance.ordinal()] = 163;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentIntervalTotalTime.ordinal()] = 164;
        } catch (NoSuchFieldError e) {
        }
        try {
            // The past-period odometers use four runs of four: Odometer 165 to 168,
            // ActivityTypeOdometer 169 to 172, ActivityOdometer 173 to 176 and RouteOdometer 177
            // to 180. Each run is in LastYear, LastMonth, LastWeek, Yesterday order, and the
            // families keep the same order as at 52 to 71.
            metricTypeOrdinals[MetricType4.OdometerLastYear.ordinal()] = 165;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.OdometerLastMonth.ordinal()] = 166;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.OdometerLastWeek.ordinal()] = 167;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.OdometerYesterday.ordinal()] = 168;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.ActivityTypeOdometerLastYear.ordinal()] = 169;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.ActivityTypeOdometerLastMonth.ordinal()] = 170;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.ActivityTypeOdometerLastWeek.ordinal()] = 171;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.ActivityTypeOdometerYesterday.ordinal()] = 172;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.ActivityOdometerLastYear.ordinal()] = 173;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.ActivityOdometerLastMonth.ordinal()] = 174;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.ActivityOdometerLastWeek.ordinal()] = 175;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.ActivityOdometerYesterday.ordinal()] = 176;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.RouteOdometerLastYear.ordinal()] = 177;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.RouteOdometerLastMonth.ordinal()] = 178;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.RouteOdometerLastWeek.ordinal()] = 179;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.RouteOdometerYesterday.ordinal()] = 180;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.TCXLink.ordinal()] = 181;
        } catch (NoSuchFieldError e) {
        }
        try {
            // Steps and the three step cadence totals take 182 to 185. The per-period step entries
            // at 186 to 200 come in threes ordered CurrentSplit, PreviousSplit, TrailingSplit,
            // CurrentInterval, PreviousInterval. That order differs from the sixteen-entry runs,
            // where CurrentInterval comes before PreviousSplit.
            metricTypeOrdinals[MetricType4.Steps.ordinal()] = 182;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.StepCadence.ordinal()] = 183;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.AverageStepCadence.ordinal()] = 184;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.MaximumStepCadence.ordinal()] = 185;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentSplitSteps.ordinal()] = 186;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentSplitAverageStepCadence.ordinal()] = 187;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentSplitMaximumStepCadence.ordinal()] = 188;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousSplitSteps.ordinal()] = 189;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousSplitAverageStepCadence.ordinal()] = 190;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousSplitMaximumStepCadence.ordinal()] = 191;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.TrailingSplitSteps.ordinal()] = 192;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.TrailingSplitAverageStepCadence.ordinal()] = 193;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.TrailingSplitMaximumStepCadence.ordinal()] = 194;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentIntervalSteps.ordinal()] = 195;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentIntervalAverageStepCadence.ordinal()] = 196;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentIntervalMaximumStepCadence.ordinal()] = 197;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousIntervalSteps.ordinal()] = 198;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousIntervalAverageStepCadence.ordinal()] = 199;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousIntervalMaximumStepCadence.ordinal()] = 200;
        } catch (NoSuchFieldError e) {
        }
        try {
            // CurrentIntervalName and PreviousIntervalName take 201 and 202, and Bike and Shoes
            // follow at 203 and 204.
            metricTypeOrdinals[MetricType4.CurrentIntervalName.ordinal()] = 201;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousIntervalName.ordinal()] = 202;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.Bike.ordinal()] = 203;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.Shoes.ordinal()] = 204;
        } catch (NoSuchFieldError e) {
        }
        try {
            // Power, AveragePower and MaximumPower take 205 to 207. The Average and Maximum power
            // pairs for the five period families then fill 208 to 217, in the same family order as
            // the step entries. Worked check: TrailingSplitMaximumPower is 208 + 2*2 + 1 = 213.
            metricTypeOrdinals[MetricType4.Power.ordinal()] = 205;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.AveragePower.ordinal()] = 206;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.MaximumPower.ordinal()] = 207;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentSplitAveragePower.ordinal()] = 208;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentSplitMaximumPower.ordinal()] = 209;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousSplitAveragePower.ordinal()] = 210;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousSplitMaximumPower.ordinal()] = 211;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.TrailingSplitAveragePower.ordinal()] = 212;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.TrailingSplitMaximumPower.ordinal()] = 213;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentIntervalAveragePower.ordinal()] = 214;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentIntervalMaximumPower.ordinal()] = 215;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousIntervalAveragePower.ordinal()] = 216;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousIntervalMaximumPower.ordinal()] = 217;
        } catch (NoSuchFieldError e) {
        }
        try {
            // AdjustedPower through PowerScore take 218 to 223 without a period prefix. The
            // prefixed forms of five of these appear later, at 229 to 253.
            metricTypeOrdinals[MetricType4.AdjustedPower.ordinal()] = 218;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PowerBalance.ordinal()] = 219;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.AveragePowerBalance.ordinal()] = 220;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PowerVariability.ordinal()] = 221;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PowerIntensity.ordinal()] = 222;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PowerScore.ordinal()] = 223;
        } catch (NoSuchFieldError e) {
        }
        try {
            // The PeakPower windows from 20Sec to 1Hr take 224 to 228. PeakPower10Min is mapped
            // separately at 269, the final block, so PeakPower numbers do not rise with window
            // length.
            metricTypeOrdinals[MetricType4.PeakPower20Sec.ordinal()] = 224;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PeakPower1Min.ordinal()] = 225;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PeakPower5Min.ordinal()] = 226;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PeakPower20Min.ordinal()] = 227;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PeakPower1Hr.ordinal()] = 228;
        } catch (NoSuchFieldError e) {
        }
        try {
            // Five families times five suffixes (AdjustedPower, AveragePowerBalance,
            // PowerVariability, PowerIntensity, PowerScore) fill 229 to 253, with the families in
            // step-entry order. Worked check: PreviousSplitPowerScore is 229 + 5*1 + 4 = 238, and
            // PreviousIntervalPowerScore is 229 + 5*4 + 4 = 253.
            metricTypeOrdinals[MetricType4.CurrentSplitAdjustedPower.ordinal()] = 229;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentSplitAveragePowerBalance.ordinal()] = 230;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentSplitPowerVariability.ordinal()] = 231;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentSplitPowerIntensity.ordinal()] = 232;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentSplitPowerScore.ordinal()] = 233;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousSplitAdjustedPower.ordinal()] = 234;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousSplitAveragePowerBalance.ordinal()] = 235;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousSplitPowerVariability.ordinal()] = 236;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousSplitPowerIntensity.ordinal()] = 237;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousSplitPowerScore.ordinal()] = 238;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.TrailingSplitAdjustedPower.ordinal()] = 239;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.TrailingSplitAveragePowerBalance.ordinal()] = 240;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.TrailingSplitPowerVariability.ordinal()] = 241;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.TrailingSplitPowerIntensity.ordinal()] = 242;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.TrailingSplitPowerScore.ordinal()] = 243;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentIntervalAdjustedPower.ordinal()] = 244;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentIntervalAveragePowerBalance.ordinal()] = 245;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentIntervalPowerVariability.ordinal()] = 246;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentIntervalPowerIntensity.ordinal()] = 247;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentIntervalPowerScore.ordinal()] = 248;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousIntervalAdjustedPower.ordinal()] = 249;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousIntervalAveragePowerBalance.ordinal()] = 250;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousIntervalPowerVariability.ordinal()] = 251;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousIntervalPowerIntensity.ordinal()] = 252;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousIntervalPowerScore.ordinal()] = 253;
        } catch (NoSuchFieldError e) {
        }
        try {
            // CurrentIntervalNumber, PreviousIntervalNumber and CurrentIntervalRepetition take 254
            // to 256. If the loaded enum lacks any of them, the later blocks keep their own
            // numbers unchanged.
            metricTypeOrdinals[MetricType4.CurrentIntervalNumber.ordinal()] = 254;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.PreviousIntervalNumber.ordinal()] = 255;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.CurrentIntervalRepetition.ordinal()] = 256;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.RunCount.ordinal()] = 257;
        } catch (NoSuchFieldError e) {
        }
        try {
            // Temperature and Humidity take 258 and 259, after RunCount at 257. Date and FITLink
            // follow at 260 and 261.
            metricTypeOrdinals[MetricType4.Temperature.ordinal()] = 258;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.Humidity.ordinal()] = 259;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.Date.ordinal()] = 260;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.FITLink.ordinal()] = 261;
        } catch (NoSuchFieldError e) {
        }
        try {
            // Seven AveragePower windows, 3Sec through 1Hr, take 262 to 268 in rising window
            // order. Unlike the PeakPower entries, they include 3Sec and keep 10Min in sequence.
            metricTypeOrdinals[MetricType4.AveragePower3Sec.ordinal()] = 262;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.AveragePower20Sec.ordinal()] = 263;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.AveragePower1Min.ordinal()] = 264;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.AveragePower5Min.ordinal()] = 265;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.AveragePower10Min.ordinal()] = 266;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.AveragePower20Min.ordinal()] = 267;
        } catch (NoSuchFieldError e) {
        }
        try {
            metricTypeOrdinals[MetricType4.AveragePower1Hr.ordinal()] = 268;
        } catch (NoSuchFieldError e) {
        }
        try {
            // This is the last and highest number. A constant with no block in this initializer
            // keeps 0 in its slot. A block placed after this one would need the next unused
            // number, 270, to keep every stored number distinct, and its own try to keep the
            // skip-on-absence behaviour.
            metricTypeOrdinals[MetricType4.PeakPower10Min.ordinal()] = 269;
        } catch (NoSuchFieldError e) {
        }
    }
}
