/*
 * Enumerates metric kinds, each with a fixed integer code, and converts between constants and
 * codes in lists, comma-separated strings and JSON arrays. When the enum loads, a static block
 * fills a SparseArray from code to constant, and every decoding method looks codes up through
 * fromCode. None has code -1 and counts as invalid in isValid. Only fromCodes and validOf apply
 * that check, so parseList and fromJson keep None, along with the nulls that unknown codes
 * produce. The encoding methods read getCode and write the codes in list order.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.EnumSet;

import org.json.JSONArray;
import org.json.JSONException;

enum MetricType4 {
    None(-1), RunTime(0), StoppedTime(1), Distance(2), RemainingDistance(
            3), SpeedPace(4), AverageSpeedPace(5), Elevation(6), Calories(
            7), Ascent(8), FromAnyBMWTime(9), FromAnyBMWDistance(10), Route(
            11), MapLink(12), WillSpeakToMe(13), RemainingTime(14), FastestSpeedPace(
            15), Activity(16), GPXLink(17), FromCompetitorsTime(18), FromCompetitorsDistance(
            19), Descent(20), TrailingSplitAverageSpeedPace(21), Notes(22), Grade(
            23), CSVLink(24), Speed(25), Pace(26), AverageSpeed(27), AveragePace(
            28), FastestSpeed(29), FastestPace(30), TrailingSplitAverageSpeed(
            31), TrailingSplitAveragePace(32), Direction(33), TotalTime(34), ArrivalTime(
            35), HeartRate(36), AverageHeartRate(37), MaximumHeartRate(38), CycleCadence(
            39), AverageCycleCadence(40), MaximumCycleCadence(41), FromBestTime(
            42), FromBestDistance(43), FromMedianTime(44), FromMedianDistance(
            45), FromWorstTime(46), FromWorstDistance(47), ClockTime(48), ClimbSpeed(
            49), OdometerAll(50), OdometerThisYear(51), OdometerThisMonth(
            52), OdometerThisWeek(53), OdometerToday(54), ActivityTypeOdometerAll(
            55), ActivityTypeOdometerThisYear(56), ActivityTypeOdometerThisMonth(
            57), ActivityTypeOdometerThisWeek(58), ActivityTypeOdometerToday(
            59), ActivityOdometerAll(60), ActivityOdometerThisYear(
            61), ActivityOdometerThisMonth(62), ActivityOdometerThisWeek(
            63), ActivityOdometerToday(64), RouteOdometerAll(65), RouteOdometerThisYear(
            66), RouteOdometerThisMonth(67), RouteOdometerThisWeek(
            68), RouteOdometerToday(69), ClimbSpeedQuantum(70), BadGPSTime(
            71), BatteryUsage(72), BatteryLevel(73), WheelRPM(74), WheelRevs(
            75), CrankRevs(76), CurrentSplitRunTime(77), CurrentSplitStoppedTime(
            78), CurrentSplitDistance(79), CurrentSplitAverageSpeed(80), CurrentSplitAveragePace(
            81), CurrentSplitAverageSpeedPace(82), CurrentSplitFastestSpeed(
            83), CurrentSplitFastestPace(84), CurrentSplitFastestSpeedPace(
            85), CurrentSplitAscent(86), CurrentSplitDescent(87), CurrentSplitCalories(
            88), CurrentSplitAverageHeartRate(89), CurrentSplitMaximumHeartRate(
            90), CurrentSplitAverageCycleCadence(91), CurrentSplitMaximumCycleCadence(
            92), CurrentIntervalRunTime(93), CurrentIntervalStoppedTime(
            94), CurrentIntervalDistance(95), CurrentIntervalAverageSpeed(
            96), CurrentIntervalAveragePace(97), CurrentIntervalAverageSpeedPace(
            98), CurrentIntervalFastestSpeed(99), CurrentIntervalFastestPace(
            100), CurrentIntervalFastestSpeedPace(101), CurrentIntervalAscent(
            102), CurrentIntervalDescent(103), CurrentIntervalCalories(
            104), CurrentIntervalAverageHeartRate(105), CurrentIntervalMaximumHeartRate(
            106), CurrentIntervalAverageCycleCadence(107), CurrentIntervalMaximumCycleCadence(
            108), CurrentSplitRemainingDistance(109), CurrentSplitRemainingTime(
            110), CurrentIntervalRemainingDistance(
            111), CurrentIntervalRemainingTime(112), PreviousSplitRunTime(
            113), PreviousSplitStoppedTime(114), PreviousSplitDistance(
            115), PreviousSplitAverageSpeed(116), PreviousSplitAveragePace(
            117), PreviousSplitAverageSpeedPace(118), PreviousSplitFastestSpeed(
            119), PreviousSplitFastestPace(120), PreviousSplitFastestSpeedPace(
            121), PreviousSplitAscent(122), PreviousSplitDescent(
            123), PreviousSplitCalories(124), PreviousSplitAverageHeartRate(
            125), PreviousSplitMaximumHeartRate(126), PreviousSplitAverageCycleCadence(
            127), PreviousSplitMaximumCycleCadence(128), PreviousIntervalRunTime(
            129), PreviousIntervalStoppedTime(130), PreviousIntervalDistance(
            131), PreviousIntervalAverageSpeed(132), PreviousIntervalAveragePace(
            133), PreviousIntervalAverageSpeedPace(134), PreviousIntervalFastestSpeed(
            135), PreviousIntervalFastestPace(136), PreviousIntervalFastestSpeedPace(
            137), PreviousIntervalAscent(138), PreviousIntervalDescent(
            139), PreviousIntervalCalories(140), PreviousIntervalAverageHeartRate(
            141), PreviousIntervalMaximumHeartRate(
            142), PreviousIntervalAverageCycleCadence(
            143), PreviousIntervalMaximumCycleCadence(
            144), TrailingSplitRunTime(145), TrailingSplitStoppedTime(146), TrailingSplitDistance(
            147), TrailingSplitFastestSpeed(148), TrailingSplitFastestPace(
            149), TrailingSplitFastestSpeedPace(150), TrailingSplitAscent(
            151), TrailingSplitDescent(152), TrailingSplitCalories(153), TrailingSplitAverageHeartRate(
            154), TrailingSplitMaximumHeartRate(155), TrailingSplitAverageCycleCadence(
            156), TrailingSplitMaximumCycleCadence(
            157), ActivityTotalTime(158), ActivityDistance(
            159), ActivityRemainingTime(160), ActivityRemainingDistance(
            161), CurrentIntervalTotalTime(162), OdometerLastYear(
            163), OdometerLastMonth(164), OdometerLastWeek(165), OdometerYesterday(
            166), ActivityTypeOdometerLastYear(
            167), ActivityTypeOdometerLastMonth(
            168), ActivityTypeOdometerLastWeek(
            169), ActivityTypeOdometerYesterday(
            170), ActivityOdometerLastYear(
            171), ActivityOdometerLastMonth(172), ActivityOdometerLastWeek(
            173), ActivityOdometerYesterday(174), RouteOdometerLastYear(
            175), RouteOdometerLastMonth(176), RouteOdometerLastWeek(
            177), RouteOdometerYesterday(178), TCXLink(179), Steps(
            180), StepCadence(181), AverageStepCadence(182), MaximumStepCadence(
            183), CurrentSplitSteps(184), CurrentSplitAverageStepCadence(
            185), CurrentSplitMaximumStepCadence(186), PreviousSplitSteps(
            187), PreviousSplitAverageStepCadence(188), PreviousSplitMaximumStepCadence(
            189), TrailingSplitSteps(190), TrailingSplitAverageStepCadence(
            191), TrailingSplitMaximumStepCadence(192), CurrentIntervalSteps(
            193), CurrentIntervalAverageStepCadence(
            194), CurrentIntervalMaximumStepCadence(
            195), PreviousIntervalSteps(196), PreviousIntervalAverageStepCadence(
            197), PreviousIntervalMaximumStepCadence(
            198), CurrentIntervalName(199), PreviousIntervalName(
            200), Bike(201), Shoes(202), Power(203), AveragePower(
            204), MaximumPower(205), CurrentSplitAveragePower(
            206), CurrentSplitMaximumPower(207), PreviousSplitAveragePower(
            208), PreviousSplitMaximumPower(209), TrailingSplitAveragePower(
            210), TrailingSplitMaximumPower(211), CurrentIntervalAveragePower(
            212), CurrentIntervalMaximumPower(213), PreviousIntervalAveragePower(
            214), PreviousIntervalMaximumPower(215), AdjustedPower(
            216), PowerVariability(217), PowerIntensity(218), PowerScore(
            219), PeakPower20Sec(220), PeakPower1Min(221), PeakPower5Min(
            222), PeakPower20Min(223), PeakPower1Hr(224), CurrentSplitAdjustedPower(
            225), CurrentSplitPowerVariability(226), CurrentSplitPowerIntensity(
            227), CurrentSplitPowerScore(228), PreviousSplitAdjustedPower(
            229), PreviousSplitPowerVariability(230), PreviousSplitPowerIntensity(
            231), PreviousSplitPowerScore(232), TrailingSplitAdjustedPower(
            233), TrailingSplitPowerVariability(234), TrailingSplitPowerIntensity(
            235), TrailingSplitPowerScore(236), CurrentIntervalAdjustedPower(237), CurrentIntervalPowerVariability(
            238), CurrentIntervalPowerIntensity(239), CurrentIntervalPowerScore(
            240), PreviousIntervalAdjustedPower(241), PreviousIntervalPowerVariability(
            242), PreviousIntervalPowerIntensity(243), PreviousIntervalPowerScore(
            244), CurrentIntervalNumber(245), PreviousIntervalNumber(246), CurrentIntervalRepetition(
            247), RunCount(248), Temperature(249), Humidity(250), Date(
            251), FITLink(252), AveragePower20Sec(253), AveragePower1Min(
            254), AveragePower5Min(255), AveragePower10Min(
            256), AveragePower20Min(257), AveragePower1Hr(
            258), PeakPower10Min(259), Name(260), Range(261), TotalDistance(
            262), RunTimePercent(263), PowerBalance(264), AveragePowerBalance(
            265), CurrentSplitAveragePowerBalance(266), PreviousSplitAveragePowerBalance(
            267), TrailingSplitAveragePowerBalance(268), CurrentIntervalAveragePowerBalance(
            269), PreviousIntervalAveragePowerBalance(270), PowerOutput(
            271), CurrentSplitPowerOutput(272), PreviousSplitPowerOutput(
            273), TrailingSplitPowerOutput(274), CurrentIntervalPowerOutput(
            275), PreviousIntervalPowerOutput(276), Comments(277), CaloriesRate(
            278), AverageCaloriesRate(279), MaximumCaloriesRate(
            280), CurrentSplitAverageCaloriesRate(
            281), CurrentSplitMaximumCaloriesRate(
            282), CurrentIntervalAverageCaloriesRate(
            283), CurrentIntervalMaximumCaloriesRate(
            284), PreviousSplitAverageCaloriesRate(
            285), PreviousSplitMaximumCaloriesRate(
            286), PreviousIntervalAverageCaloriesRate(
            287), PreviousIntervalMaximumCaloriesRate(
            288), TrailingSplitAverageCaloriesRate(
            289), TrailingSplitMaximumCaloriesRate(
            290), AveragePower3Sec(291);

    /**
     * Every encoder here writes this integer and fromCode reads it back, so in encoded form a
     * constant is identified by its code, not its ordinal; RunTime is 0 and None is -1.
     */
    private final int code;

    /**
     * Filled once by the static block during class initialization and only read afterwards;
     * SparseArray.get returns null for a code with no entry.
     */
    private static final SparseArray<MetricType4> codeIndex = new SparseArray<>();

    // Index constants by code; the first constant with a given code wins
    static
    {
        // EnumSet.allOf iterates in declaration order, so among constants sharing a code the
        // earliest declared one is the one indexed.
        EnumSet<MetricType4> range = EnumSet.allOf(MetricType4.class);
        for (final MetricType4 elementType: range) {
            if (codeIndex.get(elementType.getCode()) == null) {
                codeIndex.put(elementType.getCode(), elementType);
            }
        }
    }

    /**
     * Returns the indexed constant or null: fromCode(-1) gives None and fromCode(2) gives
     * Distance. A code with no constant, such as 292 or -5, gives null.
     */
    static MetricType4 fromCode(int code) {
        return codeIndex.get(code);
    }

    /**
     * Maps each element to its code in the same order, so [RunTime, Distance] becomes [0, 2]; a
     * null element makes getCode throw NullPointerException.
     */
    static ArrayList<Integer> toCodes(ArrayList<MetricType4> elems) {
        ArrayList<Integer> result = new ArrayList<>();
        for (MetricType4 elem : elems) {
            result.add(elem.getCode());
        }
        return result;
    }

    /**
     * Valid means a code above None's -1, so every constant except None passes: isValid(None) is
     * false and isValid(RunTime) is true.
     */
    private static boolean isValid(MetricType4 elem)
    {
        return (elem.getCode() > MetricType4.None.getCode());
    }

    /**
     * Replaces the contents of to with the elements of from, in order; because to is cleared
     * first, passing the same list as both arguments leaves it empty.
     */
    static void copyInto(ArrayList<MetricType4> from, ArrayList<MetricType4> to)
    {
        to.clear();
        to.addAll(from);
    }

    /**
     * Order-sensitive equality: two lists match only when they have the same size and the same
     * constant at every index, so [RunTime, Distance] and [Distance, RunTime] differ. The same
     * reference counts as equal, including two nulls, while exactly one null argument does not.
     */
    static boolean sameMetrics(ArrayList<MetricType4> first, ArrayList<MetricType4> second)
    {
        if (first == second)
        {
            return true;
        }

        if (first == null || second == null)
        {
            return false;
        }

        int sz = AppUtils.sizeOf(first);
        if (sz != AppUtils.sizeOf(second))
        {
            return false;
        }
        for (int k = 0; k < sz; k++)
        {
            // Reference comparison is enough here because each enum constant is a single instance.
            if (first.get(k) != second.get(k)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Decodes codes to constants, dropping unknown codes (null from fromCode) as well as None; for
     * [0, -1, 999, 2] the result is [RunTime, Distance]. A null Integer in the list fails when it
     * is unboxed for fromCode.
     */
    static ArrayList<MetricType4> fromCodes(ArrayList<Integer> ints) {
        ArrayList<MetricType4> result = new ArrayList<>();
        for (Integer code : ints)
        {
            MetricType4 _mi = fromCode(code);
            if (_mi != null && isValid(_mi)) {
                result.add(_mi);
            }
        }
        return result;
    }

    /**
     * Keeps the arguments in their order except None, so validOf(None, Speed) returns [Speed];
     * with no arguments the result is an empty list.
     */
    static ArrayList<MetricType4> validOf(MetricType4... mis)
    {
        ArrayList<MetricType4> result = new ArrayList<MetricType4>();

        for (MetricType4 _mi : mis)
        {
            if (isValid(_mi)) {
                result.add(_mi);
            }
        }

        return result;
    }

    /**
     * Splits the string on commas and decodes each token with fromCode, skipping tokens for which
     * AppUtils.parseInteger returns null. Unlike fromCodes, it neither drops None nor filters
     * unknown codes, so "2,-1,999" yields [Distance, None, null].
     */
    static ArrayList<MetricType4> parseList(String str)
    {
        ArrayList<MetricType4> result = new ArrayList<>();
        // The null test comes before length() so that a null string returns the empty list instead
        // of throwing; an empty string also gives an empty list.
        if (str != null && str.length() > 0)
        {
            // String.split drops trailing empty strings, so a trailing comma adds no token.
            String[] values = str.split(",");
            for (String val : values) {
                Integer i = AppUtils.parseInteger(val);
                if (i != null) {
                    MetricType4 mi = MetricType4.fromCode(i);
                    result.add(mi);
                }
            }
        }
        return result;
    }

    /**
     * Reads each entry with getInt and decodes it through fromCode. Entries that getInt rejects
     * with a JSONException are skipped by the empty catch, while -1 is added as None and unknown
     * codes as null. A null or empty array gives an empty list.
     */
    static ArrayList<MetricType4> fromJson(JSONArray jsonMis)
    {
        ArrayList<MetricType4> result = new ArrayList<>();
        if (jsonMis != null)
        {
            int sz = jsonMis.length();
            if (sz > 0)
            {
                for (int k = 0; k < sz; k++)
                {
                    try {
                        result.add(MetricType4.fromCode(jsonMis.getInt(k)));
                    } catch (JSONException e) {

                    }
                }
            }
        }
        return result;
    }

    /**
     * The three CSV methods produce the same text for the same constants in the same order: each
     * code as a decimal string, joined by AppUtils.join with ",". So RunTime and Distance give "0"
     * and "2" separated by a comma. toCsv takes varargs, toCsvArray an array and toCsvList an
     * ArrayList.
     */
    static String toCsv(MetricType4... mis)
    {
        ArrayList<String> result = new ArrayList<>();

        for (MetricType4 mi : mis)
        {
            result.add(Integer.toString(mi.getCode()));
        }
        return AppUtils.join(result, ",");
    }

    static String toCsvArray(MetricType4[] mis)
    {
        ArrayList<String> result = new ArrayList<>();

        for (MetricType4 mi : mis)
        {
            result.add(Integer.toString(mi.getCode()));
        }
        return AppUtils.join(result, ",");
    }

    static String toCsvList(ArrayList<MetricType4> mis)
    {
        ArrayList<String> result = new ArrayList<>();

        for (MetricType4 mi : mis)
        {
            result.add(Integer.toString(mi.getCode()));
        }
        return AppUtils.join(result, ",");
    }

    /**
     * Builds a JSONArray of the integer codes in list order, so [RunTime, Distance] gives [0,2];
     * fromJson reads that form back.
     */
    static JSONArray toJson(ArrayList<MetricType4> mis)
    {
        JSONArray ja = new JSONArray();
        for (MetricType4 mi : mis)
        {
            ja.put(mi.getCode());
        }
        return ja;
    }

    /**
     * Enum constructors run once per constant when the class loads, before the static block, so
     * every code is already set when the index is filled.
     */
    MetricType4(int code) {
        this.code = code;
    }

    int getCode() {
        return code;
    }

}
