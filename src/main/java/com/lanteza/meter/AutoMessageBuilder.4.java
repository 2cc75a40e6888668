package com.lanteza.meter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Builds the auto-share message text for one target type, keeping a compact form in label/counter
 * and a full form in title/count, each within the target's length limit.
 */
final class AutoMessageBuilder {
    private static DateFormat dateTimeFormat;
    private ShareType messageType;
    private LapEvent trigger;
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
    private boolean splitFlag;
    private boolean intervalFlag;
    private boolean isEnabled;

    private static final class LabelPair {
        private final String fallbackText;
        private final String description;

        LabelPair(String fallbackText, String description) {
            this.fallbackText = fallbackText;
            this.description = description;
        }

        String getDescription() {
            return this.description;
        }

        String getFallbackText() {
            return this.fallbackText;
        }
    }

    /**
     * Precedence: a positive override first, then the live recorder, then the stored run. The
     * result is 0 when the stored run is not found.
     */
    private double resolveDuration() {
        double duration = 0;
        if (AppUtils.isPositiveNumber(this.distanceOverride)) {
            duration = this.distanceOverride;
        } else if (this.fromLiveSource) {
            duration = LiveRecorder.getDuration();
        } else {
            RunData.RunInfo run = RunData.findInfo(this.activityId);
            if (run != null) {
                duration = run.getDuration();
            }
        }

        return duration;
    }

    /**
     * Precedence: a valid distance field, then the live recorder, then the stored run. The result
     * is null when no source gives a value.
     */
    private Double getGrade() {
        Double grade = null;
        if (AppUtils.isValidValue(this.distance)) {
            grade = Double.valueOf(this.distance);
        } else if (this.fromLiveSource) {
            grade = LiveRecorder.getGrade();
        } else {
            RunData.RunInfo run = RunData.findInfo(this.activityId);
            if (run != null) {
                grade = Double.valueOf(run.getGrade());
            }
        }

        return grade;
    }

    /**
     * Only Email and CalendarNote get a GPX link. Every other target gets null.
     */
    private String buildGpxLink() {
        ShareType shareType = this.messageType;
        String linkText;
        if (shareType != ShareType.Email && shareType != ShareType.CalendarNote) {
            linkText = null;
        } else if (this.demoMode) {
            ActivityTypeInfo info = getActivity().getTypeInfo();
            String gpxLink = AppUtils.format("https://%s/a72e4afc2007f905/%s-20100301-1132.gpx",
                    AppUtils.getAppHost(), info.getSlug());
            linkText = AppUtils.format(AppUtils.localize("AutoMessageLineSepGPXLinkFmt"), gpxLink);
        } else {
            // The GPX file is prepared only when both the app and the activity are online. The
            // link is built either way.
            if (!AppUtils.offlineMode && !ActivityRecord.isOffline()) {
                RunData.prepareGpx(this.activityId);
            }
            String gpxLink = RunData.buildImportLink(this.activityId, "https", "gpx", ActivityKind.Run);
            linkText = AppUtils.format(AppUtils.localize("AutoMessageLineSepGPXLinkFmt"), gpxLink);
        }

        return linkText;
    }

    /**
     * A demo always shows 3.0. A stored, not-live activity always shows 0.0, as does a live one
     * with no current grade.
     */
    private String buildGradeText() {
        double grade;
        if (this.demoMode) {
            grade = 3.0;
        } else if (this.fromLiveSource) {
            Double currentGrade = LiveRecorder.getGradePercent();
            if (currentGrade != null) {
                grade = currentGrade;
            } else {
                grade = 0.0;
            }
        } else {
            grade = 0.0;
        }
        // The percent sign is escaped as %% in the format string, so a grade of 3.0 becomes its
        // decimal form followed by "%".
        String gradeText = AppUtils.format("%s%%", AppUtils.formatDecimal(grade));
        return AppUtils.format(AppUtils.localize(isLineSeparated()
                ? "AutoMessageLineSepGradeFmt" : "AutoMessageCommaSepGradeFmt"), gradeText);
    }

    /**
     * Returns null when the heart rate fails AppUtils.isValidHeartRate or the metric has no template.
     * Callers must accept a missing part.
     */
    private String buildHeartRateText(MetricType metric) {
        Double grade = getGrade();
        // A missing grade is passed on as -1.0 to the split and interval lookups.
        double gradeValue = grade != null ? grade.doubleValue() : -1.0;
        double duration = resolveDuration();
        // Value shown in a demo message where a case sets none of its own
        int heartRate = 110;
        // A null from any lookup becomes 0, which the validity check below is expected to reject.
        // Demo maximum cases break early and keep the 110 default.
        switch (metric) {
        case HeartRate: {
            if (this.demoMode) {
                heartRate = 60;
                break;
            }
            Integer value = LiveRecorder.getHeartRate(true);
            heartRate = value != null ? value : 0;
            break;
        }
        case AverageHeartRate: {
            if (this.demoMode) {
                heartRate = 70;
                break;
            }
            if (this.fromLiveSource) {
                Integer value = LiveRecorder.getAverageHeartRate();
                heartRate = value != null ? value : 0;
                break;
            }
            StatQuery query = StatQuery.of(StatType.AvgHeartRate);
            RunData run = RunData.findWithStat(this.activityId, query);
            heartRate = run != null ? run.getAverageHeartRate() : 0;
            break;
        }
        case MaximumHeartRate: {
            if (this.demoMode) {
                break;
            }
            if (this.fromLiveSource) {
                Integer value = LiveRecorder.getMaximumHeartRate();
                heartRate = value != null ? value : 0;
                break;
            }
            StatQuery query = StatQuery.of(StatType.MaxHeartRate);
            RunData run = RunData.findWithStat(this.activityId, query);
            heartRate = run != null ? run.getMaximumHeartRate() : 0;
            break;
        }
        case CurrentSplitAverageHeartRate:
        case PreviousSplitAverageHeartRate:
        case TrailingSplitAverageHeartRate: {
            if (this.demoMode) {
                heartRate = 70;
                break;
            }
            Integer value = RunData.splitAverageHeartRate(this.activityId, AppUtils.splitPeriodFor(metric),
                    gradeValue, duration, this.splitFlag);
            heartRate = value != null ? value : 0;
            break;
        }
        case CurrentIntervalAverageHeartRate:
        case PreviousIntervalAverageHeartRate: {
            if (this.demoMode) {
                heartRate = 70;
                break;
            }
            Integer value = RunData.intervalAverageHeartRate(this.activityId, AppUtils.intervalPeriodFor(metric),
                    gradeValue, duration, this.intervalFlag);
            heartRate = value != null ? value : 0;
            break;
        }
        case CurrentSplitMaximumHeartRate:
        case PreviousSplitMaximumHeartRate:
        case TrailingSplitMaximumHeartRate: {
            if (this.demoMode) {
                break;
            }
            Integer value = RunData.splitMaximumHeartRate(this.activityId, AppUtils.splitPeriodFor(metric),
                    gradeValue, duration, this.splitFlag);
            heartRate = value != null ? value : 0;
            break;
        }
        case CurrentIntervalMaximumHeartRate:
        case PreviousIntervalMaximumHeartRate: {
            if (this.demoMode) {
                break;
            }
            Integer value = RunData.intervalMaximumHeartRate(this.activityId, AppUtils.intervalPeriodFor(metric),
                    gradeValue, duration, this.intervalFlag);
            heartRate = value != null ? value : 0;
            break;
        }
        // Metrics that are not about heart rate produce 0 and so no text.
        default:
            heartRate = 0;
            break;
        }

        String segmentText = null;
        if (AppUtils.isValidHeartRate(heartRate)) {
            String template;
            switch (metric) {
            case HeartRate:
                template = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepHeartRateFmt"
                        : "AutoMessageCommaSepHeartRateFmt");
                break;
            case AverageHeartRate:
                template = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepAverageHeartRateFmt"
                        : "AutoMessageCommaSepAverageHeartRateFmt");
                break;
            case MaximumHeartRate:
                template = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepMaximumHeartRateFmt"
                        : "AutoMessageCommaSepMaximumHeartRateFmt");
                break;
            case CurrentSplitAverageHeartRate:
                template = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentSplitAverageHeartRateFmt"
                        : "AutoMessageCommaSepCurrentSplitAverageHeartRateFmt");
                break;
            case PreviousSplitAverageHeartRate:
                template = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousSplitAverageHeartRateFmt"
                        : "AutoMessageCommaSepPreviousSplitAverageHeartRateFmt");
                break;
            case TrailingSplitAverageHeartRate:
                template = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepTrailingSplitAverageHeartRateFmt"
                        : "AutoMessageCommaSepTrailingSplitAverageHeartRateFmt");
                break;
            case CurrentIntervalAverageHeartRate:
                template = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentIntervalAverageHeartRateFmt"
                        : "AutoMessageCommaSepCurrentIntervalAverageHeartRateFmt");
                break;
            case PreviousIntervalAverageHeartRate:
                template = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousIntervalAverageHeartRateFmt"
                        : "AutoMessageCommaSepPreviousIntervalAverageHeartRateFmt");
                break;
            case CurrentSplitMaximumHeartRate:
                template = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentSplitMaximumHeartRateFmt"
                        : "AutoMessageCommaSepCurrentSplitMaximumHeartRateFmt");
                break;
            case PreviousSplitMaximumHeartRate:
                template = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousSplitMaximumHeartRateFmt"
                        : "AutoMessageCommaSepPreviousSplitMaximumHeartRateFmt");
                break;
            case TrailingSplitMaximumHeartRate:
                template = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepTrailingSplitMaximumHeartRateFmt"
                        : "AutoMessageCommaSepTrailingSplitMaximumHeartRateFmt");
                break;
            case CurrentIntervalMaximumHeartRate:
                template = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentIntervalMaximumHeartRateFmt"
                        : "AutoMessageCommaSepCurrentIntervalMaximumHeartRateFmt");
                break;
            case PreviousIntervalMaximumHeartRate:
                template = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousIntervalMaximumHeartRateFmt"
                        : "AutoMessageCommaSepPreviousIntervalMaximumHeartRateFmt");
                break;
            default:
                template = null;
                break;
            }

            if (template != null) {
                segmentText = AppUtils.format(template, AppUtils.formatHeartRate(heartRate, true));
            }
        }

        return segmentText;
    }

    /**
     * The date format is created lazily once and shared by every builder. The current time renders
     * as eight date digits, a dash and four time digits.
     */
    private String buildKmlLink() {
        if (dateTimeFormat == null) {
            dateTimeFormat = new SimpleDateFormat("yyyyMMdd-HHmm", AppUtils.locale);
        }

        ActivityTypeInfo info = getActivity().getTypeInfo();
        return AppUtils.format("https://%s/a72e4afc2007f905/%s-%s.kml",
                AppUtils.getAppHost(), info.getSlug(), dateTimeFormat.format(TimePoint.now()));
    }

    /**
     * Targets the activity being recorded now.
     */
    private void setupForActivity(ShareType shareType,
            LapEvent triggerEvent) {
        this.messageType = shareType;
        this.trigger = triggerEvent;
        this.fromLiveSource = true;
        this.activityId = LiveRecorder.getActivityId();
        this.demoMode = false;
        resetOutput();
    }

    /**
     * Draft or preview mode: there is no real activity (id -1), so all values come from demo data.
     */
    private void setupForDraft(ShareType shareType,
            LapEvent triggerEvent) {
        this.messageType = shareType;
        this.trigger = triggerEvent;
        this.fromLiveSource = false;
        this.activityId = -1;
        this.demoMode = true;
        resetOutput();
    }

    /**
     * A stored activity is read live when it is the one being recorded now.
     */
    private void setupForActivityId(int activityId,
            ShareType shareType, LapEvent triggerEvent) {
        this.messageType = shareType;
        this.trigger = triggerEvent;
        this.fromLiveSource = (activityId == LiveRecorder.getActivityId());
        this.activityId = activityId;
        this.demoMode = false;
        resetOutput();
    }

    static void resetNames() {
        notifyRunStatus();
    }

    /**
     * Always reads the recorder's current activity, whatever activityId is set. Returns null for
     * other metrics or an empty name.
     */
    private String buildIntervalName(MetricType metric) {
        String intervalName;
        String segmentText = null;
        switch (metric) {
        case CurrentIntervalName:
            intervalName = RunData.intervalName(LiveRecorder.getActivityId(), RecordingPeriod.Current);
            break;
        case PreviousIntervalName:
            intervalName = RunData.intervalName(LiveRecorder.getActivityId(), RecordingPeriod.Previous);
            break;
        default:
            intervalName = null;
            break;
        }

        if (AppUtils.isNotEmpty(intervalName)) {
            String segmentTemplate;
            switch (metric) {
            case CurrentIntervalName:
                segmentTemplate = AppUtils.localize(isLineSeparated()
                        ? "AutoMessageLineSepCurrentIntervalNameFmt" : "AutoMessageCommaSepCurrentIntervalNameFmt");
                break;
            case PreviousIntervalName:
                segmentTemplate = AppUtils.localize(isLineSeparated()
                        ? "AutoMessageLineSepPreviousIntervalNameFmt" : "AutoMessageCommaSepPreviousIntervalNameFmt");
                break;
            default:
                segmentTemplate = null;
                break;
            }

            if (segmentTemplate != null) {
                segmentText = AppUtils.format(segmentTemplate, intervalName);
            }
        }

        return segmentText;
    }

    static void resetCounters() {
        resetState();
    }

    /**
     * Reads from the current live activity. A missing or non-positive number produces no text.
     */
    private String buildIntervalNumber(MetricType metric) {
        int intervalNumber;
        String segmentText = null;
        switch (metric) {
        case CurrentIntervalNumber: {
            Integer number = RunData.intervalNumber(LiveRecorder.getActivityId(), RecordingPeriod.Current);
            intervalNumber = number != null ? number : 0;
            break;
        }
        case PreviousIntervalNumber: {
            Integer number = RunData.intervalNumber(LiveRecorder.getActivityId(), RecordingPeriod.Previous);
            intervalNumber = number != null ? number : 0;
            break;
        }
        default:
            intervalNumber = 0;
            break;
        }

        if (AppUtils.isPositiveValue(intervalNumber)) {
            String segmentTemplate;
            switch (metric) {
            case CurrentIntervalNumber:
                segmentTemplate = AppUtils.localize(isLineSeparated()
                        ? "AutoMessageLineSepCurrentIntervalNumberFmt" : "AutoMessageCommaSepCurrentIntervalNumberFmt");
                break;
            case PreviousIntervalNumber:
                segmentTemplate = AppUtils.localize(isLineSeparated()
                        ? "AutoMessageLineSepPreviousIntervalNumberFmt" : "AutoMessageCommaSepPreviousIntervalNumberFmt");
                break;
            default:
                segmentTemplate = null;
                break;
            }

            if (segmentTemplate != null) {
                segmentText = AppUtils.format(segmentTemplate, intervalNumber);
            }
        }

        return segmentText;
    }

    /**
     * Source order: demo data first, then the live recorder, then the stored run for activityId.
     */
    private ActivityRecord getActivity() {
        ActivityRecord activity = null;
        if (this.demoMode) {
            activity = ActivityRecord.getDemo();
        } else if (this.fromLiveSource) {
            activity = LiveRecorder.getActivity();
        } else {
            activity = RunData.activityFor(this.activityId);
        }

        return activity;
    }

    /**
     * Only the current interval repetition is supported. Any other metric, or a count that is not
     * positive, produces null.
     */
    private String buildRepetitionText(MetricType metric) {
        int repetitionCount = 0;
        boolean lineSeparated = isLineSeparated();
        String segmentText = null;
        switch (metric) {
        case CurrentIntervalRepetition:
            repetitionCount = RunIntervalController.getGroupRound();
            break;
        default:
            repetitionCount = 0;
            break;
        }

        if (AppUtils.isPositiveCount(repetitionCount)) {
            switch (metric) {
            case CurrentIntervalRepetition:
                segmentText = AppUtils.localize(lineSeparated
                        ? "AutoMessageLineSepCurrentIntervalRepetitionFmt"
                        : "AutoMessageCommaSepCurrentIntervalRepetitionFmt");
                break;
            default:
                segmentText = null;
                break;
            }

            if (segmentText != null) {
                segmentText = AppUtils.format(segmentText, repetitionCount);
            }
        }

        return segmentText;
    }

    private String buildActivityName() {
        ActivityRecord activity = getActivity();
        String displayName = activity.getDisplayName();
        boolean lineSeparated = isLineSeparated();
        String labelText = AppUtils.localize(lineSeparated ? "AutoMessageLineSepActivityNameFmt"
                : "AutoMessageCommaSepActivityNameFmt");
        labelText = AppUtils.format(labelText, displayName);
        return labelText;
    }

    /**
     * These targets put each part on its own line. All the others use comma-separated text.
     */
    private boolean isLineSeparated() {
        return this.messageType == ShareType.Email
                || this.messageType == ShareType.CalendarNote
                || this.messageType == ShareType.FacebookDescription;
    }

    /**
     * Skips empty text. counter grows by exactly the number of characters added to label, so the
     * two stay in step.
     */
    private void appendText(String labelUnit) {
        if (AppUtils.isNotEmpty(labelUnit)) {
            this.label = this.label.concat(labelUnit);
            this.counter += labelUnit.length();
        }
    }

    /**
     * Builds the map-link part and, for Twitter only, a shorter fallback. The fallback stays null
     * for every other target, and both texts stay null for a Facebook description.
     */
    private LabelPair buildMessage() {
        String labelText = null;
        String fallbackText = null;

        ShareType shareType = this.messageType;
        if (shareType == ShareType.Email) {
            if (this.demoMode) {
                ActivityTypeInfo activityType = getActivity().getTypeInfo();
                labelText = AppUtils.describeMetric(MetricType.MapLink, activityType);

                String mapLink = buildUrl();
                labelText = AppUtils.format("%s: %s", labelText, mapLink);
                labelText += AppUtils.format("\n%s", AppUtils.format(AppUtils.localize("AutoMessageLineSepImportLinkFmt"),
                        buildKmlLink()));
            } else {
                // Ends of time or distance slices, splits and intervals first push the live track
                // state when sharing is enabled. This runs before the map link is built from the
                // same activity.
                boolean sliceEvent = (this.trigger == LapEvent.AtTimeInterval
                        || this.trigger == LapEvent.AtDistanceInterval
                        || this.trigger == LapEvent.EndSplit
                        || this.trigger == LapEvent.EndInterval);

                if (sliceEvent && this.isEnabled) {
                    notifyStateChange();
                }

                // Real activities link to their stored KML map. Demo messages use buildUrl
                // instead.
                String mapLink = RunData.buildMapLink(this.activityId, "kml");
                labelText = AppUtils.describeMetric(MetricType.MapLink, getActivity().getTypeInfo());
                labelText = AppUtils.format("%s: %s", labelText, mapLink);
                String importLink = RunData.buildImportLink(this.activityId, "https",
                        "kml", ActivityKind.Run);

                labelText += AppUtils.format("\n%s",
                        AppUtils.format(AppUtils.localize("AutoMessageLineSepImportLinkFmt"), importLink));
            }
        } else if (shareType == ShareType.CalendarNote) {
            if (this.demoMode) {
                String mapLink = buildUrl();
                ActivityTypeInfo activityType = getActivity().getTypeInfo();
                labelText = AppUtils.describeMetric(MetricType.MapLink, activityType);
                labelText = AppUtils.format("%s: %s", labelText, mapLink);
            } else {
                boolean simpleEvent = this.trigger == LapEvent.AtTimeInterval
                        || this.trigger == LapEvent.AtDistanceInterval
                        || this.trigger == LapEvent.EndSplit
                        || this.trigger == LapEvent.EndInterval;

                if (simpleEvent && this.isEnabled) {
                    notifyStateChange();
                }

                String mapLink = RunData.buildMapLink(this.activityId, "kml");
                ActivityTypeInfo activityType = getActivity().getTypeInfo();
                labelText = AppUtils.describeMetric(MetricType.MapLink, activityType);
                labelText = AppUtils.format("%s: %s", labelText, mapLink);
            }
        } else if (shareType == ShareType.MyFitnessPalMessage) {
            if (this.demoMode) {
                String mapLink = buildUrl();
                ActivityTypeInfo activityType = getActivity().getTypeInfo();
                labelText = AppUtils.describeMetric(MetricType.MapLink, activityType);
                labelText = AppUtils.format("%s: %s", labelText, mapLink);
            } else {
                String mapLink = RunData.buildMapLink(this.activityId, "kml");
                ActivityTypeInfo activityType = getActivity().getTypeInfo();
                labelText = AppUtils.describeMetric(MetricType.MapLink, activityType);
                labelText = AppUtils.format("%s: %s", labelText, mapLink);
            }
        } else if (shareType == ShareType.DailymileTitle || shareType == ShareType.DailymileMessage) {
            if (this.demoMode) {
                String mapLink = buildUrl();
                labelText = AppUtils.format(AppUtils.localize("DailymileCommaSepMapLinkFmt"), mapLink);
            } else {
                boolean simpleEvent = this.trigger == LapEvent.AtTimeInterval
                        || this.trigger == LapEvent.AtDistanceInterval
                        || this.trigger == LapEvent.EndSplit
                        || this.trigger == LapEvent.EndInterval;

                if (simpleEvent && this.isEnabled) {
                    notifyStateChange();
                }

                String mapLink = RunData.buildMapLink(this.activityId, "kml");
                labelText = AppUtils.format(AppUtils.localize("DailymileCommaSepMapLinkFmt"), mapLink);
            }
        } else if (shareType == ShareType.Twitter) {
            if (this.demoMode) {
                String mapLink = "https://t.co/ra0RnkW";
                labelText = AppUtils.format(AppUtils.localize("AutoMessageCommaSepMapLinkFmt"), mapLink);
                String sessionUrl = AppUtils.format("%s/a72e4afc2007f90...", RunData.getShortLinkBase());
                fallbackText = AppUtils.format(AppUtils.localize("AutoMessageCommaSepMapLinkFmt"), sessionUrl);
            } else {
                boolean simpleEvent = this.trigger == LapEvent.AtTimeInterval
                        || this.trigger == LapEvent.AtDistanceInterval
                        || this.trigger == LapEvent.EndSplit
                        || this.trigger == LapEvent.EndInterval;

                if (simpleEvent && this.isEnabled) {
                    notifyStateChange();
                }

                // The full map link goes into the main text. A shortened copy becomes the
                // fallback, for when the full link does not fit in a tweet.
                String mapLink = RunData.buildMapLink(this.activityId, "kml");
                labelText = AppUtils.format(AppUtils.localize("AutoMessageCommaSepMapLinkFmt"), mapLink);
                String shortLink = mapLink;
                shortLink = AppUtils.sliceText(shortLink, 8);
                shortLink = AppUtils.truncateText(shortLink, 30);
                fallbackText = AppUtils.format(AppUtils.localize("AutoMessageCommaSepMapLinkFmt"), shortLink);
            }
        } else if (shareType == ShareType.FacebookDescription) {
            // A Facebook description carries no map link
        } else {
            if (this.demoMode) {
                String mapLink = buildUrl();
                labelText = AppUtils.format(AppUtils.localize("AutoMessageCommaSepMapLinkFmt"), mapLink);
            } else {
                boolean simpleEvent = this.trigger == LapEvent.AtTimeInterval
                        || this.trigger == LapEvent.AtDistanceInterval
                        || this.trigger == LapEvent.EndSplit
                        || this.trigger == LapEvent.EndInterval;

                if (simpleEvent && this.isEnabled) {
                    notifyStateChange();
                }

                String mapLink = RunData.buildMapLink(this.activityId, "kml");
                labelText = AppUtils.format(AppUtils.localize("AutoMessageCommaSepMapLinkFmt"), mapLink);
            }
        }

        return new LabelPair(labelText, fallbackText);
    }

    /**
     * Uses the same text for both the compact and the full form.
     */
    private void appendField(int fieldIndex, String labelSegment) {
        appendPart(fieldIndex, labelSegment, labelSegment);
    }

    /**
     * Does nothing in offline mode. Otherwise it maps the live state to a track event: Running
     * gives AtTimeInterval, Stopped gives OnStop, and any other state gives OnDone.
     */
    static void notifyStateChange() {
        if (!AppUtils.offlineMode) {
            ActivityState activityState = LiveRecorder.getState();
            LapEvent nextEvent = activityState == ActivityState.Running
                    ? LapEvent.AtTimeInterval : (activityState == ActivityState.Stopped ? LapEvent.OnStop
                    : LapEvent.OnDone);
            RunData.updateTrack(LiveRecorder.getActivityId(), nextEvent);
        }
    }

    /**
     * Adds one part to both the compact and the full text, with a separator suited to the target.
     * The first part that does not fit ends the message: kind is set to its index, and from then
     * on every part is only counted, never appended.
     */
    private void appendPart(int index, String compactLabel,
            String fullLabel) {
        // Facebook titles join parts with " - ". Other targets join them with ", ".
        boolean useTitleFlag = this.messageType == ShareType.FacebookTitle;
        // Line-separated targets other than a Facebook description start each part on a new line.
        // A Facebook description is line-separated too, but it goes through the comma or space
        // branches below.
        boolean useDescriptionFlag = (this.messageType != ShareType.FacebookDescription)
                && isLineSeparated();
        // Empty or null parts are passed on unchanged. appendText and appendMessage are expected
        // to skip them.
        if (AppUtils.isNotEmpty(compactLabel)) {
            compactLabel = AppUtils.sanitizeText(compactLabel);
        }
        if (AppUtils.isNotEmpty(fullLabel)) {
            fullLabel = AppUtils.sanitizeText(fullLabel);
        }
        String separator = ", %s";

        int labelLength = this.label.length();
        // The first part gets no separator. This check reads the compact text only; the full text
        // makes its own check on title below.
        if (labelLength > 0) {
            if (useDescriptionFlag) {
                if (!endsWithTerminator()) {
                    compactLabel = AppUtils.format("\n%s", compactLabel);
                }
            } else if (endsWithTerminator()) {
                compactLabel = AppUtils.format(" %s", compactLabel);
            } else {
                separator = useTitleFlag ? " - %s" : ", %s";
                compactLabel = AppUtils.format(separator, compactLabel);
            }
        }

        // Same separator rules as above, applied to the full text on its own length. The two texts
        // can hold different parts once one of them has overflowed.
        int descriptionLength = this.title.length();
        if (descriptionLength > 0) {
            if (useDescriptionFlag) {
                if (!endsWithTerminator()) {
                    fullLabel = AppUtils.format("\n%s", fullLabel);
                }
            } else if (endsWithTerminator()) {
                fullLabel = AppUtils.format(" %s", fullLabel);
            } else {
                fullLabel = AppUtils.format(useTitleFlag ? " - %s" : ", %s", fullLabel);
            }
        }

        // Notify keeps the default of 255, and Facebook targets set 255 explicitly. Every target
        // not listed here gets -1, which means no limit.
        int maxLength = 255;
        if (this.messageType == ShareType.Twitter) {
            maxLength = 140;
        } else if (this.messageType == ShareType.MyFitnessPalMessage) {
            maxLength = 1000;
        } else if (this.messageType == ShareType.FacebookTitle
                || this.messageType == ShareType.FacebookDescription) {
            maxLength = 255;
        } else if (this.messageType == ShareType.DailymileTitle) {
            maxLength = 1000;
        } else if (this.messageType == ShareType.DailymileMessage) {
            maxLength = 5000;
        } else if (this.messageType != ShareType.Notify) {
            // No length limit for the other targets
            maxLength = -1;
        }

        if (maxLength > 0) {
            int compactLength = compactLabel.length();
            int fullLength = fullLabel.length();
            // The test is strict: the new total must stay below maxLength. Example for Twitter:
            // counter 130, a part of 8 and a message length of 2 give 140, which is not below 140,
            // so the part is deferred.
            if (this.kind == -1 && (this.counter + compactLength
                    + messageLength(true)) < maxLength) {
                appendText(compactLabel);
                appendMessage(fullLabel);
            } else {
                // Only the first part that overflows is recorded. Later parts keep the earliest
                // index.
                if (this.kind == -1) {
                    this.kind = index;
                }
                // The counters keep growing after an overflow, so a later, shorter part still
                // cannot fit. Once kind is set, appending stops for good.
                this.counter += compactLength;
                this.count += fullLength;
            }
        } else {
            appendText(compactLabel);
            appendMessage(fullLabel);
        }
    }
}
