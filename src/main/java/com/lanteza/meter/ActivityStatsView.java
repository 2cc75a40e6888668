/*
 * Shows a scrolling column of label and value rows with the current run's stats, choosing on each
 * refresh between a summary layout and an interval layout. Texts come from two places: the
 * metricListener callbacks registered with StopwatchStatsUpdater, and updateFromActivity, which
 * reads RunModel and RunIntervalController. Most changes go through refreshIfDue, which either
 * rebuilds row visibility at once or sets pendingRefresh for the repeating timer to pick up.
 * onAttachedToWindow builds every row and replays the last lifecycle call recorded in updateMode.
 * onDetachedFromWindow unregisters, cancels the timer and drops all rows and texts.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

final class ActivityStatsView extends ScrollView implements LifecycleListener {
    /**
     * True between onAttachedToWindow and onDetachedFromWindow; the four lifecycle callbacks do
     * their work only while it is set.
     */
    private boolean attached;
    /**
     * Set once a lifecycle callback has done its setup after attach; onPause skips its setup while
     * it is true, and attach resets it to false.
     */
    private boolean initialized;
    /**
     * Set by refreshIfDue when an update is deferred; a timer tick consumes it and clears it.
     */
    private boolean pendingRefresh;

    /**
     * Last lifecycle callback received, kept so onAttachedToWindow can replay it: Continuous for
     * onStart, Once for onStop, OnlyOnce for onPause and Stop for onResume. It is null until one
     * of them runs, and attach then replays nothing.
     */
    private RepeatMode updateMode;
    private RepeatingTimer refreshTimer;
    private ValueSink notificationListener;
    /**
     * Held weakly so the view does not keep its context reachable; once the reference is cleared,
     * resolveContext returns null and no rows can be created.
     */
    private WeakReference<Context> contextRef;

    private LinearLayout container;
    /**
     * Every row built by createRow, in creation order; refreshRows walks it twice per refresh,
     * first to hide and then to commit visibility.
     */
    private ArrayList<StyledTextView2> rowViews;

    /**
     * Styles, colors and top margins for each row kind. They are set in onAttachedToWindow from
     * the dark or light background choice and read by the create*Row helpers.
     */
    private TextStyler labelFont;
    private TextStyler valueFont;
    private TextStyler unitFont;
    private TextStyler detailFont;
    private int labelColor;
    private int valueColor;
    private int unitColor;
    private int detailColor;
    private int labelTopMargin;
    private int valueTopMargin;
    private int unitTopMargin;
    private int detailTopMargin;

    /**
     * Texts shown in the rows. loadLabels and onAttachedToWindow reset them, updateFromActivity
     * and the metricListener callbacks fill them, and refreshRows only reads them.
     */
    private String timeValue;
    private String timeLabel;
    private String distanceValue;
    private String distanceLabel;
    private String paceValue;
    private String paceLabel;
    private String averagePaceValue;
    private String averagePaceLabel;

    private String intervalValue;
    private String intervalLabel;
    private String workoutLabel;
    private String buttonLabel;
    private String activityName;

    private String intervalElapsedValue;
    private String intervalElapsedLabel;
    private String intervalRemainingValue;
    private String intervalRemainingLabel;

    private String totalElapsedValue;
    private String totalElapsedLabel;
    private String totalRemainingValue;
    private String totalRemainingLabel;

    /**
     * Parts of the two total texts: updateFromActivity joins distance and time with " + " into
     * totalElapsedValue and totalRemainingValue.
     */
    private String activityDistance;
    private String activityTotalTime;
    private String activityRemainingDistance;
    private String activityRemainingTime;

    /**
     * The summary layout uses the location, workout, button, activity name, upperTime,
     * distanceRow, paceRow and averagePaceRow views, and the interval layout uses the rest, so one
     * text can feed a row in either layout.
     */
    private StyledTextView2 totalRemainingLabelView;
    private StyledTextView2 totalRemainingValueView;
    private StyledTextView2 paceLabelView;
    private StyledTextView2 paceValueView;
    private StyledTextView2 averagePaceLabelView;
    private StyledTextView2 averagePaceValueView;
    private StyledTextView2 locationLabelView;
    private StyledTextView2 locationValueView;
    private StyledTextView2 workoutLabelView;
    private StyledTextView2 buttonLabelView;
    private StyledTextView2 activityNameView;
    private StyledTextView2 upperTimeLabelView;
    private StyledTextView2 upperTimeValueView;
    private StyledTextView2 distanceRowLabelView;
    private StyledTextView2 distanceRowValueView;
    private StyledTextView2 paceRowLabelView;
    private StyledTextView2 paceRowValueView;
    private StyledTextView2 averagePaceRowLabelView;
    private StyledTextView2 averagePaceRowValueView;
    private StyledTextView2 intervalLabelView;
    private StyledTextView2 intervalValueView;
    private StyledTextView2 intervalElapsedLabelView;
    private StyledTextView2 intervalElapsedValueView;
    private StyledTextView2 intervalRemainingLabelView;
    private StyledTextView2 intervalRemainingValueView;
    private StyledTextView2 distanceLabelView;
    private StyledTextView2 distanceValueView;
    private StyledTextView2 timeLabelView;
    private StyledTextView2 timeValueView;
    private StyledTextView2 totalElapsedLabelView;
    private StyledTextView2 totalElapsedValueView;

    /**
     * Current interval type from RunIntervalController; RunTime or Distance selects the interval
     * layout in refreshRows.
     */
    private MetricType3 activityType;
    /**
     * Set by updateFromActivity. The two single flags hold when the activity has exactly one
     * interval of that kind, isTimedWorkout mirrors isUsedAsPlanActivity, and isOtherActivity
     * hides the distance and pace rows.
     */
    private boolean isSingleRunTime;
    private boolean isSingleDistance;
    private boolean isTimedWorkout;
    private boolean isOtherActivity;

    private TimePoint dataSource;

    /**
     * Only binds the context; styles, container and rows are built on attach.
     */
    ActivityStatsView(Context context) {
        super(context);
        bindContext(context);
    }

    private StyledTextView2 createValueRow() {
        // -1 and -2 are the Android MATCH_PARENT and WRAP_CONTENT values: full width, with height
        // fitted to the text. The other row helpers differ only in style, color and top margin.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, valueTopMargin, 0, 0);
        return createRow(valueFont, valueColor, params);
    }

    private StyledTextView2 createUnitRow() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, unitTopMargin, 0, 0);
        return createRow(unitFont, unitColor, params);
    }

    /**
     * Builds one styled row and appends it to the container and to rowViews, so rows stack in the
     * order they are created. Returns null without adding anything when the context has been
     * cleared.
     */
    private StyledTextView2 createRow(TextStyler font, int color, LinearLayout.LayoutParams params) {
        Context context = resolveContext();
        if (context == null) {
            return null;
        }

        StyledTextView2 view = new StyledTextView2(context);
        view.setStyle(font);
        view.setTextColor(color);
        container.addView(view, params);
        rowViews.add(view);
        return view;
    }

    private StyledTextView2 createLabelRow() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, labelTopMargin, 0, 0);
        return createRow(labelFont, labelColor, params);
    }

    /**
     * Removes the metric listener and cancels the timer but leaves the rows and texts in place.
     */
    private void teardown() {
        unregisterListener();
        stopTimer();
    }

    private Context resolveContext() {
        return contextRef != null ? contextRef.get() : null;
    }

    /**
     * Chooses which rows to show from the current texts and flags. Visibility is staged: every row
     * is first marked gone, showRow marks the chosen ones visible, and only at the end does
     * applyVisibility commit the result for each row.
     */
    private void refreshRows() {
        if (rowViews != null) {
            for (StyledTextView2 view : rowViews) {
                view.setDesiredVisibility(View.GONE);
            }
        }

        // The interval layout applies when the current interval is RunTime or Distance and the run
        // is not in Review; Review, or any other interval type, falls back to the summary layout.
        boolean intervalMode = activityType == MetricType3.RunTime || activityType == MetricType3.Distance;

        if (RunModel.getRunState() == RunState.Review || !intervalMode) {
            // Location intervals reuse the interval name texts in their own rows instead of the
            // workout or button label and the activity name.
            if (activityType == MetricType3.Location) {
                showRow(locationLabelView, intervalLabel);
                showRow(locationValueView, intervalValue);
            } else {
                if (isTimedWorkout) {
                    showRow(workoutLabelView, workoutLabel);
                } else {
                    showRow(buttonLabelView, buttonLabel);
                }
                showRow(activityNameView, activityName);
            }

            showRow(upperTimeLabelView, timeLabel);
            showRow(upperTimeValueView, timeValue);

            // For Other activities the summary shows only the name or location rows and the time
            // rows.
            if (!isOtherActivity) {
                showRow(distanceRowLabelView, distanceLabel);
                showRow(distanceRowValueView, distanceValue);
            }

            if (!isOtherActivity) {
                showRow(paceRowLabelView, paceLabel);
                showRow(paceRowValueView, paceValue);
                showRow(averagePaceRowLabelView, averagePaceLabel);
                showRow(averagePaceRowValueView, averagePaceValue);
            }
        } else {
            showRow(intervalLabelView, intervalLabel);
            showRow(intervalValueView, intervalValue);

            // The elapsed and remaining rows show only when both values are present, so the pair
            // appears or hides together and never one without the other.
            if (!AppUtils.isBlank(intervalElapsedValue) && !AppUtils.isBlank(intervalRemainingValue) && intervalMode) {
                showRow(intervalElapsedLabelView, intervalElapsedLabel);
                showRow(intervalElapsedValueView, intervalElapsedValue);
            }

            if (!AppUtils.isBlank(intervalRemainingValue) && !AppUtils.isBlank(intervalElapsedValue) && intervalMode) {
                showRow(intervalRemainingLabelView, intervalRemainingLabel);
                showRow(intervalRemainingValueView, intervalRemainingValue);
            }

            // With exactly one RunTime interval and no interval elapsed or remaining text, the
            // distance row stands in; a single Distance interval shows the time row the same way.
            // Example: one RunTime interval with no target time from RunIntervalController keeps
            // the empty interval texts that loadLabels set, so the distance row appears instead.
            if (isSingleRunTime) {
                if (!isOtherActivity && AppUtils.isBlank(intervalElapsedValue) && AppUtils.isBlank(intervalRemainingValue)) {
                    showRow(distanceLabelView, distanceLabel);
                    showRow(distanceValueView, distanceValue);
                }
            } else if (isSingleDistance) {
                if (AppUtils.isBlank(intervalElapsedValue) && AppUtils.isBlank(intervalRemainingValue)) {
                    showRow(timeLabelView, timeLabel);
                    showRow(timeValueView, timeValue);
                }
            } else if (intervalMode) {
                // The total rows follow the same both-present rule; with a single RunTime or
                // Distance interval the single distance or time row is used and these stay hidden.
                if (!AppUtils.isBlank(totalElapsedValue) && !AppUtils.isBlank(totalRemainingValue)) {
                    showRow(totalElapsedLabelView, totalElapsedLabel);
                    showRow(totalElapsedValueView, totalElapsedValue);
                }

                if (!AppUtils.isBlank(totalRemainingValue) && !AppUtils.isBlank(totalElapsedValue)) {
                    showRow(totalRemainingLabelView, totalRemainingLabel);
                    showRow(totalRemainingValueView, totalRemainingValue);
                }
            }

            // Pace rows in the interval layout also depend on MeterApplication.isFeatureEnabled,
            // unlike the pace rows in the summary layout.
            if (MeterApplication.isFeatureEnabled() && !isOtherActivity) {
                showRow(paceLabelView, paceLabel);
                showRow(paceValueView, paceValue);
                showRow(averagePaceLabelView, averagePaceLabel);
                showRow(averagePaceValueView, averagePaceValue);
            }
        }

        if (rowViews != null) {
            for (StyledTextView2 view : rowViews) {
                view.applyVisibility();
            }
        }
    }

    private void bindContext(Context context) {
        contextRef = new WeakReference<>(context);
    }

    /**
     * Fills the fixed labels from localized strings and empties every value text. timeLabel and
     * the pace labels stay empty here; updateFromActivity and the pace callbacks set them later.
     */
    private void loadLabels() {
        intervalLabel = AppUtils.localize("PlanPaneInterval");
        intervalValue = "";
        workoutLabel = AppUtils.localize("PlanPaneWorkout");
        buttonLabel = AppUtils.localize("ActivityButtonRunViewLabel");
        activityName = "";
        intervalElapsedLabel = AppUtils.localize("PlanPaneIntervalElapsed");
        intervalElapsedValue = "";
        intervalRemainingLabel = AppUtils.localize("PlanPaneIntervalRemaining");
        intervalRemainingValue = "";
        totalElapsedLabel = AppUtils.localize("PlanPaneTotalIntervalsElapsed");
        totalElapsedValue = "";
        activityDistance = "";
        activityTotalTime = "";
        totalRemainingLabel = AppUtils.localize("PlanPaneTotalIntervalsRemaining");
        totalRemainingValue = "";
        activityRemainingDistance = "";
        activityRemainingTime = "";
        distanceLabel = AppUtils.localize("distanceRunViewLabel");
        distanceValue = "";
        timeLabel = "";
        timeValue = "";
        paceLabel = "";
        paceValue = "";
        averagePaceLabel = "";
        averagePaceValue = "";
    }

    /**
     * Both notification handlers go through refreshIfDue, so after the first five seconds an
     * activity or run state change waits for the next timer tick.
     */
    private void onRunStateChanged() {
        refreshIfDue();
    }

    private void onActivityChanged() {
        refreshIfDue();
    }

    // Refreshes right away within the first five seconds; later updates are deferred to the refresh timer.
    private void refreshIfDue() {
        // If secondsFromNow returns -3.0, the negation gives 3.0, which is under 5.0, so the
        // update runs now; a result of -12.0 gives 12.0, and only pendingRefresh is set.
        if (-AppUtils.activeSince.secondsFromNow() < 5.0d) {
            updateFromActivity();
        } else {
            pendingRefresh = true;
        }
    }

    /**
     * The view must be non-null. The text is set at once, but the row appears only when
     * refreshRows commits visibility.
     */
    private void showRow(StyledTextView2 view, String text) {
        view.setText(text);
        view.setDesiredVisibility(View.VISIBLE);
    }

    /**
     * Does nothing when a timer already runs, so repeated lifecycle calls still leave one timer.
     * Starting clears pendingRefresh, so only deferrals made after this point are picked up by the
     * ticks.
     */
    private void startTimer() {
        if (refreshTimer == null) {
            pendingRefresh = false;
            dataSource = TimePoint.now();
            // Fires with a 0.5 period. Each tick calls onRefreshTimer, which works only when
            // pendingRefresh is set, so any number of deferred changes between two ticks cost one
            // update.
            refreshTimer = new RepeatingTimer(0.5d, new RepeatingTimer.TimerListener() {
                @Override
                void onFire(RepeatingTimer ticker) {
                    onRefreshTimer();
                }
            });
        }
    }

    /**
     * onStart passes true and resetAndStart passes false; the flag goes straight to
     * StopwatchStatsUpdater.addListener.
     */
    private void registerListener(boolean fresh) {
        StopwatchStatsUpdater.addListener(this.metricListener, fresh);
    }

    /**
     * Works whether or not a timer exists; dataSource is cleared either way.
     */
    private void stopTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        dataSource = null;
    }

    private void unregisterListener() {
        StopwatchStatsUpdater.removeListener(this.metricListener);
    }

    private void onRefreshTimer() {
        if (pendingRefresh) {
            updateFromActivity();
            // dataSource records when the timer started or when the last deferred refresh ran.
            dataSource = TimePoint.now();
            pendingRefresh = false;
        }
    }

    /**
     * Reads the active activity and current interval to set the flags and the Ready-state seed
     * texts, then rebuilds the rows. With no active activity it returns before touching any field,
     * so the rows keep their last state.
     */
    private void updateFromActivity() {
        Activity2 activity = RunModel.getActiveActivity();
        if (activity == null) {
            return;
        }

        // Counts intervals over warm-ups, workouts and cool-downs; intervalRef ends as the first
        // entry of the last non-empty group. Example: one warm-up, no workouts and no cool-downs
        // give count 1 with the warm-up as reference; two warm-ups and one workout give count 3,
        // so neither single flag holds.
        int intervalCount = 0;
        ActivityInterval intervalRef = null;

        if (activity.getWarmUpCount() > 0 && activity.getWarmUps().size() > 0) {
            intervalCount += activity.getWarmUps().size();
            intervalRef = activity.getWarmUps().get(0);
        }
        if (activity.getWorkoutCount() > 0 && activity.getIntervalsWorkouts().size() > 0) {
            intervalCount += activity.getIntervalsWorkouts().size();
            intervalRef = activity.getIntervalsWorkouts().get(0);
        }
        if (activity.getCoolDownCount() > 0 && activity.getCoolDowns().size() > 0) {
            intervalCount += activity.getCoolDowns().size();
            intervalRef = activity.getCoolDowns().get(0);
        }

        // A count of 0 leaves intervalRef null, but the count test fails first, so getKind is
        // never called on it.
        isSingleRunTime = intervalCount == 1 && intervalRef.getKind() == MetricType3.RunTime;
        isSingleDistance = intervalCount == 1 && intervalRef.getKind() == MetricType3.Distance;
        isTimedWorkout = activity.isUsedAsPlanActivity();
        isOtherActivity = activity.getActivityType() == ActivityType.Other;
        activityType = RunIntervalController.getCurrentIntervalType();
        intervalValue = RunIntervalController.getCurrentIntervalName();

        // Before the run starts, elapsed texts are seeded with zero and remaining texts with the
        // targets, so the interval layout has values before any metric callback arrives. A null
        // target leaves the previous interval texts as they were.
        if (RunModel.getRunState() == RunState.Ready
                && (activityType == MetricType3.RunTime || activityType == MetricType3.Distance)) {
            if (activityType == MetricType3.RunTime) {
                Double targetTime = RunIntervalController.getIntervalTargetRunTime();
                if (targetTime != null) {
                    intervalElapsedValue = TimeFormat.formatDuration(0.0d, false);
                    intervalRemainingValue = TimeFormat.formatDuration(targetTime, false);
                }
            } else {
                Double targetDistance = RunIntervalController.getIntervalTargetDistance();
                if (targetDistance != null) {
                    intervalElapsedValue = AppUtils.formatDistance(activity.getDistanceUnit(), 0.0d, false, true, false);
                    intervalRemainingValue = AppUtils.formatDistance(activity.getDistanceUnit(), targetDistance, false, true, false);
                }
            }

            // Activity totals seed the total parts the same way; a missing totals object counts as
            // 0, and a total of 0 empties both of its parts.
            Activity2.Totals totals = activity.getTotals();
            double totalTime = totals != null ? totals.getTime() : 0.0d;
            double totalDistance = totals != null ? totals.getDistance() : 0.0d;

            if (totalTime > 0.0d) {
                activityTotalTime = TimeFormat.formatDuration(0.0d, false);
                activityRemainingTime = TimeFormat.formatDuration(totalTime, false);
            } else {
                activityTotalTime = "";
                activityRemainingTime = "";
            }

            if (totalDistance > 0.0d) {
                activityDistance = AppUtils.formatDistance(activity.getDistanceUnit(), 0.0d, false, true, false);
                activityRemainingDistance = AppUtils.formatDistance(activity.getDistanceUnit(), totalDistance, false, true, false);
            } else {
                activityDistance = "";
                activityRemainingDistance = "";
            }
        }

        // These lines run in every run state, so the total texts are rebuilt from whatever parts
        // the callbacks or the Ready seed last stored.
        activityName = activity.getNameOrDefault();
        totalElapsedValue = AppUtils.join(activityDistance, " + ", activityTotalTime);
        totalRemainingValue = AppUtils.join(activityRemainingDistance, " + ", activityRemainingTime);
        timeLabel = activity.getTypeString("%sTimeUpper");

        refreshRows();
    }

    /**
     * Shared by onStop and onPause: the same steps as onStart, except that it registers with
     * false.
     */
    private void resetAndStart() {
        loadLabels();
        registerListener(false);
        startTimer();
        refreshIfDue();
    }

    private StyledTextView2 createDetailRow() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, detailTopMargin, 0, 0);
        return createRow(detailFont, detailColor, params);
    }

    /**
     * Records Continuous. When attached, it resets the labels, registers with true, starts the
     * timer and refreshes.
     */
    @Override
    public void onStart() {
        this.updateMode = RepeatMode.Continuous;

        if (this.attached) {
            this.loadLabels();
            this.registerListener(true);
            this.startTimer();
            this.refreshIfDue();
            this.initialized = true;
        }
    }

    /**
     * Records Once. When attached, it always reruns setup; startTimer skips creating a second
     * timer if one is already running.
     */
    @Override
    public void onStop() {
        this.updateMode = RepeatMode.Once;

        if (this.attached) {
            this.resetAndStart();
            this.initialized = true;
        }
    }

    /**
     * Records OnlyOnce and runs setup only if no other callback has done so since attach.
     */
    @Override
    public void onPause() {
        this.updateMode = RepeatMode.OnlyOnce;

        if (this.attached && !this.initialized) {
            this.resetAndStart();
            this.initialized = true;
        }
    }

    /**
     * Records Stop. When attached, it unregisters and cancels the timer; the rows keep their last
     * texts.
     */
    @Override
    public void onResume() {
        this.updateMode = RepeatMode.Stop;

        if (this.attached) {
            this.unregisterListener();
            this.stopTimer();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Set first so the lifecycle replay at the end of this method does its work.
        attached = true;
        // Every style and color picks its dark or light variant here, so a change of background
        // takes effect on the next attach.
        boolean dark = StopwatchSettings.isBlackBackground();
        labelFont = AppUtils.textStyle(12.0f, true);
        labelColor = dark ? Colors.systemGray3 : Colors.systemGray4;
        labelTopMargin = AppUtils.dpToPx(4.0f);

        valueFont = AppUtils.textStyle(24.0f, true);
        valueColor = dark ? Colors.appBlueOnBlack : Colors.appBlueOnWhite;
        valueTopMargin = 0;

        unitFont = AppUtils.textStyle(24.0f, true);
        unitColor = dark ? Colors.appYellowOnBlack : Colors.appYellowOnWhite;
        unitTopMargin = 0;

        detailFont = AppUtils.textStyle(24.0f, true);
        detailColor = dark ? Colors.whiteAlt : Colors.gray10b;
        detailTopMargin = 0;

        Context context = resolveContext();

        if (context != null) {
            // Discards any children from an earlier attach before building a fresh container with
            // 32 dp side margins and 8 dp top and bottom margins.
            removeAllViews();

            container = new LinearLayout(context);
            container.setOrientation(LinearLayout.VERTICAL);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2);
            int horizontal = AppUtils.dpToPx(32.0f);
            int vertical = AppUtils.dpToPx(8.0f);
            params.setMargins(horizontal, vertical, horizontal, vertical);
            addView(container, params);
        }

        // The creation order below is the on-screen order, since each row is appended; refreshRows
        // only toggles visibility and never reorders.
        rowViews = new ArrayList<>();

        intervalLabelView = createLabelRow();
        intervalValueView = createValueRow();
        intervalElapsedLabelView = createLabelRow();
        intervalElapsedValueView = createUnitRow();
        intervalRemainingLabelView = createLabelRow();
        intervalRemainingValueView = createUnitRow();
        distanceLabelView = createLabelRow();
        distanceValueView = createUnitRow();
        timeLabelView = createLabelRow();
        timeValueView = createUnitRow();
        totalElapsedLabelView = createLabelRow();
        totalElapsedValueView = createDetailRow();
        totalRemainingLabelView = createLabelRow();
        totalRemainingValueView = createDetailRow();
        paceLabelView = createLabelRow();
        paceValueView = createUnitRow();
        averagePaceLabelView = createLabelRow();
        averagePaceValueView = createUnitRow();
        locationLabelView = createLabelRow();
        locationValueView = createValueRow();
        workoutLabelView = createLabelRow();
        buttonLabelView = createLabelRow();
        activityNameView = createValueRow();
        upperTimeLabelView = createLabelRow();
        upperTimeValueView = createUnitRow();
        distanceRowLabelView = createLabelRow();
        distanceRowValueView = createUnitRow();
        paceRowLabelView = createLabelRow();
        paceRowValueView = createUnitRow();
        averagePaceRowLabelView = createLabelRow();
        averagePaceRowValueView = createUnitRow();

        // Empty texts, so the first refresh below works on empty strings rather than on the nulls
        // left by a previous detach; loadLabels supplies the localized labels later.
        intervalLabel = "";
        intervalValue = "";
        workoutLabel = "";
        buttonLabel = "";
        activityName = "";
        intervalElapsedLabel = "";
        intervalElapsedValue = "";
        intervalRemainingLabel = "";
        intervalRemainingValue = "";
        totalElapsedLabel = "";
        totalElapsedValue = "";
        activityDistance = "";
        activityTotalTime = "";
        totalRemainingLabel = "";
        totalRemainingValue = "";
        activityRemainingDistance = "";
        activityRemainingTime = "";
        distanceLabel = "";
        distanceValue = "";
        timeLabel = "";
        timeValue = "";
        paceLabel = "";
        paceValue = "";
        averagePaceLabel = "";
        averagePaceValue = "";

        // This refresh runs before the subscriptions and the lifecycle replay; initialized is
        // cleared after it, so a replayed onPause performs its setup.
        refreshIfDue();
        initialized = false;

        // Routes notifications by key to the handlers; keys without a case are ignored.
        notificationListener = new ValueSink() {
            @Override
            public void put(String key, Object value) {
                switch (key) {
                    case "ABApplicationWillTerminateNotification":
                        teardown();
                        break;
                    case "RunStateChangedNotification":
                        onRunStateChanged();
                        break;
                    case "ActivitySetSelectedActivityNotification":
                        onActivityChanged();
                        break;
                }
            }
        };

        NotificationCenter.subscribe("ActivitySetSelectedActivityNotification", notificationListener);
        NotificationCenter.subscribe("RunStateChangedNotification", notificationListener);
        NotificationCenter.subscribe("ABApplicationDidFinishLaunchingNotification", notificationListener);

        // Replays the last lifecycle call seen, so a view attached after the host's callback still
        // registers, starts its timer or stays stopped, as that call asked.
        RepeatMode mode = updateMode;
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

    @Override
    protected void onDetachedFromWindow() {
        // Teardown mirrors attach: rows leave the container, styles, texts and row references are
        // dropped, the metric listener and timer stop, and notifications are unsubscribed.
        // attached goes false before super, so later lifecycle callbacks only record updateMode.
        if (container != null) {
            container.removeAllViews();
            container = null;
        }

        labelFont = null;
        valueFont = null;
        unitFont = null;
        detailFont = null;
        dataSource = null;
        unregisterListener();

        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }

        intervalLabel = null;
        intervalValue = null;
        workoutLabel = null;
        buttonLabel = null;
        activityName = null;
        intervalElapsedLabel = null;
        intervalElapsedValue = null;
        intervalRemainingLabel = null;
        intervalRemainingValue = null;
        totalElapsedLabel = null;
        totalElapsedValue = null;
        activityDistance = null;
        activityTotalTime = null;
        totalRemainingLabel = null;
        totalRemainingValue = null;
        activityRemainingDistance = null;
        activityRemainingTime = null;
        distanceLabel = null;
        distanceValue = null;
        timeLabel = null;
        timeValue = null;
        paceLabel = null;
        paceValue = null;
        averagePaceLabel = null;
        averagePaceValue = null;
        activityType = null;

        totalRemainingLabelView = null;
        totalRemainingValueView = null;
        paceLabelView = null;
        paceValueView = null;
        averagePaceLabelView = null;
        averagePaceValueView = null;
        locationLabelView = null;
        locationValueView = null;
        workoutLabelView = null;
        buttonLabelView = null;
        activityNameView = null;
        upperTimeLabelView = null;
        upperTimeValueView = null;
        distanceRowLabelView = null;
        distanceRowValueView = null;
        paceRowLabelView = null;
        paceRowValueView = null;
        averagePaceRowLabelView = null;
        averagePaceRowValueView = null;
        intervalLabelView = null;
        intervalValueView = null;
        intervalElapsedLabelView = null;
        intervalElapsedValueView = null;
        intervalRemainingLabelView = null;
        intervalRemainingValueView = null;
        distanceLabelView = null;
        distanceValueView = null;
        timeLabelView = null;
        timeValueView = null;
        totalElapsedLabelView = null;
        totalElapsedValueView = null;
        rowViews = null;

        if (notificationListener != null) {
            NotificationCenter.unsubscribeAll(notificationListener);
            notificationListener = null;
        }

        removeAllViews();
        attached = false;
        super.onDetachedFromWindow();
    }

    /**
     * Receives metric updates from StopwatchStatsUpdater and writes them into the text fields;
     * most updates then go through refreshIfDue.
     */
    private final SeriesListener metricListener = new SeriesListener() {
        @Override
        boolean isActive() {
            return !StopwatchView.updating && AppUtils.activeSession == null;
        }

        @Override
        boolean isReady(MetricType4 metric) {
            if (StopwatchView.updating) {
                return false;
            }

            if (AppUtils.activeSession != null) {
                return false;
            }

            switch (metric) {
                case ActivityDistance:
                case ActivityTotalTime:
                case ActivityRemainingTime:
                case ActivityRemainingDistance:
                case CurrentIntervalTotalTime:
                case CurrentIntervalDistance:
                case CurrentIntervalRemainingTime:
                case CurrentIntervalRemainingDistance:
                case Distance:
                case RunTime:
                case SpeedPace:
                case AverageSpeedPace:
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onScale(double value, DistanceUnit2 unit, MetricType4 metric) {
            if (metric == MetricType4.ActivityDistance) {
                // Whole-activity values are formatted when positive or when no text exists yet; a
                // zero or negative value over existing text empties it. Example: 2.5 always
                // formats, while 0 formats only while the text is blank and otherwise clears it.
                // onTotalTime, onRemainingDistance and onRemainingTime use the same rule.
                if (value > 0.0d || AppUtils.isBlank(activityDistance)) {
                    activityDistance = AppUtils.formatDistance(unit, value, false, true, false);
                } else {
                    activityDistance = "";
                }
                refreshIfDue();
                return;
            }

            if (metric == MetricType4.CurrentIntervalDistance) {
                // Interval distance counts as elapsed only when the interval has a target
                // distance; the early return keeps it out of the Distance branch either way.
                if (RunIntervalController.getIntervalTargetDistance() != null) {
                    intervalElapsedValue = AppUtils.formatDistance(unit, value, false, true, false);
                    refreshIfDue();
                }
                return;
            }

            if (metric == MetricType4.Distance) {
                distanceValue = AppUtils.formatDistance(unit, value, false, true, false);
                refreshIfDue();
            }
        }

        @Override
        public void onTotalTime(double value, MetricType4 metric) {
            if (metric == MetricType4.ActivityTotalTime) {
                if (value > 0.0d || AppUtils.isBlank(activityTotalTime)) {
                    activityTotalTime = TimeFormat.formatDuration(value, false);
                } else {
                    activityTotalTime = "";
                }
                refreshIfDue();
                return;
            }

            // Elapsed interval time is stored only for intervals with a target run time.
            if (metric == MetricType4.CurrentIntervalTotalTime && RunIntervalController.getIntervalTargetRunTime() != null) {
                intervalElapsedValue = TimeFormat.formatDuration(value, false);
                refreshIfDue();
            }
        }

        @Override
        void onRemainingDistance(double value, DistanceUnit2 unit, MetricType4 metric) {
            if (metric == MetricType4.ActivityRemainingDistance) {
                if (value > 0.0d || AppUtils.isBlank(activityRemainingDistance)) {
                    activityRemainingDistance = AppUtils.formatDistance(unit, value, false, true, false);
                } else {
                    activityRemainingDistance = "";
                }
                refreshIfDue();
                return;
            }

            if (metric == MetricType4.CurrentIntervalRemainingDistance && RunIntervalController.getIntervalTargetDistance() != null) {
                intervalRemainingValue = AppUtils.formatDistance(unit, value, false, true, false);
                refreshIfDue();
            }
        }

        @Override
        void onRemainingTime(double value, MetricType4 metric) {
            if (metric == MetricType4.ActivityRemainingTime) {
                if (value > 0.0d || AppUtils.isBlank(activityRemainingTime)) {
                    activityRemainingTime = TimeFormat.formatDuration(value, false);
                } else {
                    activityRemainingTime = "";
                }
                refreshIfDue();
                return;
            }

            if (metric == MetricType4.CurrentIntervalRemainingTime) {
                // Without a target run time the text is kept, yet refreshIfDue still runs.
                if (RunIntervalController.getIntervalTargetRunTime() != null) {
                    intervalRemainingValue = TimeFormat.formatDuration(value, false);
                }
                refreshIfDue();
            }
        }

        @Override
        void onAverageSpan(double value, DistanceUnit2 unit, MetricType4 metric, MetricType4 unused) {
            // Negative inputs are clamped to zero before formatting.
            if (value < 0.0d) {
                value = 0.0d;
            }

            // Speed texts are stored without calling refreshIfDue, so they show on the next
            // refresh triggered by another update.
            if (metric == MetricType4.Speed) {
                paceLabel = AppUtils.localize("speedRunViewLabel");
                paceValue = AppUtils.formatSpeed(unit, value, true);
            } else if (metric == MetricType4.AverageSpeed) {
                averagePaceLabel = AppUtils.localize("averageSpeedRunViewLabel");
                averagePaceValue = AppUtils.formatSpeed(unit, value, true);
            }
        }

        @Override
        void onRange(double value, double unused) {
            // The second argument is ignored; the value becomes the time text shown by the time
            // rows in both layouts.
            timeValue = TimeFormat.formatDuration(value, false);
            refreshIfDue();
        }

        @Override
        void onValueSpan(double value, DistanceUnit2 unit, MetricType4 metric, MetricType4 unused) {
            if (value < 0.0d) {
                value = 0.0d;
            }

            // Pace and speed share paceLabel and paceValue, so whichever callback ran last decides
            // the label and the unit of that row.
            if (metric == MetricType4.Pace) {
                paceLabel = AppUtils.localize("paceRunViewLabel");
                paceValue = AppUtils.formatDistance(unit, value, true);
            } else if (metric == MetricType4.AveragePace) {
                averagePaceLabel = AppUtils.localize("averagePaceRunViewLabel");
                averagePaceValue = AppUtils.formatDistance(unit, value, true);
            }
        }

        @Override
        void onRangeStart(DistanceUnit2 unit, MetricType4 metric, MetricType4 unused) {
            // Range start and end reset the speed or pace texts to zero without a refresh.
            if (metric == MetricType4.Speed) {
                paceLabel = AppUtils.localize("speedRunViewLabel");
                paceValue = AppUtils.formatSpeed(unit, 0.0d, true);
            } else if (metric == MetricType4.AverageSpeed) {
                averagePaceLabel = AppUtils.localize("averageSpeedRunViewLabel");
                averagePaceValue = AppUtils.formatSpeed(unit, 0.0d, true);
            }
        }

        @Override
        void onRangeEnd(DistanceUnit2 unit, MetricType4 metric, MetricType4 unused) {
            if (metric == MetricType4.Pace) {
                paceLabel = AppUtils.localize("paceRunViewLabel");
                paceValue = AppUtils.formatDistance(unit, 0.0d, true);
            } else if (metric == MetricType4.AveragePace) {
                averagePaceLabel = AppUtils.localize("averagePaceRunViewLabel");
                averagePaceValue = AppUtils.formatDistance(unit, 0.0d, true);
            }
        }
    };
}
