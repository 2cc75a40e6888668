package com.lanteza.meter;

import java.text.DateFormat;

final class AutoMessageBuilder {

    private ShareType messageType;
    private LapEvent trigger;
    private boolean fromLiveSource;
    private int activityId;
    private boolean demoMode;
    private String title;
    private int count;
    private int kind;
    private double distance;
    private double distanceOverride;
    private boolean asAverage;
    private boolean includeIntervals;

    private static DateFormat dateFormat;
    private static DateFormat dateFormat2;

    /**
     * Returns the notes line, or null when there is nothing to add. In demo mode a fixed sample
     * note is used for every trigger except OnStart, which gets no note; otherwise the stored
     * notes of activityId are used, and blank notes give null.
     */
    private String buildNotes() {
        if (demoMode) {
            if (trigger != LapEvent.OnStart) {
                final String str = isLineSeparated() ? AppUtils.localize("AutoMessageLineSepNotesDemo") : AppUtils.localize("AutoMessageCommaSepNotesDemo");
                return AppUtils.format(isLineSeparated() ? AppUtils.localize("AutoMessageLineSepNotesFmt") : AppUtils.localize("AutoMessageCommaSepNotesFmt"), str);
            }

        }
        else {
            final String notes = RunStore.getNotes(activityId);
            if (AppUtils.isNotBlank(notes)) {
                return AppUtils.format(isLineSeparated() ? AppUtils.localize("AutoMessageLineSepNotesFmt") : AppUtils.localize("AutoMessageCommaSepNotesFmt"), notes);
            }

        }
        return null;
    }

    /**
     * Blank or null input is ignored, so count only grows by the length of text that was really
     * added to title. title must be non-null before the first non-blank append.
     */
    private void appendMessage(final String message) {
        if (AppUtils.isNotBlank(message)) {
            title = title.concat(message);
            count += message.length();
        }
    }

    /**
     * Picks a format pattern for the metric and the separator style, then fills it with the
     * distance over the metric's peak time range. Every odometer metric sets both pattern and
     * message; any other metric leaves both null and so returns null.
     */
    private String buildOdometerPart(final MetricType metricType) {
        String pattern = null;

        switch (metricType) {
            case TotalDistance:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepOdometerAllFmt" : "AutoMessageCommaSepOdometerAllFmt");
                break;

            case TotalDistanceThisYear:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepOdometerThisYearFmt" : "AutoMessageCommaSepOdometerThisYearFmt");
                break;

            case TotalDistanceThisMonth:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepOdometerThisMonthFmt" : "AutoMessageCommaSepOdometerThisMonthFmt");
                break;

            case TotalDistanceThisWeek:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepOdometerThisWeekFmt" : "AutoMessageCommaSepOdometerThisWeekFmt");
                break;

            case TotalDistanceToday:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepOdometerTodayFmt" : "AutoMessageCommaSepOdometerTodayFmt");
                break;

            case TotalDistanceLastYear:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepOdometerLastYearFmt" : "AutoMessageCommaSepOdometerLastYearFmt");
                break;

            case TotalDistanceLastMonth:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepOdometerLastMonthFmt" : "AutoMessageCommaSepOdometerLastMonthFmt");
                break;

            case TotalDistanceLastWeek:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepOdometerLastWeekFmt" : "AutoMessageCommaSepOdometerLastWeekFmt");
                break;

            case TotalDistanceYesterday:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepOdometerYesterdayFmt" : "AutoMessageCommaSepOdometerYesterdayFmt");
                break;

            case SportDistance:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepActivityTypeOdometerAllFmt" : "AutoMessageCommaSepActivityTypeOdometerAllFmt");
                break;

            case SportDistanceThisYear:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepActivityTypeOdometerThisYearFmt" : "AutoMessageCommaSepActivityTypeOdometerThisYearFmt");
                break;

            case SportDistanceThisMonth:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepActivityTypeOdometerThisMonthFmt" : "AutoMessageCommaSepActivityTypeOdometerThisMonthFmt");
                break;

            case SportDistanceThisWeek:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepActivityTypeOdometerThisWeekFmt" : "AutoMessageCommaSepActivityTypeOdometerThisWeekFmt");
                break;

            case SportDistanceToday:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepActivityTypeOdometerTodayFmt" : "AutoMessageCommaSepActivityTypeOdometerTodayFmt");
                break;

            case SportDistanceLastYear:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepActivityTypeOdometerLastYearFmt" : "AutoMessageCommaSepActivityTypeOdometerLastYearFmt");
                break;

            case SportDistanceLastMonth:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepActivityTypeOdometerLastMonthFmt" : "AutoMessageCommaSepActivityTypeOdometerLastMonthFmt");
                break;

            case SportDistanceLastWeek:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepActivityTypeOdometerLastWeekFmt" : "AutoMessageCommaSepActivityTypeOdometerLastWeekFmt");
                break;

            case SportDistanceYesterday:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepActivityTypeOdometerYesterdayFmt" : "AutoMessageCommaSepActivityTypeOdometerYesterdayFmt");
                break;

            case ActivityDistance:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepActivityOdometerAllFmt" : "AutoMessageCommaSepActivityOdometerAllFmt");
                break;

            case ActivityDistanceThisYear:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepActivityOdometerThisYearFmt" : "AutoMessageCommaSepActivityOdometerThisYearFmt");
                break;

            case ActivityDistanceThisMonth:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepActivityOdometerThisMonthFmt" : "AutoMessageCommaSepActivityOdometerThisMonthFmt");
                break;

            case ActivityDistanceThisWeek:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepActivityOdometerThisWeekFmt" : "AutoMessageCommaSepActivityOdometerThisWeekFmt");
                break;

            case ActivityDistanceToday:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepActivityOdometerTodayFmt" : "AutoMessageCommaSepActivityOdometerTodayFmt");
                break;

            case ActivityDistanceLastYear:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepActivityOdometerLastYearFmt" : "AutoMessageCommaSepActivityOdometerLastYearFmt");
                break;

            case ActivityDistanceLastMonth:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepActivityOdometerLastMonthFmt" : "AutoMessageCommaSepActivityOdometerLastMonthFmt");
                break;

            case ActivityDistanceLastWeek:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepActivityOdometerLastWeekFmt" : "AutoMessageCommaSepActivityOdometerLastWeekFmt");
                break;

            case ActivityDistanceYesterday:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepActivityOdometerYesterdayFmt" : "AutoMessageCommaSepActivityOdometerYesterdayFmt");
                break;

            case NamedDistance:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepRouteOdometerAllFmt" : "AutoMessageCommaSepRouteOdometerAllFmt");
                break;

            case NamedDistanceThisYear:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepRouteOdometerThisYearFmt" : "AutoMessageCommaSepRouteOdometerThisYearFmt");
                break;

            case NamedDistanceThisMonth:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepRouteOdometerThisMonthFmt" : "AutoMessageCommaSepRouteOdometerThisMonthFmt");
                break;

            case NamedDistanceThisWeek:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepRouteOdometerThisWeekFmt" : "AutoMessageCommaSepRouteOdometerThisWeekFmt");
                break;

            case NamedDistanceToday:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepRouteOdometerTodayFmt" : "AutoMessageCommaSepRouteOdometerTodayFmt");
                break;

            case NamedDistanceLastYear:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepRouteOdometerLastYearFmt" : "AutoMessageCommaSepRouteOdometerLastYearFmt");
                break;

            case NamedDistanceLastMonth:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepRouteOdometerLastMonthFmt" : "AutoMessageCommaSepRouteOdometerLastMonthFmt");
                break;

            case NamedDistanceLastWeek:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepRouteOdometerLastWeekFmt" : "AutoMessageCommaSepRouteOdometerLastWeekFmt");
                break;

            case NamedDistanceYesterday:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepRouteOdometerYesterdayFmt" : "AutoMessageCommaSepRouteOdometerYesterdayFmt");
                break;
        }

        String message = null;
        // The range is read before the switch, so it is fetched for every metric, including ones
        // that end up with no message.
        final RunModel.TimeRange timeRange = RunModel.getPeakTimeRange(metricType);
        final TimePoint startTime = timeRange.getStartTime();
        final TimePoint endTime = timeRange.getEndTime();
        String unitName;
        PlanStore.PlanMatch planMatch;
        double distance;

        switch (metricType) {
            case TotalDistance:
            case TotalDistanceThisYear:
            case TotalDistanceThisMonth:
            case TotalDistanceThisWeek:
            case TotalDistanceToday:
            case TotalDistanceLastYear:
            case TotalDistanceLastMonth:
            case TotalDistanceLastWeek:
            case TotalDistanceYesterday:
                // Total distances need only the formatted distance, while the sport, activity and
                // named groups also pass a name as the first format argument ahead of the
                // distance.
                distance = RunModel.getStepsInRange(startTime, endTime);
                // The distance is always formatted in the active activity's unit, even when the
                // figures belong to another activity or route.
                message = AppUtils.format(pattern, AppUtils.formatDistance(RunModel.getActiveActivity().getDistanceUnit(), distance, false, true, true));
                break;

            case SportDistance:
            case SportDistanceThisYear:
            case SportDistanceThisMonth:
            case SportDistanceThisWeek:
            case SportDistanceToday:
            case SportDistanceLastYear:
            case SportDistanceLastMonth:
            case SportDistanceLastWeek:
            case SportDistanceYesterday:
                distance = RunModel.getDistanceForSport(getActivity().getActivityType(), startTime, endTime);
                message = AppUtils.format(pattern, getActivity().getType().getLocalizedName("ActivityTypeNameFor%s"), AppUtils.formatDistance(RunModel.getActiveActivity().getDistanceUnit(), distance, false, true, true));
                break;

            case ActivityDistance:
            case ActivityDistanceThisYear:
            case ActivityDistanceThisMonth:
            case ActivityDistanceThisWeek:
            case ActivityDistanceToday:
            case ActivityDistanceLastYear:
            case ActivityDistanceLastMonth:
            case ActivityDistanceLastWeek:
            case ActivityDistanceYesterday:
                distance = RunModel.getRouteDistanceBetween(getActivity().getActivityId(), startTime, endTime);
                planMatch = PlanStore.findPlanOfActivity(getActivity().getActivityId());
                // A matching plan's name takes precedence over the activity's own display name.
                message = AppUtils.format(pattern, planMatch != null ? planMatch.getPlan().getName().getText() : getActivity().getDisplayName(), AppUtils.formatDistance(RunModel.getActiveActivity().getDistanceUnit(), distance, false, true, true));
                break;

            case NamedDistance:
            case NamedDistanceThisYear:
            case NamedDistanceThisMonth:
            case NamedDistanceThisWeek:
            case NamedDistanceToday:
            case NamedDistanceLastYear:
            case NamedDistanceLastMonth:
            case NamedDistanceLastWeek:
            case NamedDistanceYesterday:
                distance = RunModel.getDistanceForDevice(getRouteId(), startTime, endTime);
                unitName = RouteStore2.getRouteName(getRouteId());
                message = AppUtils.format(pattern, unitName, AppUtils.formatDistance(RunModel.getActiveActivity().getDistanceUnit(), distance, false, true, true));
                break;
        }

        return message;
    }

    /**
     * Demo mode shows a time 2100 seconds from now (35 minutes); otherwise the stored end time is
     * used. A null time gives no line at all.
     */
    private String buildArrivalTime() {
        TimePoint time;
        if (demoMode) {
            time = TimePoint.nowPlusSeconds(2100.0);
        }
        else {
            time = RunModel.getEndTime();
        }

        // The shared static dateFormat must be set before this runs, or formatting a non-null time
        // throws.
        return time != null ? (isLineSeparated() ? AppUtils.format(AppUtils.localize("AutoMessageLineSepArrivalTimeFmt"), dateFormat.format(time)) : AppUtils.format(AppUtils.localize("AutoMessageCommaSepArrivalTimeFmt"), dateFormat.format(time))) : null;
    }

    /**
     * Returns a formatted pace line for the metric, or null when no value was found or the metric
     * has no pattern.
     */
    private String buildPacePart(final MetricType metricType) {
        Double bodyWeightValue = getBodyWeightKg();
        // -1.0 stands in for an unknown body weight and is passed on unchanged to the segment and
        // summary readers.
        double bodyWeightKg = -1.0;
        if (bodyWeightValue != null) {
            bodyWeightKg = bodyWeightValue;
        }
        double segmentSize = getSegmentSize();
        String pattern;
        String message;
        // -1 marks a pace that could not be determined
        double value = -1.0;
        Double nullable;
        double paceFactor;
        // In demo mode fixed sample paces are shown instead of stored values
        switch (metricType) {
            case CurrentAverageSpeed:
            case CurrentSpeed:
                if (demoMode) {
                    value = 1.0 / AppUtils.getPaceFactor(RunModel.getActiveActivity().getDistanceUnit(), 1.0) * 390.0;
                }
                else {
                    // Live runs read from RunModel, while a finished activity reads its stored
                    // value by activityId; either way a null result keeps the -1.0 marker.
                    if (fromLiveSource) {
                        nullable = RunModel.getPaceValue();
                        if (nullable != null) {
                            value = nullable.doubleValue();
                        }
                    }
                    else {
                        nullable = RunStore.getCurrentAverageSpeed(activityId);
                        if (nullable != null) {
                            value = nullable.doubleValue();
                        }
                    }
                }
                break;

            case CurrentAverageCadence:
            case CurrentCadence:
                if (demoMode) {
                    paceFactor = AppUtils.getPaceFactor(RunModel.getActiveActivity().getDistanceUnit(), 1.0);
                    value = 1.0 / paceFactor * 432.0;
                }
                else {
                    if (fromLiveSource) {
                        nullable = RunModel.getAveragePace();
                        if (nullable != null) {
                            value = nullable.doubleValue();
                        }
                    }
                    else {
                        nullable = RunStore.getAverageCadence(activityId);
                        if (nullable != null) {
                            value = nullable.doubleValue();
                        }
                    }
                }
                break;

            case CurrentBestClimb:
            case CurrentClimb:
                if (demoMode) {
                    paceFactor = AppUtils.getPaceFactor(RunModel.getActiveActivity().getDistanceUnit(), 1.0);
                    value = 1.0 / paceFactor * 366.0;
                }
                else {
                    if (fromLiveSource) {
                        nullable = RunModel.getPeakSpeed();
                        if (nullable != null) {
                            value = nullable.doubleValue();
                        }
                    }
                    else {
                        // The second argument is passed as true; only the pace half of the
                        // returned pair is used.
                        final RunStore.SpeedPace sp = RunStore.getFastestSpeedAndPace(activityId, true);
                        if (sp != null) {
                            value = sp.getPace();
                        }
                    }
                }
                break;

            case CurrentSplitAverageSpeed:
            case PreviousSplitAverageSpeed:
            case CurrentAverageLapSpeed:
            case CurrentAverageLapPace:
            case PreviousAverageLapPace:
            case TrailingAverageLapPace:
                if (demoMode) {
                    paceFactor = AppUtils.getPaceFactor(RunModel.getActiveActivity().getDistanceUnit(), 1.0);
                    value = 1.0 / paceFactor * 432.0;
                }
                else {
                    // Split and lap metrics are keyed through toSegmentKey and honour asAverage,
                    // whereas the interval groups below use toSummaryKey and includeIntervals
                    // instead.
                    nullable = RunStore.readSegmentMinPace(activityId, AppUtils.toSegmentKey(metricType), bodyWeightKg, segmentSize, asAverage);
                    if (nullable != null) {
                        value = nullable.doubleValue();
                    }
                }
                break;

            case CurrentSplitBestClimb:
            case PreviousSplitBestClimb:
            case CurrentBestLapLap:
            case CurrentBestLapClimb:
            case PreviousBestLapClimb:
            case TrailingBestLapClimb:
                if (demoMode) {
                    paceFactor = AppUtils.getPaceFactor(RunModel.getActiveActivity().getDistanceUnit(), 1.0);
                    value = 1.0 / paceFactor * 366.0;
                }
                else {
                    nullable = RunStore.readSegmentPeakPower20Min(activityId, AppUtils.toSegmentKey(metricType), bodyWeightKg, segmentSize, asAverage);
                    if (nullable != null) {
                        value = nullable.doubleValue();
                    }
                }
                break;

            case CurrentIntervalAverageSpeed:
            case PreviousIntervalAverageSpeed:
            case CurrentAverageWorkIntervalPace:
            case PreviousAverageWorkIntervalPace:
                if (demoMode) {
                    paceFactor = AppUtils.getPaceFactor(RunModel.getActiveActivity().getDistanceUnit(), 1.0);
                    value = 1.0 / paceFactor * 432.0;
                }
                else {
                    nullable = RunStore.readSummaryPowerIntensity(activityId, AppUtils.toSummaryKey(metricType), bodyWeightKg, segmentSize, includeIntervals);
                    if (nullable != null) {
                        value = nullable.doubleValue();
                    }
                }
                break;

            case CurrentIntervalBestClimb:
            case PreviousIntervalBestClimb:
            case CurrentBestWorkIntervalLap:
            case PreviousBestWorkIntervalLap:
                if (demoMode) {
                    paceFactor = AppUtils.getPaceFactor(RunModel.getActiveActivity().getDistanceUnit(), 1.0);
                    value = 1.0 / paceFactor * 366.0;
                }
                else {
                    nullable = RunStore.readSummaryCalories(activityId, AppUtils.toSummaryKey(metricType), bodyWeightKg, segmentSize, includeIntervals);
                    if (nullable != null) {
                        value = nullable.doubleValue();
                    }
                }
                break;
        }

        if (AppUtils.isValidValue(value)) {
            // Line-separated messages and the two named share types get the simple pace format;
            // every other comma-separated type gets the full one.
            final boolean simpleFormat = isLineSeparated() || (messageType == ShareType.FacebookDescription || messageType == ShareType.MyFitnessPalMessage);

            switch (metricType) {
                case CurrentAverageSpeed:
                case CurrentSpeed:
                    pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPaceFmt" : "AutoMessageCommaSepPaceFmt");
                    break;

                case CurrentAverageCadence:
                case CurrentCadence:
                    pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepAveragePaceFmt" : "AutoMessageCommaSepAveragePaceFmt");
                    break;

                case CurrentBestClimb:
                case CurrentClimb:
                    pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepFastestPaceFmt" : "AutoMessageCommaSepFastestPaceFmt");
                    break;

                case CurrentSplitAverageSpeed:
                case CurrentAverageLapSpeed:
                    pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentSplitAveragePaceFmt" : "AutoMessageCommaSepCurrentSplitAveragePaceFmt");
                    break;

                case PreviousSplitAverageSpeed:
                case PreviousAverageLapPace:
                    pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousSplitAveragePaceFmt" : "AutoMessageCommaSepPreviousSplitAveragePaceFmt");
                    break;

                case CurrentAverageLapPace:
                case TrailingAverageLapPace:
                    pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepTrailingSplitAveragePaceFmt" : "AutoMessageCommaSepTrailingSplitAveragePaceFmt");
                    break;

                case CurrentSplitBestClimb:
                case CurrentBestLapClimb:
                    pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentSplitFastestPaceFmt" : "AutoMessageCommaSepCurrentSplitFastestPaceFmt");
                    break;

                case PreviousSplitBestClimb:
                case PreviousBestLapClimb:
                    pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousSplitFastestPaceFmt" : "AutoMessageCommaSepPreviousSplitFastestPaceFmt");
                    break;

                case CurrentBestLapLap:
                case TrailingBestLapClimb:
                    pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepTrailingSplitFastestPaceFmt" : "AutoMessageCommaSepTrailingSplitFastestPaceFmt");
                    break;

                case CurrentIntervalAverageSpeed:
                case CurrentAverageWorkIntervalPace:
                    pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentIntervalAveragePaceFmt" : "AutoMessageCommaSepCurrentIntervalAveragePaceFmt");
                    break;

                case PreviousIntervalAverageSpeed:
                case PreviousAverageWorkIntervalPace:
                    pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousIntervalAveragePaceFmt" : "AutoMessageCommaSepPreviousIntervalAveragePaceFmt");
                    break;

                case CurrentIntervalBestClimb:
                case CurrentBestWorkIntervalLap:
                    pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentIntervalFastestPaceFmt" : "AutoMessageCommaSepCurrentIntervalFastestPaceFmt");
                    break;

                case PreviousIntervalBestClimb:
                case PreviousBestWorkIntervalLap:
                    pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousIntervalFastestPaceFmt" : "AutoMessageCommaSepPreviousIntervalFastestPaceFmt");
                    break;

                // Any metric not listed here gets no pattern, so it yields a null message even
                // when a valid value was found above.
                default:
                    pattern = null;
            }

            if (pattern != null) {
                message = AppUtils.format(pattern, AppUtils.formatPace(RunModel.getActiveActivity().getDistanceUnit(), value, simpleFormat));
            }
            else {
                message = null;
            }
        }
        else {
            message = null;
        }

        return message;
    }

    /**
     * Builds a builder prepared for the current activity.
     */
    static AutoMessageBuilder createDefault(final ShareType messageType, final LapEvent trigger) {
        final AutoMessageBuilder builder = new AutoMessageBuilder();
        builder.setupForActivity(messageType, trigger);
        return builder;
    }

    /**
     * Falls back to an empty label when no odometer entry exists for the review activity.
     */
    private String getUnitLabel() {
        final OdometerData unit = OdometerData.getById(RunModel.getReviewActivityId());
        return unit != null ? unit.getName() : "";
    }

    /**
     * Builds a builder prepared through the draft setup.
     */
    static AutoMessageBuilder createAlternate(final ShareType messageType, final LapEvent trigger) {
        final AutoMessageBuilder builder = new AutoMessageBuilder();
        builder.setupForDraft(messageType, trigger);
        return builder;
    }

    /**
     * Builds a builder prepared for the given stored activity id.
     */
    static AutoMessageBuilder createIndexed(final int activityId, final ShareType messageType, final LapEvent trigger) {
        final AutoMessageBuilder builder = new AutoMessageBuilder();
        builder.setupForActivityId(activityId, messageType, trigger);
        return builder;
    }
}
