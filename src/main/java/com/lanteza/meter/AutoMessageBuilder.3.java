package com.lanteza.meter;

import java.text.DateFormat;
import java.util.ArrayList;

final class AutoMessageBuilder {
    private static RepeatingTimer timer;
    private static DateFormat dateFormat2;
    private static DateFormat dateFormat;
    private static DateFormat dateTimeFormat;

    /**
     * This pairs a fallback text with an optional description for the label field. Both may be
     * null.
     */
    private static final class LabelPair {
        private final String fallbackText;
        private final String description;

        LabelPair(String fallback, String desc) {
            fallbackText = fallback;
            description = desc;
        }

        String getDescription() {
            return description;
        }

        String getFallbackText() {
            return fallbackText;
        }
    }

    private boolean autoAddPeriod;
    private boolean demoMode;
    private ShareType messageType;
    private boolean fromLiveSource;
    private ActivityContext trigger;
    private boolean asAverage;
    private boolean includeIntervals;
    private int activityId;
    private int counter;
    private String label;
    private String title;

    /**
     * An empty title never counts as terminated. Whether a last character counts as a terminator
     * depends on the line or comma separation mode.
     */
    private boolean endsWithTerminator() {
        int length = title.length();
        boolean endsWithTerminator = false;
        if (length > 0) {
            String lastChar = AppUtils.characterAt(title, length - 1);
            endsWithTerminator = isLineSeparated() ? AppUtils.isLineTerminator(lastChar) : AppUtils.isCommaTerminator(lastChar);
        }
        return endsWithTerminator;
    }

    /**
     * This cancels and clears the shared static timer. Calling it when no timer exists does
     * nothing.
     */
    private static void releaseSharedHandle() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private String getFitLink() {
        // File links exist only for Email and CalendarNote messages. Every other type gets null,
        // so the field is skipped.
        if (messageType != ShareType.Email && messageType != ShareType.CalendarNote) {
            return null;
        }
        String url;
        if (demoMode) {
            ActivityTypeInfo run = getActivity().getType();
            // Demo links are built from the share host and the activity type name, with a fixed
            // path.
            url = AppUtils.format("https://%s/a72e4afc2007f905/%s-20100301-1132.fit", AppUtils.getShareHost(), run.getName());
        } else {
            // The export is queued only when exports are not suppressed and offline mode is off,
            // but the URL is built either way.
            if (!AppUtils.suppressExports && !Activity2.isSelectedOfflineEnabled()) {
                RunStore.queueFitExport(activityId);
            }

            url = RunStore.buildRunFileUrl(activityId, "https", "fit", ViewType.Run);
        }
        return AppUtils.format(AppUtils.localize("AutoMessageLineSepFITLinkFmt"), url);
    }

    private String getTcxLink() {
        if (messageType != ShareType.Email && messageType != ShareType.CalendarNote) {
            return null;
        }
        String url;
        if (demoMode) {
            ActivityTypeInfo run = getActivity().getType();
            url = AppUtils.format("https://%s/a72e4afc2007f905/%s-20100301-1132.tcx", AppUtils.getShareHost(), run.getName());
        } else {
            // This follows the same queuing rule as the FIT link, using the TCX export instead.
            if (!AppUtils.suppressExports && !Activity2.isSelectedOfflineEnabled()) {
                RunStore.queueTcxExport(activityId);
            }

            url = RunStore.buildRunFileUrl(activityId, "https", "tcx", ViewType.Run);
        }
        return AppUtils.format(AppUtils.localize("AutoMessageLineSepTCXLinkFmt"), url);
    }

    private String getBestTiming() {
        if (demoMode) {
            // The fixed -0.01 is scaled by the reciprocal of convertDistance(unit, 1.0), so the
            // demo delta follows the active activity's distance unit.
            double value = 1.0 / AppUtils.convertDistance(RunModel.getActiveActivity().getDistanceUnit(), 1.0) * -0.01;
            return formatModeDelta(RankMode.Best, value);
        } else {
            RouteStore2.NearestSlowerLevel nearestUserLevel = RouteStore2.findNearestSlowerLevel(getRunDistance(), activityId);
            // A level of None means there is nothing to compare against, and the field is dropped.
            return nearestUserLevel.getLevel() != RankMode.None ? formatModeDelta(nearestUserLevel.getLevel(), nearestUserLevel.getDelta()) : null;
        }
    }

    private String getClockDuration(MetricType metricType) {
        Double runTime = getRunTime();
        // When the run time is unknown, -1.0 is passed as the run time to the split and interval
        // stopped-time queries.
        double runTimeValue = -1.0;
        if (runTime != null) {
            runTimeValue = runTime;
        }
        double runDistance = getRunDistance();
        double value = -1.0;
        switch (metricType) {
            case StoppedTime:
                if (demoMode) {
                    value = 146.4;
                } else if (fromLiveSource) {
                    value = RunModel.getStoppedTime();
                } else {
                    RunStore.RunInfo runInfo = RunStore.getRunInfo(activityId);
                    // A run with no stored info counts as having no stopped time.
                    value = runInfo != null ? runInfo.getStoppedTime() : 0.0;
                }
                break;
            case CurrentSplitStoppedTime:
            case PreviousSplitStoppedTime:
            case TrailingSplitStoppedTime:
                if (demoMode) {
                    value = 146.4;
                } else {
                    value = RunStore.getSplitStoppedTime(activityId, AppUtils.getSplitKind(metricType), runTimeValue, runDistance, asAverage);
                }
                break;
            case CurrentIntervalStoppedTime:
            case PreviousIntervalStoppedTime:
                if (demoMode) {
                    value = 146.4;
                } else {
                    value = RunStore.getIntervalStoppedTime(activityId, AppUtils.getIntervalKind(metricType), runTimeValue, runDistance, includeIntervals);
                }
                break;
            case RemainingTime:
                if (demoMode) {
                    value = 1179.6;
                } else {
                    value = 0.0;
                    // Remaining time is only read from a live source with a known run time.
                    // Otherwise it stays 0.
                    if (fromLiveSource && runTime != null) {
                        Double remainingTime = RunModel.getRemainingTime(runTimeValue);
                        if (remainingTime != null) {
                            value = remainingTime;
                        }
                    }
                }
                break;
            case CurrentSplitRemainingTime:
                if (demoMode) {
                    value = 1179.6;
                } else {
                    value = 0.0;
                    if (fromLiveSource) {
                        Double splitRemainingTime = RunModel.getSplitRemainingTime();
                        if (splitRemainingTime != null) {
                            value = splitRemainingTime;
                        }
                    }
                }
                break;
            case CurrentIntervalRemainingTime:
                if (demoMode) {
                    value = 1179.6;
                } else {
                    value = 0.0;
                    if (fromLiveSource) {
                        Double intervalRemainingTime = RunModel.getIntervalRemainingTime();
                        if (intervalRemainingTime != null) {
                            value = intervalRemainingTime;
                        }
                    }
                }
                break;
            default:
                break;
        }

        // Durations beyond 99:59:59 are shown as zero
        if (value > 359999) {
            value = 0;
        }
        String localTemplate;
        // Values that fail the duration check produce null, and the caller then leaves the field
        // out.
        if (!AppUtils.isValidDuration(value)) {
            localTemplate = null;
        } else {
            switch (metricType) {
                case StoppedTime:
                    localTemplate = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepStoppedTimeFmt" : "AutoMessageCommaSepStoppedTimeFmt");
                    break;
                case CurrentSplitStoppedTime:
                    localTemplate = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentSplitStoppedTimeFmt" : "AutoMessageCommaSepCurrentSplitStoppedTimeFmt");
                    break;
                case PreviousSplitStoppedTime:
                    localTemplate = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousSplitStoppedTimeFmt" : "AutoMessageCommaSepPreviousSplitStoppedTimeFmt");
                    break;
                case TrailingSplitStoppedTime:
                    localTemplate = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepTrailingSplitStoppedTimeFmt" : "AutoMessageCommaSepTrailingSplitStoppedTimeFmt");
                    break;
                case CurrentIntervalStoppedTime:
                    localTemplate = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentIntervalStoppedTimeFmt" : "AutoMessageCommaSepCurrentIntervalStoppedTimeFmt");
                    break;
                case PreviousIntervalStoppedTime:
                    localTemplate = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousIntervalStoppedTimeFmt" : "AutoMessageCommaSepPreviousIntervalStoppedTimeFmt");
                    break;
                case RemainingTime:
                    localTemplate = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepRemainingTimeFmt" : "AutoMessageCommaSepRemainingTimeFmt");
                    break;
                case CurrentSplitRemainingTime:
                    localTemplate = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentSplitRemainingTimeFmt" : "AutoMessageCommaSepCurrentSplitRemainingTimeFmt");
                    break;
                case CurrentIntervalRemainingTime:
                    localTemplate = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentIntervalRemainingTimeFmt" : "AutoMessageCommaSepCurrentIntervalRemainingTimeFmt");
                    break;
                default:
                    localTemplate = null;
                    break;
            }
            // A metric with no template of its own ends as null, not as an unformatted duration.
            localTemplate = localTemplate != null ? AppUtils.format(localTemplate, DurationFormat.formatDuration(value, false)) : null;
        }
        return localTemplate;
    }

    private String getBestSpan() {
        if (demoMode) {
            return formatModeTimeDelta(RankMode.Best, -33.6);
        } else {
            Double runTime = getRunTime();
            // Without a run time there is no time comparison, so the field is dropped.
            if (runTime != null) {
                RouteStore2.NearestFasterLevel nearestUserLevel = RouteStore2.findNearestFasterLevel(runTime, activityId);
                if (nearestUserLevel.getLevel() != RankMode.None) {
                    return formatModeTimeDelta(nearestUserLevel.getLevel(), nearestUserLevel.getDelta());
                }
            }

            return null;
        }
    }

    private static void notifyStatus() {
        // A message is scheduled only when auto messaging is on and either a trigger is set or the
        // device is supported. It also needs the run to be Running or Stopped and exports not
        // suppressed.
        if (AppUtils.autoMessagingEnabled && (AppSettings.hasTriggerEnabled() || DeviceHelper.isSupported())) {
            ActivityState state = RunModel.getRunState();
            if ((state == ActivityState.Running || state == ActivityState.Stopped) && !AppUtils.suppressExports) {
                // A stopped run schedules the OnStop context, and a running run schedules
                // AtTimeInterval.
                RunStore.scheduleAutoMessage(RunModel.getRunId(), state == ActivityState.Stopped ? ActivityContext.OnStop : ActivityContext.AtTimeInterval, 310.0);
            }
        }
    }

    private String getCompetitor() {
        String result = null;
        if (demoMode) {
            // The demo competitor distance is half a unit, scaled the same way as the demo best
            // timing.
            double value = 1.0 / AppUtils.convertDistance(RunModel.getActiveActivity().getDistanceUnit(), 1.0) * 0.5;
            result = formatCompetitorDelta(AppUtils.localize("CompetitorDemoName1"), value);
        } else if (RouteStore2.isRealRouteId(getRouteId())) {
            ArrayList<Integer> runIds = RouteStore2.getRunIds(getRouteId());
            if (runIds != null) {
                double distance = getRunDistance();
                for (Integer runId : runIds) {
                    int id = runId;
                    String text = formatCompetitorDelta(getCompetitorText(id), RouteStore2.getBehindBy(distance, activityId, id));
                    // Competitor lines are joined with a newline in line-separated mode and with
                    // ", " otherwise. The first entry is used as is.
                    result = result != null ? AppUtils.format(isLineSeparated() ? "%s\n%s" : "%s, %s", result, text) : text;
                }
            }
        }

        return result;
    }

    private String getTotalTime() {
        double value = 0;
        if (demoMode) {
            value = 1039.8;
        } else {
            Double runTime = getRunTime();
            if (runTime != null) {
                value = runTime;
            }
        }
        double stoppedTime = 0;
        if (demoMode) {
            stoppedTime = 146.4;
        } else if (fromLiveSource) {
            stoppedTime = RunModel.getStoppedTime();
        } else {
            // With no stored run info, the stopped time stays 0 and the total is just the run
            // time.
            RunStore.RunInfo runInfo = RunStore.getRunInfo(activityId);
            if (runInfo != null) {
                stoppedTime = runInfo.getStoppedTime();
            }
        }

        // The total is moving time plus stopped time. Demo example: 1039.8 + 146.4 = 1186.2
        // seconds, shown as about 19:46.
        double result = value + stoppedTime;
        // Durations beyond 99:59:59 are shown as zero
        if (result > 359999) {
            result = 0;
        }

        return AppUtils.format(AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepTotalTimeFmt" : "AutoMessageCommaSepTotalTimeFmt"), DurationFormat.formatDuration(result, false));
    }

    private String getCompetitorPace() {
        String result = null;
        if (demoMode) {
            result = formatCompetitorTimeDelta(AppUtils.localize("CompetitorDemoName1"), 195.0);
        } else if (RouteStore2.isRealRouteId(getRouteId())) {
            Double runTime = getRunTime();
            // The pace comparison needs a known run time. Without one no competitor text is made.
            if (runTime != null) {
                ArrayList<Integer> runIds = RouteStore2.getRunIds(getRouteId());
                if (runIds != null) {
                    for (Integer runId : runIds) {
                        int id = runId;
                        String text = formatCompetitorTimeDelta(getCompetitorText(id), RouteStore2.getAheadBy(runTime, activityId, id));
                        result = result != null ? AppUtils.format(isLineSeparated() ? "%s\n%s" : "%s, %s", result, text) : text;
                    }
                }
            }
        }

        return result;
    }

    /**
     * The timer is restarted only if one is already running. With no timer, nothing is started.
     */
    private static void resetState() {
        if (timer != null) {
            releaseSharedHandle();
            initTimer();
        }
    }

    private void buildMessageFields() {
        // This local counter hides the field of the same name. It is the position within the
        // parsed metric list and goes up once per metric, even when a metric adds no text.
        // appendField therefore always gets the metric's list index, not the number of fields
        // written.
        int counter = 0;
        String metricList;
        switch (messageType) {
            case FacebookTitle:
                metricList = MetricType.toCsv(MetricType.Activity, MetricType.Route);
                break;
            case FacebookDescription:
                metricList = MetricType.toCsv(MetricType.RunTime, MetricType.Distance, MetricType.AverageSpeedPace);
                break;
            case Email:
                metricList = AppSettings.getItemsFor(trigger);
                break;
            case CalendarTitle:
                metricList = CalendarSettings.getTitleItems();
                break;
            case CalendarNote:
                metricList = CalendarSettings.getNoteItems();
                break;
            case Notify:
                metricList = NotificationSettings.getItemsFor(trigger);
                break;
            case MyFitnessPalMessage:
                metricList = DeviceHelper.getDoneItems();
                break;
            default:
                metricList = null;
                break;
        }

        // metricList is null for message types that have no entry above; parseList gets whatever
        // was chosen here.
        ArrayList<MetricType> metrics = MetricType.parseList(metricList);
        // The fields are reset only after the metric list is parsed and before anything is
        // appended, so output from an earlier build never carries over.
        resetFields();

        // The optional leading message goes to both outputs ahead of every metric field.
        String message2 = buildMessage2();
        if (message2 != null) {
            appendText(message2);
            appendMessage(message2);
        }

        for (MetricType type : metrics) {
            String text;
            // Cases are MetricType ordinals
            switch (type.ordinal()) {
                case 1:
                case 78:
                case 114:
                case 146:
                case 94:
                case 130:
                    text = formatRunTime(type);
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 2:
                case 79:
                case 115:
                case 147:
                case 95:
                case 131:
                case 15:
                case 111:
                case 113:
                    text = getClockDuration(type);
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 3:
                case 80:
                case 116:
                case 148:
                case 96:
                case 132:
                case 4:
                case 110:
                case 112:
                    text = formatDistanceMessage(type);
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 26:
                case 28:
                case 30:
                case 81:
                case 117:
                case 32:
                case 84:
                case 120:
                case 149:
                case 97:
                case 133:
                case 100:
                case 136:
                    text = buildSpeedMessage(type);
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 5:
                case 6:
                case 16:
                case 83:
                case 119:
                case 22:
                case 86:
                case 122:
                case 151:
                case 99:
                case 135:
                case 102:
                case 138:
                    // Speed-based activities show these metrics as speed, and all others as pace.
                    text = getActivity().isSpeedBased() ? buildSpeedMessage(type) : buildPacePart(type);
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 27:
                case 29:
                case 31:
                case 82:
                case 118:
                case 33:
                case 85:
                case 121:
                case 150:
                case 98:
                case 134:
                case 101:
                case 137:
                    text = buildPacePart(type);
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 7:
                case 9:
                case 21:
                case 87:
                case 123:
                case 152:
                case 88:
                case 124:
                case 153:
                case 103:
                case 139:
                case 104:
                case 140:
                    text = formatElevationMessage(type);
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 8:
                case 89:
                case 125:
                case 154:
                case 105:
                case 141:
                    text = getMetricValue(type);
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 37:
                case 38:
                case 39:
                case 90:
                case 126:
                case 155:
                case 106:
                case 142:
                case 91:
                case 127:
                case 156:
                case 107:
                case 143:
                    text = buildHeartRateText(type);
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 40:
                case 41:
                case 42:
                case 92:
                case 128:
                case 157:
                case 108:
                case 144:
                case 93:
                case 129:
                case 158:
                case 109:
                case 145:
                    text = buildCadenceMessage(type);
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 182:
                case 183:
                case 184:
                case 186:
                case 189:
                case 192:
                case 195:
                case 198:
                case 187:
                case 190:
                case 193:
                case 196:
                case 199:
                    text = formatCadenceMessage(type);
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 181:
                case 185:
                case 188:
                case 191:
                case 194:
                case 197:
                    text = formatStepsMessage(type);
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 204:
                case 205:
                case 206:
                case 217:
                case 221:
                case 222:
                case 223:
                case 260:
                case 224:
                case 225:
                case 292:
                case 254:
                case 255:
                case 256:
                case 257:
                case 258:
                case 259:
                case 207:
                case 209:
                case 211:
                case 213:
                case 215:
                case 208:
                case 210:
                case 212:
                case 214:
                case 216:
                case 226:
                case 230:
                case 234:
                case 238:
                case 242:
                    text = buildPowerMessage(type);
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 265:
                case 266:
                case 267:
                case 268:
                case 269:
                case 270:
                case 271:
                    text = formatBalanceMessage(type);
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 272:
                case 273:
                case 274:
                case 275:
                case 276:
                case 277:
                    text = formatOutputMessage(type);
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 218:
                case 227:
                case 231:
                case 235:
                case 239:
                case 243:
                    text = buildVariabilityMessage(type);
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 219:
                case 228:
                case 232:
                case 236:
                case 240:
                case 244:
                    text = formatIntensityMessage(type);
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 220:
                case 229:
                case 233:
                case 237:
                case 241:
                case 245:
                    text = formatScoreMessage(type);
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 200:
                case 201:
                    text = buildIntervalName(type);
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 246:
                case 247:
                    text = buildIntervalNumber(type);
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 248:
                    text = buildRepetitionText(type);
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 164:
                case 165:
                case 166:
                case 167:
                case 61:
                case 62:
                case 63:
                case 64:
                case 65:
                case 172:
                case 173:
                case 174:
                case 175:
                case 66:
                case 67:
                case 68:
                case 69:
                case 70:
                case 176:
                case 177:
                case 178:
                case 179:
                    text = buildOdometerPart(type);
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 24:
                    // The name is appended without a null check, unlike most other fields.
                    appendField(counter, getName());
                    break;
                case 10:
                    text = getBestSpan();
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 11:
                    text = getBestTiming();
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 12:
                    text = getSummary();
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 13:
                    LabelPair pair = getLabelPair();
                    // The field is written only when a fallback text exists. The description is
                    // used as the key when present, and otherwise the value is used as its own
                    // key.
                    String labelValue = pair.getFallbackText();
                    if (labelValue != null) {
                        String labelKey = pair.getDescription();
                        if (labelKey == null) {
                            labelKey = labelValue;
                        }
                        appendPart(counter, labelKey, labelValue);
                    }
                    break;
                case 14:
                    text = buildNotes();
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 17:
                    // The activity name is appended without a null check.
                    appendField(counter, getActivityName());
                    break;
                case 18:
                    text = buildArrivalTime();
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 180:
                    text = getTcxLink();
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 253:
                    text = getFitLink();
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 25:
                    text = getGradeText();
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 19:
                    text = getCompetitorPace();
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 20:
                    text = getCompetitor();
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 23:
                    text = getDirectionMessage();
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 34:
                    text = getSummaryText();
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 35:
                    // Total time always produces text, so it is appended without a null check.
                    appendField(counter, getTotalTime());
                    break;
                case 36:
                    text = getGearText();
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 202:
                    text = getCleatText();
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 203:
                    text = getExtraText();
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                default:
                    break;
            }

            // The increment sits outside the switch so that skipped, null or unknown metrics still
            // use up their index.
            ++counter;
        }

        // The ending is checked again after the first append
        appendText(getClosingMessage(!endsWithTerminator()));
        // endsWithTerminator() is called again here rather than reusing the earlier result, so
        // each closing message is chosen from the title as it stands at that moment.
        appendMessage(getClosingMessage(!endsWithTerminator()));
    }
}
