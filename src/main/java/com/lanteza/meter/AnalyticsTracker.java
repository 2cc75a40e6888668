/*
 * Turns app events into named analytics events with string parameters and writes each one through
 * AppLog under one tag, and at quit builds a large snapshot of settings, counts and totals from
 * the database and other stores. Most entry points return early when AppUtils.analyticsDisabled is
 * set, and runDone, runStart and runStop also stay silent on a server tracker. init must run
 * before appStateChanged reports anything, because that method waits for the shared initialized
 * flag. appQuit asks shouldUploadStats, which allows one upload per calendar day by storing the
 * upload time in the meter row, then either sends the snapshot through uploadStats or only logs
 * it; in both cases empty values are dropped from the logged map.
 */
package com.lanteza.meter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Every member is static, so the two flags below are shared by every caller in the process.
 */
final class AnalyticsTracker
{
	/**
	 * Set by init and not cleared anywhere in this class; until then appStateChanged ignores every
	 * state change.
	 */
	private static boolean initialized = false;
	/**
	 * Read and cleared by shouldUploadStats: while true, the next check returns true at once
	 * without reading or writing the stored upload time.
	 */
	private static boolean skipStatsUpload = false;

	
	private static void recordEvent(String eventName) {
	}
	
	private static void recordEventParams(String eventName, Map<String, String> parameters) {
	}
	
	private static void logEvent(String eventName) {
		AppLog.logWithTag("Analytics logEvent", eventName);
	}
	
	/**
	 * Builds one line by appending ", key=value" for each entry to the event name, so "runStart"
	 * with runID 7 becomes "runStart, runID=7". The pairs follow the map's iteration order, which
	 * a HashMap does not keep stable between different key sets.
	 */
	private static void logEventParams(String eventName, Map<String, String> parameters) {
		String s = eventName;
		for (Map.Entry<String, String> pair : parameters.entrySet()) {
			s = AppUtils.format("%s, %s=%s", s, pair.getKey(), pair.getValue());
		}
		AppLog.logWithTag("Analytics logEvent", s);
	}
	
	
	/**
	 * The initialized flag is set before the disabled check, so appStateChanged's first guard
	 * passes even when analytics are off; that method then stops at its own disabled check.
	 */
	static void init() {
		AppLog.logMessage("Analytics init");
		initialized = true;
		
		if (AppUtils.analyticsDisabled)
			return;

		recordEvent("appLaunch");
		// The launch event carries the app name and the instance id from AppUtils so separate
		// installs can be told apart in the log.
		Map<String, String> params = new HashMap<>();
		params.put("appName", AppUtils.getAppName());
		params.put("appInstanceID", AppUtils.appInstanceId);
		logEventParams("appLaunch", params);
	}
	
	/**
	 * The caller's id is used unchanged as the event name, with no parameters attached.
	 */
	static void trackEvent(String eventId) {
		if (AppUtils.analyticsDisabled)
			return;

		recordEvent(eventId);
		logEvent(eventId);
	}
	
	/**
	 * The flag picks one of two event names, and the single parameter reports where the current
	 * run stands at that moment.
	 */
	static void appStateChanged(boolean isResigning) {
		if (!initialized)
			return;
		
		if (AppUtils.analyticsDisabled)
			return;
		
		String s = isResigning ? "appWillResignActive" : "appDidBecomeActive";
		
		Map<String, String> params = new HashMap<>();
		RunState runState = RunModel.getRunState();
		// Maps the four known run states to lowercase words; any other RunState value is sent as
		// an empty string rather than skipped.
		params.put("runState", 
				runState == RunState.Ready ? "ready" :
					(runState == RunState.Running ? "running" :
						(runState == RunState.Stopped ? "stopped" :
							(runState == RunState.Review ? "review" : "" ))));
		recordEventParams(s, params);
		// The logger receives its own copy of the map, so it never holds the same instance that
		// was passed to recordEventParams.
		logEventParams(s, new HashMap<>(params));
	}

	static void addActivity(ActivityType activityType) {
		if (AppUtils.analyticsDisabled)
			return;

		Map<String, String> params = new HashMap<>();
		// The parameter value is the type's name looked up through ActivityTypeInfo, not the enum
		// constant itself.
		params.put("activityType", ActivityTypeInfo.find(activityType).getName());
		String s = "addActivity";
		recordEventParams(s, params);
		logEventParams("addActivity", new HashMap<>(params));
	}

	
	static void addRoute() {
		recordEvent("addRoute");
		logEvent("addRoute");
	}


	static void registerUser() {
		if (AppUtils.analyticsDisabled)
			return;

		String s = "register";
		Map<String, String> params = new HashMap<>();
		// This statement is built fresh and closed afterwards, unlike the cached statements in
		// collectStats, which are reset and deactivated so they can be reused.
		SqlStatement statement = new SqlStatement("SELECT receiveNews FROM register WHERE key=1");
		// Steps once and reads the first row without checking the result, so the register row with
		// key 1 is expected to exist.
		statement.step();
		String temp = statement.getBoolean() ? "1" : "0";
		statement.close();
		params.put("appName", AppUtils.getAppName());
		params.put("receiveNews", temp);
		recordEventParams(s, params);
		logEventParams(s, new HashMap<>(params));
	}
	
	
	
	/**
	 * Returns quietly when the run id no longer has stored info. The recorded event carries only
	 * the activity type, while the logged copy adds the run id and the per-run figures.
	 */
	static void runDone(int runId, TimePoint runDate) {
		if (RunModel.isServerTracker() || AppUtils.analyticsDisabled)
			return;
		
		RunStore.RunInfo run = RunStore.getRunInfo(runId);
		if (run == null)
			return;
		

		Map<String, String> params = new HashMap<>();
		
		// The run stores only an activity id; the type name is reached through the activity it
		// points to.
		Activity2 activity = Activity2.getById(run.getActivityId());
		params.put("activityType", activity.getType().getName());
		String s = "runDone";
		recordEventParams(s, params);
		// The detailed figures go into a copy so the map already handed to recordEventParams keeps
		// its single entry.
		Map<String, String> params2 = new HashMap<>(params);
		params2.put("runID", AppUtils.format("%d", runId));
		params2.put("runTime", AppUtils.format("%f", run.getRunTime()));
		params2.put("stoppedTime", AppUtils.format("%f", run.getStoppedTime()));
		params2.put("distance", AppUtils.format("%f", run.getDistance()));
		params2.put("ascent", AppUtils.format("%f", run.getAscent()));
		params2.put("descent", AppUtils.format("%f", run.getDescent()));
		params2.put("calories", AppUtils.format("%f", run.getCalories()));
		params2.put("weight", AppUtils.format("%f", run.getWeight()));
		logEventParams(s, params2);
	}
	
	/**
	 * Like runDone and runStop, it stays silent on a server tracker; the run date argument is not
	 * used in the event.
	 */
	static void runStart(int runId, TimePoint runDate) {
		if (RunModel.isServerTracker() || AppUtils.analyticsDisabled)
			return;
		
		recordEvent("runStart");
		Map<String, String> params = new HashMap<>();
		params.put("runID", AppUtils.format("%d", runId));
		logEventParams("runStart", params);
	}
	
	static void runStop(int runId, TimePoint runDate) {
		if (RunModel.isServerTracker() || AppUtils.analyticsDisabled)
			return;

		recordEvent("runStop");
		Map<String, String> params = new HashMap<>();
		params.put("runID", AppUtils.format("%d", runId));
		logEventParams("runStop", params);
	}
	
	/**
	 * Unlike runStart and runStop, this checks only the disabled flag and not
	 * RunModel.isServerTracker.
	 */
	static void runReset(int runId, TimePoint runDate) {
		if (AppUtils.analyticsDisabled)
			return;

		recordEvent("runReset");
		Map<String, String> params = new HashMap<>();
		params.put("runID", AppUtils.format("%d", runId));
		logEventParams("runReset", params);
	}
	
	/**
	 * Same shape as runReset: one event whose only parameter is the run id formatted as a decimal
	 * integer.
	 */
	static void runReview(int runId, TimePoint runDate) {
		if (AppUtils.analyticsDisabled)
			return;

		recordEvent("runReview");
		Map<String, String> params = new HashMap<>();
		params.put("runID", AppUtils.format("%d", runId));
		logEventParams("runReview", params);
	}


	static void appQuit() {
		if (AppUtils.analyticsDisabled)
			return;

		// shouldUploadStats writes today's time into the meter row when it returns true, so asking
		// the question itself marks the day's upload, and a second quit on the same day takes the
		// log-only branch.
		if (shouldUploadStats()) {
			AppLog.logWithTag("Analytics logQuit", "upload stats");
			Map<String, String> params = uploadStats(false);
			logEventParams("appQuit", params);
		} else {
			// Without an upload the snapshot is still gathered so the quit event logs the same
			// filtered fields that an upload would return.
			Map<String, String> allParams = collectStats();
			Map<String, String> params = new HashMap<>();
			for (Map.Entry<String, String> pair : allParams.entrySet()) {
				String key = pair.getKey();
				// AppUtils.nullIfEmpty turns empty strings into null, so keys with empty values,
				// such as asIdentifier, are left out of the logged map.
				String value = AppUtils.nullIfEmpty(pair.getValue());
				if (value != null)
					params.put(key, value);
			}
			logEventParams("appQuit", params);
		}
	}
	
	/**
	 * Always gathers and filters the snapshot and returns the filtered map; only the sending
	 * depends on the disabled flag.
	 */
	static Map<String, String> uploadStats(boolean isInAppUpgradeUpload) {
		Map<String, String> allParams = collectStats();
		Map<String, String> params = new HashMap<>();
		// The filtered map is only returned to the caller; it is not what gets sent.
		for (final Map.Entry<String, String> pair : allParams.entrySet()) {
			final String key = pair.getKey();
			String value = AppUtils.nullIfEmpty(pair.getValue());
			if (value != null)
				params.put(key, value);
		}
		if (!AppUtils.analyticsDisabled) {
			// The query string is built from the unfiltered map, so empty values still appear:
			// asIdentifier is sent as "asIdentifier=" even though the returned map drops it.
			UploadFile.sendStats(buildQueryString(allParams));
			// An upload triggered by an in-app upgrade also pushes pending files and resumes all
			// transfers through UploadFile after sending the stats.
			if (isInAppUpgradeUpload) {
				UploadFile.uploadPending();
				UploadFile.resumeAll();
			}
		}
		return params;
	}


	/**
	 * Joins each entry as key=value using AppUtils.appendFormat with "&" as the separator; the
	 * pairs follow the map's iteration order, and an empty map gives an empty string.
	 */
	static String buildQueryString(final Map<String, String> allParams) {
		String queryString = "";
		for (final Map.Entry<String, String> pair : allParams.entrySet()) {
			queryString = AppUtils.appendFormat(queryString, "&", "%s=%s", pair.getKey(), pair.getValue());
		}
		return queryString;
	}


	/**
	 * Every value is a string: flags become "1" or "0", counts use "%d", sums use "%f", and
	 * optional timestamps or text are added only when present. Each cached statement is stepped,
	 * read, then reset and deactivated before the next one is fetched, so the shared cache entries
	 * stay reusable.
	 */
	static Map<String, String> collectStats() {
		Map<String, String> collected = new HashMap<>();
		
		String temp;
		
		// Fixed placeholder values: the identifier is empty and tracking is reported as off.
		collected.put("asIdentifier", "");
		collected.put("asTrackingEnabled", "0");

		
		SqlStatement statement = SqlStatement.getCached("SELECT proLegacy, proUpgradeTime, eliteUpgradeTime, elitePurchaseTime FROM meter WHERE key=1");
		statement.step();
		// Successive getters read successive columns, so the order of these calls must match the
		// SELECT list.
		boolean proLegacy = statement.getBoolean();
		String proUpgradeTime = statement.getString();
		String eliteUpgradeTime = statement.getString();
		String elitePurchaseTime = statement.getString();
		statement.resetAndDeactivate();
		collected.put("proLegacy", proLegacy ? "1" : "0");
		// An empty stored time means the upgrade or purchase never happened, and that key is then
		// left out entirely.
		if (proUpgradeTime.length() > 0)
			collected.put("proUpgradeTime", proUpgradeTime);
		if (eliteUpgradeTime.length() > 0)
			collected.put("eliteUpgradeTime", eliteUpgradeTime);
		if (elitePurchaseTime.length() > 0)
			collected.put("elitePurchaseTime", elitePurchaseTime);
		
		// pro is reported as "0" here, while elite comes from the ticket's current usability.
		collected.put("pro", "0");
		boolean elite = Ticket.canUseNow();
		collected.put("elite", elite ? "1" : "0");
		TimePoint expirationDate = Ticket.getStatus().getExpiration();
		// The expiration is added only when the ticket status has one, formatted as a UTC date
		// string.
		if (expirationDate != null)
			collected.put("eliteExpirationDate", SqlStatement.formatUtcDate(expirationDate));

		collected.put("canCountSteps", StepCounter.hasStepCounter() ? "1" : "0");
		
		
		// The same device model string fills both model and machine, and both are skipped when it
		// is empty.
		temp = AppUtils.nullIfEmpty(AppUtils.getDeviceModel());
		if (temp != null)
			collected.put("model", temp);
		if (temp != null)
			collected.put("machine", temp);
		
		collected.put("userInterfaceIdiomIsPhone", AppUtils.isPhone() ?  "1" : "0");
		collected.put("userInterfaceIdiomIsPad", AppUtils.isPad() ?  "1" : "0");
		
		// system is a fixed "1"; name and version are added only when non-empty.
		collected.put("system", "1");
		temp = AppUtils.nullIfEmpty(AppUtils.getSystemName());
		if (temp != null)
			collected.put("systemName", temp);
		temp = AppUtils.nullIfEmpty(AppUtils.getSystemVersion());
		if (temp != null)
			collected.put("systemVersion", temp);
		
		collected.put("appVersion", AppUtils.getAppVersion());
		collected.put("appBuildNumber", AppUtils.getBuildNumber());
        // Only the original build number may be missing; the current version and build number are
        // put without any check.
        temp = AppUtils.getOrigAppBuildNumber();
        if (temp != null)
            collected.put("origAppBuildNumber", temp);
		collected.put("lang", LocaleHelper.getSupportedLanguage());
		collected.put("locale", LocaleHelper.getLocaleString());
		
		// The three launch counters sit on the same meter row but are read by separate queries,
		// each reset before the next.
		statement = SqlStatement.getCached("SELECT appLaunchCount FROM meter WHERE key=1");
		statement.step();
		int appLaunchCount = statement.getInt();
		statement.resetAndDeactivate();
		collected.put("appLaunchCount", AppUtils.format("%d", appLaunchCount));
		
		statement = SqlStatement.getCached("SELECT iPhoneAppLaunchCount FROM meter WHERE key=1");
		statement.step();
		int iPhoneAppLaunchCount = statement.getInt();
		statement.resetAndDeactivate();
		collected.put("iPhoneAppLaunchCount", AppUtils.format("%d", iPhoneAppLaunchCount));
		
		statement = SqlStatement.getCached("SELECT iPadAppLaunchCount FROM meter WHERE key=1");
		statement.step();
		int iPadAppLaunchCount = statement.getInt();
		statement.resetAndDeactivate();
		collected.put("iPadAppLaunchCount", AppUtils.format("%d", iPadAppLaunchCount));
		
		// Bytes become kilobytes by integer division by 1000: 2,345,678 bytes gives 2345.
		collected.put("dbSizeKB", AppUtils.format("%d", SqlStatement.getDatabaseSize() / 1000L));
		
		statement = SqlStatement.getCached("SELECT COUNT(*) FROM run");
		statement.step();
		int runs = statement.getInt();
		statement.resetAndDeactivate();
		collected.put("runs", AppUtils.format("%d", runs));

		int routes = Route.getCount();
		collected.put("routes", AppUtils.format("%d", routes));

		int activities = Activity2.listActivities(false).size();
		collected.put("activities", AppUtils.format("%d", activities));
		
		int competitors = Competitor.count();
		collected.put("competitors", AppUtils.format("%d", competitors));
		
		statement = SqlStatement.getCached("SELECT COUNT(*) FROM run WHERE calendarEventID <> ''");
		statement.step();
		int calendarEvents = statement.getInt();
		statement.resetAndDeactivate();
		collected.put("calendarEvents", AppUtils.format("%d", calendarEvents));
		
		// The runs variable is reused for the import count; its earlier value is already stored
		// under "runs".
		statement = SqlStatement.getCached("SELECT COUNT(*) FROM run WHERE importDict <> ''");
		statement.step();
		runs = statement.getInt();
		statement.resetAndDeactivate();
		collected.put("imports", AppUtils.format("%d", runs));
		
		// Counts runs stored as a path only, marked by pathOnly = 1.
		statement = SqlStatement.getCached("SELECT COUNT(*) FROM run WHERE pathOnly = 1");
		statement.step();
		int runPaths = statement.getInt();
		statement.resetAndDeactivate();
		collected.put("paths", AppUtils.format("%d", runPaths));
		
		int plansStarted = PlanStore.countPlansWithDoneActivities();
		collected.put("plansStarted", AppUtils.format("%d", plansStarted));
		
		int plansDone = PlanStore.countCompletePlans();
		collected.put("plansDone", AppUtils.format("%d", plansDone));
		
		// One flag per race distance, "1" when PlanStore holds a completed plan of that type.
		collected.put("plan5KDone", PlanStore.hasCompletePlanOfType(RaceDistance.FiveK) ? "1" : "0");
		collected.put("plan10KDone", PlanStore.hasCompletePlanOfType(RaceDistance.TenK) ? "1" : "0");
		collected.put("planHalfMarathonDone", PlanStore.hasCompletePlanOfType(RaceDistance.HalfMarathon) ? "1" : "0");
		collected.put("planMarathonDone", PlanStore.hasCompletePlanOfType(RaceDistance.Marathon) ? "1" : "0");
		
		collected.put("interruptIPod", Announcements.isInterruptIPod() ? "1" : "0");
		collected.put("weight", AppUtils.format("%f", AppUtils.weight));
		
		// One aggregate query returns all six totals across every run, read back in SELECT order.
		statement = SqlStatement.getCached("SELECT SUM(runTime), SUM(stoppedTime), SUM(distance), SUM(ascent), SUM(descent), SUM(calories) FROM run");
		statement.step();
		double runTime = statement.getDouble();
		double stoppedTime = statement.getDouble();
		double distance = statement.getDouble();
		double ascent = statement.getDouble();
		double descent = statement.getDouble();
		double calories = statement.getDouble();
		statement.resetAndDeactivate();
		collected.put("runTime", AppUtils.format("%f", runTime));
		collected.put("stoppedTime", AppUtils.format("%f", stoppedTime));
		collected.put("distance", AppUtils.format("%f", distance));
		collected.put("ascent", AppUtils.format("%f", ascent));
		collected.put("descent", AppUtils.format("%f", descent));
		collected.put("calories", AppUtils.format("%f", calories));
		
		
		// twitter, facebook and dailymile are fixed "0" values.
		collected.put("twitter", "0");

		collected.put("facebook", "0");

		collected.put("dailymile", "0");
		
		// emailUpdates is "1" when the email mailbox store has at least one message.
		collected.put("emailUpdates", AppUtils.isNotEmpty(EmailMailboxStore.getMessages()) ? "1" : "0");

		collected.put("strava", StravaLink.hasAccessToken() ? "1" : "0");

		collected.put("myFitnessPal", MyFitnessPalLink.hasCredentials() ? "1" : "0");
		
		// Each share and rate setting is a stored time string, added only when it is not empty.
		temp = AppSettings.getStringSetting("shareEmailUpdatesTime");
		if (AppUtils.isNotEmpty(temp))
			collected.put("shareEmailUpdatesTime", temp);

		temp = AppSettings.getStringSetting("shareFacebookTime");
		if (AppUtils.isNotEmpty(temp))
			collected.put("shareFacebookTime", temp);

		temp = AppSettings.getStringSetting("shareMyFitnessPalTime");
		if (AppUtils.isNotEmpty(temp))
			collected.put("shareMyFitnessPalTime", temp);

		temp = AppSettings.getStringSetting("shareStravaTime");
		if (AppUtils.isNotEmpty(temp))
			collected.put("shareStravaTime", temp);
		
		temp = AppSettings.getStringSetting("shareTwitterTime");
		if (AppUtils.isNotEmpty(temp))
			collected.put("shareTwitterTime", temp);

		temp = AppSettings.getStringSetting("rateShowTime");
		if (AppUtils.isNotEmpty(temp))
			collected.put("rateShowTime", temp);
		
		temp = AppSettings.getStringSetting("rateYesTime");
		if (AppUtils.isNotEmpty(temp))
			collected.put("rateYesTime", temp);
		
		temp = AppSettings.getStringSetting("rateNoTime");
		if (AppUtils.isNotEmpty(temp))
			collected.put("rateNoTime", temp);
		
		
		// The second query counts only voices marked free, so freeVoices never exceeds voices.
		statement = SqlStatement.getCached("SELECT COUNT(*) FROM voice");
		statement.step();
		int voices = statement.getInt();
		statement.resetAndDeactivate();
		collected.put("voices", AppUtils.format("%d", voices));
		
		statement = SqlStatement.getCached("SELECT COUNT(*) FROM voice WHERE free=1");
		statement.step();
		int freeVoices = statement.getInt();
		statement.resetAndDeactivate();
		collected.put("freeVoices", AppUtils.format("%d", freeVoices));
		
		statement = SqlStatement.getCached("SELECT COUNT(*) FROM run WHERE heartRateFromHealth=1");
		statement.step();
		int heartRateFromHealthRunCount = statement.getInt();
		statement.resetAndDeactivate();
		collected.put("heartRateFromHealthRunCount", AppUtils.format("%d", heartRateFromHealthRunCount));
		
		// remoteControlStartStop reflects the AppUtils flag as "1" or "0".
		collected.put("remoteControlStartStop", AppUtils.remoteControlStartStop ? "1" : "0");
		
		collected.put("announcementsOnDemand", AppUtils.format("%d", Announcements.getOnDemand().getValue()));
		
		collected.put("notifications", AnnouncementNotifier.isActive() ? "1" : "0");
		
		// These counters are shared by both sensor branches; only whether each is above zero is
		// reported.
		int hrmCount = 0, bscCount = 0, sspeedCount = 0;
		int cadenceCount = 0;
		int powerCount = 0;
		// In this branch a sensor with both speed and cadence counts toward BSC, speed and cadence
		// at once, and five extra keys are sent as fixed "0". A null device list leaves every flag
		// at "0".
		if (DeviceCapabilities.isWahooEnabled()) {
			ArrayList<WahooDevice> sensors = WahooDevice.getDevices();
			if (sensors != null) {
				for (WahooDevice sensor : sensors) {
					if (sensor.isHeartRateSet()) hrmCount++;
					if (sensor.isBikeSpeedSet() && sensor.isBikeCadenceSet()) bscCount++;
					if (sensor.isBikeSpeedSet()) sspeedCount++;
					if (sensor.isBikeCadenceSet()) cadenceCount++;
					if (sensor.isBikePowerSet()) powerCount++;
				}
			}
			
			collected.put("wahooHRM", hrmCount > 0 ? "1" : "0");
			collected.put("wahooBSC", bscCount > 0 ? "1" : "0");
			collected.put("wahooSpeed", sspeedCount > 0 ? "1" : "0");
			collected.put("wahooCadence", cadenceCount > 0 ? "1" : "0");
			collected.put("wahooPower", powerCount > 0 ? "1" : "0");
			collected.put("wahooFP", "0");
			collected.put("wahooDisplay", "0");
			collected.put("wahooDisplayRflkt", "0");
			collected.put("wahooDisplayRflktPlus", "0");
			collected.put("wahooDisplayCasioWatch", "0");
		} else {
			// In this branch the speed and cadence counts take only sensors that have one of the
			// two: one sensor with both sets wahooBSC to "1" but leaves wahooSpeed and
			// wahooCadence at "0", whereas the other branch would set all three.
			List<Sensor2> sensors = SensorRegistry.getDevices();
			if (AppUtils.isNotEmpty(sensors)) {
				for (Sensor2 sensor : sensors) {
					// A capability counts as present when its state is On, Off or Hide; any other
					// state means the sensor lacks it.
					boolean hasHrm = (sensor.getHeartRateState() == Sensor2.VisibilityState.On || sensor.getHeartRateState() == Sensor2.VisibilityState.Off
					                  || sensor.getHeartRateState() == Sensor2.VisibilityState.Hide);
					boolean hasSpeed = (sensor.getSpeedState() == Sensor2.VisibilityState.On || sensor.getSpeedState() == Sensor2.VisibilityState.Off
					                    || sensor.getSpeedState() == Sensor2.VisibilityState.Hide);
					boolean hasCadence = (sensor.getCadenceState() == Sensor2.VisibilityState.On || sensor.getCadenceState() == Sensor2.VisibilityState.Off
					                      || sensor.getCadenceState() == Sensor2.VisibilityState.Hide);
					boolean hasPower = (sensor.getPowerState() == Sensor2.VisibilityState.On || sensor.getPowerState() == Sensor2.VisibilityState.Off
					                    || sensor.getPowerState() == Sensor2.VisibilityState.Hide);
					if (hasHrm) ++hrmCount;
					if (hasSpeed && hasCadence)
						++bscCount;
					else if (hasSpeed)
						++sspeedCount;
					else if (hasCadence)
						++cadenceCount;
					if (hasPower) ++powerCount;
				}
			}
			collected.put("wahooHRM", hrmCount > 0 ? "1" : "0");
			collected.put("wahooBSC", bscCount > 0 ? "1" : "0");
			collected.put("wahooSpeed", sspeedCount > 0 ? "1" : "0");
			collected.put("wahooCadence", cadenceCount > 0 ? "1" : "0");
			collected.put("wahooPower", powerCount > 0 ? "1" : "0");
		}

		// Counts run intervals whose origIntervalTypeID is non-zero.
		statement = SqlStatement.getCached("SELECT COUNT(*) FROM runInterval WHERE origIntervalTypeID<>0");
		statement.step();
		int intervalsCompleted = statement.getInt();
		statement.resetAndDeactivate();
		collected.put("intervalsCompleted", AppUtils.format("%d", intervalsCompleted));
		
		int activitiesTargetCount = Activity2.countTargetRanges();
		collected.put("activitiesTargetCount", AppUtils.format("%d", activitiesTargetCount));
		
		int intervalsTargetCount = Activity2.countIntervalTargetRanges();
		collected.put("intervalsTargetCount", AppUtils.format("%d", intervalsTargetCount));
		
		// Announcements count as enabled unless every option is off and there are no target
		// ranges: with all options off but activitiesTargetCount at 2, the value is "1".
		boolean announcementsEnabled =
				!(Announcements.getTimeInterval() == AnnouncementMode.Off
						&& Announcements.getDistanceInterval() == AnnouncementFrequency.Off
						&& !Announcements.isEndSplit()
						&& !Announcements.isEndInterval()
						&& !Announcements.isShorten()
						&& !Announcements.isBeginSplit()
						&& !Announcements.isOnPassingEvent()
						&& !Announcements.isHalfDistance()
						&& !Announcements.isFullDistance()
						&& activitiesTargetCount <= 0
						&& intervalsTargetCount <= 0);
		collected.put("announcements", announcementsEnabled ? "1" : "0");
		
		// appleTTS and googleMaps are fixed "1" values.
		collected.put("appleTTS", "1");
		
		collected.put("googleMaps", "1");
		
		// step returns false when there are no runs, so oldestRunTime is then omitted; the reset
		// still runs in both cases.
		statement = SqlStatement.getCached("SELECT startTime FROM run ORDER BY startTime ASC LIMIT 1");
		if (statement.step()) {
			temp = statement.getString();
			if (temp.length() > 0)
				collected.put("oldestRunTime", temp);
		}
		statement.resetAndDeactivate();

		statement = SqlStatement.getCached("SELECT firstUseTime, firstUseVersion, iPadFirstUse FROM meter WHERE key=1");
		statement.step();
		String firstUseTime = statement.getString();
		String firstUseVersion = statement.getString();
		// The boolean is read last, matching its place in the SELECT list, and iPadFirstUse is put
		// even when the two strings are empty.
		String iPadFirstUse = statement.getBoolean() ? "1" : "0";
		statement.resetAndDeactivate();
		if (firstUseTime.length() > 0)
			collected.put("firstUseTime", firstUseTime);
		if (firstUseVersion.length() > 0)
			collected.put("firstUseVersion", firstUseVersion);
		collected.put("iPadFirstUse", iPadFirstUse);
		
		// Position fields need a current fix: latitude and longitude require a positive
		// getAccuracy, altitude a positive getAccuracyValue, so either group can appear without
		// the other.
		TrackPoint fix = RunModel.getLocationFix();
		if (fix != null) {
			if (fix.getAccuracy() > 0) {
				collected.put("latitude", AppUtils.format("%f", fix.getLatitude()));
				collected.put("longitude", AppUtils.format("%f", fix.getLongitude()));
			}
			if (fix.getAccuracyValue() > 0) {
				collected.put("altitude", AppUtils.format("%f", fix.getAltitude()));
			}
		}
		
		// Enum settings are sent as their numeric codes rather than names.
		collected.put("bestActivityHas", AppUtils.format("%d", AppUtils.splitMode.getCode()));
		collected.put("appDistanceMeasure", AppUtils.format("%d", AppUtils.distanceMeasure.getCode()));
		collected.put("proximitySensingEnabled", "0");
		collected.put("landscapeModeEnabled",  "0");
		collected.put("stopwatchBlack", StopwatchSettings.isBlackBackground() ? "1" : "0");
		collected.put("stopwatchStatsTextStyle", AppUtils.format("%d", AppUtils.stopwatchStatsTextStyle.getValue()));

		String shortName;
		// Each result row is one activity type group with its run count, stored under
		// "activityCount" plus the type's name; a type with 12 runs yields the value "12". If two
		// type ids map to the same name, the later row overwrites the earlier entry in the map.
		statement = SqlStatement.getCached("SELECT activityTypeID, COUNT(activityTypeID) FROM run LEFT JOIN activity ON run.activityID=activity.activityID GROUP BY activityTypeID");
		while (statement.step()) {
			ActivityType activityType = ActivityType.fromId(statement.getInt());
			int activityCount = statement.getInt();
			shortName = ActivityTypeInfo.find(activityType).getName();
			collected.put(AppUtils.format("activityCount%s", shortName), AppUtils.format("%d", activityCount));
		}
		statement.resetAndDeactivate();
		
		// Same grouping as the count query, summing run time per activity type into
		// "activityRunTime" keys.
		statement = SqlStatement.getCached("SELECT activityTypeID, SUM(runTime) FROM run LEFT JOIN activity ON run.activityID=activity.activityID GROUP BY activityTypeID");
		while (statement.step()) {
			ActivityType activityType = ActivityType.fromId(statement.getInt());
			double activityRunTime = statement.getDouble();
			shortName = ActivityTypeInfo.find(activityType).getName();
			collected.put(AppUtils.format("activityRunTime%s", shortName), AppUtils.format("%f", activityRunTime));
		}
		statement.resetAndDeactivate();
		
		// Same grouping, summing stopped time into "activityStoppedTime" keys.
		statement = SqlStatement.getCached("SELECT activityTypeID, SUM(stoppedTime) FROM run LEFT JOIN activity ON run.activityID=activity.activityID GROUP BY activityTypeID");
		while (statement.step()) {
			ActivityType activityType = ActivityType.fromId(statement.getInt());
			double activityStoppedTime = statement.getDouble();
			shortName = ActivityTypeInfo.find(activityType).getName();
			collected.put(AppUtils.format("activityStoppedTime%s", shortName), AppUtils.format("%f", activityStoppedTime));
		}
		statement.resetAndDeactivate();
		
		// Same grouping, summing distance into "activityDistance" keys.
		statement = SqlStatement.getCached("SELECT activityTypeID, SUM(distance) FROM run LEFT JOIN activity ON run.activityID=activity.activityID GROUP BY activityTypeID");
		while (statement.step()) {
			ActivityType activityType = ActivityType.fromId(statement.getInt());
			double activityDistance = statement.getDouble();
			shortName = ActivityTypeInfo.find(activityType).getName();
			collected.put(AppUtils.format("activityDistance%s", shortName), AppUtils.format("%f", activityDistance));
		}
		statement.resetAndDeactivate();
		
		// Same grouping, summing ascent into "activityAscent" keys.
		statement = SqlStatement.getCached("SELECT activityTypeID, SUM(ascent) FROM run LEFT JOIN activity ON run.activityID=activity.activityID GROUP BY activityTypeID");
		while (statement.step()) {
			ActivityType activityType = ActivityType.fromId(statement.getInt());
			double activityAscent = statement.getDouble();
			shortName = ActivityTypeInfo.find(activityType).getName();
			collected.put(AppUtils.format("activityAscent%s", shortName), AppUtils.format("%f", activityAscent));
		}
		statement.resetAndDeactivate();
		
		// Same grouping, summing descent into "activityDescent" keys.
		statement = SqlStatement.getCached("SELECT activityTypeID, SUM(descent) FROM run LEFT JOIN activity ON run.activityID=activity.activityID GROUP BY activityTypeID");
		while (statement.step()) {
			ActivityType activityType = ActivityType.fromId(statement.getInt());
			double activityDescent = statement.getDouble();
			shortName = ActivityTypeInfo.find(activityType).getName();
			collected.put(AppUtils.format("activityDescent%s", shortName), AppUtils.format("%f", activityDescent));
		}
		statement.resetAndDeactivate();
		
		// Same grouping, summing calories into "activityCalories" keys.
		statement = SqlStatement.getCached("SELECT activityTypeID, SUM(calories) FROM run LEFT JOIN activity ON run.activityID=activity.activityID GROUP BY activityTypeID");
		while (statement.step()) {
			ActivityType activityType = ActivityType.fromId(statement.getInt());
			double activityCalories = statement.getDouble();
			shortName = ActivityTypeInfo.find(activityType).getName();
			collected.put(AppUtils.format("activityCalories%s", shortName), AppUtils.format("%f", activityCalories));
		}
		statement.resetAndDeactivate();
		
		// newsEnabled and ratings come from the settings row with key 1, each read by its own
		// query.
		statement = SqlStatement.getCached("SELECT newsEnabled FROM settings WHERE key=1");
		statement.step();
		temp = statement.getBoolean() ? "1" : "0";
		statement.resetAndDeactivate();
		collected.put("newsEnabled", temp);
		
		statement = SqlStatement.getCached("SELECT ratings FROM settings WHERE key=1");
		statement.step();
		temp = statement.getBoolean() ? "1" : "0";
		statement.resetAndDeactivate();
		collected.put("ratings", temp);
		
		// requestReviewID is always put; the time, version and build number are tested for null
		// here rather than for empty length as earlier fields are.
		statement = SqlStatement.getCached("SELECT requestReviewID, requestReviewTime, requestReviewVersion, requestReviewBuildNumber FROM meter WHERE key=1");
		statement.step();
		int requestReviewID = statement.getInt();
		TimePoint requestReviewTime = statement.getDateUtc();
		String requestReviewVersion = statement.getString();
		String requestReviewBuildNumber = statement.getString();
		statement.resetAndDeactivate();
		// Locale.US keeps the digits ASCII whatever the device's default locale is.
		collected.put("requestReviewID", String.format(Locale.US, "%d", requestReviewID));
		if (requestReviewTime != null)
			collected.put("requestReviewTime", SqlStatement.formatUtcDate(requestReviewTime));
		if (requestReviewVersion != null)
			collected.put("requestReviewVersion", requestReviewVersion);
		if (requestReviewBuildNumber != null)
			collected.put("requestReviewBuildNumber", requestReviewBuildNumber);
		
		// newsID is always put, while newsTime is added only when the stored string is non-empty.
		collected.put("newsID", String.format(Locale.US, "%d", AppSettings.getNewsId()));
		temp = AppSettings.getStringSetting("newsTime");
		if (AppUtils.isNotEmpty(temp))
			collected.put("newsTime", temp);
		
		// Each setup flag is "1" when Analytics reports that named flag as set.
		collected.put("setupDidBuyElite", Analytics.isFlagSet("setupDidBuyElite") ? "1" : "0");
		collected.put("setupDidSignInFriends", Analytics.isFlagSet("setupDidSignInFriends") ? "1" : "0");
		collected.put("setupDidEmailUpdates", Analytics.isFlagSet("setupDidEmailUpdates") ? "1" : "0");
		collected.put("setupDidFacebook", Analytics.isFlagSet("setupDidFacebook") ? "1" : "0");
		collected.put("setupDidTwitter", Analytics.isFlagSet("setupDidTwitter") ? "1" : "0");
		collected.put("setupDidStrava", Analytics.isFlagSet("setupDidStrava") ? "1" : "0");
		collected.put("setupDidMyFitnessPal", Analytics.isFlagSet("setupDidMyFitnessPal") ? "1" : "0");
		collected.put("setupDidCalendarSync", Analytics.isFlagSet("setupDidCalendarSync") ? "1" : "0");
		collected.put("setupDidHealthSaveOnDone", Analytics.isFlagSet("setupDidHealthSaveOnDone") ? "1" : "0");
		
		// friendsCount is the size of the friend list collection as measured by AppUtils.sizeOf.
		int friendsCount = AppUtils.sizeOf(FriendsManager.getFriendLists());
		collected.put("friendsCount", AppUtils.format("%d", friendsCount));
		
		// One call builds both the total and the recent comment counts, which are then reported as
		// two separate keys.
		FriendsManager.CommentCounts commentCounts = FriendsManager.buildCommentCounts();
		collected.put("friendsCommentsAll", AppUtils.format("%d", commentCounts.totalComments));
		collected.put("friendsCommentsActive", AppUtils.format("%d", commentCounts.recentComments));
		
		// Friend timestamps go through AppUtils.formatDate rather than SqlStatement.formatUtcDate,
		// and each is added only when it is non-null.
		TimePoint friendsUsageTime = FriendsManager.getUsageTime();
		if (friendsUsageTime != null)
			collected.put("friendsUsageTime", AppUtils.formatDate(friendsUsageTime, false));
		
		TimePoint friendsShareRunTime = FriendsManager.getShareRunTime();
		if (friendsShareRunTime != null)
			collected.put("friendsShareRunTime", AppUtils.formatDate(friendsShareRunTime, false));
		
		TimePoint friendsAddCommentRunTime = FriendsManager.getAddCommentRunTime();
		if (friendsAddCommentRunTime != null)
			collected.put("friendsAddCommentRunTime", AppUtils.formatDate(friendsAddCommentRunTime, false));
		
		TimePoint friendsAcceptInvitationTime = FriendsManager.getAcceptInvitationTime();
		if (friendsAcceptInvitationTime != null)
			collected.put("friendsAcceptInvitationTime", AppUtils.formatDate(friendsAcceptInvitationTime, false));
		
		TimePoint friendsInviteEmailTime = FriendsManager.getInviteEmailTime();
		if (friendsInviteEmailTime != null)
			collected.put("friendsInviteEmailTime", AppUtils.formatDate(friendsInviteEmailTime, false));

		TimePoint friendsInviteMessageTime = FriendsManager.getInviteMessageTime();
		if (friendsInviteMessageTime != null)
			collected.put("friendsInviteMessageTime", AppUtils.formatDate(friendsInviteMessageTime, false));

		TimePoint friendsInviteShareTime = FriendsManager.getInviteShareTime();
		if (friendsInviteShareTime != null)
			collected.put("friendsInviteShareTime", AppUtils.formatDate(friendsInviteShareTime, false));
		
		
		return collected;
	}


	// Uploads at most once per calendar day; without a stored upload time it uploads.
	static boolean shouldUploadStats() {
		// Starts as true, so both the skip flag and a missing stored time lead to an upload.
		boolean shouldUpload = true;
		
		// The skip flag is consumed here: this call returns true without writing a time, and the
		// next call goes back to the stored-date check.
		if (skipStatsUpload) {
			skipStatsUpload = false;
		} else {
			TimePoint now = TimePoint.now();
			SqlStatement statement = SqlStatement.getCached("SELECT statsUploadTime FROM meter WHERE key=1");
			statement.step();
			// getDateDefault yields null when no upload time has been stored yet.
			TimePoint previousDate = statement.getDateDefault();
			statement.resetAndDeactivate();
			
			if (previousDate != null) {
				// Compares year, month and day in AppUtils.newCalendar's calendar, not elapsed
				// time: a stored 23:50 and a current 00:10 on the next day differ by day, so this
				// returns true, while 08:00 and 22:00 on the same day return false.
				Calendar previousCal = AppUtils.newCalendar();
				previousCal.setTime(previousDate);
				
				Calendar nowCal = AppUtils.newCalendar();
				nowCal.setTime(now);
				
				shouldUpload = previousCal.get(Calendar.YEAR) != nowCal.get(Calendar.YEAR) ||
						previousCal.get(Calendar.MONTH) != nowCal.get(Calendar.MONTH) ||
						previousCal.get(Calendar.DAY_OF_MONTH) != nowCal.get(Calendar.DAY_OF_MONTH);
			}
			
			// The current time is stored before returning true, so any later check on the same
			// calendar day returns false.
			if (shouldUpload) {
				statement = SqlStatement.getCached("UPDATE meter SET statsUploadTime=? WHERE key=1");
				statement.bindLocalDate(now);
				statement.step();
				statement.resetAndDeactivate();
			}
		}
		
		return shouldUpload;
	}
	
	
	static void noop() {}
}
