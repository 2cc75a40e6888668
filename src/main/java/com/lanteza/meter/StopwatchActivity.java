/*
 * Drives the stopwatch screen of a run. It builds its view tree in code, turns the start, stop,
 * lap, continue, done and reset buttons into RunModel commands, and keeps the labels, buttons and
 * GPS row in step with the model's run state. Model and app-wide notifications arrive through one
 * ValueSink, and model changes are not drawn at once: handleTap refreshes immediately only within
 * five seconds of a user touch, and otherwise sets stopRequested so the half-second hold timer
 * picks the refresh up. A one-second and a five-second timer refresh the status text and the GPS
 * row, each skipping its work when holdStartTime was reset more recently than its period.
 * markStarted and markStopped start and stop the timers and the model subscriptions as a pair, and
 * releaseViews drops the view references on destroy, so code that touches views must run between
 * createContentView and onDestroy.
 */
package com.lanteza.meter;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import java.text.DateFormat;
import java.util.ArrayList;

/**
 * Entry points are the MeterBaseActivity hooks (onContentReady, createContentView, markStarted,
 * markStopped, onResumeWork, onPauseHook, finishActivity) and the two static helpers; everything
 * private is reached through button listeners, the ValueSink or the timers.
 */
public final class StopwatchActivity extends MeterBaseActivity {
    private LinearLayout rootLayout;
    private LinearLayout topRow;
    /**
     * Shows RunModel's route label; a tap opens the route or path picker.
     */
    private StyledTextView workoutNameButton;
    /**
     * Shows the active activity's plan name or activity name; a tap opens the activities picker.
     */
    private StyledTextView routeButton;

    /**
     * Paged list whose page changes reach lapListListener, which records selectedLapIndex and
     * moves backgroundView's indicator.
     */
    private StopwatchView lapList;
    private RelativeLayout gpsRow;
    /**
     * Page indicator under the lap list: its count and selection follow lapList, and
     * updateBackground sets it active when the black background setting is on.
     */
    private PageIndicator backgroundView;
    private LinearLayout buttonRow;
    /**
     * Only one group of these six buttons is visible at a time, chosen by updateButtons from the
     * run state; updateButtons null-checks only startButton, so all six are assigned in
     * createContentView and cleared in releaseViews together.
     */
    private StyledTextView startButton;
    private StyledTextView stopButton;
    private StyledTextView lapButton;
    private StyledTextView continueButton;
    private StyledTextView doneButton;
    private StyledTextView resetButton;
    /**
     * Right side of the GPS row, showing readiness or a started, stopped or finished time; it
     * shares its slot with statsView, and setStatsVisible shows at most one of the two.
     */
    private StyledTextView2 startedAtLabel;
    /**
     * Icon strip that takes startedAtLabel's place when it has icons and the run is not in review.
     */
    private IconStripView statsView;
    /**
     * Six drawables indexed by GPS status code 0 to 5, loaded in createContentView;
     * updateGpsStatus picks one by code.
     */
    private java.util.ArrayList<Drawable> gpsIcons;
    private ImageView gpsIcon;
    /**
     * Spinner shown in place of an icon while the GPS status is negative.
     */
    private ProgressBar gpsProgressBar;
    private StyledTextView2 gpsStatusLabel;
    /**
     * Red label that, when bad-GPS time is shown, takes the place of gpsStatusLabel.
     */
    private StyledTextView2 statsLabel;
    /**
     * Re-zoned to each run's start time zone before every use, so its time zone is whatever the
     * last formatted run set.
     */
    private DateFormat dateFormat;
    /**
     * Time handed to RunModel with the start, stop or continue command; each press sets it just
     * before the command is sent.
     */
    private TimePoint startTime;
    /**
     * Reset whenever the hold timer starts or performs a deferred refresh; the one- and
     * five-second ticks measure against it.
     */
    private TimePoint holdStartTime;
    /**
     * Half-second timer that performs the refreshes deferred by handleTap.
     */
    private RepeatingTimer shortHoldTimer;
    private RepeatingTimer oneSecondTimer;
    private RepeatingTimer fiveSecondTimer;
    /**
     * Set by handleTap when a change arrives without a recent touch; the next hold tick refreshes
     * the screen and clears it.
     */
    private boolean stopRequested;
    /**
     * Single observer for every subscription; unsubscribe needs this same instance, so it is kept
     * until releaseViews.
     */
    private ValueSink notificationObserver;
    /**
     * Static so the delayed dismiss callback can reach it; null whenever no run dialog is open.
     */
    private static AppAlertDialog runDialog;
    /**
     * Delay runner for the dialog's auto-dismiss; its own callback clears it, so the next dialog
     * creates a fresh one.
     */
    private static DelayedRunner dialogTimer;

    /**
     * Launch arguments that target this activity class.
     */
    static final class StopwatchFactory extends MeterBaseActivity.ActivityIntentExtras {
        StopwatchFactory() {
            super(StopwatchActivity.class);
        }
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        // DateFormat.MEDIUM (2) for the date and DateFormat.SHORT (3) for the time, in the default
        // locale.
        this.dateFormat = DateFormat.getDateTimeInstance(2, 3);
        // Maps each notification name to its handler and ignores any other name; this one sink
        // serves both the five subscriptions below and the two that markStarted adds.
        ValueSink valueSink = new ValueSink() {
            @Override
            public void put(String type, Object model) {
                switch (type) {
                    case "ActivitySetSelectedActivityNotification":
                        onSelectedActivityChanged();
                        return;
                    case "ModelUpdateNotification":
                        onModelUpdated();
                        return;
                    case "StopwatchSettingsStopwatchBackgroundChangedNotification":
                        updateBackground();
                        return;
                    case "UIApplicationSignificantTimeChangeNotification":
                        onSignificantTimeChange();
                        return;
                    case "ABApplicationWillTerminateNotification":
                        StopwatchActivity.this.finishActivity();
                        return;
                    case "ABApplicationDidBecomeActiveTwoSecondsLaterNotification":
                        // Restarting the timers after returning to the foreground also requests a
                        // refresh, because startSecondTimers ends with handleTap.
                        startSecondTimers();
                        startHoldTimer();
                        return;
                    case "ABApplicationDidEnterBackgroundNotification":
                        // No timer runs in the background; they restart on the foreground
                        // notification or in markStarted.
                        cancelHoldTimer();
                        cancelSecondTimers();
                        return;
                    default:
                        return;
                }
            }
        };
        // Stored before subscribing so markStarted, markStopped and releaseViews all act on the
        // same object.
        this.notificationObserver = valueSink;
        // These five subscriptions last for the whole activity; model and selection notifications
        // are added and removed with visibility in markStarted and markStopped.
        NotificationCenter.subscribe("UIApplicationSignificantTimeChangeNotification", valueSink);
        NotificationCenter.subscribe("ABApplicationWillTerminateNotification", this.notificationObserver);
        NotificationCenter.subscribe("StopwatchSettingsStopwatchBackgroundChangedNotification", this.notificationObserver);
        NotificationCenter.subscribe("ABApplicationDidBecomeActiveTwoSecondsLaterNotification", this.notificationObserver);
        NotificationCenter.subscribe("ABApplicationDidEnterBackgroundNotification", this.notificationObserver);
        setTitle(AppUtils.localize("TabRun"));
    }

    @Override
    void onNavigationReselected() {
        super.onNavigationReselected();
        // Re-selecting the tab brings the lap list back to its first page.
        scrollLapListToTop();
    }

    private void scrollLapListToTop() {
        StopwatchView stopwatchView = this.lapList;
        if (stopwatchView != null) {
            stopwatchView.selectPage(0, true);
        }
    }

    /**
     * Writes value as a duration into targetLabel. Negative values become 0 unless
     * preserveNegative is set, a positive value gets a leading plus only with allowOverflow, a
     * negative one always gets a minus, and enableShrinkMessages picks the font size from the text
     * length. A null label makes the call do nothing.
     */
    private void setTimeText(double value, StyledTextView2 targetLabel, boolean preserveNegative, boolean allowOverflow, boolean enableShrinkMessages) {
        if (targetLabel != null) {
            if (!preserveNegative && value < 0.0d) {
                value = 0.0d;
            }
            // 359999 seconds is 99*3600 + 59*60 + 59, so anything past 99:59:59 in either
            // direction, for example 400000, is shown as zero.
            if (value > 359999.0d || value < -359999.0d) {
                value = 0.0d;
            }
            // The magnitude is formatted and the sign added below, so -75 and 75 produce the same
            // digits.
            String formattedDuration = TimeFormat.formatDuration(value < 0.0d ? -value : value, false);
            // Zeroing the value when the formatter returns nothing keeps a sign from being
            // prefixed to empty text.
            if (!AppUtils.isNotEmpty(formattedDuration)) {
                value = 0.0d;
            }
            if (value > 0.0d && allowOverflow) {
                formattedDuration = "+".concat(formattedDuration);
            } else if (value < 0.0d) {
                formattedDuration = "-".concat(formattedDuration);
            }
            targetLabel.setText(formattedDuration);
            if (enableShrinkMessages) {
                // Five or fewer characters keep 45 pt; six or more drop to 40 pt.
                targetLabel.setStyle(AppUtils.textStyle(formattedDuration.length() < 6 ? 45.0f : 40.0f, true));
            }
        }
    }

    /**
     * When the Lap feature is available, announces and records a lap at once; otherwise opens the
     * upgrade screen for that feature as a modal with dismissal kind back.
     */
    private void onLapPressed() {
        if (FeatureGate.isAvailable(Feature.Lap)) {
            Announcer.announceLap();
            RunIntervalController.markLapAt(null, true);
            return;
        }
        UpgradeActivity.UpgradeArgs upgradePromptArgs = new UpgradeActivity.UpgradeArgs();
        upgradePromptArgs.setFeatureId(Feature.Lap);
        upgradePromptArgs.setDismissalKind("back");
        upgradePromptArgs.setModal(true);
        upgradePromptArgs.launch(getActivityContext());
    }

    private void onModelUpdated() {
        // Model changes go through handleTap so that bursts of updates are throttled instead of
        // each redrawing the screen.
        handleTap();
    }

    private void onResetPressed() {
        // Reached from the reset button and from both pickers when they are opened during review.
        RunModel.modelReset();
    }

    /**
     * Opens the activity selection list as a modal. The run state is read before launching, and a
     * run that was in review at that moment is reset right after the picker is launched.
     */
    private void openActivitiesPicker() {
        RunState runState = RunModel.getRunState();
        ActivitiesActivity.ActivitiesIntentBuilder activityPickerArgs = new ActivitiesActivity.ActivitiesIntentBuilder();
        activityPickerArgs.setSelection(true);
        activityPickerArgs.setModal(true);
        activityPickerArgs.launch(getActivityContext());
        if (runState == RunState.Review) {
            onResetPressed();
        }
    }

    private void openRoutePicker() {
        int routeId;
        RunState runState = RunModel.getRunState();
        int runId = RunModel.getRunId();
        // The route to preselect is the one stored for the current run when the run id is valid,
        // otherwise the globally selected route.
        if (RunStore.isValidRunId(runId)) {
            routeId = RunStore.getRouteIdForRun(runId);
        } else {
            routeId = Route.getSelectedRouteId();
        }
        // only an active or stopped run gets the route assigned
        if (runState != RunState.Running && runState != RunState.Stopped) {
            // For every other state, Ready and Review included, the picker receives -1 as the run
            // id.
            runId = -1;
        }
        // When any paths exist, the combined route-and-path picker opens, preselecting the
        // selected path or, when none is selected (-1), the route; with no paths the plain route
        // picker opens.
        if (RunPath.getCount() > 0) {
            SelectRoutePathActivity.PathSelectArgs pathPickerArgs = new SelectRoutePathActivity.PathSelectArgs();
            int pathId = RunPath.getSelectedId();
            if (pathId == -1) {
                pathPickerArgs.setSelectedRouteID(routeId);
            } else {
                pathPickerArgs.setSelectedPathID(pathId);
            }
            pathPickerArgs.setSelectedRoute(true);
            pathPickerArgs.setSelectedPath(true);
            pathPickerArgs.setRouteForRunID(runId);
            pathPickerArgs.setModal(true);
            pathPickerArgs.launch(getActivityContext());
        } else {
            SelectRouteActivity.RouteSelectArgs routePickerArgs = new SelectRouteActivity.RouteSelectArgs();
            routePickerArgs.setSelectedRouteID(routeId);
            routePickerArgs.setSelectedRoute(true);
            routePickerArgs.setRouteForRunID(runId);
            routePickerArgs.setModal(true);
            routePickerArgs.launch(getActivityContext());
        }
        // As in openActivitiesPicker, a run in review is reset once the picker is launched.
        if (runState == RunState.Review) {
            onResetPressed();
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch on the screen stamps lastTapTime, which handleTap reads to choose between an
        // immediate and a deferred refresh.
        AppUtils.lastTapTime = TimePoint.now();
    }

    // Refreshes at once after a recent tap, otherwise leaves it to the hold timer.
    private void handleTap() {
        // lastTapTime lies in the past, so its offset from now is negated into elapsed seconds: a
        // touch 2 s ago gives 2, below 5, and refreshes now, while one 8 s ago defers.
        double secondsSinceLastTap = -AppUtils.lastTapTime.secondsFromNow();
        if (secondsSinceLastTap < 5.0d) {
            startRunFromHold();
        } else {
            // Several model updates between two hold ticks only set the flag again, so the
            // deferred path costs at most one refresh per half second.
            this.stopRequested = true;
        }
    }

    private void openWorkoutSettings() {
        // Opens the stopwatch menu screen as a modal; reached from the settings action of the
        // options menu.
        MeterBaseActivity.ActivityIntentExtras launcher = new StopwatchMenuActivity.StopwatchMenuLauncher();
        launcher.setModal(true);
        launcher.launch(getActivityContext());
    }

    /**
     * Switches the GPS row between its normal and bad-GPS forms. With visible set, statsLabel
     * replaces gpsStatusLabel and startedAtLabel is hidden; without it, gpsStatusLabel returns and
     * either startedAtLabel or statsView is shown on the right.
     */
    private void setStatsVisible(boolean visible) {
        RunState runState = RunModel.getRunState();
        // True here means statsView stays hidden; it turns false only when the strip has icons and
        // the run is not in review, so a running run with icons shows the strip.
        boolean lastEnabledIconIsVisible = true;
        if (this.statsView != null) {
            // Icons are refreshed first so hasIcons reflects the current state.
            this.statsView.refreshIcons();
            if (runState != RunState.Review && this.statsView.hasIcons()) {
                lastEnabledIconIsVisible = false;
            }
        }
        if (visible) {
            View view = this.gpsStatusLabel;
            if (view != null) {
                // 8 is View.GONE and 0 is View.VISIBLE.
                view.setVisibility(8);
            }
            View view2 = this.statsLabel;
            if (view2 != null) {
                view2.setVisibility(0);
            }
            View view3 = this.startedAtLabel;
            if (view3 != null) {
                view3.setVisibility(8);
            }
            IconStripView iconStripView = this.statsView;
            if (iconStripView != null) {
                // In the bad-GPS form the right side shows only the icon strip, and only when it
                // has icons outside review.
                iconStripView.setVisibility(lastEnabledIconIsVisible ? 8 : 0);
            }
        } else {
            View view4 = this.gpsStatusLabel;
            if (view4 != null) {
                view4.setVisibility(0);
            }
            View view5 = this.statsLabel;
            if (view5 != null) {
                view5.setVisibility(8);
            }
            if (lastEnabledIconIsVisible) {
                View view6 = this.startedAtLabel;
                if (view6 != null) {
                    view6.setVisibility(0);
                }
                IconStripView iconStripView2 = this.statsView;
                if (iconStripView2 != null) {
                    iconStripView2.setVisibility(8);
                }
            } else {
                View view7 = this.startedAtLabel;
                if (view7 != null) {
                    view7.setVisibility(8);
                }
                IconStripView iconStripView3 = this.statsView;
                if (iconStripView3 != null) {
                    iconStripView3.setVisibility(0);
                }
            }
        }
    }

    /**
     * Shows a transient dialog with the lap label unless a run dialog is already pending. The work
     * is queued, and the MeterBaseActivity handed to the queued action becomes the dialog's
     * context.
     */
    static void showRunViewDialog() {
        if (AppUtils.runDialogPending == null) {
            MeterBaseActivity.queueActivityRun(new MeterBaseActivity.ActivityRunAction() {
                @Override
                void run(MeterBaseActivity activity) {
                    // Stored in the static field so the delayed callback below can dismiss it.
                    StopwatchActivity.runDialog = new AppAlertDialog(activity);
                    SafeFrameLayout dialogRoot = new SafeFrameLayout(activity);
                    StyledTextView2 dialogLabel = new StyledTextView2(activity);
                    dialogLabel.setText(AppUtils.localize("LapButtonRunViewLabel"));
                    dialogLabel.setStyle(AppUtils.textStyle(36.0f, true));
                    // Wrap-content size (-2), centered (gravity 17 is Gravity.CENTER), with 12 dp
                    // above and 16 dp below the label.
                    FrameLayout.LayoutParams labelLayout = new FrameLayout.LayoutParams(-2, -2);
                    labelLayout.gravity = 17;
                    int offset = AppUtils.dpToPx(12.0f);
                    labelLayout.setMargins(0, offset, 0, AppUtils.dpToPx(4.0f) + offset);
                    dialogRoot.addView(dialogLabel, labelLayout);
                    StopwatchActivity.runDialog.setView(dialogRoot);
                    StopwatchActivity.runDialog.show();
                    // A runner left from an earlier dialog is reused; the callback below clears
                    // it.
                    if (StopwatchActivity.dialogTimer == null) {
                        StopwatchActivity.dialogTimer = new DelayedRunner();
                    }
                    // the dialog closes itself after two seconds
                    StopwatchActivity.dialogTimer.postDelayed(2.0d, new DelayedRunner.Callback() {
                        @Override
                        void invoke(Object sender) {
                            if (StopwatchActivity.runDialog != null) {
                                try {
                                    // Any exception from dismiss is dropped, and finally clears
                                    // the field either way, so a failed dismiss still leaves no
                                    // dialog reference behind.
                                    StopwatchActivity.runDialog.dismiss();
                                } catch (Exception e) {
                                    // ignored
                                } finally {
                                    StopwatchActivity.runDialog = null;
                                }
                            }
                            // Clearing the runner lets the next dialog create a fresh one.
                            StopwatchActivity.dialogTimer = null;
                        }
                    });
                }
            });
        }
    }

    private void startRunAndSync() {
        // The start is announced only when a run can start and start/stop announcements are set to
        // Always; the command is sent regardless.
        if (RunModel.canStartRun() && Announcements.getStartStop() == ControlMode.Always) {
            Announcer.announceStart();
        }
        sendStartCommand();
    }

    private void sendStartCommand() {
        // startRun sets startTime before this call, so the model receives the moment of the tap.
        RunModel.startRun(true, false, false, this.startTime);
    }

    private void onStartPressed() {
        startRun(0.0d);
    }

    /**
     * Takes the tap time as startTime; when the model allows a start, switches the control state
     * to ChangingToRunning and shows the running buttons before the model command is sent, then
     * startRunAndSync announces and sends it.
     */
    private void startRun(double delay) {
        this.startTime = TimePoint.now();
        if (RunModel.canStartRun()) {
            RunModel.setRunControlState(RunState2.ChangingToRunning, this.startTime);
            updateButtons(RunState.Running);
        }
        startRunAndSync();
    }

    /**
     * Does nothing if the timer already exists; otherwise drops any pending deferred refresh and
     * restarts the hold clock before creating the 0.5 s timer.
     */
    private void startHoldTimer() {
        if (this.shortHoldTimer == null) {
            this.stopRequested = false;
            this.holdStartTime = TimePoint.now();
            this.shortHoldTimer = new RepeatingTimer(0.5d, new RepeatingTimer.TimerListener() {
                @Override
                void onFire(RepeatingTimer timer) {
                    StopwatchActivity.this.onHoldElapsed();
                }
            });
        }
    }

    /**
     * Each timer is created only if missing, so repeated calls keep one of each; the closing
     * handleTap brings the screen up to date now or on the next hold tick.
     */
    private void startSecondTimers() {
        if (this.oneSecondTimer == null) {
            this.oneSecondTimer = new RepeatingTimer(1.0d, new RepeatingTimer.TimerListener() {
                @Override
                void onFire(RepeatingTimer timer) {
                    StopwatchActivity.this.onOneSecondElapsed();
                }
            });
        }
        if (this.fiveSecondTimer == null) {
            this.fiveSecondTimer = new RepeatingTimer(5.0d, new RepeatingTimer.TimerListener() {
                @Override
                void onFire(RepeatingTimer timer) {
                    StopwatchActivity.this.onFiveSecondsElapsed();
                }
            });
        }
        handleTap();
    }

    /**
     * Takes the model's current time, not the wall clock, as the stop time; the buttons switch to
     * the stopped set before the model is told, and finishStop then announces and sends the
     * command.
     */
    private void onStopPressed() {
        AppLog.log("StopwatchActivity stopPressed");
        this.startTime = RunModel.getCurrentTime();
        RunModel.setRunControlState(RunState2.ChangingToStopped, this.startTime);
        updateButtons(RunState.Stopped);
        finishStop();
    }

    private void finishStop() {
        AppLog.log("StopwatchVC stopPressed2");
        // Only the announcement depends on the setting; the stop itself is always sent.
        if (Announcements.getStartStop() == ControlMode.Always) {
            Announcer.announceStop();
        }
        sendStopCommand();
    }

    private void sendStopCommand() {
        AppLog.log("StopwatchVC stopPressed3");
        // Sends the stop with the time captured in onStopPressed.
        RunModel.stopRun(true, false, this.startTime);
    }

    private void cancelHoldTimer() {
        RepeatingTimer repeatingTimer = this.shortHoldTimer;
        if (repeatingTimer != null) {
            repeatingTimer.cancel();
            // Nulling the field lets startHoldTimer create a new timer later.
            this.shortHoldTimer = null;
        }
    }

    private void cancelSecondTimers() {
        RepeatingTimer repeatingTimer = this.oneSecondTimer;
        if (repeatingTimer != null) {
            repeatingTimer.cancel();
            this.oneSecondTimer = null;
        }
        RepeatingTimer repeatingTimer2 = this.fiveSecondTimer;
        if (repeatingTimer2 != null) {
            repeatingTimer2.cancel();
            this.fiveSecondTimer = null;
        }
    }

    /**
     * Black is used only when the setting asks for it and the system is in dark mode; every other
     * combination uses the light color, while the indicator follows the setting alone. The four
     * layouts are used without null checks, so this must run after createContentView and before
     * releaseViews.
     */
    private void updateBackground() {
        boolean isStopwatchBackgroundBlack = StopwatchSettings.isBlackBackground();
        int color;
        if (!isStopwatchBackgroundBlack || !AppUtils.isDarkMode()) {
            color = Colors.whiteOpaque2;
        } else {
            color = Colors.blackOpaque;
        }
        this.rootLayout.setBackgroundColor(color);
        this.topRow.setBackgroundColor(color);
        this.buttonRow.setBackgroundColor(color);
        this.gpsRow.setBackgroundColor(color);
        this.backgroundView.setActive(isStopwatchBackgroundBlack);
    }

    /**
     * Refreshes the status text only if the hold clock was reset at least a second ago; a hold
     * refresh within the last second has already updated it.
     */
    private void onOneSecondElapsed() {
        TimePoint timePoint = this.holdStartTime;
        if (timePoint != null && -timePoint.secondsFromNow() >= 1.0d) {
            updateStatusText();
        }
    }

    /**
     * Same rule with five seconds, for the GPS row.
     */
    private void onFiveSecondsElapsed() {
        TimePoint timePoint = this.holdStartTime;
        if (timePoint != null && -timePoint.secondsFromNow() >= 5.0d) {
            updateGpsIcon();
        }
    }

    /**
     * Runs every half second; performs the refresh deferred by handleTap and restarts the hold
     * clock, which also postpones the one- and five-second refreshes.
     */
    private void onHoldElapsed() {
        if (this.stopRequested) {
            startRunFromHold();
            this.holdStartTime = TimePoint.now();
            this.stopRequested = false;
        }
    }

    /**
     * After a clock change the timers are rebuilt so their intervals and the hold clock start from
     * the new time; the second timers are rebuilt only if they were running, so a stopped or
     * backgrounded screen stays idle.
     */
    private void onSignificantTimeChange() {
        cancelHoldTimer();
        startHoldTimer();
        if (this.oneSecondTimer != null) {
            cancelSecondTimers();
            startSecondTimers();
        }
    }

    /**
     * Refreshes names, buttons, status text and GPS row directly, then asks the stats, map and
     * graph updaters to update.
     */
    private void startRunFromHold() {
        updateWorkoutNames();
        updateButtons(RunModel.getRunState());
        updateStatusText();
        updateGpsIcon();
        StopwatchStatsUpdater.scheduleUpdate();
        MapUpdateController.applyIfSpeedLow();
        GraphUpdater.scheduleUpdate();
    }

    /**
     * Skips while StopwatchView is updating or a run dialog is pending. Otherwise Ready shows GPS
     * readiness, a state that is neither running nor in stopLap mode shows the stop or finish
     * time, and any other case shows the start time.
     */
    private void updateStatusText() {
        if (StopwatchView.updating) {
            return;
        }
        if (AppUtils.runDialogPending != null) {
            return;
        }
        RunState runState = RunModel.getRunState();
        // With the stopLap flag set, every state other than Ready is shown as running.
        Boolean flag = SimEnvConfig.getBoolean("stopLap");
        boolean stopLap = flag != null && flag.booleanValue();
        String statusText = null;
        if (runState == RunState.Ready) {
            int gpsStatusCode = RunModel.getGpsStatus();
            // Codes at or above AppUtils.minGPSStatusForStart read as ready to start, lower
            // non-negative codes as poor reception.
            if (gpsStatusCode < 0) {
                statusText = AppUtils.localize("WarmingUpGPSRunVCLabel");
            } else {
                // The GPS row is redrawn here as well, so it follows each Ready status refresh.
                updateGpsStatus(gpsStatusCode);
                if (gpsStatusCode < AppUtils.minGPSStatusForStart) {
                    statusText = AppUtils.localize("PoorGPSReceptionRunVCLabel");
                } else {
                    statusText = AppUtils.localize("ReadyToStart");
                }
            }
        } else if (runState != RunState.Running && !stopLap) {
            // Empty text clears the label when no run data is found.
            statusText = "";
            int activeRunId = RunModel.getRunId();
            if (RunStore.isValidRunId(activeRunId)) {
                RunStore.RunInfo runInfo = RunStore.getRunInfo(activeRunId);
                if (runInfo != null) {
                    TimePoint runStart = runInfo.getStartTime();
                    if (runStart != null) {
                        Double distance = RunModel.getDistance();
                        // The shown time is the run start offset by the model's distance (0 when
                        // null) plus its altitude, as combined by AppUtils.toDateTime.
                        TimePoint displayTime = AppUtils.toDateTime(runStart, (distance != null ? distance.doubleValue() : 0.0d) + RunModel.getAltitude());
                        DateFormat dateFormat2 = this.dateFormat;
                        if (dateFormat2 != null) {
                            dateFormat2.setTimeZone(runInfo.getStartTimeZone());
                            // Stopped reads as StoppedAt; any other non-running state reads as
                            // FinishedAt.
                            statusText = AppUtils.format(AppUtils.localize(runState == RunState.Stopped ? "StoppedAt" : "FinishedAt"), this.dateFormat.format(displayTime));
                        }
                    }
                }
            }
        } else {
            // Running or stopLap: the raw start time is shown; with no run info or no start time
            // the label is set to null text.
            RunStore.RunInfo runInfo2 = RunStore.getRunInfo(RunModel.getRunId());
            if (runInfo2 != null && this.dateFormat != null) {
                TimePoint runStart = runInfo2.getStartTime();
                if (runStart != null) {
                    this.dateFormat.setTimeZone(runInfo2.getStartTimeZone());
                    statusText = AppUtils.format(AppUtils.localize("StartedAt"), this.dateFormat.format(runStart));
                }
            }
        }
        TextView textView = this.startedAtLabel;
        if (textView != null) {
            textView.setText(statusText);
        }
    }

    private void updateGpsIcon() {
        // Same guards as updateStatusText, then redraws the GPS row from the model's current
        // status.
        if (!StopwatchView.updating && AppUtils.runDialogPending == null) {
            updateGpsStatus(RunModel.getGpsStatus());
        }
    }

    // A negative status means the GPS is still warming up.
    private void updateGpsStatus(int gpsStatusCode) {
        if (gpsStatusCode < 0) {
            // The icon is cleared so only the spinner shows.
            this.gpsIcon.setImageDrawable(null);
            View view = this.gpsProgressBar;
            if (view != null) {
                view.setVisibility(0);
            }
        } else {
            View view2 = this.gpsProgressBar;
            if (view2 != null) {
                view2.setVisibility(8);
            }
            // Codes 0 to 5 index the six icons loaded in createContentView; a larger code keeps
            // the previous icon and logs an error.
            if (gpsStatusCode <= 5) {
                java.util.ArrayList<Drawable> icons = this.gpsIcons;
                if (icons != null) {
                    Drawable drawable = icons.get(gpsStatusCode);
                    this.gpsIcon.setImageDrawable(drawable);
                }
            } else {
                AppLog.error("StopwatchView updateGPSStatus", "GPS status out of range");
            }
        }
        // When bad-GPS time display is on and the model reports some, statsLabel shows that
        // duration, clamped at zero, and the row switches to its bad-GPS form; every other case
        // returns it to the normal form.
        if (AppUtils.showBadGpsTime()) {
            RunModel.BadGpsTime badGpsTime = RunModel.getBadGpsTime();
            if (badGpsTime.hasBadTime()) {
                StyledTextView2 label = this.statsLabel;
                if (label != null) {
                    setTimeText(badGpsTime.seconds, label, false, false, false);
                    StyledTextView2 label2 = this.statsLabel;
                    // Appends the localized suffix to the text setTimeText just wrote, separated
                    // by a space.
                    label2.setText(AppUtils.format("%s %s", label2.getText(), AppUtils.localize("StatsItemBadGPSTime")));
                }
                setStatsVisible(true);
            } else {
                setStatsVisible(false);
            }
        } else {
            setStatsVisible(false);
        }
    }

    /**
     * An activity of a training plan shows the plan's name. Any other activity shows its own name
     * or a default.
     */
    private void updateWorkoutNames() {
        if (this.workoutNameButton != null) {
            // The left button shows the model's route label.
            this.workoutNameButton.setText(RunModel.getRouteLabel().getLabel());
        }
        if (this.routeButton != null) {
            Activity2 activity = RunModel.getActiveActivity();
            // With no active activity the right button keeps its previous text.
            if (activity != null) {
                PlanStore.PlanMatch planMatch = PlanStore.findPlanOfActivity(activity.getActivityId());
                String label = planMatch != null ? planMatch.getPlan().getName().getValue() : activity.getNameOrDefault();
                this.routeButton.setText(label);
            }
        }
    }

    private void onSelectedActivityChanged() {
        // Selection changes are throttled the same way as model updates.
        handleTap();
    }

    /**
     * Unsubscribes the observer from every notification first, so no handler runs against views
     * being cleared, then empties each container, drops click listeners and nulls the view fields.
     */
    private void releaseViews() {
        if (this.notificationObserver != null) {
            NotificationCenter.unsubscribeAll(this.notificationObserver);
            this.notificationObserver = null;
        }
        LinearLayout linearLayout = this.rootLayout;
        if (linearLayout != null) {
            linearLayout.removeAllViews();
            this.rootLayout = null;
        }
        LinearLayout linearLayout2 = this.topRow;
        if (linearLayout2 != null) {
            linearLayout2.removeAllViews();
            this.topRow = null;
        }
        StyledTextView styledTextView = this.workoutNameButton;
        if (styledTextView != null) {
            styledTextView.setOnClickListener(null);
            this.workoutNameButton = null;
        }
        StyledTextView styledTextView2 = this.routeButton;
        if (styledTextView2 != null) {
            styledTextView2.setOnClickListener(null);
            this.routeButton = null;
        }
        StopwatchView stopwatchView = this.lapList;
        if (stopwatchView != null) {
            // The lap list is released through its own release call instead of removeAllViews.
            stopwatchView.release();
            this.lapList = null;
        }
        RelativeLayout relativeLayout = this.gpsRow;
        if (relativeLayout != null) {
            relativeLayout.removeAllViews();
            this.gpsRow = null;
        }
        PageIndicator pageIndicator = this.backgroundView;
        if (pageIndicator != null) {
            pageIndicator.removeAllViews();
            this.backgroundView = null;
        }
        LinearLayout linearLayout3 = this.buttonRow;
        if (linearLayout3 != null) {
            linearLayout3.removeAllViews();
            this.buttonRow = null;
        }
        this.startButton = null;
        this.stopButton = null;
        this.lapButton = null;
        this.continueButton = null;
        this.doneButton = null;
        this.resetButton = null;
        this.startedAtLabel = null;
        IconStripView iconStripView = this.statsView;
        if (iconStripView != null) {
            iconStripView.removeAllViews();
            this.statsView = null;
        }
        java.util.ArrayList<Drawable> arrayList = this.gpsIcons;
        if (arrayList != null) {
            arrayList.clear();
            this.gpsIcons = null;
        }
        this.gpsIcon = null;
        this.gpsProgressBar = null;
        this.gpsStatusLabel = null;
        this.statsLabel = null;
        this.dateFormat = null;
        this.startTime = null;
        this.holdStartTime = null;
    }

    @Override
    protected void onDestroy() {
        // Views are released before the base class completes destruction.
        releaseViews();
        super.onDestroy();
    }

    /**
     * Every branch sets all six buttons: Start in Ready; Stop and Lap while running or whenever
     * stopLap is set; Continue and Done when stopped; Reset in any other state, for example
     * Review. Before createContentView or after releaseViews startButton is null and nothing
     * changes.
     */
    private void updateButtons(RunState runState) {
        if (this.startButton != null) {
            Boolean isStopLapBreakMode = SimEnvConfig.getBoolean("stopLap");
            boolean stopLap = isStopLapBreakMode != null && isStopLapBreakMode.booleanValue();
            if (runState == RunState.Ready) {
                this.startButton.setVisibility(0);
                this.stopButton.setVisibility(8);
                this.lapButton.setVisibility(8);
                this.continueButton.setVisibility(8);
                this.doneButton.setVisibility(8);
                this.resetButton.setVisibility(8);
            } else if (runState != RunState.Running && !stopLap) {
                if (runState == RunState.Stopped) {
                    this.startButton.setVisibility(8);
                    this.stopButton.setVisibility(8);
                    this.lapButton.setVisibility(8);
                    this.continueButton.setVisibility(0);
                    this.doneButton.setVisibility(0);
                    this.resetButton.setVisibility(8);
                    return;
                }
                this.startButton.setVisibility(8);
                this.stopButton.setVisibility(8);
                this.lapButton.setVisibility(8);
                this.continueButton.setVisibility(8);
                this.doneButton.setVisibility(8);
                this.resetButton.setVisibility(0);
            } else {
                this.startButton.setVisibility(8);
                this.stopButton.setVisibility(0);
                this.lapButton.setVisibility(0);
                this.continueButton.setVisibility(8);
                this.doneButton.setVisibility(8);
                this.resetButton.setVisibility(8);
            }
        }
    }

    /**
     * Like startRun, but first resets the model's run timer and takes the model's current time
     * instead of the wall clock.
     */
    private void onContinuePressed() {
        RunModel.resetRunTimer();
        this.startTime = RunModel.getCurrentTime();
        if (RunModel.canStartRun()) {
            RunModel.setRunControlState(RunState2.ChangingToRunning, this.startTime);
            updateButtons(RunState.Running);
        }
        sendContinueCommand();
    }

    private void sendContinueCommand() {
        // Same announcement rule as startRunAndSync.
        if (RunModel.canStartRun() && Announcements.getStartStop() == ControlMode.Always) {
            Announcer.announceStart();
        }
        sendResumeCommand();
    }

    private void sendResumeCommand() {
        RunModel.startRun(true, false, false, this.startTime);
    }

    /**
     * Returns the string form of the ItemRegistry page at the last selected lap index, or null
     * while no page has been selected or the index lies past the registry's pages.
     */
    static String currentLapName() {
        if (selectedLapIndex >= 0) {
            ItemRegistry pageList = ItemRegistry.getInstance();
            if (selectedLapIndex < pageList.getPages().size()) {
                return pageList.getPages().get(selectedLapIndex).toString();
            }
        }
        return null;
    }

    private void onDonePressed() {
        // Also reached from the lap button in stopLap mode.
        RunModel.finishRun(true, false, true);
    }

    @Override
    void onResumeWork() {
        super.onResumeWork();
        // Forwards the appear callback to the lap list.
        if (this.lapList != null) {
            this.lapList.onAppear();
        }
    }

    @Override
    void markStopped() {
        super.markStopped();
        cancelHoldTimer();
        if (this.lapList != null) {
            this.lapList.onDisappear();
        }
        cancelSecondTimers();
        NotificationCenter.unsubscribe("ModelUpdateNotification", this.notificationObserver);
        NotificationCenter.unsubscribe("ActivitySetSelectedActivityNotification", this.notificationObserver);
    }

    @Override
    void markStarted() {
        // Starts the timers, brings background and GPS row up to date and subscribes to model and
        // selection changes; the five subscriptions from onContentReady are left as they are.
        super.markStarted();
        startHoldTimer();
        if (this.lapList != null) {
            this.lapList.onWillAppear();
        }
        // startSecondTimers also requests a refresh through handleTap.
        startSecondTimers();
        updateBackground();
        updateGpsStatus(RunModel.getGpsStatus());
        NotificationCenter.subscribe("ModelUpdateNotification", this.notificationObserver);
        NotificationCenter.subscribe("ActivitySetSelectedActivityNotification", this.notificationObserver);
    }

    @Override
    void onPauseHook() {
        super.onPauseHook();
        if (this.lapList != null) {
            this.lapList.onWillDisappear();
        }
    }

    @Override
    void finishActivity() {
        // Timers are stopped before the base class finishes, so no tick runs on a closing screen.
        cancelHoldTimer();
        cancelSecondTimers();
        super.finishActivity();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(AppUtils.localize("SettingsWorkoutSettings"));
        item.setIcon(AppUtils.loadIcon("icon_settings.png", -1));
        // 1 is MenuItem.SHOW_AS_ACTION_IF_ROOM.
        item.setShowAsAction(1);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem it) {
                StopwatchActivity.this.openWorkoutSettings();
                return true;
            }
        });
        return true;
    }

    @Override
    View createContentView() {
        // Builds the screen top to bottom: a row with two equal-width buttons, the lap list taking
        // the remaining height, the page indicator, the row of run buttons and a 28 dp GPS row.
        // Every view field used elsewhere is assigned here.
        this.rootLayout = new LinearLayout(getActivityContext());
        // Orientation 1 is vertical; the rows below use 0, horizontal.
        this.rootLayout.setOrientation(1);
        this.topRow = new LinearLayout(getActivityContext());
        this.topRow.setOrientation(0);
        this.workoutNameButton = new StyledTextView(getActivityContext());
        this.workoutNameButton.applyStyle(buttonFont);
        this.workoutNameButton.setTextColor(Colors.whiteColor);
        this.workoutNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRoutePicker();
            }
        });
        // Width 0 with weight 1 shares the row equally with routeButton; height -1 is
        // MATCH_PARENT.
        LinearLayout.LayoutParams workoutParams = new LinearLayout.LayoutParams(0, -1, 1.0f);
        this.workoutNameButton.setMaxLines(2);
        this.workoutNameButton.setEllipsize(TextUtils.TruncateAt.END);
        this.workoutNameButton.setAllCaps(false);
        workoutParams.setMargins(smallSpacing, 0, 0, 0);
        ViewCompat.setBackgroundTintList(this.workoutNameButton, ColorStates.createButtonTint(this.workoutNameButton.getContext(), Colors.gray62));
        this.topRow.addView(this.workoutNameButton, workoutParams);
        this.routeButton = new StyledTextView(getActivityContext());
        this.routeButton.applyStyle(buttonFont);
        this.routeButton.setTextColor(Colors.whiteColor);
        this.routeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivitiesPicker();
            }
        });
        this.routeButton.setMaxLines(2);
        this.routeButton.setEllipsize(TextUtils.TruncateAt.END);
        this.routeButton.setAllCaps(false);
        LinearLayout.LayoutParams routeParams = new LinearLayout.LayoutParams(0, -1, 1.0f);
        routeParams.setMargins(smallSpacing, 0, smallSpacing, 0);
        this.topRow.addView(this.routeButton, routeParams);
        LinearLayout.LayoutParams topRowParams = new LinearLayout.LayoutParams(-1, -2);
        ViewCompat.setBackgroundTintList(this.routeButton, ColorStates.createButtonTint(this.routeButton.getContext(), Colors.gray62));
        this.rootLayout.addView(this.topRow, topRowParams);
        // 16 is Gravity.CENTER_VERTICAL.
        this.topRow.setGravity(16);
        this.lapList = new StopwatchView(getActivityContext());
        this.lapList.setFragmentManager(getHostFragmentManager());
        this.lapList.setListener(this.lapListListener);
        // Height 0 with weight 1 gives the lap list all the height the other rows leave.
        LinearLayout.LayoutParams lapListParams = new LinearLayout.LayoutParams(-1, 0, 1.0f);
        this.rootLayout.addView(this.lapList, lapListParams);
        this.backgroundView = new PageIndicator(getActivityContext());
        LinearLayout.LayoutParams backgroundParams = new LinearLayout.LayoutParams(-1, -2);
        this.rootLayout.addView(this.backgroundView, backgroundParams);
        this.buttonRow = new LinearLayout(getActivityContext());
        this.buttonRow.setOrientation(0);
        this.startButton = new StyledTextView(getActivityContext());
        this.startButton.setText(AppUtils.localize("StartButtonRunViewLabel"));
        this.startButton.setTextColor(Colors.whiteColor);
        this.startButton.applyStyle(buttonFont);
        this.startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStartPressed();
            }
        });
        // 4 is View.INVISIBLE, so Start keeps its slot until updateButtons picks the visible set;
        // the other buttons start as GONE.
        this.startButton.setVisibility(4);
        this.startButton.setAllCaps(false);
        // All run buttons share a fixed 50 dp height and an equal share of the row's width.
        LinearLayout.LayoutParams startButtonParams = new LinearLayout.LayoutParams(0, lapButtonHeight, 1.0f);
        startButtonParams.setMargins(smallSpacing, 0, smallSpacing, 0);
        ViewCompat.setBackgroundTintList(this.startButton, ColorStates.createButtonTint(this.startButton.getContext(), Colors.materialGreen));
        this.buttonRow.addView(this.startButton, startButtonParams);
        this.stopButton = new StyledTextView(getActivityContext());
        this.stopButton.setText(AppUtils.localize("StopButtonRunViewLabel"));
        this.stopButton.setTextColor(Colors.whiteColor);
        this.stopButton.applyStyle(buttonFont);
        this.stopButton.setVisibility(8);
        this.stopButton.setAllCaps(false);
        this.stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStopPressed();
            }
        });
        LinearLayout.LayoutParams stopButtonParams = new LinearLayout.LayoutParams(0, lapButtonHeight, 1.0f);
        stopButtonParams.setMargins(smallSpacing, 0, 0, 0);
        ViewCompat.setBackgroundTintList(this.stopButton, ColorStates.createButtonTint(this.stopButton.getContext(), Colors.materialRed));
        this.buttonRow.addView(this.stopButton, stopButtonParams);
        this.lapButton = new StyledTextView(getActivityContext());
        this.lapButton.setText(AppUtils.localize("LapButtonRunViewLabel"));
        this.lapButton.setTextColor(Colors.whiteColor);
        this.lapButton.applyStyle(buttonFont);
        this.lapButton.setVisibility(8);
        this.lapButton.setAllCaps(false);
        this.lapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // with the stopLap option the lap button finishes the run
                Boolean isStopLapEnabled = SimEnvConfig.getBoolean("stopLap");
                if (isStopLapEnabled != null && isStopLapEnabled.booleanValue()) {
                    onDonePressed();
                } else {
                    onLapPressed();
                }
            }
        });
        LinearLayout.LayoutParams lapButtonParams = new LinearLayout.LayoutParams(0, lapButtonHeight, 1.0f);
        lapButtonParams.setMargins(smallSpacing, 0, smallSpacing, 0);
        ViewCompat.setBackgroundTintList(this.lapButton, ColorStates.createButtonTint(this.lapButton.getContext(), Colors.materialBlue));
        this.buttonRow.addView(this.lapButton, lapButtonParams);
        this.continueButton = new StyledTextView(getActivityContext());
        this.continueButton.setText(AppUtils.localize("ContinueButtonRunViewLabel"));
        this.continueButton.setTextColor(Colors.whiteColor);
        this.continueButton.applyStyle(buttonFont);
        this.continueButton.setVisibility(8);
        this.continueButton.setAllCaps(false);
        this.continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContinuePressed();
            }
        });
        LinearLayout.LayoutParams continuParams = new LinearLayout.LayoutParams(0, lapButtonHeight, 1.0f);
        continuParams.setMargins(smallSpacing, 0, 0, 0);
        ViewCompat.setBackgroundTintList(this.continueButton, ColorStates.createButtonTint(this.continueButton.getContext(), Colors.materialGreen));
        this.buttonRow.addView(this.continueButton, continuParams);
        this.doneButton = new StyledTextView(getActivityContext());
        this.doneButton.setText(AppUtils.localize("DoneButtonRunViewLabel"));
        this.doneButton.setTextColor(Colors.whiteColor);
        this.doneButton.applyStyle(buttonFont);
        this.doneButton.setVisibility(8);
        this.doneButton.setAllCaps(false);
        this.doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDonePressed();
            }
        });
        LinearLayout.LayoutParams doneParams = new LinearLayout.LayoutParams(0, lapButtonHeight, 1.0f);
        doneParams.setMargins(smallSpacing, 0, smallSpacing, 0);
        ViewCompat.setBackgroundTintList(this.doneButton, ColorStates.createButtonTint(this.doneButton.getContext(), Colors.gray62));
        this.buttonRow.addView(this.doneButton, doneParams);
        this.resetButton = new StyledTextView(getActivityContext());
        this.resetButton.setText(AppUtils.localize("ResetButtonRunViewLabel"));
        this.resetButton.setTextColor(Colors.whiteColor);
        this.resetButton.applyStyle(buttonFont);
        this.resetButton.setVisibility(8);
        this.resetButton.setAllCaps(false);
        this.resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResetPressed();
            }
        });
        LinearLayout.LayoutParams resetParams = new LinearLayout.LayoutParams(0, lapButtonHeight, 1.0f);
        resetParams.setMargins(smallSpacing, 0, smallSpacing, 0);
        this.buttonRow.addView(this.resetButton, resetParams);
        LinearLayout.LayoutParams buttonRowParams = new LinearLayout.LayoutParams(-1, -2);
        buttonRowParams.setMargins(0, tinySpacing, 0, tinySpacing);
        ViewCompat.setBackgroundTintList(this.resetButton, ColorStates.createButtonTint(this.resetButton.getContext(), Colors.gray62));
        this.rootLayout.addView(this.buttonRow, buttonRowParams);
        this.gpsRow = new RelativeLayout(getActivityContext());
        LinearLayout.LayoutParams gpsRowParams = new LinearLayout.LayoutParams(-1, AppUtils.dpToPx(28.0f));
        this.rootLayout.addView(this.gpsRow, gpsRowParams);
        LinearLayout gpsLeft = new LinearLayout(getActivityContext());
        RelativeLayout.LayoutParams gpsLeftParams = new RelativeLayout.LayoutParams(-2, -2);
        // 9 aligns to the parent's left and 15 centers vertically; the right group below uses 11
        // for the parent's right.
        gpsLeftParams.addRule(9);
        gpsLeftParams.addRule(15);
        this.gpsRow.addView(gpsLeft, gpsLeftParams);
        this.gpsIcons = new java.util.ArrayList<>();
        // Six icons, gps0 to gps5, so status codes 0 to 5 map straight to list positions.
        for (int i = 0; i < 6; i++) {
            this.gpsIcons.add(AppUtils.loadIcon(AppUtils.format("gps%d.png", Integer.valueOf(i))));
        }
        this.gpsIcon = new ImageView(getActivityContext());
        LinearLayout.LayoutParams gpsIconParams = new LinearLayout.LayoutParams(-2, -2);
        gpsIconParams.gravity = 16;
        gpsIconParams.setMargins(smallSpacing, 0, 0, 0);
        gpsLeft.addView(this.gpsIcon, gpsIconParams);
        this.gpsProgressBar = new ProgressBar(getActivityContext());
        // Hidden until updateGpsStatus sees a negative status.
        this.gpsProgressBar.setVisibility(8);
        LinearLayout.LayoutParams gpsProgressParams = new LinearLayout.LayoutParams(-2, -2);
        gpsProgressParams.gravity = 16;
        gpsProgressParams.setMargins(smallSpacing, 0, 0, 0);
        gpsLeft.addView(this.gpsProgressBar, gpsProgressParams);
        this.gpsStatusLabel = new StyledTextView2(getActivityContext());
        this.gpsStatusLabel.setStyle(AppUtils.textStyle(15.0f, true));
        this.gpsStatusLabel.setTextColor(Colors.systemGray);
        this.gpsStatusLabel.setText(AppUtils.localize("GPSRunViewLabel"));
        LinearLayout.LayoutParams gpsStatusParams = new LinearLayout.LayoutParams(-2, -2);
        gpsStatusParams.gravity = 16;
        gpsStatusParams.setMargins(smallSpacing, 0, 0, 0);
        gpsLeft.addView(this.gpsStatusLabel, gpsStatusParams);
        this.statsLabel = new StyledTextView2(getActivityContext());
        this.statsLabel.setStyle(AppUtils.textStyle(15.0f, false));
        this.statsLabel.setTextColor(Colors.systemRed);
        LinearLayout.LayoutParams statsParams = new LinearLayout.LayoutParams(-2, -2);
        statsParams.gravity = 16;
        statsParams.setMargins(smallSpacing, 0, 0, 0);
        gpsLeft.addView(this.statsLabel, statsParams);
        LinearLayout gpsRight = new LinearLayout(getActivityContext());
        RelativeLayout.LayoutParams gpsRightParams = new RelativeLayout.LayoutParams(-2, -2);
        gpsRightParams.addRule(11);
        gpsRightParams.addRule(15);
        this.gpsRow.addView(gpsRight, gpsRightParams);
        this.startedAtLabel = new StyledTextView2(getActivityContext());
        this.startedAtLabel.setTextColor(Colors.systemGray);
        this.startedAtLabel.setStyle(AppUtils.textStyle(15.0f, true));
        LinearLayout.LayoutParams startedParams = new LinearLayout.LayoutParams(-2, -2);
        startedParams.gravity = 16;
        startedParams.setMargins(0, 0, smallSpacing, 0);
        gpsRight.addView(this.startedAtLabel, startedParams);
        this.statsView = new IconStripView(getActivityContext());
        LinearLayout.LayoutParams statsViewParams = new LinearLayout.LayoutParams(-2, -2);
        statsViewParams.gravity = 16;
        statsViewParams.setMargins(0, 0, smallSpacing, 0);
        gpsRight.addView(this.statsView, statsViewParams);
        return this.rootLayout;
    }

    /**
     * Instance field initialized at construction, so it exists before createContentView passes it
     * to the lap list. The selected page goes into the static selectedLapIndex, which
     * currentLapName reads.
     */
    private final StopwatchView.PageListener lapListListener = new StopwatchView.PageListener() {
        @Override
        void onPageSelected(int index) {
            StopwatchActivity.selectedLapIndex = index;
            if (StopwatchActivity.this.backgroundView != null) {
                StopwatchActivity.this.backgroundView.setSelected(index);
            }
        }

        @Override
        void onPageCountChanged(int pageCount) {
            if (StopwatchActivity.this.backgroundView != null) {
                StopwatchActivity.this.backgroundView.setCount(pageCount);
            }
        }
    };

    /**
     * Computed once when the class is initialized.
     */
    private static final int lapButtonHeight = AppUtils.dpToPx(50.0f);
    private static final TextStyler buttonFont = AppUtils.textStyle(18.0f, true);
    private static final int smallSpacing = AppUtils.dpToPx(8.0f);
    private static final int tinySpacing = AppUtils.dpToPx(2.0f);
    /**
     * -1 means no page selected yet; being static, it outlives any single instance of the screen.
     */
    private static int selectedLapIndex = -1;
}
