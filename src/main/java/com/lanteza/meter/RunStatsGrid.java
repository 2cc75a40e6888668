/*
 * A ViewGroup that shows up to twelve statistic cells, each made of a label, a value and a unit
 * text view, placed in a grid whose row and column counts come from the StatisticsPane model. An
 * inner SeriesListener gets per-metric callbacks from StopwatchStatsUpdater. It turns each raw
 * number into a localized label, a formatted value and a unit string, then passes them to
 * updateRow, which writes them into every row assigned that metric. setModel must run first to
 * create the twelve rows, assignRow then binds metrics and colours to them, and attaching to a
 * window builds the views and replays the last lifecycle call so the listener gets registered. The
 * lifecycle methods change how the listener is registered, and detaching drops all views, stylers
 * and the subscription.
 */
package com.lanteza.meter;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The four LifecycleListener calls record a RepeatMode and, only while attached, change how the
 * listener is registered with StopwatchStatsUpdater. onAttachedToWindow replays the recorded mode,
 * so a call made while detached takes effect at the next attach.
 */
final class RunStatsGrid extends ViewGroup implements LifecycleListener {
    /**
     * Every created label, value and unit view gets this background and text colour. Right after
     * creation in onAttachedToWindow, each value view is recoloured with its row's colour.
     */
    private final int backgroundColor = Colors.clearColor;
    private final int textColor = Colors.gray63;
    /**
     * Gets per-metric updates from StopwatchStatsUpdater. Each callback builds a label with
     * labelFor, a formatted value and a unit string, then calls updateRow with the metric that
     * selects the target rows. A callback for a metric that no row holds therefore changes nothing
     * on screen.
     */
    private final SeriesListener listener = new SeriesListener() {
        // Splits the formatted clock time at whitespace into time and suffix. A twelve-hour format
        // such as "10:30 PM" gives "10:30" and "PM". A format with no space, such as "22:30",
        // gives the whole string and an empty suffix. Depends on timeFormat, which is set only
        // between attach and detach.
        private TimeParts splitTime(TimePoint timePoint) {
            String time = RunStatsGrid.this.timeFormat.format(timePoint);
            String[] parts = time.split("\\s+");
            String suffix;
            if (parts.length > 1) {
                time = parts[0];
                suffix = parts[1];
            } else {
                suffix = "";
            }
            return new TimeParts(time, suffix);
        }

        // Formats the magnitude of a distance and adds the sign here. With allowNegative false, a
        // negative value is clamped to zero first. If AppUtils.isNumeric rejects the formatted
        // text, the value counts as zero, so no sign is added. Example: -0.25 with allowNegative
        // true formats 0.25 and prefixes "-". 0.25 with showPlus true gets "+". Zero never gets a
        // sign.
        private String formatDistanceValue(double distance, DistanceUnit2 unit, boolean allowNegative, boolean showPlus) {
            if (!allowNegative && distance < 0.0) {
                distance = 0.0;
            }
            String text = AppUtils.formatDistance(unit, distance < 0.0 ? -distance : distance, false, false, false);
            if (!AppUtils.isNumeric(text)) {
                distance = 0.0;
            }
            if (distance > 0.0 && showPlus) {
                text = "+".concat(text);
            } else if (distance < 0.0) {
                text = "-".concat(text);
            }
            return text;
        }

        // Unlike formatDistanceValue, an allowed negative distance goes to formatMinorDistance as
        // it is, so that formatter supplies any sign.
        private String formatMinorDistanceValue(double distance, DistanceUnit2 unit, boolean allowNegative) {
            return AppUtils.formatMinorDistance(unit, !allowNegative && distance < 0.0 ? 0.0 : distance, false, false);
        }

        private String formatSpeedValue(double speed, DistanceUnit2 unit) {
            return AppUtils.formatSpeed(unit, speed, false);
        }

        private String formatClimbSpeedValue(double climbSpeed, DistanceUnit2 unit) {
            return AppUtils.formatClimbSpeed(unit, climbSpeed, false);
        }

        // Handles seconds the way formatDistanceValue handles distances: optional clamping to
        // zero, formatting of the magnitude, and a sign added here. A non-numeric result
        // suppresses the sign. Example: -75 with allowNegative and showPlus formats 75 seconds and
        // prefixes "-", while 75 gets "+".
        private String formatDurationValue(double seconds, boolean allowNegative, boolean showPlus) {
            if (!allowNegative && seconds < 0.0) {
                seconds = 0.0;
            }
            // Durations of 100 hours or more are not shown
            if (seconds > 359999.0 || seconds < -359999.0) {
                // 359999 seconds is 99:59:59, so 360000 or -360000 seconds are formatted as zero.
                seconds = 0.0;
            }
            String text = TimeFormat.formatDuration(seconds < 0.0 ? -seconds : seconds, false);
            if (!AppUtils.isNumeric(text)) {
                seconds = 0.0;
            }
            if (seconds > 0.0 && showPlus) {
                text = "+".concat(text);
            } else if (seconds < 0.0) {
                text = "-".concat(text);
            }
            return text;
        }

        // Maps a metric to its localized row label. The current, previous, trailing split and
        // interval variants of one measure share a label, so only the unit text or pane label
        // tells them apart. Any metric not listed here, including None and Route, gives null.
        private String labelFor(MetricType4 metric) {
            String label;
            switch (metric) {
                case CurrentIntervalName:
                case PreviousIntervalName:
                    label = AppUtils.localize("intervalRunViewLabel");
                    break;
                case CurrentIntervalNumber:
                case PreviousIntervalNumber:
                    label = AppUtils.localize("intervalNumberRunViewLabel");
                    break;
                case CurrentIntervalRepetition:
                    label = AppUtils.localize("intervalRepetitionRunViewLabel");
                    break;
                case Bike:
                    label = AppUtils.localize("bikeRunViewLabel");
                    break;
                case Shoes:
                    label = AppUtils.localize("shoesRunViewLabel");
                    break;
                case RunTime:
                case CurrentSplitRunTime:
                case PreviousSplitRunTime:
                case TrailingSplitRunTime:
                case CurrentIntervalRunTime:
                case PreviousIntervalRunTime:
                    // Run time labels depend on the active activity. The type string is built from
                    // the "%sTimeUpper" pattern, so a change of activity changes this label at the
                    // next update.
                    label = RunModel.getActiveActivity().getTypeString("%sTimeUpper");
                    break;
                case StoppedTime:
                case CurrentSplitStoppedTime:
                case PreviousSplitStoppedTime:
                case TrailingSplitStoppedTime:
                case CurrentIntervalStoppedTime:
                case PreviousIntervalStoppedTime:
                    label = AppUtils.localize("stoppedTimeRunViewLabel");
                    break;
                case Distance:
                case CurrentSplitDistance:
                case PreviousSplitDistance:
                case TrailingSplitDistance:
                case CurrentIntervalDistance:
                case PreviousIntervalDistance:
                    label = AppUtils.localize("distanceRunViewLabel");
                    break;
                case RemainingDistance:
                case RemainingTime:
                case CurrentSplitRemainingDistance:
                case CurrentSplitRemainingTime:
                case CurrentIntervalRemainingDistance:
                case CurrentIntervalRemainingTime:
                    label = AppUtils.localize("remainingRunViewLabel");
                    break;
                case Elevation:
                    label = AppUtils.localize("elevationRunViewLabel");
                    break;
                case Calories:
                case CurrentSplitCalories:
                case PreviousSplitCalories:
                case TrailingSplitCalories:
                case CurrentIntervalCalories:
                case PreviousIntervalCalories:
                    // Picks calorie or energy wording from the global useCalories flag. This
                    // matches the kilojoule conversion done in onCalories.
                    label = AppUtils.useCalories
                        ? AppUtils.localize("caloriesRunViewLabel")
                        : AppUtils.localize("energyBurnRunViewLabel");
                    break;
                case Ascent:
                case CurrentSplitAscent:
                case PreviousSplitAscent:
                case TrailingSplitAscent:
                case CurrentIntervalAscent:
                case PreviousIntervalAscent:
                    label = AppUtils.localize("ascentRunViewLabel");
                    break;
                case FromCompetitorsTime:
                case FromCompetitorsDistance:
                    label = AppUtils.localize("fromCompetitorsRunViewLabel");
                    break;
                case Descent:
                case CurrentSplitDescent:
                case PreviousSplitDescent:
                case TrailingSplitDescent:
                case CurrentIntervalDescent:
                case PreviousIntervalDescent:
                    label = AppUtils.localize("descentRunViewLabel");
                    break;
                case Grade:
                    label = AppUtils.localize("gradeRunViewLabel");
                    break;
                case Speed:
                    label = AppUtils.localize("speedRunViewLabel");
                    break;
                case Pace:
                    label = AppUtils.localize("paceRunViewLabel");
                    break;
                case AverageSpeed:
                case CurrentSplitAverageSpeed:
                case PreviousSplitAverageSpeed:
                case TrailingSplitAverageSpeed:
                case CurrentIntervalAverageSpeed:
                case PreviousIntervalAverageSpeed:
                    label = AppUtils.localize("averageSpeedRunViewLabel");
                    break;
                case AveragePace:
                case CurrentSplitAveragePace:
                case PreviousSplitAveragePace:
                case TrailingSplitAveragePace:
                case CurrentIntervalAveragePace:
                case PreviousIntervalAveragePace:
                    label = AppUtils.localize("averagePaceRunViewLabel");
                    break;
                case FastestSpeed:
                case CurrentSplitFastestSpeed:
                case PreviousSplitFastestSpeed:
                case TrailingSplitFastestSpeed:
                case CurrentIntervalFastestSpeed:
                case PreviousIntervalFastestSpeed:
                    label = AppUtils.localize("fastestSpeedRunViewLabel");
                    break;
                case FastestPace:
                case CurrentSplitFastestPace:
                case PreviousSplitFastestPace:
                case TrailingSplitFastestPace:
                case CurrentIntervalFastestPace:
                case PreviousIntervalFastestPace:
                    label = AppUtils.localize("fastestPaceRunViewLabel");
                    break;
                case Direction:
                    label = AppUtils.localize("directionRunViewLabel");
                    break;
                case TotalTime:
                    label = AppUtils.localize("totalTimeRunViewLabel");
                    break;
                case ArrivalTime:
                    label = AppUtils.localize("arrivalTimeRunViewLabel");
                    break;
                case HeartRate:
                    label = AppUtils.localize("heartRateRunViewLabel");
                    break;
                case AverageHeartRate:
                case CurrentSplitAverageHeartRate:
                case PreviousSplitAverageHeartRate:
                case TrailingSplitAverageHeartRate:
                case CurrentIntervalAverageHeartRate:
                case PreviousIntervalAverageHeartRate:
                    label = AppUtils.localize("avgHeartRateRunViewLabel");
                    break;
                case MaximumHeartRate:
                case CurrentSplitMaximumHeartRate:
                case PreviousSplitMaximumHeartRate:
                case TrailingSplitMaximumHeartRate:
                case CurrentIntervalMaximumHeartRate:
                case PreviousIntervalMaximumHeartRate:
                    label = AppUtils.localize("maxHeartRateRunViewLabel");
                    break;
                case CycleCadence:
                    label = AppUtils.localize("cycleCadenceRunViewLabel");
                    break;
                case AverageCycleCadence:
                case CurrentSplitAverageCycleCadence:
                case PreviousSplitAverageCycleCadence:
                case TrailingSplitAverageCycleCadence:
                case CurrentIntervalAverageCycleCadence:
                case PreviousIntervalAverageCycleCadence:
                    label = AppUtils.localize("avgCycleCadenceRunViewLabel");
                    break;
                case MaximumCycleCadence:
                case CurrentSplitMaximumCycleCadence:
                case PreviousSplitMaximumCycleCadence:
                case TrailingSplitMaximumCycleCadence:
                case CurrentIntervalMaximumCycleCadence:
                case PreviousIntervalMaximumCycleCadence:
                    label = AppUtils.localize("maxCycleCadenceRunViewLabel");
                    break;
                case StepCadence:
                    label = AppUtils.localize("stepCadenceRunViewLabel");
                    break;
                case AverageStepCadence:
                case CurrentSplitAverageStepCadence:
                case PreviousSplitAverageStepCadence:
                case TrailingSplitAverageStepCadence:
                case CurrentIntervalAverageStepCadence:
                case PreviousIntervalAverageStepCadence:
                    label = AppUtils.localize("avgStepCadenceRunViewLabel");
                    break;
                case MaximumStepCadence:
                case CurrentSplitMaximumStepCadence:
                case PreviousSplitMaximumStepCadence:
                case TrailingSplitMaximumStepCadence:
                case CurrentIntervalMaximumStepCadence:
                case PreviousIntervalMaximumStepCadence:
                    label = AppUtils.localize("maxStepCadenceRunViewLabel");
                    break;
                case Steps:
                case CurrentSplitSteps:
                case PreviousSplitSteps:
                case TrailingSplitSteps:
                case CurrentIntervalSteps:
                case PreviousIntervalSteps:
                    label = AppUtils.localize("stepsRunViewLabel");
                    break;
                case Power:
                    label = AppUtils.localize("powerRunViewLabel");
                    break;
                case PowerBalance:
                    label = AppUtils.localize("powerBalanceRunViewLabel");
                    break;
                case AveragePowerBalance:
                case CurrentSplitAveragePowerBalance:
                case PreviousSplitAveragePowerBalance:
                case TrailingSplitAveragePowerBalance:
                case CurrentIntervalAveragePowerBalance:
                case PreviousIntervalAveragePowerBalance:
                    label = AppUtils.localize("avgPowerBalanceRunViewLabel");
                    break;
                case PowerOutput:
                case CurrentSplitPowerOutput:
                case PreviousSplitPowerOutput:
                case TrailingSplitPowerOutput:
                case CurrentIntervalPowerOutput:
                case PreviousIntervalPowerOutput:
                    label = AppUtils.localize("powerOutputRunViewLabel");
                    break;
                case AveragePower:
                case CurrentSplitAveragePower:
                case PreviousSplitAveragePower:
                case TrailingSplitAveragePower:
                case CurrentIntervalAveragePower:
                case PreviousIntervalAveragePower:
                    label = AppUtils.localize("avgPowerRunViewLabel");
                    break;
                case MaximumPower:
                case CurrentSplitMaximumPower:
                case PreviousSplitMaximumPower:
                case TrailingSplitMaximumPower:
                case CurrentIntervalMaximumPower:
                case PreviousIntervalMaximumPower:
                    label = AppUtils.localize("maxPowerRunViewLabel");
                    break;
                case AdjustedPower:
                case CurrentSplitAdjustedPower:
                case PreviousSplitAdjustedPower:
                case TrailingSplitAdjustedPower:
                case CurrentIntervalAdjustedPower:
                case PreviousIntervalAdjustedPower:
                    label = AppUtils.localize("adjustedPowerRunViewLabel");
                    break;
                case PowerVariability:
                case CurrentSplitPowerVariability:
                case PreviousSplitPowerVariability:
                case TrailingSplitPowerVariability:
                case CurrentIntervalPowerVariability:
                case PreviousIntervalPowerVariability:
                    label = AppUtils.localize("powerVariabilityRunViewLabel");
                    break;
                case PowerIntensity:
                case CurrentSplitPowerIntensity:
                case PreviousSplitPowerIntensity:
                case TrailingSplitPowerIntensity:
                case CurrentIntervalPowerIntensity:
                case PreviousIntervalPowerIntensity:
                    label = AppUtils.localize("powerIntensityRunViewLabel");
                    break;
                case PowerScore:
                case CurrentSplitPowerScore:
                case PreviousSplitPowerScore:
                case TrailingSplitPowerScore:
                case CurrentIntervalPowerScore:
                case PreviousIntervalPowerScore:
                    label = AppUtils.localize("powerScoreRunViewLabel");
                    break;
                case PeakPower20Sec:
                case PeakPower1Min:
                case PeakPower5Min:
                case PeakPower10Min:
                case PeakPower20Min:
                case PeakPower1Hr:
                    label = AppUtils.localize("peakPowerRunViewLabel");
                    break;
                case AveragePower3Sec:
                case AveragePower20Sec:
                case AveragePower1Min:
                case AveragePower5Min:
                case AveragePower10Min:
                case AveragePower20Min:
                case AveragePower1Hr:
                    label = AppUtils.localize("avgPowerRunViewLabel");
                    break;
                case FromBestTime:
                case FromBestDistance:
                    label = AppUtils.localize("fromBestRunViewLabel");
                    break;
                case FromMedianTime:
                case FromMedianDistance:
                    label = AppUtils.localize("fromMedianRunViewLabel");
                    break;
                case FromWorstTime:
                case FromWorstDistance:
                    label = AppUtils.localize("fromWorstRunViewLabel");
                    break;
                case ClockTime:
                    label = AppUtils.localize("clockRunViewLabel");
                    break;
                case ClimbSpeed:
                    label = AppUtils.localize("climbSpeedRunViewLabel");
                    break;
                case ClimbSpeedQuantum:
                    label = AppUtils.localize("climbSpeedQuantumRunViewLabel");
                    break;
                case BadGPSTime:
                    label = AppUtils.localize("badGPSTimeRunViewLabel");
                    break;
                case BatteryUsage:
                    label = AppUtils.localize("batteryUsageRunViewLabel");
                    break;
                case BatteryLevel:
                    label = AppUtils.localize("batteryLevelRunViewLabel");
                    break;
                case WheelRPM:
                    label = AppUtils.localize("wheelRPMRunViewLabel");
                    break;
                case WheelRevs:
                    label = AppUtils.localize("wheelRevsRunViewLabel");
                    break;
                case CrankRevs:
                    label = AppUtils.localize("crankRevsRunViewLabel");
                    break;
                case OdometerAll:
                case ActivityTypeOdometerAll:
                case ActivityOdometerAll:
                case RouteOdometerAll:
                    label = AppUtils.localize("odometerAllRunViewLabel");
                    break;
                case OdometerThisYear:
                case ActivityTypeOdometerThisYear:
                case ActivityOdometerThisYear:
                case RouteOdometerThisYear:
                    label = AppUtils.localize("odometerThisYearRunViewLabel");
                    break;
                case OdometerLastYear:
                case ActivityTypeOdometerLastYear:
                case ActivityOdometerLastYear:
                case RouteOdometerLastYear:
                    label = AppUtils.localize("odometerLastYearRunViewLabel");
                    break;
                case OdometerThisMonth:
                case ActivityTypeOdometerThisMonth:
                case ActivityOdometerThisMonth:
                case RouteOdometerThisMonth:
                    label = AppUtils.localize("odometerThisMonthRunViewLabel");
                    break;
                case OdometerLastMonth:
                case ActivityTypeOdometerLastMonth:
                case ActivityOdometerLastMonth:
                case RouteOdometerLastMonth:
                    label = AppUtils.localize("odometerLastMonthRunViewLabel");
                    break;
                case OdometerThisWeek:
                case ActivityTypeOdometerThisWeek:
                case ActivityOdometerThisWeek:
                case RouteOdometerThisWeek:
                    label = AppUtils.localize("odometerThisWeekRunViewLabel");
                    break;
                case OdometerLastWeek:
                case ActivityTypeOdometerLastWeek:
                case ActivityOdometerLastWeek:
                case RouteOdometerLastWeek:
                    label = AppUtils.localize("odometerLastWeekRunViewLabel");
                    break;
                case OdometerToday:
                case ActivityTypeOdometerToday:
                case ActivityOdometerToday:
                case RouteOdometerToday:
                    label = AppUtils.localize("odometerTodayRunViewLabel");
                    break;
                case OdometerYesterday:
                case ActivityTypeOdometerYesterday:
                case ActivityOdometerYesterday:
                case RouteOdometerYesterday:
                    label = AppUtils.localize("odometerYesterdayRunViewLabel");
                    break;
                case Temperature:
                    label = AppUtils.localize("temperatureRunViewLabel");
                    break;
                case Humidity:
                    label = AppUtils.localize("humidityRunViewLabel");
                    break;
                default:
                    label = null;
                    break;
            }
            return label;
        }

        // Shows "---" as a placeholder value. As in most callbacks below, a metric with a pane
        // type puts its pane label in the unit slot in place of the measurement unit. With
        // PaneType.None the unit falls back to a plain unit, which is empty here.
        @Override
        void onLapEnd(MetricType4 metric) {
            String label = labelFor(metric);
            PaneType paneType = AppUtils.getPaneType(metric);
            String unit = paneType == PaneType.None ? "" : AppUtils.getPaneTypeLabel(paneType);
            RunStatsGrid.this.updateRow(label, "---", unit, metric);
        }

        // Placeholder for a distance comparison that has no data yet. The comparison mode picks
        // the label, and the passed metric decides which rows receive it.
        @Override
        void onEmptyDistanceFromMark(ComparisonMode mode, DistanceUnit2 unit, MetricType4 metric) {
            // Any mode other than Best, Median or Worst leaves MetricType4.None, which gives a null
            // label.
            MetricType4 labelMetric = MetricType4.None;
            if (mode == ComparisonMode.Best) {
                labelMetric = MetricType4.FromBestDistance;
            } else if (mode == ComparisonMode.Median) {
                labelMetric = MetricType4.FromMedianDistance;
            } else if (mode == ComparisonMode.Worst) {
                labelMetric = MetricType4.FromWorstDistance;
            }
            String label = labelFor(labelMetric);
            String unitLabel = AppUtils.distanceUnitLabel(unit);
            RunStatsGrid.this.updateRow(label, "--.--", unitLabel, metric);
        }

        // Unlike onEmptyDistanceFromMark, any mode other than Median or Worst gets the from-best
        // label, so this label is never taken from MetricType4.None.
        @Override
        void onEmptyTimeFromMark(ComparisonMode mode, MetricType4 metric) {
            String label = labelFor(mode == ComparisonMode.Median ? MetricType4.FromMedianTime
                    : mode == ComparisonMode.Worst ? MetricType4.FromWorstTime : MetricType4.FromBestTime);
            RunStatsGrid.this.updateRow(label, "--:--", "", metric);
        }

        // Shows the placeholder "--.--" in competitor distance rows. The unit slot stays empty
        // instead of naming a competitor.
        @Override
        void onEmptyCompetitorDistance(DistanceUnit2 unit) {
            MetricType4 metric = MetricType4.FromCompetitorsDistance;
            String label = labelFor(metric);
            RunStatsGrid.this.updateRow(label, "--.--", "", metric);
        }

        // Time placeholder for rows that hold FromCompetitorsTime. It has no competitor name in
        // the unit slot.
        @Override
        void onEmptyCompetitorTime() {
            MetricType4 metric = MetricType4.FromCompetitorsTime;
            String label = labelFor(metric);
            RunStatsGrid.this.updateRow(label, "--:--", "", metric);
        }

        // Grade placeholder: "-" with a fixed percent sign and no pane label lookup.
        @Override
        void onEmptyGrade() {
            MetricType4 metric = MetricType4.Grade;
            String label = labelFor(metric);
            RunStatsGrid.this.updateRow(label, "-", "%", metric);
        }

        // labelMetric picks the label and metric picks the rows, so one label can head rows of
        // different metrics. The value is a zero duration formatted as a pace. The unit is the
        // pace unit unless the metric has a pane type.
        @Override
        void onRangeStart(DistanceUnit2 unit, MetricType4 labelMetric, MetricType4 metric) {
            String label = labelFor(labelMetric);
            String value = formatDurationValue(0.0, false, false);
            PaneType paneType = AppUtils.getPaneType(metric);
            String unitLabel = paneType == PaneType.None ? AppUtils.paceUnitLabel(unit) : AppUtils.getPaneTypeLabel(paneType);
            RunStatsGrid.this.updateRow(label, value, unitLabel, metric);
        }

        // Same shape as onRangeStart, but the value is a zero speed shown with the speed unit.
        @Override
        void onRangeEnd(DistanceUnit2 unit, MetricType4 labelMetric, MetricType4 metric) {
            String label = labelFor(labelMetric);
            String value = formatSpeedValue(0.0, unit);
            PaneType paneType = AppUtils.getPaneType(metric);
            String unitLabel = paneType == PaneType.None ? AppUtils.speedUnitLabel(unit) : AppUtils.getPaneTypeLabel(paneType);
            RunStatsGrid.this.updateRow(label, value, unitLabel, metric);
        }

        // Shows the distance covered over the metric's odometer range. The stored distance is
        // converted to the display unit and floored before formatting, so 12.9 becomes 12. The
        // activity, activity type and route odometers below use the same steps. They differ only
        // in the distance query and the text in the unit slot.
        @Override
        void onOdometer(DistanceUnit2 unit, MetricType4 metric) {
            String label = labelFor(metric);
            RunModel.OdometerRange range = RunModel.odometerRangeFor(metric);
            String value = AppUtils.formatWholeNumber(Math.floor(AppUtils.convertDistance(unit,
                    RunModel.odometerDistance(range.getStart(), range.getEnd()))));
            String unitLabel = AppUtils.distanceUnitLabel(unit);
            RunStatsGrid.this.updateRow(label, value, unitLabel, metric);
        }

        // The unit slot shows the activity's name instead of a distance unit.
        @Override
        void onActivityOdometer(int activityId, DistanceUnit2 unit, MetricType4 metric) {
            String label = labelFor(metric);
            RunModel.OdometerRange range = RunModel.odometerRangeFor(metric);
            String value = AppUtils.formatWholeNumber(Math.floor(AppUtils.convertDistance(unit,
                    RunModel.activityOdometerDistance(activityId, range.getStart(), range.getEnd()))));
            Activity2 entry = Activity2.getById(activityId);
            // Names come from the current activity list; an activity no longer in it gives no
            // unit.
            String name = entry != null ? entry.getNameOrDefault() : null;
            RunStatsGrid.this.updateRow(label, value, name, metric);
        }

        // The unit slot shows the activity type's localized name, looked up through
        // ActivityTypeInfo.find with a format key.
        @Override
        void onActivityTypeOdometer(ActivityType activityType, DistanceUnit2 unit, MetricType4 metric) {
            String label = labelFor(metric);
            RunModel.OdometerRange range = RunModel.odometerRangeFor(metric);
            String value = AppUtils.formatWholeNumber(Math.floor(AppUtils.convertDistance(unit,
                    RunModel.activityTypeOdometerDistance(activityType, range.getStart(), range.getEnd()))));
            String name = ActivityTypeInfo.find(activityType).localizeFormat("ActivityTypeNameFor%s");
            RunStatsGrid.this.updateRow(label, value, name, metric);
        }

        // The unit slot shows the route's name from Route.getRouteName.
        @Override
        void onRouteOdometer(int routeId, DistanceUnit2 unit, MetricType4 metric) {
            String label = labelFor(metric);
            RunModel.OdometerRange range = RunModel.odometerRangeFor(metric);
            String value = AppUtils.formatWholeNumber(Math.floor(AppUtils.convertDistance(unit,
                    RunModel.routeOdometerDistance(routeId, range.getStart(), range.getEnd()))));
            String name = Route.getRouteName(routeId);
            RunStatsGrid.this.updateRow(label, value, name, metric);
        }

        // Converts a speed to a pace for display. A negative speed is first clamped to zero.
        // speedToPace then turns it into seconds, which formatDurationValue prints clamped to zero
        // and limited to under 100 hours.
        @Override
        void onValueSpan(double speed, DistanceUnit2 unit, MetricType4 labelMetric, MetricType4 metric) {
            double adjusted = speed < 0.0 ? 0.0 : speed;
            String label = labelFor(labelMetric);
            String value = formatDurationValue(AppUtils.speedToPace(unit, adjusted), false, false);
            PaneType paneType = AppUtils.getPaneType(metric);
            String unitLabel = paneType == PaneType.None ? AppUtils.paceUnitLabel(unit) : AppUtils.getPaneTypeLabel(paneType);
            RunStatsGrid.this.updateRow(label, value, unitLabel, metric);
        }

        // Peak power. An invalid reading shows as 0, and the unit slot names the window length,
        // from the 20-second label to the one-hour label. A metric outside the six peak windows
        // gets an empty unit.
        @Override
        void onPeakPower(int power, MetricType4 metric) {
            String label = labelFor(metric);
            String value = AppUtils.formatWholeNumber(AppUtils.isValidPower(power) ? power : 0.0);
            String unit;
            switch (metric) {
                case PeakPower20Sec:
                    unit = AppUtils.localize("20SecRunViewLabel");
                    break;
                case PeakPower1Min:
                    unit = AppUtils.localize("1MinRunViewLabel");
                    break;
                case PeakPower5Min:
                    unit = AppUtils.localize("5MinRunViewLabel");
                    break;
                case PeakPower10Min:
                    unit = AppUtils.localize("10MinRunViewLabel");
                    break;
                case PeakPower20Min:
                    unit = AppUtils.localize("20MinRunViewLabel");
                    break;
                case PeakPower1Hr:
                    unit = AppUtils.localize("1HrRunViewLabel");
                    break;
                default:
                    unit = "";
                    break;
            }
            RunStatsGrid.this.updateRow(label, value, unit, metric);
        }

        // An invalid power reading shows as 0. The singular unit key is used only when the raw
        // power is exactly 1. Any other value, including an invalid one, takes the plural key.
        @Override
        void onPower(int power, MetricType4 metric) {
            String label = labelFor(metric);
            String value = AppUtils.formatWholeNumber(AppUtils.isValidPower(power) ? power : 0.0);
            PaneType paneType = AppUtils.getPaneType(metric);
            String unit = paneType == PaneType.None ? AppUtils.localize(power == 1 ? "powerMeasureSng" : "powerMeasurePlu") : AppUtils.getPaneTypeLabel(paneType);
            RunStatsGrid.this.updateRow(label, value, unit, metric);
        }

        // An invalid balance shows "--". A valid one is formatted by formatPowerBalance with a
        // percent unit unless a pane label applies.
        @Override
        void onPowerBalance(int balance, MetricType4 metric) {
            String label = labelFor(metric);
            String value = AppUtils.isValidPowerBalance(balance) ? AppUtils.formatPowerBalance(balance, false) : "--";
            PaneType paneType = AppUtils.getPaneType(metric);
            String unit = paneType == PaneType.None ? "%" : AppUtils.getPaneTypeLabel(paneType);
            RunStatsGrid.this.updateRow(label, value, unit, metric);
        }

        // The variability ratio uses formatPowerIntensity, the same formatter as onIntensity.
        @Override
        void onPowerVariability(double ratio, MetricType4 metric) {
            String label = labelFor(metric);
            String value = AppUtils.formatPowerIntensity(ratio);
            PaneType paneType = AppUtils.getPaneType(metric);
            String unit = paneType == PaneType.None ? "" : AppUtils.getPaneTypeLabel(paneType);
            RunStatsGrid.this.updateRow(label, value, unit, metric);
        }

        // Energy output is formatted by formatEnergy and shown with the kilojoule abbreviation
        // unless a pane label applies.
        @Override
        void onPowerOutput(double output, MetricType4 metric) {
            String label = labelFor(metric);
            String value = AppUtils.formatEnergy(output, false);
            PaneType paneType = AppUtils.getPaneType(metric);
            String unit = paneType == PaneType.None ? AppUtils.localize("SettingsKilojoulesAbbrev") : AppUtils.getPaneTypeLabel(paneType);
            RunStatsGrid.this.updateRow(label, value, unit, metric);
        }

        // formatPowerScore formats the score. The unit slot is empty unless the metric has a pane
        // label.
        @Override
        void onPowerScore(int score, MetricType4 metric) {
            String label = labelFor(metric);
            String value = AppUtils.formatPowerScore(score);
            PaneType paneType = AppUtils.getPaneType(metric);
            String unit = paneType == PaneType.None ? "" : AppUtils.getPaneTypeLabel(paneType);
            RunStatsGrid.this.updateRow(label, value, unit, metric);
        }

        // The intensity factor shares formatPowerIntensity with power variability. A pane label,
        // when there is one, fills the unit slot.
        @Override
        void onIntensity(double factor, MetricType4 metric) {
            String label = labelFor(metric);
            String value = AppUtils.formatPowerIntensity(factor);
            PaneType paneType = AppUtils.getPaneType(metric);
            String unit = paneType == PaneType.None ? "" : AppUtils.getPaneTypeLabel(paneType);
            RunStatsGrid.this.updateRow(label, value, unit, metric);
        }

        // A distance that cannot go negative: formatDistanceValue clamps values below zero to zero
        // and adds no plus sign.
        @Override
        void onScale(double distance, DistanceUnit2 unit, MetricType4 metric) {
            String label = labelFor(metric);
            String value = formatDistanceValue(distance, unit, false, false);
            PaneType paneType = AppUtils.getPaneType(metric);
            String unitLabel = paneType == PaneType.None ? AppUtils.distanceUnitLabel(unit) : AppUtils.getPaneTypeLabel(paneType);
            RunStatsGrid.this.updateRow(label, value, unitLabel, metric);
        }

        // formatDurationValue clamps the time at zero and sets it to zero at 100 hours or more.
        @Override
        void onRunTimeValue(double seconds, MetricType4 metric) {
            String label = labelFor(metric);
            String value = formatDurationValue(seconds, false, false);
            PaneType paneType = AppUtils.getPaneType(metric);
            String unit = paneType == PaneType.None ? "" : AppUtils.getPaneTypeLabel(paneType);
            RunStatsGrid.this.updateRow(label, value, unit, metric);
        }

        // labelFor has no Route case, so the label is localized here directly: "Path" when isPath
        // is set, else "StatsItemRoute". The route name is shown as given.
        @Override
        void onRoute(String routeName, boolean isPath) {
            MetricType4 metric = MetricType4.Route;
            String label = AppUtils.localize(isPath ? "Path" : "StatsItemRoute");
            RunStatsGrid.this.updateRow(label, routeName, "", metric);
        }

        // Writes the run time into RunTime rows and may put the stopped time in their unit slot.
        @Override
        void onRunTime(double runTime, double stoppedTime) {
            MetricType4 metric = MetricType4.RunTime;
            String label = labelFor(metric);
            String value = formatDurationValue(runTime, false, false);
            // Stopped time is shown below the run time unless it has its own row
            String unit = !RunStatsGrid.this.containsMetric(MetricType4.StoppedTime) && stoppedTime >= 0.0
                    ? formatDurationValue(stoppedTime, false, false) : "";
            // A negative stoppedTime also leaves the unit slot empty. containsMetric scans the
            // rows on every call, so once any row is assigned StoppedTime, the stopped time leaves
            // this slot at the next update.
            RunStatsGrid.this.updateRow(label, value, unit, metric);
        }

        // Remaining time is clamped at zero here, unlike remaining distance, which keeps its sign.
        @Override
        void onRemainingTime(double seconds, MetricType4 metric) {
            String label = labelFor(metric);
            String value = formatDurationValue(seconds, false, false);
            PaneType paneType = AppUtils.getPaneType(metric);
            String unit = paneType == PaneType.None ? "" : AppUtils.getPaneTypeLabel(paneType);
            RunStatsGrid.this.updateRow(label, value, unit, metric);
        }

        // Speed counterpart of onValueSpan. A negative speed is clamped to zero and shown with the
        // speed unit unless a pane label applies.
        @Override
        void onRangeUpdate2(double speed, DistanceUnit2 unit, MetricType4 labelMetric, MetricType4 metric) {
            double adjusted = speed < 0.0 ? 0.0 : speed;
            String label = labelFor(labelMetric);
            String value = formatSpeedValue(adjusted, unit);
            PaneType paneType = AppUtils.getPaneType(metric);
            String unitLabel = paneType == PaneType.None ? AppUtils.speedUnitLabel(unit) : AppUtils.getPaneTypeLabel(paneType);
            RunStatsGrid.this.updateRow(label, value, unitLabel, metric);
        }

        // Average power over a window. An invalid power shows as 0, and the unit names the window
        // length, from three seconds to one hour. Any other metric gets an empty unit.
        @Override
        void onIndexStart(int power, MetricType4 metric) {
            String label = labelFor(metric);
            String value = AppUtils.formatWholeNumber(AppUtils.isValidPower(power) ? power : 0.0);
            String unit;
            switch (metric) {
                case AveragePower3Sec:
                    unit = AppUtils.localize("3SecRunViewLabel");
                    break;
                case AveragePower20Sec:
                    unit = AppUtils.localize("20SecRunViewLabel");
                    break;
                case AveragePower1Min:
                    unit = AppUtils.localize("1MinRunViewLabel");
                    break;
                case AveragePower5Min:
                    unit = AppUtils.localize("5MinRunViewLabel");
                    break;
                case AveragePower10Min:
                    unit = AppUtils.localize("10MinRunViewLabel");
                    break;
                case AveragePower20Min:
                    unit = AppUtils.localize("20MinRunViewLabel");
                    break;
                case AveragePower1Hr:
                    unit = AppUtils.localize("1HrRunViewLabel");
                    break;
                default:
                    unit = "";
                    break;
            }
            RunStatsGrid.this.updateRow(label, value, unit, metric);
        }

        // An invalid step cadence shows 0. The singular unit key is chosen only when the cadence
        // equals 1.
        @Override
        void onStepCadence(int cadence, MetricType4 metric) {
            String label = labelFor(metric);
            String value = AppUtils.formatWholeNumber(AppUtils.isValidStepCadence(cadence) ? cadence : 0.0);
            PaneType paneType = AppUtils.getPaneType(metric);
            String unit = paneType == PaneType.None ? AppUtils.localize(cadence == 1 ? "stepCadenceMeasureSng" : "stepCadenceMeasurePlu")
                    : AppUtils.getPaneTypeLabel(paneType);
            RunStatsGrid.this.updateRow(label, value, unit, metric);
        }

        // Time spent with a bad GPS fix, shown as a non-negative duration with no unit.
        @Override
        void onBadGpsTime(double seconds) {
            MetricType4 metric = MetricType4.BadGPSTime;
            String label = labelFor(metric);
            String value = formatDurationValue(seconds, false, false);
            RunStatsGrid.this.updateRow(label, value, "", metric);
        }

        // An invalid step count shows "---" rather than 0. A pane label, when there is one, fills
        // the unit slot.
        @Override
        void onStepCount(int steps, MetricType4 metric) {
            String label = labelFor(metric);
            String value = AppUtils.isValidStepCount(steps) ? AppUtils.formatWholeNumber(steps) : "---";
            PaneType paneType = AppUtils.getPaneType(metric);
            String unit = paneType == PaneType.None ? "" : AppUtils.getPaneTypeLabel(paneType);
            RunStatsGrid.this.updateRow(label, value, unit, metric);
        }

        // level is scaled by 100 and rounded, so 0.873 becomes 87.3, which rounds to 87, shown
        // with a percent sign.
        @Override
        void onBatteryLevel(double level) {
            MetricType4 metric = MetricType4.BatteryLevel;
            String label = labelFor(metric);
            String value = AppUtils.formatWholeNumber((int) Math.round(level * 100.0));
            RunStatsGrid.this.updateRow(label, value, "%", metric);
        }

        // Stopped time for a row. formatDurationValue clamps it at zero.
        @Override
        void onStoppedTime(double seconds, MetricType4 metric) {
            String label = labelFor(metric);
            String value = formatDurationValue(seconds, false, false);
            PaneType paneType = AppUtils.getPaneType(metric);
            String unit = paneType == PaneType.None ? "" : AppUtils.getPaneTypeLabel(paneType);
            RunStatsGrid.this.updateRow(label, value, unit, metric);
        }

        // Same scaling as onBatteryLevel: 0.125 becomes 12.5, which Math.round makes 13.
        @Override
        void onBatteryUsage(double usage) {
            MetricType4 metric = MetricType4.BatteryUsage;
            String label = labelFor(metric);
            String value = AppUtils.formatWholeNumber((int) Math.round(usage * 100.0));
            RunStatsGrid.this.updateRow(label, value, "%", metric);
        }

        // An invalid reading shows "--". useCelsius picks the Celsius or the Fahrenheit sign as
        // the unit, whatever the pane type.
        @Override
        void onTemperature(double temperature, MetricType4 metric) {
            String label = labelFor(metric);
            String value = AppUtils.isValidTemperature(temperature) ? AppUtils.formatTemperature(temperature, 0, false) : "--";
            String unit = AppUtils.useCelsius ? "\u2103" : "\u2109";
            RunStatsGrid.this.updateRow(label, value, unit, metric);
        }

        // Shows 0 when the active activity can compute calories and "---" when it cannot. In
        // calorie mode the unit slot is empty. Otherwise it shows the kilojoule abbreviation,
        // unless a pane label replaces it.
        @Override
        void onEmptyCalories(MetricType4 metric) {
            String label = labelFor(metric);
            String value = RunModel.getActiveActivity().canComputeCalories() ? AppUtils.formatWholeNumber(0.0) : "---";
            PaneType paneType = AppUtils.getPaneType(metric);
            String unit = paneType == PaneType.None ? (!AppUtils.useCalories ? AppUtils.localize("SettingsKilojoulesAbbrev") : "") : AppUtils.getPaneTypeLabel(paneType);
            RunStatsGrid.this.updateRow(label, value, unit, metric);
        }

        // Total time is clamped at zero and shown with no unit or pane label.
        @Override
        void onTotalTime(double seconds, MetricType4 metric) {
            String label = labelFor(metric);
            String value = formatDurationValue(seconds, false, false);
            RunStatsGrid.this.updateRow(label, value, "", metric);
        }

        @Override
        void onCalories(double calories, MetricType4 metric) {
            String label = labelFor(metric);
            // Kilocalories are shown as kilojoules when calories are not the chosen unit
            String value = AppUtils.formatWholeNumber(!AppUtils.useCalories ? calories * 4.1868 : calories);
            PaneType paneType = AppUtils.getPaneType(metric);
            String unit = paneType == PaneType.None ? (!AppUtils.useCalories ? AppUtils.localize("SettingsKilojoulesAbbrev") : "") : AppUtils.getPaneTypeLabel(paneType);
            RunStatsGrid.this.updateRow(label, value, unit, metric);
        }

        // Wheel RPM uses the cadence validity check, and an invalid value shows 0. The unit is the
        // singular or plural RPM word, with no pane label lookup.
        @Override
        void onWheelRpm(int rpm, MetricType4 metric) {
            String label = labelFor(metric);
            String value = AppUtils.formatWholeNumber(AppUtils.isValidCadence(rpm) ? rpm : 0.0);
            String unit = AppUtils.localize(rpm == 1 ? "wheelRPMMeasureSng" : "wheelRPMMeasurePlu");
            RunStatsGrid.this.updateRow(label, value, unit, metric);
        }

        // The unit label for climb speed depends on the distance unit. Miles and kilometres have
        // their own keys, and any other unit falls back to the nautical-mile key.
        @Override
        void onClimbSpeed(double climbSpeed, DistanceUnit2 unit) {
            MetricType4 metric = MetricType4.ClimbSpeed;
            String label = labelFor(metric);
            String value = formatClimbSpeedValue(climbSpeed, unit);
            String unitLabel = unit == DistanceUnit2.Miles ? AppUtils.localize("minorSpeedMeasureMiles")
                    : unit == DistanceUnit2.Kilometers ? AppUtils.localize("minorSpeedMeasureKilometers")
                    : AppUtils.localize("minorSpeedMeasureNauticalMiles");
            RunStatsGrid.this.updateRow(label, value, unitLabel, metric);
        }

        // An invalid revolution count shows "---". The singular unit is used only for exactly one
        // revolution.
        @Override
        void onWheelRevs(long revs, MetricType4 metric) {
            String label = labelFor(metric);
            String value = AppUtils.isValidValue(revs) ? AppUtils.formatWholeNumber(revs) : "---";
            String unit = AppUtils.localize(revs == 1L ? "wheelRevolutionsMeasureSng" : "wheelRevolutionsMeasurePlu");
            RunStatsGrid.this.updateRow(label, value, unit, metric);
        }

        // Shows the quantum as a plain whole number, with no validity check and no unit.
        @Override
        void onClimbSpeedQuantum(int quantum) {
            MetricType4 metric = MetricType4.ClimbSpeedQuantum;
            String label = labelFor(metric);
            String value = AppUtils.formatWholeNumber(quantum);
            RunStatsGrid.this.updateRow(label, value, "", metric);
        }

        // Returns false while StopwatchView.updating is set or while AppUtils.activeOverlay is
        // non-null, and true otherwise.
        @Override
        boolean isActive() {
            if (StopwatchView.updating) {
                return false;
            }
            return AppUtils.activeOverlay == null;
        }

        // A null time shows "--:--" with no suffix. Otherwise the formatted time is split so that
        // a trailing part such as "PM" goes into the unit slot.
        @Override
        void onClockTime(TimePoint time, MetricType4 metric) {
            String label = labelFor(metric);
            String value;
            String suffix;
            if (time != null) {
                TimeParts parts = splitTime(time);
                value = parts.getTime();
                suffix = parts.getSuffix();
            } else {
                value = "--:--";
                suffix = "";
            }
            RunStatsGrid.this.updateRow(label, value, suffix, metric);
        }

        // True when any row is assigned the metric. It runs the same scan as containsMetric over
        // the grid's rows list.
        @Override
        boolean isReady(MetricType4 metric) {
            for (Iterator<StatRow> iterator = RunStatsGrid.this.rows.iterator(); iterator.hasNext();) {
                StatRow row = iterator.next();
                if (row.metric == metric) {
                    return true;
                }
            }
            return false;
        }

        // An invalid crank revolution count shows "---". The singular unit key applies only when
        // revs is exactly 1.
        @Override
        void onCrankRevs(long revs, MetricType4 metric) {
            String label = labelFor(metric);
            String value = AppUtils.isValidValue(revs) ? AppUtils.formatWholeNumber(revs) : "---";
            String unit = AppUtils.localize(revs == 1L ? "crankRevsMeasureSng" : "crankRevsMeasurePlu");
            RunStatsGrid.this.updateRow(label, value, unit, metric);
        }

        // Cycle cadence. An invalid value shows 0, and the singular unit key applies only to a
        // cadence of exactly 1.
        @Override
        void onCycleCadence(int cadence, MetricType4 metric) {
            String label = labelFor(metric);
            String value = AppUtils.formatWholeNumber(AppUtils.isValidCadence(cadence) ? cadence : 0.0);
            PaneType paneType = AppUtils.getPaneType(metric);
            String unit = paneType == PaneType.None ? AppUtils.localize(cadence == 1 ? "cycleCadenceMeasureSng" : "cycleCadenceMeasurePlu")
                    : AppUtils.getPaneTypeLabel(paneType);
            RunStatsGrid.this.updateRow(label, value, unit, metric);
        }

        // Maps the compass direction to its localized abbreviation. Any value outside the eight
        // listed shows "--". No unit is shown.
        @Override
        void onDirection(RunModel.CompassDirection direction) {
            MetricType4 metric = MetricType4.Direction;
            String value;
            switch (direction) {
                case North:
                    value = AppUtils.localize("DirectionAbbrevNorth");
                    break;
                case Northeast:
                    value = AppUtils.localize("DirectionAbbrevNortheast");
                    break;
                case East:
                    value = AppUtils.localize("DirectionAbbrevEast");
                    break;
                case Southeast:
                    value = AppUtils.localize("DirectionAbbrevSoutheast");
                    break;
                case South:
                    value = AppUtils.localize("DirectionAbbrevSouth");
                    break;
                case Southwest:
                    value = AppUtils.localize("DirectionAbbrevSouthwest");
                    break;
                case West:
                    value = AppUtils.localize("DirectionAbbrevWest");
                    break;
                case Northwest:
                    value = AppUtils.localize("DirectionAbbrevNorthwest");
                    break;
                default:
                    value = "--";
                    break;
            }
            String label = labelFor(metric);
            RunStatsGrid.this.updateRow(label, value, "", metric);
        }

        // Elevation is formatted as a minor distance with negatives clamped to zero, so a negative
        // elevation shows as 0.
        @Override
        void onScaleEnd(double elevation, DistanceUnit2 unit, MetricType4 metric) {
            String label = labelFor(metric);
            String value = formatMinorDistanceValue(elevation, unit, false);
            PaneType paneType = AppUtils.getPaneType(metric);
            String unitLabel = paneType == PaneType.None ? AppUtils.elevationUnitLabel(unit) : AppUtils.getPaneTypeLabel(paneType);
            RunStatsGrid.this.updateRow(label, value, unitLabel, metric);
        }

        // Remaining distance may be negative and passes through with its sign. Without a pane
        // type, the unit is the minor-distance word for miles or kilometres, and any other unit
        // falls back to the nautical-mile word.
        @Override
        void onRemainingDistance(double distance, DistanceUnit2 unit, MetricType4 metric) {
            String label = labelFor(metric);
            String value = formatMinorDistanceValue(distance, unit, true);
            PaneType paneType = AppUtils.getPaneType(metric);
            String unitLabel = paneType == PaneType.None
                    ? unit == DistanceUnit2.Miles ? AppUtils.localize("minorDistanceMeasureMiles")
                    : unit == DistanceUnit2.Kilometers ? AppUtils.localize("minorDistanceMeasureKilometers")
                    : AppUtils.localize("minorDistanceMeasureNauticalMiles") : AppUtils.getPaneTypeLabel(paneType);
            RunStatsGrid.this.updateRow(label, value, unitLabel, metric);
        }

        // Signed distance difference from a mark: formatDistanceValue keeps negatives and adds "+"
        // to positives. Modes other than Best, Median and Worst leave labelMetric as None, so
        // labelFor returns null for the label.
        @Override
        void onDistanceFromMark(double difference, ComparisonMode mode, DistanceUnit2 unit, MetricType4 metric) {
            MetricType4 labelMetric = MetricType4.None;
            if (mode == ComparisonMode.Best) {
                labelMetric = MetricType4.FromBestDistance;
            } else if (mode == ComparisonMode.Median) {
                labelMetric = MetricType4.FromMedianDistance;
            } else if (mode == ComparisonMode.Worst) {
                labelMetric = MetricType4.FromWorstDistance;
            }
            String label = labelFor(labelMetric);
            String value = formatDistanceValue(difference, unit, true, true);
            String unitLabel = AppUtils.distanceUnitLabel(unit);
            RunStatsGrid.this.updateRow(label, value, unitLabel, metric);
        }

        // Signed time difference. As in onEmptyTimeFromMark, any mode other than Median or Worst
        // uses the from-best label. Example: -12 seconds formats 12 seconds with a "-" prefix.
        @Override
        void onTimeFromMark(double difference, ComparisonMode mode, MetricType4 metric) {
            String label = labelFor(mode == ComparisonMode.Median ? MetricType4.FromMedianTime
                    : mode == ComparisonMode.Worst ? MetricType4.FromWorstTime : MetricType4.FromBestTime);
            String value = formatDurationValue(difference, true, true);
            RunStatsGrid.this.updateRow(label, value, "", metric);
        }

        // Signed time gap to a competitor, with the competitor's name in the unit slot. The
        // competitor is found through the stored id for competitorIndex, and if none is found the
        // unit text is null. Otherwise the name is used when non-empty, then the initials, then a
        // numbered label built from the competitor's position.
        @Override
        void onCompetitorTime(int competitorIndex, double difference) {
            MetricType4 metric = MetricType4.FromCompetitorsTime;
            String label = labelFor(metric);
            String value = formatDurationValue(difference, true, true);
            Competitor competitor = Competitor.getById(RunStore.getCompetitorId(competitorIndex));
            String name = competitor != null
                    ? competitor.getName() != null && competitor.getName().length() > 0 ? competitor.getName()
                    : competitor.getInitials() != null && competitor.getInitials().length() > 0 ? competitor.getInitials()
                    : AppUtils.format(AppUtils.localize("AutoMessageLineSepCompetitorNumberFmt"), competitor.getPosition()) : null;
            RunStatsGrid.this.updateRow(label, value, name, metric);
        }

        // Distance version of onCompetitorTime. The value is signed with a plus for positives, and
        // the unit slot uses the same name, initials and position fallback.
        @Override
        void onCompetitorDistance(int competitorIndex, double difference, DistanceUnit2 unit) {
            MetricType4 metric = MetricType4.FromCompetitorsDistance;
            String label = labelFor(metric);
            String value = formatDistanceValue(difference, unit, true, true);
            Competitor competitor = Competitor.getById(RunStore.getCompetitorId(competitorIndex));
            String name = competitor != null
                    ? competitor.getName() != null && competitor.getName().length() > 0 ? competitor.getName()
                    : competitor.getInitials() != null && competitor.getInitials().length() > 0 ? competitor.getInitials()
                    : AppUtils.format(AppUtils.localize("AutoMessageLineSepCompetitorNumberFmt"), competitor.getPosition()) : null;
            RunStatsGrid.this.updateRow(label, value, name, metric);
        }

        // formatGrade does the number formatting, and the unit is a fixed percent sign.
        @Override
        void onGrade(double grade) {
            MetricType4 metric = MetricType4.Grade;
            String label = labelFor(metric);
            String value = AppUtils.formatGrade(grade);
            RunStatsGrid.this.updateRow(label, value, "%", metric);
        }

        // An invalid heart rate shows "---". The singular unit key applies only to exactly 1, and
        // a pane label takes precedence when present.
        @Override
        void onHeartRate(int heartRate, MetricType4 metric) {
            String label = labelFor(metric);
            String value = AppUtils.isValidHeartRate(heartRate) ? AppUtils.formatWholeNumber(heartRate) : "---";
            PaneType paneType = AppUtils.getPaneType(metric);
            String unit = paneType == PaneType.None ? AppUtils.localize(heartRate == 1 ? "heartRateMeasureSng" : "heartRateMeasurePlu") : AppUtils.getPaneTypeLabel(paneType);
            RunStatsGrid.this.updateRow(label, value, unit, metric);
        }

        // Takes a humidity reading. A valid value prints as a whole number with a percent sign,
        // and an invalid one as "--".
        @Override
        void onGroupEnd(int humidity, MetricType4 metric) {
            String label = labelFor(metric);
            String value = AppUtils.isValidHumidity(humidity) ? AppUtils.formatWholeNumber(humidity) : "--";
            RunStatsGrid.this.updateRow(label, value, "%", metric);
        }

        // The given text is the value. When the distance is valid, the formatted distance goes
        // into the unit slot; otherwise the slot is empty.
        @Override
        void onGearInfo(String text, double distance, DistanceUnit2 unit, MetricType4 metric) {
            String label = labelFor(metric);
            String distanceText = AppUtils.isValidDistance(distance) ? AppUtils.formatDistance(unit, distance, false, true, true) : "";
            RunStatsGrid.this.updateRow(label, text, distanceText, metric);
        }

        // Shows arbitrary text as the value. For the interval, bike and shoe metrics, updateRow
        // then picks a font size from the text's length.
        @Override
        void onText(String text, MetricType4 metric) {
            String label = labelFor(metric);
            PaneType paneType = AppUtils.getPaneType(metric);
            String unit = paneType == PaneType.None ? "" : AppUtils.getPaneTypeLabel(paneType);
            RunStatsGrid.this.updateRow(label, text, unit, metric);
        }

        // Climb speed placeholder "-" with an empty unit.
        @Override
        void onEmptyClimbSpeed() {
            MetricType4 metric = MetricType4.ClimbSpeed;
            String label = labelFor(metric);
            RunStatsGrid.this.updateRow(label, "-", "", metric);
        }

        @Override
        void onEmptyClimbSpeedQuantum() {
            MetricType4 metric = MetricType4.ClimbSpeedQuantum;
            String label = labelFor(metric);
            RunStatsGrid.this.updateRow(label, "-", "", metric);
        }

        @Override
        void onTimestamp(TimePoint time, MetricType4 metric) {}

        // Immutable pair returned by splitTime: the clock digits and the trailing suffix, which
        // may be empty.
        class TimeParts {
            private final String time;
            private final String suffix;

            TimeParts(String time, String suffix) {
                this.time = time;
                this.suffix = suffix;
            }

            String getSuffix() {
                return suffix;
            }

            String getTime() {
                return time;
            }
        }
    };

    /**
     * Short-style time formatter (style 3 is DateFormat.SHORT) for the default locale. It is
     * created on attach and cleared on detach, and onClockTime depends on it.
     */
    private DateFormat timeFormat;
    /**
     * The twelve StatRow slots created by setModel. Their index order is the grid's row-major cell
     * order used by onLayout.
     */
    private ArrayList<StatRow> rows;
    /**
     * Weak, so this view does not keep the context alive. Once the reference is cleared, the view
     * factory methods return null and updateSizers does nothing.
     */
    private WeakReference<Context> contextRef;
    /**
     * Two density-independent pixels converted to pixels in setModel. onLayout adds it to the top
     * of each value view.
     */
    private int dpGap;
    /**
     * Set on attach and on size change. It makes the next onLayout rebuild the text stylers and
     * row visibility, after which it is cleared.
     */
    private boolean needsLayout;
    private StatisticsPane model;
    /**
     * Row and column counts used to place cells. They are computed from the model on attach and on
     * size change and cleared on detach, and onLayout does nothing while this is null.
     */
    private StatisticsPane.GridMetrics grid;
    /**
     * True between onAttachedToWindow and onDetachedFromWindow. Lifecycle calls change the
     * listener registration only while this is set.
     */
    private boolean attached;
    /**
     * Set when a lifecycle call registers the listener, and cleared by onResume and by attach.
     * onPause skips registering again while this is set.
     */
    private boolean pending;
    /**
     * The last lifecycle mode requested. It is kept across detach so that onAttachedToWindow can
     * replay the matching call.
     */
    private RepeatMode updateMode;
    /**
     * Text stylers rebuilt from cell sizes during layout. distanceSizer styles labels and units,
     * and updateRow chooses timeSizer, shortSizer or longSizer for values.
     */
    private TextStyler distanceSizer;
    private TextStyler timeSizer;
    private TextStyler shortSizer;
    private TextStyler longSizer;

    /**
     * Only stores the context. setModel must be called before the view is attached, because attach
     * and layout read rows and model.
     */
    RunStatsGrid(Context context) {
        super(context);
        bindContext(context);
    }

    /**
     * Sizes one cell from the stopwatch view's last measured size and the grid shape for the
     * model's text size. Example: width 1080 with 2 columns gives floor(540) - round(27) = 513,
     * and height 1800 with 6 rows gives floor(300) - round(18) = 282. The third value, 0.2, is the
     * share of cell height that each of the label and unit lines gets.
     */
    private CellMetrics computeCellMetrics() {
        double width = StopwatchView.getLastWidth();
        double height = StopwatchView.getLastHeight();
        StatisticsPane.GridMetrics metrics = StatisticsPane.computeGridMetrics(model.getTextSize());
        double cellWidth = Math.floor(width / metrics.getColumns()) - Math.round(width * 0.025);
        double cellHeight = Math.floor(height / metrics.getRows()) - Math.round(height * 0.01);
        return new CellMetrics(cellWidth, cellHeight, 0.2);
    }

    /**
     * Null when no context was bound or when the weak reference has been cleared.
     */
    private Context getStoredContext() {
        return contextRef != null ? contextRef.get() : null;
    }

    /**
     * Creates an empty, end-aligned, non-scrolling unit view and adds it as a child at once.
     * Returns null once the context has been collected; onLayout checks for that before placing
     * it.
     */
    private StyledTextView2 createUnitView() {
        Context context = getStoredContext();
        if (context == null) {
            return null;
        }
        StyledTextView2 view = new StyledTextView2(context);
        view.setTextColor(textColor);
        view.setBackgroundColor(backgroundColor);
        view.setGravity(Gravity.END);
        view.setHorizontallyScrolling(false);
        view.setText("");
        addView(view);
        return view;
    }

    /**
     * Built like the unit view, but its text is not cleared. onAttachedToWindow then sets the row
     * colour on it.
     */
    private StyledTextView2 createValueView() {
        Context context = getStoredContext();
        if (context == null) {
            return null;
        }
        StyledTextView2 view = new StyledTextView2(context);
        view.setTextColor(textColor);
        view.setBackgroundColor(backgroundColor);
        view.setGravity(Gravity.END);
        view.setHorizontallyScrolling(false);
        addView(view);
        return view;
    }

    /**
     * Built like the unit view. It starts empty until updateRow sets the label.
     */
    private StyledTextView2 createLabelView() {
        Context context = getStoredContext();
        if (context == null) {
            return null;
        }
        StyledTextView2 view = new StyledTextView2(context);
        view.setTextColor(textColor);
        view.setBackgroundColor(backgroundColor);
        view.setGravity(Gravity.END);
        view.setHorizontallyScrolling(false);
        view.setText("");
        addView(view);
        return view;
    }

    /**
     * Row-major index of a cell, or -1 outside the current grid. With 2 columns, row 1 column 1
     * maps to 1 * 2 + 1 = 3.
     */
    private int cellIndex(int row, int col) {
        if (row < 0 || row >= grid.getRows() || col < 0 || col >= grid.getColumns()) {
            return -1;
        }
        return row * grid.getColumns() + col;
    }

    private void bindContext(Context context) {
        contextRef = new WeakReference<>(context);
    }

    /**
     * Builds the four stylers from the text weight setting and the sizes onLayout passes in: the
     * line height as distanceSize, the enlarged value height as timeSize and the cell width as
     * minorSize. Light and Bold map to their stat styles, and any other weight to the medium
     * style. Without a context it returns early and leaves the stylers as they were.
     */
    private void updateSizers(double distanceSize, double timeSize, double minorSize) {
        Context context = getStoredContext();
        if (context == null) {
            return;
        }
        TextStyle textStyle;
        if (AppUtils.stopwatchStatsTextStyle == TextWeight.Light) {
            textStyle = TextStyle.LightStat;
        } else if (AppUtils.stopwatchStatsTextStyle == TextWeight.Bold) {
            textStyle = TextStyle.BoldStat;
        } else {
            textStyle = TextStyle.MediumStat;
        }

        distanceSizer = new TextStyler(textStyle, context, 0.0, distanceSize, "DISTANCE", -1);
        timeSizer = new TextStyler(textStyle, context, minorSize, timeSize, "4:44:44", -4);
        shortSizer = new TextStyler(textStyle, context, minorSize, 0.0, "AAAAAAAA", -1);
        longSizer = new TextStyler(textStyle, context, minorSize, 0.0, "AAAAAAAAAAAAAAAA", -1);
    }

    /**
     * Linear scan over the rows. onRunTime uses it to decide whether stopped time goes into the
     * run time's unit slot.
     */
    private boolean containsMetric(MetricType4 metric) {
        for (StatRow row : rows) {
            if (row.metric == metric) {
                return true;
            }
        }
        return false;
    }

    /**
     * Registers the listener with false as the second argument, as onStop and onPause do; onStart
     * passes true instead.
     */
    private void subscribe() {
        StopwatchStatsUpdater.addListener(listener, false);
    }

    /**
     * Writes one update into every row assigned metric, so two rows with the same metric both
     * change, and a metric with no row is ignored. A null value counts as length 0 when the style
     * is chosen.
     */
    private void updateRow(String label, String value, String unit, MetricType4 metric) {
        // Text values such as interval, bike or shoe names get smaller fonts as they grow longer
        boolean isTextColumn;
        switch (metric) {
            case CurrentIntervalName:
            case PreviousIntervalName:
            case CurrentIntervalNumber:
            case PreviousIntervalNumber:
            case CurrentIntervalRepetition:
            case Bike:
            case Shoes:
                isTextColumn = true;
                break;
            default:
                isTextColumn = false;
                break;
        }
        for (StatRow row : rows) {
            if (row.metric != metric) {
                continue;
            }
            row.labelView.setText(label);
            row.valueView.setText(value);
            int length = value != null ? value.length() : 0;
            // Text metrics step down in size. Under 7 characters use timeSizer, 7 to 9 use
            // shortSizer, and 10 or more use longSizer on up to two lines, with middle ellipsis.
            // Example: "Tempo" (5) uses timeSizer, "Warm-up 1" (9) uses shortSizer and "Long run
            // repeats" (16) uses longSizer.
            if (isTextColumn) {
                row.valueView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                if (length < 7) {
                    row.valueView.setStyle(timeSizer);
                } else if (length < 10) {
                    row.valueView.setStyle(shortSizer);
                } else {
                    row.valueView.setStyle(longSizer);
                    row.valueView.setMaxLines(2);
                }
            } else {
                // Numeric values keep the large timeSizer up to 8 characters, so "12:34:56" fits,
                // and switch to shortSizer from 9 characters.
                row.valueView.setStyle(length < 9 ? timeSizer : shortSizer);
            }
            row.unitView.setText(unit);
        }
    }

    /**
     * Records Continuous mode. When attached, it registers the listener with true and marks a
     * registration pending.
     */
    @Override
    public void onStart() {
        updateMode = RepeatMode.Continuous;
        if (attached) {
            StopwatchStatsUpdater.addListener(listener, true);
            pending = true;
        }
    }

    /**
     * Records Once mode. When attached, it registers through subscribe and marks a registration
     * pending.
     */
    @Override
    public void onStop() {
        updateMode = RepeatMode.Once;
        if (attached) {
            subscribe();
            pending = true;
        }
    }

    /**
     * Records OnlyOnce mode. When attached, it registers only if no earlier call left a
     * registration pending.
     */
    @Override
    public void onPause() {
        updateMode = RepeatMode.OnlyOnce;
        if (attached && !pending) {
            subscribe();
            pending = true;
        }
    }

    /**
     * Records Stop mode. When attached, it removes the listener and clears pending.
     */
    @Override
    public void onResume() {
        updateMode = RepeatMode.Stop;
        if (attached) {
            StopwatchStatsUpdater.removeListener(listener);
            pending = false;
        }
    }

    /**
     * Builds the three views for each of the twelve rows and colours the value views from
     * row.color, so assignRow must run before attach for its colours to show. It then creates the
     * time formatter, computes the grid and requests a styler rebuild for the next layout.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        for (int i = 0; i < 12; i++) {
            StatRow row = rows.get(i);
            row.labelView = createLabelView();
            StyledTextView2 valueView = createValueView();
            row.valueView = valueView;
            if (valueView != null) {
                valueView.setTextColor(row.color);
            }
            row.unitView = createUnitView();
        }
        timeFormat = DateFormat.getTimeInstance(3);
        pending = false;
        grid = model.computeGrid();
        needsLayout = true;
        // Replays the recorded lifecycle call. It comes last because each lifecycle method acts
        // only when attached is true, and pending was cleared above so that onPause can register
        // again.
        RepeatMode mode = this.updateMode;
        if (mode == RepeatMode.Once) {
            onStop();
        } else if (mode == RepeatMode.OnlyOnce) {
            onPause();
        } else if (mode == RepeatMode.Continuous) {
            onStart();
        } else if (mode == RepeatMode.Stop) {
            onResume();
        }
    }

    /**
     * Removes the child views and drops every per-attach object: the row views, the grid, the
     * stylers and the formatter, plus the listener registration. updateMode is kept so that the
     * next attach restores the same mode.
     */
    @Override
    protected void onDetachedFromWindow() {
        removeAllViews();
        for (int i = 0; i < 12; i++) {
            StatRow row = rows.get(i);
            row.labelView = null;
            row.valueView = null;
            row.unitView = null;
        }
        grid = null;
        distanceSizer = null;
        timeSizer = null;
        shortSizer = null;
        longSizer = null;
        timeFormat = null;
        StopwatchStatsUpdater.removeListener(listener);
        attached = false;
        super.onDetachedFromWindow();
    }

    /**
     * Places the cells in equal columns and rows with even gaps. Each cell stacks a label line, a
     * value area and a unit line. The label and unit lines each get labelHeight plus 10% extra,
     * and the value gets the remaining height plus 30%, overlapping the label and unit lines.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        StatisticsPane.GridMetrics grid = this.grid;
        // Before attach, or after detach, there is no grid shape, so nothing is laid out.
        if (grid == null) {
            return;
        }
        int rowCount = grid.getRows();
        int cols = this.grid.getColumns();
        CellMetrics metrics = computeCellMetrics();
        double cellWidth = metrics.width();
        double cellHeight = metrics.height();
        double gapFactor = metrics.gap();
        // The gaps share the leftover space evenly, including both edges. Example: 1080 wide with
        // 2 columns of 513 gives round(54 / 3) = 18, and 1800 high with 6 rows of 282 gives
        // round(108 / 7) = 15.
        double colGap = Math.round((right - left - cols * cellWidth) / (cols + 1));
        double rowGap = Math.round((bottom - top - rowCount * cellHeight) / (rowCount + 1));
        // With cellHeight 282: labelHeight is round(56.4) = 56, valueHeight is 282 - 112 = 170,
        // labelExtra is 5.6 and valueExtra is 51. The lines are then 61.6 high and the value box
        // 221.
        double labelHeight = Math.round(gapFactor * cellHeight);
        double valueHeight = cellHeight - labelHeight - labelHeight;
        double labelExtra = labelHeight * 0.1;
        double valueExtra = valueHeight * 0.3;
        double lineGap = labelHeight + labelExtra;
        double bigHeight = valueHeight + valueExtra;
        // Rebuilds the stylers and row visibility once after attach or resize. Rows past the rows
        // * columns cells are hidden with GONE, and shown rows get distanceSizer on label and
        // unit. Rows missing any of their three views are skipped here.
        if (needsLayout) {
            updateSizers(lineGap, bigHeight, cellWidth);

            int itemCount = rows.size();
            int totalAssigned = rowCount * cols;
            for (int i = 0; i < itemCount; i++) {
                StatRow row = rows.get(i);
                if (row != null) {
                    StyledTextView2 labelView = row.labelView;
                    if (labelView != null && row.valueView != null && row.unitView != null) {
                        if (i < totalAssigned) {
                            labelView.setStyle(distanceSizer);
                            row.unitView.setStyle(distanceSizer);
                            row.labelView.setVisibility(View.VISIBLE);
                            row.valueView.setVisibility(View.VISIBLE);
                            row.unitView.setVisibility(View.VISIBLE);
                        } else {
                            labelView.setVisibility(View.GONE);
                            row.valueView.setVisibility(View.GONE);
                            row.unitView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            needsLayout = false;
        }

        // Positions each cell, with the index taken from cellIndex so the row-major order matches
        // the rows list. Missing views are created on demand, and any that cannot be created for
        // lack of a context are left unplaced.
        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < cols; col++) {
                int index = cellIndex(row, col);
                StatRow statRow = rows.get(index);
                // Example with colGap 18 and cellWidth 513: column 1 starts at 2 * 18 + 513 = 549.
                // Row 0 has cellTop 15 when rowGap is 15.
                double x = (col + 1) * colGap + col * cellWidth;
                double cellTop = row * cellHeight + (row + 1) * rowGap;
                double halfExtra = labelExtra / 2.0;
                double labelTop = cellTop - halfExtra;
                double y = 0.0;
                // The label is raised by half its extra height, but a first-row label that would
                // start above the top edge is pinned to 0. Example: cellTop 15 and halfExtra 2.8
                // give 12.2, which is kept.
                if (row != 0 || !(labelTop < 0.0)) {
                    y = labelTop;
                }
                Frame labelRect = Frame.fromDoubles(x, y, cellWidth, lineGap);
                if (statRow.labelView == null) {
                    statRow.labelView = createLabelView();
                }
                StyledTextView2 labelView = statRow.labelView;
                if (labelView != null) {
                    labelRect.layoutView(labelView);
                }
                double valueTop = cellTop + labelHeight;
                // The value box starts three quarters of its extra height above the value area and
                // is moved down by dpGap. Example: valueTop 71 and valueExtra 51 give 71 - 38.25 =
                // 32.75 before dpGap is added.
                double valueY = valueTop - 3.0 * valueExtra / 4.0;
                Frame valueRect = Frame.fromDoubles(x, dpGap + valueY, cellWidth, bigHeight);
                if (statRow.valueView == null) {
                    statRow.valueView = createValueView();
                }
                StyledTextView2 valueView = statRow.valueView;
                if (valueView != null) {
                    valueRect.layoutView(valueView);
                }
                // The unit line sits just below the value area, raised by half the label extra: 71
                // + 170 - 2.8 = 238.2 in the running example.
                Frame unitRect = Frame.fromDoubles(x, valueTop + valueHeight - halfExtra, cellWidth, lineGap);
                if (statRow.unitView == null) {
                    statRow.unitView = createUnitView();
                }
                StyledTextView2 unitView = statRow.unitView;
                if (unitView != null) {
                    unitRect.layoutView(unitView);
                }
            }
        }
    }

    /**
     * A new size can change the grid shape, so the grid is recomputed and the next layout rebuilds
     * the stylers and visibility.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        grid = model.computeGrid();
        needsLayout = true;
    }

    /**
     * Must run before attach. It stores the model, sets a black or white background from the
     * stopwatch setting, and replaces rows with twelve unassigned StatRows, which also drops any
     * earlier assignRow choices. dpGap is computed here from 2 dp.
     */
    void setModel(StatisticsPane model) {
        this.model = model;
        setBackgroundColor(StopwatchSettings.isBlackBackground() ? Colors.blackOpaque : Colors.whiteOpaque2);
        rows = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            rows.add(new StatRow());
        }
        dpGap = AppUtils.dpToPx(2.0f);
    }

    /**
     * Binds a metric and a colour to one of the twelve slots, and ignores an index outside the
     * list. The colour is resolved for the current background with the Phone sensor source. It
     * reaches the value view only when onAttachedToWindow creates the views.
     */
    void assignRow(MetricType4 metric, Colour colourType, int index) {
        if (index >= 0 && index < rows.size()) {
            StatRow row = rows.get(index);
            row.metric = metric;
            row.color = StatsItemColor.colorResIdFor(colourType, StopwatchSettings.isBlackBackground(), SensorSource.Phone);
        }
    }

    /**
     * Immutable cell size from computeCellMetrics: width and height in pixels and the share of
     * height given to the label line.
     */
    private static class CellMetrics {
        private final double width;
        private final double height;
        private final double gap;

        CellMetrics(double width, double height, double gap) {
            this.width = width;
            this.height = height;
            this.gap = gap;
        }

        double gap() {
            return gap;
        }

        double height() {
            return height;
        }

        double width() {
            return width;
        }
    }

    /**
     * One grid slot: its assigned metric, its value colour and its three views, which exist only
     * while attached. A slot starts as MetricType4.None, so updates for real metrics do not reach
     * it until assignRow sets one.
     */
    private static class StatRow {
        int color;
        StyledTextView2 labelView;
        StyledTextView2 valueView;
        StyledTextView2 unitView;
        MetricType4 metric = MetricType4.None;

        StatRow() {}
    }
}
