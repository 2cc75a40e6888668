package com.lanteza.meter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

/**
 * Builds the short auto-message strings (name, times, calories, deltas) for one activity, choosing
 * line-separated or comma-separated templates by share type. Static members are shared by every
 * instance and live between init() and release().
 */
final class AutoMessageBuilder {
// FIELDS FOLLOW
private static Ticker ticker;
private static DateFormat dateFormat;
private static DateFormat dateFormat2;
private static ValueSink notificationListener;
private ShareType messageType;
private ActivityContext trigger;
private boolean fromLiveSource;
private int activityId;
private boolean demoMode;
private String label;
private int counter;
private String title;
private int count;
private int kind;
private double distance;
private double distanceOverride;
private boolean asAverage;
private boolean includeIntervals;
private boolean isEnabled;
private JSONObject extras;
private static DateFormat dateTimeFormat;
// METHODS FOLLOW
private String formatModeDelta(final RankMode rankMode, double distanceDelta)
{
    String formatString = null;

    // Each rank mode and direction has its own template, looked up per activity type. A rank mode
    // outside these three leaves the template null, and the method then returns null.
    if (rankMode == RankMode.Best) {
        if (distanceDelta >= 0.0) {
            formatString = getActivity().getTypeString(isLineSeparated() ? "AutoMessageLineSepAheadBest%sFmt" : "AutoMessageCommaSepAheadBest%sFmt");
        } else {
            formatString = getActivity().getTypeString(isLineSeparated() ? "AutoMessageLineSepBehindBest%sFmt" : "AutoMessageCommaSepBehindBest%sFmt");
        }
    } else if (rankMode == RankMode.Median) {
        if (distanceDelta >= 0.0) {
            formatString = getActivity().getTypeString(isLineSeparated() ? "AutoMessageLineSepAheadMedian%sFmt" : "AutoMessageCommaSepAheadMedian%sFmt");
        } else {
            formatString = getActivity().getTypeString(isLineSeparated() ? "AutoMessageLineSepBehindMedian%sFmt" : "AutoMessageCommaSepBehindMedian%sFmt");
        }
    } else if (rankMode == RankMode.Worst) {
        if (distanceDelta >= 0.0) {
            formatString = getActivity().getTypeString(isLineSeparated() ? "AutoMessageLineSepAheadWorst%sFmt" : "AutoMessageCommaSepAheadWorst%sFmt");
        } else {
            formatString = getActivity().getTypeString(isLineSeparated() ? "AutoMessageLineSepBehindWorst%sFmt" : "AutoMessageCommaSepBehindWorst%sFmt");
        }
    }

    String value = null;
    // Only the magnitude is printed. The sign picks the ahead or behind template, and exactly 0.0
    // counts as ahead. For example, -0.4 prints as 0.4 with a "Behind" template.
    double distance2 = (distanceDelta >= 0.0) ? distanceDelta : - distanceDelta;

    if (formatString != null) {
        final String distanceString = AppUtils.formatDistance(RunModel.current().getDistanceUnit(), distance2, false, true, false);
        value = AppUtils.format(formatString, distanceString);
    }

    return value;
}
/**
 * This resets the text fields to empty strings and sets kind to -1 as the no-index marker.
 */
private void resetFields()
{
    label = "";
    counter = 0;
    title = "";
    count = 0;
    kind = -1;
}
private String formatModeTimeDelta(final RankMode rankMode, double timeDelta)
{
    String formatString = null;

    // This uses the same template keys as formatModeDelta. Only the inserted value differs: a
    // duration here, a distance there.
    if (rankMode == RankMode.Best) {
        if (timeDelta >= 0.0) {
            formatString = getActivity().getTypeString(isLineSeparated() ? "AutoMessageLineSepAheadBest%sFmt" : "AutoMessageCommaSepAheadBest%sFmt");
        } else {
            formatString = getActivity().getTypeString(isLineSeparated() ? "AutoMessageLineSepBehindBest%sFmt" : "AutoMessageCommaSepBehindBest%sFmt");
        }
    } else if (rankMode == RankMode.Median) {
        if (timeDelta >= 0.0) {
            formatString = getActivity().getTypeString(isLineSeparated() ? "AutoMessageLineSepAheadMedian%sFmt" : "AutoMessageCommaSepAheadMedian%sFmt");
        } else {
            formatString = getActivity().getTypeString(isLineSeparated() ? "AutoMessageLineSepBehindMedian%sFmt" : "AutoMessageCommaSepBehindMedian%sFmt");
        }
    } else if (rankMode == RankMode.Worst) {
        if (timeDelta >= 0.0) {
            formatString = getActivity().getTypeString(isLineSeparated() ? "AutoMessageLineSepAheadWorst%sFmt" : "AutoMessageCommaSepAheadWorst%sFmt");
        } else {
            formatString = getActivity().getTypeString(isLineSeparated() ? "AutoMessageLineSepBehindWorst%sFmt" : "AutoMessageCommaSepBehindWorst%sFmt");
        }
    }

    String value = null;

    double time2 = (timeDelta >= 0.0) ? timeDelta : - timeDelta;

    // Durations above 359999 s (99:59:59, the most a two-digit hour field can show) are shown as
    // zero rather than as an overflowing hour count.
    if (time2 > 359999.0) {
        time2 = 0.0;
    }

    if (formatString != null) {
        final String timeString = DurationFormat.format(time2, false);
        value = AppUtils.format(formatString, timeString);
    }

    return value;
}
/**
 * Route id source priority: demo first, then live, then the stored run. 0 is treated by callers as
 * no route.
 */
private int getRouteId()
{
    int routeId = 0;

    if (demoMode) {
        routeId = RouteStore2.getDemoRouteId();
    } else if (fromLiveSource) {
        routeId = RunModel.getLiveRouteId();
    } else {
        routeId = RunStore.getRouteId(activityId);
    }

    return routeId;
}
private String getMetricValue(final MetricType metricType)
{
    final Double grade = getGrade();
    // A missing grade is passed on as -1.0 to the store lookups.
    final double gradeValue = (grade != null) ? grade : -1.0;
    final double paceValue = getPaceValue();
    double calories = 0.0;

    switch (metricType) {
        case Calories :
            // Demo mode uses a fixed sample value, so previews render without a stored run.
            if (demoMode) {
                calories = 436.0;
            } else if (fromLiveSource) {
                calories = RunModel.getLiveCalories();
            } else {
                // If the run record is missing, calories stay 0 and the message part is suppressed
                // by the threshold below.
                RunStore.RunInfo runInfo = RunStore.getRunInfo(activityId);
                if (runInfo != null) {
                    calories = runInfo.getCalories();
                }
            }
        break;
        case CurrentSplitCalories :
        case PreviousSplitCalories :
        case TrailingSplitCalories :
            if (demoMode) {
                calories = 436.0;
            } else {
                calories = RunStore.getSplitCalories(activityId, AppUtils.splitTypeFor(metricType), gradeValue, paceValue, asAverage);
            }
        break;
        case CurrentIntervalCalories :
        case PreviousIntervalCalories :
            if (demoMode) {
                calories = 436.0;
            } else {
                calories = RunStore.getIntervalCalories(activityId, AppUtils.intervalTypeFor(metricType), gradeValue, paceValue, includeIntervals);
            }
        break;
    }

    // This line-separated test is computed locally (Email or CalendarNote) instead of through
    // isLineSeparated(), so the two must be kept in step by hand.
    final boolean lineSeparated = (messageType == ShareType.Email) || (messageType == ShareType.CalendarNote);
    String formatKey = null;

    switch (metricType) {
        case Calories :
            if (AppUtils.useCalories) {
                formatKey = AppUtils.localize(lineSeparated ? "AutoMessageLineSepCaloriesFmt" : "AutoMessageCommaSepCaloriesFmt");
            } else {
                formatKey = AppUtils.localize(lineSeparated ? "AutoMessageLineSepEnergyBurnFmt" : "AutoMessageCommaSepEnergyBurnFmt");
            }
        break;
        case CurrentSplitCalories :
            if (AppUtils.useCalories) {
                formatKey = AppUtils.localize(lineSeparated ? "AutoMessageLineSepCurrentSplitCaloriesFmt" : "AutoMessageCommaSepCurrentSplitCaloriesFmt");
            } else {
                formatKey = AppUtils.localize(lineSeparated ? "AutoMessageLineSepCurrentSplitEnergyBurnFmt" : "AutoMessageCommaSepCurrentSplitEnergyBurnFmt");
            }
        break;
        case PreviousSplitCalories :
            if (AppUtils.useCalories) {
                formatKey = AppUtils.localize(lineSeparated ? "AutoMessageLineSepPreviousSplitCaloriesFmt" : "AutoMessageCommaSepPreviousSplitCaloriesFmt");
            } else {
                formatKey = AppUtils.localize(lineSeparated ? "AutoMessageLineSepPreviousSplitEnergyBurnFmt" : "AutoMessageCommaSepPreviousSplitEnergyBurnFmt");
            }
        break;
        case TrailingSplitCalories :
            if (AppUtils.useCalories) {
                formatKey = AppUtils.localize(lineSeparated ? "AutoMessageLineSepTrailingSplitCaloriesFmt" : "AutoMessageCommaSepTrailingSplitCaloriesFmt");
            } else {
                formatKey = AppUtils.localize(lineSeparated ? "AutoMessageLineSepTrailingSplitEnergyBurnFmt" : "AutoMessageCommaSepTrailingSplitEnergyBurnFmt");
            }
        break;
        case CurrentIntervalCalories :
            if (AppUtils.useCalories) {
                formatKey = AppUtils.localize(lineSeparated ? "AutoMessageLineSepCurrentIntervalCaloriesFmt" : "AutoMessageCommaSepCurrentIntervalCaloriesFmt");
            } else {
                formatKey = AppUtils.localize(lineSeparated ? "AutoMessageLineSepCurrentIntervalEnergyBurnFmt" : "AutoMessageCommaSepCurrentIntervalEnergyBurnFmt");
            }
        break;
        case PreviousIntervalCalories :
            if (AppUtils.useCalories) {
                formatKey = AppUtils.localize(lineSeparated ? "AutoMessageLineSepPreviousIntervalCaloriesFmt" : "AutoMessageCommaSepPreviousIntervalCaloriesFmt");
            } else {
                formatKey = AppUtils.localize(lineSeparated ? "AutoMessageLineSepPreviousIntervalEnergyBurnFmt" : "AutoMessageCommaSepPreviousIntervalEnergyBurnFmt");
            }
        break;
    }

    // Below, a value is produced only when the energy reaches 1 in the shown unit. For example,
    // 0.3 kcal becomes 1.26 kJ, so it is shown in kilojoules but suppressed in calories.
    final boolean useCalories = AppUtils.useCalories;
    String value = null;

    // without calories the threshold is checked in kilojoules
    if ((formatKey != null) && ((useCalories ? calories : 4.1868 * calories) >= 1.0)) {
        // The second argument asks for the non-calorie unit when calories are switched off. The
        // stored value itself always stays in calories.
        final String caloriesString = AppUtils.formatEnergy(calories, !useCalories);
        value = AppUtils.format(formatKey, caloriesString);
    }

    return value;
}
private boolean hasDisplayValue()
{
    boolean display = false;

    // A display value exists only for demo or live sources that have a current path. The path id
    // -1 means there is none. Stored activities always fall through to the route name.
    if (demoMode || fromLiveSource) {
        display = RunModel.getCurrentPathId() != -1;
    }

    return display;
}
/**
 * This must run before any formatting that uses the shared date formats. It subscribes to
 * significant time changes so that counters are reset when the clock or day changes.
 */
static void init()
{
    Log2.logMessage("AutoMessage init");
    dateFormat2 = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
    dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

    notificationListener = new ValueSink() {
        @Override
        public void put(String name, Object value)
        {
            switch (name)
            {
                case "UIApplicationSignificantTimeChangeNotification" :
                    resetCounters();
                break;
                default :
                break;
            }
        }
    };

    NotificationCenter.subscribe("UIApplicationSignificantTimeChangeNotification", notificationListener);
}
private String buildName()
{
    String name = null;

    if (hasDisplayValue()) {
        // Twitter names longer than 20 characters are cut to 17 and get "..." appended, so the
        // result is exactly 20 characters long.
        final boolean trimTwitter = messageType == ShareType.Twitter;
        final String nameBuffer = getUnitLabel();

        if (trimTwitter && (nameBuffer.length() > 20)) {
            name = AppUtils.truncate(nameBuffer, 17);
            name = AppUtils.format("%s%s", name, "...");
        } else {
            name = nameBuffer;
        }

        // Facebook, Dailymile, calendar title and MyFitnessPal messages get the bare name. Every
        // other comma-separated type wraps it in the pathname template.
        if (isLineSeparated()) {
            final String formatString = AppUtils.localize("AutoMessageLineSepPathnameFmt");
            name = AppUtils.format(formatString, name);
        } else if ((messageType != ShareType.FacebookTitle) && (messageType != ShareType.FacebookDescription)
                && (messageType != ShareType.DailymileTitle) && (messageType != ShareType.DailymileMessage)
                && (messageType != ShareType.CalendarTitle) && (messageType != ShareType.MyFitnessPalMessage)) {
            final String formatString = AppUtils.localize("AutoMessageCommaSepPathnameFmt");
            name = AppUtils.format(formatString, name);
        }
    } else {
        final int routeId = getRouteId();

        // A route id of 0 means the activity has no saved route, so a "new route" wording or a
        // locality is used instead of a route name.
        if (routeId == 0) {
            if (isLineSeparated()) {
                name = AppUtils.localize("AutoMessageLineSepRouteNewRoute");
            } else {
                // cases are ShareType ordinals
                switch (messageType.ordinal())
                {
                    // These message types prefer the run's stored locality. If the run id is valid
                    // but the run cannot be loaded, name stays null.
                    case 1 :
                    case 2 :
                    case 9 :
                        if (RunStore.isValidRunId(activityId)) {
                            FieldSet fieldSet = FieldSet.of(Field2.Locality);
                            RunStore runObject = RunStore.loadRun(activityId, fieldSet);

                            if (runObject != null) {
                                final String locality = runObject.getLocality();
                                if (AppUtils.isNotEmpty(locality)) {
                                    name = runObject.getLocality();
                                } else {
                                    name = AppUtils.localize("RouteNewRoute");
                                }
                            }
                        } else {
                            name = AppUtils.localize("RouteNewRoute");
                        }
                    break;
                    case 4 :
                        name = AppUtils.localize("RouteNewRoute");
                    break;
                    case 6 :
                        // This message type names the activity itself instead of a route.
                        name = getActivity().getDisplayName();
                    break;
                    case 7 :
                        name = AppUtils.localize("RouteNewRoute");
                    break;
                    default :
                        name = AppUtils.localize("AutoMessageCommaSepRouteNewRoute");
                    break;
                }
            }
        } else {
            final boolean trimTwitter = messageType == ShareType.Twitter;
            // The route id is fetched again rather than reusing routeId. The Twitter length rule
            // here matches the pathname branch above.
            final String nameBuffer = RouteStore2.getRouteName(getRouteId());

            if (trimTwitter && (AppUtils.length(nameBuffer) > 20)) {
                name = AppUtils.truncate(nameBuffer, 17);
                name = AppUtils.format("%s%s", name, "...");
            } else {
                name = nameBuffer;
            }

            if (isLineSeparated()) {
                final String formatString = AppUtils.localize("AutoMessageLineSepRouteNameFmt");
                name = AppUtils.format(formatString, name);
            } else if ((messageType != ShareType.FacebookTitle) && (messageType != ShareType.FacebookDescription)
                    && (messageType != ShareType.DailymileTitle) && (messageType != ShareType.DailymileMessage)
                    && (messageType != ShareType.CalendarTitle) && (messageType != ShareType.MyFitnessPalMessage)) {
                final String formatString = AppUtils.localize("AutoMessageCommaSepRouteNameFmt");
                name = AppUtils.format(formatString, name);
            }
        }
    }

    return name;
}
/**
 * This undoes init(): it cancels the ticker and unsubscribes the listener. Each field is nulled so
 * a repeated call does nothing.
 */
static void release()
{
    if (ticker != null) {
        ticker.cancel();
        ticker = null;
    }

    if (notificationListener != null) {
        NotificationCenter.unsubscribeAll(notificationListener);
        notificationListener = null;
    }

    releaseSharedHandle();
}
private String buildUrl()
{
    // The formatter is created once and then reused by every instance. The pattern gives an
    // 8-digit date, a dash and a 24-hour hour and minute, so the link changes at most once a
    // minute.
    if (dateTimeFormat == null) {
        dateTimeFormat = new SimpleDateFormat("yyyyMMdd-HHmm", AppUtils.locale);
    }

    final ActivityType activityType = getActivity().getType();
    // The path segment is the activity type name followed by the current local time, formatted
    // with the pattern above.
    String urlString = AppUtils.format("https://%s/a72e4afc2007f905/%s-%s", RunStore.getSiteDomain(), activityType.getName(), dateTimeFormat.format(TimePoint.now()));

    return urlString;
}
/**
 * Unlike resetFields, this sets the text fields to null, resets the distance values to -1 as the
 * unset marker, and re-enables the builder.
 */
private void resetState2()
{
    label = null;
    counter = 0;
    title = null;
    count = 0;
    kind = -1;
    distance = -1.0;
    distanceOverride = -1.0;
    asAverage = false;
    includeIntervals = false;
    isEnabled = true;
}
private String formatRunTime(final MetricType metricType)
{
    final Double grade = getGrade();
    final double gradeValue = (grade != null) ? grade : -1.0;
    final double paceValue = getPaceValue();
    double time = 0.0;

    if (demoMode) {
        time = 1039.8;
    } else {
        switch (metricType) {
            case RunTime :
                time = (grade != null) ? grade : 0.0;
            break;
            case CurrentSplitRunTime :
            case PreviousSplitRunTime :
            case TrailingSplitRunTime : {
                final Double timeDouble = RunStore.getSplitRunTime(activityId, AppUtils.splitTypeFor(metricType), gradeValue, paceValue, asAverage);
                time = (timeDouble != null) ? timeDouble : 0.0;
            }
            break;
            case CurrentIntervalRunTime :
            case PreviousIntervalRunTime : {
                final Double timeDouble = RunStore.getIntervalRunTime(activityId, AppUtils.intervalTypeFor(metricType), gradeValue, paceValue, includeIntervals);
                time = (timeDouble != null) ? timeDouble : 0.0;
            }
            break;
        }
    }

    // Same 359999 s cap as in the delta formatters. Anything longer, and the missing-value case,
    // is shown as zero time.
    if (time > 359999.0) {
        time = 0.0;
    }

    String value = null;

    if (isLineSeparated()) {
        String formatString = null;

        switch (metricType) {
            case RunTime :
                formatString = AppUtils.localize("AutoMessageLineSepRunTimeFmt");
            break;
            case CurrentSplitRunTime :
                formatString = AppUtils.localize("AutoMessageLineSepCurrentSplitRunTimeFmt");
            break;
            case PreviousSplitRunTime :
                formatString = AppUtils.localize("AutoMessageLineSepPreviousSplitRunTimeFmt");
            break;
            case TrailingSplitRunTime :
                formatString = AppUtils.localize("AutoMessageLineSepTrailingSplitRunTimeFmt");
            break;
            case CurrentIntervalRunTime :
                formatString = AppUtils.localize("AutoMessageLineSepCurrentIntervalRunTimeFmt");
            break;
            case PreviousIntervalRunTime :
                formatString = AppUtils.localize("AutoMessageLineSepPreviousIntervalRunTimeFmt");
            break;
        }

        if (formatString != null) {
            final String actTypeName = getActivity().getTypeString("%sTime");
            final String timeString = DurationFormat.format(time, false);
            value = AppUtils.format(formatString, actTypeName, timeString);
        }
    } else {
        String formatString = null;

        switch (metricType) {
            case RunTime :
                formatString = AppUtils.localize("AutoMessageCommaSepRunTimeFmt");
            break;
            case CurrentSplitRunTime :
                formatString = AppUtils.localize("AutoMessageCommaSepCurrentSplitRunTimeFmt");
            break;
            case PreviousSplitRunTime :
                formatString = AppUtils.localize("AutoMessageCommaSepPreviousSplitRunTimeFmt");
            break;
            case TrailingSplitRunTime :
                formatString = AppUtils.localize("AutoMessageCommaSepTrailingSplitRunTimeFmt");
            break;
            case CurrentIntervalRunTime :
                formatString = AppUtils.localize("AutoMessageCommaSepCurrentIntervalRunTimeFmt");
            break;
            case PreviousIntervalRunTime :
                formatString = AppUtils.localize("AutoMessageCommaSepPreviousIntervalRunTimeFmt");
            break;
        }

        if (formatString != null) {
            final String timeString = DurationFormat.format(time, false);
            value = AppUtils.format(formatString, timeString);
        }
    }

    return value;
}
/**
 * Entry type 0 shows the name, 1 the initials and 2 a numbered position. Any other entry type, or
 * an unknown competitor, yields null.
 */
private String getCompetitorText(final int index)
{
    String text = null;
    final Competitor competitor = Competitor.getById(RunStore.getCompetitorId(index));

    if (competitor != null) {
        switch (competitor.getEntryType())
        {
            case 0 :
                text = competitor.getName();
            break;
            case 1 :
                text = competitor.getInitials();
            break;
            case 2 :
                final String formatString = isLineSeparated() ? AppUtils.localize("AutoMessageLineSepCompetitorNumberFmt") : AppUtils.localize("AutoMessageCommaSepCompetitorNumberFmt");
                text = AppUtils.format(formatString, competitor.getPosition());
            break;
        }
    }

    return text;
}
private String formatCompetitorDelta(final String competitorText, double distanceDelta)
{
    String formatString;

    // Zero delta counts as ahead, matching the rank-mode formatters.
    if (distanceDelta >= 0.0) {
        formatString = isLineSeparated() ? AppUtils.localize("AutoMessageLineSepAheadCompetitorFmt") : AppUtils.localize("AutoMessageCommaSepAheadCompetitorFmt");
    } else {
        formatString = isLineSeparated() ? AppUtils.localize("AutoMessageLineSepBehindCompetitorFmt") : AppUtils.localize("AutoMessageCommaSepBehindCompetitorFmt");
    }

    double distance2 = (distanceDelta >= 0.0) ? distanceDelta : - distanceDelta;
    String value = AppUtils.format(formatString, competitorText, AppUtils.formatDistance(RunModel.current().getDistanceUnit(), distance2, false, true, false));

    return value;
}
private String formatCompetitorTimeDelta(final String competitorText, double timeDelta)
{
    String formatString;

    if (timeDelta >= 0.0) {
        formatString = isLineSeparated() ? AppUtils.localize("AutoMessageLineSepAheadCompetitorFmt") : AppUtils.localize("AutoMessageCommaSepAheadCompetitorFmt");
    } else {
        formatString = isLineSeparated() ? AppUtils.localize("AutoMessageLineSepBehindCompetitorFmt") : AppUtils.localize("AutoMessageCommaSepBehindCompetitorFmt");
    }

    double time2 = (timeDelta >= 0.0) ? timeDelta : - timeDelta;

    // Same 359999 s cap. The sign has already been used to pick the ahead or behind template, so
    // only the magnitude is capped.
    if (time2 > 359999.0) {
        time2 = 0.0;
    }

    final String timeString = DurationFormat.format(time2, false);
    final String value = AppUtils.format(formatString, competitorText, timeString);

    return value;
}

// MUTATORS FOLLOW
void setDistance(final double distance)
{
    this.distance = distance;
}

void setExtras(final JSONObject extras)
{
    this.extras = extras;
}

// CONTRACTS FOLLOW
int getNumber()
{
    // Every getter rebuilds all fields first, so each call reflects the current state. Each call
    // also repeats the full build.
    buildMessageFields();

    return counter;
}
String getText()
{
    buildMessageFields();

    return label;
}
int getIndex()
{
    buildMessageFields();

    return kind;
}
String getTitle()
{
    buildMessageFields();

    return title;
}
void postAutoMessage()
{
    Log2.logFormatted("AutoMessage postAutoMessage", "%s, %s", messageKey(), eventKey());

    // When posting is suppressed or offline mode is selected, only local notifications still go
    // out.
    if ((AppUtils.postingSuppressed || Activity2.isSelectedOfflineEnabled()) && (messageType != ShareType.Notify)) {
        return;
    }

    // Email uses the message title as its subject and the stored run title as its body.
    if (messageType == ShareType.Email) {
        final String subject = getTitle();
        final String messageText = RunStore.buildRunTitle(activityId, ViewType.Run);
        AppSettings.sendEmail(subject, messageText, null, trigger);
    } else if (messageType == ShareType.Notify) {
        // Only these four triggers produce a notification. Any other trigger posts nothing.
        if (trigger == ActivityContext.AtTimeInterval) {
            NotificationSettings.presentNotification(getTitle(), NotificationType.Time, AppUtils.localize("AutoMessageAtTimeInterval"), extras);
        } else if (trigger == ActivityContext.AtDistanceInterval) {
            NotificationSettings.presentNotification(getTitle(), NotificationType.Distance, AppUtils.localize("AutoMessageAtDistanceInterval"), extras);
        } else if (trigger == ActivityContext.EndSplit) {
            NotificationSettings.presentNotification(getTitle(), NotificationType.EndSplit, AppUtils.localize("Split"), extras);
        } else if (trigger == ActivityContext.EndInterval) {
            NotificationSettings.presentNotification(getTitle(), NotificationType.EndInterval, AppUtils.localize("LapIntervalTitle"), extras);
        }
    } else if (messageType == ShareType.MyFitnessPalMessage) {
        DeviceHelper.uploadActivity(activityId, getTitle());
    }
}
void setTime(double time)
{
    distanceOverride = time;
}
void setIsInterval(boolean interval)
{
    includeIntervals = interval;
}
void setIsMedian(boolean median)
{
    asAverage = median;
}

private String getSummary()
{
    return null;
}

/**
 * This immutable pair holds a fallback text and a description.
 */
private static final class LabelPair
{
    // FIELDS FOLLOW
    private final String fallbackText;
    private final String description;

    LabelPair(final String fallback, final String descr)
    {
        fallbackText = fallback;
        description = descr;
    } // constructor

    // ACCESSORS FOLLOW
    String getDescription()
    {
        return description;
    }

    String getFallbackText()
    {
        return fallbackText;
    }
} // LabelPair
} // AutoMessageBuilder
