/*
 * Lists the graph choices: each constant pairs a measured metric with an x-axis basis and carries
 * an int code. The codes run 1 to 72 in groups of three per metric, ordered Time, RunTime,
 * Distance. fromCode, parseCodes and formatCodes convert between constants and codes or
 * comma-separated code strings. getTimeBase returns the axis half of a constant and getKind
 * returns the metric half.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.EnumSet;

enum MetricGraphType {
    /**
     * None and Invalid reach the default branch of both switches, so each maps to the None axis
     * and the None metric.
     */
    None(0),

    /**
     * The codes are what formatCodes writes and parseCodes reads back, so renumbering a constant
     * changes how existing code strings decode.
     */
    SpeedByTime(1), SpeedByRunTime(2), SpeedByDistance(3),
    PaceByTime(4), PaceByRunTime(5), PaceByDistance(6),
    SpeedPaceByTime(7), SpeedPaceByRunTime(8), SpeedPaceByDistance(9),
    AltitudeByTime(10), AltitudeByRunTime(11), AltitudeByDistance(12),
    HeartRateByTime(13), HeartRateByRunTime(14), HeartRateByDistance(15),
    CycleCadenceByTime(16), CycleCadenceByRunTime(17), CycleCadenceByDistance(18),
    AverageSpeedByTime(19), AverageSpeedByRunTime(20), AverageSpeedByDistance(21),
    AveragePaceByTime(22), AveragePaceByRunTime(23), AveragePaceByDistance(24),
    AverageSpeedPaceByTime(25), AverageSpeedPaceByRunTime(26), AverageSpeedPaceByDistance(27),
    LongSpeedByTime(28), LongSpeedByRunTime(29), LongSpeedByDistance(30),
    LongPaceByTime(31), LongPaceByRunTime(32), LongPaceByDistance(33),
    LongSpeedPaceByTime(34), LongSpeedPaceByRunTime(35), LongSpeedPaceByDistance(36),
    PowerByTime(37), PowerByRunTime(38), PowerByDistance(39),
    StepCadenceByTime(40), StepCadenceByRunTime(41), StepCadenceByDistance(42),
    AscentByTime(43), AscentByRunTime(44), AscentByDistance(45),
    DescentByTime(46), DescentByRunTime(47), DescentByDistance(48),
    CaloriesByTime(49), CaloriesByRunTime(50), CaloriesByDistance(51),
    TemperatureByTime(52), TemperatureByRunTime(53), TemperatureByDistance(54),
    StepCountByTime(55), StepCountByRunTime(56), StepCountByDistance(57),
    WheelSpeedByTime(58), WheelSpeedByRunTime(59), WheelSpeedByDistance(60),
    PowerBalanceByTime(61), PowerBalanceByRunTime(62), PowerBalanceByDistance(63),
    CaloriesRateByTime(64), CaloriesRateByRunTime(65), CaloriesRateByDistance(66),
    AutomaticByTime(67), AutomaticByRunTime(68), AutomaticByDistance(69),
    GradeByTime(70), GradeByRunTime(71), GradeByDistance(72),

    Invalid(-1);

    private final int code;

    /**
     * Maps codes back to constants; for each code only the first constant registered with it is
     * kept, and unknown codes look up as null.
     */
    private static final SparseArray<MetricGraphType> byId = new SparseArray<>();
    static { for (MetricGraphType p : EnumSet.allOf(MetricGraphType.class)) if (byId.get(p.getCode()) == null) {byId.put(p.getCode(), p);}}

    MetricGraphType(int code) {
        this.code = code;
    }

    /**
     * Returns null, not Invalid, for a code such as 73 that no constant has.
     */
    static MetricGraphType fromCode(int code) {
        return byId.get(code);
    }

    /**
     * A null or empty string gives an empty list. For "1,,3,x,99", the empty piece and "x" are
     * skipped, 1 and 3 map to SpeedByTime and SpeedByDistance, and 99 adds a null entry.
     */
    static ArrayList<MetricGraphType> parseCodes(String codes) {
        ArrayList<MetricGraphType> metricGraphTypes = new ArrayList<>();
        if (codes != null && codes.length() > 0)
            for (String s: codes.split(","))
                if (s.length() > 0) {
                    Integer kc = AppUtils.parseInteger(s);
                    if (kc != null) metricGraphTypes.add(MetricGraphType.fromCode(kc));
                }
        return metricGraphTypes;
    }

    /**
     * Writes codes in list order, for example [SpeedByTime, GradeByDistance] gives "1,72". Every
     * element must be non-null, because getCode is called on each one.
     */
    static String formatCodes(ArrayList<MetricGraphType> graphTypes) {
        ArrayList<String> codes = new ArrayList<>();
        for (MetricGraphType k : graphTypes) codes.add(Integer.toString(k.getCode()));
        return AppUtils.join(codes, ",");
    }

    /**
     * Gives the x-axis basis: wall-clock time, run time or distance. A new constant must also be
     * added to this switch and to getKind, or both will report None for it.
     */
    MetricKind getTimeBase() {
        switch (this) {
            case SpeedByTime:
            case PaceByTime:
            case SpeedPaceByTime:
            case AltitudeByTime:
            case HeartRateByTime:
            case CycleCadenceByTime:
            case AverageSpeedByTime:
            case AveragePaceByTime:
            case AverageSpeedPaceByTime:
            case LongSpeedByTime:
            case LongPaceByTime:
            case LongSpeedPaceByTime:
            case PowerByTime:
            case StepCadenceByTime:
            case AscentByTime:
            case DescentByTime:
            case CaloriesByTime:
            case CaloriesRateByTime:
            case TemperatureByTime:
            case StepCountByTime:
            case WheelSpeedByTime:
            case PowerBalanceByTime:
            case AutomaticByTime:
            case GradeByTime:
                return MetricKind.Time;
            case SpeedByRunTime:
            case PaceByRunTime:
            case SpeedPaceByRunTime:
            case AltitudeByRunTime:
            case HeartRateByRunTime:
            case CycleCadenceByRunTime:
            case AverageSpeedByRunTime:
            case AveragePaceByRunTime:
            case AverageSpeedPaceByRunTime:
            case LongSpeedByRunTime:
            case LongPaceByRunTime:
            case LongSpeedPaceByRunTime:
            case PowerByRunTime:
            case StepCadenceByRunTime:
            case AscentByRunTime:
            case DescentByRunTime:
            case CaloriesByRunTime:
            case CaloriesRateByRunTime:
            case TemperatureByRunTime:
            case StepCountByRunTime:
            case WheelSpeedByRunTime:
            case PowerBalanceByRunTime:
            case AutomaticByRunTime:
            case GradeByRunTime:
                return MetricKind.RunTime;
            case SpeedByDistance:
            case PaceByDistance:
            case SpeedPaceByDistance:
            case AltitudeByDistance:
            case HeartRateByDistance:
            case CycleCadenceByDistance:
            case AverageSpeedByDistance:
            case AveragePaceByDistance:
            case AverageSpeedPaceByDistance:
            case LongSpeedByDistance:
            case LongPaceByDistance:
            case LongSpeedPaceByDistance:
            case PowerByDistance:
            case StepCadenceByDistance:
            case AscentByDistance:
            case DescentByDistance:
            case CaloriesByDistance:
            case CaloriesRateByDistance:
            case TemperatureByDistance:
            case StepCountByDistance:
            case WheelSpeedByDistance:
            case PowerBalanceByDistance:
            case AutomaticByDistance:
            case GradeByDistance:
                return MetricKind.Distance;
            default:
                return MetricKind.None;
        }
    }

    /**
     * Gives the metric regardless of axis, so PaceByTime, PaceByRunTime and PaceByDistance all
     * give Pace.
     */
    MetricType getKind() {
        switch (this) {
            case SpeedByTime:
            case SpeedByRunTime:
            case SpeedByDistance:
                return MetricType.Speed;
            case PaceByTime:
            case PaceByRunTime:
            case PaceByDistance:
                return MetricType.Pace;
            case AltitudeByTime:
            case AltitudeByRunTime:
            case AltitudeByDistance:
                return MetricType.Altitude;
            case HeartRateByTime:
            case HeartRateByRunTime:
            case HeartRateByDistance:
                return MetricType.HeartRate;
            case CycleCadenceByTime:
            case CycleCadenceByRunTime:
            case CycleCadenceByDistance:
                return MetricType.CycleCadence;
            case AverageSpeedByTime:
            case AverageSpeedByRunTime:
            case AverageSpeedByDistance:
                return MetricType.AverageSpeed;
            case AveragePaceByTime:
            case AveragePaceByRunTime:
            case AveragePaceByDistance:
                return MetricType.AveragePace;
            case LongSpeedByTime:
            case LongSpeedByRunTime:
            case LongSpeedByDistance:
                return MetricType.LongSpeed;
            case LongPaceByTime:
            case LongPaceByRunTime:
            case LongPaceByDistance:
                return MetricType.LongPace;
            case PowerByTime:
            case PowerByRunTime:
            case PowerByDistance:
                return MetricType.Power;
            case StepCadenceByTime:
            case StepCadenceByRunTime:
            case StepCadenceByDistance:
                return MetricType.StepCadence;
            case AscentByTime:
            case AscentByRunTime:
            case AscentByDistance:
                return MetricType.Ascent;
            case DescentByTime:
            case DescentByRunTime:
            case DescentByDistance:
                return MetricType.Descent;
            case CaloriesByTime:
            case CaloriesByRunTime:
            case CaloriesByDistance:
                return MetricType.Calories;
            case CaloriesRateByTime:
            case CaloriesRateByRunTime:
            case CaloriesRateByDistance:
                return MetricType.CaloriesRate;
            case TemperatureByTime:
            case TemperatureByRunTime:
            case TemperatureByDistance:
                return MetricType.Temperature;
            case StepCountByTime:
            case StepCountByRunTime:
            case StepCountByDistance:
                return MetricType.StepCount;
            case WheelSpeedByTime:
            case WheelSpeedByRunTime:
            case WheelSpeedByDistance:
                return MetricType.WheelSpeed;
            case PowerBalanceByTime:
            case PowerBalanceByRunTime:
            case PowerBalanceByDistance:
                return MetricType.PowerBalance;
            case AutomaticByTime:
            case AutomaticByRunTime:
            case AutomaticByDistance:
                return MetricType.Automatic;
            case GradeByTime:
            case GradeByRunTime:
            case GradeByDistance:
                return MetricType.Grade;
            default:
                return MetricType.None;
        }
    }

    int getCode() {
        return code;
    }
}
