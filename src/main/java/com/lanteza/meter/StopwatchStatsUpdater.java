/*
 * Pushes live workout statistics to registered SeriesListener objects: a RepeatingTimer created
 * with a 0.25 interval calls update(), which reads values from RunModel, RunStore and related
 * stores and hands each one to every active listener through a small dispatch helper. All state is
 * static: the listener list, the timer, the subscribed ValueSink, a deferred flag and one
 * last-update second per metric group. On the timer path, times refresh when the whole second has
 * moved on by 1, heart rate and cadence by 2, distance, averages and comparisons by 5, and
 * location, gear and weather by 10. A model-update notification either refreshes every group at
 * once, within 5 seconds of activation, or sets the deferred flag so the next tick does a full
 * refresh. A value is fetched only when at least one active listener reports isReady for its
 * MetricType4. init must run before addListener or any notification, and shutdown unsubscribes,
 * stops the timer and drops the list.
 */
package com.lanteza.meter;

import java.util.ArrayList;

final class StopwatchStatsUpdater {
    /**
     * The running timer, or null when stopped. startTimer2 creates it only while it is null and
     * cancelTimer nulls it after cancelling, so a non-null value is how restartTimerIfActive and
     * onStopwatchTabSaved tell that updates are running.
     */
    private static RepeatingTimer throttle;
    /**
     * Created by init and set to null by shutdown. Every dispatch helper, update and
     * add/removeListener read it without a null check, so any of them running before init or after
     * shutdown throws NullPointerException.
     */
    private static ObserverList listeners;
    /**
     * The one sink subscribed to all five notification names in init. It is kept so shutdown can
     * pass it to unsubscribeAll, and a null value there means nothing is subscribed.
     */
    private static ValueSink notificationListener;
    /**
     * Floored second at which updateTimes last ran from the timer. Like the other last-update
     * fields it starts at 0.0, so the first tick finds every group due.
     */
    private static double lastRunTimeUpdate;
    /**
     * Floored second of the last timed updateHeartRateAndCadence. update runs that group again
     * once two whole seconds have passed.
     */
    private static double lastHeartRateUpdate;
    /**
     * Floored second of the last timed updateDistance. update runs that group again once five
     * whole seconds have passed.
     */
    private static double lastDistanceUpdate;
    /**
     * Floored second of the last timed updateLocation. update runs that group again once ten whole
     * seconds have passed.
     */
    private static double lastLocationUpdate;
    /**
     * Set by scheduleUpdate when the app has been active for 5 seconds or more. The next update
     * tick that finds listeners consumes it, doing a full refresh instead of the per-group
     * cadence.
     */
    private static boolean deferred;
    /**
     * Floored second of the last deferred full refresh. It limits those refreshes to one per whole
     * second however many model updates arrive.
     */
    private static double lastDeferredUpdate;

    /**
     * Sends BatteryUsage to every active listener. Like every dispatch helper here, it reads the
     * list size once as the loop bound, walks by index and skips inactive listeners. The call
     * reaches every active listener, not only the ones whose isReady accepted the metric, because
     * the readiness check is made once by the caller through isMetricRequested.
     */
    private static void dispatchBatteryUsage(double d) {
        int count = listeners.size();
        for (int i = 0; i < count; i++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(i);
            if (seriesListener.isActive()) {
                seriesListener.onBatteryUsage(d);
            }
        }
    }

    /**
     * Carries the run's Steps from updateTimes and the split and interval step counts from
     * updateHeartRateAndCadence. Callers pass -1 when the store returns null, so listeners must
     * treat -1 as no value.
     */
    private static void dispatchStepCount(int i, MetricType4 metricType4) {
        int k = listeners.size();
        for (int j = 0; j < k; j++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(j);
            if (seriesListener.isActive()) {
                seriesListener.onStepCount(i, metricType4);
            }
        }
    }

    /**
     * Used by the calorie metrics when the value is not positive and RunStore.hasCalorieData is
     * false for the run. It is the no-data counterpart of dispatchCalories.
     */
    private static void dispatchEmptyCalories(MetricType4 metricType4) {
        int j = listeners.size();
        for (int k = 0; k < j; k++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(k);
            if (seriesListener.isActive()) {
                seriesListener.onEmptyCalories(metricType4);
            }
        }
    }

    /**
     * Carries StoppedTime and the split and interval stopped times. Unlike most values here, these
     * are passed straight from RunModel and RunStore with no null-to-sentinel mapping in this
     * class.
     */
    private static void dispatchStoppedTime(double d, MetricType4 metricType4) {
        int k = listeners.size();
        for (int j = 0; j < k; j++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(j);
            if (seriesListener.isActive()) {
                seriesListener.onStoppedTime(d, metricType4);
            }
        }
    }

    /**
     * Receives either a positive calorie figure or exactly 0.0, the latter only when the run is
     * known to hold calorie data. A run without calorie data gets dispatchEmptyCalories instead.
     */
    private static void dispatchCalories(double d, MetricType4 metricType4) {
        int i = listeners.size();
        for (int j = 0; j < i; j++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(j);
            if (seriesListener.isActive()) {
                seriesListener.onCalories(d, metricType4);
            }
        }
    }

    /**
     * Carries the Temperature metric. updateLocation passes -200 when RunModel.getTemperature
     * returns null, so -200 is the no-reading marker.
     */
    private static void dispatchTemperature(double d, MetricType4 metricType4) {
        int i = listeners.size();
        for (int j = 0; j < i; j++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(j);
            if (seriesListener.isActive()) {
                seriesListener.onTemperature(d, metricType4);
            }
        }
    }

    /**
     * Passes a ClimbSpeed value with the activity's distance unit but no MetricType4. When
     * RunModel.getPowerZone returns null, clearClimbSpeed is sent instead.
     */
    private static void dispatchClimbSpeed(double d, DistanceUnit2 distanceUnit2) {
        int k = listeners.size();
        for (int i = 0; i < k; i++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(i);
            if (seriesListener.isActive()) {
                seriesListener.onClimbSpeed(d, distanceUnit2);
            }
        }
    }

    /**
     * Carries three metrics. For TotalTime the value is stopped plus elapsed time, for example 120
     * + 1800 = 1920; CurrentIntervalTotalTime comes from RunStore with 0.0 for null;
     * ActivityTotalTime comes from RunModel.getRunTotals.
     */
    private static void dispatchTotalTime(double d, MetricType4 metricType4) {
        int k = listeners.size();
        for (int i = 0; i < k; i++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(i);
            if (seriesListener.isActive()) {
                seriesListener.onTotalTime(d, metricType4);
            }
        }
    }

    /**
     * Carries the index that EnergyTables.elevationBreakIndex computes from the ClimbSpeed value.
     * There is no MetricType4 argument, so listeners cannot tell it apart by metric.
     */
    private static void dispatchClimbSpeedQuantum(int i) {
        int j = listeners.size();
        for (int k = 0; k < j; k++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(k);
            if (seriesListener.isActive()) {
                seriesListener.onClimbSpeedQuantum(i);
            }
        }
    }

    /**
     * Carries WheelRPM as the count field of RunModel.getRunTimeSnapshot(true), or -1 when the
     * snapshot is null.
     */
    private static void dispatchWheelRpm(int i, MetricType4 metricType4) {
        int k = listeners.size();
        for (int j = 0; j < k; j++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(j);
            if (seriesListener.isActive()) {
                seriesListener.onWheelRpm(i, metricType4);
            }
        }
    }

    /**
     * Shared by ClockTime, which gets TimePoint.now(), and ArrivalTime, which gets
     * RunModel.getEndTime(). The metric argument is what lets a listener tell the two apart.
     */
    private static void dispatchClockTime(TimePoint timePoint, MetricType4 metricType4) {
        int i = listeners.size();
        for (int j = 0; j < i; j++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(j);
            if (seriesListener.isActive()) {
                seriesListener.onClockTime(timePoint, metricType4);
            }
        }
    }

    /**
     * Carries WheelRevs as the snapshot's timestamp field, a long, with -1L when no snapshot
     * exists.
     */
    private static void dispatchWheelRevs(long l, MetricType4 metricType4) {
        int i = listeners.size();
        for (int j = 0; j < i; j++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(j);
            if (seriesListener.isActive()) {
                seriesListener.onWheelRevs(l, metricType4);
            }
        }
    }

    /**
     * Carries CrankRevs as the timestamp of RunModel.getCurrentLap(true), with -1L when that
     * returns null.
     */
    private static void dispatchCrankRevs(long l, MetricType4 metricType4) {
        int j = listeners.size();
        for (int k = 0; k < j; k++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(k);
            if (seriesListener.isActive()) {
                seriesListener.onCrankRevs(l, metricType4);
            }
        }
    }

    /**
     * True when at least one listener is active. Each update group calls it first, so a list
     * holding only inactive listeners costs no store reads. The loop stops at the first active
     * listener.
     */
    private static boolean hasActiveListeners() {
        int k = listeners.size();
        boolean flag = false;
        // An empty list returns false here without entering the loop. The loop alone would give
        // the same result.
        if (k == 0) {
            return false;
        }
        int i = listeners.size();
        for (int j = 0; j < i; j++) {
            if (((SeriesListener) listeners.get(j)).isActive()) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * Shared by CycleCadence, the crank count from getCurrentLap, and by the average and maximum
     * cycle cadence metrics. All of these use -1 for a missing value.
     */
    private static void dispatchCycleCadence(int i, MetricType4 metricType4) {
        int i1 = listeners.size();
        for (int j = 0; j < i1; j++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(j);
            if (seriesListener.isActive()) {
                seriesListener.onCycleCadence(i, metricType4);
            }
        }
    }

    /**
     * The gate every metric passes before its value is read. It is true only if some single
     * listener is both active and isReady for this exact metric, and the scan stops at the first
     * match. A full pass therefore walks the list up to once per metric.
     */
    private static boolean isMetricRequested(MetricType4 metricType4) {
        int k = listeners.size();
        boolean flag = false;
        for (int i = 0; i < k; i++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(i);
            if (seriesListener.isActive() && seriesListener.isReady(metricType4)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * Carries the Date metric, always filled with TimePoint.now() at the moment updateLocation
     * runs.
     */
    private static void dispatchTimestamp(TimePoint timePoint, MetricType4 metricType4) {
        int i = listeners.size();
        for (int j = 0; j < i; j++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(j);
            if (seriesListener.isActive()) {
                seriesListener.onTimestamp(timePoint, metricType4);
            }
        }
    }

    /**
     * Handles the will-save-selected-tab notification. obj is cast to Section before the
     * comparison, so the notification must carry a Section or null; null simply compares unequal.
     * The timer is only restarted when already running, so saving the tab never starts a stopped
     * timer.
     */
    private static void onStopwatchTabSaved(Object obj) {
        if ((Section) obj == Section.Stopwatch && throttle != null) {
            cancelTimer();
            startTimer2();
        }
    }

    /**
     * Sends the compass direction from RunModel.getWindDirection. It has no metric argument and no
     * empty variant, so a null direction is passed on unchanged.
     */
    private static void dispatchDirection(RunModel.CompassDirection compassDirection) {
        int i = listeners.size();
        for (int j = 0; j < i; j++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(j);
            if (seriesListener.isActive()) {
                seriesListener.onDirection(compassDirection);
            }
        }
    }

    /**
     * Forwards to onScale for Distance, the split and interval distances and ActivityDistance. The
     * value comes straight from the store in the activity's distance unit.
     */
    private static void dispatchDistance(double d, DistanceUnit2 distanceUnit2, MetricType4 metricType4) {
        int k = listeners.size();
        for (int i = 0; i < k; i++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(i);
            if (seriesListener.isActive()) {
                seriesListener.onScale(d, distanceUnit2, metricType4);
            }
        }
    }

    /**
     * Forwards to onScaleEnd and carries every metric in updateLocation that has a numeric value:
     * Elevation, Ascent, Descent and their split and interval forms. Listeners tell them apart
     * only by the metric argument.
     */
    private static void dispatchAscent(double d, DistanceUnit2 distanceUnit2, MetricType4 metricType4) {
        int j = listeners.size();
        for (int i = 0; i < j; i++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(i);
            if (seriesListener.isActive()) {
                seriesListener.onScaleEnd(d, distanceUnit2, metricType4);
            }
        }
    }

    /**
     * The delta is the current distance minus the comparison run's distance, so it is positive
     * when ahead. For example, 5.0 done against a mark of 4.2 gives 0.8. FromAnyBMWDistance
     * instead passes the level and delta from Route.findNearestSlowerLevel.
     */
    private static void dispatchDistanceFromMark(double d, ComparisonMode comparisonMode, DistanceUnit2 distanceUnit2, MetricType4 metricType4) {
        int i = listeners.size();
        for (int j = 0; j < i; j++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(j);
            if (seriesListener.isActive()) {
                seriesListener.onDistanceFromMark(d, comparisonMode, distanceUnit2, metricType4);
            }
        }
    }

    /**
     * The delta is the mark minus the current elapsed time, so it is positive when the run is
     * ahead. For example, a best time of 1200 against 1150 elapsed gives 50.
     */
    private static void dispatchTimeFromMark(double d, ComparisonMode comparisonMode, MetricType4 metricType4) {
        int j = listeners.size();
        for (int i = 0; i < j; i++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(i);
            if (seriesListener.isActive()) {
                seriesListener.onTimeFromMark(d, comparisonMode, metricType4);
            }
        }
    }

    /**
     * Carries the first run id listed for the route and the value of Route.getAheadBy for it.
     */
    private static void dispatchCompetitorTime(int i, double d) {
        int k = listeners.size();
        for (int j = 0; j < k; j++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(j);
            if (seriesListener.isActive()) {
                seriesListener.onCompetitorTime(i, d);
            }
        }
    }

    /**
     * Carries the first run id listed for the route, the value of Route.getBehindBy against the
     * current total distance, and the unit.
     */
    private static void dispatchCompetitorDistance(int i, double d, DistanceUnit2 distanceUnit2) {
        int i1 = listeners.size();
        for (int j = 0; j < i1; j++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(j);
            if (seriesListener.isActive()) {
                seriesListener.onCompetitorDistance(i, d, distanceUnit2);
            }
        }
    }

    /**
     * Carries Grade without a metric argument. A null grade goes to dispatchEmptyGrade.
     */
    private static void dispatchGrade(double d) {
        int k = listeners.size();
        for (int i = 0; i < k; i++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(i);
            if (seriesListener.isActive()) {
                seriesListener.onGrade(d);
            }
        }
    }

    /**
     * Shared by HeartRate and all average and maximum heart-rate metrics. In this group callers
     * map null to 0, not -1 as the cadence and power groups do.
     */
    private static void dispatchHeartRate(int i, MetricType4 metricType4) {
        int i1 = listeners.size();
        for (int j = 0; j < i1; j++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(j);
            if (seriesListener.isActive()) {
                seriesListener.onHeartRate(i, metricType4);
            }
        }
    }

    /**
     * Forwards the Humidity metric through onGroupEnd. The value is the RunModel.getWeatherCode
     * result, or -1 when that is null.
     */
    private static void dispatchHumidity(int i, MetricType4 metricType4) {
        int k = listeners.size();
        for (int j = 0; j < k; j++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(j);
            if (seriesListener.isActive()) {
                seriesListener.onGroupEnd(i, metricType4);
            }
        }
    }

    /**
     * Sends a gear name and total distance for the Bike or Shoes metric. The pair "" and -1 means
     * no stored gear id was found.
     */
    private static void dispatchGearInfo(String s, double d, DistanceUnit2 distanceUnit2, MetricType4 metricType4) {
        int j = listeners.size();
        for (int i = 0; i < j; i++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(i);
            if (seriesListener.isActive()) {
                seriesListener.onGearInfo(s, d, distanceUnit2, metricType4);
            }
        }
    }

    /**
     * Text channel for the interval names, interval numbers, repetition count and activity name.
     * Missing numbers arrive as an empty string, and interval names are passed through as
     * returned.
     */
    private static void dispatchText(String s, MetricType4 metricType4) {
        int k = listeners.size();
        for (int i = 0; i < k; i++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(i);
            if (seriesListener.isActive()) {
                seriesListener.onText(s, metricType4);
            }
        }
    }

    /**
     * Sent for ClimbSpeed when RunModel.getPowerZone returns null. It takes no arguments, matching
     * dispatchClimbSpeed having no metric argument.
     */
    private static void clearClimbSpeed() {
        int j = listeners.size();
        for (int i = 0; i < j; i++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(i);
            if (seriesListener.isActive()) {
                seriesListener.onEmptyClimbSpeed();
            }
        }
    }

    /**
     * Sent for ClimbSpeedQuantum when there is no climb-speed value to derive an index from.
     */
    private static void clearClimbSpeedQuantum() {
        int k = listeners.size();
        for (int j = 0; j < k; j++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(j);
            if (seriesListener.isActive()) {
                seriesListener.onEmptyClimbSpeedQuantum();
            }
        }
    }

    /**
     * Used only for Elevation when its value is null, and forwarded as onLapEnd.
     */
    private static void dispatchEmptyAscent(MetricType4 metricType4) {
        int j = listeners.size();
        for (int i = 0; i < j; i++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(i);
            if (seriesListener.isActive()) {
                seriesListener.onLapEnd(metricType4);
            }
        }
    }

    /**
     * Sent for FromBest/Median/WorstDistance when RunModel.getOtherRunId gives no comparison
     * distance, keeping the comparison mode so the listener knows which mark is empty.
     */
    private static void dispatchEmptyDistanceMark(ComparisonMode comparisonMode, DistanceUnit2 distanceUnit2, MetricType4 metricType4) {
        int k = listeners.size();
        for (int i = 0; i < k; i++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(i);
            if (seriesListener.isActive()) {
                seriesListener.onEmptyDistanceFromMark(comparisonMode, distanceUnit2, metricType4);
            }
        }
    }

    /**
     * Sent when the elapsed time or the comparison time is missing. FromAnyBMWTime always reports
     * its empty case with ComparisonMode.Best.
     */
    private static void dispatchEmptyTimeMark(ComparisonMode comparisonMode, MetricType4 metricType4) {
        int j = listeners.size();
        for (int i = 0; i < j; i++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(i);
            if (seriesListener.isActive()) {
                seriesListener.onEmptyTimeFromMark(comparisonMode, metricType4);
            }
        }
    }

    /**
     * Timer callback, fired every 0.25 interval. update itself limits real work to whole-second
     * changes, so most ticks do nothing.
     */
    static void onTimerFired() {
        update();
    }

    /**
     * Sent for FromCompetitorsDistance when the route is not real or has no run ids.
     */
    private static void dispatchEmptyCompetitorDistance(DistanceUnit2 distanceUnit2) {
        int i = listeners.size();
        for (int j = 0; j < i; j++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(j);
            if (seriesListener.isActive()) {
                seriesListener.onEmptyCompetitorDistance(distanceUnit2);
            }
        }
    }

    /**
     * Sent for FromCompetitorsTime when the route is not real, elapsed time is null, or the route
     * has no run ids.
     */
    private static void dispatchEmptyCompetitorTime() {
        int i = listeners.size();
        for (int j = 0; j < i; j++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(j);
            if (seriesListener.isActive()) {
                seriesListener.onEmptyCompetitorTime();
            }
        }
    }

    /**
     * Model changes do not refresh directly here; they go through scheduleUpdate, which chooses
     * between an immediate full refresh and the deferred flag.
     */
    static void onModelUpdated() {
        onModelUpdateTick();
    }

    /**
     * Sent for Grade when RunModel.getGrade returns null.
     */
    private static void dispatchEmptyGrade() {
        int j = listeners.size();
        for (int i = 0; i < j; i++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(i);
            if (seriesListener.isActive()) {
                seriesListener.onEmptyGrade();
            }
        }
    }

    /**
     * Only re-creates a running timer; no values are pushed here. The next tick refreshes whatever
     * group seconds have elapsed.
     */
    static void onSignificantTimeChange() {
        restartTimerIfActive();
    }

    /**
     * The pace half of the speed/pace family when no pace value exists, forwarded as onRangeStart.
     * The first metric names the pace metric; the second names the metric that was requested,
     * which may be the pace metric itself or its combined SpeedPace form.
     */
    private static void dispatchAveragePace(DistanceUnit2 distanceUnit2, MetricType4 metricType4, MetricType4 metricType41) {
        int k = listeners.size();
        for (int i = 0; i < k; i++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(i);
            if (seriesListener.isActive()) {
                seriesListener.onRangeStart(distanceUnit2, metricType4, metricType41);
            }
        }
    }

    /**
     * Starts the timer if it is not already running; startTimer2 ignores the call otherwise. No
     * values are pushed until the next tick.
     */
    static void onBecameActive() {
        startTimer2();
    }

    /**
     * The speed half of the family when no speed value exists, forwarded as onRangeEnd. Its
     * arguments follow the same order as dispatchAveragePace.
     */
    private static void dispatchAverageSpeed(DistanceUnit2 distanceUnit2, MetricType4 metricType4, MetricType4 metricType41) {
        int i = listeners.size();
        for (int j = 0; j < i; j++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(j);
            if (seriesListener.isActive()) {
                seriesListener.onRangeEnd(distanceUnit2, metricType4, metricType41);
            }
        }
    }

    /**
     * Stops the timer but keeps the listeners, so a later became-active notification resumes
     * updates for the same set.
     */
    static void onEnteredBackground() {
        cancelTimer();
    }

    /**
     * Odometer metrics pass no distance value here, only the unit and which period metric is
     * meant.
     */
    private static void dispatchOdometer(DistanceUnit2 distanceUnit2, MetricType4 metricType4) {
        int k = listeners.size();
        for (int i = 0; i < k; i++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(i);
            if (seriesListener.isActive()) {
                seriesListener.onOdometer(distanceUnit2, metricType4);
            }
        }
    }

    /**
     * Replaces any existing list with a new empty one, so listeners added before a second init are
     * dropped. The same sink is then subscribed under five notification names.
     */
    static void init() {
        AppLog.logMessage("StopwatchStatsUpdate init");
        listeners = new ObserverList();
        // The sink is stored in notificationListener inside the first subscribe call, so the later
        // subscribe calls and shutdown all refer to this one object. The switch routes by name,
        // and any other name falls to the default case and is ignored.
        NotificationCenter.subscribe("ModelUpdateNotification", notificationListener = new ValueSink() {
            @Override
            public void put(String s, Object obj) {
                switch (s) {
                    case "UIApplicationSignificantTimeChangeNotification":
                        StopwatchStatsUpdater.onSignificantTimeChange();
                        break;
                    case "ModelUpdateNotification":
                        StopwatchStatsUpdater.onModelUpdated();
                        break;
                    case "ABApplicationWillSaveSelectedTabNotification":
                        StopwatchStatsUpdater.onStopwatchTabSaved(obj);
                        break;
                    case "ABApplicationDidBecomeActiveTwoSecondsLaterNotification":
                        StopwatchStatsUpdater.onBecameActive();
                        break;
                    case "ABApplicationDidEnterBackgroundNotification":
                        StopwatchStatsUpdater.onEnteredBackground();
                        break;
                    default:
                        break;
                }
            }
        });
        // These four reuse the sink from the first subscription. That lets shutdown remove all
        // five with a single unsubscribeAll.
        NotificationCenter.subscribe("UIApplicationSignificantTimeChangeNotification", notificationListener);
        NotificationCenter.subscribe("ABApplicationWillSaveSelectedTabNotification", notificationListener);
        NotificationCenter.subscribe("ABApplicationDidBecomeActiveTwoSecondsLaterNotification", notificationListener);
        NotificationCenter.subscribe("ABApplicationDidEnterBackgroundNotification", notificationListener);
    }

    /**
     * Carries the active activity's id for every ActivityOdometer period metric.
     */
    private static void dispatchActivityOdometer(int i, DistanceUnit2 distanceUnit2, MetricType4 metricType4) {
        int i1 = listeners.size();
        for (int j = 0; j < i1; j++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(j);
            if (seriesListener.isActive()) {
                seriesListener.onActivityOdometer(i, distanceUnit2, metricType4);
            }
        }
    }

    /**
     * Unsubscribes before stopping the timer, so a became-active notification cannot start it
     * again in between. The list is nulled last. After this, addListener and removeListener throw
     * until init runs again.
     */
    static void shutdown() {
        ValueSink listener = notificationListener;
        if (listener != null) {
            NotificationCenter.unsubscribeAll(listener);
            notificationListener = null;
        }
        cancelTimerOnStop();
        listeners = null;
    }

    /**
     * Carries the activity's ActivityType, taken from activity.getType().getType(), for the
     * ActivityTypeOdometer period metrics.
     */
    private static void dispatchActivityTypeOdometer(ActivityType sportType, DistanceUnit2 distanceUnit2, MetricType4 metricType4) {
        int k = listeners.size();
        for (int i = 0; i < k; i++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(i);
            if (seriesListener.isActive()) {
                seriesListener.onActivityTypeOdometer(sportType, distanceUnit2, metricType4);
            }
        }
    }

    /**
     * Shutdown's timer step simply delegates to cancelTimer, which does nothing when no timer
     * exists.
     */
    private static void cancelTimerOnStop() {
        cancelTimer();
    }

    /**
     * Carries RunModel.getRouteId for the RouteOdometer period metrics, whether or not that id
     * names a real route.
     */
    private static void dispatchRouteOdometer(int i, DistanceUnit2 distanceUnit2, MetricType4 metricType4) {
        int k = listeners.size();
        for (int j = 0; j < k; j++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(j);
            if (seriesListener.isActive()) {
                seriesListener.onRouteOdometer(i, distanceUnit2, metricType4);
            }
        }
    }

    /**
     * Single hop from the model-update notification to scheduleUpdate.
     */
    private static void onModelUpdateTick() {
        scheduleUpdate();
    }

    /**
     * The pace half of the family with a value, forwarded as onValueSpan: value, unit, the pace
     * metric, then the requested metric.
     */
    private static void dispatchAveragePaceRoutine(double d, DistanceUnit2 distanceUnit2, MetricType4 metricType4,
                                    MetricType4 metricType41) {
        int k = listeners.size();
        for (int i = 0; i < k; i++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(i);
            if (seriesListener.isActive()) {
                seriesListener.onValueSpan(d, distanceUnit2, metricType4, metricType41);
            }
        }
    }

    /**
     * The flag is handed unchanged to ObserverList.add. The timer is started if needed, then
     * scheduleUpdate either feeds the new listener at once, within 5 seconds of activation, or
     * marks a deferred full refresh for the next tick.
     */
    static void addListener(SeriesListener slistener, boolean flag) {
        listeners.add(slistener, flag);
        startTimer2();
        scheduleUpdate();
    }

    /**
     * Carries one peak-power window's value, -1 when RunModel has none, with the window's metric.
     */
    private static void dispatchPeakPowerValue(int i, MetricType4 metricType4) {
        int k = listeners.size();
        for (int j = 0; j < k; j++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(j);
            if (seriesListener.isActive()) {
                seriesListener.onPeakPower(i, metricType4);
            }
        }
    }

    /**
     * timeIntervalSinceNow is negative for a past time, so its negation is the number of seconds
     * since activation. For example, 3 seconds gives 3 < 5 and an immediate refreshAll, while 12
     * seconds sets deferred. The immediate path fires no begin/end notifications and leaves every
     * last-update second unchanged.
     */
    static void scheduleUpdate() {
        // Shortly after activation refresh at once; otherwise leave it to the next timer tick
        if (-AppUtils.activeSince.timeIntervalSinceNow() < 5.0) {
            refreshAll();
        } else {
            deferred = true;
        }
    }

    /**
     * Reads one peak-power window only when requested and forwards it, with -1 when
     * RunModel.getPeakPowerValue returns null.
     */
    private static void dispatchPeakPower(MetricType4 metricType4) {
        if(isMetricRequested(metricType4))
		{
			int i = -1;
			Integer integer = RunModel.getPeakPowerValue(metricType4);
			if(integer != null)
				i = integer.intValue();
			dispatchPeakPowerValue(i, metricType4);
		}
    }

    /**
     * Idempotent: a second call while a timer exists creates nothing, so callers such as
     * addListener may call it freely. The timer's only action is onTimerFired.
     */
    private static void startTimer2()
    {
		if(throttle == null)
            throttle = new RepeatingTimer(0.25D, new RepeatingTimer.TimerListener() {
                @Override
                void onFire(RepeatingTimer repeatingtimer) {
                    StopwatchStatsUpdater.onTimerFired();
                }
            });
    }

    /**
     * Shared by Power, which passes the start of RunModel.getRunSteps(true), and the average,
     * maximum and adjusted power metrics. Missing values arrive as -1.
     */
    private static void dispatchPower(int i, MetricType4 metricType4) {
        int k = listeners.size();
        for (int j = 0; j < k; j++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(j);
            if (seriesListener.isActive()) {
                seriesListener.onPower(i, metricType4);
            }
        }
    }

    /**
     * Reads the field into a local, cancels, then nulls the field, so startTimer2 will build a
     * fresh timer next time. Calling it with no timer is harmless.
     */
    private static void cancelTimer() {
        RepeatingTimer timer = throttle;
        if(timer != null)
        {
            timer.cancel();
            throttle = null;
        }
    }

    /**
     * Shared by PowerBalance, which passes the end of RunModel.getRunSteps(true), and the average
     * power-balance metrics, with -1 for missing.
     */
    private static void dispatchPowerBalance(int i, MetricType4 metricType4) {
        int i1 = listeners.size();
        for (int j = 0; j < i1; j++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(j);
            if (seriesListener.isActive()) {
                seriesListener.onPowerBalance(i, metricType4);
            }
        }
    }

    /**
     * Runs on every timer tick and turns ticks into per-group refreshes using whole-second stamps.
     * The deferred branch does a full refresh at most once per second. Otherwise each group runs
     * when its own interval has passed, and the work is bracketed by begin/end notifications only
     * when something ran.
     */
    private static void update() {
        // With no listeners nothing is read and the deferred flag is left as it is, so a pending
        // full refresh survives until a listener exists.
        if(listeners.size() == 0) {
            return;
        }
        // Flooring makes 100.3 and 100.9 both 100, so the four ticks within one second compare
        // equal and each group fires at most once per whole second.
        double d = Math.floor(TimePoint.nowSeconds());
        if(deferred) {
            boolean flag = false;
            // For example, with the last deferred refresh at 100, a tick at 100 skips and a tick
            // at 101 refreshes.
            if(d - lastDeferredUpdate >= 1.0D) {
                flag = true;
            }
            if(flag) {
                NotificationCenter.fire("StopwatchStatsUpdatesBeginNotification");
                refreshAll();
                NotificationCenter.fire("StopwatchStatsUpdatesEndNotification");
                // Stamping every group with this second stops the timed branch from redoing the
                // same groups on the next ticks.
                lastDeferredUpdate = d;
                lastRunTimeUpdate = d;
                lastHeartRateUpdate = d;
                lastDistanceUpdate = d;
                lastLocationUpdate = d;
            }
            // Cleared whether or not the refresh ran in this tick.
            deferred = false;
            // This call on the list happens only in the deferred branch, and the timed branch
            // never makes it.
            listeners.removeNonSticky();
        } else {
            boolean flag1 = false;
            // Each flag compares against its own stamp, for example 1 second for times. With d =
            // 110 and stamps 109, 108, 105 and 100, all four groups are due in one tick.
            if(d - lastRunTimeUpdate >= 1.0D) {
                flag1 = true;
            }
            boolean flag2 = false;
            if(d - lastHeartRateUpdate >= 2D) {
                flag2 = true;
            }
            boolean flag3 = false;
            if(d - lastDistanceUpdate >= 5D) {
                flag3 = true;
            }
            boolean flag4 = false;
            if(d - lastLocationUpdate >= 10D) {
                flag4 = true;
            }
            // When nothing is due, no begin/end notifications fire at all, so observers only see
            // them around real work.
            if(flag1 || flag2 || flag3 || flag4) {
                NotificationCenter.fire("StopwatchStatsUpdatesBeginNotification");
                if(flag1) {
                    updateTimes();
                    lastRunTimeUpdate = d;
                }
                if(flag2) {
                    updateHeartRateAndCadence();
                    lastHeartRateUpdate = d;
                }
                if(flag3) {
                    updateDistance();
                    lastDistanceUpdate = d;
                }
                if(flag4) {
                    updateLocation();
                    lastLocationUpdate = d;
                }
                NotificationCenter.fire("StopwatchStatsUpdatesEndNotification");
            }
        }
    }

    /**
     * Carries PowerIntensity and its split and interval forms through onIntensity, with -1 for
     * missing.
     */
    private static void dispatchPowerIntensity(double d, MetricType4 metricType4) {
        int i = listeners.size();
        for (int j = 0; j < i; j++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(j);
            if (seriesListener.isActive()) {
                seriesListener.onIntensity(d, metricType4);
            }
        }
    }

    /**
     * A running timer is replaced by a fresh one, and a stopped timer stays stopped.
     */
    private static void restartTimerIfActive() {
        if(throttle != null) {
            cancelTimer();
            startTimer2();
        }
    }

    /**
     * Cancels the timer when the list becomes empty, and the next addListener restarts it. A list
     * left holding only inactive listeners keeps the timer running, and update then returns early
     * from each group.
     */
    static void removeListener(SeriesListener slistener) {
        listeners.remove(slistener);
        if(listeners.size() == 0) {
            cancelTimer();
        }
    }

    /**
     * PowerOutput passes RunModel.getPowerOutput as given, while the split and interval forms use
     * -1 for null.
     */
    private static void dispatchPowerOutput(double d, MetricType4 metricType4) {
        int j = listeners.size();
        for (int i = 0; i < j; i++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(i);
            if (seriesListener.isActive()) {
                seriesListener.onPowerOutput(d, metricType4);
            }
        }
    }

    /**
     * Carries PowerScore, from RunModel.getPowerScore, and the split and interval forms taken from
     * the RunStore threshold-power queries, with -1 for missing.
     */
    private static void dispatchPowerScore(int i, MetricType4 metricType4) {
        int j = listeners.size();
        for (int k = 0; k < j; k++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(k);
            if (seriesListener.isActive()) {
                seriesListener.onPowerScore(i, metricType4);
            }
        }
    }

    /**
     * Runs all four groups in a fixed order without touching their stamps. Exactly one of
     * updateTimes or updateHeartRateAndCadence calls updateSpeedPace, depending on whether
     * DeviceCapabilities reports a speed source.
     */
    private static void refreshAll() {
        updateTimes();
        updateHeartRateAndCadence();
        updateDistance();
        updateLocation();
    }

    /**
     * Carries PowerVariability and its split and interval forms, with -1 when the value is null.
     */
    private static void dispatchPowerVariability(double d, MetricType4 metricType4) {
        int j = listeners.size();
        for (int k = 0; k < j; k++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(k);
            if (seriesListener.isActive()) {
                seriesListener.onPowerVariability(d, metricType4);
            }
        }
    }

	/**
	 * Shared by ActivityRemainingDistance, which is clamped at 0 by updateTimes, and the
	 * RemainingDistance metrics in updateDistance, which use 0.0 for null.
	 */
	private static void dispatchRemainingDistance(double d, DistanceUnit2 distanceUnit2, MetricType4 metricType4)
	{
		int k = listeners.size();
		for(int j = 0; j < k; j++)
		{
			SeriesListener seriesListener = (SeriesListener)listeners.get(j);
			if(seriesListener.isActive())
				seriesListener.onRemainingDistance(d, distanceUnit2, metricType4);
		}

    }

    /**
     * The 10-second group: elevation, ascent and descent totals, gear, weather and the date. It
     * returns early with no active listener or no active activity, and reads each value only when
     * its metric is requested.
     */
    private static void updateLocation() {
        if(!hasActiveListeners()) {
            return;
        }
        Activity2 activity = RunModel.getActiveActivity();
        if(activity == null) {
            return;
        }
        // Every distance-type value in this group is sent in this one unit.
        DistanceUnit2 distanceUnit2 = activity.getDistanceUnit();
        int runId = RunModel.getRunId();
        MetricType4 metricType4 = MetricType4.Elevation;
        // Elevation is the only metric here with an empty path; the ascent and descent metrics
        // below always send a number.
        boolean flag = isMetricRequested(metricType4);
        if(flag) {
            Double double2 = RunModel.getCurrentPace();
            if(double2 != null) {
                dispatchAscent(double2.doubleValue(), distanceUnit2, metricType4);
            } else {
                dispatchEmptyAscent(metricType4);
            }
        }
        metricType4 = MetricType4.Ascent;
        flag = isMetricRequested(metricType4);
        if(flag) {
            dispatchAscent(RunModel.getTotalAscent(), distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.CurrentSplitAscent;
        flag = isMetricRequested(metricType4);
        if(flag)
        {
            // Split periods here are Current, Previous and Trailing, while the interval queries
            // below take RecordingPeriod Current and Previous only.
            dispatchAscent(RunStore.splitAscent(runId, SplitPeriod.Current), distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.PreviousSplitAscent;
        flag = isMetricRequested(metricType4);
        if(flag)
        {
            dispatchAscent(RunStore.splitAscent(runId, SplitPeriod.Previous), distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.TrailingSplitAscent;
        flag = isMetricRequested(metricType4);
        if(flag)
        {
            dispatchAscent(RunStore.splitAscent(runId, SplitPeriod.Trailing), distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.CurrentIntervalAscent;
        flag = isMetricRequested(metricType4);
        if(flag)
        {
            dispatchAscent(RunStore.intervalAscent(runId, RecordingPeriod.Current), distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.PreviousIntervalAscent;
        flag = isMetricRequested(metricType4);
        if(flag)
        {
            dispatchAscent(RunStore.intervalAscent(runId, RecordingPeriod.Previous), distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.Descent;
        flag = isMetricRequested(metricType4);
        if(flag)
        {
            dispatchAscent(RunModel.getDistancePerStep(), distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.CurrentSplitDescent;
        flag = isMetricRequested(metricType4);
        if(flag)
        {
            dispatchAscent(RunStore.splitDescent(runId, SplitPeriod.Current), distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.PreviousSplitDescent;
        flag = isMetricRequested(metricType4);
        if(flag)
        {
            dispatchAscent(RunStore.splitDescent(runId, SplitPeriod.Previous), distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.TrailingSplitDescent;
        flag = isMetricRequested(metricType4);
        if(flag)
        {
            dispatchAscent(RunStore.splitDescent(runId, SplitPeriod.Trailing), distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.CurrentIntervalDescent;
        flag = isMetricRequested(metricType4);
        if(flag)
        {
            dispatchAscent(RunStore.intervalDescent(runId, RecordingPeriod.Current), distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.PreviousIntervalDescent;
        flag = isMetricRequested(metricType4);
        if(flag)
        {
            dispatchAscent(RunStore.intervalDescent(runId, RecordingPeriod.Previous), distanceUnit2, metricType4);
        }
        // The bike id comes from the stored run when runId is valid, otherwise from the selected
        // or default bike in BikeStore.
        metricType4 = MetricType4.Bike;
        flag = isMetricRequested(metricType4);
        if(flag)
        {
            int i;
            if(RunStore.isValidRunId(runId))
            {
                // Only the BikeID field is loaded, so the record has just what the id lookup
                // needs.
                RunStore runrecord = RunStore.loadRun(runId, OptionSet.of(RunField.BikeID));
                if(runrecord != null)
                    i = runrecord.getBikeId();
                else
                    i = -2;
            } else
            {
                i = BikeStore.getSelectedIdOrDefault();
            }
            if(BikeStore.isPositiveId(i))
            {
                BikeStore bike = BikeStore.getBikeById(i);
                // When the id passes the check but no bike is found, nothing is sent for Bike this
                // pass, so listeners keep whatever they last received.
                if(bike != null)
                    dispatchGearInfo(bike.getName(), bike.getTotalDistance(), distanceUnit2, metricType4);
            } else
            {
                // An id failing isPositiveId sends "" with -1 as the explicit no-bike value.
                dispatchGearInfo("", -1D, distanceUnit2, metricType4);
            }
        }
        // Same resolution as Bike, but with the ShoesID field, Shoes.getEffectiveSelectedId and
        // Shoes.isStoredId, and the same no-dispatch case when the lookup returns null.
        metricType4 = MetricType4.Shoes;
        flag = isMetricRequested(metricType4);
        if(flag)
        {
            int j;
            if(RunStore.isValidRunId(runId))
            {
                RunStore runrecord1 = RunStore.loadRun(runId, OptionSet.of(RunField.ShoesID));
                if(runrecord1 != null)
                    j = runrecord1.getShoesId();
                else
                    j = -2;
            } else
            {
                j = Shoes.getEffectiveSelectedId();
            }
            if(Shoes.isStoredId(j))
            {
                Shoes shoes = Shoes.getById(j);
                if(shoes != null)
                    dispatchGearInfo(shoes.getName(), shoes.getTotalDistance(), distanceUnit2, metricType4);
            } else
            {
                dispatchGearInfo("", -1D, distanceUnit2, metricType4);
            }
        }
        metricType4 = MetricType4.Temperature;
        flag = isMetricRequested(metricType4);
        if(flag)
        {
            // -200 stays as the value whenever RunModel has no temperature.
            double d14 = -200D;
            Double double3 = RunModel.getTemperature();
            if(double3 != null)
                d14 = double3.doubleValue();
            dispatchTemperature(d14, metricType4);
        }
        metricType4 = MetricType4.Humidity;
        flag = isMetricRequested(metricType4);
        if(flag)
        {
            // -1 stands for no weather code.
            int k = -1;
            Integer integer1 = RunModel.getWeatherCode();
            if(integer1 != null)
                k = integer1.intValue();
            dispatchHumidity(k, metricType4);
        }
        metricType4 = MetricType4.Date;
        flag = isMetricRequested(metricType4);
        if(flag)
        {
            TimePoint timepoint = TimePoint.now();
            dispatchTimestamp(timepoint, metricType4);
        }
    }

    /**
     * The 1-second group: run, stopped, total and remaining times, clock time, wheel and crank
     * data, step cadence, power, activity totals, interval labels, steps, route and activity name.
     * It also runs updateSpeedPace when a speed source exists.
     */
    private static void updateTimes() {
        int runId;
        Double double2;
        double elapsed;
        double stopped;
        MetricType4 metricType4;
        boolean requested;
        if (!hasActiveListeners())
            return;
        Activity2 activity = RunModel.getActiveActivity();
        if (activity == null)
            return;
        DistanceUnit2 distanceUnit2 = activity.getDistanceUnit();
        runId = RunModel.getRunId();
        // A null elapsed time becomes 0.0 here, and that 0.0 flows into RunTime, TotalTime and the
        // getRemainingTime argument.
        double2 = RunModel.getRunElapsed();
        if (double2 != null) {
            elapsed = double2.doubleValue();
        } else {
            elapsed = 0.0D;
        }
        stopped = RunModel.getStoppedTime();
        metricType4 = MetricType4.RunTime;
        requested = isMetricRequested(metricType4);
        // RunTime gets elapsed and stopped time as separate arguments and no metric.
        if (requested)
            dispatchRunTime(elapsed, stopped);
        metricType4 = MetricType4.CurrentSplitRunTime;
        requested = isMetricRequested(metricType4);
        if (requested) {
            Double double3 = RunStore.splitRunTime(runId, SplitPeriod.Current);
            double d2;
            if (double3 != null) {
                d2 = double3.doubleValue();
            } else {
                d2 = 0.0D;
            }
            // Split and interval run times use 0.0 for null and go through onRunTimeValue, not the
            // RunTime call.
            dispatchRunTimeSplit(d2, metricType4);
        }
        metricType4 = MetricType4.PreviousSplitRunTime;
        requested = isMetricRequested(metricType4);
        if (requested) {
            Double double4 = RunStore.splitRunTime(runId, SplitPeriod.Previous);
            double d3;
            if (double4 != null) {
                d3 = double4.doubleValue();
            } else {
                d3 = 0.0D;
            }
            dispatchRunTimeSplit(d3, metricType4);
        }
        metricType4 = MetricType4.TrailingSplitRunTime;
        requested = isMetricRequested(metricType4);
        if (requested) {
            Double double5 = RunStore.splitRunTime(runId, SplitPeriod.Trailing);
            double d4;
            if (double5 != null) {
                d4 = double5.doubleValue();
            } else {
                d4 = 0.0D;
            }
            dispatchRunTimeSplit(d4, metricType4);
        }
        metricType4 = MetricType4.CurrentIntervalRunTime;
        requested = isMetricRequested(metricType4);
        if (requested) {
            Double double6 = RunStore.intervalRunTime(runId, RecordingPeriod.Current);
            double d5;
            if (double6 != null) {
                d5 = double6.doubleValue();
            } else {
                d5 = 0.0D;
            }
            dispatchRunTimeSplit(d5, metricType4);
        }
        metricType4 = MetricType4.PreviousIntervalRunTime;
        requested = isMetricRequested(metricType4);
        if (requested) {
            Double double7 = RunStore.intervalRunTime(runId, RecordingPeriod.Previous);
            double d6;
            if (double7 != null) {
                d6 = double7.doubleValue();
            } else {
                d6 = 0.0D;
            }
            dispatchRunTimeSplit(d6, metricType4);
        }
        metricType4 = MetricType4.StoppedTime;
        requested = isMetricRequested(metricType4);
        if (requested)
            dispatchStoppedTime(stopped, metricType4);
        metricType4 = MetricType4.CurrentSplitStoppedTime;
        requested = isMetricRequested(metricType4);
        if (requested) {
            dispatchStoppedTime(RunStore.splitStoppedTime(runId, SplitPeriod.Current), metricType4);
        }
        metricType4 = MetricType4.PreviousSplitStoppedTime;
        requested = isMetricRequested(metricType4);
        if (requested) {
            dispatchStoppedTime(RunStore.splitStoppedTime(runId, SplitPeriod.Previous), metricType4);
        }
        metricType4 = MetricType4.TrailingSplitStoppedTime;
        requested = isMetricRequested(metricType4);
        if (requested) {
            dispatchStoppedTime(RunStore.splitStoppedTime(runId, SplitPeriod.Trailing), metricType4);
        }
        metricType4 = MetricType4.CurrentIntervalStoppedTime;
        requested = isMetricRequested(metricType4);
        if (requested) {
            dispatchStoppedTime(RunStore.intervalStoppedTime(runId, RecordingPeriod.Current), metricType4);
        }
        metricType4 = MetricType4.PreviousIntervalStoppedTime;
        requested = isMetricRequested(metricType4);
        if (requested) {
            dispatchStoppedTime(RunStore.intervalStoppedTime(runId, RecordingPeriod.Previous), metricType4);
        }
        metricType4 = MetricType4.TotalTime;
        requested = isMetricRequested(metricType4);
        if (requested) {
            // For example, stopped 120 and elapsed 1800 give a TotalTime of 1920.
            dispatchTotalTime(stopped + elapsed, metricType4);
        }
        metricType4 = MetricType4.CurrentIntervalTotalTime;
        requested = isMetricRequested(metricType4);
        if (requested) {
            Double double8 = RunStore.intervalElapsedTime(runId, RecordingPeriod.Current);
            double d13;
            if (double8 != null) {
                d13 = double8.doubleValue();
            } else {
                d13 = 0.0D;
            }
            dispatchTotalTime(d13, metricType4);
        }
        metricType4 = MetricType4.RemainingTime;
        requested = isMetricRequested(metricType4);
        if (requested) {
            // RemainingTime depends on the elapsed value computed above, so the 0.0 fallback also
            // feeds this query.
            Double double9 = RunModel.getRemainingTime(elapsed);
            double d14;
            if (double9 != null) {
                d14 = double9.doubleValue();
            } else {
                d14 = 0.0D;
            }
            dispatchRemainingTime(d14, metricType4);
        }
        metricType4 = MetricType4.CurrentSplitRemainingTime;
        requested = isMetricRequested(metricType4);
        if (requested) {
            Double double10 = RunModel.getSplitPace();
            double d15;
            if (double10 != null) {
                d15 = double10.doubleValue();
            } else {
                d15 = 0.0D;
            }
            dispatchRemainingTime(d15, metricType4);
        }
        metricType4 = MetricType4.CurrentIntervalRemainingTime;
        requested = isMetricRequested(metricType4);
        if (requested) {
            Double double11 = RunModel.getLapPace();
            double d16;
            if (double11 != null) {
                d16 = double11.doubleValue();
            } else {
                d16 = 0.0D;
            }
            dispatchRemainingTime(d16, metricType4);
        }
        metricType4 = MetricType4.ClockTime;
        requested = isMetricRequested(metricType4);
        if (requested) {
            dispatchClockTime(TimePoint.now(), metricType4);
        }
        // With a speed source, speed and pace refresh on this 1-second cadence. Without one they
        // move to the 2-second heart-rate group.
        if (DeviceCapabilities.getSpeedSource() != null)
            updateSpeedPace();
        MetricType4 wheelRpm = MetricType4.WheelRPM;
        boolean requestWheelRpm = isMetricRequested(wheelRpm);
        MetricType4 wheelRevs = MetricType4.WheelRevs;
        boolean requestWheelRevs = isMetricRequested(wheelRevs);
        // One snapshot serves both wheel metrics, so they always come from the same reading. When
        // it is null both get -1.
        if (requestWheelRpm || requestWheelRevs) {
            int wheelCount;
            long wheelTimestamp;
            TimedValue timedvalue = RunModel.getRunTimeSnapshot(true);
            if (timedvalue != null) {
                wheelCount = timedvalue.count;
                wheelTimestamp = timedvalue.timestamp;
            } else {
                wheelTimestamp = -1L;
                wheelCount = -1;
            }
            if (requestWheelRpm)
                dispatchWheelRpm(wheelCount, wheelRpm);
            if (requestWheelRevs)
                dispatchWheelRevs(wheelTimestamp, wheelRevs);
        }
        MetricType4 cycleCadence = MetricType4.CycleCadence;
        boolean requestCycleCadence = isMetricRequested(cycleCadence);
        MetricType4 crankRevs = MetricType4.CrankRevs;
        boolean requestCrankRevs = isMetricRequested(crankRevs);
        // One getCurrentLap call serves both crank metrics, and null gives -1 and -1L.
        if (requestCycleCadence || requestCrankRevs) {
            int crankCount;
            long crankTimestamp;
            TimedIndex tiindex = RunModel.getCurrentLap(true);
            if (tiindex != null) {
                crankCount = tiindex.index;
                crankTimestamp = tiindex.timestamp;
            } else {
                crankTimestamp = -1L;
                crankCount = -1;
            }
            if (requestCycleCadence)
                dispatchCycleCadence(crankCount, cycleCadence);
            if (requestCrankRevs)
                dispatchCrankRevs(crankTimestamp, crankRevs);
        }
        metricType4 = MetricType4.StepCadence;
        requested = isMetricRequested(metricType4);
        if (requested) {
            Integer integer3 = RunModel.getCadence();
            int i2;
            if (integer3 != null) {
                i2 = integer3.intValue();
            } else {
                i2 = -1;
            }
            dispatchStepCadence(i2, metricType4);
        }
        metricType4 = MetricType4.Power;
        requested = isMetricRequested(metricType4);
        if (requested) {
            // Power and PowerBalance each call getRunSteps separately, taking start for Power and
            // end for PowerBalance. -1 is used when the range is null.
            IndexRange indexrange = RunModel.getRunSteps(true);
            int i3;
            if (indexrange != null) {
                i3 = indexrange.start;
            } else {
                i3 = -1;
            }
            dispatchPower(i3, metricType4);
        }
        metricType4 = MetricType4.PowerBalance;
        requested = isMetricRequested(metricType4);
        if (requested) {
            IndexRange indexrange1 = RunModel.getRunSteps(true);
            int i4;
            if (indexrange1 != null) {
                i4 = indexrange1.end;
            } else {
                i4 = -1;
            }
            dispatchPowerBalance(i4, metricType4);
        }
        MetricType4 activityTotalTime;
        boolean requestActivityTotalTime;
        // All four activity-total flags are evaluated before the run-id check, so
        // isMetricRequested runs for them even when runId is not valid.
        activityTotalTime = MetricType4.ActivityTotalTime;
        requestActivityTotalTime = isMetricRequested(activityTotalTime);
        MetricType4 activityDistance;
        boolean requestActivityDistance;
        activityDistance = MetricType4.ActivityDistance;
        requestActivityDistance = isMetricRequested(activityDistance);
        MetricType4 activityRemainingTime;
        boolean requestActivityRemainingTime;
        activityRemainingTime = MetricType4.ActivityRemainingTime;
        requestActivityRemainingTime = isMetricRequested(activityRemainingTime);
        MetricType4 activityRemainingDistance;
        boolean requestActivityRemainingDistance;
        activityRemainingDistance = MetricType4.ActivityRemainingDistance;
        requestActivityRemainingDistance = isMetricRequested(activityRemainingDistance);
        // The activity totals are only sent for a valid run id. Otherwise listeners get nothing
        // for these four metrics this pass.
        if (RunStore.isValidRunId(runId)) {
            if (requestActivityTotalTime || requestActivityDistance || requestActivityRemainingTime || requestActivityRemainingDistance) {
                // The run totals are fetched once and reused for both the total and the remaining
                // calculations.
                RunModel.RunTotals runtotals = RunModel.getRunTotals();
                double d18 = runtotals.getTime();
                double d19 = runtotals.getDistance();
                if (requestActivityTotalTime)
                    dispatchTotalTime(d18, activityTotalTime);
                if (requestActivityDistance)
                    dispatchDistance(d19, distanceUnit2, activityDistance);
                if (requestActivityRemainingTime || requestActivityRemainingDistance) {
                    // The activity's own totals act as the target that remaining time and distance
                    // are measured against.
                    Activity2.Totals totals = activity.getTotals();
                    double d20 = totals.getTime();
                    double d21 = totals.getDistance();
                    if (requestActivityRemainingTime) {
                        // For example, a target of 3600 with 4000 done gives -400, which is
                        // clamped to 0.
                        double d22 = d20 - d18;
                        if (d22 < 0.0D)
                            d22 = 0.0D;
                        dispatchRemainingTime(d22, activityRemainingTime);
                    }
                    if (requestActivityRemainingDistance) {
                        double d23 = d21 - d19;
                        if (d23 < 0.0D) {
                            d23 = 0.0D;
                        }
                        dispatchRemainingDistance(d23, distanceUnit2, activityRemainingDistance);
                    }
                }
            }
        }
        metricType4 = MetricType4.CurrentIntervalName;
        requested = isMetricRequested(metricType4);
        if (requested) {
            String s = RunStore.intervalName(runId, RecordingPeriod.Current);
            dispatchText(s, metricType4);
        }
        metricType4 = MetricType4.PreviousIntervalName;
        requested = isMetricRequested(metricType4);
        if (requested) {
            dispatchText(RunStore.intervalName(runId, RecordingPeriod.Previous), metricType4);
        }
        metricType4 = MetricType4.CurrentIntervalNumber;
        requested = isMetricRequested(metricType4);
        if (requested) {
            Integer integer4 = RunStore.intervalLapNumber(runId, RecordingPeriod.Current);
            String s2;
            if (integer4 != null) {
                // Interval numbers are sent as decimal text, with an empty string when the store
                // has none.
                s2 = AppUtils.format("%d", integer4);
            } else {
                s2 = "";
            }
            dispatchText(s2, metricType4);
        }
        metricType4 = MetricType4.PreviousIntervalNumber;
        requested = isMetricRequested(metricType4);
        if (requested) {
            Integer integer5 = RunStore.intervalLapNumber(runId, RecordingPeriod.Previous);
            String s3;
            if (integer5 != null) {
                s3 = AppUtils.format("%d", integer5);
            } else {
                s3 = "";
            }
            dispatchText(s3, metricType4);
        }
        metricType4 = MetricType4.CurrentIntervalRepetition;
        requested = isMetricRequested(metricType4);
        if (requested) {
            int k4 = RunIntervalController.getGroupRepetition();
            String s4;
            // The repetition is shown only when AppUtils.isValidValue accepts it, otherwise as an
            // empty string.
            if (AppUtils.isValidValue(k4)) {
                s4 = AppUtils.format("%d", Integer.valueOf(k4));
            } else {
                s4 = "";
            }
            dispatchText(s4, metricType4);
        }
        metricType4 = MetricType4.Steps;
        requested = isMetricRequested(metricType4);
        if (requested) {
            Integer integer6 = RunModel.getStepCount();
            int l4;
            if (integer6 != null) {
                l4 = integer6.intValue();
            } else {
                l4 = -1;
            }
            dispatchStepCount(l4, metricType4);
        }
        metricType4 = MetricType4.Route;
        requested = isMetricRequested(metricType4);
        if (requested) {
            // The route label and its planned flag go out through a dedicated call with no metric
            // argument.
            RunModel.RouteLabel routelabel = RunModel.getRouteLabel();
            String s5 = routelabel.getLabel();
            boolean flag1 = routelabel.isPlanned();
            dispatchRoute(s5, flag1);
        }
        metricType4 = MetricType4.Activity;
        requested = isMetricRequested(metricType4);
        if (requested) {
            dispatchText(activity.getNameOrDefault(), metricType4);
        }
    }

    private static void dispatchRemainingTime(double d, MetricType4 metricType4) {
        int k = listeners.size();
        for (int j = 0; j < k; j++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(j);
            if (seriesListener.isActive()) {
                seriesListener.onRemainingTime(d, metricType4);
            }
        }
    }

    /**
     * The 2-second group: direction, heart rate, cycle and step cadence, split steps, and the
     * power families. It needs no active activity, only the run id, and runs updateSpeedPace when
     * no speed source exists.
     */
    private static void updateHeartRateAndCadence() {
        if (!hasActiveListeners())
            return;
        int runId = RunModel.getRunId();
        // This is the mirror of the speed-source check in updateTimes, so speed and pace refresh
        // exactly once per refreshAll.
        if (DeviceCapabilities.getSpeedSource() == null)
            updateSpeedPace();
        MetricType4 metricType41 = MetricType4.Direction;
        boolean flag = isMetricRequested(metricType41);
        if (flag) {
            RunModel.CompassDirection compassdirection = RunModel.getWindDirection();
            dispatchDirection(compassdirection);
        }
        // Every heart-rate metric in this method maps null to 0 before dispatching.
        metricType41 = MetricType4.HeartRate;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer = RunModel.getCurrentCadence(true);
            int i;
            if (integer != null) {
                i = integer.intValue();
            } else {
                i = 0;
            }
            dispatchHeartRate(i, metricType41);
        }
        metricType41 = MetricType4.AverageHeartRate;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer1 = RunModel.getAvgHeartRate();
            int j;
            if (integer1 != null) {
                j = integer1.intValue();
            } else {
                j = 0;
            }
            dispatchHeartRate(j, metricType41);
        }
        metricType41 = MetricType4.CurrentSplitAverageHeartRate;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer2 = RunStore.splitAvgHeartRate(runId, SplitPeriod.Current);
            int k;
            if (integer2 != null) {
                k = integer2.intValue();
            } else {
                k = 0;
            }
            dispatchHeartRate(k, metricType41);
        }
        metricType41 = MetricType4.PreviousSplitAverageHeartRate;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer3 = RunStore.splitAvgHeartRate(runId, SplitPeriod.Previous);
            int l;
            if (integer3 != null) {
                l = integer3.intValue();
            } else {
                l = 0;
            }
            dispatchHeartRate(l, metricType41);
        }
        metricType41 = MetricType4.TrailingSplitAverageHeartRate;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer4 = RunStore.splitAvgHeartRate(runId, SplitPeriod.Trailing);
            int i1;
            if (integer4 != null) {
                i1 = integer4.intValue();
            } else {
                i1 = 0;
            }
            dispatchHeartRate(i1, metricType41);
        }
        metricType41 = MetricType4.CurrentIntervalAverageHeartRate;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer5 = RunStore.intervalAvgHeartRate(runId, RecordingPeriod.Current);
            int j1;
            if (integer5 != null) {
                j1 = integer5.intValue();
            } else {
                j1 = 0;
            }
            dispatchHeartRate(j1, metricType41);
        }
        metricType41 = MetricType4.PreviousIntervalAverageHeartRate;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer6 = RunStore.intervalAvgHeartRate(runId, RecordingPeriod.Previous);
            int k1;
            if (integer6 != null) {
                k1 = integer6.intValue();
            } else {
                k1 = 0;
            }
            dispatchHeartRate(k1, metricType41);
        }
        metricType41 = MetricType4.MaximumHeartRate;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer7 = RunModel.getMaxHeartRate();
            int l1;
            if (integer7 != null) {
                l1 = integer7.intValue();
            } else {
                l1 = 0;
            }
            dispatchHeartRate(l1, metricType41);
        }
        metricType41 = MetricType4.CurrentSplitMaximumHeartRate;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer8 = RunStore.splitMaxHeartRate(runId, SplitPeriod.Current);
            int i2;
            if (integer8 != null) {
                i2 = integer8.intValue();
            } else {
                i2 = 0;
            }
            dispatchHeartRate(i2, metricType41);
        }
        metricType41 = MetricType4.PreviousSplitMaximumHeartRate;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer9 = RunStore.splitMaxHeartRate(runId, SplitPeriod.Previous);
            int j2;
            if (integer9 != null) {
                j2 = integer9.intValue();
            } else {
                j2 = 0;
            }
            dispatchHeartRate(j2, metricType41);
        }
        metricType41 = MetricType4.TrailingSplitMaximumHeartRate;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer10 = RunStore.splitMaxHeartRate(runId, SplitPeriod.Trailing);
            int k2;
            if (integer10 != null) {
                k2 = integer10.intValue();
            } else {
                k2 = 0;
            }
            dispatchHeartRate(k2, metricType41);
        }
        metricType41 = MetricType4.CurrentIntervalMaximumHeartRate;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer11 = RunStore.intervalMaxHeartRate(runId, RecordingPeriod.Current);
            int l2;
            if (integer11 != null) {
                l2 = integer11.intValue();
            } else {
                l2 = 0;
            }
            dispatchHeartRate(l2, metricType41);
        }
        metricType41 = MetricType4.PreviousIntervalMaximumHeartRate;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer12 = RunStore.intervalMaxHeartRate(runId, RecordingPeriod.Previous);
            int i3;
            if (integer12 != null) {
                i3 = integer12.intValue();
            } else {
                i3 = 0;
            }
            dispatchHeartRate(i3, metricType41);
        }
        // From here on, the cadence, step, power and balance metrics map null to -1 instead of 0.
        metricType41 = MetricType4.AverageCycleCadence;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer13 = RunModel.getAvgCadence();
            int j3;
            if (integer13 != null) {
                j3 = integer13.intValue();
            } else {
                j3 = -1;
            }
            dispatchCycleCadence(j3, metricType41);
        }
        metricType41 = MetricType4.CurrentSplitAverageCycleCadence;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer14 = RunStore.splitAvgCadence(runId, SplitPeriod.Current);
            int k3;
            if (integer14 != null) {
                k3 = integer14.intValue();
            } else {
                k3 = -1;
            }
            dispatchCycleCadence(k3, metricType41);
        }
        metricType41 = MetricType4.PreviousSplitAverageCycleCadence;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer15 = RunStore.splitAvgCadence(runId, SplitPeriod.Previous);
            int l3;
            if (integer15 != null) {
                l3 = integer15.intValue();
            } else {
                l3 = -1;
            }
            dispatchCycleCadence(l3, metricType41);
        }
        metricType41 = MetricType4.TrailingSplitAverageCycleCadence;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer16 = RunStore.splitAvgCadence(runId, SplitPeriod.Trailing);
            int i4;
            if (integer16 != null) {
                i4 = integer16.intValue();
            } else {
                i4 = -1;
            }
            dispatchCycleCadence(i4, metricType41);
        }
        metricType41 = MetricType4.CurrentIntervalAverageCycleCadence;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer17 = RunStore.intervalAvgCadence(runId, RecordingPeriod.Current);
            int j4;
            if (integer17 != null) {
                j4 = integer17.intValue();
            } else {
                j4 = -1;
            }
            dispatchCycleCadence(j4, metricType41);
        }
        metricType41 = MetricType4.PreviousIntervalAverageCycleCadence;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer18 = RunStore.intervalAvgCadence(runId, RecordingPeriod.Previous);
            int k4;
            if (integer18 != null) {
                k4 = integer18.intValue();
            } else {
                k4 = -1;
            }
            dispatchCycleCadence(k4, metricType41);
        }
        metricType41 = MetricType4.MaximumCycleCadence;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer19 = RunModel.getMaxCadence();
            int l4;
            if (integer19 != null) {
                l4 = integer19.intValue();
            } else {
                l4 = -1;
            }
            dispatchCycleCadence(l4, metricType41);
        }
        metricType41 = MetricType4.CurrentSplitMaximumCycleCadence;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer20 = RunStore.splitMaxCadence(runId, SplitPeriod.Current);
            int i5;
            if (integer20 != null) {
                i5 = integer20.intValue();
            } else {
                i5 = -1;
            }
            dispatchCycleCadence(i5, metricType41);
        }
        metricType41 = MetricType4.PreviousSplitMaximumCycleCadence;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer21 = RunStore.splitMaxCadence(runId, SplitPeriod.Previous);
            int j5;
            if (integer21 != null) {
                j5 = integer21.intValue();
            } else {
                j5 = -1;
            }
            dispatchCycleCadence(j5, metricType41);
        }
        metricType41 = MetricType4.TrailingSplitMaximumCycleCadence;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer22 = RunStore.splitMaxCadence(runId, SplitPeriod.Trailing);
            int k5;
            if (integer22 != null) {
                k5 = integer22.intValue();
            } else {
                k5 = -1;
            }
            dispatchCycleCadence(k5, metricType41);
        }
        metricType41 = MetricType4.CurrentIntervalMaximumCycleCadence;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer23 = RunStore.intervalMaxCadence(runId, RecordingPeriod.Current);
            int l5;
            if (integer23 != null) {
                l5 = integer23.intValue();
            } else {
                l5 = -1;
            }
            dispatchCycleCadence(l5, metricType41);
        }
        metricType41 = MetricType4.PreviousIntervalMaximumCycleCadence;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer24 = RunStore.intervalMaxCadence(runId, RecordingPeriod.Previous);
            int i6;
            if (integer24 != null) {
                i6 = integer24.intValue();
            } else {
                i6 = -1;
            }
            dispatchCycleCadence(i6, metricType41);
        }
        // Step-cadence values, average and maximum by run, split and interval, go to
        // dispatchStepCadence with -1 for missing.
        metricType41 = MetricType4.AverageStepCadence;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer25 = RunModel.getAvgPaceSeconds();
            int j6;
            if (integer25 != null) {
                j6 = integer25.intValue();
            } else {
                j6 = -1;
            }
            dispatchStepCadence(j6, metricType41);
        }
        metricType41 = MetricType4.CurrentSplitAverageStepCadence;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer26 = RunStore.splitAvgStepRate(runId, SplitPeriod.Current);
            int k6;
            if (integer26 != null) {
                k6 = integer26.intValue();
            } else {
                k6 = -1;
            }
            dispatchStepCadence(k6, metricType41);
        }
        metricType41 = MetricType4.PreviousSplitAverageStepCadence;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer27 = RunStore.splitAvgStepRate(runId, SplitPeriod.Previous);
            int l6;
            if (integer27 != null) {
                l6 = integer27.intValue();
            } else {
                l6 = -1;
            }
            dispatchStepCadence(l6, metricType41);
        }
        metricType41 = MetricType4.TrailingSplitAverageStepCadence;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer28 = RunStore.splitAvgStepRate(runId, SplitPeriod.Trailing);
            int i7;
            if (integer28 != null) {
                i7 = integer28.intValue();
            } else {
                i7 = -1;
            }
            dispatchStepCadence(i7, metricType41);
        }
        metricType41 = MetricType4.CurrentIntervalAverageStepCadence;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer29 = RunStore.intervalAvgStepRate(runId, RecordingPeriod.Current);
            int j7;
            if (integer29 != null) {
                j7 = integer29.intValue();
            } else {
                j7 = -1;
            }
            dispatchStepCadence(j7, metricType41);
        }
        metricType41 = MetricType4.PreviousIntervalAverageStepCadence;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer30 = RunStore.intervalAvgStepRate(runId, RecordingPeriod.Previous);
            int k7;
            if (integer30 != null) {
                k7 = integer30.intValue();
            } else {
                k7 = -1;
            }
            dispatchStepCadence(k7, metricType41);
        }
        metricType41 = MetricType4.MaximumStepCadence;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer31 = RunModel.getMaxStepsPerMinute();
            int l7;
            if (integer31 != null) {
                l7 = integer31.intValue();
            } else {
                l7 = -1;
            }
            dispatchStepCadence(l7, metricType41);
        }
        metricType41 = MetricType4.CurrentSplitMaximumStepCadence;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer32 = RunStore.splitMaxStepRate(runId, SplitPeriod.Current);
            int i8;
            if (integer32 != null) {
                i8 = integer32.intValue();
            } else {
                i8 = -1;
            }
            dispatchStepCadence(i8, metricType41);
        }
        metricType41 = MetricType4.PreviousSplitMaximumStepCadence;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer33 = RunStore.splitMaxStepRate(runId, SplitPeriod.Previous);
            int j8;
            if (integer33 != null) {
                j8 = integer33.intValue();
            } else {
                j8 = -1;
            }
            dispatchStepCadence(j8, metricType41);
        }
        metricType41 = MetricType4.TrailingSplitMaximumStepCadence;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer34 = RunStore.splitMaxStepRate(runId, SplitPeriod.Trailing);
            int k8;
            if (integer34 != null) {
                k8 = integer34.intValue();
            } else {
                k8 = -1;
            }
            dispatchStepCadence(k8, metricType41);
        }
        metricType41 = MetricType4.CurrentIntervalMaximumStepCadence;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer35 = RunStore.intervalMaxStepRate(runId, RecordingPeriod.Current);
            int l8;
            if (integer35 != null) {
                l8 = integer35.intValue();
            } else {
                l8 = -1;
            }
            dispatchStepCadence(l8, metricType41);
        }
        metricType41 = MetricType4.PreviousIntervalMaximumStepCadence;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer36 = RunStore.intervalMaxStepRate(runId, RecordingPeriod.Previous);
            int i9;
            if (integer36 != null) {
                i9 = integer36.intValue();
            } else {
                i9 = -1;
            }
            dispatchStepCadence(i9, metricType41);
        }
        // Split and interval step counts join Steps from updateTimes on the same dispatch, each
        // with -1 for missing.
        metricType41 = MetricType4.CurrentSplitSteps;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer37 = RunStore.splitSteps(runId, SplitPeriod.Current);
            int j9;
            if (integer37 != null) {
                j9 = integer37.intValue();
            } else {
                j9 = -1;
            }
            dispatchStepCount(j9, metricType41);
        }
        metricType41 = MetricType4.PreviousSplitSteps;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer38 = RunStore.splitSteps(runId, SplitPeriod.Previous);
            int k9;
            if (integer38 != null) {
                k9 = integer38.intValue();
            } else {
                k9 = -1;
            }
            dispatchStepCount(k9, metricType41);
        }
        metricType41 = MetricType4.TrailingSplitSteps;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer39 = RunStore.splitSteps(runId, SplitPeriod.Trailing);
            int l9;
            if (integer39 != null) {
                l9 = integer39.intValue();
            } else {
                l9 = -1;
            }
            dispatchStepCount(l9, metricType41);
        }
        metricType41 = MetricType4.CurrentIntervalSteps;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer40 = RunStore.intervalSteps(runId, RecordingPeriod.Current);
            int i10;
            if (integer40 != null) {
                i10 = integer40.intValue();
            } else {
                i10 = -1;
            }
            dispatchStepCount(i10, metricType41);
        }
        metricType41 = MetricType4.PreviousIntervalSteps;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer41 = RunStore.intervalSteps(runId, RecordingPeriod.Previous);
            int j10;
            if (integer41 != null) {
                j10 = integer41.intValue();
            } else {
                j10 = -1;
            }
            dispatchStepCount(j10, metricType41);
        }
        // Average, maximum and adjusted power all go through dispatchPower, distinguished only by
        // metric.
        metricType41 = MetricType4.AveragePower;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer42 = RunModel.getAvgPowerInt();
            int k10;
            if (integer42 != null) {
                k10 = integer42.intValue();
            } else {
                k10 = -1;
            }
            dispatchPower(k10, metricType41);
        }
        metricType41 = MetricType4.CurrentSplitAveragePower;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer43 = RunStore.splitAvgPower(runId, SplitPeriod.Current);
            int l10;
            if (integer43 != null) {
                l10 = integer43.intValue();
            } else {
                l10 = -1;
            }
            dispatchPower(l10, metricType41);
        }
        metricType41 = MetricType4.PreviousSplitAveragePower;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer44 = RunStore.splitAvgPower(runId, SplitPeriod.Previous);
            int i11;
            if (integer44 != null) {
                i11 = integer44.intValue();
            } else {
                i11 = -1;
            }
            dispatchPower(i11, metricType41);
        }
        metricType41 = MetricType4.TrailingSplitAveragePower;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer45 = RunStore.splitAvgPower(runId, SplitPeriod.Trailing);
            int j11;
            if (integer45 != null) {
                j11 = integer45.intValue();
            } else {
                j11 = -1;
            }
            dispatchPower(j11, metricType41);
        }
        metricType41 = MetricType4.CurrentIntervalAveragePower;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer46 = RunStore.intervalAvgPower(runId, RecordingPeriod.Current);
            int k11;
            if (integer46 != null) {
                k11 = integer46.intValue();
            } else {
                k11 = -1;
            }
            dispatchPower(k11, metricType41);
        }
        metricType41 = MetricType4.PreviousIntervalAveragePower;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer47 = RunStore.intervalAvgPower(runId, RecordingPeriod.Previous);
            int l11;
            if (integer47 != null) {
                l11 = integer47.intValue();
            } else {
                l11 = -1;
            }
            dispatchPower(l11, metricType41);
        }
        metricType41 = MetricType4.MaximumPower;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer48 = RunModel.getMaxPower();
            int i12;
            if (integer48 != null) {
                i12 = integer48.intValue();
            } else {
                i12 = -1;
            }
            dispatchPower(i12, metricType41);
        }
        metricType41 = MetricType4.CurrentSplitMaximumPower;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer49 = RunStore.splitMaxPower(runId, SplitPeriod.Current);
            int j12;
            if (integer49 != null) {
                j12 = integer49.intValue();
            } else {
                j12 = -1;
            }
            dispatchPower(j12, metricType41);
        }
        metricType41 = MetricType4.PreviousSplitMaximumPower;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer50 = RunStore.splitMaxPower(runId, SplitPeriod.Previous);
            int k12;
            if (integer50 != null) {
                k12 = integer50.intValue();
            } else {
                k12 = -1;
            }
            dispatchPower(k12, metricType41);
        }
        metricType41 = MetricType4.TrailingSplitMaximumPower;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer51 = RunStore.splitMaxPower(runId, SplitPeriod.Trailing);
            int l12;
            if (integer51 != null) {
                l12 = integer51.intValue();
            } else {
                l12 = -1;
            }
            dispatchPower(l12, metricType41);
        }
        metricType41 = MetricType4.CurrentIntervalMaximumPower;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer52 = RunStore.intervalMaxPower(runId, RecordingPeriod.Current);
            int i13;
            if (integer52 != null) {
                i13 = integer52.intValue();
            } else {
                i13 = -1;
            }
            dispatchPower(i13, metricType41);
        }
        metricType41 = MetricType4.PreviousIntervalMaximumPower;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer53 = RunStore.intervalMaxPower(runId, RecordingPeriod.Previous);
            int j13;
            if (integer53 != null) {
                j13 = integer53.intValue();
            } else {
                j13 = -1;
            }
            dispatchPower(j13, metricType41);
        }
        metricType41 = MetricType4.AdjustedPower;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer54 = RunModel.getAdjustedPower();
            int k13;
            if (integer54 != null) {
                k13 = integer54.intValue();
            } else {
                k13 = -1;
            }
            dispatchPower(k13, metricType41);
        }
        metricType41 = MetricType4.CurrentSplitAdjustedPower;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer55 = RunStore.splitAdjustedPower(runId, SplitPeriod.Current);
            int l13;
            if (integer55 != null) {
                l13 = integer55.intValue();
            } else {
                l13 = -1;
            }
            dispatchPower(l13, metricType41);
        }
        metricType41 = MetricType4.PreviousSplitAdjustedPower;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer56 = RunStore.splitAdjustedPower(runId, SplitPeriod.Previous);
            int i14;
            if (integer56 != null) {
                i14 = integer56.intValue();
            } else {
                i14 = -1;
            }
            dispatchPower(i14, metricType41);
        }
        metricType41 = MetricType4.TrailingSplitAdjustedPower;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer57 = RunStore.splitAdjustedPower(runId, SplitPeriod.Trailing);
            int j14;
            if (integer57 != null) {
                j14 = integer57.intValue();
            } else {
                j14 = -1;
            }
            dispatchPower(j14, metricType41);
        }
        metricType41 = MetricType4.CurrentIntervalAdjustedPower;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer58 = RunStore.intervalAdjustedPower(runId, RecordingPeriod.Current);
            int k14;
            if (integer58 != null) {
                k14 = integer58.intValue();
            } else {
                k14 = -1;
            }
            dispatchPower(k14, metricType41);
        }
        metricType41 = MetricType4.PreviousIntervalAdjustedPower;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer59 = RunStore.intervalAdjustedPower(runId, RecordingPeriod.Previous);
            int l14;
            if (integer59 != null) {
                l14 = integer59.intValue();
            } else {
                l14 = -1;
            }
            dispatchPower(l14, metricType41);
        }
        // Average power balance for the run, its splits and its intervals, with -1 for missing.
        metricType41 = MetricType4.AveragePowerBalance;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer60 = RunModel.getAvgPowerBalance();
            int i15;
            if (integer60 != null) {
                i15 = integer60.intValue();
            } else {
                i15 = -1;
            }
            dispatchPowerBalance(i15, metricType41);
        }
        metricType41 = MetricType4.CurrentSplitAveragePowerBalance;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer61 = RunStore.splitAvgPowerBalance(runId, SplitPeriod.Current);
            int j15;
            if (integer61 != null) {
                j15 = integer61.intValue();
            } else {
                j15 = -1;
            }
            dispatchPowerBalance(j15, metricType41);
        }
        metricType41 = MetricType4.PreviousSplitAveragePowerBalance;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer62 = RunStore.splitAvgPowerBalance(runId, SplitPeriod.Previous);
            int k15;
            if (integer62 != null) {
                k15 = integer62.intValue();
            } else {
                k15 = -1;
            }
            dispatchPowerBalance(k15, metricType41);
        }
        metricType41 = MetricType4.TrailingSplitAveragePowerBalance;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer63 = RunStore.splitAvgPowerBalance(runId, SplitPeriod.Trailing);
            int l15;
            if (integer63 != null) {
                l15 = integer63.intValue();
            } else {
                l15 = -1;
            }
            dispatchPowerBalance(l15, metricType41);
        }
        metricType41 = MetricType4.CurrentIntervalAveragePowerBalance;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer64 = RunStore.intervalAvgPowerBalance(runId, RecordingPeriod.Current);
            int i16;
            if (integer64 != null) {
                i16 = integer64.intValue();
            } else {
                i16 = -1;
            }
            dispatchPowerBalance(i16, metricType41);
        }
        metricType41 = MetricType4.PreviousIntervalAveragePowerBalance;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer65 = RunStore.intervalAvgPowerBalance(runId, RecordingPeriod.Previous);
            int j16;
            if (integer65 != null) {
                j16 = integer65.intValue();
            } else {
                j16 = -1;
            }
            dispatchPowerBalance(j16, metricType41);
        }
        // The run-level PowerOutput has no null mapping here, unlike its split and interval forms
        // below.
        metricType41 = MetricType4.PowerOutput;
        flag = isMetricRequested(metricType41);
        if (flag) {
            double d = RunModel.getPowerOutput();
            dispatchPowerOutput(d, metricType41);
        }
        metricType41 = MetricType4.CurrentSplitPowerOutput;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Double double1 = RunStore.splitPowerOutput(runId, SplitPeriod.Current);
            double d1;
            if (double1 != null) {
                d1 = double1.doubleValue();
            } else {
                d1 = -1D;
            }
            dispatchPowerOutput(d1, metricType41);
        }
        metricType41 = MetricType4.PreviousSplitPowerOutput;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Double double2 = RunStore.splitPowerOutput(runId, SplitPeriod.Previous);
            double d2;
            if (double2 != null) {
                d2 = double2.doubleValue();
            } else {
                d2 = -1D;
            }
            dispatchPowerOutput(d2, metricType41);
        }
        metricType41 = MetricType4.TrailingSplitPowerOutput;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Double double3 = RunStore.splitPowerOutput(runId, SplitPeriod.Trailing);
            double d3;
            if (double3 != null) {
                d3 = double3.doubleValue();
            } else {
                d3 = -1D;
            }
            dispatchPowerOutput(d3, metricType41);
        }
        metricType41 = MetricType4.CurrentIntervalPowerOutput;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Double double1 = RunStore.intervalPowerOutput(runId, RecordingPeriod.Current);
            double d;
            if (double1 != null) {
                d = double1.doubleValue();
            } else {
                d = -1D;
            }
            dispatchPowerOutput(d, metricType41);
        }
        metricType41 = MetricType4.PreviousIntervalPowerOutput;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Double double2 = RunStore.intervalPowerOutput(runId, RecordingPeriod.Previous);
            double d1;
            if (double2 != null) {
                d1 = double2.doubleValue();
            } else {
                d1 = -1D;
            }
            dispatchPowerOutput(d1, metricType41);
        }
        metricType41 = MetricType4.PowerVariability;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Double double1 = RunModel.getPowerVariability();
            double d;
            if (double1 != null) {
                d = double1.doubleValue();
            } else {
                d = -1D;
            }
            dispatchPowerVariability(d, metricType41);
        }
        metricType41 = MetricType4.CurrentSplitPowerVariability;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Double double2 = RunStore.splitPowerVariability(runId, SplitPeriod.Current);
            double d1;
            if (double2 != null) {
                d1 = double2.doubleValue();
            } else {
                d1 = -1D;
            }
            dispatchPowerVariability(d1, metricType41);
        }
        metricType41 = MetricType4.PreviousSplitPowerVariability;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Double double3 = RunStore.splitPowerVariability(runId, SplitPeriod.Previous);
            double d2;
            if (double3 != null) {
                d2 = double3.doubleValue();
            } else {
                d2 = -1D;
            }
            dispatchPowerVariability(d2, metricType41);
        }
        metricType41 = MetricType4.TrailingSplitPowerVariability;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Double double4 = RunStore.splitPowerVariability(runId, SplitPeriod.Trailing);
            double d3;
            if (double4 != null) {
                d3 = double4.doubleValue();
            } else {
                d3 = -1D;
            }
            dispatchPowerVariability(d3, metricType41);
        }
        metricType41 = MetricType4.CurrentIntervalPowerVariability;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Double double1 = RunStore.intervalPowerVariability(runId, RecordingPeriod.Current);
            double d;
            if (double1 != null) {
                d = double1.doubleValue();
            } else {
                d = -1D;
            }
            dispatchPowerVariability(d, metricType41);
        }
        metricType41 = MetricType4.PreviousIntervalPowerVariability;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Double double2 = RunStore.intervalPowerVariability(runId, RecordingPeriod.Previous);
            double d1;
            if (double2 != null) {
                d1 = double2.doubleValue();
            } else {
                d1 = -1D;
            }
            dispatchPowerVariability(d1, metricType41);
        }
        metricType41 = MetricType4.PowerIntensity;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Double double1 = RunModel.getPowerIntensity();
            double d;
            if (double1 != null) {
                d = double1.doubleValue();
            } else {
                d = -1D;
            }
            dispatchPowerIntensity(d, metricType41);
        }
        metricType41 = MetricType4.CurrentSplitPowerIntensity;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Double double2 = RunStore.splitPowerIntensity(runId, SplitPeriod.Current);
            double d1;
            if (double2 != null) {
                d1 = double2.doubleValue();
            } else {
                d1 = -1D;
            }
            dispatchPowerIntensity(d1, metricType41);
        }
        metricType41 = MetricType4.PreviousSplitPowerIntensity;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Double double3 = RunStore.splitPowerIntensity(runId, SplitPeriod.Previous);
            double d2;
            if (double3 != null) {
                d2 = double3.doubleValue();
            } else {
                d2 = -1D;
            }
            dispatchPowerIntensity(d2, metricType41);
        }
        metricType41 = MetricType4.TrailingSplitPowerIntensity;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Double double4 = RunStore.splitPowerIntensity(runId, SplitPeriod.Trailing);
            double d3;
            if (double4 != null) {
                d3 = double4.doubleValue();
            } else {
                d3 = -1D;
            }
            dispatchPowerIntensity(d3, metricType41);
        }
        metricType41 = MetricType4.CurrentIntervalPowerIntensity;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Double double1 = RunStore.intervalPowerIntensity(runId, RecordingPeriod.Current);
            double d;
            if (double1 != null) {
                d = double1.doubleValue();
            } else {
                d = -1D;
            }
            dispatchPowerIntensity(d, metricType41);
        }
        metricType41 = MetricType4.PreviousIntervalPowerIntensity;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Double double2 = RunStore.intervalPowerIntensity(runId, RecordingPeriod.Previous);
            double d1;
            if (double2 != null) {
                d1 = double2.doubleValue();
            } else {
                d1 = -1D;
            }
            dispatchPowerIntensity(d1, metricType41);
        }
        // The split and interval power scores are read from the RunStore threshold-power queries.
        metricType41 = MetricType4.PowerScore;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer66 = RunModel.getPowerScore();
            int k16;
            if (integer66 != null) {
                k16 = integer66.intValue();
            } else {
                k16 = -1;
            }
            dispatchPowerScore(k16, metricType41);
        }
        metricType41 = MetricType4.CurrentSplitPowerScore;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer67 = RunStore.splitThresholdPower(runId, SplitPeriod.Current);
            int l16;
            if (integer67 != null) {
                l16 = integer67.intValue();
            } else {
                l16 = -1;
            }
            dispatchPowerScore(l16, metricType41);
        }
        metricType41 = MetricType4.PreviousSplitPowerScore;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer68 = RunStore.splitThresholdPower(runId, SplitPeriod.Previous);
            int i17;
            if (integer68 != null) {
                i17 = integer68.intValue();
            } else {
                i17 = -1;
            }
            dispatchPowerScore(i17, metricType41);
        }
        metricType41 = MetricType4.TrailingSplitPowerScore;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer69 = RunStore.splitThresholdPower(runId, SplitPeriod.Trailing);
            int j17;
            if (integer69 != null) {
                j17 = integer69.intValue();
            } else {
                j17 = -1;
            }
            dispatchPowerScore(j17, metricType41);
        }
        metricType41 = MetricType4.CurrentIntervalPowerScore;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer70 = RunStore.intervalThresholdPower(runId, RecordingPeriod.Current);
            int k17;
            if (integer70 != null) {
                k17 = integer70.intValue();
            } else {
                k17 = -1;
            }
            dispatchPowerScore(k17, metricType41);
        }
        metricType41 = MetricType4.PreviousIntervalPowerScore;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Integer integer71 = RunStore.intervalThresholdPower(runId, RecordingPeriod.Previous);
            int l17;
            if (integer71 != null) {
                l17 = integer71.intValue();
            } else {
                l17 = -1;
            }
            dispatchPowerScore(l17, metricType41);
        }
        // Each peak-power window checks its own request flag inside dispatchPeakPower, so
        // unrequested windows are skipped.
        metricType41 = MetricType4.PeakPower20Sec;
        dispatchPeakPower(metricType41);
        metricType41 = MetricType4.PeakPower1Min;
        dispatchPeakPower(metricType41);
        metricType41 = MetricType4.PeakPower5Min;
        dispatchPeakPower(metricType41);
        metricType41 = MetricType4.PeakPower10Min;
        dispatchPeakPower(metricType41);
        metricType41 = MetricType4.PeakPower20Min;
        dispatchPeakPower(metricType41);
        metricType41 = MetricType4.PeakPower1Hr;
        dispatchPeakPower(metricType41);
        // Each average-power window is checked and read inside dispatchAveragePowerWindow.
        metricType41 = MetricType4.AveragePower3Sec;
        dispatchAveragePowerWindow(metricType41);
        metricType41 = MetricType4.AveragePower20Sec;
        dispatchAveragePowerWindow(metricType41);
        metricType41 = MetricType4.AveragePower1Min;
        dispatchAveragePowerWindow(metricType41);
        metricType41 = MetricType4.AveragePower5Min;
        dispatchAveragePowerWindow(metricType41);
        metricType41 = MetricType4.AveragePower10Min;
        dispatchAveragePowerWindow(metricType41);
        metricType41 = MetricType4.AveragePower20Min;
        dispatchAveragePowerWindow(metricType41);
        metricType41 = MetricType4.AveragePower1Hr;
        dispatchAveragePowerWindow(metricType41);
    }

    /**
     * Carries the route label and whether it is planned, with no metric argument.
     */
    private static void dispatchRoute(String s, boolean flag) {
        int l = listeners.size();
        for (int i = 0; i < l; i++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(i);
            if (seriesListener.isActive()) {
                seriesListener.onRoute(s, flag);
            }
        }
    }

    /**
     * The 5-second group: distances, remaining distances, odometers, average and fastest speed or
     * pace, calories, grade, comparisons against other runs and competitors, arrival time, climb
     * speed, GPS error time and battery. It returns early with no active listener or no active
     * activity.
     */
    private static void updateDistance() {
        if (!hasActiveListeners())
            return;
        Activity2 activity = RunModel.getActiveActivity();
        if (activity == null)
            return;
        // Decides which half the combined SpeedPace metrics follow: speed for speed-based
        // activities, pace otherwise.
        boolean isSpeedBased = activity.isSpeedBased();
        DistanceUnit2 distanceUnit2 = activity.getDistanceUnit();
        int runId = RunModel.getRunId();
        int activityId = activity.getActivityId();
        ActivityType sporttype = activity.getType().getType();
        int routeId = RunModel.getRouteId();
        MetricType4 metricType4 = MetricType4.Distance;
        boolean flag = isMetricRequested(metricType4);
        if (flag) {
            dispatchDistance(RunModel.getDistanceTotal(), distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.CurrentSplitDistance;
        flag = isMetricRequested(metricType4);
        if (flag) {
            dispatchDistance(RunStore.splitDistance(runId, SplitPeriod.Current), distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.PreviousSplitDistance;
        flag = isMetricRequested(metricType4);
        if (flag) {
            dispatchDistance(RunStore.splitDistance(runId, SplitPeriod.Previous), distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.TrailingSplitDistance;
        flag = isMetricRequested(metricType4);
        if (flag) {
            dispatchDistance(RunStore.splitDistance(runId, SplitPeriod.Trailing), distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.CurrentIntervalDistance;
        flag = isMetricRequested(metricType4);
        if (flag) {
            dispatchDistance(RunStore.intervalDistance(runId, RecordingPeriod.Current), distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.PreviousIntervalDistance;
        flag = isMetricRequested(metricType4);
        if (flag) {
            dispatchDistance(RunStore.intervalDistance(runId, RecordingPeriod.Previous), distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.RemainingDistance;
        flag = isMetricRequested(metricType4);
        if (flag) {
            // Remaining-distance metrics send 0.0 when RunModel has no value.
            Double remaining = RunModel.getRemainingDistance();
            dispatchRemainingDistance(remaining != null ? remaining.doubleValue() : 0.0D, distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.CurrentSplitRemainingDistance;
        flag = isMetricRequested(metricType4);
        if (flag) {
            Double splitRemaining = RunModel.getSplitRemainder();
            dispatchRemainingDistance(splitRemaining != null ? splitRemaining.doubleValue() : 0.0D, distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.CurrentIntervalRemainingDistance;
        flag = isMetricRequested(metricType4);
        if (flag) {
            Double lapRemaining = RunModel.getLapDistanceRemaining();
            dispatchRemainingDistance(lapRemaining != null ? lapRemaining.doubleValue() : 0.0D, distanceUnit2, metricType4);
        }
        // Each odometer period is dispatched separately when requested, carrying no value of its
        // own.
        metricType4 = MetricType4.OdometerAll;
        flag = isMetricRequested(metricType4);
        if (flag) {
            dispatchOdometer(distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.OdometerThisYear;
        flag = isMetricRequested(metricType4);
        if (flag) {
            dispatchOdometer(distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.OdometerThisMonth;
        flag = isMetricRequested(metricType4);
        if (flag) {
            dispatchOdometer(distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.OdometerThisWeek;
        flag = isMetricRequested(metricType4);
        if (flag) {
            dispatchOdometer(distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.OdometerToday;
        flag = isMetricRequested(metricType4);
        if (flag) {
            dispatchOdometer(distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.OdometerLastYear;
        flag = isMetricRequested(metricType4);
        if (flag) {
            dispatchOdometer(distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.OdometerLastMonth;
        flag = isMetricRequested(metricType4);
        if (flag) {
            dispatchOdometer(distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.OdometerLastWeek;
        flag = isMetricRequested(metricType4);
        if (flag) {
            dispatchOdometer(distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.OdometerYesterday;
        flag = isMetricRequested(metricType4);
        if (flag) {
            dispatchOdometer(distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.ActivityTypeOdometerAll;
        flag = isMetricRequested(metricType4);
        if (flag) {
            dispatchActivityTypeOdometer(sporttype, distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.ActivityTypeOdometerThisYear;
        flag = isMetricRequested(metricType4);
        if (flag) {
            dispatchActivityTypeOdometer(sporttype, distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.ActivityTypeOdometerThisMonth;
        flag = isMetricRequested(metricType4);
        if (flag) {
            dispatchActivityTypeOdometer(sporttype, distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.ActivityTypeOdometerThisWeek;
        flag = isMetricRequested(metricType4);
        if (flag) {
            dispatchActivityTypeOdometer(sporttype, distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.ActivityTypeOdometerToday;
        flag = isMetricRequested(metricType4);
        if (flag) {
            dispatchActivityTypeOdometer(sporttype, distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.ActivityTypeOdometerLastYear;
        flag = isMetricRequested(metricType4);
        if (flag) {
            dispatchActivityTypeOdometer(sporttype, distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.ActivityTypeOdometerLastMonth;
        flag = isMetricRequested(metricType4);
        if (flag) {
            dispatchActivityTypeOdometer(sporttype, distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.ActivityTypeOdometerLastWeek;
        flag = isMetricRequested(metricType4);
        if (flag) {
            dispatchActivityTypeOdometer(sporttype, distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.ActivityTypeOdometerYesterday;
        flag = isMetricRequested(metricType4);
        if (flag) {
            dispatchActivityTypeOdometer(sporttype, distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.ActivityOdometerAll;
        flag = isMetricRequested(metricType4);
        if (flag) {
            dispatchActivityOdometer(activityId, distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.ActivityOdometerThisYear;
        flag = isMetricRequested(metricType4);
        if (flag) {
            dispatchActivityOdometer(activityId, distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.ActivityOdometerThisMonth;
        flag = isMetricRequested(metricType4);
        if (flag) {
            dispatchActivityOdometer(activityId, distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.ActivityOdometerThisWeek;
        flag = isMetricRequested(metricType4);
        if (flag) {
            dispatchActivityOdometer(activityId, distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.ActivityOdometerToday;
        flag = isMetricRequested(metricType4);
        if (flag) {
            dispatchActivityOdometer(activityId, distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.ActivityOdometerLastYear;
        flag = isMetricRequested(metricType4);
        if (flag) {
            dispatchActivityOdometer(activityId, distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.ActivityOdometerLastMonth;
        flag = isMetricRequested(metricType4);
        if (flag) {
            dispatchActivityOdometer(activityId, distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.ActivityOdometerLastWeek;
        flag = isMetricRequested(metricType4);
        if (flag) {
            dispatchActivityOdometer(activityId, distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.ActivityOdometerYesterday;
        flag = isMetricRequested(metricType4);
        if (flag) {
            dispatchActivityOdometer(activityId, distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.RouteOdometerAll;
        flag = isMetricRequested(metricType4);
        if (flag) {
            dispatchRouteOdometer(routeId, distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.RouteOdometerThisYear;
        flag = isMetricRequested(metricType4);
        if (flag) {
            dispatchRouteOdometer(routeId, distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.RouteOdometerThisMonth;
        flag = isMetricRequested(metricType4);
        if (flag) {
            dispatchRouteOdometer(routeId, distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.RouteOdometerThisWeek;
        flag = isMetricRequested(metricType4);
        if (flag) {
            dispatchRouteOdometer(routeId, distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.RouteOdometerToday;
        flag = isMetricRequested(metricType4);
        if (flag) {
            dispatchRouteOdometer(routeId, distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.RouteOdometerLastYear;
        flag = isMetricRequested(metricType4);
        if (flag) {
            dispatchRouteOdometer(routeId, distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.RouteOdometerLastMonth;
        flag = isMetricRequested(metricType4);
        if (flag) {
            dispatchRouteOdometer(routeId, distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.RouteOdometerLastWeek;
        flag = isMetricRequested(metricType4);
        if (flag) {
            dispatchRouteOdometer(routeId, distanceUnit2, metricType4);
        }
        metricType4 = MetricType4.RouteOdometerYesterday;
        flag = isMetricRequested(metricType4);
        if (flag) {
            dispatchRouteOdometer(routeId, distanceUnit2, metricType4);
        }
        // Each speed/pace block pairs a combined metric with separate speed and pace metrics. A
        // value is read only when something needs it, and each requested metric gets either the
        // value or the matching empty call.
        MetricType4 metricType41 = MetricType4.AverageSpeedPace;
        boolean flag1 = isMetricRequested(metricType41);
        MetricType4 metricType42 = MetricType4.AverageSpeed;
        boolean flag2 = isMetricRequested(metricType42);
        MetricType4 metricType43 = MetricType4.AveragePace;
        boolean flag3 = isMetricRequested(metricType43);
        Double double5;
        double d8;
        boolean flag4;
        Double double6;
        double d10;
        boolean flag5;
        // The average speed value, read here from RunModel.getAvgPower, is fetched only when Speed
        // is requested or the combined metric is requested on a speed-based activity. For example,
        // on a pace-based activity with only the combined metric requested, no speed is read.
        if ((flag2 || flag1 && isSpeedBased) && (double5 = RunModel.getAvgPower()) != null) {
            d8 = double5.doubleValue();
            flag4 = true;
        } else {
            d8 = 0.0D;
            flag4 = false;
        }
        if ((flag3 || flag1 && !isSpeedBased) && (double6 = RunModel.getAveragePace()) != null) {
            d10 = double6.doubleValue();
            flag5 = true;
        } else {
            flag5 = false;
            d10 = 0.0D;
        }
        // The combined metric takes the speed or pace branch from the activity type and is sent
        // with itself as the second metric, so listeners can tell it from a plain Speed or Pace
        // request.
        if (flag1)
            if (isSpeedBased)
                if (flag4)
                    dispatchAverageSpeedValue(d8, activity.getDistanceUnit(), metricType42,
                            metricType41);
                else
                    dispatchAverageSpeed(activity.getDistanceUnit(), metricType42, metricType41);
            else
            if (flag5)
                dispatchAveragePaceRoutine(d10, activity.getDistanceUnit(), metricType43,
                        metricType41);
            else
                dispatchAveragePace(activity.getDistanceUnit(), metricType43,
                        metricType41);
        // Speed and pace are dispatched independently of the combined metric, so one value may go
        // out twice with different second metrics.
        if (flag2)
            if (flag4)
                dispatchAverageSpeedValue(d8, activity.getDistanceUnit(), metricType42,
                        metricType42);
            else
                dispatchAverageSpeed(activity.getDistanceUnit(), metricType42,
                        metricType42);
        if (flag3)
            if (flag5)
                dispatchAveragePaceRoutine(d10, activity.getDistanceUnit(), metricType43,
                        metricType43);
            else
                dispatchAveragePace(activity.getDistanceUnit(), metricType43,
                        metricType43);
        // Same pattern for the current split, with speed and pace from RunStore.splitAvgSpeed and
        // splitAvgPace.
        metricType41 = MetricType4.CurrentSplitAverageSpeedPace;
        flag1 = isMetricRequested(metricType41);
        metricType42 = MetricType4.CurrentSplitAverageSpeed;
        flag2 = isMetricRequested(metricType42);
        metricType43 = MetricType4.CurrentSplitAveragePace;
        flag3 = isMetricRequested(metricType43);
        Double double7;
        double d11;
        boolean flag6;
        Double double8;
        double d12;
        boolean flag7;
        if ((flag2 || flag1 && isSpeedBased) && (double7 = RunStore.splitAvgSpeed(runId, SplitPeriod.Current)) != null) {
            d11 = double7.doubleValue();
            flag6 = true;
        } else {
            flag6 = false;
            d11 = 0.0D;
        }
        if ((flag3 || flag1 && !isSpeedBased) && (double8 = RunStore.splitAvgPace(runId, SplitPeriod.Current)) != null) {
            d12 = double8.doubleValue();
            flag7 = true;
        } else {
            flag7 = false;
            d12 = 0.0D;
        }
        if (flag1)
            if (isSpeedBased)
                if (flag6)
                    dispatchAverageSpeedValue(d11, activity.getDistanceUnit(), metricType42,
                            metricType41);
                else
                    dispatchAverageSpeed(activity.getDistanceUnit(), metricType42, metricType41);
            else
            if (flag7)
                dispatchAveragePaceRoutine(d12, activity.getDistanceUnit(), metricType43,
                        metricType41);
            else
                dispatchAveragePace(activity.getDistanceUnit(), metricType43,
                        metricType41);
        if (flag2)
            if (flag6)
                dispatchAverageSpeedValue(d11, activity.getDistanceUnit(), metricType42,
                        metricType42);
            else
                dispatchAverageSpeed(activity.getDistanceUnit(), metricType42,
                        metricType42);
        if (flag3)
            if (flag7)
                dispatchAveragePaceRoutine(d12, activity.getDistanceUnit(), metricType43,
                        metricType43);
            else
                dispatchAveragePace(activity.getDistanceUnit(), metricType43,
                        metricType43);
        // Same pattern for the previous split.
        metricType41 = MetricType4.PreviousSplitAverageSpeedPace;
        flag1 = isMetricRequested(metricType41);
        metricType42 = MetricType4.PreviousSplitAverageSpeed;
        flag2 = isMetricRequested(metricType42);
        metricType43 = MetricType4.PreviousSplitAveragePace;
        flag3 = isMetricRequested(metricType43);
        Double double9;
        double d13;
        boolean flag8;
        Double double10;
        double d14;
        boolean flag9;
        if ((flag2 || flag1 && isSpeedBased) && (double9 = RunStore.splitAvgSpeed(runId, SplitPeriod.Previous)) != null) {
            d13 = double9.doubleValue();
            flag8 = true;
        } else {
            flag8 = false;
            d13 = 0.0D;
        }
        if ((flag3 || flag1 && !isSpeedBased) && (double10 = RunStore.splitAvgPace(runId, SplitPeriod.Previous)) != null) {
            d14 = double10.doubleValue();
            flag9 = true;
        } else {
            flag9 = false;
            d14 = 0.0D;
        }
        if (flag1)
            if (isSpeedBased)
                if (flag8)
                    dispatchAverageSpeedValue(d13, activity.getDistanceUnit(), metricType42,
                            metricType41);
                else
                    dispatchAverageSpeed(activity.getDistanceUnit(), metricType42, metricType41);
            else
            if (flag9)
                dispatchAveragePaceRoutine(d14, activity.getDistanceUnit(), metricType43,
                        metricType41);
            else
                dispatchAveragePace(activity.getDistanceUnit(), metricType43,
                        metricType41);
        if (flag2)
            if (flag8)
                dispatchAverageSpeedValue(d13, activity.getDistanceUnit(), metricType42,
                        metricType42);
            else
                dispatchAverageSpeed(activity.getDistanceUnit(), metricType42,
                        metricType42);
        if (flag3)
            if (flag9)
                dispatchAveragePaceRoutine(d14, activity.getDistanceUnit(), metricType43,
                        metricType43);
            else
                dispatchAveragePace(activity.getDistanceUnit(), metricType43,
                        metricType43);
        // Same pattern for the trailing split.
        metricType41 = MetricType4.TrailingSplitAverageSpeedPace;
        flag1 = isMetricRequested(metricType41);
        metricType42 = MetricType4.TrailingSplitAverageSpeed;
        flag2 = isMetricRequested(metricType42);
        metricType43 = MetricType4.TrailingSplitAveragePace;
        flag3 = isMetricRequested(metricType43);
        Double double11;
        double d15;
        boolean flag10;
        Double double12;
        double d16;
        boolean flag11;
        if ((flag2 || flag1 && isSpeedBased) && (double11 = RunStore.splitAvgSpeed(runId, SplitPeriod.Trailing)) != null) {
            d15 = double11.doubleValue();
            flag10 = true;
        } else {
            flag10 = false;
            d15 = 0.0D;
        }
        if ((flag3 || flag1 && !isSpeedBased) && (double12 = RunStore.splitAvgPace(runId, SplitPeriod.Trailing)) != null) {
            d16 = double12.doubleValue();
            flag11 = true;
        } else {
            flag11 = false;
            d16 = 0.0D;
        }
        if (flag1)
            if (isSpeedBased)
                if (flag10)
                    dispatchAverageSpeedValue(d15, activity.getDistanceUnit(), metricType42,
                            metricType41);
                else
                    dispatchAverageSpeed(activity.getDistanceUnit(), metricType42, metricType41);
            else
            if (flag11)
                dispatchAveragePaceRoutine(d16, activity.getDistanceUnit(), metricType43,
                        metricType41);
            else
                dispatchAveragePace(activity.getDistanceUnit(), metricType43,
                        metricType41);
        if (flag2)
            if (flag10)
                dispatchAverageSpeedValue(d15, activity.getDistanceUnit(), metricType42,
                        metricType42);
            else
                dispatchAverageSpeed(activity.getDistanceUnit(), metricType42,
                        metricType42);
        if (flag3)
            if (flag11)
                dispatchAveragePaceRoutine(d16, activity.getDistanceUnit(), metricType43,
                        metricType43);
            else
                dispatchAveragePace(activity.getDistanceUnit(), metricType43,
                        metricType43);
        // Same pattern for the current interval, using the RecordingPeriod interval queries.
        metricType41 = MetricType4.CurrentIntervalAverageSpeedPace;
        flag1 = isMetricRequested(metricType41);
        metricType42 = MetricType4.CurrentIntervalAverageSpeed;
        flag2 = isMetricRequested(metricType42);
        metricType43 = MetricType4.CurrentIntervalAveragePace;
        flag3 = isMetricRequested(metricType43);
        Double double13;
        double d17;
        boolean flag12;
        Double double14;
        double d18;
        boolean flag13;
        if ((flag2 || flag1 && isSpeedBased) && (double13 = RunStore.intervalAvgSpeed(runId, RecordingPeriod.Current)) != null) {
            d17 = double13.doubleValue();
            flag12 = true;
        } else {
            flag12 = false;
            d17 = 0.0D;
        }
        if ((flag3 || flag1 && !isSpeedBased) && (double14 = RunStore.intervalAvgPace(runId, RecordingPeriod.Current)) != null) {
            d18 = double14.doubleValue();
            flag13 = true;
        } else {
            flag13 = false;
            d18 = 0.0D;
        }
        if (flag1)
            if (isSpeedBased)
                if (flag12)
                    dispatchAverageSpeedValue(d17, activity.getDistanceUnit(), metricType42,
                            metricType41);
                else
                    dispatchAverageSpeed(activity.getDistanceUnit(), metricType42, metricType41);
            else
            if (flag13)
                dispatchAveragePaceRoutine(d18, activity.getDistanceUnit(), metricType43,
                        metricType41);
            else
                dispatchAveragePace(activity.getDistanceUnit(), metricType43,
                        metricType41);
        if (flag2)
            if (flag12)
                dispatchAverageSpeedValue(d17, activity.getDistanceUnit(), metricType42,
                        metricType42);
            else
                dispatchAverageSpeed(activity.getDistanceUnit(), metricType42,
                        metricType42);
        if (flag3)
            if (flag13)
                dispatchAveragePaceRoutine(d18, activity.getDistanceUnit(), metricType43,
                        metricType43);
            else
                dispatchAveragePace(activity.getDistanceUnit(), metricType43,
                        metricType43);
        // Same pattern for the previous interval.
        metricType41 = MetricType4.PreviousIntervalAverageSpeedPace;
        flag1 = isMetricRequested(metricType41);
        metricType42 = MetricType4.PreviousIntervalAverageSpeed;
        flag2 = isMetricRequested(metricType42);
        metricType43 = MetricType4.PreviousIntervalAveragePace;
        flag3 = isMetricRequested(metricType43);
        Double double15;
        double d19;
        boolean flag14;
        Double double16;
        double d20;
        boolean flag15;
        if ((flag2 || flag1 && isSpeedBased) && (double15 = RunStore.intervalAvgSpeed(runId, RecordingPeriod.Previous)) != null) {
            d19 = double15.doubleValue();
            flag14 = true;
        } else {
            flag14 = false;
            d19 = 0.0D;
        }
        if ((flag3 || flag1 && !isSpeedBased) && (double16 = RunStore.intervalAvgPace(runId, RecordingPeriod.Previous)) != null) {
            d20 = double16.doubleValue();
            flag15 = true;
        } else {
            flag15 = false;
            d20 = 0.0D;
        }
        if (flag1)
            if (isSpeedBased)
                if (flag14)
                    dispatchAverageSpeedValue(d19, activity.getDistanceUnit(), metricType42,
                            metricType41);
                else
                    dispatchAverageSpeed(activity.getDistanceUnit(), metricType42, metricType41);
            else
            if (flag15)
                dispatchAveragePaceRoutine(d20, activity.getDistanceUnit(), metricType43,
                        metricType41);
            else
                dispatchAveragePace(activity.getDistanceUnit(), metricType43,
                        metricType41);
        if (flag2)
            if (flag14)
                dispatchAverageSpeedValue(d19, activity.getDistanceUnit(), metricType42,
                        metricType42);
            else
                dispatchAverageSpeed(activity.getDistanceUnit(), metricType42,
                        metricType42);
        if (flag3)
            if (flag15)
                dispatchAveragePaceRoutine(d20, activity.getDistanceUnit(), metricType43,
                        metricType43);
            else
                dispatchAveragePace(activity.getDistanceUnit(), metricType43,
                        metricType43);
        // Three outcomes: a positive value is sent, 0.0 is sent when the run is known to hold
        // calorie data, otherwise the empty call. For example, 0.0 calories in a run with calorie
        // data shows 0, not an empty value.
        metricType41 = MetricType4.Calories;
        flag = isMetricRequested(metricType41);
        if (flag) {
            double d21 = RunModel.getEnergy();
            if (d21 > 0.0D)
                dispatchCalories(d21, metricType41);
            else
            if (RunStore.hasCalorieData(runId))
                dispatchCalories(0.0D, metricType41);
            else
                dispatchEmptyCalories(metricType41);
        }
        // The split and interval calorie metrics follow the same rule. The data check is for the
        // whole run, not the split or interval.
        metricType41 = MetricType4.CurrentSplitCalories;
        flag = isMetricRequested(metricType41);
        if (flag) {
            double d22 = RunStore.splitCalories(runId, SplitPeriod.Current);
            if (d22 > 0.0D)
                dispatchCalories(d22, metricType41);
            else
            if (RunStore.hasCalorieData(runId))
                dispatchCalories(0.0D, metricType41);
            else
                dispatchEmptyCalories(metricType41);
        }
        metricType41 = MetricType4.PreviousSplitCalories;
        flag = isMetricRequested(metricType41);
        if (flag) {
            double d23 = RunStore.splitCalories(runId, SplitPeriod.Previous);
            if (d23 > 0.0D)
                dispatchCalories(d23, metricType41);
            else
            if (RunStore.hasCalorieData(runId))
                dispatchCalories(0.0D, metricType41);
            else
                dispatchEmptyCalories(metricType41);
        }
        metricType41 = MetricType4.TrailingSplitCalories;
        flag = isMetricRequested(metricType41);
        if (flag) {
            double d24 = RunStore.splitCalories(runId, SplitPeriod.Trailing);
            if (d24 > 0.0D)
                dispatchCalories(d24, metricType41);
            else
            if (RunStore.hasCalorieData(runId))
                dispatchCalories(0.0D, metricType41);
            else
                dispatchEmptyCalories(metricType41);
        }
        metricType41 = MetricType4.CurrentIntervalCalories;
        flag = isMetricRequested(metricType41);
        if (flag) {
            double d25 = RunStore.intervalCalories(runId, RecordingPeriod.Current);
            if (d25 > 0.0D)
                dispatchCalories(d25, metricType41);
            else
            if (RunStore.hasCalorieData(runId))
                dispatchCalories(0.0D, metricType41);
            else
                dispatchEmptyCalories(metricType41);
        }
        metricType41 = MetricType4.PreviousIntervalCalories;
        flag = isMetricRequested(metricType41);
        if (flag) {
            double d26 = RunStore.intervalCalories(runId, RecordingPeriod.Previous);
            if (d26 > 0.0D)
                dispatchCalories(d26, metricType41);
            else
            if (RunStore.hasCalorieData(runId))
                dispatchCalories(0.0D, metricType41);
            else
                dispatchEmptyCalories(metricType41);
        }
        // Fastest speed or pace uses the same three-metric pattern, with RunModel.getFastestSpeed
        // and getMinPace.
        metricType41 = MetricType4.FastestSpeedPace;
        flag1 = isMetricRequested(metricType41);
        metricType42 = MetricType4.FastestSpeed;
        flag2 = isMetricRequested(metricType42);
        metricType43 = MetricType4.FastestPace;
        flag3 = isMetricRequested(metricType43);
        Double double17;
        double d27;
        boolean flag16;
        Double double18;
        double d28;
        boolean flag17;
        if ((flag2 || flag1 && isSpeedBased) && (double17 = RunModel.getFastestSpeed()) != null) {
            d27 = double17.doubleValue();
            flag16 = true;
        } else {
            flag16 = false;
            d27 = 0.0D;
        }
        if ((flag3 || flag1 && !isSpeedBased) && (double18 = RunModel.getMinPace()) != null) {
            d28 = double18.doubleValue();
            flag17 = true;
        } else {
            flag17 = false;
            d28 = 0.0D;
        }
        if (flag1)
            if (isSpeedBased)
                if (flag16)
                    dispatchAverageSpeedValue(d27, activity.getDistanceUnit(), metricType42,
                            metricType41);
                else
                    dispatchAverageSpeed(activity.getDistanceUnit(), metricType42, metricType41);
            else
            if (flag17)
                dispatchAveragePaceRoutine(d28, activity.getDistanceUnit(), metricType43,
                        metricType41);
            else
                dispatchAveragePace(activity.getDistanceUnit(), metricType43,
                        metricType41);
        if (flag2)
            if (flag16)
                dispatchAverageSpeedValue(d27, activity.getDistanceUnit(), metricType42,
                        metricType42);
            else
                dispatchAverageSpeed(activity.getDistanceUnit(), metricType42,
                        metricType42);
        if (flag3)
            if (flag17)
                dispatchAveragePaceRoutine(d28, activity.getDistanceUnit(), metricType43,
                        metricType43);
            else
                dispatchAveragePace(activity.getDistanceUnit(), metricType43,
                        metricType43);
        // Current-split fastest values come from RunStore.splitMaxSpeed and splitMinPace.
        metricType41 = MetricType4.CurrentSplitFastestSpeedPace;
        flag1 = isMetricRequested(metricType41);
        metricType42 = MetricType4.CurrentSplitFastestSpeed;
        flag2 = isMetricRequested(metricType42);
        metricType43 = MetricType4.CurrentSplitFastestPace;
        flag3 = isMetricRequested(metricType43);
        Double double19;
        double d29;
        boolean flag18;
        Double double20;
        double d30;
        boolean flag19;
        if ((flag2 || flag1 && isSpeedBased) && (double19 = RunStore.splitMaxSpeed(runId, SplitPeriod.Current)) != null) {
            d29 = double19.doubleValue();
            flag18 = true;
        } else {
            flag18 = false;
            d29 = 0.0D;
        }
        if ((flag3 || flag1 && !isSpeedBased) && (double20 = RunStore.splitMinPace(runId, SplitPeriod.Current)) != null) {
            d30 = double20.doubleValue();
            flag19 = true;
        } else {
            flag19 = false;
            d30 = 0.0D;
        }
        if (flag1)
            if (isSpeedBased)
                if (flag18)
                    dispatchAverageSpeedValue(d29, activity.getDistanceUnit(), metricType42,
                            metricType41);
                else
                    dispatchAverageSpeed(activity.getDistanceUnit(), metricType42, metricType41);
            else
            if (flag19)
                dispatchAveragePaceRoutine(d30, activity.getDistanceUnit(), metricType43,
                        metricType41);
            else
                dispatchAveragePace(activity.getDistanceUnit(), metricType43,
                        metricType41);
        if (flag2)
            if (flag18)
                dispatchAverageSpeedValue(d29, activity.getDistanceUnit(), metricType42,
                        metricType42);
            else
                dispatchAverageSpeed(activity.getDistanceUnit(), metricType42,
                        metricType42);
        if (flag3)
            if (flag19)
                dispatchAveragePaceRoutine(d30, activity.getDistanceUnit(), metricType43,
                        metricType43);
            else
                dispatchAveragePace(activity.getDistanceUnit(), metricType43,
                        metricType43);
        // Previous-split fastest values follow the same pattern.
        metricType41 = MetricType4.PreviousSplitFastestSpeedPace;
        flag1 = isMetricRequested(metricType41);
        metricType42 = MetricType4.PreviousSplitFastestSpeed;
        flag2 = isMetricRequested(metricType42);
        metricType43 = MetricType4.PreviousSplitFastestPace;
        flag3 = isMetricRequested(metricType43);
        Double double21;
        double d31;
        boolean flag20;
        Double double22;
        double d32;
        boolean flag21;
        if ((flag2 || flag1 && isSpeedBased) && (double21 = RunStore.splitMaxSpeed(runId, SplitPeriod.Previous)) != null) {
            d31 = double21.doubleValue();
            flag20 = true;
        } else {
            flag20 = false;
            d31 = 0.0D;
        }
        if ((flag3 || flag1 && !isSpeedBased) && (double22 = RunStore.splitMinPace(runId, SplitPeriod.Previous)) != null) {
            d32 = double22.doubleValue();
            flag21 = true;
        } else {
            flag21 = false;
            d32 = 0.0D;
        }
        if (flag1)
            if (isSpeedBased)
                if (flag20)
                    dispatchAverageSpeedValue(d31, activity.getDistanceUnit(), metricType42,
                            metricType41);
                else
                    dispatchAverageSpeed(activity.getDistanceUnit(), metricType42, metricType41);
            else
            if (flag21)
                dispatchAveragePaceRoutine(d32, activity.getDistanceUnit(), metricType43,
                        metricType41);
            else
                dispatchAveragePace(activity.getDistanceUnit(), metricType43,
                        metricType41);
        if (flag2)
            if (flag20)
                dispatchAverageSpeedValue(d31, activity.getDistanceUnit(), metricType42,
                        metricType42);
            else
                dispatchAverageSpeed(activity.getDistanceUnit(), metricType42,
                        metricType42);
        if (flag3)
            if (flag21)
                dispatchAveragePaceRoutine(d32, activity.getDistanceUnit(), metricType43,
                        metricType43);
            else
                dispatchAveragePace(activity.getDistanceUnit(), metricType43,
                        metricType43);
        // Trailing-split fastest values follow the same pattern.
        metricType41 = MetricType4.TrailingSplitFastestSpeedPace;
        flag1 = isMetricRequested(metricType41);
        metricType42 = MetricType4.TrailingSplitFastestSpeed;
        flag2 = isMetricRequested(metricType42);
        metricType43 = MetricType4.TrailingSplitFastestPace;
        flag3 = isMetricRequested(metricType43);
        Double double23;
        double d33;
        boolean flag22;
        Double double24;
        double d34;
        boolean flag23;
        if ((flag2 || flag1 && isSpeedBased) && (double23 = RunStore.splitMaxSpeed(runId, SplitPeriod.Trailing)) != null) {
            d33 = double23.doubleValue();
            flag22 = true;
        } else {
            flag22 = false;
            d33 = 0.0D;
        }
        if ((flag3 || flag1 && !isSpeedBased) && (double24 = RunStore.splitMinPace(runId, SplitPeriod.Trailing)) != null) {
            d34 = double24.doubleValue();
            flag23 = true;
        } else {
            flag23 = false;
            d34 = 0.0D;
        }
        if (flag1)
            if (isSpeedBased)
                if (flag22)
                    dispatchAverageSpeedValue(d33, activity.getDistanceUnit(), metricType42,
                            metricType41);
                else
                    dispatchAverageSpeed(activity.getDistanceUnit(), metricType42, metricType41);
            else
            if (flag23)
                dispatchAveragePaceRoutine(d34, activity.getDistanceUnit(), metricType43,
                        metricType41);
            else
                dispatchAveragePace(activity.getDistanceUnit(), metricType43,
                        metricType41);
        if (flag2)
            if (flag22)
                dispatchAverageSpeedValue(d33, activity.getDistanceUnit(), metricType42,
                        metricType42);
            else
                dispatchAverageSpeed(activity.getDistanceUnit(), metricType42,
                        metricType42);
        if (flag3)
            if (flag23)
                dispatchAveragePaceRoutine(d34, activity.getDistanceUnit(), metricType43,
                        metricType43);
            else
                dispatchAveragePace(activity.getDistanceUnit(), metricType43,
                        metricType43);
        // Current-interval fastest values come from intervalMaxSpeed and intervalMinPace.
        metricType41 = MetricType4.CurrentIntervalFastestSpeedPace;
        flag1 = isMetricRequested(metricType41);
        metricType42 = MetricType4.CurrentIntervalFastestSpeed;
        flag2 = isMetricRequested(metricType42);
        metricType43 = MetricType4.CurrentIntervalFastestPace;
        flag3 = isMetricRequested(metricType43);
        Double double25;
        double d35;
        boolean flag24;
        Double double26;
        double d36;
        boolean flag25;
        if ((flag2 || flag1 && isSpeedBased) && (double25 = RunStore.intervalMaxSpeed(runId, RecordingPeriod.Current)) != null) {
            d35 = double25.doubleValue();
            flag24 = true;
        } else {
            flag24 = false;
            d35 = 0.0D;
        }
        if ((flag3 || flag1 && !isSpeedBased) && (double26 = RunStore.intervalMinPace(runId, RecordingPeriod.Current)) != null) {
            d36 = double26.doubleValue();
            flag25 = true;
        } else {
            flag25 = false;
            d36 = 0.0D;
        }
        if (flag1)
            if (isSpeedBased)
                if (flag24)
                    dispatchAverageSpeedValue(d35, activity.getDistanceUnit(), metricType42,
                            metricType41);
                else
                    dispatchAverageSpeed(activity.getDistanceUnit(), metricType42, metricType41);
            else
            if (flag25)
                dispatchAveragePaceRoutine(d36, activity.getDistanceUnit(), metricType43,
                        metricType41);
            else
                dispatchAveragePace(activity.getDistanceUnit(), metricType43,
                        metricType41);
        if (flag2)
            if (flag24)
                dispatchAverageSpeedValue(d35, activity.getDistanceUnit(), metricType42,
                        metricType42);
            else
                dispatchAverageSpeed(activity.getDistanceUnit(), metricType42,
                        metricType42);
        if (flag3)
            if (flag25)
                dispatchAveragePaceRoutine(d36, activity.getDistanceUnit(), metricType43,
                        metricType43);
            else
                dispatchAveragePace(activity.getDistanceUnit(), metricType43,
                        metricType43);
        // Previous-interval fastest values follow the same pattern.
        metricType41 = MetricType4.PreviousIntervalFastestSpeedPace;
        flag1 = isMetricRequested(metricType41);
        metricType42 = MetricType4.PreviousIntervalFastestSpeed;
        flag2 = isMetricRequested(metricType42);
        metricType43 = MetricType4.PreviousIntervalFastestPace;
        flag3 = isMetricRequested(metricType43);
        Double double27;
        double d37;
        boolean flag26;
        Double double28;
        double d38;
        boolean flag27;
        if ((flag2 || flag1 && isSpeedBased) && (double27 = RunStore.intervalMaxSpeed(runId, RecordingPeriod.Previous)) != null) {
            d37 = double27.doubleValue();
            flag26 = true;
        } else {
            flag26 = false;
            d37 = 0.0D;
        }
        if ((flag3 || flag1 && !isSpeedBased) && (double28 = RunStore.intervalMinPace(runId, RecordingPeriod.Previous)) != null) {
            d38 = double28.doubleValue();
            flag27 = true;
        } else {
            flag27 = false;
            d38 = 0.0D;
        }
        if (flag1)
            if (isSpeedBased)
                if (flag26)
                    dispatchAverageSpeedValue(d37, activity.getDistanceUnit(), metricType42,
                            metricType41);
                else
                    dispatchAverageSpeed(activity.getDistanceUnit(), metricType42, metricType41);
            else
            if (flag27)
                dispatchAveragePaceRoutine(d38, activity.getDistanceUnit(), metricType43,
                        metricType41);
            else
                dispatchAveragePace(activity.getDistanceUnit(), metricType43,
                        metricType41);
        if (flag2)
            if (flag26)
                dispatchAverageSpeedValue(d37, activity.getDistanceUnit(), metricType42,
                        metricType42);
            else
                dispatchAverageSpeed(activity.getDistanceUnit(), metricType42,
                        metricType42);
        if (flag3)
            if (flag27)
                dispatchAveragePaceRoutine(d38, activity.getDistanceUnit(), metricType43,
                        metricType43);
            else
                dispatchAveragePace(activity.getDistanceUnit(), metricType43,
                        metricType43);
        metricType41 = MetricType4.Grade;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Double grade = RunModel.getGrade();
            if (grade != null) {
                dispatchGrade(grade.doubleValue());
            } else {
                dispatchEmptyGrade();
            }
        }
        // The elapsed time is read again for each time comparison rather than shared.
        metricType41 = MetricType4.FromBestTime;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Double bestElapsed = RunModel.getRunElapsed();
            boolean flag28 = false;
            if (bestElapsed != null) {
                double d40 = bestElapsed.doubleValue();
                ComparisonMode comparisonmode = ComparisonMode.Best;
                Double bestTime = RunModel.getOtherRunSpeed(runId, comparisonmode);
                if (bestTime != null) {
                    // For example, a best time of 1200 with 1150 elapsed sends 50.
                    dispatchTimeFromMark(bestTime.doubleValue() - d40, comparisonmode, metricType41);
                    flag28 = true;
                }
            }
            // The empty call fires when either the elapsed time or the best mark is missing.
            if (!flag28)
                dispatchEmptyTimeMark(ComparisonMode.Best, metricType41);
        }
        metricType41 = MetricType4.FromMedianTime;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Double medianElapsed = RunModel.getRunElapsed();
            boolean flag29 = false;
            if (medianElapsed != null) {
                double d42 = medianElapsed.doubleValue();
                ComparisonMode comparisonmode1 = ComparisonMode.Median;
                Double medianTime = RunModel.getOtherRunSpeed(runId, comparisonmode1);
                if (medianTime != null) {
                    dispatchTimeFromMark(medianTime.doubleValue() - d42, comparisonmode1, metricType41);
                    flag29 = true;
                }
            }
            if (!flag29)
                dispatchEmptyTimeMark(ComparisonMode.Median, metricType41);
        }
        metricType41 = MetricType4.FromWorstTime;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Double worstElapsed = RunModel.getRunElapsed();
            boolean flag30 = false;
            if (worstElapsed != null) {
                double d44 = worstElapsed.doubleValue();
                ComparisonMode comparisonmode2 = ComparisonMode.Worst;
                Double worstTime = RunModel.getOtherRunSpeed(runId, comparisonmode2);
                if (worstTime != null) {
                    dispatchTimeFromMark(worstTime.doubleValue() - d44, comparisonmode2, metricType41);
                    flag30 = true;
                }
            }
            if (!flag30)
                dispatchEmptyTimeMark(ComparisonMode.Worst, metricType41);
        }
        metricType41 = MetricType4.FromBestDistance;
        flag = isMetricRequested(metricType41);
        if (flag) {
            // For example, 5.0 covered against a best distance of 4.2 sends 0.8.
            double d46 = RunModel.getDistanceTotal();
            ComparisonMode comparisonmode3 = ComparisonMode.Best;
            Double bestDistance = RunModel.getOtherRunId(runId, comparisonmode3);
            if (bestDistance != null) {
                double d48 = bestDistance.doubleValue();
                dispatchDistanceFromMark(d46 - d48, comparisonmode3, distanceUnit2, metricType41);
            } else {
                dispatchEmptyDistanceMark(comparisonmode3, distanceUnit2, metricType41);
            }
        }
        metricType41 = MetricType4.FromMedianDistance;
        flag = isMetricRequested(metricType41);
        if (flag) {
            double d49 = RunModel.getDistanceTotal();
            ComparisonMode comparisonmode4 = ComparisonMode.Median;
            Double medianDistance = RunModel.getOtherRunId(runId, comparisonmode4);
            if (medianDistance != null) {
                double d51 = medianDistance.doubleValue();
                dispatchDistanceFromMark(d49 - d51, comparisonmode4, distanceUnit2, metricType41);
            } else {
                dispatchEmptyDistanceMark(comparisonmode4, distanceUnit2, metricType41);
            }
        }
        metricType41 = MetricType4.FromWorstDistance;
        flag = isMetricRequested(metricType41);
        if (flag) {
            double d52 = RunModel.getDistanceTotal();
            ComparisonMode comparisonmode5 = ComparisonMode.Worst;
            Double worstDistance = RunModel.getOtherRunId(runId, comparisonmode5);
            if (worstDistance != null) {
                double d54 = worstDistance.doubleValue();
                dispatchDistanceFromMark(d52 - d54, comparisonmode5, distanceUnit2, metricType41);
            } else {
                dispatchEmptyDistanceMark(comparisonmode5, distanceUnit2, metricType41);
            }
        }
        metricType41 = MetricType4.FromAnyBMWTime;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Double anyElapsed = RunModel.getRunElapsed();
            boolean flag31;
            if (anyElapsed != null) {
                // The level returned by findNearestFasterLevel is passed on as the comparison mode
                // with its delta.
                Route.NearestFasterLevel nearestfasterlevel = Route.findNearestFasterLevel(anyElapsed, runId);
                dispatchTimeFromMark(nearestfasterlevel.getDelta(), nearestfasterlevel.getLevel(), metricType41);
                flag31 = true;
            } else {
                flag31 = false;
            }
            // When elapsed time is null, the empty call is sent with ComparisonMode.Best.
            if (!flag31)
                dispatchEmptyTimeMark(ComparisonMode.Best, metricType41);
        }
        metricType41 = MetricType4.FromAnyBMWDistance;
        flag = isMetricRequested(metricType41);
        if (flag) {
            // This metric has no empty path: findNearestSlowerLevel is always called, and its
            // result is always sent.
            Route.NearestSlowerLevel nearestslowerlevel = Route.findNearestSlowerLevel(RunModel.getDistanceTotal(), runId);
            dispatchDistanceFromMark(nearestslowerlevel.getDelta(), nearestslowerlevel.getLevel(), distanceUnit2, metricType41);
        }
        metricType41 = MetricType4.FromCompetitorsTime;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Double competitorElapsed;
            ArrayList<Integer> arraylist;
            boolean flag32;
            // The conditions are tested in order, so getRunElapsed and Route.getRunIds run only
            // after the route id passes isRealRouteId.
            if (Route.isRealRouteId(routeId) && (competitorElapsed = RunModel.getRunElapsed()) != null
                    && AppUtils.isNotEmpty(arraylist = Route.getRunIds(routeId))) {
                // Only the first run id in the list is compared against.
                Integer integer = arraylist.get(0);
                double d60 = Route.getAheadBy(competitorElapsed, runId, integer);
                dispatchCompetitorTime(integer, d60);
                flag32 = true;
            } else {
                flag32 = false;
            }
            if (!flag32)
                dispatchEmptyCompetitorTime();
        }
        metricType41 = MetricType4.FromCompetitorsDistance;
        flag = isMetricRequested(metricType41);
        if (flag) {
            ArrayList<Integer> arraylist1;
            boolean flag33;
            // Unlike the time form, the distance comparison does not need an elapsed time.
            if (Route.isRealRouteId(routeId) && AppUtils.isNotEmpty(arraylist1 = Route.getRunIds(routeId))) {
                Integer integer1 = arraylist1.get(0);
                double d61 = Route.getBehindBy(RunModel.getDistanceTotal(), runId, integer1);
                dispatchCompetitorDistance(integer1, d61, distanceUnit2);
                flag33 = true;
            } else {
                flag33 = false;
            }
            if (!flag33)
                dispatchEmptyCompetitorDistance(distanceUnit2);
        }
        metricType41 = MetricType4.ArrivalTime;
        flag = isMetricRequested(metricType41);
        if (flag) {
            dispatchClockTime(RunModel.getEndTime(), metricType41);
        }
        metricType41 = MetricType4.ClimbSpeed;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Double climbSpeed = RunModel.getPowerZone();
            if (climbSpeed != null) {
                dispatchClimbSpeed(climbSpeed.doubleValue(), activity.getDistanceUnit());
            } else {
                clearClimbSpeed();
            }
        }
        metricType41 = MetricType4.ClimbSpeedQuantum;
        flag = isMetricRequested(metricType41);
        if (flag) {
            Double climbSpeedForQuantum = RunModel.getPowerZone();
            if (climbSpeedForQuantum != null) {
                double d63 = climbSpeedForQuantum.doubleValue();
                // The quantum sent is the index elevationBreakIndex returns for the same value
                // ClimbSpeed uses.
                dispatchClimbSpeedQuantum(EnergyTables.elevationBreakIndex(d63));
            } else {
                clearClimbSpeedQuantum();
            }
        }
        metricType41 = MetricType4.BadGPSTime;
        flag = isMetricRequested(metricType41);
        if (flag) {
            // Only the duration of RunModel.getGpsError() is sent.
            dispatchBadGpsTime(RunModel.getGpsError().getDuration());
        }
        metricType41 = MetricType4.BatteryUsage;
        flag = isMetricRequested(metricType41);
        if (flag) {
            dispatchBatteryUsage(RunModel.getBatteryUsed());
        }
        metricType41 = MetricType4.BatteryLevel;
        flag = isMetricRequested(metricType41);
        if (flag) {
            // Negative levels are raised to 0 before dispatch. For example, -1 becomes 0.
            double d66 = RunModel.getBatteryLevel();
            if (d66 < 0.0D)
                d66 = 0.0D;
            dispatchBatteryLevel(d66);
        }
    }

    /**
     * RunTime carries elapsed and stopped time separately and has no metric argument.
     */
    private static void dispatchRunTime(double d, double d1) {
        int i1 = listeners.size();
        for (int i = 0; i < i1; i++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(i);
            if (seriesListener.isActive()) {
                seriesListener.onRunTime(d, d1);
            }
        }
    }

    /**
     * Carries one average-power window's value, -1 for missing, and is forwarded as onIndexStart.
     */
    private static void dispatchAveragePowerWindowValue(int i, MetricType4 metricType4) {
        int j = listeners.size();
        for (int k = 0; k < j; k++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(k);
            if (seriesListener.isActive()) {
                seriesListener.onIndexStart(i, metricType4);
            }
        }
    }

    /**
     * Split and interval run times go through onRunTimeValue with their metric. Callers use 0.0
     * for a missing value.
     */
    private static void dispatchRunTimeSplit(double d, MetricType4 metricType4) {
        int k = listeners.size();
        for (int j = 0; j < k; j++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(j);
            if (seriesListener.isActive()) {
                seriesListener.onRunTimeValue(d, metricType4);
            }
        }
    }

    /**
     * Reads the window only when requested, so unrequested windows do not query RunModel.
     */
    private static void dispatchAveragePowerWindow(MetricType4 metricType4) {
        boolean flag = isMetricRequested(metricType4);
        if (flag) {
            int i = -1;
            Integer integer = RunModel.getAveragePowerFor(metricType4);
            if (integer != null) {
                i = integer.intValue();
            }
            dispatchAveragePowerWindowValue(i, metricType4);
        }
    }

    /**
     * The speed half of the family with a value, forwarded as onRangeUpdate2: value, unit, the
     * speed metric, then the requested metric.
     */
    private static void dispatchAverageSpeedValue(double d, DistanceUnit2 distanceUnit2, MetricType4 metricType4,
                                   MetricType4 metricType41) {
        int l = listeners.size();
        for (int i = 0; i < l; i++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(i);
            if (seriesListener.isActive()) {
                seriesListener.onRangeUpdate2(d, distanceUnit2, metricType4, metricType41);
            }
        }
    }

    /**
     * Carries the GPS error duration with no metric argument.
     */
    private static void dispatchBadGpsTime(double d) {
        int l = listeners.size();
        for (int i = 0; i < l; i++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(i);
            if (seriesListener.isActive()) {
                seriesListener.onBadGpsTime(d);
            }
        }
    }

    /**
     * Current speed and pace for the SpeedPace, Speed and Pace metrics, using the same pattern as
     * the averages in updateDistance. It is called from exactly one of the 1-second or 2-second
     * groups, and it repeats the active-listener and activity checks because it reads the activity
     * itself.
     */
    private static void updateSpeedPace() {
        if(!hasActiveListeners()) {
            return;
        }
        Activity2 activity = RunModel.getActiveActivity();
        if(activity == null) {
            return;
        }
        boolean isSpeedBased = activity.isSpeedBased();
        DistanceUnit2 distanceUnit2 = activity.getDistanceUnit();
        MetricType4 metricType4 = MetricType4.SpeedPace;
        boolean flag = isMetricRequested(metricType4);
        MetricType4 metricType41 = MetricType4.Speed;
        boolean flag1 = isMetricRequested(metricType41);
        MetricType4 metricType42 = MetricType4.Pace;
        boolean flag2 = isMetricRequested(metricType42);
        boolean flag3 = false;
        double d = 0.0D;
        // Speed is read from RunModel.getSpeedFallback only when Speed is requested, or SpeedPace
        // on a speed-based activity.
        if((flag1 || flag && isSpeedBased)) {
            Double double8 = RunModel.getSpeedFallback();
            if(double8 != null) {
                d = double8.doubleValue();
                flag3 = true;
            }
        }
        boolean flag4 = false;
        double d1 = 0.0D;
        if(flag2 || flag && !isSpeedBased) {
            Double double9 = RunModel.getPaceValue();
            if(double9 != null) {
                d1 = double9.doubleValue();
                flag4 = true;
            }
        }
        // The combined metric follows the activity type, while Speed and Pace below are sent on
        // their own whenever they are requested.
        if(flag) {
            if(isSpeedBased) {
                if(flag3)
                    dispatchAverageSpeedValue(d, distanceUnit2, metricType41, metricType4);
                else
                    dispatchAverageSpeed(distanceUnit2, metricType41, metricType4);
            } else
            if(flag4)
                dispatchAveragePaceRoutine(d1, distanceUnit2, metricType42, metricType4);
            else
                dispatchAveragePace(distanceUnit2, metricType42, metricType4);
        }
        if(flag1)
            if(flag3)
                dispatchAverageSpeedValue(d, distanceUnit2, metricType41, metricType41);
            else
                dispatchAverageSpeed(distanceUnit2, metricType41, metricType41);
        if(flag2)
            if(flag4)
                dispatchAveragePaceRoutine(d1, distanceUnit2, metricType42, metricType42);
            else
                dispatchAveragePace(distanceUnit2, metricType42, metricType42);
    }

    /**
     * Carries the battery level after updateDistance clamps it at 0, with no metric argument.
     */
    private static void dispatchBatteryLevel(double d) {
        int i = listeners.size();
        for (int j = 0; j < i; j++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(j);
            if (seriesListener.isActive()) {
                seriesListener.onBatteryLevel(d);
            }
        }
    }

    /**
     * Shared by StepCadence from updateTimes and the average and maximum step-cadence metrics. All
     * of them use -1 when missing.
     */
    private static void dispatchStepCadence(int i, MetricType4 metricType4) {
        int j = listeners.size();
        for (int k = 0; k < j; k++) {
            SeriesListener seriesListener = (SeriesListener) listeners.get(k);
            if (seriesListener.isActive()) {
                seriesListener.onStepCadence(i, metricType4);
            }
        }
    }
}
