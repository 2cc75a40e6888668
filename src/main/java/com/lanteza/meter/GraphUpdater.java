/*
 * Keeps registered graph views supplied with fresh overlays built from the current run, a
 * reference run and, on some routes, comparison runs. All state is static and shared by every
 * caller: a list of views, a 0.5 second timer and a 5 second timer, a paused flag, the time of the
 * last sample and one notification listener. start() must run before views are added, because it
 * creates the view list and the listener, and shutdown() tears both down again. Timer ticks and
 * notifications feed scheduleUpdate, resetSample or checkLongGap, and these end in updateGraphs.
 * updateGraphs reads the run model once and calls buildGraphs for each view, then hands the
 * resulting MapStyles to that view's applyOverlay. buildGraphs chooses, per graph type, which
 * series to draw, their colors, the threshold settings and the marker icons.
 */
package com.lanteza.meter;

import java.util.ArrayList;

/**
 * Every member is static, so there is one set of timers, flags and views for the whole process.
 * Callers reach it only through the static entry points, and start() has to have run before any of
 * them that touch graphViews.
 */
final class GraphUpdater {
	/**
	 * The 5 second repeating timer, or null while it is not running. createLongTimer creates it
	 * only when this is null, and removeLongTimer cancels it and sets it back to null.
	 * restartTimers uses the null check to decide whether the timer should be rebuilt.
	 */
	private static RepeatingTimer longTimer;
	/**
	 * The 0.5 second repeating timer, or null while it is not running. Its ticks run resetSample,
	 * which is the only place that consumes the paused flag. createShortTimer builds it only when
	 * this is null.
	 */
	private static RepeatingTimer shortTimer;
	/**
	 * Set to true by scheduleUpdate when the last user event is 5 seconds old or more, which means
	 * an update is owed. The next short tick turns it back to false and runs the update.
	 * createShortTimer also clears it, but only when it actually builds a new short timer.
	 */
	private static boolean paused;
	/**
	 * The one listener that start() creates and that every subscription in this class uses. It is
	 * subscribed to three notifications in start(). The model-update notification is added only in
	 * createLongTimer and removed in removeLongTimer, so model updates arrive only while the
	 * long-timer path is active.
	 */
	private static ValueSink notificationListener;
	/**
	 * The time of the last sample. It is set when a short timer is created and whenever
	 * resetSample delivers a paused update, and it becomes null in removeShortTimer. checkLongGap
	 * reads it on every long tick, so it needs to be non-null while the long timer runs.
	 */
	private static TimePoint lastSample;

	/**
	 * The registered views. It is null before start() and after shutdown(). updateGraphs casts
	 * each element to GraphView2. When removeGraphView leaves it empty, both timers stop.
	 */
	private static ObserverList graphViews;

	/**
	 * Runs on every 5 second tick of the long timer and only forwards to checkLongGap.
	 */
	static void onLongTick() {
		GraphUpdater.checkLongGap();
	}

	/**
	 * Runs on every 0.5 second tick of the short timer. Forwarding to resetSample means a deferred
	 * update is delivered within about half a second of being marked.
	 */
	static void onShortTick() {
		GraphUpdater.resetSample();
	}

	/**
	 * Runs when the model-update notification arrives. The update then passes through the 5 second
	 * idle check in scheduleUpdate instead of running at once.
	 */
	static void onModelUpdate() {
		GraphUpdater.updateIfIdle();
	}

	/**
	 * Runs on a significant time change. Only the timers that already exist are rebuilt, so a
	 * stopped timer stays stopped.
	 */
	static void onTimeChange() {
		GraphUpdater.restartTimers();
	}

	/**
	 * Entry used by the listener when the app becomes active. It does nothing if a short timer
	 * already exists.
	 */
	static void startShortTimer() {
		GraphUpdater.createShortTimer();
	}

	/**
	 * Entry used by the listener when the app becomes active. It also schedules an update and
	 * subscribes to model updates.
	 */
	static void startLongTimer() {
		GraphUpdater.createLongTimer();
	}

	/**
	 * Entry used by the listener when the app goes to the background. It unsubscribes model
	 * updates before cancelling the timer.
	 */
	static void stopLongTimer() {
		GraphUpdater.removeLongTimer();
	}

	/**
	 * Entry used by the listener when the app goes to the background. It also clears lastSample.
	 */
	static void stopShortTimer() {
		GraphUpdater.removeShortTimer();
	}

	/**
	 * Must be called before addGraphView, removeGraphView or any update, because it creates
	 * graphViews and the listener. Every call replaces graphViews with an empty list and builds a
	 * new listener. Of the four notifications the listener handles, it subscribes to three here;
	 * model updates are subscribed later by createLongTimer.
	 */
	static void start() {
		// Logs once for each call of start().
		AppLog.logMessage("GraphUpdate init");
		// The list starts empty. Views are added through addGraphView.
		GraphUpdater.graphViews = new ObserverList();
		// Reacts to time changes, model updates and the app moving between foreground and background
		GraphUpdater.notificationListener = new ValueSink() {
			@Override
			public void put(String key, Object payload) {
				// The key is the notification name passed to put. The payload is not read in any
				// branch.
				switch (key) {
					// A significant time change rebuilds only the timers that are running at the
					// moment, through restartTimers.
					case "UIApplicationSignificantTimeChangeNotification":
						GraphUpdater.onTimeChange();
						break;
					// This case only fires while the listener is subscribed to model updates,
					// which createLongTimer does and removeLongTimer undoes.
					case "ModelUpdateNotification":
						GraphUpdater.onModelUpdate();
						break;
					// The short timer is created first, so lastSample is set before any long tick
					// can read it. The order also matters because createShortTimer clears paused
					// when it builds a timer. If it ran after createLongTimer, it would cancel a
					// paused flag that createLongTimer's scheduleUpdate had just set, and that
					// deferred update would be lost.
					case "ABApplicationDidBecomeActiveTwoSecondsLaterNotification":
						GraphUpdater.startShortTimer();
						GraphUpdater.startLongTimer();
						break;
					// The long timer is stopped first, which also unsubscribes model updates. Then
					// the short timer is stopped, which clears lastSample only after the timer
					// that reads it has been cancelled.
					case "ABApplicationDidEnterBackgroundNotification":
						GraphUpdater.stopLongTimer();
						GraphUpdater.stopShortTimer();
						break;
					// Any other name is ignored.
					default:
						break;
				}
			}
		};
		// Time changes are handled whether or not any timer is running.
		NotificationCenter.subscribe("UIApplicationSignificantTimeChangeNotification", GraphUpdater.notificationListener);
		// Becoming active restarts both timers through the switch above.
		NotificationCenter.subscribe("ABApplicationDidBecomeActiveTwoSecondsLaterNotification", GraphUpdater.notificationListener);
		// Entering the background stops both timers through the switch above. Model updates are
		// deliberately not subscribed here.
		NotificationCenter.subscribe("ABApplicationDidEnterBackgroundNotification", GraphUpdater.notificationListener);
	}

	/**
	 * The timers are stopped before the listener is unsubscribed and cleared, and graphViews is
	 * set to null last.
	 * Any later call that uses graphViews needs start() to run again first.
	 */
	static void shutdown() {
		// Cancels both timers and unsubscribes model updates, through removeLongTimer, while the
		// listener still exists.
		GraphUpdater.stopTimers();
		// Removes the listener from every remaining subscription, including the three that start()
		// made.
		NotificationCenter.unsubscribeAll(GraphUpdater.notificationListener);
		// After this, createLongTimer would subscribe a null listener, so start() has to run again
		// before the timers are used.
		GraphUpdater.notificationListener = null;
		GraphUpdater.graphViews = null;
	}

	/**
	 * Builds the overlay description for one graph type and one run. It reads the run's feature
	 * flags, route and activity, decides whether altitude applies, and loads series sets for the
	 * run and for the route's reference run. The first switch adds the current and reference paths
	 * and sets the threshold settings. If any position argument is zero or more, it then adds an
	 * icon for the current value and, on routes that allow it, one icon for each comparison run.
	 * updateGraphs and hasData pass -1 for all three position values when there is no live
	 * position.
	 */
	static MapStyles buildGraphs(MetricGraphType graphType, int runId, double runElapsed, double distance, double totalDistance, boolean darkMap) {
		// These flags gate most cases of the path switch below. A flag that is true makes its case
		// add nothing.
		FeatureFlags2 runFeatureFlags = RunStore.getRunFeatureFlags(runId);
		// The route decides which run is the reference run and whether comparison icons are drawn
		// at all.
		int routeId = RunStore.getRouteIdForRun(runId);
		Activity2 activity = RunStore.getActivity(runId);
		// The activity's isSpeedBased result is used here as the first MapStyles argument, passed
		// to Route.getRecords, and passed again to getFilteredRunIds further down.
		boolean timeBased = activity.isSpeedBased();
		// The distance unit is only passed on to MapStyles.
		DistanceUnit2 distanceUnit = activity.getDistanceUnit();
		// This starting value is always overwritten by one of the two branches below.
		boolean hasAltitude = false;
		// The three index getters of this result are passed to getFilteredRunIds as run ids and
		// compared against comparison run ids. In this method they are used as run ids, not as
		// column positions.
		RunColumnIndexes columns = Route.getRecords(routeId, timeBased, false);
		// The series of this run is drawn as the magenta "official" path and supplies the
		// reference pace for the threshold calculations.
		int referenceRunId = Route.resolveOfficialRunId(routeId);
		// The stored altitude-adjust choice is only read for a valid run id and a graph whose kind
		// is Altitude.
		if (RunStore.isValidRunId(runId) && graphType.getKind() == MetricType.Altitude) {
			// The statement is a cached, shared one, so it has to be reset after use before
			// another caller binds it again.
			SqlStatement selectAltitudeAdjust = SqlStatement.getCached("SELECT altitudeAdjust FROM run WHERE runID=?");
			// The run id is bound to the single placeholder.
			selectAltitudeAdjust.bindInt(runId);
			// One step reads the first matching row. getInt then reads its only selected column.
			selectAltitudeAdjust.step();
			// The stored integer is mapped back to an AutoAdjustChoice.
			AutoAdjustChoice altitudeAdjustValue = AutoAdjustChoice.fromValue(selectAltitudeAdjust.getInt());
			// Resets and deactivates the statement only after getInt, because resetting first
			// would discard the row being read.
			selectAltitudeAdjust.resetAndDeactivate();
			// Altitude is treated as present unless the stored choice is Yes. For example, a
			// stored value that maps to Yes gives false, and every other choice gives true.
			hasAltitude = altitudeAdjustValue != AutoAdjustChoice.Yes;
		} else {
			// Graphs of other kinds, and invalid run ids, always count as having altitude.
			hasAltitude = true;
		}
		// The map starts with no paths and no icons; the steps below add them.
		MapStyles map = new MapStyles(timeBased, distanceUnit, hasAltitude);
		// The current run's series, built with the same position arguments that the icon values
		// use further down.
		MetricSeriesSet current = new MetricSeriesSet(runId, graphType, runElapsed, distance, totalDistance);
		// The reference run's series uses the same graph type and position arguments as the
		// current one, so the two paths cover the same x axis.
		MetricSeriesSet reference = new MetricSeriesSet(referenceRunId, graphType, runElapsed, distance, totalDistance);
		// Each case adds up to two paths: first the current run's series in the color of its
		// metric category for a phone source, then the reference series in a magenta shade picked
		// by darkMap. A null series is skipped. A graph type with no case here, such as None, adds
		// no path. Cases that track thresholdMode start at WithThreshold and switch to Always if
		// either drawn series is not sorted along the x axis: time for ByTime, count for
		// ByRunTime, distance for ByDistance.
		switch (graphType) {
			// Skipped entirely when the run's isPaused flag is set, which leaves the map without
			// speed paths and without a threshold mode.
			case SpeedByTime:
				if (!runFeatureFlags.isPaused()) {
					// Declared inside the case and only ever moved to Always. Setting it on the
					// map after both checks lets either series force Always. For example, a sorted
					// current series with an unsorted reference series gives Always.
					OverlayRenderer.ThresholdMode thresholdMode = OverlayRenderer.ThresholdMode.WithThreshold;
					if (current.getSpeedByTimeSeries() != null) {
						// The label string is passed with the series to MapStyles.currentPath.
						ItemRow path = MapStyles.currentPath(
								current.getSpeedByTimeSeries(),
								"GraphView speedByTime"
						);
						// The color comes from the Speed category, the darkMap flag and a phone
						// sensor source. Every current-run path in this method uses the phone
						// source.
						path.setIndex(
								StatsItemColor.colorResIdFor(
										StatsItemColor.categoryOf(MetricType4.Speed),
										darkMap,
										SensorSource.Phone
								)
						);
						// The current path is added before the reference path.
						map.addPath(path);
						// Only an unsorted series changes the mode. A sorted series leaves the
						// mode as the previous check set it.
						if (!current.getSpeedByTimeSeries().isTimeSorted()) {
							thresholdMode = OverlayRenderer.ThresholdMode.Always;
						}
					}
					// Checked independently of the current series, so a reference path can be
					// drawn even when the current run has no series.
					if (reference.getSpeedByTimeSeries() != null) {
						ItemRow path = MapStyles.officialPath(reference.getSpeedByTimeSeries(), "GraphView official speedByTime");
						// Dark maps get magentaHalf2 and light maps get magentaHalf3. Every
						// reference path in this method uses this same choice.
						path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
						map.addPath(path);
						if (!reference.getSpeedByTimeSeries().isTimeSorted()) {
							thresholdMode = OverlayRenderer.ThresholdMode.Always;
						}
					}
					// Applied only when this case was not gated off by isPaused.
					map.setThresholdMode(thresholdMode);
				}
				break;
			// Same gate as SpeedByTime. The x axis here is run time, so sorting is checked with
			// isCountSorted.
			case SpeedByRunTime:
				if (!runFeatureFlags.isPaused()) {
					OverlayRenderer.ThresholdMode thresholdMode = OverlayRenderer.ThresholdMode.WithThreshold;
					if (current.getSpeedByRunTimeSeries() != null) {
						ItemRow path = MapStyles.currentPath(
								current.getSpeedByRunTimeSeries(),
								"GraphView speedByRunTime"
						);
						path.setIndex(
								StatsItemColor.colorResIdFor(
										StatsItemColor.categoryOf(MetricType4.Speed),
										darkMap,
										SensorSource.Phone
								)
						);
						map.addPath(path);
						// Run-time graphs test count order rather than time order.
						if (!current.getSpeedByRunTimeSeries().isCountSorted()) {
							thresholdMode = OverlayRenderer.ThresholdMode.Always;
						}
					}
					if (reference.getSpeedByRunTimeSeries() != null) {
						ItemRow path = MapStyles.officialPath(reference.getSpeedByRunTimeSeries(), "GraphView official speedByRunTime");
						path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
						map.addPath(path);
						if (!reference.getSpeedByRunTimeSeries().isCountSorted()) {
							thresholdMode = OverlayRenderer.ThresholdMode.Always;
						}
					}
					// The mode is set after both the current and reference checks.
					map.setThresholdMode(thresholdMode);
				}
				break;
			// Distance graphs are gated on two flags: either isPaused or isActive being true skips
			// the case.
			case SpeedByDistance:
				if (!runFeatureFlags.isPaused() && !runFeatureFlags.isActive()) {
					OverlayRenderer.ThresholdMode thresholdMode = OverlayRenderer.ThresholdMode.WithThreshold;
					if (current.getSpeedByDistanceSeries() != null) {
						ItemRow path = MapStyles.currentPath(
								current.getSpeedByDistanceSeries(),
								"GraphView speedByDistance"
						);
						path.setIndex(
								StatsItemColor.colorResIdFor(
										StatsItemColor.categoryOf(MetricType4.Speed),
										darkMap,
										SensorSource.Phone
								)
						);
						map.addPath(path);
						// Distance-based graphs test distance order.
						if (!current.getSpeedByDistanceSeries().isDistanceSorted()) {
							thresholdMode = OverlayRenderer.ThresholdMode.Always;
						}
					}
					if (reference.getSpeedByDistanceSeries() != null) {
						ItemRow path = MapStyles.officialPath(reference.getSpeedByDistanceSeries(), "GraphView official speedByDistance");
						path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
						map.addPath(path);
						if (!reference.getSpeedByDistanceSeries().isDistanceSorted()) {
							thresholdMode = OverlayRenderer.ThresholdMode.Always;
						}
					}
					// Set only when neither flag gated the case off.
					map.setThresholdMode(thresholdMode);
				}
				break;
			// Gated on isPaused like SpeedByTime. Unlike the speed cases, it also sets a threshold
			// value from the two pace figures.
			case PaceByTime:
				if (!runFeatureFlags.isPaused()) {
					OverlayRenderer.ThresholdMode thresholdMode = OverlayRenderer.ThresholdMode.WithThreshold;
					if (current.getPaceByTimeSeries() != null) {
						ItemRow path = MapStyles.currentPath(
								current.getPaceByTimeSeries(),
								"GraphView paceByTime"
						);
						path.setIndex(
								StatsItemColor.colorResIdFor(
										StatsItemColor.categoryOf(MetricType4.Pace),
										darkMap,
										SensorSource.Phone
								)
						);
						// The current pace path is added first, in the Pace category color.
						map.addPath(path);
						if (!current.getPaceByTimeSeries().isTimeSorted()) {
							thresholdMode = OverlayRenderer.ThresholdMode.Always;
						}
					}
					if (reference.getPaceByTimeSeries() != null) {
						ItemRow path = MapStyles.officialPath(reference.getPaceByTimeSeries(), "GraphView official paceByTime");
						path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
						map.addPath(path);
						if (!reference.getPaceByTimeSeries().isTimeSorted()) {
							thresholdMode = OverlayRenderer.ThresholdMode.Always;
						}
					}
					map.setThresholdMode(thresholdMode);
					// The threshold comes from current.getPace() and reference.getPace(), whether
					// or not either pace series above was drawn. The double result is narrowed to
					// float.
					map.setThreshold((float) AppUtils.computeThreshold(current.getPace(), reference.getPace()));
				}
				break;
			// Same shape as PaceByTime, with run time as the x axis and isCountSorted as the order
			// check.
			case PaceByRunTime:
				if (!runFeatureFlags.isPaused()) {
					OverlayRenderer.ThresholdMode thresholdMode = OverlayRenderer.ThresholdMode.WithThreshold;
					if (current.getPaceByRunTimeSeries() != null) {
						ItemRow path = MapStyles.currentPath(
								current.getPaceByRunTimeSeries(),
								"GraphView paceByRunTime"
						);
						path.setIndex(
								StatsItemColor.colorResIdFor(
										StatsItemColor.categoryOf(MetricType4.Pace),
										darkMap,
										SensorSource.Phone
								)
						);
						map.addPath(path);
						if (!current.getPaceByRunTimeSeries().isCountSorted()) {
							thresholdMode = OverlayRenderer.ThresholdMode.Always;
						}
					}
					if (reference.getPaceByRunTimeSeries() != null) {
						ItemRow path = MapStyles.officialPath(reference.getPaceByRunTimeSeries(), "GraphView official paceByRunTime");
						path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
						map.addPath(path);
						if (!reference.getPaceByRunTimeSeries().isCountSorted()) {
							thresholdMode = OverlayRenderer.ThresholdMode.Always;
						}
					}
					map.setThresholdMode(thresholdMode);
					// Uses the same pace-based threshold as the other pace cases.
					map.setThreshold((float) AppUtils.computeThreshold(current.getPace(), reference.getPace()));
				}
				break;
			// Gated on both isPaused and isActive, like the other distance graphs in the speed and
			// pace group.
			case PaceByDistance:
				if (!runFeatureFlags.isPaused() && !runFeatureFlags.isActive()) {
					OverlayRenderer.ThresholdMode thresholdMode = OverlayRenderer.ThresholdMode.WithThreshold;
					if (current.getPaceByDistanceSeries() != null) {
						ItemRow path = MapStyles.currentPath(
								current.getPaceByDistanceSeries(),
								"GraphView paceByDistance"
						);
						path.setIndex(
								StatsItemColor.colorResIdFor(
										StatsItemColor.categoryOf(MetricType4.Pace),
										darkMap,
										SensorSource.Phone
								)
						);
						map.addPath(path);
						if (!current.getPaceByDistanceSeries().isDistanceSorted()) {
							thresholdMode = OverlayRenderer.ThresholdMode.Always;
						}
					}
					if (reference.getPaceByDistanceSeries() != null) {
						ItemRow path = MapStyles.officialPath(reference.getPaceByDistanceSeries(), "GraphView official paceByDistance");
						path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
						map.addPath(path);
						if (!reference.getPaceByDistanceSeries().isDistanceSorted()) {
							thresholdMode = OverlayRenderer.ThresholdMode.Always;
						}
					}
					map.setThresholdMode(thresholdMode);
					// Sets the threshold value after the threshold mode, both only when the case
					// was not gated off.
					map.setThreshold((float) AppUtils.computeThreshold(current.getPace(), reference.getPace()));
				}
				break;
			// Uses the same two-flag gate as the distance graphs, but never checks series order
			// and never calls setThresholdMode. From here through CaloriesRateByDistance, no case
			// sets a threshold mode.
			case LongSpeedByDistance:
				if (!runFeatureFlags.isPaused() && !runFeatureFlags.isActive()) {
					if (current.getLongSpeedByDistanceSeries() != null) {
						ItemRow path = MapStyles.currentPath(
								current.getLongSpeedByDistanceSeries(),
								"GraphView longSpeedByDistance"
						);
						path.setIndex(
								StatsItemColor.colorResIdFor(
										StatsItemColor.categoryOf(MetricType4.Speed),
										darkMap,
										SensorSource.Phone
								)
						);
						// Only the paths are added in this case. No threshold mode and no
						// threshold value are set.
						map.addPath(path);
					}
					if (reference.getLongSpeedByDistanceSeries() != null) {
						ItemRow path = MapStyles.officialPath(reference.getLongSpeedByDistanceSeries(), "GraphView official longSpeedByDistance");
						path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
						map.addPath(path);
					}
				}
				break;
			// Sets a pace-based threshold value but no threshold mode.
			case LongPaceByDistance:
				if (!runFeatureFlags.isPaused() && !runFeatureFlags.isActive()) {
					if (current.getLongPaceByDistanceSeries() != null) {
						ItemRow path = MapStyles.currentPath(
								current.getLongPaceByDistanceSeries(),
								"GraphView longPaceByDistance"
						);
						path.setIndex(
								StatsItemColor.colorResIdFor(
										StatsItemColor.categoryOf(MetricType4.Pace),
										darkMap,
										SensorSource.Phone
								)
						);
						map.addPath(path);
					}
					if (reference.getLongPaceByDistanceSeries() != null) {
						ItemRow path = MapStyles.officialPath(reference.getLongPaceByDistanceSeries(), "GraphView official longPaceByDistance");
						path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
						map.addPath(path);
					}
					// Computed even when both series were null, because only the paths depend on
					// null checks.
					map.setThreshold((float) AppUtils.computeThreshold(current.getPace(), reference.getPace()));
				}
				break;
			// Gated only on isActive. Unlike the speed cases, a paused run still draws this graph.
			case AverageSpeedByDistance:
				if (!runFeatureFlags.isActive()) {
					if (current.getAverageSpeedByDistanceSeries() != null) {
						ItemRow path = MapStyles.currentPath(
								current.getAverageSpeedByDistanceSeries(),
								"GraphView averageSpeedByDistance"
						);
						// Uses the AverageSpeed color category rather than Speed.
						path.setIndex(
								StatsItemColor.colorResIdFor(
										StatsItemColor.categoryOf(MetricType4.AverageSpeed),
										darkMap,
										SensorSource.Phone
								)
						);
						map.addPath(path);
					}
					if (reference.getAverageSpeedByDistanceSeries() != null) {
						ItemRow path = MapStyles.officialPath(reference.getAverageSpeedByDistanceSeries(), "GraphView official averageSpeedByDistance");
						path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
						map.addPath(path);
					}
				}
				break;
			// Gated only on isActive, and uses the AveragePace color category.
			case AveragePaceByDistance:
				if (!runFeatureFlags.isActive()) {
					if (current.getAveragePaceByDistanceSeries() != null) {
						ItemRow path = MapStyles.currentPath(
								current.getAveragePaceByDistanceSeries(),
								"GraphView averagePaceByDistance"
						);
						path.setIndex(
								StatsItemColor.colorResIdFor(
										StatsItemColor.categoryOf(MetricType4.AveragePace),
										darkMap,
										SensorSource.Phone
								)
						);
						map.addPath(path);
					}
					if (reference.getAveragePaceByDistanceSeries() != null) {
						ItemRow path = MapStyles.officialPath(reference.getAveragePaceByDistanceSeries(), "GraphView official averagePaceByDistance");
						path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
						map.addPath(path);
					}
					// Uses the same pace-based threshold as the other pace graphs.
					map.setThreshold((float) AppUtils.computeThreshold(current.getPace(), reference.getPace()));
				}
				break;
			// Altitude graphs are gated on isReady rather than isPaused. The hasAltitude value
			// computed above only goes to the MapStyles constructor and does not gate this case.
			case AltitudeByTime:
				if (!runFeatureFlags.isReady()) {
					if (current.getAltitudeByTimeSeries() != null) {
						ItemRow path = MapStyles.currentPath(
								current.getAltitudeByTimeSeries(),
								"GraphView altitudeByTime"
						);
						// Every altitude case uses the Elevation color category.
						path.setIndex(
								StatsItemColor.colorResIdFor(
										StatsItemColor.categoryOf(MetricType4.Elevation),
										darkMap,
										SensorSource.Phone
								)
						);
						map.addPath(path);
					}
					if (reference.getAltitudeByTimeSeries() != null) {
						ItemRow path = MapStyles.officialPath(reference.getAltitudeByTimeSeries(), "GraphView official altitudeByTime");
						path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
						map.addPath(path);
					}
				}
				break;
			// Same isReady gate as AltitudeByTime, over run time. No order check is made.
			case AltitudeByRunTime:
				if (!runFeatureFlags.isReady()) {
					if (current.getAltitudeByRunTimeSeries() != null) {
						ItemRow path = MapStyles.currentPath(
								current.getAltitudeByRunTimeSeries(),
								"GraphView altitudeByRunTime"
						);
						path.setIndex(
								StatsItemColor.colorResIdFor(
										StatsItemColor.categoryOf(MetricType4.Elevation),
										darkMap,
										SensorSource.Phone
								)
						);
						map.addPath(path);
					}
					if (reference.getAltitudeByRunTimeSeries() != null) {
						ItemRow path = MapStyles.officialPath(reference.getAltitudeByRunTimeSeries(), "GraphView official altitudeByRunTime");
						path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
						map.addPath(path);
					}
				}
				break;
			// Gated on both isReady and isActive.
			case AltitudeByDistance:
				if (!runFeatureFlags.isReady() && !runFeatureFlags.isActive()) {
					if (current.getAltitudeByDistanceSeries() != null) {
						ItemRow path = MapStyles.currentPath(
								current.getAltitudeByDistanceSeries(),
								"GraphView altitudeByDistance"
						);
						path.setIndex(
								StatsItemColor.colorResIdFor(
										StatsItemColor.categoryOf(MetricType4.Elevation),
										darkMap,
										SensorSource.Phone
								)
						);
						map.addPath(path);
					}
					if (reference.getAltitudeByDistanceSeries() != null) {
						ItemRow path = MapStyles.officialPath(reference.getAltitudeByDistanceSeries(), "GraphView official altitudeByDistance");
						path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
						map.addPath(path);
					}
				}
				break;
			// Ascent graphs are gated on isVisible. No threshold settings are made.
			case AscentByTime:
				if (!runFeatureFlags.isVisible()) {
					if (current.getAscentByTimeSeries() != null) {
						ItemRow path = MapStyles.currentPath(
								current.getAscentByTimeSeries(),
								"GraphView ascentByTime"
						);
						// Ascent cases use the Ascent color category.
						path.setIndex(
								StatsItemColor.colorResIdFor(
										StatsItemColor.categoryOf(MetricType4.Ascent),
										darkMap,
										SensorSource.Phone
								)
						);
						map.addPath(path);
					}
					if (reference.getAscentByTimeSeries() != null) {
						ItemRow path = MapStyles.officialPath(reference.getAscentByTimeSeries(), "GraphView official ascentByTime");
						path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
						map.addPath(path);
					}
				}
				break;
			// Same isVisible gate as AscentByTime.
			case AscentByRunTime:
				if (!runFeatureFlags.isVisible()) {
					if (current.getAscentByRunTimeSeries() != null) {
						ItemRow path = MapStyles.currentPath(
								current.getAscentByRunTimeSeries(),
								"GraphView ascentByRunTime"
						);
						path.setIndex(
								StatsItemColor.colorResIdFor(
										StatsItemColor.categoryOf(MetricType4.Ascent),
										darkMap,
										SensorSource.Phone
								)
						);
						map.addPath(path);
					}
					if (reference.getAscentByRunTimeSeries() != null) {
						ItemRow path = MapStyles.officialPath(reference.getAscentByRunTimeSeries(), "GraphView official ascentByRunTime");
						path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
						map.addPath(path);
					}
				}
				break;
			// Gated on both isVisible and isActive, following the pattern used for distance
			// graphs.
			case AscentByDistance:
				if (!runFeatureFlags.isVisible() && !runFeatureFlags.isActive()) {
					if (current.getAscentByDistanceSeries() != null) {
						ItemRow path = MapStyles.currentPath(
								current.getAscentByDistanceSeries(),
								"GraphView ascentByDistance"
						);
						path.setIndex(
								StatsItemColor.colorResIdFor(
										StatsItemColor.categoryOf(MetricType4.Ascent),
										darkMap,
										SensorSource.Phone
								)
						);
						map.addPath(path);
					}
					if (reference.getAscentByDistanceSeries() != null) {
						ItemRow path = MapStyles.officialPath(reference.getAscentByDistanceSeries(), "GraphView official ascentByDistance");
						path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
						map.addPath(path);
					}
				}
				break;
			// Descent graphs share the isVisible gate with ascent and grade.
			case DescentByTime:
				if (!runFeatureFlags.isVisible()) {
					if (current.getDescentByTimeSeries() != null) {
						ItemRow path = MapStyles.currentPath(
								current.getDescentByTimeSeries(),
								"GraphView descentByTime"
						);
						// Descent cases use the Descent color category.
						path.setIndex(
								StatsItemColor.colorResIdFor(
										StatsItemColor.categoryOf(MetricType4.Descent),
										darkMap,
										SensorSource.Phone
								)
						);
						map.addPath(path);
					}
					if (reference.getDescentByTimeSeries() != null) {
						ItemRow path = MapStyles.officialPath(reference.getDescentByTimeSeries(), "GraphView official descentByTime");
						path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
						map.addPath(path);
					}
				}
				break;
			// Same isVisible gate, over run time.
			case DescentByRunTime:
				if (!runFeatureFlags.isVisible()) {
					if (current.getDescentByRunTimeSeries() != null) {
						ItemRow path = MapStyles.currentPath(
								current.getDescentByRunTimeSeries(),
								"GraphView descentByRunTime"
						);
						path.setIndex(
								StatsItemColor.colorResIdFor(
										StatsItemColor.categoryOf(MetricType4.Descent),
										darkMap,
										SensorSource.Phone
								)
						);
						map.addPath(path);
					}
					if (reference.getDescentByRunTimeSeries() != null) {
						ItemRow path = MapStyles.officialPath(reference.getDescentByRunTimeSeries(), "GraphView official descentByRunTime");
						path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
						map.addPath(path);
					}
				}
				break;
			// Gated on both isVisible and isActive.
			case DescentByDistance:
				if (!runFeatureFlags.isVisible() && !runFeatureFlags.isActive()) {
					if (current.getDescentByDistanceSeries() != null) {
						ItemRow path = MapStyles.currentPath(
								current.getDescentByDistanceSeries(),
								"GraphView descentByDistance"
						);
						path.setIndex(
								StatsItemColor.colorResIdFor(
										StatsItemColor.categoryOf(MetricType4.Descent),
										darkMap,
										SensorSource.Phone
								)
						);
						map.addPath(path);
					}
					if (reference.getDescentByDistanceSeries() != null) {
						ItemRow path = MapStyles.officialPath(reference.getDescentByDistanceSeries(), "GraphView official descentByDistance");
						path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
						map.addPath(path);
					}
				}
				break;
			// Grade graphs use the same isVisible gate as ascent and descent.
			case GradeByTime:
				if (!runFeatureFlags.isVisible()) {
					if (current.getGradeByTimeSeries() != null) {
						ItemRow path = MapStyles.currentPath(
								current.getGradeByTimeSeries(),
								"GraphView gradeByTime"
						);
						// Grade cases use the Grade color category.
						path.setIndex(
								StatsItemColor.colorResIdFor(
										StatsItemColor.categoryOf(MetricType4.Grade),
										darkMap,
										SensorSource.Phone
								)
						);
						map.addPath(path);
					}
					if (reference.getGradeByTimeSeries() != null) {
						ItemRow path = MapStyles.officialPath(reference.getGradeByTimeSeries(), "GraphView official gradeByTime");
						path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
						map.addPath(path);
					}
				}
				break;
			// Same isVisible gate, over run time.
			case GradeByRunTime:
				if (!runFeatureFlags.isVisible()) {
					if (current.getGradeByRunTimeSeries() != null) {
						ItemRow path = MapStyles.currentPath(
								current.getGradeByRunTimeSeries(),
								"GraphView gradeByRunTime"
						);
						path.setIndex(
								StatsItemColor.colorResIdFor(
										StatsItemColor.categoryOf(MetricType4.Grade),
										darkMap,
										SensorSource.Phone
								)
						);
						map.addPath(path);
					}
					if (reference.getGradeByRunTimeSeries() != null) {
						ItemRow path = MapStyles.officialPath(reference.getGradeByRunTimeSeries(), "GraphView official gradeByRunTime");
						path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
						map.addPath(path);
					}
				}
				break;
			// Gated on both isVisible and isActive.
			case GradeByDistance:
				if (!runFeatureFlags.isVisible() && !runFeatureFlags.isActive()) {
					if (current.getGradeByDistanceSeries() != null) {
						ItemRow path = MapStyles.currentPath(
								current.getGradeByDistanceSeries(),
								"GraphView gradeByDistance"
						);
						path.setIndex(
								StatsItemColor.colorResIdFor(
										StatsItemColor.categoryOf(MetricType4.Grade),
										darkMap,
										SensorSource.Phone
								)
						);
						map.addPath(path);
					}
					if (reference.getGradeByDistanceSeries() != null) {
						ItemRow path = MapStyles.officialPath(reference.getGradeByDistanceSeries(), "GraphView official gradeByDistance");
						path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
						map.addPath(path);
					}
				}
				break;
			// Calorie graphs are gated on isMuted.
			case CaloriesByTime:
				if (!runFeatureFlags.isMuted()) {
					if (current.getCaloriesByTimeSeries() != null) {
						ItemRow path = MapStyles.currentPath(
								current.getCaloriesByTimeSeries(),
								"GraphView caloriesByTime"
						);
						// Calorie cases use the Calories color category.
						path.setIndex(
								StatsItemColor.colorResIdFor(
										StatsItemColor.categoryOf(MetricType4.Calories),
										darkMap,
										SensorSource.Phone
								)
						);
						map.addPath(path);
					}
					if (reference.getCaloriesByTimeSeries() != null) {
						ItemRow path = MapStyles.officialPath(reference.getCaloriesByTimeSeries(), "GraphView official caloriesByTime");
						path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
						map.addPath(path);
					}
				}
				break;
			// Same isMuted gate, over run time.
			case CaloriesByRunTime:
				if (!runFeatureFlags.isMuted()) {
					if (current.getCaloriesByRunTimeSeries() != null) {
						ItemRow path = MapStyles.currentPath(
								current.getCaloriesByRunTimeSeries(),
								"GraphView caloriesByRunTime"
						);
						path.setIndex(
								StatsItemColor.colorResIdFor(
										StatsItemColor.categoryOf(MetricType4.Calories),
										darkMap,
										SensorSource.Phone
								)
						);
						map.addPath(path);
					}
					if (reference.getCaloriesByRunTimeSeries() != null) {
						ItemRow path = MapStyles.officialPath(reference.getCaloriesByRunTimeSeries(), "GraphView official caloriesByRunTime");
						path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
						map.addPath(path);
					}
				}
				break;
			// Gated on both isMuted and isActive.
			case CaloriesByDistance:
				if (!runFeatureFlags.isMuted() && !runFeatureFlags.isActive()) {
					if (current.getCaloriesByDistanceSeries() != null) {
						ItemRow path = MapStyles.currentPath(
								current.getCaloriesByDistanceSeries(),
								"GraphView caloriesByDistance"
						);
						path.setIndex(
								StatsItemColor.colorResIdFor(
										StatsItemColor.categoryOf(MetricType4.Calories),
										darkMap,
										SensorSource.Phone
								)
						);
						map.addPath(path);
					}
					if (reference.getCaloriesByDistanceSeries() != null) {
						ItemRow path = MapStyles.officialPath(reference.getCaloriesByDistanceSeries(), "GraphView official caloriesByDistance");
						path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
						map.addPath(path);
					}
				}
				break;
			// Calorie-rate graphs share the isMuted gate but use their own CaloriesRate color
			// category.
			case CaloriesRateByTime:
				if (!runFeatureFlags.isMuted()) {
					if (current.getCaloriesRateByTimeSeries() != null) {
						ItemRow path = MapStyles.currentPath(
								current.getCaloriesRateByTimeSeries(),
								"GraphView caloriesRateByTime"
						);
						path.setIndex(
								StatsItemColor.colorResIdFor(
										StatsItemColor.categoryOf(MetricType4.CaloriesRate),
										darkMap,
										SensorSource.Phone
								)
						);
						map.addPath(path);
					}
					if (reference.getCaloriesRateByTimeSeries() != null) {
						ItemRow path = MapStyles.officialPath(reference.getCaloriesRateByTimeSeries(), "GraphView official caloriesRateByTime");
						path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
						map.addPath(path);
					}
				}
				break;
			// Same isMuted gate, over run time.
			case CaloriesRateByRunTime:
				if (!runFeatureFlags.isMuted()) {
					if (current.getCaloriesRateByRunTimeSeries() != null) {
						ItemRow path = MapStyles.currentPath(
								current.getCaloriesRateByRunTimeSeries(),
								"GraphView caloriesRateByRunTime"
						);
						path.setIndex(
								StatsItemColor.colorResIdFor(
										StatsItemColor.categoryOf(MetricType4.CaloriesRate),
										darkMap,
										SensorSource.Phone
								)
						);
						map.addPath(path);
					}
					if (reference.getCaloriesRateByRunTimeSeries() != null) {
						ItemRow path = MapStyles.officialPath(reference.getCaloriesRateByRunTimeSeries(), "GraphView official caloriesRateByRunTime");
						path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
						map.addPath(path);
					}
				}
				break;
			// Gated on both isMuted and isActive. This is the last case without threshold
			// settings.
			case CaloriesRateByDistance:
				if (!runFeatureFlags.isMuted() && !runFeatureFlags.isActive()) {
					if (current.getCaloriesRateByDistanceSeries() != null) {
						ItemRow path = MapStyles.currentPath(
								current.getCaloriesRateByDistanceSeries(),
								"GraphView caloriesRateByDistance"
						);
						path.setIndex(
								StatsItemColor.colorResIdFor(
										StatsItemColor.categoryOf(MetricType4.CaloriesRate),
										darkMap,
										SensorSource.Phone
								)
						);
						map.addPath(path);
					}
					if (reference.getCaloriesRateByDistanceSeries() != null) {
						ItemRow path = MapStyles.officialPath(reference.getCaloriesRateByDistanceSeries(), "GraphView official caloriesRateByDistance");
						path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
						map.addPath(path);
					}
				}
				break;
			// No flag gate at all, so this graph is drawn for every run state. The braces scope
			// thresholdMode to this case, because the case is not wrapped in an if block.
			case HeartRateByTime:
			{
				OverlayRenderer.ThresholdMode thresholdMode = OverlayRenderer.ThresholdMode.WithThreshold;
				if (current.getHeartRateByTimeSeries() != null) {
					ItemRow path = MapStyles.currentPath(
							current.getHeartRateByTimeSeries(),
							"GraphView heartRateByTime"
					);
					path.setIndex(
							StatsItemColor.colorResIdFor(
									StatsItemColor.categoryOf(MetricType4.HeartRate),
									darkMap,
									SensorSource.Phone
							)
					);
					// From here on, each case tracks order again and sets a threshold mode, but
					// sets no threshold value.
					map.addPath(path);
					if (!current.getHeartRateByTimeSeries().isTimeSorted()) {
						thresholdMode = OverlayRenderer.ThresholdMode.Always;
					}
				}
				if (reference.getHeartRateByTimeSeries() != null) {
					ItemRow path = MapStyles.officialPath(reference.getHeartRateByTimeSeries(), "GraphView official heartRateByTime");
					path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
					map.addPath(path);
					if (!reference.getHeartRateByTimeSeries().isTimeSorted()) {
						thresholdMode = OverlayRenderer.ThresholdMode.Always;
					}
				}
				// Set unconditionally, because this case has no gate.
				map.setThresholdMode(thresholdMode);
				break;
			}
			// Ungated like HeartRateByTime, and uses count order for run time.
			case HeartRateByRunTime:
			{
				OverlayRenderer.ThresholdMode thresholdMode = OverlayRenderer.ThresholdMode.WithThreshold;
				if (current.getHeartRateByRunTimeSeries() != null) {
					ItemRow path = MapStyles.currentPath(
							current.getHeartRateByRunTimeSeries(),
							"GraphView heartRateByRunTime"
					);
					path.setIndex(
							StatsItemColor.colorResIdFor(
									StatsItemColor.categoryOf(MetricType4.HeartRate),
									darkMap,
									SensorSource.Phone
							)
					);
					map.addPath(path);
					if (!current.getHeartRateByRunTimeSeries().isCountSorted()) {
						thresholdMode = OverlayRenderer.ThresholdMode.Always;
					}
				}
				if (reference.getHeartRateByRunTimeSeries() != null) {
					ItemRow path = MapStyles.officialPath(reference.getHeartRateByRunTimeSeries(), "GraphView official heartRateByRunTime");
					path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
					map.addPath(path);
					if (!reference.getHeartRateByRunTimeSeries().isCountSorted()) {
						thresholdMode = OverlayRenderer.ThresholdMode.Always;
					}
				}
				map.setThresholdMode(thresholdMode);
				break;
			}
			// Gated only on isActive, so paused runs still draw it.
			case HeartRateByDistance:
				if (!runFeatureFlags.isActive()) {
					OverlayRenderer.ThresholdMode thresholdMode = OverlayRenderer.ThresholdMode.WithThreshold;
					if (current.getHeartRateByDistanceSeries() != null) {
						ItemRow path = MapStyles.currentPath(
								current.getHeartRateByDistanceSeries(),
								"GraphView heartRateByDistance"
						);
						path.setIndex(
								StatsItemColor.colorResIdFor(
										StatsItemColor.categoryOf(MetricType4.HeartRate),
										darkMap,
										SensorSource.Phone
								)
						);
						map.addPath(path);
						if (!current.getHeartRateByDistanceSeries().isDistanceSorted()) {
							thresholdMode = OverlayRenderer.ThresholdMode.Always;
						}
					}
					if (reference.getHeartRateByDistanceSeries() != null) {
						ItemRow path = MapStyles.officialPath(reference.getHeartRateByDistanceSeries(), "GraphView official heartRateByDistance");
						path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
						map.addPath(path);
						if (!reference.getHeartRateByDistanceSeries().isDistanceSorted()) {
							thresholdMode = OverlayRenderer.ThresholdMode.Always;
						}
					}
					map.setThresholdMode(thresholdMode);
				}
				break;
			// Ungated. Uses the CycleCadence color category and time order.
			case CycleCadenceByTime:
			{
				OverlayRenderer.ThresholdMode thresholdMode = OverlayRenderer.ThresholdMode.WithThreshold;
				if (current.getCycleCadenceByTimeSeries() != null) {
					ItemRow path = MapStyles.currentPath(
							current.getCycleCadenceByTimeSeries(),
							"GraphView cycleCadenceByTime"
					);
					path.setIndex(
							StatsItemColor.colorResIdFor(
									StatsItemColor.categoryOf(MetricType4.CycleCadence),
									darkMap,
									SensorSource.Phone
							)
					);
					map.addPath(path);
					if (!current.getCycleCadenceByTimeSeries().isTimeSorted()) {
						thresholdMode = OverlayRenderer.ThresholdMode.Always;
					}
				}
				if (reference.getCycleCadenceByTimeSeries() != null) {
					ItemRow path = MapStyles.officialPath(reference.getCycleCadenceByTimeSeries(), "GraphView official cycleCadenceByTime");
					path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
					map.addPath(path);
					if (!reference.getCycleCadenceByTimeSeries().isTimeSorted()) {
						thresholdMode = OverlayRenderer.ThresholdMode.Always;
					}
				}
				map.setThresholdMode(thresholdMode);
				break;
			}
			// Ungated, with count order.
			case CycleCadenceByRunTime:
			{
				OverlayRenderer.ThresholdMode thresholdMode = OverlayRenderer.ThresholdMode.WithThreshold;
				if (current.getCycleCadenceByRunTimeSeries() != null) {
					ItemRow path = MapStyles.currentPath(
							current.getCycleCadenceByRunTimeSeries(),
							"GraphView cycleCadenceByRunTime"
					);
					path.setIndex(
							StatsItemColor.colorResIdFor(
									StatsItemColor.categoryOf(MetricType4.CycleCadence),
									darkMap,
									SensorSource.Phone
								)
					);
					map.addPath(path);
					if (!current.getCycleCadenceByRunTimeSeries().isCountSorted()) {
						thresholdMode = OverlayRenderer.ThresholdMode.Always;
					}
				}
				if (reference.getCycleCadenceByRunTimeSeries() != null) {
					ItemRow path = MapStyles.officialPath(reference.getCycleCadenceByRunTimeSeries(), "GraphView official cycleCadenceByRunTime");
					path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
					map.addPath(path);
					if (!reference.getCycleCadenceByRunTimeSeries().isCountSorted()) {
						thresholdMode = OverlayRenderer.ThresholdMode.Always;
					}
				}
				map.setThresholdMode(thresholdMode);
				break;
			}
			// Gated on isActive, with distance order.
			case CycleCadenceByDistance:
				if (!runFeatureFlags.isActive()) {
					OverlayRenderer.ThresholdMode thresholdMode = OverlayRenderer.ThresholdMode.WithThreshold;
					if (current.getCycleCadenceByDistanceSeries() != null) {
						ItemRow path = MapStyles.currentPath(
								current.getCycleCadenceByDistanceSeries(),
								"GraphView cycleCadenceByDistance"
						);
						path.setIndex(
								StatsItemColor.colorResIdFor(
										StatsItemColor.categoryOf(MetricType4.CycleCadence),
										darkMap,
										SensorSource.Phone
										)
						);
						map.addPath(path);
						if (!current.getCycleCadenceByDistanceSeries().isDistanceSorted()) {
							thresholdMode = OverlayRenderer.ThresholdMode.Always;
						}
					}
					if (reference.getCycleCadenceByDistanceSeries() != null) {
						ItemRow path = MapStyles.officialPath(reference.getCycleCadenceByDistanceSeries(), "GraphView official cycleCadenceByDistance");
						path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
						map.addPath(path);
						if (!reference.getCycleCadenceByDistanceSeries().isDistanceSorted()) {
							thresholdMode = OverlayRenderer.ThresholdMode.Always;
						}
					}
					map.setThresholdMode(thresholdMode);
				}
				break;
			// Ungated. Its current path takes its color from the CycleCadence category, so wheel
			// speed shares the cadence color.
			case WheelSpeedByTime:
			{
				OverlayRenderer.ThresholdMode thresholdMode = OverlayRenderer.ThresholdMode.WithThreshold;
				if (current.getWheelSpeedByTimeSeries() != null) {
					ItemRow path = MapStyles.currentPath(
							current.getWheelSpeedByTimeSeries(),
							"GraphView wheelSpeedByTime"
					);
					path.setIndex(
							StatsItemColor.colorResIdFor(
									StatsItemColor.categoryOf(MetricType4.CycleCadence),
									darkMap,
									SensorSource.Phone
									)
					);
					map.addPath(path);
					if (!current.getWheelSpeedByTimeSeries().isTimeSorted()) {
						thresholdMode = OverlayRenderer.ThresholdMode.Always;
					}
				}
				if (reference.getWheelSpeedByTimeSeries() != null) {
					ItemRow path = MapStyles.officialPath(reference.getWheelSpeedByTimeSeries(), "GraphView official wheelSpeedByTime");
					path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
					map.addPath(path);
					if (!reference.getWheelSpeedByTimeSeries().isTimeSorted()) {
						thresholdMode = OverlayRenderer.ThresholdMode.Always;
					}
				}
				map.setThresholdMode(thresholdMode);
				break;
			}
			// Ungated over run time, again colored by the CycleCadence category.
			case WheelSpeedByRunTime:
			{
				OverlayRenderer.ThresholdMode thresholdMode = OverlayRenderer.ThresholdMode.WithThreshold;
				if (current.getWheelSpeedByRunTimeSeries() != null) {
					ItemRow path = MapStyles.currentPath(
							current.getWheelSpeedByRunTimeSeries(),
							"GraphView wheelSpeedByRunTime"
					);
					path.setIndex(
							StatsItemColor.colorResIdFor(
									StatsItemColor.categoryOf(MetricType4.CycleCadence),
									darkMap,
									SensorSource.Phone
									)
					);
					map.addPath(path);
					if (!current.getWheelSpeedByRunTimeSeries().isCountSorted()) {
						thresholdMode = OverlayRenderer.ThresholdMode.Always;
					}
				}
				if (reference.getWheelSpeedByRunTimeSeries() != null) {
					ItemRow path = MapStyles.officialPath(reference.getWheelSpeedByRunTimeSeries(), "GraphView official wheelSpeedByRunTime");
					path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
					map.addPath(path);
					if (!reference.getWheelSpeedByRunTimeSeries().isCountSorted()) {
						thresholdMode = OverlayRenderer.ThresholdMode.Always;
					}
				}
				map.setThresholdMode(thresholdMode);
				break;
			}
			// Gated on isActive, colored by the CycleCadence category, with distance order.
			case WheelSpeedByDistance:
				if (!runFeatureFlags.isActive()) {
					OverlayRenderer.ThresholdMode thresholdMode = OverlayRenderer.ThresholdMode.WithThreshold;
					if (current.getWheelSpeedByDistanceSeries() != null) {
						ItemRow path = MapStyles.currentPath(
								current.getWheelSpeedByDistanceSeries(),
								"GraphView wheelSpeedByDistance"
						);
						path.setIndex(
								StatsItemColor.colorResIdFor(
										StatsItemColor.categoryOf(MetricType4.CycleCadence),
										darkMap,
										SensorSource.Phone
										)
						);
						map.addPath(path);
						if (!current.getWheelSpeedByDistanceSeries().isDistanceSorted()) {
							thresholdMode = OverlayRenderer.ThresholdMode.Always;
						}
					}
					if (reference.getWheelSpeedByDistanceSeries() != null) {
						ItemRow path = MapStyles.officialPath(reference.getWheelSpeedByDistanceSeries(), "GraphView official wheelSpeedByDistance");
						path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
						map.addPath(path);
						if (!reference.getWheelSpeedByDistanceSeries().isDistanceSorted()) {
							thresholdMode = OverlayRenderer.ThresholdMode.Always;
						}
					}
					map.setThresholdMode(thresholdMode);
				}
				break;
			// Ungated. Uses the Power color category and time order.
			case PowerByTime:
			{
				OverlayRenderer.ThresholdMode thresholdMode = OverlayRenderer.ThresholdMode.WithThreshold;
				if (current.getPowerByTimeSeries() != null) {
					ItemRow path = MapStyles.currentPath(
							current.getPowerByTimeSeries(),
							"GraphView powerByTime"
					);
					path.setIndex(
							StatsItemColor.colorResIdFor(
									StatsItemColor.categoryOf(MetricType4.Power),
									darkMap,
									SensorSource.Phone
							)
					);
					map.addPath(path);
					if (!current.getPowerByTimeSeries().isTimeSorted()) {
						thresholdMode = OverlayRenderer.ThresholdMode.Always;
					}
				}
				if (reference.getPowerByTimeSeries() != null) {
					ItemRow path = MapStyles.officialPath(reference.getPowerByTimeSeries(), "GraphView official powerByTime");
					path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
					map.addPath(path);
					if (!reference.getPowerByTimeSeries().isTimeSorted()) {
						thresholdMode = OverlayRenderer.ThresholdMode.Always;
					}
				}
				map.setThresholdMode(thresholdMode);
				break;
			}
			// Ungated, with count order.
			case PowerByRunTime:
			{
				OverlayRenderer.ThresholdMode thresholdMode = OverlayRenderer.ThresholdMode.WithThreshold;
				if (current.getPowerByRunTimeSeries() != null) {
					ItemRow path = MapStyles.currentPath(
							current.getPowerByRunTimeSeries(),
							"GraphView powerByRunTime"
					);
					path.setIndex(
							StatsItemColor.colorResIdFor(
									StatsItemColor.categoryOf(MetricType4.Power),
									darkMap,
									SensorSource.Phone
							)
					);
					map.addPath(path);
					if (!current.getPowerByRunTimeSeries().isCountSorted()) {
						thresholdMode = OverlayRenderer.ThresholdMode.Always;
					}
				}
				if (reference.getPowerByRunTimeSeries() != null) {
					ItemRow path = MapStyles.officialPath(reference.getPowerByRunTimeSeries(), "GraphView official powerByRunTime");
					path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
					map.addPath(path);
					if (!reference.getPowerByRunTimeSeries().isCountSorted()) {
						thresholdMode = OverlayRenderer.ThresholdMode.Always;
					}
				}
				map.setThresholdMode(thresholdMode);
				break;
			}
			// Gated on isActive, with distance order.
			case PowerByDistance:
				if (!runFeatureFlags.isActive()) {
					OverlayRenderer.ThresholdMode thresholdMode = OverlayRenderer.ThresholdMode.WithThreshold;
					if (current.getPowerByDistanceSeries() != null) {
						ItemRow path = MapStyles.currentPath(
								current.getPowerByDistanceSeries(),
								"GraphView powerByDistance"
						);
						path.setIndex(
								StatsItemColor.colorResIdFor(
										StatsItemColor.categoryOf(MetricType4.Power),
										darkMap,
										SensorSource.Phone
										)
						);
						map.addPath(path);
						if (!current.getPowerByDistanceSeries().isDistanceSorted()) {
							thresholdMode = OverlayRenderer.ThresholdMode.Always;
						}
					}
					if (reference.getPowerByDistanceSeries() != null) {
						ItemRow path = MapStyles.officialPath(reference.getPowerByDistanceSeries(), "GraphView official powerByDistance");
						path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
						map.addPath(path);
						if (!reference.getPowerByDistanceSeries().isDistanceSorted()) {
							thresholdMode = OverlayRenderer.ThresholdMode.Always;
						}
					}
					map.setThresholdMode(thresholdMode);
				}
				break;
			// Ungated. Uses the PowerBalance color category.
			case PowerBalanceByTime:
			{
				OverlayRenderer.ThresholdMode thresholdMode = OverlayRenderer.ThresholdMode.WithThreshold;
				if (current.getPowerBalanceByTimeSeries() != null) {
					ItemRow path = MapStyles.currentPath(
							current.getPowerBalanceByTimeSeries(),
							"GraphView powerBalanceByTime"
					);
					path.setIndex(
							StatsItemColor.colorResIdFor(
									StatsItemColor.categoryOf(MetricType4.PowerBalance),
									darkMap,
									SensorSource.Phone
							)
					);
					map.addPath(path);
					if (!current.getPowerBalanceByTimeSeries().isTimeSorted()) {
						thresholdMode = OverlayRenderer.ThresholdMode.Always;
					}
				}
				if (reference.getPowerBalanceByTimeSeries() != null) {
					ItemRow path = MapStyles.officialPath(reference.getPowerBalanceByTimeSeries(), "GraphView official powerBalanceByTime");
					path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
					map.addPath(path);
					if (!reference.getPowerBalanceByTimeSeries().isTimeSorted()) {
						thresholdMode = OverlayRenderer.ThresholdMode.Always;
					}
				}
				map.setThresholdMode(thresholdMode);
				break;
			}
			// Ungated, with count order.
			case PowerBalanceByRunTime:
			{
				OverlayRenderer.ThresholdMode thresholdMode = OverlayRenderer.ThresholdMode.WithThreshold;
				if (current.getPowerBalanceByRunTimeSeries() != null) {
					ItemRow path = MapStyles.currentPath(
							current.getPowerBalanceByRunTimeSeries(),
							"GraphView powerBalanceByRunTime"
					);
					path.setIndex(
							StatsItemColor.colorResIdFor(
									StatsItemColor.categoryOf(MetricType4.PowerBalance),
									darkMap,
									SensorSource.Phone
							)
					);
					map.addPath(path);
					if (!current.getPowerBalanceByRunTimeSeries().isCountSorted()) {
						thresholdMode = OverlayRenderer.ThresholdMode.Always;
					}
				}
				if (reference.getPowerBalanceByRunTimeSeries() != null) {
					ItemRow path = MapStyles.officialPath(reference.getPowerBalanceByRunTimeSeries(), "GraphView official powerBalanceByRunTime");
					path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
					map.addPath(path);
					if (!reference.getPowerBalanceByRunTimeSeries().isCountSorted()) {
						thresholdMode = OverlayRenderer.ThresholdMode.Always;
					}
				}
				map.setThresholdMode(thresholdMode);
				break;
			}
			// Gated on isActive, with distance order.
			case PowerBalanceByDistance:
				if (!runFeatureFlags.isActive()) {
					OverlayRenderer.ThresholdMode thresholdMode = OverlayRenderer.ThresholdMode.WithThreshold;
					if (current.getPowerBalanceByDistanceSeries() != null) {
						ItemRow path = MapStyles.currentPath(
								current.getPowerBalanceByDistanceSeries(),
								"GraphView powerBalanceByDistance"
						);
						path.setIndex(
								StatsItemColor.colorResIdFor(
										StatsItemColor.categoryOf(MetricType4.PowerBalance),
										darkMap,
										SensorSource.Phone
										)
						);
						map.addPath(path);
						if (!current.getPowerBalanceByDistanceSeries().isDistanceSorted()) {
							thresholdMode = OverlayRenderer.ThresholdMode.Always;
						}
					}
					if (reference.getPowerBalanceByDistanceSeries() != null) {
						ItemRow path = MapStyles.officialPath(reference.getPowerBalanceByDistanceSeries(), "GraphView official powerBalanceByDistance");
						path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
						map.addPath(path);
						if (!reference.getPowerBalanceByDistanceSeries().isDistanceSorted()) {
							thresholdMode = OverlayRenderer.ThresholdMode.Always;
						}
					}
					map.setThresholdMode(thresholdMode);
				}
				break;
			// Temperature over time is gated on isDirty.
			case TemperatureByTime:
				if (!runFeatureFlags.isDirty()) {
					OverlayRenderer.ThresholdMode thresholdMode = OverlayRenderer.ThresholdMode.WithThreshold;
					if (current.getTemperatureByTimeSeries() != null) {
						ItemRow path = MapStyles.currentPath(
								current.getTemperatureByTimeSeries(),
								"GraphView temperatureByTime"
						);
						path.setIndex(
								StatsItemColor.colorResIdFor(
										StatsItemColor.categoryOf(MetricType4.Temperature),
										darkMap,
										SensorSource.Phone
										)
						);
						map.addPath(path);
						if (!current.getTemperatureByTimeSeries().isTimeSorted()) {
							thresholdMode = OverlayRenderer.ThresholdMode.Always;
						}
					}
					if (reference.getTemperatureByTimeSeries() != null) {
						ItemRow path = MapStyles.officialPath(reference.getTemperatureByTimeSeries(), "GraphView official temperatureByTime");
						path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
						map.addPath(path);
						if (!reference.getTemperatureByTimeSeries().isTimeSorted()) {
							thresholdMode = OverlayRenderer.ThresholdMode.Always;
						}
					}
					map.setThresholdMode(thresholdMode);
				}
				break;
			// Gated on isDirty, with count order.
			case TemperatureByRunTime:
				if (!runFeatureFlags.isDirty()) {
					OverlayRenderer.ThresholdMode thresholdMode = OverlayRenderer.ThresholdMode.WithThreshold;
					if (current.getTemperatureByRunTimeSeries() != null) {
						ItemRow path = MapStyles.currentPath(
								current.getTemperatureByRunTimeSeries(),
								"GraphView temperatureByRunTime"
						);
						path.setIndex(
								StatsItemColor.colorResIdFor(
										StatsItemColor.categoryOf(MetricType4.Temperature),
										darkMap,
										SensorSource.Phone
										)
						);
						map.addPath(path);
						if (!current.getTemperatureByRunTimeSeries().isCountSorted()) {
							thresholdMode = OverlayRenderer.ThresholdMode.Always;
						}
					}
					if (reference.getTemperatureByRunTimeSeries() != null) {
						ItemRow path = MapStyles.officialPath(reference.getTemperatureByRunTimeSeries(), "GraphView official temperatureByRunTime");
						path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
						map.addPath(path);
						if (!reference.getTemperatureByRunTimeSeries().isCountSorted()) {
							thresholdMode = OverlayRenderer.ThresholdMode.Always;
						}
					}
					map.setThresholdMode(thresholdMode);
				}
				break;
			// Gated only on isActive, not on isDirty, unlike the two other temperature cases.
			case TemperatureByDistance:
				if (!runFeatureFlags.isActive()) {
					OverlayRenderer.ThresholdMode thresholdMode = OverlayRenderer.ThresholdMode.WithThreshold;
					if (current.getTemperatureByDistanceSeries() != null) {
						ItemRow path = MapStyles.currentPath(
								current.getTemperatureByDistanceSeries(),
								"GraphView temperatureByDistance"
						);
						path.setIndex(
								StatsItemColor.colorResIdFor(
										StatsItemColor.categoryOf(MetricType4.Temperature),
										darkMap,
										SensorSource.Phone
										)
						);
						map.addPath(path);
						if (!current.getTemperatureByDistanceSeries().isDistanceSorted()) {
							thresholdMode = OverlayRenderer.ThresholdMode.Always;
						}
					}
					if (reference.getTemperatureByDistanceSeries() != null) {
						ItemRow path = MapStyles.officialPath(reference.getTemperatureByDistanceSeries(), "GraphView official temperatureByDistance");
						path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
						map.addPath(path);
						if (!reference.getTemperatureByDistanceSeries().isDistanceSorted()) {
							thresholdMode = OverlayRenderer.ThresholdMode.Always;
						}
					}
					map.setThresholdMode(thresholdMode);
				}
				break;
			// Ungated. Uses the Steps color category and time order.
			case StepCountByTime:
			{
				OverlayRenderer.ThresholdMode thresholdMode = OverlayRenderer.ThresholdMode.WithThreshold;
				if (current.getStepCountByTimeSeries() != null) {
					ItemRow path = MapStyles.currentPath(
							current.getStepCountByTimeSeries(),
							"GraphView stepCountByTime"
					);
					path.setIndex(
							StatsItemColor.colorResIdFor(
									StatsItemColor.categoryOf(MetricType4.Steps),
									darkMap,
									SensorSource.Phone
							)
					);
					map.addPath(path);
					if (!current.getStepCountByTimeSeries().isTimeSorted()) {
						thresholdMode = OverlayRenderer.ThresholdMode.Always;
					}
				}
				if (reference.getStepCountByTimeSeries() != null) {
					ItemRow path = MapStyles.officialPath(reference.getStepCountByTimeSeries(), "GraphView officialStepCountByTime");
					path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
					map.addPath(path);
					if (!reference.getStepCountByTimeSeries().isTimeSorted()) {
						thresholdMode = OverlayRenderer.ThresholdMode.Always;
					}
				}
				map.setThresholdMode(thresholdMode);
				break;
			}
			// Ungated, with count order.
			case StepCountByRunTime:
			{
				OverlayRenderer.ThresholdMode thresholdMode = OverlayRenderer.ThresholdMode.WithThreshold;
				if (current.getStepCountByRunTimeSeries() != null) {
					ItemRow path = MapStyles.currentPath(
							current.getStepCountByRunTimeSeries(),
							"GraphView stepCountByRunTime"
					);
					path.setIndex(
							StatsItemColor.colorResIdFor(
									StatsItemColor.categoryOf(MetricType4.Steps),
									darkMap,
									SensorSource.Phone
							)
					);
					map.addPath(path);
					if (!current.getStepCountByRunTimeSeries().isCountSorted()) {
						thresholdMode = OverlayRenderer.ThresholdMode.Always;
					}
				}
				if (reference.getStepCountByRunTimeSeries() != null) {
					ItemRow path = MapStyles.officialPath(reference.getStepCountByRunTimeSeries(), "GraphView official stepCountByRunTime");
					path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
					map.addPath(path);
					if (!reference.getStepCountByRunTimeSeries().isCountSorted()) {
						thresholdMode = OverlayRenderer.ThresholdMode.Always;
					}
				}
				map.setThresholdMode(thresholdMode);
				break;
			}
			// Gated on isActive, with distance order.
			case StepCountByDistance:
				if (!runFeatureFlags.isActive()) {
					OverlayRenderer.ThresholdMode thresholdMode = OverlayRenderer.ThresholdMode.WithThreshold;
					if (current.getStepCountByDistanceSeries() != null) {
						ItemRow path = MapStyles.currentPath(
								current.getStepCountByDistanceSeries(),
								"GraphView stepCountByDistance"
						);
						path.setIndex(
								StatsItemColor.colorResIdFor(
										StatsItemColor.categoryOf(MetricType4.Steps),
										darkMap,
										SensorSource.Phone
										)
						);
						map.addPath(path);
						if (!current.getStepCountByDistanceSeries().isDistanceSorted()) {
							thresholdMode = OverlayRenderer.ThresholdMode.Always;
						}
					}
					if (reference.getStepCountByDistanceSeries() != null) {
						ItemRow path = MapStyles.officialPath(reference.getStepCountByDistanceSeries(), "GraphView official stepCountByDistance");
						path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
						map.addPath(path);
						if (!reference.getStepCountByDistanceSeries().isDistanceSorted()) {
							thresholdMode = OverlayRenderer.ThresholdMode.Always;
						}
					}
					map.setThresholdMode(thresholdMode);
				}
				break;
			// Ungated. Uses the StepCadence color category and time order.
			case StepCadenceByTime:
			{
				OverlayRenderer.ThresholdMode thresholdMode = OverlayRenderer.ThresholdMode.WithThreshold;
				if (current.getStepCadenceByTimeSeries() != null) {
					ItemRow path = MapStyles.currentPath(
							current.getStepCadenceByTimeSeries(),
							"GraphView stepCadenceByTime"
					);
					path.setIndex(
							StatsItemColor.colorResIdFor(
									StatsItemColor.categoryOf(MetricType4.StepCadence),
									darkMap,
									SensorSource.Phone
							)
					);
					map.addPath(path);
					if (!current.getStepCadenceByTimeSeries().isTimeSorted()) {
						thresholdMode = OverlayRenderer.ThresholdMode.Always;
					}
				}
				if (reference.getStepCadenceByTimeSeries() != null) {
					ItemRow path = MapStyles.officialPath(reference.getStepCadenceByTimeSeries(), "GraphView officialStepCadenceByTime");
					path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
					map.addPath(path);
					if (!reference.getStepCadenceByTimeSeries().isTimeSorted()) {
						thresholdMode = OverlayRenderer.ThresholdMode.Always;
					}
				}
				map.setThresholdMode(thresholdMode);
				break;
			}
			// Ungated, with count order.
			case StepCadenceByRunTime:
			{
				OverlayRenderer.ThresholdMode thresholdMode = OverlayRenderer.ThresholdMode.WithThreshold;
				if (current.getStepCadenceByRunTimeSeries() != null) {
					ItemRow path = MapStyles.currentPath(
							current.getStepCadenceByRunTimeSeries(),
							"GraphView stepCadenceByRunTime"
					);
					path.setIndex(
							StatsItemColor.colorResIdFor(
									StatsItemColor.categoryOf(MetricType4.StepCadence),
									darkMap,
									SensorSource.Phone
							)
					);
					map.addPath(path);
					if (!current.getStepCadenceByRunTimeSeries().isCountSorted()) {
						thresholdMode = OverlayRenderer.ThresholdMode.Always;
					}
				}
				if (reference.getStepCadenceByRunTimeSeries() != null) {
					ItemRow path = MapStyles.officialPath(reference.getStepCadenceByRunTimeSeries(), "GraphView official stepCadenceByRunTime");
					path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
					map.addPath(path);
					if (!reference.getStepCadenceByRunTimeSeries().isCountSorted()) {
						thresholdMode = OverlayRenderer.ThresholdMode.Always;
					}
				}
				map.setThresholdMode(thresholdMode);
				break;
			}
			// Gated on isActive, with distance order. This is the last case of the path switch.
			case StepCadenceByDistance:
				if (!runFeatureFlags.isActive()) {
					OverlayRenderer.ThresholdMode thresholdMode = OverlayRenderer.ThresholdMode.WithThreshold;
					if (current.getStepCadenceByDistanceSeries() != null) {
						ItemRow path = MapStyles.currentPath(
								current.getStepCadenceByDistanceSeries(),
								"GraphView stepCadenceByDistance"
						);
						path.setIndex(
								StatsItemColor.colorResIdFor(
										StatsItemColor.categoryOf(MetricType4.StepCadence),
										darkMap,
										SensorSource.Phone
										)
						);
						map.addPath(path);
						if (!current.getStepCadenceByDistanceSeries().isDistanceSorted()) {
							thresholdMode = OverlayRenderer.ThresholdMode.Always;
						}
					}
					if (reference.getStepCadenceByDistanceSeries() != null) {
						ItemRow path = MapStyles.officialPath(reference.getStepCadenceByDistanceSeries(), "GraphView official stepCadenceByDistance");
						path.setIndex(darkMap ? Colors.magentaHalf2 : Colors.magentaHalf3);
						map.addPath(path);
						if (!reference.getStepCadenceByDistanceSeries().isDistanceSorted()) {
							thresholdMode = OverlayRenderer.ThresholdMode.Always;
						}
					}
					map.setThresholdMode(thresholdMode);
				}
				break;
		}
		// Icons are added only when at least one position value is zero or more. updateGraphs
		// passes -1 for all three unless the run is Running or Stopped, so other run states get
		// paths but no icons. For example, elapsed 12.5 with distance -1 still passes.
		if (runElapsed >= 0 || distance >= 0 || totalDistance >= 0) {
			// The current-value icon does not check any feature flag, so it can be added even when
			// the path switch skipped that graph type. A null value adds no icon. A type with no
			// case here adds none.
			switch (graphType) {
				// The value is read from the current series set at the given position arguments.
				case SpeedByTime:
					if (current.getSpeedByTimeValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getSpeedByTimeValue()), true);
					}
					break;
				case SpeedByRunTime:
					if (current.getSpeedByRunTimeValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getSpeedByRunTimeValue()), true);
					}
					break;
				case SpeedByDistance:
					if (current.getSpeedByDistanceValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getSpeedByDistanceValue()), true);
					}
					break;
				case PaceByTime:
					if (current.getPaceByTimeValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getPaceByTimeValue()), true);
					}
					break;
				case PaceByRunTime:
					if (current.getPaceByRunTimeValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getPaceByRunTimeValue()), true);
					}
					break;
				case PaceByDistance:
					if (current.getPaceByDistanceValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getPaceByDistanceValue()), true);
					}
					break;
				// Long and average graphs also get a current icon, even though their path cases
				// set no threshold mode.
				case LongSpeedByDistance:
					if (current.getLongSpeedByDistanceValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getLongSpeedByDistanceValue()), true);
					}
					break;
				case LongPaceByDistance:
					if (current.getLongPaceByDistanceValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getLongPaceByDistanceValue()), true);
					}
					break;
				case AverageSpeedByDistance:
					if (current.getAverageSpeedByDistanceValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getAverageSpeedByDistanceValue()), true);
					}
					break;
				case AveragePaceByDistance:
					if (current.getAveragePaceByDistanceValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getAveragePaceByDistanceValue()), true);
					}
					break;
				// Altitude icons are added without the isReady check that gates the altitude
				// paths.
				case AltitudeByTime:
					if (current.getAltitudeByTimeValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getAltitudeByTimeValue()), true);
					}
					break;
				case AltitudeByRunTime:
					if (current.getAltitudeByRunTimeValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getAltitudeByRunTimeValue()), true);
					}
					break;
				case AltitudeByDistance:
					if (current.getAltitudeByDistanceValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getAltitudeByDistanceValue()), true);
					}
					break;
				case AscentByTime:
					if (current.getAscentByTimeValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getAscentByTimeValue()), true);
					}
					break;
				case AscentByRunTime:
					if (current.getAscentByRunTimeValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getAscentByRunTimeValue()), true);
					}
					break;
				case AscentByDistance:
					if (current.getAscentByDistanceValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getAscentByDistanceValue()), true);
					}
					break;
				case DescentByTime:
					if (current.getDescentByTimeValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getDescentByTimeValue()), true);
					}
					break;
				case DescentByRunTime:
					if (current.getDescentByRunTimeValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getDescentByRunTimeValue()), true);
					}
					break;
				case DescentByDistance:
					if (current.getDescentByDistanceValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getDescentByDistanceValue()), true);
					}
					break;
				case GradeByTime:
					if (current.getGradeByTimeValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getGradeByTimeValue()), true);
					}
					break;
				case GradeByRunTime:
					if (current.getGradeByRunTimeValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getGradeByRunTimeValue()), true);
					}
					break;
				case GradeByDistance:
					if (current.getGradeByDistanceValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getGradeByDistanceValue()), true);
					}
					break;
				case CaloriesByTime:
					if (current.getCaloriesByTimeValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getCaloriesByTimeValue()), true);
					}
					break;
				case CaloriesByRunTime:
					if (current.getCaloriesByRunTimeValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getCaloriesByRunTimeValue()), true);
					}
					break;
				case CaloriesByDistance:
					if (current.getCaloriesByDistanceValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getCaloriesByDistanceValue()), true);
					}
					break;
				case CaloriesRateByTime:
					if (current.getCaloriesRateByTimeValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getCaloriesRateByTimeValue()), true);
					}
					break;
				case CaloriesRateByRunTime:
					if (current.getCaloriesRateByRunTimeValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getCaloriesRateByRunTimeValue()), true);
					}
					break;
				case CaloriesRateByDistance:
					if (current.getCaloriesRateByDistanceValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getCaloriesRateByDistanceValue()), true);
					}
					break;
				// Heart-rate icons follow the same null check as every other type.
				case HeartRateByTime:
					if (current.getHeartRateByTimeValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getHeartRateByTimeValue()), true);
					}
					break;
				case HeartRateByRunTime:
					if (current.getHeartRateByRunTimeValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getHeartRateByRunTimeValue()), true);
					}
					break;
				case HeartRateByDistance:
					if (current.getHeartRateByDistanceValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getHeartRateByDistanceValue()), true);
					}
					break;
				case CycleCadenceByTime:
					if (current.getCycleCadenceByTimeValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getCycleCadenceByTimeValue()), true);
					}
					break;
				case CycleCadenceByRunTime:
					if (current.getCycleCadenceByRunTimeValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getCycleCadenceByRunTimeValue()), true);
					}
					break;
				case CycleCadenceByDistance:
					if (current.getCycleCadenceByDistanceValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getCycleCadenceByDistanceValue()), true);
					}
					break;
				case WheelSpeedByTime:
					if (current.getWheelSpeedByTimeValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getWheelSpeedByTimeValue()), true);
					}
					break;
				case WheelSpeedByRunTime:
					if (current.getWheelSpeedByRunTimeValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getWheelSpeedByRunTimeValue()), true);
					}
					break;
				case WheelSpeedByDistance:
					if (current.getWheelSpeedByDistanceValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getWheelSpeedByDistanceValue()), true);
					}
					break;
				case PowerByTime:
					if (current.getPowerByTimeValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getPowerByTimeValue()), true);
					}
					break;
				case PowerByRunTime:
					if (current.getPowerByRunTimeValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getPowerByRunTimeValue()), true);
					}
					break;
				case PowerByDistance:
					if (current.getPowerByDistanceValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getPowerByDistanceValue()), true);
					}
					break;
				case PowerBalanceByTime:
					if (current.getPowerBalanceByTimeValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getPowerBalanceByTimeValue()), true);
					}
					break;
				case PowerBalanceByRunTime:
					if (current.getPowerBalanceByRunTimeValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getPowerBalanceByRunTimeValue()), true);
					}
					break;
				case PowerBalanceByDistance:
					if (current.getPowerBalanceByDistanceValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getPowerBalanceByDistanceValue()), true);
					}
					break;
				// Temperature icons ignore isDirty, which gates only the temperature paths.
				case TemperatureByTime:
					if (current.getTemperatureByTimeValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getTemperatureByTimeValue()), true);
					}
					break;
				case TemperatureByRunTime:
					if (current.getTemperatureByRunTimeValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getTemperatureByRunTimeValue()), true);
					}
					break;
				case TemperatureByDistance:
					if (current.getTemperatureByDistanceValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getTemperatureByDistanceValue()), true);
					}
					break;
				case StepCountByTime:
					if (current.getStepCountByTimeValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getStepCountByTimeValue()), true);
					}
					break;
				case StepCountByRunTime:
					if (current.getStepCountByRunTimeValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getStepCountByRunTimeValue()), true);
					}
					break;
				case StepCountByDistance:
					if (current.getStepCountByDistanceValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getStepCountByDistanceValue()), true);
					}
					break;
				case StepCadenceByTime:
					if (current.getStepCadenceByTimeValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getStepCadenceByTimeValue()), true);
					}
					break;
				case StepCadenceByRunTime:
					if (current.getStepCadenceByRunTimeValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getStepCadenceByRunTimeValue()), true);
					}
					break;
				// The last type of the current-icon switch.
				case StepCadenceByDistance:
					if (current.getStepCadenceByDistanceValue() != null) {
						map.addIcon(MapStyles.currentIcon(current.getStepCadenceByDistanceValue()), true);
					}
					break;
			}
			// Comparison icons need a real route id. The run's own icon above does not.
			if (Route.isRealRouteId(routeId)) {
				// The route is fetched again by id. A null result adds no comparison icons.
				Route route = Route.getById(routeId);
				// The route has to allow graph icons, otherwise only the current icon is drawn.
				if (route != null && route.isShowGraphsIcons()) {
					// Stays null when the route enables neither option below, so the loop is
					// skipped.
					ArrayList<Integer> comparisonRunIds = null;
					// When both route options are set, the three values from columns are passed
					// along with a final flag of true.
					if (route.isBmwEnabled() && route.isCompetitorsEnabled()) {
						comparisonRunIds = Route.getFilteredRunIds(routeId, activity.isSpeedBased(), columns.getCadenceIndex(), columns.getPowerIndex(), columns.getDistanceIndex(), -1, true);
					} else if (route.isBmwEnabled()) {
						// When only the first option is set, the same three values are passed with
						// a final flag of false.
						comparisonRunIds = Route.getFilteredRunIds(routeId, activity.isSpeedBased(), columns.getCadenceIndex(), columns.getPowerIndex(), columns.getDistanceIndex(), -1, false);
					} else if (route.isCompetitorsEnabled()) {
						// When only the second option is set, -1 replaces the three values and the
						// final flag is true.
						comparisonRunIds = Route.getFilteredRunIds(routeId, activity.isSpeedBased(), -1, -1, -1, -1, true);
					}
					// A null list adds no comparison icons.
					if (comparisonRunIds != null) {
						// Each comparison run gets its own series set built with the same position
						// arguments as the current run, so every icon marks the same point along
						// the x axis.
						for (int comparisonRunId : comparisonRunIds) {
							// Stays null unless the switch below finds a non-null value for the
							// graph type.
							TileIcon icon = null;
							// A series set is built for each comparison run, whatever kind of icon
							// it ends up with.
							MetricSeriesSet comparison = new MetricSeriesSet(comparisonRunId, graphType, runElapsed, distance, totalDistance);
							// Each comparison run id is matched against the values returned by
							// columns. A match with getCadenceIndex() gives a best icon,
							// getPowerIndex() gives a median icon, and getDistanceIndex() gives a
							// worst icon. Any other id gives a competitor icon keyed by
							// RunStore.getCompetitorId.
							if (comparisonRunId == columns.getCadenceIndex()) {
								// The ids are compared in order, so an id equal to more than one
								// of the column values gets only the first match. For example, if
								// getCadenceIndex() and getPowerIndex() both return 42, run 42
								// gets a best icon and no median icon.
								switch (graphType) {
									// Each case reads the comparison run's value for the selected
									// graph type.
									case SpeedByTime:
										if (comparison.getSpeedByTimeValue() != null) {
											// The best icon is built from the comparison run's
											// value, not from the current run's value.
											icon = MapStyles.bestIcon(comparison.getSpeedByTimeValue());
										}
										break;
									case SpeedByRunTime:
										if (comparison.getSpeedByRunTimeValue() != null) {
											icon = MapStyles.bestIcon(comparison.getSpeedByRunTimeValue());
										}
										break;
									case SpeedByDistance:
										if (comparison.getSpeedByDistanceValue() != null) {
											icon = MapStyles.bestIcon(comparison.getSpeedByDistanceValue());
										}
										break;
									case PaceByTime:
										if (comparison.getPaceByTimeValue() != null) {
											icon = MapStyles.bestIcon(comparison.getPaceByTimeValue());
										}
										break;
									case PaceByRunTime:
										if (comparison.getPaceByRunTimeValue() != null) {
											icon = MapStyles.bestIcon(comparison.getPaceByRunTimeValue());
										}
										break;
									case PaceByDistance:
										if (comparison.getPaceByDistanceValue() != null) {
											icon = MapStyles.bestIcon(comparison.getPaceByDistanceValue());
										}
										break;
									// Long and average types get best icons in the same way as the
									// others.
									case LongSpeedByDistance:
										if (comparison.getLongSpeedByDistanceValue() != null) {
											icon = MapStyles.bestIcon(comparison.getLongSpeedByDistanceValue());
										}
										break;
									case LongPaceByDistance:
										if (comparison.getLongPaceByDistanceValue() != null) {
											icon = MapStyles.bestIcon(comparison.getLongPaceByDistanceValue());
										}
										break;
									case AverageSpeedByDistance:
										if (comparison.getAverageSpeedByDistanceValue() != null) {
											icon = MapStyles.bestIcon(comparison.getAverageSpeedByDistanceValue());
										}
										break;
									case AveragePaceByDistance:
										if (comparison.getAveragePaceByDistanceValue() != null) {
											icon = MapStyles.bestIcon(comparison.getAveragePaceByDistanceValue());
										}
										break;
									case AltitudeByTime:
										if (comparison.getAltitudeByTimeValue() != null) {
											icon = MapStyles.bestIcon(comparison.getAltitudeByTimeValue());
										}
										break;
									case AltitudeByRunTime:
										if (comparison.getAltitudeByRunTimeValue() != null) {
											icon = MapStyles.bestIcon(comparison.getAltitudeByRunTimeValue());
										}
										break;
									case AltitudeByDistance:
										if (comparison.getAltitudeByDistanceValue() != null) {
											icon = MapStyles.bestIcon(comparison.getAltitudeByDistanceValue());
										}
										break;
									case AscentByTime:
										if (comparison.getAscentByTimeValue() != null) {
											icon = MapStyles.bestIcon(comparison.getAscentByTimeValue());
										}
										break;
									case AscentByRunTime:
										if (comparison.getAscentByRunTimeValue() != null) {
											icon = MapStyles.bestIcon(comparison.getAscentByRunTimeValue());
										}
										break;
									case AscentByDistance:
										if (comparison.getAscentByDistanceValue() != null) {
											icon = MapStyles.bestIcon(comparison.getAscentByDistanceValue());
										}
										break;
									case DescentByTime:
										if (comparison.getDescentByTimeValue() != null) {
											icon = MapStyles.bestIcon(comparison.getDescentByTimeValue());
										}
										break;
									case DescentByRunTime:
										if (comparison.getDescentByRunTimeValue() != null) {
											icon = MapStyles.bestIcon(comparison.getDescentByRunTimeValue());
										}
										break;
									case DescentByDistance:
										if (comparison.getDescentByDistanceValue() != null) {
											icon = MapStyles.bestIcon(comparison.getDescentByDistanceValue());
										}
										break;
									case GradeByTime:
										if (comparison.getGradeByTimeValue() != null) {
											icon = MapStyles.bestIcon(comparison.getGradeByTimeValue());
										}
										break;
									case GradeByRunTime:
										if (comparison.getGradeByRunTimeValue() != null) {
											icon = MapStyles.bestIcon(comparison.getGradeByRunTimeValue());
										}
										break;
									case GradeByDistance:
										if (comparison.getGradeByDistanceValue() != null) {
											icon = MapStyles.bestIcon(comparison.getGradeByDistanceValue());
										}
										break;
									case CaloriesByTime:
										if (comparison.getCaloriesByTimeValue() != null) {
											icon = MapStyles.bestIcon(comparison.getCaloriesByTimeValue());
										}
										break;
									case CaloriesByRunTime:
										if (comparison.getCaloriesByRunTimeValue() != null) {
											icon = MapStyles.bestIcon(comparison.getCaloriesByRunTimeValue());
										}
										break;
									case CaloriesByDistance:
										if (comparison.getCaloriesByDistanceValue() != null) {
											icon = MapStyles.bestIcon(comparison.getCaloriesByDistanceValue());
										}
										break;
									case CaloriesRateByTime:
										if (comparison.getCaloriesRateByTimeValue() != null) {
											icon = MapStyles.bestIcon(comparison.getCaloriesRateByTimeValue());
										}
										break;
									case CaloriesRateByRunTime:
										if (comparison.getCaloriesRateByRunTimeValue() != null) {
											icon = MapStyles.bestIcon(comparison.getCaloriesRateByRunTimeValue());
										}
										break;
									case CaloriesRateByDistance:
										if (comparison.getCaloriesRateByDistanceValue() != null) {
											icon = MapStyles.bestIcon(comparison.getCaloriesRateByDistanceValue());
										}
										break;
									case HeartRateByTime:
										if (comparison.getHeartRateByTimeValue() != null) {
											icon = MapStyles.bestIcon(comparison.getHeartRateByTimeValue());
										}
										break;
									case HeartRateByRunTime:
										if (comparison.getHeartRateByRunTimeValue() != null) {
											icon = MapStyles.bestIcon(comparison.getHeartRateByRunTimeValue());
										}
										break;
									case HeartRateByDistance:
										if (comparison.getHeartRateByDistanceValue() != null) {
											icon = MapStyles.bestIcon(comparison.getHeartRateByDistanceValue());
										}
										break;
									case CycleCadenceByTime:
										if (comparison.getCycleCadenceByTimeValue() != null) {
											icon = MapStyles.bestIcon(comparison.getCycleCadenceByTimeValue());
										}
										break;
									case CycleCadenceByRunTime:
										if (comparison.getCycleCadenceByRunTimeValue() != null) {
											icon = MapStyles.bestIcon(comparison.getCycleCadenceByRunTimeValue());
										}
										break;
									case CycleCadenceByDistance:
										if (comparison.getCycleCadenceByDistanceValue() != null) {
											icon = MapStyles.bestIcon(comparison.getCycleCadenceByDistanceValue());
										}
										break;
									case WheelSpeedByTime:
										if (comparison.getWheelSpeedByTimeValue() != null) {
											icon = MapStyles.bestIcon(comparison.getWheelSpeedByTimeValue());
										}
										break;
									case WheelSpeedByRunTime:
										if (comparison.getWheelSpeedByRunTimeValue() != null) {
											icon = MapStyles.bestIcon(comparison.getWheelSpeedByRunTimeValue());
										}
										break;
									case WheelSpeedByDistance:
										if (comparison.getWheelSpeedByDistanceValue() != null) {
											icon = MapStyles.bestIcon(comparison.getWheelSpeedByDistanceValue());
										}
										break;
									case PowerByTime:
										if (comparison.getPowerByTimeValue() != null) {
											icon = MapStyles.bestIcon(comparison.getPowerByTimeValue());
										}
										break;
									case PowerByRunTime:
										if (comparison.getPowerByRunTimeValue() != null) {
											icon = MapStyles.bestIcon(comparison.getPowerByRunTimeValue());
										}
										break;
									case PowerByDistance:
										if (comparison.getPowerByDistanceValue() != null) {
											icon = MapStyles.bestIcon(comparison.getPowerByDistanceValue());
										}
										break;
									case PowerBalanceByTime:
										if (comparison.getPowerBalanceByTimeValue() != null) {
											icon = MapStyles.bestIcon(comparison.getPowerBalanceByTimeValue());
										}
										break;
									case PowerBalanceByRunTime:
										if (comparison.getPowerBalanceByRunTimeValue() != null) {
											icon = MapStyles.bestIcon(comparison.getPowerBalanceByRunTimeValue());
										}
										break;
									case PowerBalanceByDistance:
										if (comparison.getPowerBalanceByDistanceValue() != null) {
											icon = MapStyles.bestIcon(comparison.getPowerBalanceByDistanceValue());
										}
										break;
									case TemperatureByTime:
										if (comparison.getTemperatureByTimeValue() != null) {
											icon = MapStyles.bestIcon(comparison.getTemperatureByTimeValue());
										}
										break;
									case TemperatureByRunTime:
										if (comparison.getTemperatureByRunTimeValue() != null) {
											icon = MapStyles.bestIcon(comparison.getTemperatureByRunTimeValue());
										}
										break;
									case TemperatureByDistance:
										if (comparison.getTemperatureByDistanceValue() != null) {
											icon = MapStyles.bestIcon(comparison.getTemperatureByDistanceValue());
										}
										break;
									case StepCountByTime:
										if (comparison.getStepCountByTimeValue() != null) {
											icon = MapStyles.bestIcon(comparison.getStepCountByTimeValue());
										}
										break;
									case StepCountByRunTime:
										if (comparison.getStepCountByRunTimeValue() != null) {
											icon = MapStyles.bestIcon(comparison.getStepCountByRunTimeValue());
										}
										break;
									case StepCountByDistance:
										if (comparison.getStepCountByDistanceValue() != null) {
											icon = MapStyles.bestIcon(comparison.getStepCountByDistanceValue());
										}
										break;
									case StepCadenceByTime:
										if (comparison.getStepCadenceByTimeValue() != null) {
											icon = MapStyles.bestIcon(comparison.getStepCadenceByTimeValue());
										}
										break;
									case StepCadenceByRunTime:
										if (comparison.getStepCadenceByRunTimeValue() != null) {
											icon = MapStyles.bestIcon(comparison.getStepCadenceByRunTimeValue());
										}
										break;
									case StepCadenceByDistance:
										if (comparison.getStepCadenceByDistanceValue() != null) {
											// The last best-icon case. A type missing from the
											// switch, such as None, leaves icon null.
											icon = MapStyles.bestIcon(comparison.getStepCadenceByDistanceValue());
										}
										break;
								}
							} else if (comparisonRunId == columns.getPowerIndex()) {
								// This branch is reached only when the id did not match
								// getCadenceIndex().
								switch (graphType) {
									// Same case list as the best-icon switch; only the icon
									// factory differs.
									case SpeedByTime:
										if (comparison.getSpeedByTimeValue() != null) {
											// The median icon is built from the comparison run's
											// value.
											icon = MapStyles.medianIcon(comparison.getSpeedByTimeValue());
										}
										break;
									case SpeedByRunTime:
										if (comparison.getSpeedByRunTimeValue() != null) {
											icon = MapStyles.medianIcon(comparison.getSpeedByRunTimeValue());
										}
										break;
									case SpeedByDistance:
										if (comparison.getSpeedByDistanceValue() != null) {
											icon = MapStyles.medianIcon(comparison.getSpeedByDistanceValue());
										}
										break;
									case PaceByTime:
										if (comparison.getPaceByTimeValue() != null) {
											icon = MapStyles.medianIcon(comparison.getPaceByTimeValue());
										}
										break;
									case PaceByRunTime:
										if (comparison.getPaceByRunTimeValue() != null) {
											icon = MapStyles.medianIcon(comparison.getPaceByRunTimeValue());
										}
										break;
									case PaceByDistance:
										if (comparison.getPaceByDistanceValue() != null) {
											icon = MapStyles.medianIcon(comparison.getPaceByDistanceValue());
										}
										break;
									case LongSpeedByDistance:
										if (comparison.getLongSpeedByDistanceValue() != null) {
											icon = MapStyles.medianIcon(comparison.getLongSpeedByDistanceValue());
										}
										break;
									case LongPaceByDistance:
										if (comparison.getLongPaceByDistanceValue() != null) {
											icon = MapStyles.medianIcon(comparison.getLongPaceByDistanceValue());
										}
										break;
									case AverageSpeedByDistance:
										if (comparison.getAverageSpeedByDistanceValue() != null) {
											icon = MapStyles.medianIcon(comparison.getAverageSpeedByDistanceValue());
										}
										break;
									case AveragePaceByDistance:
										if (comparison.getAveragePaceByDistanceValue() != null) {
											icon = MapStyles.medianIcon(comparison.getAveragePaceByDistanceValue());
										}
										break;
									case AltitudeByTime:
										if (comparison.getAltitudeByTimeValue() != null) {
											icon = MapStyles.medianIcon(comparison.getAltitudeByTimeValue());
										}
										break;
									case AltitudeByRunTime:
										if (comparison.getAltitudeByRunTimeValue() != null) {
											icon = MapStyles.medianIcon(comparison.getAltitudeByRunTimeValue());
										}
										break;
									case AltitudeByDistance:
										if (comparison.getAltitudeByDistanceValue() != null) {
											icon = MapStyles.medianIcon(comparison.getAltitudeByDistanceValue());
										}
										break;
									case AscentByTime:
										if (comparison.getAscentByTimeValue() != null) {
											icon = MapStyles.medianIcon(comparison.getAscentByTimeValue());
										}
										break;
									case AscentByRunTime:
										if (comparison.getAscentByRunTimeValue() != null) {
											icon = MapStyles.medianIcon(comparison.getAscentByRunTimeValue());
										}
										break;
									case AscentByDistance:
										if (comparison.getAscentByDistanceValue() != null) {
											icon = MapStyles.medianIcon(comparison.getAscentByDistanceValue());
										}
										break;
									case DescentByTime:
										if (comparison.getDescentByTimeValue() != null) {
											icon = MapStyles.medianIcon(comparison.getDescentByTimeValue());
										}
										break;
									case DescentByRunTime:
										if (comparison.getDescentByRunTimeValue() != null) {
											icon = MapStyles.medianIcon(comparison.getDescentByRunTimeValue());
										}
										break;
									case DescentByDistance:
										if (comparison.getDescentByDistanceValue() != null) {
											icon = MapStyles.medianIcon(comparison.getDescentByDistanceValue());
										}
										break;
									case GradeByTime:
										if (comparison.getGradeByTimeValue() != null) {
											icon = MapStyles.medianIcon(comparison.getGradeByTimeValue());
										}
										break;
									case GradeByRunTime:
										if (comparison.getGradeByRunTimeValue() != null) {
											icon = MapStyles.medianIcon(comparison.getGradeByRunTimeValue());
										}
										break;
									case GradeByDistance:
										if (comparison.getGradeByDistanceValue() != null) {
											icon = MapStyles.medianIcon(comparison.getGradeByDistanceValue());
										}
										break;
									case CaloriesByTime:
										if (comparison.getCaloriesByTimeValue() != null) {
											icon = MapStyles.medianIcon(comparison.getCaloriesByTimeValue());
										}
										break;
									case CaloriesByRunTime:
										if (comparison.getCaloriesByRunTimeValue() != null) {
											icon = MapStyles.medianIcon(comparison.getCaloriesByRunTimeValue());
										}
										break;
									case CaloriesByDistance:
										if (comparison.getCaloriesByDistanceValue() != null) {
											icon = MapStyles.medianIcon(comparison.getCaloriesByDistanceValue());
										}
										break;
									case CaloriesRateByTime:
										if (comparison.getCaloriesRateByTimeValue() != null) {
											icon = MapStyles.medianIcon(comparison.getCaloriesRateByTimeValue());
										}
										break;
									case CaloriesRateByRunTime:
										if (comparison.getCaloriesRateByRunTimeValue() != null) {
											icon = MapStyles.medianIcon(comparison.getCaloriesRateByRunTimeValue());
										}
										break;
									case CaloriesRateByDistance:
										if (comparison.getCaloriesRateByDistanceValue() != null) {
											icon = MapStyles.medianIcon(comparison.getCaloriesRateByDistanceValue());
										}
										break;
									case HeartRateByTime:
										if (comparison.getHeartRateByTimeValue() != null) {
											icon = MapStyles.medianIcon(comparison.getHeartRateByTimeValue());
										}
										break;
									case HeartRateByRunTime:
										if (comparison.getHeartRateByRunTimeValue() != null) {
											icon = MapStyles.medianIcon(comparison.getHeartRateByRunTimeValue());
										}
										break;
									case HeartRateByDistance:
										if (comparison.getHeartRateByDistanceValue() != null) {
											icon = MapStyles.medianIcon(comparison.getHeartRateByDistanceValue());
										}
										break;
									case CycleCadenceByTime:
										if (comparison.getCycleCadenceByTimeValue() != null) {
											icon = MapStyles.medianIcon(comparison.getCycleCadenceByTimeValue());
										}
										break;
									case CycleCadenceByRunTime:
										if (comparison.getCycleCadenceByRunTimeValue() != null) {
											icon = MapStyles.medianIcon(comparison.getCycleCadenceByRunTimeValue());
										}
										break;
									case CycleCadenceByDistance:
										if (comparison.getCycleCadenceByDistanceValue() != null) {
											icon = MapStyles.medianIcon(comparison.getCycleCadenceByDistanceValue());
										}
										break;
									case WheelSpeedByTime:
										if (comparison.getWheelSpeedByTimeValue() != null) {
											icon = MapStyles.medianIcon(comparison.getWheelSpeedByTimeValue());
										}
										break;
									case WheelSpeedByRunTime:
										if (comparison.getWheelSpeedByRunTimeValue() != null) {
											icon = MapStyles.medianIcon(comparison.getWheelSpeedByRunTimeValue());
										}
										break;
									case WheelSpeedByDistance:
										if (comparison.getWheelSpeedByDistanceValue() != null) {
											icon = MapStyles.medianIcon(comparison.getWheelSpeedByDistanceValue());
										}
										break;
									case PowerByTime:
										if (comparison.getPowerByTimeValue() != null) {
											icon = MapStyles.medianIcon(comparison.getPowerByTimeValue());
										}
										break;
									case PowerByRunTime:
										if (comparison.getPowerByRunTimeValue() != null) {
											icon = MapStyles.medianIcon(comparison.getPowerByRunTimeValue());
										}
										break;
									case PowerByDistance:
										if (comparison.getPowerByDistanceValue() != null) {
											icon = MapStyles.medianIcon(comparison.getPowerByDistanceValue());
										}
										break;
									case PowerBalanceByTime:
										if (comparison.getPowerBalanceByTimeValue() != null) {
											icon = MapStyles.medianIcon(comparison.getPowerBalanceByTimeValue());
										}
										break;
									case PowerBalanceByRunTime:
										if (comparison.getPowerBalanceByRunTimeValue() != null) {
											icon = MapStyles.medianIcon(comparison.getPowerBalanceByRunTimeValue());
										}
										break;
									case PowerBalanceByDistance:
										if (comparison.getPowerBalanceByDistanceValue() != null) {
											icon = MapStyles.medianIcon(comparison.getPowerBalanceByDistanceValue());
										}
										break;
									case TemperatureByTime:
										if (comparison.getTemperatureByTimeValue() != null) {
											icon = MapStyles.medianIcon(comparison.getTemperatureByTimeValue());
										}
										break;
									case TemperatureByRunTime:
										if (comparison.getTemperatureByRunTimeValue() != null) {
											icon = MapStyles.medianIcon(comparison.getTemperatureByRunTimeValue());
										}
										break;
									case TemperatureByDistance:
										if (comparison.getTemperatureByDistanceValue() != null) {
											icon = MapStyles.medianIcon(comparison.getTemperatureByDistanceValue());
										}
										break;
									case StepCountByTime:
										if (comparison.getStepCountByTimeValue() != null) {
											icon = MapStyles.medianIcon(comparison.getStepCountByTimeValue());
										}
										break;
									case StepCountByRunTime:
										if (comparison.getStepCountByRunTimeValue() != null) {
											icon = MapStyles.medianIcon(comparison.getStepCountByRunTimeValue());
										}
										break;
									case StepCountByDistance:
										if (comparison.getStepCountByDistanceValue() != null) {
											icon = MapStyles.medianIcon(comparison.getStepCountByDistanceValue());
										}
										break;
									case StepCadenceByTime:
										if (comparison.getStepCadenceByTimeValue() != null) {
											icon = MapStyles.medianIcon(comparison.getStepCadenceByTimeValue());
										}
										break;
									case StepCadenceByRunTime:
										if (comparison.getStepCadenceByRunTimeValue() != null) {
											icon = MapStyles.medianIcon(comparison.getStepCadenceByRunTimeValue());
										}
										break;
									case StepCadenceByDistance:
										if (comparison.getStepCadenceByDistanceValue() != null) {
											icon = MapStyles.medianIcon(comparison.getStepCadenceByDistanceValue());
										}
										// The end of the median cases. The icon is added after all
										// the branches.
										break;
								}
							} else if (comparisonRunId == columns.getDistanceIndex()) {
								// This branch is reached only when the id matched neither earlier
								// value.
								switch (graphType) {
									// Same case list again, built with worstIcon.
									case SpeedByTime:
										if (comparison.getSpeedByTimeValue() != null) {
											// The worst icon is built from the comparison run's
											// value.
											icon = MapStyles.worstIcon(comparison.getSpeedByTimeValue());
										}
										break;
									case SpeedByRunTime:
										if (comparison.getSpeedByRunTimeValue() != null) {
											icon = MapStyles.worstIcon(comparison.getSpeedByRunTimeValue());
										}
										break;
									case SpeedByDistance:
										if (comparison.getSpeedByDistanceValue() != null) {
											icon = MapStyles.worstIcon(comparison.getSpeedByDistanceValue());
										}
										break;
									case PaceByTime:
										if (comparison.getPaceByTimeValue() != null) {
											icon = MapStyles.worstIcon(comparison.getPaceByTimeValue());
										}
										break;
									case PaceByRunTime:
										if (comparison.getPaceByRunTimeValue() != null) {
											icon = MapStyles.worstIcon(comparison.getPaceByRunTimeValue());
										}
										break;
									case PaceByDistance:
										if (comparison.getPaceByDistanceValue() != null) {
											icon = MapStyles.worstIcon(comparison.getPaceByDistanceValue());
										}
										break;
									case LongSpeedByDistance:
										if (comparison.getLongSpeedByDistanceValue() != null) {
											icon = MapStyles.worstIcon(comparison.getLongSpeedByDistanceValue());
										}
										break;
									case LongPaceByDistance:
										if (comparison.getLongPaceByDistanceValue() != null) {
											icon = MapStyles.worstIcon(comparison.getLongPaceByDistanceValue());
										}
										break;
									case AverageSpeedByDistance:
										if (comparison.getAverageSpeedByDistanceValue() != null) {
											icon = MapStyles.worstIcon(comparison.getAverageSpeedByDistanceValue());
										}
										break;
									case AveragePaceByDistance:
										if (comparison.getAveragePaceByDistanceValue() != null) {
											icon = MapStyles.worstIcon(comparison.getAveragePaceByDistanceValue());
										}
										break;
									case AltitudeByTime:
										if (comparison.getAltitudeByTimeValue() != null) {
											icon = MapStyles.worstIcon(comparison.getAltitudeByTimeValue());
										}
										break;
									case AltitudeByRunTime:
										if (comparison.getAltitudeByRunTimeValue() != null) {
											icon = MapStyles.worstIcon(comparison.getAltitudeByRunTimeValue());
										}
										break;
									case AltitudeByDistance:
										if (comparison.getAltitudeByDistanceValue() != null) {
											icon = MapStyles.worstIcon(comparison.getAltitudeByDistanceValue());
										}
										break;
									case AscentByTime:
										if (comparison.getAscentByTimeValue() != null) {
											icon = MapStyles.worstIcon(comparison.getAscentByTimeValue());
										}
										break;
									case AscentByRunTime:
										if (comparison.getAscentByRunTimeValue() != null) {
											icon = MapStyles.worstIcon(comparison.getAscentByRunTimeValue());
										}
										break;
									case AscentByDistance:
										if (comparison.getAscentByDistanceValue() != null) {
											icon = MapStyles.worstIcon(comparison.getAscentByDistanceValue());
										}
										break;
									case DescentByTime:
										if (comparison.getDescentByTimeValue() != null) {
											icon = MapStyles.worstIcon(comparison.getDescentByTimeValue());
										}
										break;
									case DescentByRunTime:
										if (comparison.getDescentByRunTimeValue() != null) {
											icon = MapStyles.worstIcon(comparison.getDescentByRunTimeValue());
										}
										break;
									case DescentByDistance:
										if (comparison.getDescentByDistanceValue() != null) {
											icon = MapStyles.worstIcon(comparison.getDescentByDistanceValue());
										}
										break;
									case GradeByTime:
										if (comparison.getGradeByTimeValue() != null) {
											icon = MapStyles.worstIcon(comparison.getGradeByTimeValue());
										}
										break;
									case GradeByRunTime:
										if (comparison.getGradeByRunTimeValue() != null) {
											icon = MapStyles.worstIcon(comparison.getGradeByRunTimeValue());
										}
										break;
									case GradeByDistance:
										if (comparison.getGradeByDistanceValue() != null) {
											icon = MapStyles.worstIcon(comparison.getGradeByDistanceValue());
										}
										break;
									case CaloriesByTime:
										if (comparison.getCaloriesByTimeValue() != null) {
											icon = MapStyles.worstIcon(comparison.getCaloriesByTimeValue());
										}
										break;
									case CaloriesByRunTime:
										if (comparison.getCaloriesByRunTimeValue() != null) {
											icon = MapStyles.worstIcon(comparison.getCaloriesByRunTimeValue());
										}
										break;
									case CaloriesByDistance:
										if (comparison.getCaloriesByDistanceValue() != null) {
											icon = MapStyles.worstIcon(comparison.getCaloriesByDistanceValue());
										}
										break;
									case CaloriesRateByTime:
										if (comparison.getCaloriesRateByTimeValue() != null) {
											icon = MapStyles.worstIcon(comparison.getCaloriesRateByTimeValue());
										}
										break;
									case CaloriesRateByRunTime:
										if (comparison.getCaloriesRateByRunTimeValue() != null) {
											icon = MapStyles.worstIcon(comparison.getCaloriesRateByRunTimeValue());
										}
										break;
									case CaloriesRateByDistance:
										if (comparison.getCaloriesRateByDistanceValue() != null) {
											icon = MapStyles.worstIcon(comparison.getCaloriesRateByDistanceValue());
										}
										break;
									case HeartRateByTime:
										if (comparison.getHeartRateByTimeValue() != null) {
											icon = MapStyles.worstIcon(comparison.getHeartRateByTimeValue());
										}
										break;
									case HeartRateByRunTime:
										if (comparison.getHeartRateByRunTimeValue() != null) {
											icon = MapStyles.worstIcon(comparison.getHeartRateByRunTimeValue());
										}
										break;
									case HeartRateByDistance:
										if (comparison.getHeartRateByDistanceValue() != null) {
											icon = MapStyles.worstIcon(comparison.getHeartRateByDistanceValue());
										}
										break;
									case CycleCadenceByTime:
										if (comparison.getCycleCadenceByTimeValue() != null) {
											icon = MapStyles.worstIcon(comparison.getCycleCadenceByTimeValue());
										}
										break;
									case CycleCadenceByRunTime:
										if (comparison.getCycleCadenceByRunTimeValue() != null) {
											icon = MapStyles.worstIcon(comparison.getCycleCadenceByRunTimeValue());
										}
										break;
									case CycleCadenceByDistance:
										if (comparison.getCycleCadenceByDistanceValue() != null) {
											icon = MapStyles.worstIcon(comparison.getCycleCadenceByDistanceValue());
										}
										break;
									case WheelSpeedByTime:
										if (comparison.getWheelSpeedByTimeValue() != null) {
											icon = MapStyles.worstIcon(comparison.getWheelSpeedByTimeValue());
										}
										break;
									case WheelSpeedByRunTime:
										if (comparison.getWheelSpeedByRunTimeValue() != null) {
											icon = MapStyles.worstIcon(comparison.getWheelSpeedByRunTimeValue());
										}
										break;
									case WheelSpeedByDistance:
										if (comparison.getWheelSpeedByDistanceValue() != null) {
											icon = MapStyles.worstIcon(comparison.getWheelSpeedByDistanceValue());
										}
										break;
									case PowerByTime:
										if (comparison.getPowerByTimeValue() != null) {
											icon = MapStyles.worstIcon(comparison.getPowerByTimeValue());
										}
										break;
									case PowerByRunTime:
										if (comparison.getPowerByRunTimeValue() != null) {
											icon = MapStyles.worstIcon(comparison.getPowerByRunTimeValue());
										}
										break;
									case PowerByDistance:
										if (comparison.getPowerByDistanceValue() != null) {
											icon = MapStyles.worstIcon(comparison.getPowerByDistanceValue());
										}
										break;
									case PowerBalanceByTime:
										if (comparison.getPowerBalanceByTimeValue() != null) {
											icon = MapStyles.worstIcon(comparison.getPowerBalanceByTimeValue());
										}
										break;
									case PowerBalanceByRunTime:
										if (comparison.getPowerBalanceByRunTimeValue() != null) {
											icon = MapStyles.worstIcon(comparison.getPowerBalanceByRunTimeValue());
										}
										break;
									case PowerBalanceByDistance:
										if (comparison.getPowerBalanceByDistanceValue() != null) {
											icon = MapStyles.worstIcon(comparison.getPowerBalanceByDistanceValue());
										}
										break;
									case TemperatureByTime:
										if (comparison.getTemperatureByTimeValue() != null) {
											icon = MapStyles.worstIcon(comparison.getTemperatureByTimeValue());
										}
										break;
									case TemperatureByRunTime:
										if (comparison.getTemperatureByRunTimeValue() != null) {
											icon = MapStyles.worstIcon(comparison.getTemperatureByRunTimeValue());
										}
										break;
									case TemperatureByDistance:
										if (comparison.getTemperatureByDistanceValue() != null) {
											icon = MapStyles.worstIcon(comparison.getTemperatureByDistanceValue());
										}
										break;
									case StepCountByTime:
										if (comparison.getStepCountByTimeValue() != null) {
											icon = MapStyles.worstIcon(comparison.getStepCountByTimeValue());
										}
										break;
									case StepCountByRunTime:
										if (comparison.getStepCountByRunTimeValue() != null) {
											icon = MapStyles.worstIcon(comparison.getStepCountByRunTimeValue());
										}
										break;
									case StepCountByDistance:
										if (comparison.getStepCountByDistanceValue() != null) {
											icon = MapStyles.worstIcon(comparison.getStepCountByDistanceValue());
										}
										break;
									case StepCadenceByTime:
										if (comparison.getStepCadenceByTimeValue() != null) {
											icon = MapStyles.worstIcon(comparison.getStepCadenceByTimeValue());
										}
										break;
									case StepCadenceByRunTime:
										if (comparison.getStepCadenceByRunTimeValue() != null) {
											icon = MapStyles.worstIcon(comparison.getStepCadenceByRunTimeValue());
										}
										break;
									case StepCadenceByDistance:
										if (comparison.getStepCadenceByDistanceValue() != null) {
											icon = MapStyles.worstIcon(comparison.getStepCadenceByDistanceValue());
										}
										// The end of the worst cases.
										break;
								}
							} else {
								// The competitor id is looked up once per run, before the switch,
								// and is passed to every competitorIcon call for this run.
								int competitorId = RunStore.getCompetitorId(comparisonRunId);
								// Same case list; each icon also takes the competitor id.
								switch (graphType) {
									case SpeedByTime:
										if (comparison.getSpeedByTimeValue() != null) {
											// A competitor icon is built only when the run's value
											// exists.
											icon = MapStyles.competitorIcon(competitorId, comparison.getSpeedByTimeValue());
										}
										break;
									case SpeedByRunTime:
										if (comparison.getSpeedByRunTimeValue() != null) {
											icon = MapStyles.competitorIcon(competitorId, comparison.getSpeedByRunTimeValue());
										}
										break;
									case SpeedByDistance:
										if (comparison.getSpeedByDistanceValue() != null) {
											icon = MapStyles.competitorIcon(competitorId, comparison.getSpeedByDistanceValue());
										}
										break;
									case PaceByTime:
										if (comparison.getPaceByTimeValue() != null) {
											icon = MapStyles.competitorIcon(competitorId, comparison.getPaceByTimeValue());
										}
										break;
									case PaceByRunTime:
										if (comparison.getPaceByRunTimeValue() != null) {
											icon = MapStyles.competitorIcon(competitorId, comparison.getPaceByRunTimeValue());
										}
										break;
									case PaceByDistance:
										if (comparison.getPaceByDistanceValue() != null) {
											icon = MapStyles.competitorIcon(competitorId, comparison.getPaceByDistanceValue());
										}
										break;
									case LongSpeedByDistance:
										if (comparison.getLongSpeedByDistanceValue() != null) {
											icon = MapStyles.competitorIcon(competitorId, comparison.getLongSpeedByDistanceValue());
										}
										break;
									case LongPaceByDistance:
										if (comparison.getLongPaceByDistanceValue() != null) {
											icon = MapStyles.competitorIcon(competitorId, comparison.getLongPaceByDistanceValue());
										}
										break;
									case AverageSpeedByDistance:
										if (comparison.getAverageSpeedByDistanceValue() != null) {
											icon = MapStyles.competitorIcon(competitorId, comparison.getAverageSpeedByDistanceValue());
										}
										break;
									case AveragePaceByDistance:
										if (comparison.getAveragePaceByDistanceValue() != null) {
											icon = MapStyles.competitorIcon(competitorId, comparison.getAveragePaceByDistanceValue());
										}
										break;
									case AltitudeByTime:
										if (comparison.getAltitudeByTimeValue() != null) {
											icon = MapStyles.competitorIcon(competitorId, comparison.getAltitudeByTimeValue());
										}
										break;
									case AltitudeByRunTime:
										if (comparison.getAltitudeByRunTimeValue() != null) {
											icon = MapStyles.competitorIcon(competitorId, comparison.getAltitudeByRunTimeValue());
										}
										break;
									case AltitudeByDistance:
										if (comparison.getAltitudeByDistanceValue() != null) {
											icon = MapStyles.competitorIcon(competitorId, comparison.getAltitudeByDistanceValue());
										}
										break;
									case AscentByTime:
										if (comparison.getAscentByTimeValue() != null) {
											icon = MapStyles.competitorIcon(competitorId, comparison.getAscentByTimeValue());
										}
										break;
									case AscentByRunTime:
										if (comparison.getAscentByRunTimeValue() != null) {
											icon = MapStyles.competitorIcon(competitorId, comparison.getAscentByRunTimeValue());
										}
										break;
									case AscentByDistance:
										if (comparison.getAscentByDistanceValue() != null) {
											icon = MapStyles.competitorIcon(competitorId, comparison.getAscentByDistanceValue());
										}
										break;
									case DescentByTime:
										if (comparison.getDescentByTimeValue() != null) {
											icon = MapStyles.competitorIcon(competitorId, comparison.getDescentByTimeValue());
										}
										break;
									case DescentByRunTime:
										if (comparison.getDescentByRunTimeValue() != null) {
											icon = MapStyles.competitorIcon(competitorId, comparison.getDescentByRunTimeValue());
										}
										break;
									case DescentByDistance:
										if (comparison.getDescentByDistanceValue() != null) {
											icon = MapStyles.competitorIcon(competitorId, comparison.getDescentByDistanceValue());
										}
										break;
									case GradeByTime:
										if (comparison.getGradeByTimeValue() != null) {
											icon = MapStyles.competitorIcon(competitorId, comparison.getGradeByTimeValue());
										}
										break;
									case GradeByRunTime:
										if (comparison.getGradeByRunTimeValue() != null) {
											icon = MapStyles.competitorIcon(competitorId, comparison.getGradeByRunTimeValue());
										}
										break;
									case GradeByDistance:
										if (comparison.getGradeByDistanceValue() != null) {
											icon = MapStyles.competitorIcon(competitorId, comparison.getGradeByDistanceValue());
										}
										break;
									case CaloriesByTime:
										if (comparison.getCaloriesByTimeValue() != null) {
											icon = MapStyles.competitorIcon(competitorId, comparison.getCaloriesByTimeValue());
										}
										break;
									case CaloriesByRunTime:
										if (comparison.getCaloriesByRunTimeValue() != null) {
											icon = MapStyles.competitorIcon(competitorId, comparison.getCaloriesByRunTimeValue());
										}
										break;
									case CaloriesByDistance:
										if (comparison.getCaloriesByDistanceValue() != null) {
											icon = MapStyles.competitorIcon(competitorId, comparison.getCaloriesByDistanceValue());
										}
										break;
									case CaloriesRateByTime:
										if (comparison.getCaloriesRateByTimeValue() != null) {
											icon = MapStyles.competitorIcon(competitorId, comparison.getCaloriesRateByTimeValue());
										}
										break;
									case CaloriesRateByRunTime:
										if (comparison.getCaloriesRateByRunTimeValue() != null) {
											icon = MapStyles.competitorIcon(competitorId, comparison.getCaloriesRateByRunTimeValue());
										}
										break;
									case CaloriesRateByDistance:
										if (comparison.getCaloriesRateByDistanceValue() != null) {
											icon = MapStyles.competitorIcon(competitorId, comparison.getCaloriesRateByDistanceValue());
										}
										break;
									case HeartRateByTime:
										if (comparison.getHeartRateByTimeValue() != null) {
											icon = MapStyles.competitorIcon(competitorId, comparison.getHeartRateByTimeValue());
										}
										break;
									case HeartRateByRunTime:
										if (comparison.getHeartRateByRunTimeValue() != null) {
											icon = MapStyles.competitorIcon(competitorId, comparison.getHeartRateByRunTimeValue());
										}
										break;
									case HeartRateByDistance:
										if (comparison.getHeartRateByDistanceValue() != null) {
											icon = MapStyles.competitorIcon(competitorId, comparison.getHeartRateByDistanceValue());
										}
										break;
									case CycleCadenceByTime:
										if (comparison.getCycleCadenceByTimeValue() != null) {
											icon = MapStyles.competitorIcon(competitorId, comparison.getCycleCadenceByTimeValue());
										}
										break;
									case CycleCadenceByRunTime:
										if (comparison.getCycleCadenceByRunTimeValue() != null) {
											icon = MapStyles.competitorIcon(competitorId, comparison.getCycleCadenceByRunTimeValue());
										}
										break;
									case CycleCadenceByDistance:
										if (comparison.getCycleCadenceByDistanceValue() != null) {
											icon = MapStyles.competitorIcon(competitorId, comparison.getCycleCadenceByDistanceValue());
										}
										break;
									case WheelSpeedByTime:
										if (comparison.getWheelSpeedByTimeValue() != null) {
											icon = MapStyles.competitorIcon(competitorId, comparison.getWheelSpeedByTimeValue());
										}
										break;
									case WheelSpeedByRunTime:
										if (comparison.getWheelSpeedByRunTimeValue() != null) {
											icon = MapStyles.competitorIcon(competitorId, comparison.getWheelSpeedByRunTimeValue());
										}
										break;
									case WheelSpeedByDistance:
										if (comparison.getWheelSpeedByDistanceValue() != null) {
											icon = MapStyles.competitorIcon(competitorId, comparison.getWheelSpeedByDistanceValue());
										}
										break;
									case PowerByTime:
										if (comparison.getPowerByTimeValue() != null) {
											icon = MapStyles.competitorIcon(competitorId, comparison.getPowerByTimeValue());
										}
										break;
									case PowerByRunTime:
										if (comparison.getPowerByRunTimeValue() != null) {
											icon = MapStyles.competitorIcon(competitorId, comparison.getPowerByRunTimeValue());
										}
										break;
									case PowerByDistance:
										if (comparison.getPowerByDistanceValue() != null) {
											icon = MapStyles.competitorIcon(competitorId, comparison.getPowerByDistanceValue());
										}
										break;
									case PowerBalanceByTime:
										if (comparison.getPowerBalanceByTimeValue() != null) {
											icon = MapStyles.competitorIcon(competitorId, comparison.getPowerBalanceByTimeValue());
										}
										break;
									case PowerBalanceByRunTime:
										if (comparison.getPowerBalanceByRunTimeValue() != null) {
											icon = MapStyles.competitorIcon(competitorId, comparison.getPowerBalanceByRunTimeValue());
										}
										break;
									case PowerBalanceByDistance:
										if (comparison.getPowerBalanceByDistanceValue() != null) {
											icon = MapStyles.competitorIcon(competitorId, comparison.getPowerBalanceByDistanceValue());
										}
										break;
									case TemperatureByTime:
										if (comparison.getTemperatureByTimeValue() != null) {
											icon = MapStyles.competitorIcon(competitorId, comparison.getTemperatureByTimeValue());
										}
										break;
									case TemperatureByRunTime:
										if (comparison.getTemperatureByRunTimeValue() != null) {
											icon = MapStyles.competitorIcon(competitorId, comparison.getTemperatureByRunTimeValue());
										}
										break;
									case TemperatureByDistance:
										if (comparison.getTemperatureByDistanceValue() != null) {
											icon = MapStyles.competitorIcon(competitorId, comparison.getTemperatureByDistanceValue());
										}
										break;
									case StepCountByTime:
										if (comparison.getStepCountByTimeValue() != null) {
											icon = MapStyles.competitorIcon(competitorId, comparison.getStepCountByTimeValue());
										}
										break;
									case StepCountByRunTime:
										if (comparison.getStepCountByRunTimeValue() != null) {
											icon = MapStyles.competitorIcon(competitorId, comparison.getStepCountByRunTimeValue());
										}
										break;
									case StepCountByDistance:
										if (comparison.getStepCountByDistanceValue() != null) {
											icon = MapStyles.competitorIcon(competitorId, comparison.getStepCountByDistanceValue());
										}
										break;
									case StepCadenceByTime:
										if (comparison.getStepCadenceByTimeValue() != null) {
											icon = MapStyles.competitorIcon(competitorId, comparison.getStepCadenceByTimeValue());
										}
										break;
									case StepCadenceByRunTime:
										if (comparison.getStepCadenceByRunTimeValue() != null) {
											icon = MapStyles.competitorIcon(competitorId, comparison.getStepCadenceByRunTimeValue());
										}
										break;
									case StepCadenceByDistance:
										if (comparison.getStepCadenceByDistanceValue() != null) {
											// The last competitor case.
											icon = MapStyles.competitorIcon(competitorId, comparison.getStepCadenceByDistanceValue());
										}
										break;
								}
							}
							// icon is null when the comparison run has no value for this type, or
							// when the type has no case. Only a built icon is added, with the same
							// true flag that the current icon uses.
							if (icon != null) {
								map.addIcon(icon, true);
							}
						}
					}
				}
			}
		}
		// The map is returned even when no case matched, in which case it holds no paths and no
		// icons.
		return map;
	}

	/**
	 * Reports whether a run has any data for the graph type. It builds a series set with -1 for
	 * all three position arguments, the same values updateGraphs uses when there is no live
	 * position.
	 */
	static boolean hasData(MetricGraphType graphType, int runId) {
		MetricSeriesSet series = new MetricSeriesSet(runId, graphType, -1, -1, -1);
		// True exactly when the series set is not empty.
		return !series.isEmpty();
	}

	/**
	 * Stops the long timer first, which also unsubscribes model updates, and then the short timer,
	 * which clears lastSample.
	 */
	private static void stopTimers() {
		GraphUpdater.removeLongTimer();
		GraphUpdater.removeShortTimer();
	}

	/**
	 * Model updates go through the same 5 second idle check as other schedules.
	 */
	private static void updateIfIdle() {
		GraphUpdater.scheduleUpdate();
	}

	/**
	 * Needs start() to have run, because graphViews is dereferenced directly. The short timer is
	 * always ensured. When updateImmediately is true, the long timer is also ensured, which
	 * schedules an update and subscribes model updates. Otherwise an update is only scheduled.
	 */
	static void addGraphView(GraphView2 graphView, boolean updateImmediately) {
		// The updateImmediately flag is also passed to the list.
		GraphUpdater.graphViews.add(graphView, updateImmediately);
		// Created before the long timer, so lastSample is set before any long tick reads it.
		GraphUpdater.createShortTimer();
		if (updateImmediately) {
			GraphUpdater.createLongTimer();
		} else {
			// Without updateImmediately, no long timer and no model-update subscription are
			// started here.
			GraphUpdater.scheduleUpdate();
		}
	}

	static void scheduleUpdate() {
		// Updates right away within 5 seconds of the last event, otherwise leaves it to the next short timer tick
		double sinceLastEvent = -AppUtils.lastEventTime.secondsFromNow();
		// secondsFromNow is negative for a past time, so negating it gives the age. For example,
		// an event 2 seconds ago gives 2.0, which is under 5, and the update runs now. An event 8
		// seconds ago gives 8.0, so the update is deferred.
		if (sinceLastEvent < 5.0) {
			GraphUpdater.requestUpdate();
		} else {
			// Consumed by resetSample on the next short tick. If no short timer exists, nothing
			// consumes it, and creating a short timer clears it.
			GraphUpdater.paused = true;
		}
	}

	/**
	 * Does nothing if a short timer already exists, so paused and lastSample are only reset when a
	 * new timer is built.
	 */
	private static void createShortTimer() {
		if (GraphUpdater.shortTimer == null) {
			// Clearing paused here drops any deferred update that was pending before the timer
			// existed.
			GraphUpdater.paused = false;
			// Gives checkLongGap a starting point. The first long tick updates only once 5 seconds
			// have passed since this point.
			GraphUpdater.lastSample = TimePoint.now();
			// The timer gets a 0.5 second interval and a listener that forwards each fire to
			// onShortTick.
			GraphUpdater.shortTimer = new RepeatingTimer(
					0.5,
					new RepeatingTimer.TimerListener() {
						@Override
						void onFire(RepeatingTimer timer) {
							GraphUpdater.onShortTick();
						}
					}
			);
		}

	}

	/**
	 * Builds the timer only when none exists. The update schedule and the model-update
	 * subscription below run on every call.
	 */
	private static void createLongTimer() {
		if (GraphUpdater.longTimer == null) {
			// The timer gets a 5 second interval and a listener that forwards each fire to
			// onLongTick.
			GraphUpdater.longTimer = new RepeatingTimer(
					5.0,
					new RepeatingTimer.TimerListener() {
						@Override
						void onFire(RepeatingTimer timer) {
							GraphUpdater.onLongTick();
						}
					}
			);
		}
		// Runs on every call, even when the timer already existed, so calling this again also asks
		// for an update.
		GraphUpdater.scheduleUpdate();
		// Subscribes the shared listener, which is null before start() and after shutdown().
		NotificationCenter.subscribe("ModelUpdateNotification", GraphUpdater.notificationListener);
	}

	/**
	 * Cancels and forgets the timer if there is one.
	 */
	private static void removeShortTimer() {
		if (GraphUpdater.shortTimer != null) {
			GraphUpdater.shortTimer.cancel();
			GraphUpdater.shortTimer = null;
		}
		// Cleared even when there was no timer. Any long tick after this would read a null
		// lastSample.
		GraphUpdater.lastSample = null;
	}

	/**
	 * Unsubscribes model updates first, so the unsubscribe happens even when no long timer exists.
	 */
	private static void removeLongTimer() {
		NotificationCenter.unsubscribe("ModelUpdateNotification", GraphUpdater.notificationListener);
		if (GraphUpdater.longTimer != null) {
			// Cancelled before the field is set to null, so the old timer stops firing.
			GraphUpdater.longTimer.cancel();
			GraphUpdater.longTimer = null;
		}
	}

	/**
	 * Runs on each long tick. When 5 seconds or more have passed since lastSample, it updates
	 * directly, bypassing the idle check and the paused flag. The update does not move lastSample,
	 * so every later long tick updates again until resetSample or a new short timer refreshes it.
	 * For example, with lastSample 6 seconds old, the update runs.
	 */
	private static void checkLongGap() {
		if (-GraphUpdater.lastSample.secondsFromNow() >= 5.0) {
			GraphUpdater.updateGraphs();
		}
	}

	/**
	 * Delivers the update deferred by scheduleUpdate. It does nothing unless paused is set.
	 */
	private static void resetSample() {
		if (GraphUpdater.paused) {
			// The update runs first. Then lastSample moves to now, which pushes the next long-gap
			// update back by 5 seconds.
			GraphUpdater.requestUpdate();
			GraphUpdater.lastSample = TimePoint.now();
			// Cleared so that a single deferred update runs once.
			GraphUpdater.paused = false;
			// Views that are not sticky are removed from the list after the deferred update.
			GraphUpdater.graphViews.removeNonSticky();
		}
	}

	/**
	 * Rebuilds only the timers that exist. Rebuilding the short timer resets paused and
	 * lastSample. Rebuilding the long timer schedules an update and subscribes model updates
	 * again.
	 */
	private static void restartTimers() {
		if (GraphUpdater.shortTimer != null) {
			// The short timer has to be removed first, because createShortTimer does nothing while
			// the field is non-null.
			GraphUpdater.removeShortTimer();
			GraphUpdater.createShortTimer();
		}
		if (GraphUpdater.longTimer != null) {
			// Removing first unsubscribes model updates, and createLongTimer then subscribes
			// again.
			GraphUpdater.removeLongTimer();
			GraphUpdater.createLongTimer();
		}
	}

	/**
	 * When the last view is removed, both timers stop and model updates are unsubscribed. The long
	 * timer is stopped before the short one.
	 */
	static void removeGraphView(GraphView2 graphView) {
		GraphUpdater.graphViews.remove(graphView);
		if (GraphUpdater.graphViews.size() == 0) {
			GraphUpdater.removeLongTimer();
			GraphUpdater.removeShortTimer();
		}
	}

	/**
	 * Updates at once, with no idle check.
	 */
	private static void requestUpdate() {
		GraphUpdater.updateGraphs();
	}

	/**
	 * Dropped updates are not retried here. A later tick, model update or schedule has to ask
	 * again.
	 */
	private static void updateGraphs() {
		// Returns with no work when there are no views.
		if (GraphUpdater.graphViews.size() == 0) {
			return;
		}
		// No update while the stopwatch view is updating.
		if (StopwatchView.updating) {
			return;
		}
		// No update while an operation is pending.
		if (AppUtils.pendingOperation != null) {
			return;
		}
		RunState runState = RunModel.getRunState();
		// -1 means no live position, and it keeps buildGraphs from adding icons.
		double elapsed = -1;
		double distance = -1;
		double distanceTotal = -1;
		// Only these two run states give live position values. For example, in the Running state
		// with 300 seconds elapsed, all three values come from the run model.
		if (runState == RunState.Running
				|| runState == RunState.Stopped) {
			elapsed = RunModel.getRunElapsed();
			Double value = RunModel.getDistance();
			// A null distance falls back to -1.
			distance = value != null ? value : -1;
			distanceTotal = RunModel.getDistanceTotal();
		}
		// The run id is read once and shared by every view.
		int currentRunId = RunModel.getRunId();
		// The view count is read once, before the loop starts.
		int count = GraphUpdater.graphViews.size();
		for (int i = 0; i < count; i++) {
			GraphView2 graphView = (GraphView2) GraphUpdater.graphViews.get(i);
			// Views with graph type None get no overlay.
			if (graphView.getGraphType() != MetricGraphType.None) {
				// The view's isHighlighted flag is passed as darkMap, which chooses the dark
				// colors and magentaHalf2.
				MapStyles map = GraphUpdater.buildGraphs(
						graphView.getGraphType(),
						currentRunId,
						elapsed,
						distance,
						distanceTotal,
						graphView.isHighlighted()
				);
				// The view receives the map that buildGraphs just built for it.
				graphView.applyOverlay(map);
			}
		}
	}

}
