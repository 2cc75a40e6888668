/*
 * Keeps routes from the route table in two lazily loaded static caches: a list sorted by collated
 * name and a SparseArray keyed by route id. getAll, getById and getRouteCount load them on demand,
 * and invalidate or reset drops them so the next call reloads. A route's runs are the RunCache
 * entries whose getAge equals the route id; these are filtered, sorted under AppUtils.splitMode,
 * and read by position to pick best, median and worst runs for ranks, records and the official
 * run. The selected route lives in a static field persisted in the meter table, and
 * initSelectedRoute must run before getSelectedRouteId means anything.
 */
package com.lanteza.meter;

import android.content.Context;
import android.util.SparseArray;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

final class Route
{
	/**
	 * For a real id (>0) the route's own positive official distance wins, then the distance of its
	 * resolved official run, else null; ids of 0 or below use AppUtils.fallbackDistance when it is
	 * positive.
	 */
	static Double getOfficialDistanceOrDefault(int routeId)
	{
		if (isRealRouteId(routeId)) {
			Route route = getById(routeId);
			if (route != null) {
				double officialDistance = route.getOfficialDistance();
				if (officialDistance > 0) {
					return Double.valueOf(officialDistance);
				}
			}

			// A route whose official run is the active run yields -1 here, so its distance is not
			// used.
			int officialRunId = resolveOfficialRunId(routeId);
			if (RunStore.isValidRunId(officialRunId)) {
				RunStore.RunInfo runInfo = RunStore.getRunInfo(officialRunId);
				if (runInfo != null) {
					return Double.valueOf(runInfo.getDistance());
				}
			}
			return null;
		}

		double fallbackDistance = AppUtils.fallbackDistance;
		if (fallbackDistance > 0) {
			return Double.valueOf(fallbackDistance);
		}
		return null;
	}

	/**
	 * Passes false, so an official run that is currently active counts as absent; the lookup can
	 * also clear a stored id whose run has no data.
	 */
	static int resolveOfficialRunId(int routeId)
	{
		return findOfficialRunId(routeId, false);
	}

	/**
	 * Same order as getOfficialDistanceOrDefault, but with the stored official time and the
	 * official run's run time.
	 */
	static Double getOfficialTimeOrDefault(int routeId)
	{
		if (isRealRouteId(routeId)) {
			Route route = getById(routeId);
			if (route != null) {
				double officialTime = route.getOfficialTime();
				if (officialTime > 0) {
					return Double.valueOf(officialTime);
				}
			}

			int officialRunId = resolveOfficialRunId(routeId);
			if (RunStore.isValidRunId(officialRunId)) {
				RunStore.RunInfo runInfo = RunStore.getRunInfo(officialRunId);
				if (runInfo != null) {
					return Double.valueOf(runInfo.getRunTime());
				}
			}
			return null;
		}

		double fallbackTime = AppUtils.fallbackTime;
		if (fallbackTime > 0) {
			return Double.valueOf(fallbackTime);
		}
		return null;
	}

	/**
	 * Returns null for non-real ids, unknown routes, routes with bmwEnabled off, or no runs; the
	 * active run is always left out of the ranking.
	 */
	static SparseArray<Rank> getRunLevels(int routeId, boolean inReverse)
	{
		if (!isRealRouteId(routeId)) {
			return null;
		}

		Route route = getById(routeId);
		if (route == null || !route.isBmwEnabled()) {
			return null;
		}

		ArrayList<RunCache.RunCacheEntry> entries = getSortedRuns(routeId, inReverse, false, RunModel.getActiveRunId());
		int count = entries.size();
		if (count <= 0) {
			return null;
		}

		// With 5 runs middle is 2 and lower is 4, giving positions 0 Best, 1 Better, 2 Median, 3
		// Worse, 4 Worst; with 2 runs only Best and Worst; with 1 only Best.
		final int middle = getMedianIndex(count);
		final int lower = getWorstIndex(count);
		SparseArray<Rank> levels = new SparseArray<Rank>();
		levels.put(entries.get(0).getRunId(), Rank.Best);
		if ((middle >= 0)) {
			levels.put(entries.get(middle).getRunId(), Rank.Median);
		}
		if ((lower >= 0)) {
			levels.put(entries.get(lower).getRunId(), Rank.Worst);
		}
		if ((middle >= 0)) {
			for (int i = 1; i < middle; i++)
				levels.put(entries.get(i).getRunId(), Rank.Better);
		}
		if (middle >= 0 && lower >= 0) {
			for (int i = middle + 1; i < lower; i++)
				levels.put(entries.get(i).getRunId(), Rank.Worse);
		}
		return levels;
	}

	/**
	 * The values set on the result are run ids taken from sorted positions; when no route applies
	 * the result comes back with no setter called.
	 */
	static RunColumnIndexes getRecords(int routeId, boolean inReverse, boolean includeActiveRun)
	{
		RunColumnIndexes records = new RunColumnIndexes();
		if (!isRealRouteId(routeId)) {
			return records;
		}

		Route route = getById(routeId);
		if (route == null || !route.isBmwEnabled()) {
			return records;
		}

		int activeRunId;
		// Passing -1 to getSortedRuns means no run is treated as active, so the active run takes
		// part.
		if (includeActiveRun) {
			activeRunId = -1;
		}
		else {
			activeRunId = RunModel.getActiveRunId();
		}
		ArrayList<RunCache.RunCacheEntry> entries = getSortedRuns(routeId, inReverse, false, activeRunId);
		int count = entries.size();
		if (count <= 0) {
			return records;
		}

		// Position 0 and, with at least two runs, position 1 go into the first two slots.
		records.setCadenceIndex(entries.get(0).getRunId());
		if (count > 1) {
			records.setHeartRateIndex(entries.get(1).getRunId());
		}

		// A non-negative middle means at least 3 runs, so middle-1 and middle+1 stay in range:
		// with 3 runs the slots get positions 0, 1 and 2, with 5 runs positions 1, 2 and 3.
		final int middle = getMedianIndex(count);
		if ((middle >= 0)) {
			records.setPaceIndex(entries.get(middle - 1).getRunId());
			records.setPowerIndex(entries.get(middle).getRunId());
			records.setSpeedIndex(entries.get(middle + 1).getRunId());
		}

		// A non-negative lower means at least 2 runs, so lower-1 is never below 0; with 5 runs the
		// slots get positions 3 and 4.
		final int lower = getWorstIndex(count);
		if ((lower >= 0)) {
			records.setElevationIndex(entries.get(lower - 1).getRunId());
			records.setDistanceIndex(entries.get(lower).getRunId());
		}
		return records;
	}

	/**
	 * Returns, in sorted order, only the runs matching one of the four given ids, plus those with
	 * nonzero getTemperature when imported runs are included; null for a non-real route or no
	 * runs.
	 */
	static ArrayList<Integer> getFilteredRunIds(
		int routeId,
		boolean inReverse,
		int bestCadenceRunId,
		int greatestDistanceRunId,
		int slowestPaceRunId,
		int highestHrRunId,
		boolean includeImportedRuns)
	{
		int activeRunId = RunModel.getActiveRunId();
		// When the active run is the one passed as highestHrRunId it must stay in the list, so no
		// run is excluded as active.
		if (highestHrRunId == activeRunId) {
			activeRunId = -1;
		}

		ArrayList<RunCache.RunCacheEntry> entries = getSortedRuns(routeId, inReverse, includeImportedRuns, activeRunId);
		if (entries == null) {
			return null;
		}

		int count = entries.size();
		if (count <= 0) {
			return null;
		}

		ArrayList<Integer> runIds = new ArrayList<Integer>();
		for (int i = 0; i < count; i++) {
			RunCache.RunCacheEntry entry = entries.get(i);
			int runId = entry.getRunId();
			if (runId == bestCadenceRunId ||
				runId == greatestDistanceRunId ||
				runId == slowestPaceRunId ||
				runId == highestHrRunId ||
				(includeImportedRuns && entry.getTemperature() != 0)) {
				runIds.add(runId);
			}
		}
		return runIds;
	}

	/**
	 * Real ids give the cached route name or null if unknown; 0 gives the localized "NewRoute", -1
	 * the localized "All", and any other negative id null.
	 */
	static String getRouteName(int routeId)
	{
		if (isRealRouteId(routeId)) {
			Route route = getById(routeId);
			if (route != null) {
				return route.getName();
			}
		}
		else if (routeId == 0) {
			return AppUtils.localize("NewRoute");
		}
		else if (routeId == -1) {
			return AppUtils.localize("All");
		}
		return null;
	}

	/**
	 * Returns the position in levels, from 0 for None to 5 for Best; a level not in the array also
	 * yields 0.
	 */
	static int indexOfLevel(Rank level)
	{
		int selected = 0;
		for (int i = 0; i < levels.length; i++)
			if (levels[i] == level)
				selected = i;
		return selected;
	}

	static Activity2 getActivityForRoute(int routeId)
	{
		return Activity2.getById(getDefaultActivityId(routeId));
	}

	/**
	 * Clears both caches so the next access reloads from the database.
	 */
	private static void invalidate()
	{
		ArrayList<Route> current = Route.routes;
		Route.routes = null;
		routeById = null;
		// The notification fires only if a list had been loaded, so nothing is announced when
		// there was no cache to go stale.
		if (current != null) {
			NotificationCenter.fire("RoutesUpdatedNotification");
		}
	}

	/**
	 * Writes the id to the database and patches the cached route in place, without invalidating,
	 * so no routes-updated notification fires.
	 */
	static void setOfficialRunId(int officialRunId, int routeId)
	{
		SqlStatement statement = SqlStatement.getCached("UPDATE route " +
											 		 "SET officialRunID=? " +
											 		 "WHERE routeID=?");
		statement.bindInt(officialRunId);
		statement.bindInt(routeId);
		statement.step();
		statement.resetAndDeactivate();
		Route route = getById(routeId);
		if (route != null)
			route.officialRunId = officialRunId;
	}

	/**
	 * Rebuilds both caches from scratch; each row is stored in both so they always hold the same
	 * routes.
	 */
	private static void loadRoutes()
	{
		routes = new ArrayList<Route>();
		routeById = new SparseArray<Route>();
		SqlStatement statement = new SqlStatement("SELECT routeID, name, bmwEnabled, competitorsEnabled, showMapIcons, showGraphsIcons, officialEnabled, officialDistance, officialTime, useOfficialDistance, officialRunID FROM route");
		while (statement.step()) 
		{
			Route route = new Route();
			// The getters take no column index, so their order must follow the SELECT column list
			// exactly.
			route.routeId = statement.getInt();
			route.name = statement.getString();
			route.bmwEnabled = statement.getBoolean();
			route.competitorsEnabled = statement.getBoolean();
			route.showMapIcons = statement.getBoolean();
			route.showGraphsIcons = statement.getBoolean();
			route.officialEnabled = statement.getBoolean();
			route.officialDistance = statement.getDouble();
			route.officialTime = statement.getDouble();
			route.useOfficialDistance = statement.getBoolean();
			route.officialRunId = statement.getInt();
			routes.add(route);
			routeById.put(route.routeId, route);
		}
		statement.close();
		// Sorting only reorders the list; the id map is unaffected.
		Collections.sort(routes, new RouteNameComparator());
	}

	/**
	 * Always clears the selected path as well.
	 */
	static void setSelectedRoute(int routeId, boolean autoSelect) { setSelectedRouteInternal(routeId, autoSelect, true); }

	/**
	 * Returns null when the route has no cached runs; otherwise a histogram of getSexValue over
	 * every cached entry of the route, the active run included.
	 */
	static Histogram getPathsForRoute(int routeId) {
		Histogram histogram = null;
		// Filter -3 with indoor true applies no getTemperature filter and excludes no active run.
		if (countRuns(routeId, -3, true) > 0) {
			histogram = new Histogram();
			for (RunCache.RunCacheEntry entry : RunCache.getRuns())
				if (entry.getAge() == routeId)
					histogram.add(entry.getSexValue());
		}
		return histogram;
	}

	/**
	 * Negative ids are ignored; otherwise the id is stored in memory and in the meter table before
	 * notifications and activity selection.
	 */
	static void setSelectedRouteInternal(int routeId, boolean autoSelect, boolean clearPath) {
		if (!isNonNegativeId(routeId)) return;

		selectedRouteId = routeId;
		SqlStatement statement = SqlStatement.getCached("UPDATE meter SET selectedRouteID=? WHERE key=1");
		statement.bindInt(routeId);
		statement.stepWithLogging(false);
		statement.resetAndDeactivate();
		AppLog.logFormatted("Route setSelectedRoute", "%s(%d)", Route.getRouteName(routeId), routeId);
		Route route = Route.getById(routeId);
		if (route != null) {
			NotificationCenter.post("RouteSetSelectedRouteNotification", route);
		}
		// Picks the activity of the route's most recent run, but skips it when that activity is
		// missing or used as a plan activity.
		if (AppUtils.autoSelectLastActivity && autoSelect && routeId != 0) {
			int activityId = Route.getLatestActivityId(routeId);
			if (Activity2.getById(activityId) != null && !Activity2.getById(activityId).isUsedAsPlanActivity()) {
				Activity2.selectActivity(activityId);
			}
		}
		// Only resets the path when one is selected, avoiding a needless write.
		if (clearPath && RunPath.getSelectedId() != -1) {
			RunPath.saveSelectedPath(-1, false);
		}
	}

	/**
	 * Overwrites every editable column of one route row; officialRunID is left as it is.
	 */
	static void updateRoute(
		int routeId,
		String name,
		boolean bmwEnabled,
		boolean competitorsEnabled,
		boolean showMapIcons,
		boolean showGraphsIcons,
		boolean officialEnabled,
		double officialDistance,
		double officialTime,
		boolean useOfficialDistance)
	{
		SqlStatement statement = new SqlStatement(
													 "UPDATE route " +
													 "SET name=?, bmwEnabled=?, competitorsEnabled=?, showMapIcons=?, showGraphsIcons=?, officialEnabled=?, officialDistance=?, officialTime=?, useOfficialDistance=? " +
													 "WHERE routeID=?");
		statement.bindString(name);
		statement.bindBoolean(bmwEnabled);
		statement.bindBoolean(competitorsEnabled);
		statement.bindBoolean(showMapIcons);
		statement.bindBoolean(showGraphsIcons);
		statement.bindBoolean(officialEnabled);
		statement.bindDouble(officialDistance);
		statement.bindDouble(officialTime);
		statement.bindBoolean(useOfficialDistance);
		// The id is bound last because the WHERE placeholder follows the nine SET placeholders.
		statement.bindInt(routeId);
		statement.step();
		statement.close();
		// Forces a reload so the cached list picks up the new name order and flags.
		invalidate();
	}

	/**
	 * Falls back to the current activity type when the route has no default activity.
	 */
	static ActivityTypeInfo getActivityTypeForRoute(int routeId)
	{
		Activity2 defaultActivity = getActivityForRoute(routeId);
		if (defaultActivity != null) {
			return defaultActivity.getType();
		}
		else {
			ActivityType activityType = ActivityTypeInfo.getCurrentType();
			return ActivityTypeInfo.find(activityType);
		}
	}

	/**
	 * Inserts a route with an empty dashboard and returns its new row id.
	 */
	static int insertRoute(String name, boolean bmwEnabled, boolean competitorsEnabled, boolean showMapIcons, boolean showGraphsIcons, boolean officialEnabled, double officialDistance, double officialTime, boolean useOfficialDistance)
	{
		SqlStatement statement = new SqlStatement(
													 "INSERT INTO route(name, bmwEnabled, competitorsEnabled, showMapIcons, showGraphsIcons, officialEnabled, officialDistance, officialTime, useOfficialDistance, dashboard) " +
													 "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, '')");
		statement.bindString(name);
		statement.bindBoolean(bmwEnabled);
		statement.bindBoolean(competitorsEnabled);
		statement.bindBoolean(showMapIcons);
		statement.bindBoolean(showGraphsIcons);
		statement.bindBoolean(officialEnabled);
		statement.bindDouble(officialDistance);
		statement.bindDouble(officialTime);
		statement.bindBoolean(useOfficialDistance);
		statement.step();
		statement.close();
		// Read right after the insert step, before any other statement could change the last
		// inserted row id.
		int routeId = SqlStatement.getLastInsertRowId();
		invalidate();
		AnalyticsTracker.addRoute();
		return routeId;
	}

	/**
	 * Acts only when the route has no usable official run; passing true means the active run
	 * counts as one. The candidate run is chosen by record priority, else any run of the route but
	 * the active one, and the result is written to the database.
	 */
	static void autoSelectOfficialRun(int routeId)
	{
		// When official runs are disabled for the route findOfficialRunId also yields -1, so a run
		// is still chosen and stored; the records used exclude the active run and sort descending
		// for speed-based activities.
		if (routeId > 0 && !RunStore.isValidRunId(findOfficialRunId(routeId, true))) {
			int officialRunId = -1;
			RunColumnIndexes records = getRecords(routeId, getActivityForRoute(routeId).isSpeedBased(), false);

			// Priority is the median run, then the one before it, then the best run, then the
			// worst run.
			if (RunStore.isValidRunId(records.getPowerIndex()))
				officialRunId = records.getPowerIndex();
			else if (RunStore.isValidRunId(records.getPaceIndex()))
				officialRunId = records.getPaceIndex();
			else if (RunStore.isValidRunId(records.getCadenceIndex()))
				officialRunId = records.getCadenceIndex();
			else if (RunStore.isValidRunId(records.getDistanceIndex()))
				officialRunId = records.getDistanceIndex();

			final int activeRunId = RunModel.getActiveRunId();
			if (!RunStore.isValidRunId(officialRunId)) {
				// The query has no ORDER BY, so which remaining run of the route comes back first
				// is not fixed.
				SqlStatement statement = SqlStatement.getCached("SELECT runID FROM run WHERE routeID=? AND runID<>?");
				statement.bindInt(routeId);
				statement.bindInt(activeRunId);
				if (statement.step()) {
					officialRunId = statement.getInt();
				}
				statement.resetAndDeactivate();
			}
			if (RunStore.isValidRunId(officialRunId)) {
				setOfficialRunId(officialRunId, routeId);
			}
		}
	}

	/**
	 * Compares speedValue with the route speeds at Best, Median and Worst, which here must fall in
	 * that order; delta is speedValue minus the nearest level's speed.
	 */
	static NearestSlowerLevel findNearestSlowerLevel(double speedValue, int routeId)
	{
		final ComparisonMode none = ComparisonMode.None;
		ComparisonMode best = ComparisonMode.Best;
		Double bestSpeed = RunModel.getRouteSpeed(routeId, best);
		boolean bestDefined = bestSpeed != null;
		ComparisonMode median = ComparisonMode.Median;
		Double medianSpeed = RunModel.getRouteSpeed(routeId, median);
		boolean medianDefined = medianSpeed != null;
		ComparisonMode lower = ComparisonMode.Worst;
		Double lowerSpeed = RunModel.getRouteSpeed(routeId, lower);
		boolean lowerDefined = lowerSpeed != null;

		// Ignore levels that are not below the levels above them
		if (medianDefined && bestDefined && medianSpeed.doubleValue() >= bestSpeed.doubleValue())
			medianDefined = false;
		if (lowerDefined && medianDefined && lowerSpeed.doubleValue() >= medianSpeed.doubleValue())
			lowerDefined = false;
		if (lowerDefined && bestDefined && lowerSpeed.doubleValue() >= bestSpeed.doubleValue())
			lowerDefined = false;

		// Test all levels for nearest speed
		double delta = 0;
		// None marks that nothing is chosen yet, so the first defined level is taken whatever
		// delta holds; on equal distance the earlier level, Best before Median before Worst, is
		// kept.
		ComparisonMode level = none;
		if (bestDefined) {
			double x = speedValue - bestSpeed.doubleValue();
			if ((level == none) || (Math.abs(x) < Math.abs(delta))) {
				level = best;
				delta = x;
			}
		}
		if (medianDefined) {
			double x = speedValue - medianSpeed.doubleValue();
			if ((level == none) || (Math.abs(x) < Math.abs(delta))) {
				level = median;
				delta = x;
			}
		}
		if (lowerDefined) {
			double x = speedValue - lowerSpeed.doubleValue();
			if ((level == none) || (Math.abs(x) < Math.abs(delta))) {
				level = lower;
				delta = x;
			}
		}
		// Example: best 4.0, median 3.5, worst 3.0 and speed 3.4 give -0.6, -0.1 and 0.4, so
		// Median with delta -0.1; with no levels defined the result is None with delta 0.
		return new NearestSlowerLevel(level, delta);
	}

	/**
	 * Mirror of findNearestSlowerLevel using getOtherRunSpeed, where speeds must rise from Best to
	 * Worst and delta is the level's speed minus speedValue.
	 */
	static NearestFasterLevel findNearestFasterLevel(double speedValue, int routeId)
	{
		final ComparisonMode none = ComparisonMode.None;
		ComparisonMode best = ComparisonMode.Best;
		Double bestSpeed = RunModel.getOtherRunSpeed(routeId, best);
		boolean bestDefined = bestSpeed != null;
		ComparisonMode median = ComparisonMode.Median;
		Double medianSpeed = RunModel.getOtherRunSpeed(routeId, median);
		boolean medianDefined = medianSpeed != null;
		ComparisonMode lower = ComparisonMode.Worst;
		Double lowerSpeed = RunModel.getOtherRunSpeed(routeId, lower);
		boolean lowerDefined = lowerSpeed != null;

		// Ignore levels that are not above the levels below them
		if (medianDefined && bestDefined && medianSpeed.doubleValue() <= bestSpeed.doubleValue())
			medianDefined = false;
		if (lowerDefined && medianDefined && lowerSpeed.doubleValue() <= medianSpeed.doubleValue())
			lowerDefined = false;
		if (lowerDefined && bestDefined && lowerSpeed.doubleValue() <= bestSpeed.doubleValue())
			lowerDefined = false;

		// Test all levels for nearest speed
		double delta = 0;
		ComparisonMode level = none;
		if (bestDefined) {
			// Example: best 3.0, median 3.5, worst 4.0 and speed 3.4 give -0.4, 0.1 and 0.6, so
			// Median with delta 0.1.
			double x = bestSpeed.doubleValue() - speedValue;
			if ((level == none) || (Math.abs(x) < Math.abs(delta))) {
				level = best;
				delta = x;
			}
		}
		if (medianDefined) {
			double x = medianSpeed.doubleValue() - speedValue;
			if ((level == none) || (Math.abs(x) < Math.abs(delta))) {
				level = median;
				delta = x;
			}
		}
		if (lowerDefined) {
			double x = lowerSpeed.doubleValue() - speedValue;
			if ((level == none) || (Math.abs(x) < Math.abs(delta))) {
				level = lower;
				delta = x;
			}
		}
		return new NearestFasterLevel(level, delta);
	}

	/**
	 * Counts every cached run of the route, the active one included, with no getTemperature
	 * filter.
	 */
	static boolean isEmpty(int routeId) { return countRuns(routeId, -3, true) == 0; }

	static void showCannotDeleteDialog(Context context) {
		AppAlertDialog dialog = new AppAlertDialog(context);
		dialog.setTitle(AppUtils.localize("CannotDeleteRouteTitle"));
		dialog.setMessage(AppUtils.localize("CannotDeleteRouteMessage"));
		dialog.setPositiveLabel(AppUtils.localize("OK"));
		dialog.show();
	}

	/**
	 * Until this runs selectedRouteId keeps Java's default of 0; the -2 is replaced by the stored
	 * value read next.
	 */
	static void initSelectedRoute() {
		AppLog.logMessage("Route init");
		selectedRouteId = -2;
		SqlStatement statement = new SqlStatement("SELECT selectedRouteID FROM meter WHERE key=1");
		statement.step();
		selectedRouteId = statement.getInt();
		statement.close();
	}

	/**
	 * Drops the caches like invalidate but fires no notification.
	 */
	static void reset() {
		routes = null;
		routeById = null;
	}

	/**
	 * LeastTime sorts by getWeight ascending, GreatestTime by getWeight descending, any other mode
	 * by getDescent descending; the inReverse flag has no effect on these modes because both
	 * comparators call this with the same argument order.
	 */
	private static int compareRuns(RunCache.RunCacheEntry o1, RunCache.RunCacheEntry o2) {
		boolean leastTime = AppUtils.splitMode == RunModel.SplitMode.LeastTime;
		boolean greatestLength = AppUtils.splitMode == RunModel.SplitMode.GreatestTime;
		return leastTime ? Double.compare(o1.getWeight(), o2.getWeight()) :
			greatestLength ? Double.compare(o2.getWeight(), o1.getWeight()) :
				Double.compare(o2.getDescent(), o1.getDescent());
	}

	/**
	 * Returns 0 when no metric exists at that baseline; positive means speedValue is above it.
	 */
	static double getBehindBy(double speedValue, int routeId, int baseline)
	{
		Double speed = RunModel.getMetricAt(routeId, baseline);
		return speed != null ? speedValue - speed.doubleValue() : 0;
	}

	/**
	 * Returns 0 when no metric exists; positive means the baseline's value is above speedValue.
	 */
	static double getAheadBy(double speedValue, int routeId, int baseline) {
		Double speed = RunModel.getMetricFor(routeId, baseline);
		return speed != null ? speed.doubleValue() - speedValue : 0;
	}

	/**
	 * Lists runs of the route that are neither path-only nor imported and whose competitorID is
	 * not 0.
	 */
	static ArrayList<Integer> getRunIds(int routeId)
	{
		ArrayList<Integer> temp = null;
		SqlStatement statement = SqlStatement.getCached("SELECT runID FROM run " +
											 		 "WHERE pathOnly=0 AND import=0 AND routeID=? AND competitorID<>?");
		statement.bindInt(routeId);
		statement.bindInt(0);
		while (statement.step())
		{
			// The list is created on the first row, so a route without such runs returns null
			// rather than an empty list.
			if (temp == null) temp = new ArrayList<Integer>();
			temp.add(statement.getInt());
		}
		statement.resetAndDeactivate();
		return temp;
	}
	
	/**
	 * Returns the cached list object itself, so changing it changes the cache until the next
	 * reload.
	 */
	static ArrayList<Route> getAll()
	{
		if (routes == null)
			loadRoutes();
		return routes;
	}

	/**
	 * Loads both caches if the map is missing; null for an id not in the route table.
	 */
	static Route getById(int routeId) {
		if (routeById == null) {
			loadRoutes();
		}
		return routeById.get(routeId);
	}

	static int getRouteCount() {
		if (routes == null) {
			loadRoutes();
		}
		return routes.size();
	}

	/**
	 * Returns null only for a non-real id; otherwise a list, possibly empty, of the route's cached
	 * runs, sorted.
	 */
	private static ArrayList<RunCache.RunCacheEntry> getSortedRuns(int routeId, boolean inReverse, boolean includeImportedRuns, int activeRunId) {
		if (!isRealRouteId(routeId))
			return null;
		ArrayList<RunCache.RunCacheEntry> entries = new ArrayList<RunCache.RunCacheEntry>();
		// The active run is excluded only when its id is valid and the run state is not Review;
		// entries with nonzero getTemperature are excluded unless includeImportedRuns is true.
		if (RunStore.isValidRunId(activeRunId) && RunModel.getRunState() != RunState.Review) {
			if (includeImportedRuns) {
				for (RunCache.RunCacheEntry entry : RunCache.getRuns()) {
					if (entry.getAge() == routeId && entry.getRunId() != activeRunId) {
						entries.add(entry);
					}
				}
			} else {
				for (RunCache.RunCacheEntry entry : RunCache.getRuns()) {
					if (entry.getAge() == routeId && entry.getRunId() != activeRunId && entry.getTemperature() == 0) {
						entries.add(entry);
					}
				}
			}
		} else if (includeImportedRuns) {
			for (RunCache.RunCacheEntry entry : RunCache.getRuns()) {
				if (entry.getAge() == routeId) {
					entries.add(entry);
				}
			}
		} else {
			for (RunCache.RunCacheEntry entry : RunCache.getRuns()) {
				if (entry.getAge() == routeId && entry.getTemperature() == 0) {
					entries.add(entry);
				}
			}
		}
		// With FastestAverage, descending orders by getMinPace high to low and ascending by
		// getAvgPace low to high; other modes sort the same either way.
		if (inReverse) {
			Collections.sort(entries, Route.descendingComparator);
		} else {
			Collections.sort(entries, Route.ascendingComparator);
		}
		return entries;
	}

	/**
	 * routeId -1 or -2 counts across all routes; filter -3 or -1 applies no getTemperature test,
	 * -2 keeps only nonzero getTemperature, and any other filter keeps only entries whose
	 * getTemperature equals it.
	 */
	static int countRuns(int routeId, int filter, boolean indoor)
	{
		// -2 would pass this test, so the next line switches it off to stop it also acting as an
		// equality filter.
		boolean byDate = (filter != -3 && filter != -1);
		boolean imported = filter == -2;
		if (imported) byDate = false;
		boolean byRoute = (routeId != -1 && routeId != -2);
		int runs = 0;
		// With indoor true the active run is counted; otherwise it is skipped when there is one.
		// Example: countRuns(5, -2, false) counts route 5 entries with nonzero getTemperature
		// other than the active run.
		int activeRunId = indoor ? -1 : RunModel.getActiveRunId();
		boolean excludeActive = activeRunId != -1;
		for (RunCache.RunCacheEntry entry : RunCache.getRuns()) {
			boolean include = true;
			if (byRoute && entry.getAge() != routeId) {
				include = false;
			}
			else if (imported && entry.getTemperature() == 0) {
				include = false;
			}
			else if (byDate && entry.getTemperature() != filter) {
				include = false;
			}
			else {
				if (excludeActive && entry.getRunId() == activeRunId) {
					include = false;
				}
			}
			if (include) {
				runs++;
			}
		}
		return runs;
	}

	/**
	 * Selects the first route in name order, or 0 when there are none, with auto selection of the
	 * last activity allowed.
	 */
	static void selectFirstRoute()
	{
		final ArrayList<Route> routes = Route.getAll();
		Route.setSelectedRoute(routes.size() > 0 ? routes.get(0).getRouteId() : 0, true);
	}

	static int getSelectedRouteId()
	{
		return selectedRouteId;
	}

	/**
	 * Joins the https server URL and the file name from buildFileName with a slash.
	 */
	static String buildUrl(int routeId, String extension) { return AppUtils.format("%s/%s", AppUtils.getServerUrl("https"), buildFileName(routeId, extension)); }

	/**
	 * Resets the default path to -1 whenever the default route changes, in memory and in the
	 * settings table.
	 */
	static void setDefaultRoute(int routeId) {
		AppUtils.defaultRouteId = routeId;
		AppUtils.defaultPathId = -1;
		SqlStatement statement = SqlStatement.getCached("UPDATE settings SET defaultRouteID=?, defaultPathID=? WHERE key=1");
		statement.bindInt(AppUtils.defaultRouteId);
		statement.bindInt(AppUtils.defaultPathId);
		statement.step();
		statement.resetAndDeactivate();
	}

	/**
	 * Returns -1 for a non-real id, an unknown route, or official runs disabled; otherwise the
	 * stored id, which callers still check with isValidRunId.
	 */
	private static int findOfficialRunId(int routeId, boolean ignoreActiveRun)
	{
		if (!isRealRouteId(routeId)) {
			return -1;
		}

		Route route = getById(routeId);
		if (route == null || !route.isOfficialEnabled()) {
			return -1;
		}

		// Read from the database rather than the cached field.
		SqlStatement statement = SqlStatement.getCached("SELECT officialRunID " +
											 		 "FROM route " +
											 		 "WHERE routeID=?");
		statement.bindInt(routeId);
		statement.step();
		int officialRunId = statement.getInt();
		statement.resetAndDeactivate();
		if (RunStore.isValidRunId(officialRunId)) {
			// A stored run without data is cleared in the database and cache so later lookups stop
			// finding it.
			if (!RunStore.hasRunData(officialRunId))
			{
				setOfficialRunId(-1, routeId);
				return -1;
			}

			// Unless told to ignore it, the active run does not count as the official run.
			if (!ignoreActiveRun && officialRunId == RunModel.getActiveRunId()) {
				return -1;
			}
		}
		return officialRunId;
	}

	/**
	 * Activity of the run with the latest start time, or 0 when the route has no runs.
	 */
	static int getLatestActivityId(int routeId) {
		SqlStatement statement = SqlStatement.getCached("SELECT activityID FROM run WHERE routeID=? ORDER BY startTime DESC LIMIT 1");
		statement.bindInt(routeId);
		int activityId = statement.step() ? statement.getInt() : 0;
		statement.resetAndDeactivate();
		return activityId;
	}

	/**
	 * For a real route with cached runs the first histogram bin's value is used; otherwise the
	 * currently selected activity.
	 */
	static int getDefaultActivityId(int routeId) {
		int id;
		if (Route.isRealRouteId(routeId)) {
			Histogram pathHistogram = Route.getPathsForRoute(routeId);
			id = pathHistogram != null ? pathHistogram.getBins()[0].getValue() : Activity2.getSelectedActivityId();
		}
		else {
			id = Activity2.getSelectedActivityId();
		}
		return id;
	}

	/**
	 * Deletes the route and its non-imported runs, then repairs the selection and default route.
	 */
	static void deleteRoute(int routeId)
	{
		AppLog.logFormatted("Route deleteRouteID", "routeID=%d, %s", routeId, getRouteName(routeId));
		if (RunStore.isValidRunId(RunModel.getActiveRunId()) && RunModel.getActiveRouteId() == routeId) {
			RunModel.stopRun(false, false, null);
		}
		// Captured before deletion, as selectFirstRoute later changes it.
		int selectedId = getSelectedRouteId();
		SqlStatement.beginNestedTransaction();
		// Only runs with import=0 are deleted here, all inside one nested transaction together
		// with the route row.
		SqlStatement statement = new SqlStatement("SELECT runID FROM run WHERE routeID=? AND import=0");
		statement.bindInt(routeId);
		while (statement.step()) {
			RunStore.deleteRun(statement.getInt(), "deleteRouteID");
		}
		statement.close();
		SqlStatement deleteStatement = new SqlStatement("DELETE FROM route WHERE routeID=?");
		deleteStatement.bindInt(routeId);
		deleteStatement.step();
		deleteStatement.close();
		SqlStatement.endNestedTransaction();
		// Runs after the transaction ends so a reload sees the deleted row gone.
		invalidate();
		if (routeId == selectedId) {
			selectFirstRoute();
		}
		// routeId is checked non-negative before being compared with the default; a match resets
		// the default route to 0.
		if (isValidRouteId(routeId) && routeId == AppUtils.defaultRouteId) {
			setDefaultRoute(0);
		}
	}

	/**
	 * 0 counts as valid but not as real; getRouteName gives it the "NewRoute" label.
	 */
	static boolean isValidRouteId(int id) { return id >= 0; }

	static boolean isNonNegativeId(int id) { return id >= 0; }

	/**
	 * Only positive ids refer to rows of the route table in the methods above.
	 */
	static boolean isRealRouteId(int id) { return id > 0; }

	String getName() { return name; }

	int getRouteId() { return routeId; }

	double getOfficialDistance() { return officialDistance; }

	double getOfficialTime() { return officialTime; }

	int getOfficialRunId() { return officialRunId; }

	boolean isBmwEnabled() { return bmwEnabled; }

	boolean isCompetitorsEnabled() { return competitorsEnabled; }

	boolean isShowMapIcons() { return showMapIcons; }

	boolean isShowGraphsIcons() { return showGraphsIcons; }

	boolean isOfficialEnabled() { return officialEnabled; }

	boolean isUseOfficialDistance() { return useOfficialDistance; }

	// Names used by the route screens for the members above.

	static int getCount() { return getRouteCount(); }

	static String nameForId(int routeId) { return getRouteName(routeId); }

	static boolean isSelectableRouteId(int id) { return isValidRouteId(id); }

	static boolean isRouteSelectable(int id) { return isValidRouteId(id); }

	/**
	 * Same flag that getRunLevels and getRecords require before ranking runs.
	 */
	boolean hasRecords() { return bmwEnabled; }

	boolean showsCompetitors() { return competitorsEnabled; }

	/**
	 * Same flag findOfficialRunId requires before reading the official run.
	 */
	boolean hasOfficialWorkout() { return officialEnabled; }

	/**
	 * Example: -1 with "gpx" gives "Route-All.gpx", 7 gives "Route-7.gpx".
	 */
	static String buildFileName(int routeCounter, String extension) { return AppUtils.format("Route-%s.%s", routeCounter == -1 ? "All" : AppUtils.format("%d", routeCounter), extension); }

	/**
	 * Needs 3 runs; 4 runs give 2, the upper of the two middle positions, and 5 runs give 2.
	 */
	private static int getMedianIndex(int count) {
		if (count >= 3) return (count/2);
		return -1;
	}

	/**
	 * Needs 2 runs and returns the last position, so a single run has no worst.
	 */
	private static int getWorstIndex(int count) {
		if (count >= 2) return (count - 1);
		return -1;
	}

	/**
	 * Result of findNearestSlowerLevel: the nearest level and speedValue minus that level's speed.
	 */
	final static class NearestSlowerLevel
	{
		NearestSlowerLevel(ComparisonMode level, double delta) { this.level = level; this.delta = delta; }

		double getDelta() { return delta; }
		ComparisonMode getLevel() { return level; }
		private final ComparisonMode level;
		private final double delta;
	}

	/**
	 * Result of findNearestFasterLevel: the nearest level and that level's speed minus speedValue.
	 */
	final static class NearestFasterLevel
	{
		NearestFasterLevel(ComparisonMode level, double delta) { this.level = level; this.delta = delta; }

		double getDelta() { return delta; }
		ComparisonMode getLevel() { return level; }
		private final ComparisonMode level;
		private final double delta;
	}

	/**
	 * Mirror the route table columns read by loadRoutes; only officialRunId is changed later, by
	 * setOfficialRunId.
	 */
	private int routeId;
	private String name;
	private boolean bmwEnabled;
	private boolean competitorsEnabled;
	private boolean showMapIcons;
	private boolean showGraphsIcons;
	private boolean officialEnabled;
	private double officialDistance;
	private double officialTime;
	private boolean useOfficialDistance;
	private int officialRunId;

	/**
	 * Orders routes by name with the app's collator, as loadRoutes sorts the list.
	 */
	private final static class RouteNameComparator implements Comparator<Route>
	{
		/**
		 * The collator field is static, so each new comparator replaces the one shared by all
		 * instances.
		 */
		RouteNameComparator() { c = AppUtils.getCollator(); }
		public int compare(Route r1, Route r2) { return c.compare(r1.name, r2.name); }
		private static Collator c;
	}

	/**
	 * Ordered from None through Worst to Best; indexOfLevel returns positions in this array.
	 */
	private final static Rank [] levels = { Rank.None, Rank.Worst, Rank.Worse, Rank.Median, Rank.Better, Rank.Best };
	/**
	 * Set by initSelectedRoute and setSelectedRouteInternal, separate from the route caches and
	 * not cleared by invalidate or reset.
	 */
	private static int selectedRouteId;
	/**
	 * Null means not loaded; loadRoutes sets it together with routeById and both are cleared
	 * together.
	 */
	private static ArrayList<Route> routes;
	private static SparseArray<Route> routeById;

	/**
	 * Used by getSortedRuns when inReverse is true.
	 */
	private final static Comparator<RunCache.RunCacheEntry> descendingComparator = new Comparator<RunCache.RunCacheEntry>() {
		public int compare(RunCache.RunCacheEntry o1, RunCache.RunCacheEntry o2) {
			return AppUtils.splitMode == RunModel.SplitMode.FastestAverage ? Double.compare(o2.getMinPace(), o1.getMinPace()) :
					Route.compareRuns(o1, o2);
		}
	};

	/**
	 * Used by getSortedRuns when inReverse is false.
	 */
	private final static Comparator<RunCache.RunCacheEntry> ascendingComparator = new Comparator<RunCache.RunCacheEntry>()
	{
		public int compare(RunCache.RunCacheEntry o1, RunCache.RunCacheEntry o2) {
			return AppUtils.splitMode == RunModel.SplitMode.FastestAverage ? Double.compare(o1.getAvgPace(), o2.getAvgPace()) :
					Route.compareRuns(o1, o2);
		}
	};
}
