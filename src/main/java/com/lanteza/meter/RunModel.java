/*
 * Keeps one live workout as static state and moves it through the Ready, Running, Stopped and
 * Review states held by stateHolder. startRun creates or resumes the run row and starts the timer,
 * location updates, recorders and one-second model timer; stopRun pauses them; finishRun saves the
 * totals and moves to Review; modelReset goes back to Ready with no run, through clearRun and
 * resetRun. Locations come in through onLocation, which feeds the pipeline and adds distance,
 * while onModelTick adds heart rate, cadence, power samples and climb once a second and writes the
 * totals to the run's row. The getters work out live values from these running sums, the timer and
 * the pipeline, and query stored coordinate, step, interval and run rows for route comparisons and
 * odometers. State changes end with a ModelUpdateNotification so the screens redraw.
 */
package com.lanteza.meter;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;

/**
 * The live workout model. It holds the run being recorded (its id, state, start time, timer,
 * distance and climb), starts and stops the location pipeline, the sensor, step and temperature
 * recorders, intervals and splits with the run, and answers the live values that the stopwatch,
 * maps, graphs, announcements and messages show while the run is in progress.
 */
class RunModel {

    /**
     * Which run of a route counts as best.
     */
    enum SplitMode {
        /**
         * Each mode carries a fixed integer code, 0 to 3 in declaration order, and fromCode looks
         * a mode up by that code.
         */
        FastestAverage(0),
        LeastTime(1),
        GreatestTime(2),
        GreatestDistance(3);

        private final int code;
        /**
         * A reverse lookup from code to mode, filled once by the static block below; if two modes
         * shared a code, the one declared first would be kept.
         */
        private static final SparseArray<SplitMode> byCode = new SparseArray<>();

        static {
            for (SplitMode mode : EnumSet.allOf(SplitMode.class)) {
                if (byCode.get(mode.getCode()) == null) {
                    byCode.put(mode.getCode(), mode);
                }
            }
        }

        SplitMode(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }

        /**
         * Gives null for a code that names no mode, unlike CompassDirection.fromCode, which falls
         * back to None.
         */
        static SplitMode fromCode(int code) {
            return byCode.get(code);
        }
    }

    /**
     * The eight directions of travel, each covering 45 degrees around its bearing.
     */
    enum CompassDirection {
        /**
         * None carries -1 so it can never clash with the sector numbers 0 to 7 that fromBearing
         * works out, counted clockwise from North.
         */
        None(-1),
        North(0),
        Northeast(1),
        East(2),
        Southeast(3),
        South(4),
        Southwest(5),
        West(6),
        Northwest(7);

        private final int code;
        private static final SparseArray<CompassDirection> byCode = new SparseArray<>();

        static {
            for (CompassDirection direction : EnumSet.allOf(CompassDirection.class)) {
                if (byCode.get(direction.getCode()) == null) {
                    byCode.put(direction.getCode(), direction);
                }
            }
        }

        CompassDirection(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }

        /**
         * Unknown codes give None.
         */
        static CompassDirection fromCode(int code) {
            CompassDirection direction = byCode.get(code);
            return direction != null ? direction : None;
        }

        /**
         * A negative bearing means no course is known. 350 and 10 degrees are both North.
         */
        static CompassDirection fromBearing(double bearing) {
            if (bearing < 0.0) {
                return None;
            }
            // Adding 22.5 moves each sector's edge half a sector back, so North covers 337.5 up to
            // 22.5 degrees. For 350: 350 + 22.5 = 372.5, divided by 45 is 8.28, floored to 8, and
            // 8 % 8 = 0 gives North. For 10: 32.5 / 45 floors to 0, North. For 100: 122.5 / 45
            // floors to 2, East. Bearings of 360 or more wrap through the first modulo.
            int sector = (int) Math.floor(((bearing % 360.0) + 22.5) / 45.0) % 8;
            return fromCode(sector);
        }
    }

    /**
     * Receives each compass value while it is registered through registerHeadingUpdate.
     */
    static abstract class HeadingListener {
        abstract void onHeading(float value);
    }

    /**
     * How many whole splits of a length the run has completed.
     */
    static final class DistanceSplit {
        /**
         * The number of whole splits covered, floored; a run 2500 m into 1000 m splits has a count
         * of 2.
         */
        private final int count;
        /**
         * Meters for the distance splits, but seconds when getSplitFor builds a split from an
         * announcement interval.
         */
        private final double length;

        DistanceSplit(int count, double length) {
            this.count = count;
            this.length = length;
        }

        int getCount() {
            return count;
        }

        double getLength() {
            return length;
        }
    }

    /**
     * Either end may be null; odometerRangeFor gives both as null for a metric with no calendar
     * span.
     */
    static class TimeRange {
        private final TimePoint startTime;
        private final TimePoint endTime;

        TimeRange(TimePoint startTime, TimePoint endTime) {
            this.startTime = startTime;
            this.endTime = endTime;
        }

        /**
         * Null for a range with no lower bound.
         */
        TimePoint getStartTime() {
            return startTime;
        }

        TimePoint getEndTime() {
            return endTime;
        }
    }

    /**
     * The odometer's span, with getStart and getEnd as other names for the inherited getters.
     */
    static final class OdometerRange extends TimeRange {
        OdometerRange(TimePoint startTime, TimePoint endTime) {
            super(startTime, endTime);
        }

        TimePoint getStart() {
            return getStartTime();
        }

        TimePoint getEnd() {
            return getEndTime();
        }
    }

    /**
     * The title shown for the live run: a route name or the activity's own name.
     */
    static final class RouteLabel {
        private final String label;
        private final boolean planned;

        RouteLabel(String label, boolean planned) {
            this.label = label;
            this.planned = planned;
        }

        String getLabel() {
            return label;
        }

        /**
         * True when the label is the name of a route, false for the activity's own name.
         */
        boolean isPlanned() {
            return planned;
        }
    }

    /**
     * The planned distance and time of the activity; 0 where it has none.
     */
    static final class RunTotals {
        /**
         * The distance and time come from the active activity's Totals, read fresh by getRunTotals
         * on each call.
         */
        private final double distance;
        private final double time;

        RunTotals(double distance, double time) {
            this.distance = distance;
            this.time = time;
        }

        double getDistance() {
            return distance;
        }

        double getTime() {
            return time;
        }
    }

    static final class BadGpsTime {
        /**
         * Seconds of poor GPS as the pipeline counts them; zero or less means there was none.
         */
        final double seconds;

        BadGpsTime(double seconds) {
            this.seconds = seconds;
        }

        boolean hasBadTime() {
            return seconds > 0.0;
        }

        double getDuration() {
            return seconds;
        }

        String getLabel() {
            return TimeFormat.formatDuration(seconds, true);
        }
    }

    // True while the screens are being told of a model update.
    static boolean updating;
    /**
     * Holds both the run state and the start/stop control state shown by setRunControlState; every
     * state read in this class goes through it.
     */
    private static final RunStateHolder stateHolder = new RunStateHolder();
    // Counts run time; its accumulated value is the time stop detection held the run stopped.
    private static final Odometer runTimer = new Odometer();
    /**
     * Created on first use by getPipeline, and only ever reached through that method.
     */
    private static LocationPipeline pipeline;
    /**
     * Not null exactly while location updates are running, which is how startLocationUpdates knows
     * not to start a second controller.
     */
    private static LocationController locationController;
    /**
     * Not null while the model timer exists; stopModelTimer cancels it and clears it so the next
     * start builds a new one.
     */
    private static RepeatingTimer modelTimer;
    /**
     * Exists only while at least one heading listener is registered.
     */
    private static CompassHeadingSensor compass;
    private static final ArrayList<HeadingListener> headingListeners = new ArrayList<>();
    /**
     * A value of -1 means no heading is known, which fromBearing turns into None.
     */
    private static float heading = -1.0f;

    /**
     * -1 while no run is held; code in this class tests it with RunStore.isValidRunId before using
     * it.
     */
    private static int runId = -1;
    private static TimePoint runStartTime;
    // Set while the model replays a stored run instead of recording one.
    private static boolean replaying;
    // Set while the model follows a run recorded elsewhere.
    private static boolean serverTracker;
    // Duration entered on the support screen.
    private static double calibrationDistance;

    /**
     * The newest location in any state, while lastRunLocation is the last one taken while running,
     * the starting point of the next distance step.
     */
    private static TrackPoint lastLocation;
    private static TrackPoint lastRunLocation;
    private static double distance;
    private static double ascent;
    private static double descent;
    /**
     * Null until the run's first valid altitude, so that first reading adds no climb.
     */
    private static Double lastAltitude;
    /**
     * -1 until a location reports a higher speed; the getters treat zero or less as no speed
     * known.
     */
    private static double maxSpeed = -1.0;
    /**
     * The battery percent when a new run started, -1 when it could not be read; getBatteryUsed
     * then gives 0.
     */
    private static double batteryAtStart = -1.0;

    /**
     * Sums and counts for the averages and maximums taken once a second by onModelTick; a maximum
     * of -1 means no valid reading yet.
     */
    private static int heartRateSum;
    private static int heartRateCount;
    private static int heartRateMax = -1;
    private static int cadenceSum;
    private static int cadenceCount;
    private static int cadenceMax = -1;
    private static int balanceSum;
    private static int balanceCount;
    // One power reading per second of running, in watts.
    private static final ArrayList<Integer> powerSamples = new ArrayList<>();

    /**
     * The units follow the activity type of the run held, or of the selected activity when there
     * is no run.
     */
    static ActivityTypeInfo getUnits() {
        return getActiveActivity().getType();
    }

    // ---------------------------------------------------------------------------------------
    // State

    static RunState getRunState() {
        return stateHolder.getRunState();
    }

    static RunState getState() {
        return getRunState();
    }

    static int getRunId() {
        return runId;
    }

    static int getActiveRunId() {
        return runId;
    }

    static int getCurrentRunId() {
        return runId;
    }

    static boolean isRunActive() {
        return replaying;
    }

    static boolean isServerTracker() {
        return serverTracker;
    }

    /**
     * A run in Review has been finished; Running and Stopped runs are still live.
     */
    static boolean isRunDone() {
        return getRunState() == RunState.Review;
    }

    /**
     * A replayed or followed run is not written to.
     */
    static boolean isRunReadOnly() {
        return replaying || serverTracker;
    }

    /**
     * True while stop detection on the locations holds the run stopped; the sensor tracker falls
     * back on it when the wheel sensor goes quiet.
     */
    static boolean isSensorEnabled() {
        return getPipeline().isStopped();
    }

    static TimePoint getCurrentTime() {
        return TimePoint.now();
    }

    static TimePoint getRunStartTime() {
        return runStartTime;
    }

    /**
     * The activity of the run held, or the selected activity when there is none.
     */
    static Activity2 getActiveActivity() {
        // When no run is held, or the stored run's activity lookup gives null, the selected
        // activity stands in, so the screens show its settings before a run starts.
        if (RunStore.isValidRunId(runId)) {
            Activity2 activity = RunStore.getActivity(runId);
            if (activity != null) {
                return activity;
            }
        }
        return Activity2.getSelected();
    }

    static Activity2 getCurrentActivity() {
        return getActiveActivity();
    }

    static Activity2 getSettings() {
        return getActiveActivity();
    }

    static Activity2 getActivity() {
        return getActiveActivity();
    }

    static Activity2 current() {
        return getActiveActivity();
    }

    static int getRouteId() {
        // While a run is held its stored route is used; before a run starts it is the selected
        // route, the one startRun will record.
        return RunStore.isValidRunId(runId) ? RunStore.getRouteIdForRun(runId) : Route.getSelectedRouteId();
    }

    static int getActiveRouteId() {
        return getRouteId();
    }

    static int getLiveRouteId() {
        return getRouteId();
    }

    static int getSelectedRouteId() {
        return Route.getSelectedRouteId();
    }

    /**
     * The route path the run follows, -1 when it follows none.
     */
    static int getCurrentPathId() {
        int routeId = getRouteId();
        // Route ids that Route.isRealRouteId rejects give -1 here.
        return Route.isRealRouteId(routeId) ? routeId : -1;
    }

    /**
     * The official run of the route, which the run is compared with.
     */
    static int getCompareRunId() {
        int routeId = getRouteId();
        // With no real route there is nothing to compare with, and -1 is returned.
        return Route.isRealRouteId(routeId) ? Route.resolveOfficialRunId(routeId) : -1;
    }

    /**
     * The official distance of the run's route.
     */
    static Double getRouteDistance() {
        int routeId = getRouteId();
        // Null when the run follows no real route.
        return Route.isRealRouteId(routeId) ? Route.getOfficialDistanceOrDefault(routeId) : null;
    }

    static int getReviewActivityId() {
        // Only a run in Review reports its id here; in every other state the answer is -1.
        return getRunState() == RunState.Review ? runId : -1;
    }

    static RouteLabel getRouteLabel() {
        int routeId = getRouteId();
        // Planned is true only for a real route's name; otherwise the activity's name, or its
        // default, is shown.
        if (Route.isRealRouteId(routeId)) {
            return new RouteLabel(Route.getRouteName(routeId), true);
        }
        return new RouteLabel(getActiveActivity().getNameOrDefault(), false);
    }

    // ---------------------------------------------------------------------------------------
    // Control

    static boolean canStartRun() {
        RunState state = getRunState();
        // A run can start from Ready or carry on from Stopped; Running and Review refuse.
        return state == RunState.Ready || state == RunState.Stopped;
    }

    /**
     * Shows a start or stop as under way before the model has carried it out.
     */
    static void setRunControlState(RunState2 state, TimePoint time) {
        // The control state is kept apart from the run state and the screens are told at once, so
        // a button can show the change before startRun or stopRun runs.
        stateHolder.setMeterState(state, time);
        notifyModelUpdated();
    }

    /**
     * Starts a new run from Ready, or continues a stopped one, at the given time.
     */
    static void startRun(boolean userInitiated, boolean announce, boolean autoResumed, TimePoint time) {
        if (!canStartRun()) {
            return;
        }
        // A null time means now.
        TimePoint now = time != null ? time : getCurrentTime();
        // Only a Stopped state with a valid run counts as a resume; Stopped without a valid run id
        // starts a fresh run.
        boolean resume = getRunState() == RunState.Stopped && RunStore.isValidRunId(runId);
        AppLog.logFormatted("RunModel startRun", "user=%b, resume=%b, auto=%b", userInitiated, resume, autoResumed);
        if (announce) {
            Announcer.announceStart();
        }
        if (!resume) {
            Activity2 activity = Activity2.getSelected();
            runStartTime = now;
            // The new row starts with zero totals and the selected route, activity, bike and
            // shoes; its id becomes the model's run id.
            runId = RunStore.addRun(Route.getSelectedRouteId(), activity.getActivityId(), now, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0,
                    false, false, false, false, BikeStore.getSelectedIdOrDefault(), Shoes.getEffectiveSelectedId(), true);
            // Totals and the timer are cleared only for a new run; a resume keeps them, so run
            // time, distance and the averages carry on.
            clearTotals();
            runTimer.reset();
            // The battery baseline is taken only at the real start, so battery used covers the
            // whole run across pauses.
            batteryAtStart = getBatteryLevel();
        }
        // Cleared for a resume too, so the way travelled while paused is not added when the first
        // new location arrives.
        lastRunLocation = null;
        // The state becomes Running before the recorders and location updates start, so onLocation
        // and onModelTick already treat the data they get as running.
        stateHolder.updateRunState(RunState.Running, now, true);
        AnalyticsTracker.runStart(runId, runStartTime);
        // The timer restarts from its own run time and stopped time, so a resumed run continues
        // where it paused; for a new run both are zero after the reset above.
        runTimer.start(now, runTimer.getDistance(), runTimer.getAccumulated(), 1.0);
        getPipeline().processSample(runId, runStartTime, now, now, distance);
        SensorDataTracker.start(runId, now, runStartTime);
        // The stored step count is passed on so a resumed recording carries on counting from it.
        StepDataRecorder.start(runId, now, runStartTime, countSteps(), resume);
        TemperatureDataLogger.begin(runId, now, runStartTime);
        RunIntervalController.startRunIntervals(runId, resume);
        RunSplitTracker.start(resume);
        AnnouncementNotifier.resetCounters(resume);
        Announcements.onRunStateChanged(resume);
        EmailUpdates.onRecordingStateChanged(resume);
        FriendsManager.startWorkout(resume);
        BarometricAltimeter.start();
        // Does nothing if location updates are already running.
        startLocationUpdates();
        MeterService.startMeterService();
        // Started last, once the state is Running, so the first tick already accumulates.
        startModelTimer();
        notifyModelUpdated();
    }

    /**
     * Pauses the running run. A null time stops it now.
     */
    static void stopRun(boolean userInitiated, boolean announce, TimePoint time) {
        // Only a running run can be stopped; other states are ignored.
        if (getRunState() != RunState.Running) {
            return;
        }
        TimePoint now = time != null ? time : getCurrentTime();
        AppLog.logFormatted("RunModel stopRun", "user=%b", userInitiated);
        if (announce) {
            Announcer.announceStop();
        }
        // The timer and every recorder stop at the same time point, so the run time and the
        // recorded data end together.
        runTimer.stop(now);
        getPipeline().processEvent(now);
        SensorDataTracker.stop(now);
        StepDataRecorder.stop(now);
        TemperatureDataLogger.end(now);
        RunSplitTracker.stop();
        RunIntervalController.saveIntervalState();
        BarometricAltimeter.close();
        stateHolder.updateRunState(RunState.Stopped, now, true);
        AnalyticsTracker.runStop(runId, runStartTime);
        // Written after the state becomes Stopped, with the run time up to the stop.
        saveRunTotals();
        EmailUpdates.onRecordingStopped();
        notifyModelUpdated();
    }

    static void pause(boolean userInitiated, boolean announce, TimePoint time) {
        stopRun(userInitiated, announce, time);
    }

    /**
     * Ends the run: a running run is stopped first, then its totals are saved and the run goes to
     * Review.
     */
    static void finishRun(boolean userInitiated, boolean announce, boolean showScreens) {
        // A running run is stopped first with a null time, so it ends now.
        if (getRunState() == RunState.Running) {
            stopRun(userInitiated, announce, null);
        }
        // Ready and Review return here without change, as does a stop that did not leave the run
        // Stopped.
        if (getRunState() != RunState.Stopped) {
            return;
        }
        RunIntervalController.finishRun();
        stopModelTimer();
        // The intervals are closed and the model timer stopped before the state moves to Review,
        // then the totals are written again and the calories recalculated from the saved row.
        stateHolder.updateRunState(RunState.Review, getCurrentTime(), true);
        saveRunTotals();
        AnalyticsTracker.runDone(runId, runStartTime);
        ArrayList<Integer> runIds = new ArrayList<>();
        runIds.add(runId);
        // The calorie recalculation takes a list, here one holding just this run.
        RunStore.recalculateCalories(runIds);
        MeterService.stopMeterService();
        FriendsManager.finishWorkout();
        NotificationCenter.post("RunUpdateRunNotification", runId);
        // The screens are queued to run on an activity; the leaderboard comes first when it has
        // entries, and the post-run screens are skipped in that case.
        if (showScreens) {
            if (LeaderboardScreen.hasEntries()) {
                MeterBaseActivity.queueActivityRun(new MeterBaseActivity.ActivityRunAction() {
                    @Override
                    void run(MeterBaseActivity activity) {
                        new LeaderboardScreen(activity).show();
                    }
                });
            } else {
                showPostRunScreens();
            }
        }
        notifyModelUpdated();
    }

    static void stop(boolean userInitiated, boolean announce, boolean showScreens) {
        finishRun(userInitiated, announce, showScreens);
    }

    /**
     * The steps after a finished run: the share screen when a service asks to be prompted,
     * otherwise the done email when it is set to be sent.
     */
    static void showPostRunScreens() {
        final ShareActivity.PostTarget target = ShareActivity.getPostTarget(runId);
        if (!target.isEnabled()) {
            // With no service to prompt, the done email is sent only when email updates are on and
            // set to send on done.
            EmailUpdates.sendDoneEmail(EmailUpdates.isEnabled() && EmailUpdates.getSendOnDone());
            return;
        }
        MeterBaseActivity.queueActivityRun(new MeterBaseActivity.ActivityRunAction() {
            @Override
            void run(MeterBaseActivity activity) {
                target.getTarget().launch(activity);
            }
        });
    }

    /**
     * Leaves the finished run and returns to Ready with no run. A stopped run is finished first;
     * a running run is left alone.
     */
    static void modelReset() {
        RunState state = getRunState();
        // A running run is left alone, so a reset cannot throw away a workout in progress.
        if (state == RunState.Running) {
            return;
        }
        if (state == RunState.Stopped) {
            // A stopped run is finished quietly, with no announcement and no screens.
            finishRun(false, false, false);
        }
        // Reported while the run id and start are still held, before clearRun drops them.
        AnalyticsTracker.runReset(runId, runStartTime);
        clearRun();
        resetRun();
    }

    /**
     * Lets go of the run held: its id, start, totals and timer.
     */
    static void clearRun() {
        // clearRun leaves the run state as it is; resetRun sets Ready, and modelReview sets Review
        // after its own call to clearRun.
        stopModelTimer();
        runId = -1;
        runStartTime = null;
        clearTotals();
        runTimer.reset();
        getPipeline().reset();
        StepDataRecorder.reset();
        RunSplitTracker.reset();
        AnnouncementNotifier.reset();
        EmailUpdates.reset();
    }

    /**
     * Returns the model to Ready.
     */
    static void resetRun() {
        // Ready carries no time.
        stateHolder.updateRunState(RunState.Ready, null, true);
        NotificationCenter.fire("ModelResetNotification");
        notifyModelUpdated();
    }

    /**
     * Shows a stored run in Review, with its stored run time, stopped time and distance.
     */
    static void modelReview(int reviewRunId) {
        RunState state = getRunState();
        // Refuses while a run is live and for an id that names no stored run.
        if (state == RunState.Running || state == RunState.Stopped || !RunStore.isValidRunId(reviewRunId)) {
            return;
        }
        // The previous run's totals, timer and recorders are dropped before the stored run is
        // loaded.
        clearRun();
        runId = reviewRunId;
        RunStore.RunInfo info = RunStore.getRunInfo(reviewRunId);
        // When no info comes back, the run id is still set but the totals stay at zero.
        if (info != null) {
            runStartTime = info.getStartTime();
            // Loads the stored run time and stopped time into the timer, so getDistance and
            // getAltitude report them as they would for a live run.
            runTimer.setStart(info.getRunTime(), info.getStoppedTime());
            distance = info.getDistance();
            ascent = info.getAscent();
            descent = info.getDescent();
        }
        stateHolder.updateRunState(RunState.Review, null, true);
        AnalyticsTracker.runReview(runId, runStartTime);
        notifyModelUpdated();
    }

    /**
     * Tells the screens the model may have changed.
     */
    static void refresh(boolean userInitiated, boolean announce, boolean showScreens) {
        notifyModelUpdated();
    }

    /**
     * Restarts the one-second model timer, so its ticks count from now.
     */
    static void resetRunTimer() {
        stopModelTimer();
        // The timer comes back only for a live run; in Ready or Review it stays stopped.
        if (getRunState() == RunState.Running || getRunState() == RunState.Stopped) {
            startModelTimer();
        }
    }

    static void notifyModelUpdated() {
        // The flag is true only while the notification is being fired.
        updating = true;
        NotificationCenter.fire("ModelUpdateNotification");
        updating = false;
    }

    /**
     * Returns the value set with setCalibrationDistance from the support screen.
     */
    static double getRawDistance() {
        return calibrationDistance;
    }

    static void setCalibrationDistance(double value) {
        calibrationDistance = value;
    }

    static void notifyMapSettingsChanged() {
        // The map settings use the same notification as a model update.
        NotificationCenter.fire("ModelUpdateNotification");
    }

    /**
     * Writes run time, stopped time and distance to a run, as the trim screen sets them.
     */
    static void saveRunStats(double runTime, double stoppedTime, double runDistance, int targetRunId) {
        // An id that names no stored run writes nothing.
        if (!RunStore.isValidRunId(targetRunId)) {
            return;
        }
        // The values are bound in the order of the properties, then the run id for the row.
        RunUpdate update = RunUpdate.fromProperties(RunField.RunTime, RunField.StoppedTime, RunField.Distance);
        SqlStatement query = update.getQuery();
        query.bindDouble(runTime);
        query.bindDouble(stoppedTime);
        query.bindDouble(runDistance);
        query.bindInt(targetRunId);
        query.step();
        query.resetAndDeactivate();
        // Caches are invalidated so later reads see the trimmed values.
        RunStore.invalidateRunCaches(targetRunId);
    }

    private static void saveRunTotals() {
        // The caches are invalidated and listeners told only when a row was written.
        if (writeRunTotals()) {
            RunStore.invalidateRunCaches(runId);
            NotificationCenter.post("RunUpdateRunNotification", runId);
        }
    }

    /** Writes the run's totals to its row, without the cache and listener work; false when there is none to write. */
    private static boolean writeRunTotals() {
        // Nothing is written without a valid run or while a stored run is replayed.
        if (!RunStore.isValidRunId(runId) || replaying) {
            return false;
        }
        // Despite its name, getDistance gives the run time in seconds here.
        Double runTime = getDistance();
        RunUpdate update = RunUpdate.fromProperties(RunField.RunTime, RunField.StoppedTime, RunField.BadGPSTime,
                RunField.Distance, RunField.Ascent, RunField.Descent, RunField.MaxSpeed, RunField.MinPace,
                RunField.AvgHeartRate, RunField.MaxHeartRate, RunField.AvgCrankRPM, RunField.MaxCrankRPM,
                RunField.Steps, RunField.AvgStepsPM, RunField.MaxStepsPM, RunField.AvgPower, RunField.MaxPower, RunField.AvgPowerBalance, RunField.PowerOutput,
                RunField.BatteryUsage, RunField.BatteryLevel);
        SqlStatement query = update.getQuery();
        // A missing run time is written as 0.
        query.bindDouble(runTime != null ? runTime : 0.0);
        query.bindDouble(getAltitude());
        query.bindDouble(getPipeline().getBadGpsTime());
        query.bindDouble(distance);
        query.bindDouble(ascent);
        query.bindDouble(descent);
        // The fastest speed and its pace are written together; 5 m/s gives a best pace of 0.2
        // seconds per meter, and no speed writes 0 for both.
        query.bindDouble(maxSpeed > 0.0 ? maxSpeed : 0.0);
        query.bindDouble(maxSpeed > 0.0 ? 1.0 / maxSpeed : 0.0);
        query.bindInt(orZero(getAvgHeartRate()));
        query.bindInt(orZero(getMaxHeartRate()));
        query.bindInt(orZero(getAvgCadence()));
        query.bindInt(orZero(getMaxCadence()));
        query.bindDouble(getBatteryUsed());
        query.bindDouble(getBatteryLevel());
        query.bindInt(orZero(getStepCount()));
        query.bindInt(orZero(averageStepCadence()));
        query.bindInt(orZero(getMaxStepsPerMinute()));
        query.bindInt(orZero(getAvgPowerInt()));
        query.bindInt(orZero(getMaxPower()));
        Integer balance = getAvgPowerBalance();
        // An unknown power balance is written as -1, while the other missing sensor values are
        // written as 0.
        query.bindInt(balance != null ? balance : -1);
        query.bindDouble(getPowerOutput());
        // The values are bound by position, so each bind must keep its place; the run id comes
        // last, for the row to update.
        query.bindInt(runId);
        query.step();
        query.resetAndDeactivate();
        return true;
    }

    /**
     * Stores a missing sensor value as 0.
     */
    private static int orZero(Integer value) {
        return value != null ? value : 0;
    }

    /**
     * Used both when a new run starts and by clearRun; the timer, battery baseline and pipeline
     * are reset elsewhere.
     */
    private static void clearTotals() {
        distance = 0.0;
        ascent = 0.0;
        descent = 0.0;
        lastAltitude = null;
        lastRunLocation = null;
        maxSpeed = -1.0;
        heartRateSum = 0;
        heartRateCount = 0;
        heartRateMax = -1;
        cadenceSum = 0;
        cadenceCount = 0;
        cadenceMax = -1;
        balanceSum = 0;
        balanceCount = 0;
        powerSamples.clear();
    }

    // ---------------------------------------------------------------------------------------
    // Location, timer and compass

    private static LocationPipeline getPipeline() {
        // Created on the first call, so every getter can reach a pipeline even before any location
        // arrives.
        if (pipeline == null) {
            pipeline = new LocationPipeline();
        }
        return pipeline;
    }

    static void loadLocationManager(String reason) {
        AppLog.logFormatted("RunModel loadLocationManager", "%s", reason);
        // Logs the reason, then starts updates if none are running.
        startLocationUpdates();
    }

    static void unloadLocationManager(String reason) {
        AppLog.logFormatted("RunModel unloadLocationManager", "%s", reason);
        stopLocationUpdates();
    }

    static void restartLocationManager(String reason) {
        // Unload comes first because starting does nothing while a controller is still held.
        unloadLocationManager(reason);
        loadLocationManager(reason);
    }

    private static void startLocationUpdates() {
        // At most one controller runs at a time.
        if (locationController != null) {
            return;
        }
        locationController = new FusedLocationController();
        locationController.setListener(new LocationController.LocationListener2() {
            @Override
            void onLocationChanged(LocationController controller, TrackPoint trackPoint) {
                onLocation(trackPoint);
            }
        });
        locationController.start();
        // Fired each time a new controller starts.
        NotificationCenter.fire("ModelLocationServicesUnpausedNotification");
    }

    private static void stopLocationUpdates() {
        // Safe to call when nothing is running; the listener is detached before the controller is
        // dropped.
        if (locationController != null) {
            locationController.stop();
            locationController.setListener(null);
            locationController = null;
        }
    }

    /**
     * Every location goes through the pipeline; while running, the way from the last running
     * location is added to the distance unless stop detection holds the run stopped.
     */
    private static void onLocation(TrackPoint trackPoint) {
        // Kept in every state, so the GPS status, direction and map work before a run starts.
        lastLocation = trackPoint;
        getPipeline().submitLocation(trackPoint);
        if (compass != null) {
            compass.bind(trackPoint);
        }
        // Distance and top speed count only while running and not replaying a stored run.
        if (getRunState() == RunState.Running && !replaying) {
            // A step is added only when there is a previous running location, distanceFromPrevious
            // is not negative, and stop detection is not holding the run stopped.
            if (lastRunLocation != null && trackPoint.distanceFromPrevious(lastRunLocation) >= 0.0) {
                if (!getPipeline().isStopped()) {
                    distance += trackPoint.distanceToPoint(lastRunLocation);
                }
            }
            // Moves on even while stopped, so the stretch covered during a stop is never added
            // afterwards.
            lastRunLocation = trackPoint;
            if (trackPoint.getSpeed() > maxSpeed) {
                maxSpeed = trackPoint.getSpeed();
            }
        }
        // The weather is told of every location, in every state.
        WeatherManager.onLocationUpdate();
    }

    static TrackPoint getLocationSession() {
        return lastLocation;
    }

    static TrackPoint getLocationFix() {
        return lastLocation;
    }

    static TrackPoint getLastLocation() {
        return lastLocation;
    }

    /**
     * -1 while no location has come in yet, otherwise 0 (none) to 5 (best).
     */
    static int getGpsStatus() {
        // -1 before the first location; after that the pipeline's count is passed through.
        if (lastLocation == null) {
            return -1;
        }
        return getPipeline().getSatelliteCount();
    }

    static BadGpsTime getBadGpsTime() {
        return new BadGpsTime(getPipeline().getBadGpsTime());
    }

    static BadGpsTime getGpsError() {
        return getBadGpsTime();
    }

    /**
     * Time that stop detection has held the run stopped.
     */
    static double getElevation() {
        return getPipeline().getStopDuration();
    }

    private static void startModelTimer() {
        // Only one timer is made; a second call while one exists does nothing.
        if (modelTimer == null) {
            // Fires every 1.0 second and hands each tick to onModelTick.
            modelTimer = new RepeatingTimer(1.0, new RepeatingTimer.TimerListener() {
                @Override
                void onFire(RepeatingTimer timer) {
                    onModelTick();
                }
            });
        }
    }

    private static void stopModelTimer() {
        if (modelTimer != null) {
            // Cancelled and dropped so the next start makes a fresh timer whose ticks count from
            // then.
            modelTimer.cancel();
            modelTimer = null;
        }
    }

    /**
     * Once a second: the sensor readings and the climb of a running run are taken in and its totals
     * written to its row, where the Splits pane reads them, then the screens are told.
     */
    private static void onModelTick() {
        // Only a running run accumulates; the screens are told on every tick whatever the state.
        if (getRunState() == RunState.Running) {
            Integer heartRate = DeviceCapabilities.getHeartRateSensorId();
            // The heart rate comes from DeviceCapabilities.getHeartRateSensorId and counts only
            // when AppUtils accepts it as valid.
            if (heartRate != null && AppUtils.isValidHeartRate(heartRate)) {
                heartRateSum += heartRate;
                heartRateCount++;
                heartRateMax = Math.max(heartRateMax, heartRate);
            }
            TimedIndex cadence = DeviceCapabilities.getCadenceReading();
            // The cadence reading's index is the crank cadence; invalid readings are skipped.
            if (cadence != null && AppUtils.isValidCadence(cadence.index)) {
                cadenceSum += cadence.index;
                cadenceCount++;
                cadenceMax = Math.max(cadenceMax, cadence.index);
            }
            IndexRange power = DeviceCapabilities.getPowerSensor();
            // The power reading's start is watts and its end the balance; one sample is kept per
            // tick, which the power statistics below take as one per second.
            if (power != null && AppUtils.isValidPower(power.start)) {
                powerSamples.add(power.start);
                // A balance is taken only along with a valid power reading.
                if (AppUtils.isValidPowerBalance(power.end)) {
                    balanceSum += power.end;
                    balanceCount++;
                }
            }
            // The altitude comes from getCurrentPace, which prefers the barometer over the
            // pipeline.
            Double altitude = getCurrentPace();
            if (altitude != null && AppUtils.isValidAltitude(altitude)) {
                if (lastAltitude != null) {
                    // Rises go to ascent and drops to descent: 100 m then 103 m adds 3 to ascent,
                    // then 101 m adds 2 to descent.
                    double delta = altitude - lastAltitude;
                    if (delta > 0.0) {
                        ascent += delta;
                    } else {
                        descent -= delta;
                    }
                }
                // Moves on only with valid altitudes, so an invalid reading is bridged by the next
                // valid one.
                lastAltitude = altitude;
            }
            // The totals are written each second without the cache invalidation and notification
            // that saveRunTotals adds.
            writeRunTotals();
        }
        notifyModelUpdated();
    }

    static void registerHeadingUpdate(HeadingListener listener) {
        // A listener registered twice is kept once.
        if (!headingListeners.contains(listener)) {
            headingListeners.add(listener);
        }
        // The first listener creates and starts the compass.
        if (compass == null) {
            compass = new CompassHeadingSensor();
            compass.setCallback(new Controller.Callback() {
                @Override
                void onValue(Controller controller, float value) {
                    heading = value;
                    // A copy is walked, so a listener can unregister from inside its own callback.
                    for (HeadingListener each : new ArrayList<>(headingListeners)) {
                        each.onHeading(value);
                    }
                }
            });
            compass.start();
        }
    }

    static void unregisterHeadingUpdate(HeadingListener listener) {
        headingListeners.remove(listener);
        // When the last listener leaves, the compass stops and the heading goes back to unknown.
        if (headingListeners.isEmpty() && compass != null) {
            compass.stop();
            compass.setCallback(null);
            compass = null;
            heading = -1.0f;
        }
    }

    /**
     * The direction of travel: the course of the last location, or the compass heading when the
     * location has none.
     */
    static CompassDirection getDirection() {
        // A location's own bearing wins when it has one; otherwise the compass heading is used,
        // and -1 there gives None.
        if (lastLocation != null && lastLocation.getBearing() >= 0.0) {
            return CompassDirection.fromBearing(lastLocation.getBearing());
        }
        return CompassDirection.fromBearing(heading);
    }

    static CompassDirection getWindDirection() {
        return getDirection();
    }

    // ---------------------------------------------------------------------------------------
    // Time, distance and climb

    /**
     * Run time in seconds, null while no run is held.
     */
    static Double getDistance() {
        // Reads the run time from runTimer; null while no valid run is held.
        if (!RunStore.isValidRunId(runId)) {
            return null;
        }
        return runTimer.getDistance();
    }

    /**
     * Stopped time in seconds.
     */
    static double getAltitude() {
        // The timer's accumulated value; zero without a run.
        return RunStore.isValidRunId(runId) ? runTimer.getAccumulated() : 0.0;
    }

    /**
     * Run time plus stopped time.
     */
    static double getRunElapsed() {
        Double runTime = getDistance();
        // With 1800 seconds running and 120 stopped this gives 1920.
        return (runTime != null ? runTime : 0.0) + getAltitude();
    }

    static double getElapsedTime() {
        return getRunElapsed();
    }

    static double getStoppedTime() {
        return getAltitude();
    }

    static double getDistanceTotal() {
        return distance;
    }

    /**
     * The live distance, or the distance stored so far when live is false. The run time goes into
     * the measure.
     */
    static double getCurrentDistance(boolean live, Measure duration) {
        if (duration != null) {
            // The run time goes out through the measure, with -1 when no run is held.
            Double runTime = getDistance();
            duration.value = runTime != null ? runTime : -1.0;
        }
        // A stored distance is read only when live is false and a run is held; without a run the
        // live distance is returned.
        if (!live && RunStore.isValidRunId(runId)) {
            Double stored = RunStore.getCurrentDistance(runId);
            return stored != null ? stored : 0.0;
        }
        return distance;
    }

    static double getTotalAscent() {
        return ascent;
    }

    static double totalAscent() {
        return ascent;
    }

    static double getDistancePerStep() {
        return descent;
    }

    static double totalDescent() {
        return descent;
    }

    /**
     * Calories of the run from its stored data.
     */
    static double getEnergy() {
        // Zero when no run is held or the run has no calorie data.
        if (!RunStore.isValidRunId(runId) || !RunStore.hasCalorieData(runId)) {
            return 0.0;
        }
        // The flag passed is the opposite of AppUtils.caloriesUseElevation; a null result is
        // reported as 0.
        Double calories = RunStore.calculateCalories(runId, !AppUtils.caloriesUseElevation);
        return calories != null ? calories : 0.0;
    }

    static double getLiveCalories() {
        return getEnergy();
    }

    /**
     * Current elevation, from the barometer when it has one.
     */
    static Double getCurrentPace() {
        Double barometric = BarometricAltimeter.getAltitude();
        // A valid barometer altitude wins; otherwise the pipeline's value is used, which may be
        // null.
        if (barometric != null && AppUtils.isValidAltitude(barometric)) {
            return barometric;
        }
        return getPipeline().getAltitudeMax();
    }

    static Double currentElevation() {
        return getCurrentPace();
    }

    /**
     * Grade in percent.
     */
    static Double getSpeedLive() {
        return getPipeline().getAltitudeAverage();
    }

    static Double getGrade() {
        return getSpeedLive();
    }

    static Double getSensorMetricF() {
        return getSpeedLive();
    }

    /**
     * Smoothed altitude from the locations.
     */
    static Double getSensorMetricG() {
        return getPipeline().getAltitudeMax();
    }

    /**
     * Climb speed.
     */
    static Double getPowerZone() {
        return getPipeline().getAltitude();
    }

    static Double getSensorDistance() {
        return getPowerZone();
    }

    // ---------------------------------------------------------------------------------------
    // Speed and pace

    /**
     * Current speed from a speed sensor, else from the locations.
     */
    static Double getSpeedFallback() {
        Double sensorSpeed = DeviceCapabilities.getSpeedReading();
        // A negative sensor speed is taken as no reading, and the location speed is used instead.
        if (sensorSpeed != null && sensorSpeed >= 0.0) {
            return sensorSpeed;
        }
        return getPipeline().getSpeedMax();
    }

    /**
     * Current pace in seconds per meter, from the speed of the locations' short window.
     */
    static Double getPaceValue() {
        Double speed = getPipeline().getSpeedMin();
        // Null while the pipeline has no speed; otherwise AppUtils.speedToPace turns it into a
        // pace.
        return speed != null ? Double.valueOf(AppUtils.speedToPace(speed)) : null;
    }

    /**
     * Speed over the longer window of the locations.
     */
    static Double getSpeed() {
        return getPipeline().getSpeed();
    }

    static Double getSensorSpeedK() {
        return getSpeed();
    }

    /**
     * Current speed from the locations.
     */
    static Double getSensorSpeedI() {
        return getPipeline().getSpeedMax();
    }

    /**
     * Pace over the longer window of the locations.
     */
    static Double getPaceLive() {
        Double speed = getPipeline().getSpeedAverage();
        return speed != null ? Double.valueOf(AppUtils.speedToPace(speed)) : null;
    }

    static Double getAvgSpeed() {
        Double runTime = getDistance();
        // Null without a run or before any run time has passed, so there is no division by zero
        // time.
        if (runTime == null || runTime <= 0.0) {
            return null;
        }
        return AppUtils.computeSpeed(distance, runTime);
    }

    static Double getAvgPower() {
        return getAvgSpeed();
    }

    static Double getAverageSpeed() {
        return getAvgSpeed();
    }

    static Double getAveragePace() {
        Double runTime = getDistance();
        // Null until some distance is covered.
        if (runTime == null || distance <= 0.0) {
            return null;
        }
        return AppUtils.computePace(distance, runTime);
    }

    /**
     * Fastest pace in seconds per meter, as the announcements, shared texts and server stats read it.
     */
    static Double getPeakSpeed() {
        return getMinPace();
    }

    static Double getFastestSpeed() {
        // Null until a location has reported a positive speed.
        return maxSpeed > 0.0 ? Double.valueOf(maxSpeed) : null;
    }

    static Double getMinPace() {
        // The best pace is the inverse of the top speed: 4 m/s gives 0.25 seconds per meter.
        return maxSpeed > 0.0 ? Double.valueOf(1.0 / maxSpeed) : null;
    }

    // ---------------------------------------------------------------------------------------
    // Targets, splits and intervals

    static RunTotals getRunTotals() {
        Activity2.Totals totals = getActiveActivity().getTotals();
        return new RunTotals(totals.getDistance(), totals.getTime());
    }

    static Double getRemainingDistance() {
        double target = getRunTotals().getDistance();
        // Null when the activity has no distance target; past the target it stays at 0, so a 5000
        // m target at 5200 m gives 0.
        return target > 0.0 ? Double.valueOf(Math.max(0.0, target - distance)) : null;
    }

    static Double remainingDistance() {
        return getRemainingDistance();
    }

    static Double getRemainingTime(double runTime) {
        double target = getRunTotals().getTime();
        // Null when the activity has no time target; never below 0.
        return target > 0.0 ? Double.valueOf(Math.max(0.0, target - runTime)) : null;
    }

    /**
     * When the activity will end: now plus the remaining time, or the remaining distance at the
     * average speed.
     */
    static TimePoint getEndTime() {
        Double runTime = getDistance();
        // A time target is used first; the distance target is the fallback.
        Double remaining = runTime != null ? getRemainingTime(runTime) : null;
        if (remaining == null) {
            Double remainingDistance = getRemainingDistance();
            Double speed = getAvgSpeed();
            if (remainingDistance != null && speed != null && speed > 0.0) {
                // 2000 m left at an average of 4 m/s gives 500 seconds from now.
                remaining = remainingDistance / speed;
            }
        }
        return remaining != null ? getCurrentTime().plusSeconds(remaining) : null;
    }

    static DistanceSplit getDistanceSplit(AnnouncementFrequency frequency) {
        // The split length comes from the announcement frequency and the activity's distance unit.
        double length = splitLength(frequency, getSettings().getDistanceUnit());
        // A zero length gives a count of 0 rather than a division by zero.
        return new DistanceSplit(length > 0.0 ? (int) Math.floor(distance / length) : 0, length);
    }

    static DistanceSplit getDistanceSplitCurrent() {
        // Uses the activity's own split distance, not an announcement frequency.
        double length = getSettings().getSplitDistance();
        return new DistanceSplit(length > 0.0 ? (int) Math.floor(distance / length) : 0, length);
    }

    /**
     * Null when the interval is off.
     */
    static DistanceSplit getSplitFor(AnnouncementMode mode) {
        double seconds = intervalSeconds(mode);
        if (seconds <= 0.0) {
            return null;
        }
        Double runTime = getDistance();
        // The length here holds seconds: 725 seconds into 5-minute intervals gives a count of 2
        // and a length of 300.
        return new DistanceSplit(runTime != null ? (int) Math.floor(runTime / seconds) : 0, seconds);
    }

    private static double splitLength(AnnouncementFrequency frequency, DistanceUnit2 unit) {
        if (frequency == null) {
            return 0.0;
        }
        // Meters in one unit: a mile, a nautical mile, or a kilometer for any other unit.
        double unitLength = unit == DistanceUnit2.Miles ? 1609.344 : unit == DistanceUnit2.NauticalMiles ? 1852.0 : 1000.0;
        switch (frequency) {
            // A quarter mile is 1609.344 / 4 = 402.336 meters.
            case DistanceQuarter: return unitLength / 4.0;
            case DistanceThird: return unitLength / 3.0;
            case DistanceHalf: return unitLength / 2.0;
            case Distance1: return unitLength;
            case Distance2: return unitLength * 2.0;
            case Distance5: return unitLength * 5.0;
            case Distance10: return unitLength * 10.0;
            case Distance20: return unitLength * 20.0;
            case Distance25: return unitLength * 25.0;
            case Distance50: return unitLength * 50.0;
            case Distance100: return unitLength * 100.0;
            // Any other frequency gives 0, which getDistanceSplit turns into a count of 0.
            default: return 0.0;
        }
    }

    private static double intervalSeconds(AnnouncementMode mode) {
        if (mode == null) {
            return 0.0;
        }
        switch (mode) {
            case Minutes1: return 60.0;
            case Minutes2: return 120.0;
            case Minutes3: return 180.0;
            case Minutes4: return 240.0;
            case Minutes5: return 300.0;
            case Minutes6: return 360.0;
            case Minutes7: return 420.0;
            case Minutes8: return 480.0;
            case Minutes9: return 540.0;
            case Minutes10: return 600.0;
            case Minutes15: return 900.0;
            case Minutes20: return 1200.0;
            case Minutes30: return 1800.0;
            case Minutes45: return 2700.0;
            case Hours1: return 3600.0;
            // Any other mode gives 0, and getSplitFor then returns null.
            default: return 0.0;
        }
    }

    /**
     * Distance left in the current split.
     */
    static Double getSplitRemainder() {
        DistanceSplit split = getDistanceSplitCurrent();
        if (split.getLength() <= 0.0) {
            return null;
        }
        // 2500 m into 1000 m splits has a count of 2, so (2 + 1) * 1000 - 2500 = 500 m remain.
        return (split.getCount() + 1) * split.getLength() - distance;
    }

    static Double currentSplitRemainingDistance() {
        return getSplitRemainder();
    }

    /**
     * Time left in the current split at the average pace.
     */
    static Double getSplitPace() {
        Double remaining = getSplitRemainder();
        Double pace = getAveragePace();
        // 500 m left at an average pace of 0.3 seconds per meter gives 150 seconds; null when
        // either is unknown.
        return remaining != null && pace != null ? Double.valueOf(remaining * pace) : null;
    }

    static Double getSplitRemainingTime() {
        return getSplitPace();
    }

    /**
     * Run time and distance at the start of the current interval, from the intervals stored.
     */
    private static double[] getIntervalStart() {
        double[] start = new double[]{0.0, 0.0};
        if (RunStore.isValidRunId(runId)) {
            // The deltas of the stored intervals add up to the run time and distance at which the
            // current interval began.
            SqlStatement statement = SqlStatement.getCached("SELECT SUM(runTimeDelta), SUM(distanceDelta) FROM runInterval WHERE runID=?");
            statement.bindInt(runId);
            if (statement.step()) {
                start[0] = statement.getDouble();
                start[1] = statement.getDouble();
            }
            statement.resetAndDeactivate();
        }
        return start;
    }

    static Double getLapDistanceRemaining() {
        Double target = RunIntervalController.getIntervalTargetDistance();
        if (target == null) {
            return null;
        }
        // A 400 m interval that began at 1000 m, with 1300 m covered now, has 400 - 300 = 100 m
        // left; never below 0.
        return Math.max(0.0, target - (distance - getIntervalStart()[1]));
    }

    static Double currentIntervalRemainingDistance() {
        return getLapDistanceRemaining();
    }

    static Double getLapPace() {
        Double target = RunIntervalController.getIntervalTargetRunTime();
        Double runTime = getDistance();
        if (target == null || runTime == null) {
            return null;
        }
        // Null without a time target or a run; otherwise the target minus the time spent in this
        // interval, never below 0.
        return Math.max(0.0, target - (runTime - getIntervalStart()[0]));
    }

    static Double getIntervalRemainingTime() {
        return getLapPace();
    }

    // ---------------------------------------------------------------------------------------
    // Sensors

    /**
     * Current heart rate.
     */
    static Integer getCurrentCadence(boolean live) {
        return DeviceCapabilities.getHeartRateSensorId();
    }

    static Integer getHeartRate(boolean live) {
        return getCurrentCadence(live);
    }

    static Integer getAvgHeartRate() {
        // Rounded through float: a sum of 451 over 3 readings gives 150.33, rounded to 150.
        return heartRateCount > 0 ? Integer.valueOf(Math.round((float) heartRateSum / heartRateCount)) : null;
    }

    static Integer getMaxHeartRate() {
        // -1 stands for no valid reading yet, given here as null.
        return heartRateMax >= 0 ? Integer.valueOf(heartRateMax) : null;
    }

    /**
     * Current crank cadence (index) and crank revolutions (timestamp).
     */
    static TimedIndex getCurrentLap(boolean live) {
        return DeviceCapabilities.getCadenceReading();
    }

    static Integer getAvgCadence() {
        return cadenceCount > 0 ? Integer.valueOf(Math.round((float) cadenceSum / cadenceCount)) : null;
    }

    static Integer getMaxCadence() {
        return cadenceMax >= 0 ? Integer.valueOf(cadenceMax) : null;
    }

    /**
     * Current wheel rpm (count) and wheel revolutions (timestamp).
     */
    static TimedValue getRunTimeSnapshot(boolean live) {
        return DeviceCapabilities.getSpeedSource();
    }

    /**
     * Current power (start) and power balance (end).
     */
    static IndexRange getRunSteps(boolean live) {
        return DeviceCapabilities.getPowerSensor();
    }

    static Double getPowerBalance() {
        IndexRange power = DeviceCapabilities.getPowerSensor();
        // Null unless a power reading carries a valid balance.
        return power != null && AppUtils.isValidPowerBalance(power.end) ? Double.valueOf(power.end) : null;
    }

    static Integer getAvgPowerBalance() {
        return balanceCount > 0 ? Integer.valueOf(Math.round((float) balanceSum / balanceCount)) : null;
    }

    static Integer getAvgPowerInt() {
        if (powerSamples.isEmpty()) {
            return null;
        }
        // Summed in a long before the average is rounded: samples of 200, 210 and 221 give 631 / 3
        // = 210.33, rounded to 210.
        long sum = 0;
        for (int watts : powerSamples) {
            sum += watts;
        }
        return (int) Math.round((double) sum / powerSamples.size());
    }

    static Integer getMaxPower() {
        // Starting at -1 makes an empty sample list give null.
        int max = -1;
        for (int watts : powerSamples) {
            max = Math.max(max, watts);
        }
        return max >= 0 ? Integer.valueOf(max) : null;
    }

    /**
     * Work done in kilojoules, one sample a second.
     */
    static double getPowerOutput() {
        double joules = 0.0;
        for (int watts : powerSamples) {
            // With one sample a second, watts add up to joules: an hour at 200 W is 720,000 J,
            // reported as 720 kJ.
            joules += watts;
        }
        return joules / 1000.0;
    }

    private static int windowSeconds(MetricType4 metric) {
        // The span is read from the suffix of the metric's enum name; any other name gives 0,
        // which makes the power windows below give null.
        String name = metric.name();
        if (name.endsWith("3Sec")) return 3;
        if (name.endsWith("20Sec")) return 20;
        if (name.endsWith("10Min")) return 600;
        if (name.endsWith("20Min")) return 1200;
        if (name.endsWith("1Min")) return 60;
        if (name.endsWith("5Min")) return 300;
        if (name.endsWith("1Hr")) return 3600;
        return 0;
    }

    /**
     * Highest average power over any span of the metric's length; null until the run is that long.
     */
    static Integer getPeakPowerValue(MetricType4 metric) {
        int window = windowSeconds(metric);
        int count = powerSamples.size();
        // Null for a metric with no span or a run shorter than the span.
        if (window <= 0 || count < window) {
            return null;
        }
        long sum = 0;
        // A sliding sum: with a 3-second span and samples 100, 200, 300, 400, the first sum is
        // 600, then 600 + 400 - 100 = 900, so the best average is 300.
        for (int i = 0; i < window; i++) {
            sum += powerSamples.get(i);
        }
        long best = sum;
        for (int i = window; i < count; i++) {
            sum += powerSamples.get(i) - powerSamples.get(i - window);
            best = Math.max(best, sum);
        }
        return (int) Math.round((double) best / window);
    }

    /**
     * Average power over the metric's last span.
     */
    static Integer getAveragePower(MetricType4 metric) {
        int window = windowSeconds(metric);
        // The 3-second average comes from SensorDataTracker instead of the stored samples.
        if (window == 3) {
            return SensorDataTracker.getAveragePower();
        }
        int count = powerSamples.size();
        if (window <= 0 || count == 0) {
            return null;
        }
        // A run shorter than the span averages what it has: 40 samples against a 60-second span
        // average all 40.
        int from = Math.max(0, count - window);
        long sum = 0;
        for (int i = from; i < count; i++) {
            sum += powerSamples.get(i);
        }
        return (int) Math.round((double) sum / (count - from));
    }

    static Integer getAveragePowerFor(MetricType4 metric) {
        return getAveragePower(metric);
    }

    /**
     * Normalized power: the fourth root of the mean fourth power of the 30-second averages.
     */
    static Integer getAdjustedPower() {
        int count = powerSamples.size();
        if (count < 30) {
            return null;
        }
        long sum = 0;
        // The first 30-second window, then one more window per later sample, so n ends at count -
        // 29.
        for (int i = 0; i < 30; i++) {
            sum += powerSamples.get(i);
        }
        double total = Math.pow(sum / 30.0, 4);
        int n = 1;
        for (int i = 30; i < count; i++) {
            sum += powerSamples.get(i) - powerSamples.get(i - 30);
            total += Math.pow(sum / 30.0, 4);
            n++;
        }
        // A steady 200 W gives 200 to the fourth power in each window, and the fourth root of
        // their mean brings it back to 200.
        return (int) Math.round(Math.pow(total / n, 0.25));
    }

    /**
     * Normalized power over average power.
     */
    static Double getPowerVariability() {
        Integer adjusted = getAdjustedPower();
        Integer average = getAvgPowerInt();
        // 220 W normalized over 200 W average gives 1.1; null when either is missing or the
        // average is 0.
        return adjusted != null && average != null && average > 0 ? Double.valueOf((double) adjusted / average) : null;
    }

    private static double getThresholdPower() {
        // Read from the run's user profile; 0 without a run, which makes the intensity and score
        // null.
        return RunStore.isValidRunId(runId) ? RunStore.getUserProfile(runId).getWheelSize() : 0.0;
    }

    /**
     * Normalized power over threshold power.
     */
    static Double getPowerIntensity() {
        Integer adjusted = getAdjustedPower();
        double threshold = getThresholdPower();
        // Normalized power equal to the threshold gives 1.0; null when either is missing or the
        // threshold is not positive.
        return adjusted != null && threshold > 0.0 ? Double.valueOf(adjusted / threshold) : null;
    }

    /**
     * Training stress: an hour at threshold power scores 100.
     */
    static Integer getPowerScore() {
        Integer adjusted = getAdjustedPower();
        Double intensity = getPowerIntensity();
        double threshold = getThresholdPower();
        if (adjusted == null || intensity == null) {
            return null;
        }
        double seconds = powerSamples.size();
        // The sample count stands for seconds: 3600 samples at 250 W normalized, intensity 1.0 and
        // a 250 W threshold give 3600 * 250 * 1 / (250 * 3600) * 100 = 100.
        return (int) Math.round(seconds * adjusted * intensity / (threshold * 3600.0) * 100.0);
    }

    // ---------------------------------------------------------------------------------------
    // Steps

    private static int countSteps() {
        if (!RunStore.isValidRunId(runId)) {
            return 0;
        }
        // Adds up the step rows already stored for the run.
        SqlStatement statement = SqlStatement.getCached("SELECT SUM(steps) FROM stepData WHERE runID=?");
        statement.bindInt(runId);
        // No result row gives 0.
        int steps = statement.step() ? statement.getInt() : 0;
        statement.resetAndDeactivate();
        return steps;
    }

    static Integer getStepCount() {
        int steps = countSteps();
        // A count of 0 is reported as null.
        return steps > 0 ? Integer.valueOf(steps) : null;
    }

    static Integer steps() {
        return getStepCount();
    }

    /**
     * Current steps per minute.
     */
    static Integer getCadence() {
        return StepDataRecorder.getStepCadence();
    }

    static Integer stepCadence() {
        return getCadence();
    }

    /**
     * Average steps per minute of run time.
     */
    static Integer getAvgPaceSeconds() {
        Double runTime = getDistance();
        int steps = countSteps();
        if (runTime == null || runTime <= 0.0 || steps <= 0) {
            return null;
        }
        // 3000 steps in 1200 seconds of run time is 3000 / 20 minutes = 150 steps per minute.
        return (int) Math.round(steps / (runTime / 60.0));
    }

    static Integer averageStepCadence() {
        return getAvgPaceSeconds();
    }

    static Integer getMaxStepsPerMinute() {
        if (!RunStore.isValidRunId(runId)) {
            return null;
        }
        SqlStatement statement = SqlStatement.getCached("SELECT MAX(stepsPM) FROM stepData WHERE runID=?");
        statement.bindInt(runId);
        // The highest stored steps per minute; 0 or no row gives null.
        int max = statement.step() ? statement.getInt() : 0;
        statement.resetAndDeactivate();
        return max > 0 ? Integer.valueOf(max) : null;
    }

    static Integer maximumStepCadence() {
        return getMaxStepsPerMinute();
    }

    // ---------------------------------------------------------------------------------------
    // Weather and battery

    static Double getTemperature() {
        WeatherData weather = WeatherManager.getWeather();
        // Null when no weather has been fetched; otherwise the temperature in Celsius.
        return weather != null ? Double.valueOf(weather.getTemperatureC()) : null;
    }

    /**
     * Relative humidity of the latest observation.
     */
    static Integer getWeatherCode() {
        WeatherData weather = WeatherManager.getWeather();
        // Null when there is no weather observation.
        return weather != null ? Integer.valueOf(weather.getHumidity()) : null;
    }

    /**
     * Battery charge in percent, -1 when unknown.
     */
    static double getBatteryLevel() {
        Context context = MeterApplication.getContext();
        if (context == null) {
            return -1.0;
        }
        // Registering a null receiver for the battery broadcast returns the last sticky battery
        // intent without listening for more.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return -1.0;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // A level of 45 on a scale of 50 gives 90 percent; a missing level or scale gives -1.
        return level >= 0 && scale > 0 ? 100.0 * level / scale : -1.0;
    }

    /**
     * Percent of charge used since the run started.
     */
    static double getBatteryUsed() {
        double level = getBatteryLevel();
        // From 80 percent at the start to 72 now gives 8; a rise from charging gives 0, and an
        // unknown reading at either end gives 0.
        return batteryAtStart >= 0.0 && level >= 0.0 ? Math.max(0.0, batteryAtStart - level) : 0.0;
    }

    // ---------------------------------------------------------------------------------------
    // Other runs of the route and odometers

    private static int rankedRunId(int routeId, ComparisonMode mode) {
        // The route's records are read for a speed-based or pace-based activity; Best, Median and
        // Worst pick a run id from them, and any other mode gives -1.
        RunColumnIndexes records = Route.getRecords(routeId, getActiveActivity().isSpeedBased(), false);
        switch (mode) {
            case Best: return records.getCadenceIndex();
            case Median: return records.getPowerIndex();
            case Worst: return records.getDistanceIndex();
            default: return -1;
        }
    }

    /**
     * Distance a stored run had covered at a run time, from its coordinates.
     */
    private static Double distanceAtTime(int otherRunId, double time) {
        if (!RunStore.isValidRunId(otherRunId)) {
            return null;
        }
        // Adds up the coordinate distance deltas up to and including the given time offset.
        SqlStatement statement = SqlStatement.getCached("SELECT SUM(distanceDelta) FROM coordinate WHERE runID=? AND timeOffset<=?");
        statement.bindInt(otherRunId);
        statement.bindDouble(time);
        Double result = statement.step() ? Double.valueOf(statement.getDouble()) : null;
        statement.resetAndDeactivate();
        return result;
    }

    /**
     * Run time at which a stored run reached a distance; null when it never did.
     */
    private static Double timeAtDistance(int otherRunId, double targetDistance) {
        if (!RunStore.isValidRunId(otherRunId)) {
            return null;
        }
        // Walks the coordinates in sequence order, adding each distance delta to the running
        // total.
        SqlStatement statement = SqlStatement.getCached("SELECT timeOffset, distanceDelta FROM coordinate WHERE runID=? ORDER BY sequenceID ASC");
        statement.bindInt(otherRunId);
        double covered = 0.0;
        Double result = null;
        while (statement.step()) {
            double time = statement.getDouble();
            covered += statement.getDouble();
            // The time of the first row whose running total reaches the target is kept; later rows
            // do not change it.
            if (result == null && covered >= targetDistance) {
                result = time;
            }
        }
        statement.resetAndDeactivate();
        return result;
    }

    /**
     * Time the run of the given rank took to reach the current distance.
     */
    static Double getOtherRunSpeed(int routeId, ComparisonMode mode) {
        // How long the ranked run took to reach the distance covered so far.
        return timeAtDistance(rankedRunId(routeId, mode), distance);
    }

    /**
     * Distance the run of the given rank had covered at the current run time.
     */
    static Double getRouteSpeed(int routeId, ComparisonMode mode) {
        Double runTime = getDistance();
        // Null without a run; otherwise the ranked run's distance at the same run time.
        return runTime != null ? distanceAtTime(rankedRunId(routeId, mode), runTime) : null;
    }

    static Double getOtherRunId(int routeId, ComparisonMode mode) {
        return getRouteSpeed(routeId, mode);
    }

    /**
     * Distance the given run had covered at the current run time.
     */
    static Double getMetricAt(int routeId, int otherRunId) {
        Double runTime = getDistance();
        return runTime != null ? distanceAtTime(otherRunId, runTime) : null;
    }

    /**
     * Time the given run took to reach the current distance.
     */
    static Double getMetricFor(int routeId, int otherRunId) {
        // Compared by distance: the other run's time at the current distance.
        return timeAtDistance(otherRunId, distance);
    }

    /**
     * The calendar span an odometer metric covers: all time, this or last year, month or week,
     * today or yesterday.
     */
    static TimeRange getPeakTimeRange(MetricType4 metric) {
        return odometerRangeFor(metric);
    }

    /**
     * Works in the device's calendar and time zone, starting from midnight today.
     */
    static OdometerRange odometerRangeFor(MetricType4 metric) {
        String name = metric.name();
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        Calendar end = (Calendar) start.clone();
        // From the first day of the year to the first day of the next; LastYear moves both ends
        // back a year.
        if (name.endsWith("ThisYear") || name.endsWith("LastYear")) {
            start.set(Calendar.DAY_OF_YEAR, 1);
            end = (Calendar) start.clone();
            end.add(Calendar.YEAR, 1);
            if (name.endsWith("LastYear")) {
                start.add(Calendar.YEAR, -1);
                end.add(Calendar.YEAR, -1);
            }
        } else if (name.endsWith("ThisMonth") || name.endsWith("LastMonth")) {
            // From the first of the month to the first of the next month; LastMonth moves both
            // back a month.
            start.set(Calendar.DAY_OF_MONTH, 1);
            end = (Calendar) start.clone();
            end.add(Calendar.MONTH, 1);
            if (name.endsWith("LastMonth")) {
                start.add(Calendar.MONTH, -1);
                end.add(Calendar.MONTH, -1);
            }
        } else if (name.endsWith("ThisWeek") || name.endsWith("LastWeek")) {
            // The week starts on the locale's first day of the week; LastWeek moves both ends back
            // a week.
            start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek());
            end = (Calendar) start.clone();
            end.add(Calendar.WEEK_OF_YEAR, 1);
            if (name.endsWith("LastWeek")) {
                start.add(Calendar.WEEK_OF_YEAR, -1);
                end.add(Calendar.WEEK_OF_YEAR, -1);
            }
        } else if (name.endsWith("Today") || name.endsWith("Yesterday")) {
            // From midnight today to midnight tomorrow; Yesterday moves both back a day.
            end.add(Calendar.DAY_OF_MONTH, 1);
            if (name.endsWith("Yesterday")) {
                start.add(Calendar.DAY_OF_MONTH, -1);
                end.add(Calendar.DAY_OF_MONTH, -1);
            }
        } else {
            // Any other metric covers all time, with neither end set.
            return new OdometerRange(null, null);
        }
        // Calendar milliseconds are turned into seconds for TimePoint.
        return new OdometerRange(TimePoint.fromSeconds(start.getTimeInMillis() / 1000.0), TimePoint.fromSeconds(end.getTimeInMillis() / 1000.0));
    }

    /**
     * Sums the distance of the runs that started in the range and pass the filter; kind 0 takes
     * every run, 1 the runs of a sport type, 2 of an activity, 3 of a route.
     */
    private static double sumDistance(TimePoint start, TimePoint end, int kind, int id, ActivityType sportType) {
        // The range takes in runs that start at or after start and before end.
        SqlStatement statement = SqlStatement.getCached("SELECT runID, distance, activityID, routeID FROM run WHERE startTime>=? AND startTime<?");
        // A null start reads from time zero, and a null end from a day after now, so an open range
        // takes in every run up to now.
        statement.bindUtcDate(start != null ? start : TimePoint.fromSeconds(0.0));
        statement.bindUtcDate(end != null ? end : TimePoint.nowPlusSeconds(86400.0));
        ArrayList<Integer> runIds = new ArrayList<>();
        ArrayList<Double> distances = new ArrayList<>();
        double total = 0.0;
        while (statement.step()) {
            int eachRunId = statement.getInt();
            double eachDistance = statement.getDouble();
            int activityId = statement.getInt();
            int routeId = statement.getInt();
            // Kind 0 counts every row; kinds 2 and 3 count only rows whose activity or route
            // matches the id, and the rest are dropped.
            if (kind == 0 || (kind == 2 && activityId == id) || (kind == 3 && routeId == id)) {
                total += eachDistance;
            } else if (kind == 1) {
                runIds.add(eachRunId);
                distances.add(eachDistance);
            }
        }
        statement.resetAndDeactivate();
        // The sport type of a run is its activity's, looked up once the query is done.
        for (int i = 0; i < runIds.size(); i++) {
            Activity2 activity = RunStore.getActivity(runIds.get(i));
            if (activity != null && activity.getActivityType() == sportType) {
                total += distances.get(i);
            }
        }
        return total;
    }

    static double getStepsInRange(TimePoint start, TimePoint end) {
        // The distance of every run that started in the range.
        return sumDistance(start, end, 0, -1, null);
    }

    static double getDistanceForSport(ActivityType sportType, TimePoint start, TimePoint end) {
        // The distance of the runs in the range whose activity has the given sport type.
        return sumDistance(start, end, 1, -1, sportType);
    }

    static double getRouteDistanceBetween(int activityId, TimePoint start, TimePoint end) {
        // The distance of the runs in the range recorded with the given activity.
        return sumDistance(start, end, 2, activityId, null);
    }

    static double getDistanceForDevice(int routeId, TimePoint start, TimePoint end) {
        // The distance of the runs in the range that followed the given route.
        return sumDistance(start, end, 3, routeId, null);
    }

    static double odometerDistance(TimePoint start, TimePoint end) {
        return getStepsInRange(start, end);
    }

    static double activityTypeOdometerDistance(ActivityType sportType, TimePoint start, TimePoint end) {
        return getDistanceForSport(sportType, start, end);
    }

    static double activityOdometerDistance(int activityId, TimePoint start, TimePoint end) {
        return getRouteDistanceBetween(activityId, start, end);
    }

    static double routeOdometerDistance(int routeId, TimePoint start, TimePoint end) {
        return getDistanceForDevice(routeId, start, end);
    }
}
