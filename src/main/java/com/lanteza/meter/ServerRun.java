/*
 * Converts a local run into the JSON shared with friends, and turns such JSON from the server back
 * into titles, map data, stat rows and comment badges. On the outbound path buildRunJson writes
 * identity, names, start time, weather and cached comments, then addIcons with addRouteIcons
 * encodes the map path and markers as Base64 integer records, and addStats writes per-metric
 * values taken from RunModel for a live run or from RunStore otherwise. On the inbound path a
 * ServerRun wraps one received object: getCurrentPath and getIcons decode the same records into
 * EncodedPath and RunIcon, and buildStatEntries formats statsValue and statsOther into StatEntry
 * rows, so key names and record layouts on both sides must stay in step. Whether the run and each
 * RunComment count toward the badge is judged against a per-run cutoff that FriendsManager holds,
 * set through applyTimestamp, and against the login time.
 */
package com.lanteza.meter;

import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.SparseArray;

import com.google.android.gms.maps.model.LatLng;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ServerRun
{
	/**
	 * Shared SHORT-style time formatter, used only by formatTime to render the ClockTime stat;
	 * because it is static, every ServerRun instance uses this same DateFormat object.
	 */
	private static final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    /**
     * Parsed RunComment objects, built once in the constructor from commentsArray. The list stays
     * null when the JSON has no commentsArray or the array is empty, so callers such as
     * getCommentCount test for null before iterating.
     */
    private ArrayList<RunComment> comments;
    /**
     * The raw commentsArray from the server JSON, kept beside the parsed list and handed back as
     * is by getCommentsArray.
     */
    private final JSONArray commentsArray;
    /**
     * The server JSON for this run. Nearly every getter reads its key from here on demand, so
     * apart from the comments no value is cached and each call reparses.
     */
    private final JSONObject json;

	/**
	 * Map marker decoded from the "icons" payload by getIcons: a raw integer type code plus
	 * latitude and longitude in degrees.
	 */
	static class RunIcon
	{
		/**
		 * Type codes written as the first int of each icon record. Single markers use small fixed
		 * codes, while Competitor, Interval, Mile and Kilometer are bases to which a number is
		 * added, with the matching Max entry marking the top of each range; for example the third
		 * interval is written as 100 + 3 = 103 and the fifth kilometer split as 2000 + 5 = 2005.
		 */
		enum IconType
		{
			None(0),
			Current(1),
			Start(2),
			Finish(3),
			Best(4),
			Median(5),
			Worst(6),
			/**
			 * Competitor codes occupy 50 up to CompetitorMax at 99; addIcons drops any competitor
			 * whose code would land above that.
			 */
			Competitor(50),
            CompetitorMax(99),
			/**
			 * Interval markers start here; addRouteIcons numbers them from one, so the first lap
			 * is written as 101.
			 */
			Interval(100),
			IntervalMax(199),
			/**
			 * Mile splits are written as 1000 plus the split number and kilometer splits as 2000
			 * plus the split number, chosen by the activity's distance unit.
			 */
			Mile(1000),
			MileMax(1999),
			Kilometer(2000),
			KilometerMax(2999);

			/**
			 * Maps a code back to its enum entry. Only the exact codes listed above are entered,
			 * so a numbered code such as 103 finds no entry.
			 */
			private static final SparseArray<IconType> codeLookup = new SparseArray<>();

			/**
			 * Fills the lookup once, when the enum class initialises. The null test keeps the
			 * first entry registered for a code, so a repeated code would not overwrite an earlier
			 * one.
			 */
			static
			{
				for(IconType entry: EnumSet.allOf(IconType.class))
				{
					if(codeLookup.get(entry.getCode()) == null)
						codeLookup.put(entry.getCode(), entry);
				}
			}

			private final int code;

			IconType(int code)
			{
				this.code = code;
			}

			int getCode()
			{
				return code;
			}
		}

		/**
		 * Raw code as read from the icon record. For numbered markers it is the base plus the
		 * number, so it need not equal any IconType code.
		 */
		private int type;
		private double latitude;
		private double longitude;

		double getLatitude()
		{
			return latitude;
		}

		double getLongitude()
		{
			return longitude;
		}

		int getType()
		{
			return type;
		}
	}

	/**
	 * Identifies a shared run either by its UUID or, for runs without one, by the pair of app
	 * instance id and local run id; the user id belongs to both forms and must always agree for a
	 * match.
	 */
	static final class RunKey
	{
		private final String appInstanceId;
		private final int runId;
		private final String runUUID;
		private final String userId;

		/**
		 * Key for runs without a UUID; runUUID is set to an empty string so that matches falls
		 * through to the instance-and-run-id comparison.
		 */
		RunKey(String userId, String appInstanceId, int runId)
		{
			this.userId = userId;
            runUUID = "";
			this.appInstanceId = appInstanceId;
			this.runId = runId;
		}

		/**
		 * Key for runs with a UUID; the instance id is null and runId is -1, so when the other key
		 * has no UUID the instance comparison in matches cannot succeed.
		 */
		RunKey(String userId, String runUUID)
		{
			this.userId = userId;
			this.runUUID = runUUID;
            appInstanceId = null;
            runId = -1;
		}

		String getAppInstanceId()
		{
			return appInstanceId;
		}

		/**
		 * Keys match only for the same non-null user id. When both carry a non-empty UUID, the
		 * UUIDs decide alone; otherwise the other key needs a non-null instance id equal to this
		 * one and the same run id. For example user "u" with UUID "a" against user "u" with
		 * instance "i" and run 7 gives false, because this side has no instance id to compare.
		 */
		boolean matches(RunKey otherKey)
		{
			if(otherKey.userId == null || !otherKey.userId.equals(userId))
				return false;
			if(AppUtils.isNotEmpty(otherKey.runUUID) && AppUtils.isNotEmpty(runUUID))
				return otherKey.runUUID.equals(runUUID);
			return otherKey.appInstanceId != null && otherKey.appInstanceId.equals(appInstanceId) && otherKey.runId == runId;
		}

		int getRunId()
		{
			return runId;
		}

		String getRunUUID()
		{
			return runUUID;
		}

		String getUserId()
		{
			return userId;
		}
	}

	/**
	 * One comment on a shared run, parsed from an element of commentsArray. The author profile is
	 * looked up among the friends map passed in, and the owning ServerRun supplies the cutoff time
	 * used by the visibility checks.
	 */
	static final class RunComment
	{
		private final TimePoint timestamp;
		private final String timestampString;
		private final ServerRun owner;
		private final String userId;
		private final UserProfile user;
		private final String userEmail;
		private final String userName;
		private final String text;

		/**
		 * Each text field is read with optTextOrNull, so any missing key leaves that field null;
		 * the profile lookup only happens when userID is present.
		 */
		RunComment(JSONObject commentObj, Map<String, UserProfile> friends, ServerRun owner)
		{
			this.owner = owner;
			userId = AppUtils.optTextOrNull(commentObj, "userID");
			user = userId != null ? friends.get(userId) : null;
			userEmail = AppUtils.optTextOrNull(commentObj , "userEmail");
			userName = AppUtils.optTextOrNull(commentObj , "userName");
			timestampString = AppUtils.optTextOrNull(commentObj , "timestamp");
			// A comment with no timestamp text keeps a null timestamp, which isShown rejects
			// before isWithinWindow is reached.
			timestamp = timestampString != null ? SqlStatement.parseUtcDate(timestampString) : null;
			text = AppUtils.optTextOrNull(commentObj , "comment");
		}

		String getText()
		{
			return text;
		}

		TimePoint getTimestamp()
		{
			return timestamp;
		}

		/**
		 * A comment counts toward the badge only when someone other than the current user wrote
		 * it, its timestamp is known, and it falls inside the window; getCommentCount adds one for
		 * each comment passing this test.
		 */
		boolean isShown()
		{
			return !isCurrentUser() && getTimestamp() != null && isWithinWindow();
		}

		/**
		 * With a cutoff time set for the owning run, the comment must be no earlier than that
		 * cutoff; in both branches it must also be no earlier than the login time when one is
		 * known. The timestamp must be non-null before this is called, which isShown guarantees by
		 * testing it first.
		 */
		boolean isWithinWindow()
		{
			TimePoint runTimestamp = getTimestamp();
			TimePoint logIn = FriendsManager.getLogInTime();
			TimePoint minTime = owner.getCutoffTime();
			// without a cutoff time, only the last two days count
			return minTime != null ? minTime.compareInstant(runTimestamp) <= 0 && (logIn == null || logIn.compareInstant(runTimestamp) <= 0) : -runTimestamp.secondsFromNow() < 172800.0 && (logIn == null || logIn.compareInstant(runTimestamp) <= 0);
		}

		String getTimestampString()
		{
			return timestampString;
		}

		/**
		 * Uses the display name, falling back to the user label (profile email or comment email)
		 * when the name is empty. When appendMe is set and the author is the current user, the
		 * localized "CompetitorMe" text is appended in parentheses after the name. Returns null
		 * when neither name nor label exists.
		 */
		String getNameWithMe(boolean appendMe)
		{
			String displayName = getDisplayName();
			if(AppUtils.length(displayName) == 0)
				displayName = getUserLabel();
			if(displayName != null && appendMe)
			{
				if(isCurrentUser())
					displayName = displayName + AppUtils.format(" (%s)", AppUtils.localize("CompetitorMe"));
			}
			return displayName;
		}

		/**
		 * Prefers the email of the matched friend profile, then the userEmail from the comment
		 * JSON; null when neither is available.
		 */
		String getUserLabel()
		{
			if(user != null)
				return user.getEmail();
			if(AppUtils.length(userEmail) > 0)
				return userEmail;
			return null;
		}

		String getUserId()
		{
			return userId;
		}

		/**
		 * Compares the user label, which is an email in the code above, with
		 * FriendsManager.getCurrentRunUserId(); a comment with no label is never treated as the
		 * current user's.
		 */
		boolean isCurrentUser()
		{
			String label = getUserLabel();
			return label != null && label.equals(FriendsManager.getCurrentRunUserId());
		}

		/**
		 * Prefers the friend profile's name over the userName in the comment JSON; a null result
		 * makes getNameWithMe fall back to the label.
		 */
		String getDisplayName()
		{
			if(user != null)
				return user.getName();
			if(AppUtils.length(userName) > 0)
				return userName;
			return null;
		}
	}

	/**
	 * Read-only view over a decoded "currentPath" payload, where each point is two ints converted
	 * with ActivityMapper.intToDegrees. The constructor scans every point once to compute the
	 * bounding box that bounds() returns, and all later reads go straight to the byte array.
	 */
	static class EncodedPath extends ValueSource
	{
		/**
		 * Raw decoded bytes; no per-point objects are built, each accessor reads the ints it needs
		 * on demand.
		 */
		private final byte[] data;
		/**
		 * Number of whole 8-byte points; for example a 20-byte array gives 20 / 4 / 2 = 2 points
		 * and its trailing 4 bytes are never read.
		 */
		private final int count;
		/**
		 * Bounding box over valid points, with X holding the first int of each pair and Y the
		 * second. The pair minX and minY both at zero doubles as the marker for no point seen yet.
		 */
		private double minX;
		private double minY;
		private double maxX;
		private double maxY;

		EncodedPath(byte[] data)
		{
			this.data = data;
			count = data.length / 4 / 2;
			for(int i = 0; i < count; i++)
			{
				double lon = getX(i);
				double lat = getY(i);
				// Points with a zero in either coordinate are left out of the bounds, the same
				// rule isValidAtIndex applies.
				if(lon != 0 && lat != 0)
				{
					// While minX and minY are both still zero, the next valid point seeds both the
					// minimum and the maximum.
					if(minX == 0 && minY == 0)
					{
						minX = lon;
						maxX = lon;
						minY = lat;
						maxY = lat;
					}
					else
					{
						// The else-if is enough because the box already holds at least one point,
						// so a value below the minimum cannot also exceed the maximum.
						if(lon < minX)
							minX = lon;
						else if(lon > maxX)
							maxX = lon;
						if(lat < minY)
							minY = lat;
						else if(lat > maxY)
							maxY = lat;
					}
				}
			}
		}

		/**
		 * First int of the point, at byte offset index * 8; for example index 3 reads bytes 24 to
		 * 27.
		 */
		double getX(int index)
		{
			return ActivityMapper.intToDegrees(RecordBase.readInt(data, (index * 4) * 2));
		}

		/**
		 * Second int of the point, at byte offset index * 8 + 4; for example index 3 reads bytes
		 * 28 to 31.
		 */
		double getY(int index)
		{
			return ActivityMapper.intToDegrees(RecordBase.readInt(data, (index * 4) * 2 + 4));
		}

		/**
		 * The Frame takes the Y minimum first and the X minimum second, followed by the Y extent
		 * and X extent; with no valid point all four values are zero.
		 */
		@Override
		Frame bounds()
		{
			return Frame.fromDoubles(minY, minX, maxY - minY, maxX - minX);
		}

		@Override
		int size2()
		{
			return count;
		}

		/**
		 * LatLng receives getX as its first argument and getY as its second, the same order in
		 * which the encoders in addIcons write the two ints of a point.
		 */
		@Override
		LatLng latLngAtIndex(int index)
		{
			return new LatLng(getX(index), getY(index));
		}

		/**
		 * FloatVector2 receives the two values in the opposite order, Y first, matching the order
		 * used by bounds().
		 */
		@Override
		FloatVector2 pointAtIndex(int index)
		{
			return FloatVector2.fromDoubles(getY(index), getX(index));
		}

		/**
		 * A point is valid only when neither decoded coordinate is zero; callers use this to skip
		 * empty slots in the path.
		 */
		@Override
		boolean isValidAtIndex(int index)
		{
			return getY(index) != 0 && getX(index) != 0;
		}

		/**
		 * Always false for a path decoded from the server.
		 */
		@Override
		boolean hasDataAtIndex(int index)
		{
			return false;
		}
	}

	/**
	 * One formatted row produced by buildStatEntries: value text, optional label, optional icon
	 * resource name and share text, plus the metric it was built for.
	 */
	static class StatEntry
	{
		private String value;
		private String label;
		private String iconName;
        private String shareText;
		/**
		 * Stays None until buildStatEntries stamps the resolved metric after a case has filled the
		 * entry; isEmpty relies on this default.
		 */
		private MetricType4 type = MetricType4.None;

		/**
		 * Loads the icon by name on every call and returns null when no icon name was set, which
		 * is the case for most metrics.
		 */
		Drawable getIcon()
		{
			return AppUtils.isNotEmpty(iconName) ? AppUtils.loadIcon(iconName) : null;
		}

		String getShareText()
		{
			return shareText;
		}

		/**
		 * True when no switch case wrote anything, which happens when the stored value was missing
		 * or failed its threshold; buildStatEntries drops such entries instead of showing a blank
		 * row.
		 */
		boolean isEmpty()
		{
			return type == MetricType4.None && label == null && value == null && iconName == null && shareText == null;
		}

		String getLabel()
		{
			return label;
		}

		String getValue()
		{
			return value;
		}
	}

	/**
	 * Builds the parsed comment list immediately so getComments and getCommentCount need no JSON
	 * work later; array elements that are not objects are skipped rather than failing the whole
	 * run.
	 */
	ServerRun(JSONObject json, Map<String, UserProfile> friends)
	{
		this.json = json;
		commentsArray = json.optJSONArray("commentsArray");
		if(commentsArray != null)
		{
			final int count = commentsArray.length();
			if(count > 0)
			{
				// The list is only created when at least one element exists, so an empty array
				// leaves comments null exactly as a missing array does.
				comments = new ArrayList<>();
				for(int i = 0; i < count; i++)
				{
					JSONObject obj = commentsArray.optJSONObject(i);
					if(obj != null)
					{
						// Each comment keeps a reference to this run so that isWithinWindow can
						// read the run's current cutoff time later.
						RunComment comment = new RunComment(obj, friends, this);
						comments.add(comment);
					}
				}
			}
		}
	}

	/**
	 * Formats a duration with an explicit sign. Negative input is clamped to zero unless allowZero
	 * is set, magnitudes above 359999 become zero, and a plus sign is added only when prefix is
	 * set and the value is positive. Examples: (90, true, true) gives "+" plus the text for 90;
	 * (-90, true, false) gives "-" plus the text for 90; (-90, false, true) gives the text for 0
	 * with no sign.
	 */
	private String formatSigned(double duration, boolean allowZero, boolean prefix)
	{
		double value = duration;
		if(!allowZero && duration < 0)
			value = 0;
		if(value > 359999.0 || value < -359999.0)
			value = 0;
		// The absolute value is formatted so that the sign can be attached separately below.
		String formatted = TimeFormat.formatDuration(value < 0 ? -value : value, true);
		// An empty formatting result zeroes the value, so neither sign is attached to empty text.
		if(!AppUtils.isNotEmpty(formatted))
			value = 0;
		if(value > 0 && prefix)
			formatted = '+' + formatted;
		else
		{
			if(value < 0)
				formatted = '-' + formatted;
		}
		return formatted;
	}

	/**
	 * Maps each odometer period to its localized label; the plain, activity-type, activity and
	 * route variants of one period share a single label, and any other metric yields null.
	 */
	private static String getOdometerLabel(MetricType4 type)
	{
		String result = null;
		switch(type)
		{
			case OdometerAll:
			case ActivityTypeOdometerAll:
			case ActivityOdometerAll:
			case RouteOdometerAll:
			{
				result = AppUtils.localize("StatsItemOdometerAllWithinGroup");
				break;
			}
			case OdometerThisYear:
			case ActivityTypeOdometerThisYear:
			case ActivityOdometerThisYear:
			case RouteOdometerThisYear:
			{
				result = AppUtils.localize("StatsItemOdometerThisYearWithinGroup");
				break;
			}
			case OdometerThisMonth:
			case ActivityTypeOdometerThisMonth:
			case ActivityOdometerThisMonth:
			case RouteOdometerThisMonth:
			{
				result = AppUtils.localize("StatsItemOdometerThisMonthWithinGroup");
				break;
			}
			case OdometerThisWeek:
			case ActivityTypeOdometerThisWeek:
			case ActivityOdometerThisWeek:
			case RouteOdometerThisWeek:
			{
				result = AppUtils.localize("StatsItemOdometerThisWeekWithinGroup");
				break;
			}
			case OdometerToday:
			case ActivityTypeOdometerToday:
			case ActivityOdometerToday:
			case RouteOdometerToday:
			{
				result = AppUtils.localize("StatsItemOdometerTodayWithinGroup");
				break;
			}
			case OdometerLastYear:
			case ActivityTypeOdometerLastYear:
			case ActivityOdometerLastYear:
			case RouteOdometerLastYear:
			{
				result = AppUtils.localize("StatsItemOdometerLastYearWithinGroup");
				break;
			}
			case OdometerLastMonth:
			case ActivityTypeOdometerLastMonth:
			case ActivityOdometerLastMonth:
			case RouteOdometerLastMonth:
			{
				result = AppUtils.localize("StatsItemOdometerLastMonthWithinGroup");
				break;
			}
			case OdometerLastWeek:
			case ActivityTypeOdometerLastWeek:
			case ActivityOdometerLastWeek:
			case RouteOdometerLastWeek:
			{
				result = AppUtils.localize("StatsItemOdometerLastWeekWithinGroup");
				break;
			}
			case OdometerYesterday:
			case ActivityTypeOdometerYesterday:
			case ActivityOdometerYesterday:
			case RouteOdometerYesterday:
			{
				result = AppUtils.localize("StatsItemOdometerYesterdayWithinGroup");
				break;
			}
		}
		return result;
	}

	/**
	 * Builds the JSON for sharing one local run, using the key names that the ServerRun getters
	 * read back. When runId is the run RunModel currently holds and it is running or stopped,
	 * names, icons and stats come from live RunModel state; otherwise they come from RunStore. A
	 * JSONException ends the build early and is logged, and the partly filled object is still
	 * returned.
	 */
	static JSONObject buildRunJson(int runId, double explicitRunTime, double explicitDistance)
	{
		JSONObject jsonObject = new JSONObject();
		try
		{
			// A non-empty UUID identifies the run on its own; without one the run is identified by
			// the encoded app instance id plus the local run id, matching the two RunKey forms.
			String runUUID = RunStore.getUuid(runId);
			if(AppUtils.isNotEmpty(runUUID))
				jsonObject.put("runUUID", runUUID);
			else
			{
				jsonObject.put("appInstanceIDEncoded", AppUtils.encodeAppInstanceId(AppUtils.appInstanceId));
				jsonObject.put("runID", runId);
			}
			String routeName = null;
			String locality = null;
			// Locality is loaded separately, with only the Locality field, so that the branches
			// below can decide whether to replace it with a route label or route name.
			RunStore localityRun = RunStore.loadRun(runId, OptionSet.of(RunField.Locality));
			if(localityRun != null)
				locality = localityRun.getLocality();
			// Defaults to Done; only the live run changes it, and the result is passed on to
			// addIcons and addStats to choose between live and stored data.
			RouteStatus shareRunState = RouteStatus.Done;
			// Value kept when neither branch below assigns a route id, for example when the stored
			// run cannot be loaded.
			int routeId = -2;
			boolean running = false;
			Activity2 activity = null;
			// A run counts as live only when it is the run RunModel currently holds and its state
			// is Running or Stopped; every other state maps to Done.
			if(runId == RunModel.getRunId())
			{
				RunState runState = RunModel.getRunState();
				shareRunState = runState == RunState.Running ? RouteStatus.Running : (runState == RunState.Stopped ? RouteStatus.Stopped : RouteStatus.Done);
				if(shareRunState == RouteStatus.Running || shareRunState == RouteStatus.Stopped)
					running = true;
			}
			if(running)
			{
				// shareRunState is written only for live runs; getShareRunState on the receiving
				// side defaults to Done when the key is absent.
				jsonObject.put("shareRunState", shareRunState.getCode());
				routeId = RunModel.getRouteId();
				RunModel.RouteLabel routeLabel = RunModel.getRouteLabel();
				// For a live run the route label replaces the locality when the label is planned,
				// a route is set, or no locality was stored.
				if(routeLabel.isPlanned() || routeId != 0 || AppUtils.length(locality) <= 0)
					locality = routeLabel.getLabel();
				// Live runs take the activity from RunModel, while finished runs look it up by
				// their stored activity id below.
				activity = RunModel.getActiveActivity();
				routeName = locality;
			}
			else
			{
				// For a finished run, a nonzero route id or a missing locality means the route's
				// name is used instead of the locality.
				RunStore routeRun = RunStore.loadRun(runId, OptionSet.ofAll(RunField.RouteID, RunField.ActivityID, RunField.BitsEnd));
				if(routeRun != null)
				{
					routeId = routeRun.getRouteId();
					if(routeId != 0 || AppUtils.length(locality) <= 0)
						locality = Route.getRouteName(routeId);
					activity = Activity2.getById(routeRun.getActivityId());
					routeName = locality;
				}
			}
			// The resolved name is written only when non-empty, so getTitle may find no routeName
			// and fall back to the activity name.
			if(AppUtils.length(routeName) > 0)
				jsonObject.put("routeName", routeName);
			if(activity != null)
			{
				String activityName = activity.getFullName();
				jsonObject.put("activityName", activityName);
				int activityTypeId = activity.getActivityType().getId();
				jsonObject.put("activityTypeID", activityTypeId);
			}
			// product and localLabel are written for every run; getTitle appends localLabel to the
			// displayed title.
			jsonObject.put("product", AppUtils.getProductName());
			jsonObject.put("localLabel", FriendsManager.getLocalLabel());
			// The start time is stored as a UTC string via SqlStatement.formatUtcDate, the form
			// getStartTimeString parses back.
			RunStore startRun = RunStore.loadRun(runId, OptionSet.ofAll(RunField.StartTime, RunField.StartTimeZone, RunField.BitsEnd));
			if(startRun != null)
			{
				TimePoint startTime = startRun.getStartTime();
				String startTimeString = SqlStatement.formatUtcDate(startTime);
				jsonObject.put("startTime", startTimeString);
				String timeZone = startRun.getStartTimeZone().getID();
				jsonObject.put("startTimeZone", timeZone);
			}
			// addWeather receives the live flag so it reads current weather for a live run and the
			// cached summary otherwise.
			addWeather(jsonObject, runId, running);
			// Comments cached for the run are read from one of two tables depending on whether it
			// has a UUID, and the bind below must test the same condition so the placeholder
			// receives the matching key.
			SqlStatement query = AppUtils.isNotEmpty(runUUID) ? SqlStatement.getCached("SELECT commentsArray FROM runCommentsUUID WHERE runUUID=?") : SqlStatement.getCached("SELECT commentsArray FROM runComments WHERE runID=?");
			if(AppUtils.isNotEmpty(runUUID))
				query.bindString(runUUID);
			else
				query.bindInt(runId);
			// Only the first row is used, and an empty array is not written, so the receiver's
			// commentsArray is absent rather than empty.
			if(query.step())
			{
				JSONArray commentsJson = query.getJsonArray();
				if(AppUtils.isNotEmpty(commentsJson))
					jsonObject.put("commentsArray", commentsJson);
			}
			// Resets the cached statement after use, whether or not a row was found, so the next
			// getCached call can reuse it.
			query.resetAndDeactivate();
			// Icons and stats run last because they need the route id and share state resolved
			// above.
			addIcons(jsonObject, runId, routeId, shareRunState);
			addStats(jsonObject, runId, routeId, activity, shareRunState, explicitRunTime, explicitDistance);
		}
		catch(JSONException e)
		{
			AppLog.logFormatted("ServerRun.runJSONObjectForRun", "exception, %s", e.toString());
		}
		return jsonObject;
	}

	/**
	 * The cutoff is held per run by FriendsManager and set through applyTimestamp; isRecent and
	 * RunComment.isWithinWindow treat it as the earliest time that counts.
	 */
	private TimePoint getCutoffTime()
	{
		return FriendsManager.getViewTime(this);
	}

	// Paths are stored as 8 bytes per point (latitude, longitude); icons as 12 bytes (type, latitude, longitude).
	private static void addIcons(JSONObject runJson, int runId, int routeId, RouteStatus runState)
	{
		// Encodes the map data for the run into "currentPath", "icons" and their hashes, each
		// Base64 URL-safe without padding. Indoor runs get a single point at the stored map
		// center, live runs use the current MapUpdateController state, and finished runs read the
		// stored series. Nothing is written when maps are disabled.
		if(!AppUtils.mapsEnabled)
			return;
		// Live means Running or Stopped, the same rule buildRunJson used when it chose
		// shareRunState.
		boolean isMonitoring = runState == RouteStatus.Running || runState == RouteStatus.Stopped;
		if(RunStore.usesIndoors(runId))
		{
			RunStore.GeoPoint mapCenter = RunStore.getMapCenter(runId);
			double latitude = mapCenter.getLatitude();
			double longitude = mapCenter.getLongitude();
			// An invalid center means neither path nor icons are written for an indoor run.
			if(AppUtils.isValidCoordinate(latitude, longitude))
			{
				// One point only; EncodedPath will read the int at offset 0 as getX and the int at
				// offset 4 as getY.
				byte[] currentPath = new byte[8];
				// When the offset flag is on and TrackPoint.isOutOfChina returns true for the
				// point, it is converted with wgs84ToGcj02 before encoding, and the converted
				// values are reused for the icon below.
				if(AppUtils.chinaGPSOffset && TrackPoint.isOutOfChina(latitude, longitude))
				{
					LatLng gcjPoint = TrackPoint.wgs84ToGcj02(latitude, longitude);
					latitude = gcjPoint.latitude;
					longitude = gcjPoint.longitude;
				}
				RecordBase.writeInt(currentPath, 0, ActivityMapper.degreesToInt(latitude));
				RecordBase.writeInt(currentPath, 4, ActivityMapper.degreesToInt(longitude));
				try
				{
					// Each hash is taken over the raw bytes that were encoded, not over the Base64
					// text.
					String encodedString = Base64.encodeToString(currentPath, Base64.URL_SAFE | Base64.NO_PADDING);
					runJson.put("currentPath", encodedString);
					byte[] hash = HashUtils.sha1(currentPath);
					encodedString = Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_PADDING);
					runJson.put("currentPathHash", encodedString);
					// A single-point path is always marked not smooth.
					runJson.put("currentPathSmooth", false);
				}
				catch(JSONException e)
				{
					AppLog.logFormatted("ServerRun.addMapToRunJSONObject", "currentPath, exception, %s", e.toString());
				}
				ArrayList<Integer> iconsList = new ArrayList<>();
				// Only Running gets the Current marker; Stopped and Done runs get Finish at the
				// same position.
				if(runState == RouteStatus.Running)
					iconsList.add(RunIcon.IconType.Current.getCode());
				else
					iconsList.add(RunIcon.IconType.Finish.getCode());
				iconsList.add(ActivityMapper.degreesToInt(latitude));
				iconsList.add(ActivityMapper.degreesToInt(longitude));
				int count = iconsList.size();
				// One 4-byte int per list entry, written in list order, which is why every marker
				// adds exactly three entries: type, latitude, longitude.
				byte[] iconsData = new byte[count * 4];
				int iconsOffset = 0;
				for(int i = 0; i < count; i++)
				{
					RecordBase.writeInt(iconsData, iconsOffset, iconsList.get(i));
					iconsOffset = iconsOffset + 4;
				}
				try
				{
					final String iconsBytes = Base64.encodeToString(iconsData, Base64.URL_SAFE | Base64.NO_PADDING);
					runJson.put("icons", iconsBytes);
					byte[] iconsHashBytes = HashUtils.sha1(iconsData);
					String iconsHash = Base64.encodeToString(iconsHashBytes, Base64.URL_SAFE | Base64.NO_PADDING);
					runJson.put("iconsHash", iconsHash);
				}
				catch(JSONException e)
				{
					AppLog.logFormatted("ServerRun.addMapToRunJSONObject", "icons, exception, %s", e.toString());
				}
			}
		}
		else if(isMonitoring)
		{
			// Builds one snapshot of the live map state; every path point and marker below comes
			// from this snapshot.
			MapUpdateController.MapDataState mapState = MapUpdateController.buildMapState();
			RunDataSeries currentPath = mapState.getCurrentPath();
			if(currentPath != null)
			{
				int count = currentPath.size2();
				if(count > 0)
				{
					// Sized for every point, but points failing isValidCoordinate are skipped, so
					// the offset can stop short and the remaining bytes stay zero; the whole
					// buffer is still encoded and hashed.
					byte[] currentPathData = new byte[count * 4 * 2];
					int currentPathOffset = 0;
					for(int i = 0; i < count; i++)
					{
						double latitude = currentPath.getLatitude(i);
						double longitude = currentPath.getLongitude(i);
						if(AppUtils.isValidCoordinate(latitude, longitude))
						{
							if(AppUtils.chinaGPSOffset && TrackPoint.isOutOfChina(latitude, longitude))
							{
								LatLng gcjPoint = TrackPoint.wgs84ToGcj02(latitude, longitude);
								latitude = gcjPoint.latitude;
								longitude = gcjPoint.longitude;
							}
							RecordBase.writeInt(currentPathData, currentPathOffset, ActivityMapper.degreesToInt(latitude));
							currentPathOffset = currentPathOffset + 4;
							RecordBase.writeInt(currentPathData, currentPathOffset, ActivityMapper.degreesToInt(longitude));
							currentPathOffset = currentPathOffset + 4;
						}
					}
					try
					{
						String encodedString = Base64.encodeToString(currentPathData, Base64.URL_SAFE | Base64.NO_PADDING);
						runJson.put("currentPath", encodedString);
						byte[] hash = HashUtils.sha1(currentPathData);
						encodedString = Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_PADDING);
						runJson.put("currentPathHash", encodedString);
						// The smooth flag here is whatever the map state reports as coarse for the
						// current path.
						runJson.put("currentPathSmooth", mapState.isCurrentPathCoarse());
					}
					catch(JSONException e)
					{
						AppLog.logFormatted("ServerRun.addMapToRunJSONObject", "currentPath, exception, %s", e.toString());
					}
				}
			}
			ArrayList<Integer> iconsList = new ArrayList<>();
			// The Current marker needs both a Running state and a known position, so Stopped runs
			// omit it.
			if(runState == RouteStatus.Running && mapState.getCurrentPosition() != null)
			{
				iconsList.add(RunIcon.IconType.Current.getCode());
				iconsList.add(ActivityMapper.degreesToInt(mapState.getCurrentPosition().getLatitude()));
				iconsList.add(ActivityMapper.degreesToInt(mapState.getCurrentPosition().getLongitude()));
			}
			if(mapState.getBestPosition() != null)
			{
				iconsList.add(RunIcon.IconType.Best.getCode());
				iconsList.add(ActivityMapper.degreesToInt(mapState.getBestPosition().getLatitude()));
				iconsList.add(ActivityMapper.degreesToInt(mapState.getBestPosition().getLongitude()));
			}
			if(mapState.getMedianPosition() != null)
			{
				iconsList.add(RunIcon.IconType.Median.getCode());
				iconsList.add(ActivityMapper.degreesToInt(mapState.getMedianPosition().getLatitude()));
				iconsList.add(ActivityMapper.degreesToInt(mapState.getMedianPosition().getLongitude()));
			}
			if(mapState.getWorstPosition() != null)
			{
				iconsList.add(RunIcon.IconType.Worst.getCode());
				iconsList.add(ActivityMapper.degreesToInt(mapState.getWorstPosition().getLatitude()));
				iconsList.add(ActivityMapper.degreesToInt(mapState.getWorstPosition().getLongitude()));
			}
			// Each competitor gets code Competitor + id, for example id 3 gives 53, while an id
			// taking the code above CompetitorMax, such as 60 giving 110, is dropped. Positions
			// and ids are read by the same index, so both lists must have the same length.
			if(mapState.getCompetitorPositions() != null)
			{
				for(int i = 0; i < mapState.getCompetitorPositions().size(); i++)
				{
					TrackPoint point = mapState.getCompetitorPositions().get(i);
					int competitorId = mapState.getCompetitorIds().get(i);
					int competitorIcon = RunIcon.IconType.Competitor.getCode() + competitorId;
                    if(competitorIcon <= RunIcon.IconType.CompetitorMax.getCode())
                    {
                        iconsList.add(competitorIcon);
                        iconsList.add(ActivityMapper.degreesToInt(point.getLatitude()));
                        iconsList.add(ActivityMapper.degreesToInt(point.getLongitude()));
                    }
				}
			}
			// Start, finish, interval and split markers come from the run being recorded when
			// there is a current path, otherwise from the target run; with neither, no route
			// markers are added.
			if(mapState.getCurrentPath() != null)
				addRouteIcons(mapState.getCurrentId(), iconsList, runState);
			else if(mapState.getTargetPath() != null)
				addRouteIcons(mapState.getTargetId(), iconsList, runState);
			// Unlike the finished-run branch, the icons key and its hash are written even when the
			// list is empty.
			int iconCount = iconsList.size();
			byte[] iconsDataBytes = new byte[iconCount * 4];
			int iconsOffset = 0;
			for(int i = 0; i < iconCount; i++)
			{
				RecordBase.writeInt(iconsDataBytes, iconsOffset, iconsList.get(i));
				iconsOffset = iconsOffset + 4;
			}
			try
			{
				String icons = Base64.encodeToString(iconsDataBytes, Base64.URL_SAFE | Base64.NO_PADDING);
				runJson.put("icons", icons);
				byte[] iconsHashBytes = HashUtils.sha1(iconsDataBytes);
				icons = Base64.encodeToString(iconsHashBytes, Base64.URL_SAFE | Base64.NO_PADDING);
				runJson.put("iconsHash", icons);
			}
			catch(JSONException e)
			{
				AppLog.logFormatted("ServerRun.addMapToRunJSONObject", "icons, exception, %s", e.toString());
			}
		}
		else
		{
			// Finished run: the stored series for this run, plus, on a real route, the series of
			// the route's official run found through Route.resolveOfficialRunId, kept as a
			// fallback source of markers.
			RunDataSeries altitudeDataSeries = ZoneSeries.tryCreate(runId);
			ZoneSeries altitudeDataSeriesBenchmark = null;
			int benchmarkRouteId = -1;
			if(Route.isRealRouteId(routeId))
			{
				benchmarkRouteId = Route.resolveOfficialRunId(routeId);
				if(RunStore.isValidRunId(benchmarkRouteId))
					altitudeDataSeriesBenchmark = ZoneSeries.tryCreate(benchmarkRouteId);
			}
			if(altitudeDataSeries != null)
			{
				int count = altitudeDataSeries.size2();
				if(count > 0)
				{
					// Points here are written without the validity check or the offset conversion
					// used in the other branches.
					byte[] currentPathData = new byte[count * 4 * 2];
					int currentPathOffset = 0;
					for(int i = 0; i < count; i++)
					{
						RecordBase.writeInt(currentPathData, currentPathOffset, ActivityMapper.degreesToInt(altitudeDataSeries.getLatitude(i)));
						currentPathOffset = currentPathOffset + 4;
						RecordBase.writeInt(currentPathData, currentPathOffset, ActivityMapper.degreesToInt(altitudeDataSeries.getLongitude(i)));
						currentPathOffset = currentPathOffset + 4;
					}
					try
					{
						String currentPath = Base64.encodeToString(currentPathData, Base64.URL_SAFE | Base64.NO_PADDING);
						runJson.put("currentPath", currentPath);
						byte[] pathHash = HashUtils.sha1(currentPathData);
						currentPath = Base64.encodeToString(pathHash, Base64.URL_SAFE | Base64.NO_PADDING);
						runJson.put("currentPathHash", currentPath);
						// The path is marked smooth when the series' average speed is below 25.0.
						boolean isSmooth = altitudeDataSeries.getData().getAverageSpeed() < 25.0;
						runJson.put("currentPathSmooth", isSmooth);
					}
					catch(JSONException e)
					{
						AppLog.logFormatted("ServerRun.addMapToRunJSONObject", "currentPath, exception, %s", e.toString());
					}
				}
			}
			ArrayList<Integer> iconsList = new ArrayList<>();
			// Markers come from this run when its series exists, otherwise from the benchmark run;
			// icons are written only when at least one marker resulted.
			if(altitudeDataSeries != null)
				addRouteIcons(runId, iconsList, runState);
			else if(altitudeDataSeriesBenchmark != null)
				addRouteIcons(benchmarkRouteId, iconsList, runState);
			int count = iconsList.size();
			if(count > 0)
			{
				byte[] currentPathData = new byte[count * 4];
				int currentPathOffset = 0;
				for(int i = 0; i < count; i++)
				{
					RecordBase.writeInt(currentPathData, currentPathOffset, iconsList.get(i));
					currentPathOffset = currentPathOffset + 4;
				}
				try
				{
					String currentPath = Base64.encodeToString(currentPathData, Base64.URL_SAFE | Base64.NO_PADDING);
					runJson.put("icons", currentPath);
					byte[] iconsHash = HashUtils.sha1(currentPathData);
					currentPath = Base64.encodeToString(iconsHash, Base64.URL_SAFE | Base64.NO_PADDING);
					runJson.put("iconsHash", currentPath);
				}
				catch(JSONException e)
				{
					AppLog.logFormatted("ServerRun.addMapToRunJSONObject", "icons, exception, %s", e.toString());
				}
			}
		}
	}

	/**
	 * Appends route markers as type, latitude int, longitude int triples: Finish at the last
	 * elevation point unless the run is Running, then Start at the first point, then one marker
	 * per completed interval and per split when those features are on. Does nothing for an invalid
	 * run id, a missing elevation record or zero points.
	 */
	private static void addRouteIcons(int runId, ArrayList<Integer> iconsList, RouteStatus runState)
	{
		if(RunStore.isValidRunId(runId))
		{
			ElevationData altitudeData = ElevationData.getPrimary(runId);
			if(altitudeData != null)
			{
				int count = altitudeData.getPointCount();
				if(count > 0)
				{
					if(runState != RouteStatus.Running)
					{
						iconsList.add(RunIcon.IconType.Finish.getCode());
						// The startValue and endValue of an elevation point are encoded as the
						// latitude and longitude of the marker.
						iconsList.add(ActivityMapper.degreesToInt(altitudeData.getPoints()[count - 1].startValue));
						iconsList.add(ActivityMapper.degreesToInt(altitudeData.getPoints()[count - 1].endValue));
					}
					iconsList.add(RunIcon.IconType.Start.getCode());
					iconsList.add(ActivityMapper.degreesToInt(altitudeData.getPoints()[0].startValue));
					iconsList.add(ActivityMapper.degreesToInt(altitudeData.getPoints()[0].endValue));
					if(AppUtils.intervalsEnabled)
					{
						TrackRecord lapSet = TrackRecord.create(runId);
						// Interval markers are numbered from one by lap position: the lap at index
						// 0 gets 100 + 1 = 101. Pending laps are skipped but still use up their
						// number, so later numbers keep matching lap positions.
						for(int i = 0; i < lapSet.getCount(); i++)
						{
							IntervalInfo lap = lapSet.getSampleAt(i);
							if(!lap.isPending())
							{
								iconsList.add(RunIcon.IconType.Interval.getCode() + (i + 1));
								iconsList.add(ActivityMapper.degreesToInt(lap.getLatitude()));
								iconsList.add(ActivityMapper.degreesToInt(lap.getLongitude()));
							}
						}
					}
					if(AppUtils.splitsEnabled)
					{
						// Split length is one display unit converted back with 1 /
						// convertDistance(unit, 1.0), raised to the activity's own split distance
						// when that is larger. Kilometer splits use base 2000 and every other unit
						// base 1000, so the third split becomes 2003 or 1003.
						Activity2 activity = RunStore.getActivity(runId);
						DistanceUnit2 distanceUnit = activity.getDistanceUnit();
						boolean isKilometers = distanceUnit == DistanceUnit2.Kilometers;
						double distanceScale = 1.0 / AppUtils.convertDistance(distanceUnit, 1.0);
						if(activity.getSplitDistance() > distanceScale)
							distanceScale = activity.getSplitDistance();
						RideSeries splitSet = RideSeries.create(runId, distanceScale, distanceUnit);
						// Nothing is added unless the split set has at least one valid sample, and
						// splits with lap number 0 or below are skipped.
						if(splitSet.getValidCount() > 0)
						{
							int intervalCount = splitSet.getCount();
							for(int i = 0; i < intervalCount; i++)
							{
								ActivityMetrics split = splitSet.getSample(i);
								int splitNumber = split.getLapNumber();
								if(splitNumber > 0)
								{
									int iconType = isKilometers ? RunIcon.IconType.Kilometer.getCode() : RunIcon.IconType.Mile.getCode();
									iconsList.add(iconType + splitNumber);
									iconsList.add(ActivityMapper.degreesToInt(split.getLatitude()));
									iconsList.add(ActivityMapper.degreesToInt(split.getLongitude()));
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Fills "statsValue" and "statsOther" with one entry per metric in
	 * FriendsManager.getAllStatItems(), keyed by AppUtils.metricKey of the resolved metric code,
	 * and writes the three display lists. Each case writes only when its validity check passes, so
	 * a missing key means no data; buildStatEntries relies on that, and on statsOther carrying the
	 * extra code or text some metrics need. A JSONException stops the loop and is ignored, leaving
	 * what was written so far.
	 */
	private static void addStats(JSONObject runJSONObject, int runId, int routeId, Activity2 activity, RouteStatus runState, double runTime, double distance)
	{
		// inProgress chooses between RunModel's live values and values stored in RunStore for
		// nearly every metric below.
		boolean inProgress = runState == RouteStatus.Running || runState == RouteStatus.Stopped;
		double currentRunTime = -1;
		double currentDistance = -1;
		// Run time priority: the caller's explicit value when valid, then RunModel for a live run,
		// then the stored run time; -1 marks it unknown, which the validity checks below reject.
		if(AppUtils.isValidTime(runTime))
			currentRunTime = runTime;
		else if(inProgress)
		{
			Double liveRunTime = RunModel.getDistance();
			if(liveRunTime != null)
				currentRunTime = liveRunTime;
		}
		else
		{
			RunStore run = RunStore.loadRun(runId, OptionSet.of(RunField.RunTime));
			if(run != null)
				currentRunTime = run.getRunTime();
		}
		// Distance follows the same priority as run time: explicit value, live total, stored
		// distance.
		if(AppUtils.isValidDistance(distance))
			currentDistance = distance;
		else if(inProgress)
			currentDistance = RunModel.getDistanceTotal();
		else
		{
			RunStore distanceRun = RunStore.loadRun(runId, OptionSet.of(RunField.Distance));
			if(distanceRun != null)
				currentDistance = distanceRun.getDistance();
		}
		try
		{
			// The metric lists chosen for the summary, workout and detail views are copied from
			// FriendsManager; getSummaryStats, getWorkoutStats and getDetailStats read them back.
			JSONArray statsArray = MetricType4.toJson(FriendsManager.getSummaryStats());
			runJSONObject.put("summaryStats", statsArray);
			JSONArray workoutStatsArray = MetricType4.toJson(FriendsManager.getWorkoutStats());
			runJSONObject.put("workoutStats", workoutStatsArray);
			JSONArray detailStatsArray = MetricType4.toJson(FriendsManager.getDetailStatsItems());
			runJSONObject.put("detailStats", detailStatsArray);
			// Both objects are attached before the loop fills them; org.json's put stores the
			// object reference, so entries added later still appear in runJSONObject.
			JSONObject statsValue = new JSONObject();
			runJSONObject.put("statsValue", statsValue);
			JSONObject statsOther = new JSONObject();
			runJSONObject.put("statsOther", statsOther);
			Set<MetricType4> allStatItems = FriendsManager.getAllStatItems();
			for(MetricType4 metricType : allStatItems)
			{
				// The bike flag lets resolveMetric swap in a metric variant for the activity; a
				// null activity counts as not bike. The resolved metric also decides the key, so
				// buildStatEntries must resolve the same way.
				metricType = AppUtils.resolveMetric(metricType, activity != null && activity.getType().isAssignBike());
				String key = AppUtils.metricKey(metricType.getCode());
				// Scratch holders reused by several cases; each case assigns them before reading.
				Integer intValue = -1;
				Double doubleValue = -1.0;
				switch(metricType)
				{
					case RunTime:
					{
						if(AppUtils.isValidTime(currentRunTime))
							statsValue.put(key, currentRunTime);
						break;
					}
					case StoppedTime:
					{
						// -1 marks unknown stopped time; it is written only when isValidTime
						// accepts the live or stored value.
						double stoppedTime = -1;
						if(inProgress)
							stoppedTime = RunModel.getAltitude();
						else
						{
							RunStore run = RunStore.loadRun(runId, OptionSet.of(RunField.StoppedTime));
							if(run != null)
								stoppedTime = run.getStoppedTime();
						}
						if(AppUtils.isValidTime(stoppedTime))
							statsValue.put(key, stoppedTime);
						break;
					}
					case Distance:
					{
						if(AppUtils.isValidDistance(currentDistance))
							statsValue.put(key, currentDistance);
						break;
					}
					case RemainingDistance:
					{
						if(inProgress)
						{
							// Remaining distance only exists while a run is live; a finished run
							// never writes it.
							Double remainingDistance = RunModel.getRemainingDistance();
							if(remainingDistance != null && AppUtils.isValidDistance(remainingDistance))
								statsValue.put(key, remainingDistance);
						}
						break;
					}
					case Elevation:
					{
						if(inProgress)
						{
							Double elevation = RunModel.getCurrentPace();
							if(elevation != null && AppUtils.isValidAltitude(elevation))
								statsValue.put(key, elevation);
						}
						break;
					}
					case Calories:
					{
						double calories = -1;
						if(inProgress)
							calories = RunModel.getEnergy();
						else
						{
							RunStore run = RunStore.loadRun(runId, OptionSet.of(RunField.Calories));
							if(run != null)
								calories = run.getCalories();
						}
						// AppUtils.isValidValue guards amounts such as calories, ascent and
						// descent, so the -1 default is rejected.
						if(AppUtils.isValidValue(calories))
							statsValue.put(key, calories);
						break;
					}
					case Ascent:
					{
						double ascent = -1;
						if(inProgress)
							ascent = RunModel.getTotalAscent();
						else
						{
							RunStore run = RunStore.loadRun(runId, OptionSet.of(RunField.Ascent));
							if(run != null)
								ascent = run.getAscent();
						}
						if(AppUtils.isValidValue(ascent))
							statsValue.put(key, ascent);
						break;
					}
					case FromAnyBMWTime:
					{
						if(AppUtils.isValidTime(currentRunTime))
						{
							// The faster-level lookup decides which comparison is reported: Median
							// and Worst map to their own metric codes and any other level to
							// FromBestTime. statsOther stores that code so buildStatEntries can
							// pick the label, and statsValue stores the delta.
							Route.NearestFasterLevel fasterLevel = Route.findNearestFasterLevel(currentRunTime, runId);
							if(fasterLevel.getLevel() == ComparisonMode.Median)
							{
								statsOther.put(key, MetricType4.FromMedianTime.getCode());
								statsValue.put(key, fasterLevel.getDelta());
							}
							else if(fasterLevel.getLevel() == ComparisonMode.Worst)
							{
								statsOther.put(key, MetricType4.FromWorstTime.getCode());
								statsValue.put(key, fasterLevel.getDelta());
							}
							else
							{
								statsOther.put(key, MetricType4.FromBestTime.getCode());
								statsValue.put(key, fasterLevel.getDelta());
							}
						}
						break;
					}
					case FromAnyBMWDistance:
					{
						if(AppUtils.isValidDistance(currentDistance))
						{
							// Mirrors the time case using the nearest slower level for distance;
							// statsOther receives FromMedianDistance, FromWorstDistance or
							// FromBestDistance.
							Route.NearestSlowerLevel slowerLevel = Route.findNearestSlowerLevel(currentDistance, runId);
							if(slowerLevel.getLevel() == ComparisonMode.Median)
							{
								statsOther.put(key, MetricType4.FromMedianDistance.getCode());
								statsValue.put(key, slowerLevel.getDelta());
							}
							else if(slowerLevel.getLevel() == ComparisonMode.Worst)
							{
								statsOther.put(key, MetricType4.FromWorstDistance.getCode());
								statsValue.put(key, slowerLevel.getDelta());
							}
							else
							{
								statsOther.put(key, MetricType4.FromBestDistance.getCode());
								statsValue.put(key, slowerLevel.getDelta());
							}
						}
						break;
					}
					case Route:
					{
						// Route label and planned flag come from RunModel whether or not this run
						// is live; buildStatEntries picks the "Path" label when the flag is true.
						RunModel.RouteLabel routeLabel = RunModel.getRouteLabel();
						statsValue.put(key, routeLabel.getLabel());
						statsOther.put(key, routeLabel.isPlanned());
						break;
					}
					case RemainingTime:
					{
						if(inProgress && AppUtils.isValidTime(currentRunTime))
						{
							// RunModel computes the remaining time from the resolved run time, so
							// this needs both a live run and a valid time.
							Double remainingTime = RunModel.getRemainingTime(currentRunTime);
							if(remainingTime != null && AppUtils.isValidTime(remainingTime))
								statsValue.put(key, remainingTime);
						}
						break;
					}
					case Activity:
					{
						statsValue.put(key, activity.getFullName());
						break;
					}
					case FromCompetitorsTime:
					{
						// Competitor comparisons apply only on a real route with at least one
						// stored run; the first run id from Route.getRunIds is the one compared,
						// and its competitor's display text goes into statsOther as the label.
						if(Route.isRealRouteId(routeId) && AppUtils.isValidTime(currentRunTime))
						{
							ArrayList<Integer> competitorRunIds = Route.getRunIds(routeId);
							if(competitorRunIds.size() > 0)
							{
								int competitorRunId = competitorRunIds.get(0);
								statsValue.put(key, Route.getAheadBy(currentRunTime, runId, competitorRunId));
								statsOther.put(key, getCompetitorMessage(competitorRunId));
							}
						}
						break;
					}
					case FromCompetitorsDistance:
					{
						if(Route.isRealRouteId(routeId) && AppUtils.isValidDistance(currentDistance))
						{
							ArrayList<Integer> competitorRunIds = Route.getRunIds(routeId);
							if(competitorRunIds.size() > 0)
							{
								int competitorRunId = competitorRunIds.get(0);
								statsValue.put(key, Route.getBehindBy(currentDistance, runId, competitorRunId));
								statsOther.put(key, getCompetitorMessage(competitorRunId));
							}
						}
						break;
					}
					case Descent:
					{
						double descent = -1;
						if(inProgress)
							descent = RunModel.getDistancePerStep();
						else
						{
							RunStore run = RunStore.loadRun(runId, OptionSet.of(RunField.Descent));
							if(run != null)
								descent = run.getDescentValue();
						}
						if(AppUtils.isValidValue(descent))
							statsValue.put(key, descent);
						break;
					}
					case Grade:
					{
						if(inProgress)
						{
							Double grade = RunModel.getSpeedLive();
							if(grade != null)
								statsValue.put(key, grade);
						}
						break;
					}
					case Speed:
					{
						if(inProgress)
						{
							Double speed = RunModel.getSpeedFallback();
							if(speed != null && AppUtils.isValidSpeed(speed))
								statsValue.put(key, speed);
						}
						break;
					}
					case Pace:
					{
						if(inProgress)
						{
							Double pace = RunModel.getPaceValue();
							if(pace != null && AppUtils.isValidPace(pace))
								statsValue.put(key, pace);
						}
						break;
					}
					case AverageSpeed:
					{
						double averageSpeed = -1;
						if(inProgress)
						{
							Double liveValue = RunModel.getAvgPower();
							if(liveValue != null)
								averageSpeed = liveValue;
						}
						else
						{
							RunStore run = RunStore.loadRun(runId, OptionSet.of(RunField.AverageSpeed));
							if(run != null)
								averageSpeed = run.getAverageSpeed();
						}
						if(AppUtils.isValidSpeed(averageSpeed))
							statsValue.put(key, averageSpeed);
						break;
					}
					case AveragePace:
					{
						double averagePace = -1;
						if(inProgress)
						{
							Double liveValue = RunModel.getAveragePace();
							if(liveValue != null)
								averagePace = liveValue;
						}
						else
						{
							RunStore run = RunStore.loadRun(runId, OptionSet.of(RunField.AveragePace));
							if(run != null)
								averagePace = run.getAveragePace();
						}
						if(AppUtils.isValidPace(averagePace))
							statsValue.put(key, averagePace);
						break;
					}
					case FastestSpeed:
					{
						double fastestSpeed = -1;
						if(inProgress)
						{
							Double liveValue = RunModel.getFastestSpeed();
							if(liveValue != null)
								fastestSpeed = liveValue;
						}
						else
						{
							RunStore run = RunStore.loadRun(runId, OptionSet.of(RunField.MaxSpeed));
							if(run != null)
								fastestSpeed = run.getMaxSpeed();
						}
						if(AppUtils.isValidSpeed(fastestSpeed))
							statsValue.put(key, fastestSpeed);
						break;
					}
					case FastestPace:
					{
						double fastestPace = -1;
						if(inProgress)
						{
							Double liveValue = RunModel.getPeakSpeed();
							if(liveValue != null)
								fastestPace = liveValue;
						}
						else
						{
							RunStore run = RunStore.loadRun(runId, OptionSet.of(RunField.MinPace));
							if(run != null)
								fastestPace = run.getMinPace();
						}
						if(AppUtils.isValidPace(fastestPace))
							statsValue.put(key, fastestPace);
						break;
					}
					case CurrentSplitAverageSpeed:
					case PreviousSplitAverageSpeed:
					case TrailingSplitAverageSpeed:
					{
						// Split metrics ask RunStore for the segment chosen by
						// AppUtils.segmentPeriodOf(metricType), so the current, previous and
						// trailing variants share one case.
						doubleValue = RunStore.splitAvgSpeed(runId, AppUtils.segmentPeriodOf(metricType));
						if(doubleValue != null && AppUtils.isValidSpeed(doubleValue))
							statsValue.put(key, doubleValue);
						break;
					}
					case CurrentSplitAveragePace:
					case PreviousSplitAveragePace:
					case TrailingSplitAveragePace:
					{
						doubleValue = RunStore.splitAvgPace(runId, AppUtils.segmentPeriodOf(metricType));
						if(doubleValue != null && AppUtils.isValidPace(doubleValue))
							statsValue.put(key, doubleValue);
						break;
					}
					case Direction:
					{
						// The direction is sent as its enum code, which buildStatEntries turns
						// back into a localized compass abbreviation; None is not sent.
						RunModel.CompassDirection direction = RunModel.getWindDirection();
						if(direction != RunModel.CompassDirection.None)
							statsValue.put(key, direction.getCode());
						break;
					}
					case TotalTime:
					{
						if(AppUtils.isValidTime(currentRunTime))
						{
							// Stopped time starts at 0 here, unlike the StoppedTime case, so a run
							// without a stopped-time record still reports total time equal to run
							// time; for example 1800 run plus 120 stopped gives 1920.
							double stoppedTime = 0;
							if(inProgress)
								stoppedTime = RunModel.getAltitude();
							else
							{
								RunStore run = RunStore.loadRun(runId, OptionSet.of(RunField.StoppedTime));
								if(run != null)
									stoppedTime = run.getStoppedTime();
							}
							statsValue.put(key, currentRunTime + stoppedTime);
						}
						break;
					}
					case ArrivalTime:
					{
						TimePoint endTime = null;
						// Arrival is written as a UTC string, which buildStatEntries parses and
						// formats as a clock time.
						if(inProgress)
							endTime = RunModel.getEndTime();
						else
						{
							RunStore run = RunStore.loadRun(runId, OptionSet.of(RunField.EndTime));
							if(run != null)
								endTime = run.getEndTime();
						}
						if(endTime != null)
							statsValue.put(key, SqlStatement.formatUtcDate(endTime));
						break;
					}
					case HeartRate:
					{
						if(inProgress)
						{
							// Live-only metrics such as this heart rate, cycle cadence and instant
							// power have no stored fallback, so finished runs never carry them.
							Integer heartRate = RunModel.getCurrentCadence(true);
							if(heartRate != null && AppUtils.isValidHeartRate(heartRate))
								statsValue.put(key, heartRate);
						}
						break;
					}
					case AverageHeartRate:
					{
						intValue = 0;
						if(inProgress)
						{
							Integer liveValue = RunModel.getAvgHeartRate();
							if(liveValue != null)
								intValue = liveValue;
						}
						else
						{
							RunStore run = RunStore.loadRun(runId, OptionSet.of(RunField.AvgHeartRate));
							if(run != null)
								intValue = run.getAvgHeartRate();
						}
						if(AppUtils.isValidHeartRate(intValue))
							statsValue.put(key, intValue);
						break;
					}
					case MaximumHeartRate:
					{
						intValue = 0;
						if(inProgress)
						{
							Integer liveValue = RunModel.getMaxHeartRate();
							if(liveValue != null)
								intValue = liveValue;
						}
						else
						{
							RunStore run = RunStore.loadRun(runId, OptionSet.of(RunField.MaxHeartRate));
							if(run != null)
								intValue = run.getMaxHeartRate();
						}
						if(AppUtils.isValidHeartRate(intValue))
							statsValue.put(key, intValue);
						break;
					}
					case CycleCadence:
					{
						if(inProgress)
						{
							TimedIndex crankData = RunModel.getCurrentLap(true);
							if(crankData != null && AppUtils.isValidCadence(crankData.index))
								statsValue.put(key, crankData.index);
						}
						break;
					}
					case AverageCycleCadence:
					{
						intValue = -1;
						if(inProgress)
						{
							Integer liveValue = RunModel.getAvgCadence();
							if(liveValue != null)
								intValue = liveValue;
						}
						else
						{
							RunStore run = RunStore.loadRun(runId, OptionSet.of(RunField.AvgCrankRPM));
							if(run != null)
								intValue = run.getAvgCrankRpm();
						}
						if(AppUtils.isValidCadence(intValue))
							statsValue.put(key, intValue);
						break;
					}
					case MaximumCycleCadence:
					{
						intValue = -1;
						if(inProgress)
						{
							Integer liveValue = RunModel.getMaxCadence();
							if(liveValue != null)
								intValue = liveValue;
						}
						else
						{
							RunStore run = RunStore.loadRun(runId, OptionSet.of(RunField.MaxCrankRPM));
							if(run != null)
								intValue = run.getMaxCrankRpm();
						}
						if(AppUtils.isValidCadence(intValue))
							statsValue.put(key, intValue);
						break;
					}
					case FromBestTime:
					case FromMedianTime:
					case FromWorstTime:
					{
						if(AppUtils.isValidTime(currentRunTime))
						{
							// The metric picks the comparison mode, and the value is the other
							// run's figure minus this run's time, for example 1800 - 1750 = 50.
							ComparisonMode mode = ComparisonMode.Best;
							if(metricType == MetricType4.FromMedianTime)
								mode = ComparisonMode.Median;
							else if(metricType == MetricType4.FromWorstTime)
								mode = ComparisonMode.Worst;
							Double otherTime = RunModel.getOtherRunSpeed(runId, mode);
							if(otherTime != null)
								statsValue.put(key, otherTime - currentRunTime);
						}
						break;
					}
					case FromBestDistance:
					case FromMedianDistance:
					case FromWorstDistance:
					{
						// The value is this run's distance minus the other run's figure, for
						// example 5200 - 5000 = 200.
						ComparisonMode mode = ComparisonMode.Best;
						if(metricType == MetricType4.FromMedianDistance)
							mode = ComparisonMode.Median;
						else if(metricType == MetricType4.FromWorstDistance)
							mode = ComparisonMode.Worst;
						Double otherDistance = RunModel.getRouteSpeed(runId, mode);
						if(otherDistance != null)
							statsValue.put(key, currentDistance - otherDistance);
						break;
					}
					case ClockTime:
					{
						// Clock time is taken when the JSON is built, not when it is later
						// displayed.
						TimePoint now = TimePoint.now();
						statsValue.put(key, SqlStatement.formatUtcDate(now));
						break;
					}
					case ClimbSpeed:
					{
						Double climbSpeed = RunModel.getPowerZone();
						if(climbSpeed != null)
							statsValue.put(key, climbSpeed);
						break;
					}
					case OdometerAll:
					case OdometerThisYear:
					case OdometerThisMonth:
					case OdometerThisWeek:
					case OdometerToday:
					case OdometerLastYear:
					case OdometerLastMonth:
					case OdometerLastWeek:
					case OdometerYesterday:
					{
						// Odometer totals cover the range RunModel.getPeakTimeRange returns for
						// the metric's period; the plain variant writes nothing to statsOther.
						RunModel.TimeRange timeRange = RunModel.getPeakTimeRange(metricType);
						double odometer = RunModel.getStepsInRange(timeRange.getStartTime(), timeRange.getEndTime());
						statsValue.put(key, odometer);
						break;
					}
					case ActivityTypeOdometerAll:
					case ActivityTypeOdometerThisYear:
					case ActivityTypeOdometerThisMonth:
					case ActivityTypeOdometerThisWeek:
					case ActivityTypeOdometerToday:
					case ActivityTypeOdometerLastYear:
					case ActivityTypeOdometerLastMonth:
					case ActivityTypeOdometerLastWeek:
					case ActivityTypeOdometerYesterday:
					{
						// The sport-type odometer also stores the sport id in statsOther, which
						// buildStatEntries maps back to a localized sport name for the label.
						RunModel.TimeRange timeRange = RunModel.getPeakTimeRange(metricType);
						ActivityType sportType = activity.getActivityType();
						doubleValue = RunModel.getDistanceForSport(sportType, timeRange.getStartTime(), timeRange.getEndTime());
						statsValue.put(key, doubleValue);
						statsOther.put(key, sportType.getId());
						break;
					}
					case ActivityOdometerAll:
					case ActivityOdometerThisYear:
					case ActivityOdometerThisMonth:
					case ActivityOdometerThisWeek:
					case ActivityOdometerToday:
					case ActivityOdometerLastYear:
					case ActivityOdometerLastMonth:
					case ActivityOdometerLastWeek:
					case ActivityOdometerYesterday:
					{
						RunModel.TimeRange timeRange = RunModel.getPeakTimeRange(metricType);
						int activityId = activity.getActivityId();
						doubleValue = RunModel.getRouteDistanceBetween(activityId, timeRange.getStartTime(), timeRange.getEndTime());
						statsValue.put(key, doubleValue);
						// The name for the label comes from the plan matched to the activity when
						// one exists, otherwise from the activity's own name or its default.
						PlanStore.PlanMatch planMatch = PlanStore.findPlanOfActivity(activityId);
						String activityName;
						if(planMatch != null && planMatch.getPlan() != null)
							activityName = planMatch.getPlan().getName().getValue();
						else
							activityName = Activity2.getById(activityId).getNameOrDefault();
						statsOther.put(key, activityName);
						break;
					}
					case RouteOdometerAll:
					case RouteOdometerThisYear:
					case RouteOdometerThisMonth:
					case RouteOdometerThisWeek:
					case RouteOdometerToday:
					case RouteOdometerLastYear:
					case RouteOdometerLastMonth:
					case RouteOdometerLastWeek:
					case RouteOdometerYesterday:
					{
						// The route odometer stores the route name in statsOther for the label.
						RunModel.TimeRange timeRange = RunModel.getPeakTimeRange(metricType);
						doubleValue = RunModel.getDistanceForDevice(routeId, timeRange.getStartTime(), timeRange.getEndTime());
						statsValue.put(key, doubleValue);
						statsOther.put(key, Route.getRouteName(routeId));
						break;
					}
					case ClimbSpeedQuantum:
					{
						Double climbSpeed = RunModel.getPowerZone();
						if(climbSpeed != null)
							statsValue.put(key, EnergyTables.elevationBreakIndex(climbSpeed));
						break;
					}
					case BadGPSTime:
					{
						RunModel.BadGpsTime gpsError = RunModel.getGpsError();
						String gpsErrorValue = gpsError.getLabel();
						statsValue.put(key, gpsErrorValue);
						break;
					}
					case BatteryUsage:
					{
						double batteryUsage = 0;
						if(inProgress)
							batteryUsage = RunModel.getBatteryUsed();
						else
						{
							RunStore run = RunStore.loadRun(runId, OptionSet.of(RunField.BatteryUsage));
							if(run != null)
								batteryUsage = run.getBatteryUsage();
						}
						// Battery usage is written without any validity check and defaults to 0
						// when no stored run exists.
						statsValue.put(key, batteryUsage);
						break;
					}
					case BatteryLevel:
					{
						double batteryLevel = -1;
						if(inProgress)
							batteryLevel = RunModel.getBatteryLevel();
						else
						{
							RunStore run = RunStore.loadRun(runId, OptionSet.of(RunField.BatteryLevel));
							if(run != null)
								batteryLevel = run.getBatteryLevel();
						}
						// A negative battery level means unknown and is left out.
						if(batteryLevel >= 0)
							statsValue.put(key, batteryLevel);
						break;
					}
					case WheelRPM:
					{
						// WheelRPM and WheelRevs read two fields of one RunModel snapshot, count
						// and timestamp, and like CrankRevs they do not test inProgress.
						TimedValue wheelData = RunModel.getRunTimeSnapshot(true);
						if(wheelData != null && AppUtils.isValidCadence(wheelData.count))
							statsValue.put(key, wheelData.count);
						break;
					}
					case WheelRevs:
					{
						TimedValue wheelData = RunModel.getRunTimeSnapshot(true);
						if(wheelData != null && AppUtils.isValidValue(wheelData.timestamp))
							statsValue.put(key, wheelData.timestamp);
						break;
					}
					case CrankRevs:
					{
						TimedIndex crankData = RunModel.getCurrentLap(true);
						if(crankData != null && AppUtils.isValidValue(crankData.timestamp))
							statsValue.put(key, crankData.timestamp);
						break;
					}
					case CurrentSplitRunTime:
					case PreviousSplitRunTime:
					case TrailingSplitRunTime:
					{
						// The split and interval lookups from here on receive the caller's
						// explicit runTime and distance, not the resolved currentRunTime and
						// currentDistance.
						doubleValue = RunStore.splitRunTimeFor(runId, AppUtils.segmentPeriodOf(metricType), runTime, distance, false);
						if(doubleValue != null && AppUtils.isValidTime(doubleValue))
							statsValue.put(key, doubleValue);
						break;
					}
					case CurrentSplitStoppedTime:
					case PreviousSplitStoppedTime:
					case TrailingSplitStoppedTime:
					{
						doubleValue = RunStore.splitStoppedTimeFor(runId, AppUtils.segmentPeriodOf(metricType), runTime, distance, false);
						if(AppUtils.isValidTime(doubleValue))
							statsValue.put(key, doubleValue);
						break;
					}
					case CurrentSplitDistance:
					case PreviousSplitDistance:
					case TrailingSplitDistance:
					{
						doubleValue = RunStore.splitDistanceFor(runId, AppUtils.segmentPeriodOf(metricType), runTime, distance, false);
						if(AppUtils.isValidDistance(doubleValue))
							statsValue.put(key, doubleValue);
						break;
					}
					case CurrentSplitFastestSpeed:
					case PreviousSplitFastestSpeed:
					case TrailingSplitFastestSpeed:
					{
						doubleValue = RunStore.splitMaxSpeedFor(runId, AppUtils.segmentPeriodOf(metricType), runTime, distance, false);
						if(doubleValue != null && AppUtils.isValidSpeed(doubleValue))
							statsValue.put(key, doubleValue);
						break;
					}
					case CurrentSplitFastestPace:
					case PreviousSplitFastestPace:
					case TrailingSplitFastestPace:
					{
						doubleValue = RunStore.splitMinPaceFor(runId, AppUtils.segmentPeriodOf(metricType), runTime, distance, false);
						if(doubleValue != null && AppUtils.isValidPace(doubleValue))
							statsValue.put(key, doubleValue);
						break;
					}
					case CurrentSplitAscent:
					case PreviousSplitAscent:
					case TrailingSplitAscent:
					{
						doubleValue = RunStore.splitAscentFor(runId, AppUtils.segmentPeriodOf(metricType), runTime, distance, false);
						if(AppUtils.isValidValue(doubleValue))
							statsValue.put(key, doubleValue);
						break;
					}
					case CurrentSplitDescent:
					case PreviousSplitDescent:
					case TrailingSplitDescent:
					{
						doubleValue = RunStore.splitDescentFor(runId, AppUtils.segmentPeriodOf(metricType), runTime, distance, false);
						if(AppUtils.isValidValue(doubleValue))
							statsValue.put(key, doubleValue);
						break;
					}
					case CurrentSplitCalories:
					case PreviousSplitCalories:
					case TrailingSplitCalories:
					{
						doubleValue = RunStore.splitCalories(runId, AppUtils.segmentPeriodOf(metricType));
						if(AppUtils.isValidValue(doubleValue))
							statsValue.put(key, doubleValue);
						break;
					}
					case CurrentSplitAverageHeartRate:
					case PreviousSplitAverageHeartRate:
					case TrailingSplitAverageHeartRate:
					{
						Integer segmentValue = RunStore.splitAvgHeartRateFor(runId, AppUtils.segmentPeriodOf(metricType), runTime, distance, false);
						if(segmentValue != null && AppUtils.isValidHeartRate(segmentValue))
							statsValue.put(key, segmentValue);
						break;
					}
					case CurrentSplitMaximumHeartRate:
					case PreviousSplitMaximumHeartRate:
					case TrailingSplitMaximumHeartRate:
					{
						Integer segmentValue = RunStore.splitMaxHeartRateFor(runId, AppUtils.segmentPeriodOf(metricType), runTime, distance, false);
						if(segmentValue != null && AppUtils.isValidHeartRate(segmentValue))
							statsValue.put(key, segmentValue);
						break;
					}
					case CurrentSplitAverageCycleCadence:
					case PreviousSplitAverageCycleCadence:
					case TrailingSplitAverageCycleCadence:
					{
						Integer segmentValue = RunStore.splitAvgCadenceFor(runId, AppUtils.segmentPeriodOf(metricType), runTime, distance, false);
						if(segmentValue != null && AppUtils.isValidCadence(segmentValue))
							statsValue.put(key, segmentValue);
						break;
					}
					case CurrentSplitMaximumCycleCadence:
					case PreviousSplitMaximumCycleCadence:
					case TrailingSplitMaximumCycleCadence:
					{
						Integer segmentValue = RunStore.splitMaxCadenceFor(runId, AppUtils.segmentPeriodOf(metricType), runTime, distance, false);
						if(segmentValue != null && AppUtils.isValidCadence(segmentValue))
							statsValue.put(key, segmentValue);
						break;
					}
					case CurrentIntervalRunTime:
					case PreviousIntervalRunTime:
					{
						// Interval metrics use AppUtils.summaryPeriodOf to choose the current or
						// previous interval, where split metrics use segmentPeriodOf.
						doubleValue = RunStore.intervalRunTimeFor(runId, AppUtils.summaryPeriodOf(metricType), runTime, distance, false);
						if(doubleValue != null && AppUtils.isValidTime(doubleValue))
							statsValue.put(key, doubleValue);
						break;
					}
					case CurrentIntervalStoppedTime:
					case PreviousIntervalStoppedTime:
					{
						doubleValue = RunStore.intervalStoppedTimeFor(runId, AppUtils.summaryPeriodOf(metricType), runTime, distance, false);
						if(AppUtils.isValidTime(doubleValue))
							statsValue.put(key, doubleValue);
						break;
					}
					case CurrentIntervalDistance:
					case PreviousIntervalDistance:
					{
						doubleValue = RunStore.intervalDistanceFor(runId, AppUtils.summaryPeriodOf(metricType), runTime, distance, false);
						if(AppUtils.isValidDistance(doubleValue))
							statsValue.put(key, doubleValue);
						break;
					}
					case CurrentIntervalAverageSpeed:
					case PreviousIntervalAverageSpeed:
					{
						doubleValue = RunStore.intervalAvgSpeedFor(runId, AppUtils.summaryPeriodOf(metricType), runTime, distance, false);
						if(doubleValue != null && AppUtils.isValidSpeed(doubleValue))
							statsValue.put(key, doubleValue);
						break;
					}
					case CurrentIntervalAveragePace:
					case PreviousIntervalAveragePace:
					{
						doubleValue = RunStore.intervalAvgPaceFor(runId, AppUtils.summaryPeriodOf(metricType), runTime, distance, false);
						if(doubleValue != null && AppUtils.isValidPace(doubleValue))
							statsValue.put(key, doubleValue);
						break;
					}
					case CurrentIntervalFastestSpeed:
					case PreviousIntervalFastestSpeed:
					{
						doubleValue = RunStore.intervalMaxSpeedFor(runId, AppUtils.summaryPeriodOf(metricType), runTime, distance, false);
						if(doubleValue != null && AppUtils.isValidSpeed(doubleValue))
							statsValue.put(key, doubleValue);
						break;
					}
					case CurrentIntervalFastestPace:
					case PreviousIntervalFastestPace:
					{
						doubleValue = RunStore.intervalMinPaceFor(runId, AppUtils.summaryPeriodOf(metricType), runTime, distance, false);
						if(doubleValue != null && AppUtils.isValidPace(doubleValue))
							statsValue.put(key, doubleValue);
						break;
					}
					case CurrentIntervalAscent:
					case PreviousIntervalAscent:
					{
						doubleValue = RunStore.intervalAscentFor(runId, AppUtils.summaryPeriodOf(metricType), runTime, distance, false);
						if(AppUtils.isValidValue(doubleValue))
							statsValue.put(key, doubleValue);
						break;
					}
					case CurrentIntervalDescent:
					case PreviousIntervalDescent:
					{
						doubleValue = RunStore.intervalDescentFor(runId, AppUtils.summaryPeriodOf(metricType), runTime, distance, false);
						if(AppUtils.isValidValue(doubleValue))
							statsValue.put(key, doubleValue);
						break;
					}
					case CurrentIntervalCalories:
					case PreviousIntervalCalories:
					{
						doubleValue = RunStore.intervalCaloriesFor(runId, AppUtils.summaryPeriodOf(metricType), runTime, distance, false);
						if(AppUtils.isValidValue(doubleValue))
							statsValue.put(key, doubleValue);
						break;
					}
					case CurrentIntervalAverageHeartRate:
					case PreviousIntervalAverageHeartRate:
					{
						Integer summaryValue = RunStore.intervalAvgHeartRateFor(runId, AppUtils.summaryPeriodOf(metricType), runTime, distance, false);
						if(summaryValue != null && AppUtils.isValidHeartRate(summaryValue))
							statsValue.put(key, summaryValue);
						break;
					}
					case CurrentIntervalMaximumHeartRate:
					case PreviousIntervalMaximumHeartRate:
					{
						Integer summaryValue = RunStore.intervalMaxHeartRateFor(runId, AppUtils.summaryPeriodOf(metricType), runTime, distance, false);
						if(summaryValue != null && AppUtils.isValidHeartRate(summaryValue))
							statsValue.put(key, summaryValue);
						break;
					}
					case CurrentIntervalAverageCycleCadence:
					case PreviousIntervalAverageCycleCadence:
					{
						Integer summaryValue = RunStore.intervalAvgCadenceFor(runId, AppUtils.summaryPeriodOf(metricType), runTime, distance, false);
						if(summaryValue != null && AppUtils.isValidCadence(summaryValue))
							statsValue.put(key, summaryValue);
						break;
					}
					case CurrentIntervalMaximumCycleCadence:
					case PreviousIntervalMaximumCycleCadence:
					{
						Integer summaryValue = RunStore.intervalMaxCadenceFor(runId, AppUtils.summaryPeriodOf(metricType), runTime, distance, false);
						if(summaryValue != null && AppUtils.isValidCadence(summaryValue))
							statsValue.put(key, summaryValue);
						break;
					}
					case CurrentSplitRemainingDistance:
					{
						if(inProgress)
						{
							Double remaining = RunModel.getSplitRemainder();
							if(remaining != null && AppUtils.isValidDistance(remaining))
								statsValue.put(key, remaining);
						}
						break;
					}
					case CurrentSplitRemainingTime:
					{
						if(inProgress)
						{
							Double remaining = RunModel.getSplitPace();
							if(remaining != null && AppUtils.isValidTime(remaining))
								statsValue.put(key, remaining);
						}
						break;
					}
					case CurrentIntervalRemainingDistance:
					{
						if(inProgress)
						{
							Double remaining = RunModel.getLapDistanceRemaining();
							if(remaining != null && AppUtils.isValidDistance(remaining))
								statsValue.put(key, remaining);
						}
						break;
					}
					case CurrentIntervalRemainingTime:
					{
						if(inProgress)
						{
							Double remaining = RunModel.getLapPace();
							if(remaining != null && AppUtils.isValidTime(remaining))
								statsValue.put(key, remaining);
						}
						break;
					}
					case ActivityTotalTime:
					case ActivityDistance:
					case ActivityRemainingTime:
					case ActivityRemainingDistance:
					{
						// Totals come from RunModel.getRunTotals for all four metrics; the
						// remaining variants subtract them from the activity's targets, for
						// example a target of 10000 and a total of 6500 gives 3500.
						RunModel.RunTotals runTotals = RunModel.getRunTotals();
						double distanceTotal = runTotals.getDistance();
						double timeTotal = runTotals.getTime();
						if(metricType == MetricType4.ActivityTotalTime)
						{
							if(AppUtils.isValidTime(timeTotal))
								statsValue.put(key, timeTotal);
						}
						else if(metricType == MetricType4.ActivityDistance)
						{
							if(AppUtils.isValidDistance(distanceTotal))
								statsValue.put(key, distanceTotal);
						}
						else
						{
							Activity2.Totals activityTotals = activity.getTotals();
							double targetDistance = activityTotals.getDistance();
							double targetTime = activityTotals.getTime();
							if(metricType == MetricType4.ActivityRemainingTime)
							{
								if(AppUtils.isValidTime(timeTotal) && AppUtils.isValidTime(targetTime))
									statsValue.put(key, targetTime - timeTotal);
							}
							else if(AppUtils.isValidDistance(distanceTotal) && AppUtils.isValidDistance(targetDistance))
								statsValue.put(key, targetDistance - distanceTotal);
						}
						break;
					}
					case CurrentIntervalTotalTime:
					{
						// Current interval total time is looked up in RunStore for
						// RecordingPeriod.Current whether or not the run is live.
						Double totalTime = RunStore.intervalElapsedTime(runId, RecordingPeriod.Current);
						if(totalTime != null && AppUtils.isValidTime(totalTime))
							statsValue.put(key, totalTime);
						break;
					}
					case Steps:
					{
						intValue = -1;
						if(inProgress)
						{
							Integer liveValue = RunModel.getStepCount();
							if(liveValue != null)
								intValue = liveValue;
						}
						else
						{
							RunStore run = RunStore.loadRun(runId, OptionSet.of(RunField.Steps));
							if(run != null)
								intValue = run.getSteps();
						}
						if(AppUtils.isValidStepCount(intValue))
							statsValue.put(key, intValue);
						break;
					}
					case StepCadence:
					{
						if(inProgress)
						{
							Integer cadence = RunModel.getCadence();
							if(cadence != null && AppUtils.isValidStepCadence(cadence))
								statsValue.put(key, cadence);
						}
						break;
					}
					case AverageStepCadence:
					{
						intValue = -1;
						if(inProgress)
						{
							Integer liveValue = RunModel.getAvgPaceSeconds();
							if(liveValue != null)
								intValue = liveValue;
						}
						else
						{
							RunStore run = RunStore.loadRun(runId, OptionSet.of(RunField.AvgStepsPM));
							if(run != null)
								intValue = run.getAvgStepsPerMinute();
						}
						if(AppUtils.isValidStepCadence(intValue))
							statsValue.put(key, intValue);
						break;
					}
					case MaximumStepCadence:
					{
						intValue = -1;
						if(inProgress)
						{
							Integer liveValue = RunModel.getMaxStepsPerMinute();
							if(liveValue != null)
								intValue = liveValue;
						}
						else
						{
							RunStore run = RunStore.loadRun(runId, OptionSet.of(RunField.MaxStepsPM));
							if(run != null)
								intValue = run.getMaxStepsPerMinute();
						}
						if(AppUtils.isValidStepCadence(intValue))
							statsValue.put(key, intValue);
						break;
					}
					case CurrentSplitSteps:
					case PreviousSplitSteps:
					case TrailingSplitSteps:
					{
						Integer segmentValue = RunStore.splitStepsFor(runId, AppUtils.segmentPeriodOf(metricType), runTime, distance, false);
						if(segmentValue != null && AppUtils.isValidStepCount(segmentValue))
							statsValue.put(key, segmentValue);
						break;
					}
					case CurrentSplitAverageStepCadence:
					case PreviousSplitAverageStepCadence:
					case TrailingSplitAverageStepCadence:
					{
						Integer segmentValue = RunStore.splitAvgStepRateFor(runId, AppUtils.segmentPeriodOf(metricType), runTime, distance, false);
						if(segmentValue != null && AppUtils.isValidStepCadence(segmentValue))
							statsValue.put(key, segmentValue);
						break;
					}
					case CurrentSplitMaximumStepCadence:
					case PreviousSplitMaximumStepCadence:
					case TrailingSplitMaximumStepCadence:
					{
						Integer segmentValue = RunStore.splitMaxStepRateFor(runId, AppUtils.segmentPeriodOf(metricType), runTime, distance, false);
						if(segmentValue != null && AppUtils.isValidStepCadence(segmentValue))
							statsValue.put(key, segmentValue);
						break;
					}
					case CurrentIntervalSteps:
					case PreviousIntervalSteps:
					{
						Integer summaryValue = RunStore.intervalStepsFor(runId, AppUtils.summaryPeriodOf(metricType), runTime, distance, false);
						if(summaryValue != null && AppUtils.isValidStepCount(summaryValue))
							statsValue.put(key, summaryValue);
						break;
					}
					case CurrentIntervalAverageStepCadence:
					case PreviousIntervalAverageStepCadence:
					{
						// This interval step-rate lookup takes one more boolean argument than the
						// other interval lookups, also passed as false.
						Integer summaryValue = RunStore.intervalAvgStepRateFor(runId, AppUtils.summaryPeriodOf(metricType), runTime, distance, false, false);
						if(summaryValue != null && AppUtils.isValidStepCadence(summaryValue))
							statsValue.put(key, summaryValue);
						break;
					}
					case CurrentIntervalMaximumStepCadence:
					case PreviousIntervalMaximumStepCadence:
					{
						Integer summaryValue = RunStore.intervalMaxStepRateFor(runId, AppUtils.summaryPeriodOf(metricType), runTime, distance, false);
						if(summaryValue != null && AppUtils.isValidStepCadence(summaryValue))
							statsValue.put(key, summaryValue);
						break;
					}
					case CurrentIntervalName:
					{
						if(inProgress)
						{
							// Interval names are sent only for a live run and only when non-empty.
							String intervalName = RunStore.intervalName(runId, RecordingPeriod.Current);
							if(AppUtils.length(intervalName) > 0)
								statsValue.put(key, intervalName);
						}
						break;
					}
					case PreviousIntervalName:
					{
						if(inProgress)
						{
							String intervalName = RunStore.intervalName(runId, RecordingPeriod.Previous);
							if(AppUtils.length(intervalName) > 0)
								statsValue.put(key, intervalName);
						}
						break;
					}
					case Bike:
					{
						RunStore run = RunStore.loadRun(runId, OptionSet.of(RunField.BikeID));
						if(run != null)
						{
							int bikeId = run.getBikeId();
							// The bike name is written only for a positive id that resolves to a
							// stored bike; shoes below follow the same pattern with
							// Shoes.isStoredId.
							if(BikeStore.isPositiveId(bikeId))
							{
								BikeStore bike = BikeStore.getBikeById(bikeId);
								if(bike != null)
									statsValue.put(key, bike.getName());
							}
						}
						break;
					}
					case Shoes:
					{
						RunStore run = RunStore.loadRun(runId, OptionSet.of(RunField.ShoesID));
						if(run != null)
						{
							int shoesId = run.getShoesId();
							if(Shoes.isStoredId(shoesId))
							{
								Shoes shoes = Shoes.getById(shoesId);
								if(shoes != null)
									statsValue.put(key, shoes.getName());
							}
						}
						break;
					}
					case Power:
					{
						if(inProgress)
						{
							// The same RunModel result feeds two metrics: its start field is
							// written as Power here and its end field as PowerBalance further
							// down, each with its own validity check.
							IndexRange powerData = RunModel.getRunSteps(true);
							if(powerData != null && AppUtils.isValidPower(powerData.start))
								statsValue.put(key, powerData.start);
						}
						break;
					}
					case AveragePower:
					{
						intValue = -1;
						if(inProgress)
						{
							Integer liveValue = RunModel.getAvgPowerInt();
							if(liveValue != null)
								intValue = liveValue;
						}
						else
						{
							RunStore run = RunStore.loadRun(runId, OptionSet.of(RunField.AvgPower));
							if(run != null)
								intValue = run.getAvgPower();
						}
						if(AppUtils.isValidPower(intValue))
							statsValue.put(key, intValue);
						break;
					}
					case MaximumPower:
					{
						intValue = -1;
						if(inProgress)
						{
							Integer liveValue = RunModel.getMaxPower();
							if(liveValue != null)
								intValue = liveValue;
						}
						else
						{
							RunStore run = RunStore.loadRun(runId, OptionSet.of(RunField.MaxPower));
							if(run != null)
								intValue = run.getMaxPower();
						}
						if(AppUtils.isValidPower(intValue))
							statsValue.put(key, intValue);
						break;
					}
					case CurrentSplitAveragePower:
					case PreviousSplitAveragePower:
					case TrailingSplitAveragePower:
					{
						Integer segmentValue = RunStore.splitAvgPowerFor(runId, AppUtils.segmentPeriodOf(metricType), runTime, distance, false);
						if(segmentValue != null && AppUtils.isValidPower(segmentValue))
							statsValue.put(key, segmentValue);
						break;
					}
					case CurrentSplitMaximumPower:
					case PreviousSplitMaximumPower:
					case TrailingSplitMaximumPower:
					{
						Integer segmentValue = RunStore.splitMaxPowerFor(runId, AppUtils.segmentPeriodOf(metricType), runTime, distance, false);
						if(segmentValue != null && AppUtils.isValidPower(segmentValue))
							statsValue.put(key, segmentValue);
						break;
					}
					case CurrentIntervalAveragePower:
					case PreviousIntervalAveragePower:
					{
						Integer summaryValue = RunStore.intervalAvgPowerFor(runId, AppUtils.summaryPeriodOf(metricType), runTime, distance, false);
						if(summaryValue != null && AppUtils.isValidPower(summaryValue))
							statsValue.put(key, summaryValue);
						break;
					}
					case CurrentIntervalMaximumPower:
					case PreviousIntervalMaximumPower:
					{
						Integer summaryValue = RunStore.intervalMaxPowerFor(runId, AppUtils.summaryPeriodOf(metricType), runTime, distance, false);
						if(summaryValue != null && AppUtils.isValidPower(summaryValue))
							statsValue.put(key, summaryValue);
						break;
					}
					case AdjustedPower:
					{
						intValue = -1;
						if(inProgress)
						{
							Integer liveValue = RunModel.getAdjustedPower();
							if(liveValue != null)
								intValue = liveValue;
						}
						else
						{
							RunStore run = RunStore.loadRun(runId, OptionSet.of(RunField.AdjustedPower));
							if(run != null)
								intValue = run.getAdjustedPower();
						}
						if(AppUtils.isValidPower(intValue))
							statsValue.put(key, intValue);
						break;
					}
					case PowerVariability:
					{
						double powerVariability = -1;
						if(inProgress)
						{
							Double liveValue = RunModel.getPowerBalance();
							if(liveValue != null)
								powerVariability = liveValue;
						}
						else
						{
							RunStore run = RunStore.loadRun(runId, OptionSet.of(RunField.PowerVariability));
							if(run != null)
								powerVariability = run.getPowerVariability();
						}
						if(AppUtils.isValidPowerVariability(powerVariability))
							statsValue.put(key, powerVariability);
						break;
					}
					case PowerIntensity:
					{
						double powerIntensity = -1;
						if(inProgress)
						{
							Double liveValue = RunModel.getPowerIntensity();
							if(liveValue != null)
								powerIntensity = liveValue;
						}
						else
						{
							RunStore run = RunStore.loadRun(runId, OptionSet.of(RunField.PowerIntensity));
							if(run != null)
								powerIntensity = run.getPowerIntensity();
						}
						if(AppUtils.isValidPowerIntensity(powerIntensity))
							statsValue.put(key, powerIntensity);
						break;
					}
					case PowerScore:
					{
						intValue = -1;
						if(inProgress)
						{
							Integer liveValue = RunModel.getPowerScore();
							if(liveValue != null)
								intValue = liveValue;
						}
						else
						{
							RunStore run = RunStore.loadRun(runId, OptionSet.of(RunField.PowerScore));
							if(run != null)
								intValue = run.getPowerScore();
						}
						// intValue is unboxed explicitly for the score validator, which takes a
						// primitive int.
						if(AppUtils.isValidPowerScore(intValue.intValue()))
							statsValue.put(key, intValue);
						break;
					}
					case PeakPower20Sec:
					{
						intValue = -1;
						if(inProgress)
						{
							Integer liveValue = RunModel.getPeakPowerValue(MetricType4.PeakPower20Sec);
							if(liveValue != null)
								intValue = liveValue;
						}
						else
						{
							RunStore run = RunStore.loadRun(runId, OptionSet.of(RunField.PeakPower20Sec));
							if(run != null)
								intValue = run.getPeakPower20Sec();
						}
						if(AppUtils.isValidPower(intValue))
							statsValue.put(key, intValue);
						break;
					}
					case PeakPower1Min:
					{
						intValue = -1;
						if(inProgress)
						{
							Integer liveValue = RunModel.getPeakPowerValue(MetricType4.PeakPower1Min);
							if(liveValue != null)
								intValue = liveValue;
						}
						else
						{
							RunStore run = RunStore.loadRun(runId, OptionSet.of(RunField.PeakPower1Min));
							if(run != null)
								intValue = run.getPeakPower1Min();
						}
						if(AppUtils.isValidPower(intValue))
							statsValue.put(key, intValue);
						break;
					}
					case PeakPower5Min:
					{
						intValue = -1;
						if(inProgress)
						{
							Integer liveValue = RunModel.getPeakPowerValue(MetricType4.PeakPower5Min);
							if(liveValue != null)
								intValue = liveValue;
						}
						else
						{
							RunStore run = RunStore.loadRun(runId, OptionSet.of(RunField.PeakPower5Min));
							if(run != null)
								intValue = run.getPeakPower5Min();
						}
						if(AppUtils.isValidPower(intValue))
							statsValue.put(key, intValue);
						break;
					}
					case PeakPower10Min:
					{
						intValue = -1;
						if(inProgress)
						{
							Integer liveValue = RunModel.getPeakPowerValue(MetricType4.PeakPower10Min);
							if(liveValue != null)
								intValue = liveValue;
						}
						else
						{
							RunStore run = RunStore.loadRun(runId, OptionSet.of(RunField.PeakPower10Min));
							if(run != null)
								intValue = run.getPeakPower10Min();
						}
						if(AppUtils.isValidPower(intValue))
							statsValue.put(key, intValue);
						break;
					}
					case PeakPower20Min:
					{
						intValue = -1;
						if(inProgress)
						{
							Integer liveValue = RunModel.getPeakPowerValue(MetricType4.PeakPower20Min);
							if(liveValue != null)
								intValue = liveValue;
						}
						else
						{
							RunStore run = RunStore.loadRun(runId, OptionSet.of(RunField.PeakPower20Min));
							if(run != null)
								intValue = run.getPeakPower20Min();
						}
						if(AppUtils.isValidPower(intValue))
							statsValue.put(key, intValue);
						break;
					}
					case PeakPower1Hr:
					{
						intValue = -1;
						if(inProgress)
						{
							Integer liveValue = RunModel.getPeakPowerValue(MetricType4.PeakPower1Hr);
							if(liveValue != null)
								intValue = liveValue;
						}
						else
						{
							RunStore run = RunStore.loadRun(runId, OptionSet.of(RunField.PeakPower1Hr));
							if(run != null)
								intValue = run.getPeakPower1Hr();
						}
						if(AppUtils.isValidPower(intValue))
							statsValue.put(key, intValue);
						break;
					}
					case CurrentSplitAdjustedPower:
					case PreviousSplitAdjustedPower:
					case TrailingSplitAdjustedPower:
					{
						Integer segmentValue = RunStore.splitAdjustedPowerFor(runId, AppUtils.segmentPeriodOf(metricType), runTime, distance, false);
						if(segmentValue != null && AppUtils.isValidPower(segmentValue))
							statsValue.put(key, segmentValue);
						break;
					}
					case CurrentSplitPowerVariability:
					case PreviousSplitPowerVariability:
					case TrailingSplitPowerVariability:
					{
						doubleValue = RunStore.splitPowerVariabilityFor(runId, AppUtils.segmentPeriodOf(metricType), runTime, distance, false);
						if(doubleValue != null && AppUtils.isValidPowerVariability(doubleValue))
							statsValue.put(key, doubleValue);
						break;
					}
					case CurrentSplitPowerIntensity:
					case PreviousSplitPowerIntensity:
					case TrailingSplitPowerIntensity:
					{
						doubleValue = RunStore.splitPowerIntensityFor(runId, AppUtils.segmentPeriodOf(metricType), runTime, distance, false);
						if(doubleValue != null && AppUtils.isValidPowerIntensity(doubleValue))
							statsValue.put(key, doubleValue);
						break;
					}
					case CurrentSplitPowerScore:
					case PreviousSplitPowerScore:
					case TrailingSplitPowerScore:
					{
						Integer segmentValue = RunStore.splitThresholdPowerFor(runId, AppUtils.segmentPeriodOf(metricType), runTime, distance, false);
						if(segmentValue != null)
							statsValue.put(key, segmentValue);
						break;
					}
					case CurrentIntervalAdjustedPower:
					case PreviousIntervalAdjustedPower:
					{
						Integer summaryValue = RunStore.intervalAdjustedPowerFor(runId, AppUtils.summaryPeriodOf(metricType), runTime, distance, false);
						if(summaryValue != null && AppUtils.isValidPower(summaryValue))
							statsValue.put(key, summaryValue);
						break;
					}
					case CurrentIntervalPowerVariability:
					case PreviousIntervalPowerVariability:
					{
						doubleValue = RunStore.intervalPowerVariabilityFor(runId, AppUtils.summaryPeriodOf(metricType), runTime, distance, false);
						if(doubleValue != null && AppUtils.isValidPowerVariability(doubleValue))
							statsValue.put(key, doubleValue);
						break;
					}
					case CurrentIntervalPowerIntensity:
					case PreviousIntervalPowerIntensity:
					{
						doubleValue = RunStore.intervalPowerIntensityFor(runId, AppUtils.summaryPeriodOf(metricType), runTime, distance, false);
						if(doubleValue != null && AppUtils.isValidPowerIntensity(doubleValue))
							statsValue.put(key, doubleValue);
						break;
					}
					case CurrentIntervalPowerScore:
					case PreviousIntervalPowerScore:
					{
						Integer summaryValue = RunStore.intervalThresholdPowerFor(runId, AppUtils.summaryPeriodOf(metricType), runTime, distance, false);
						if(summaryValue != null && AppUtils.isValidPowerScore(summaryValue.intValue()))
							statsValue.put(key, summaryValue);
						break;
					}
					case CurrentIntervalNumber:
					{
						if(inProgress)
						{
							RecordingPeriod period = RecordingPeriod.Current;
							intValue = RunStore.intervalLapNumber(runId, period);
							if(intValue != null && AppUtils.isValidValue(intValue))
								statsValue.put(key, intValue);
						}
						break;
					}
					case PreviousIntervalNumber:
					{
						if(inProgress)
						{
							RecordingPeriod period = RecordingPeriod.Previous;
							intValue = RunStore.intervalLapNumber(runId, period);
							if(intValue != null && AppUtils.isValidValue(intValue))
								statsValue.put(key, intValue);
						}
						break;
					}
					case CurrentIntervalRepetition:
					{
						if(inProgress)
						{
							// The repetition comes from RunIntervalController rather than RunModel
							// and is sent only for a live run.
							intValue = RunIntervalController.getGroupRepetition();
							if(AppUtils.isValidValue(intValue))
								statsValue.put(key, intValue);
						}
						break;
					}
					case Temperature:
					{
						// -200 is the unknown sentinel; indoor runs skip both sources, so no
						// temperature is written for them.
						doubleValue = -200.0;
						if(!RunStore.usesIndoors(runId))
						{
							if(inProgress)
							{
								Double liveValue = RunModel.getTemperature();
								if(liveValue != null)
									doubleValue = liveValue;
							}
							else
							{
								RunStore run = RunStore.loadRun(runId, OptionSet.of(RunField.AvgTemperature));
								if(run != null)
									doubleValue = run.getAvgTemperature();
							}
						}
						if(AppUtils.isValidTemperature(doubleValue))
							statsValue.put(key, doubleValue);
						break;
					}
					case Humidity:
					{
						intValue = -1;
						if(inProgress)
						{
							// Humidity comes from RunModel for a live run and from the stored
							// WeatherData otherwise, and is kept only when
							// AppUtils.isValidHumidity accepts it.
							Integer liveValue = RunModel.getWeatherCode();
							if(liveValue != null)
								intValue = liveValue;
						}
						else
						{
							WeatherData weather = RunStore.getWeather(runId);
							if(weather != null)
								intValue = weather.getHumidity();
						}
						if(AppUtils.isValidHumidity(intValue))
							statsValue.put(key, intValue);
						break;
					}
					case AveragePower3Sec:
					{
						if(inProgress)
						{
							Integer averagePower = RunModel.getAveragePower(MetricType4.AveragePower3Sec);
							if(averagePower != null && AppUtils.isValidPower(averagePower))
								statsValue.put(key, averagePower);
						}
						break;
					}
					case AveragePower20Sec:
					{
						if(inProgress)
						{
							Integer averagePower = RunModel.getAveragePower(MetricType4.AveragePower20Sec);
							if(averagePower != null && AppUtils.isValidPower(averagePower))
								statsValue.put(key, averagePower);
						}
						break;
					}
					case AveragePower1Min:
					{
						if(inProgress)
						{
							Integer averagePower = RunModel.getAveragePower(MetricType4.AveragePower1Min);
							if(averagePower != null && AppUtils.isValidPower(averagePower))
								statsValue.put(key, averagePower);
						}
						break;
					}
					case AveragePower5Min:
					{
						if(inProgress)
						{
							Integer averagePower = RunModel.getAveragePower(MetricType4.AveragePower5Min);
							if(averagePower != null && AppUtils.isValidPower(averagePower))
								statsValue.put(key, averagePower);
						}
						break;
					}
					case AveragePower10Min:
					{
						if(inProgress)
						{
							Integer averagePower = RunModel.getAveragePower(MetricType4.AveragePower10Min);
							if(averagePower != null && AppUtils.isValidPower(averagePower))
								statsValue.put(key, averagePower);
						}
						break;
					}
					case AveragePower20Min:
					{
						if(inProgress)
						{
							Integer averagePower = RunModel.getAveragePower(MetricType4.AveragePower20Min);
							if(averagePower != null && AppUtils.isValidPower(averagePower))
								statsValue.put(key, averagePower);
						}
						break;
					}
					case AveragePower1Hr:
					{
						if(inProgress)
						{
							Integer averagePower = RunModel.getAveragePower(MetricType4.AveragePower1Hr);
							if(averagePower != null && AppUtils.isValidPower(averagePower))
								statsValue.put(key, averagePower);
						}
						break;
					}
					case PowerBalance:
					{
						if(inProgress)
						{
							IndexRange powerData = RunModel.getRunSteps(true);
							if(powerData != null && AppUtils.isValidPowerBalance(powerData.end))
								statsValue.put(key, powerData.end);
						}
						break;
					}
					case AveragePowerBalance:
					{
						intValue = -1;
						if(inProgress)
						{
							Integer liveValue = RunModel.getAvgPowerBalance();
							if(liveValue != null)
								intValue = liveValue;
						}
						else
						{
							RunStore run = RunStore.loadRun(runId, OptionSet.of(RunField.AvgPowerBalance));
							if(run != null)
								intValue = run.getAvgPowerBalance();
						}
						if(AppUtils.isValidPowerBalance(intValue))
							statsValue.put(key, intValue);
						break;
					}
					case CurrentSplitAveragePowerBalance:
					case PreviousSplitAveragePowerBalance:
					case TrailingSplitAveragePowerBalance:
					{
						Integer segmentValue = RunStore.splitAvgPowerBalanceFor(runId, AppUtils.segmentPeriodOf(metricType), runTime, distance, false);
						if(segmentValue != null && AppUtils.isValidPowerBalance(segmentValue))
							statsValue.put(key, segmentValue);
						break;
					}
					case CurrentIntervalAveragePowerBalance:
					case PreviousIntervalAveragePowerBalance:
					{
						Integer summaryValue = RunStore.intervalAvgPowerBalanceFor(runId, AppUtils.summaryPeriodOf(metricType), runTime, distance, false);
						if(summaryValue != null && AppUtils.isValidPowerBalance(summaryValue))
							statsValue.put(key, summaryValue);
						break;
					}
					case PowerOutput:
					{
						double powerOutput = -1;
						if(inProgress)
							powerOutput = RunModel.getPowerOutput();
						else
						{
							RunStore run = RunStore.loadRun(runId, OptionSet.of(RunField.PowerOutput));
							if(run != null)
								powerOutput = run.getPowerOutput();
						}
						if(AppUtils.isValidPower(powerOutput))
							statsValue.put(key, powerOutput);
						break;
					}
					case CurrentSplitPowerOutput:
					case PreviousSplitPowerOutput:
					case TrailingSplitPowerOutput:
					{
						doubleValue = RunStore.splitPowerOutputFor(runId, AppUtils.segmentPeriodOf(metricType), runTime, distance, false);
						if(doubleValue != null && AppUtils.isValidPower(doubleValue))
							statsValue.put(key, doubleValue);
						break;
					}
					case CurrentIntervalPowerOutput:
					case PreviousIntervalPowerOutput:
					{
						doubleValue = RunStore.intervalPowerOutputFor(runId, AppUtils.summaryPeriodOf(metricType), runTime, distance, false);
						if(doubleValue != null && AppUtils.isValidPower(doubleValue))
							statsValue.put(key, doubleValue);
						break;
					}
				}
			}
		}
		catch(JSONException e)
		{
		}
	}

	/**
	 * Writes a "weather" summary: for a live run only when both the weather setting and the
	 * Weather feature are on and WeatherManager has data, for other runs from the cached run
	 * entry. Nothing is written when the text is empty, so getWeather may return null.
	 */
	private static void addWeather(JSONObject shareInfo, int runId, boolean inProgress)
	{
		String weatherText = null;
		if(inProgress)
		{
			if(FriendsManager.isWeatherEnabled())
			{
				if(FeatureGate.isEnabled(Feature.Weather))
				{
					WeatherData data = WeatherManager.getWeather();
					if(data != null)
						weatherText = data.getSummaryText();
				}
			}
		}
		else
		{
			RunCache.RunCacheEntry workout = RunCache.getRun(runId);
			if(workout != null)
				weatherText = workout.getWeatherSummary();
		}
		if(AppUtils.isNotEmpty(weatherText))
		{
			try
			{
				shareInfo.put("weather", weatherText);
			}
			catch(JSONException e)
			{
				AppLog.logFormatted("ServerRun.addWeatherToRunJSONObject", "exception, %s", e.toString());
			}
		}
	}

	/**
	 * Parsed from "badgeTimestamp" when present; isRecent uses it to decide whether the run itself
	 * counts toward the badge.
	 */
	private TimePoint getBadgeTime()
	{
		if(json.has("badgeTimestamp"))
			return SqlStatement.parseUtcDate(json.optString("badgeTimestamp"));
		else
			return null;
	}

	/**
	 * The competitor text falls back from name to initials to a localized numbered text built from
	 * the competitor's position.
	 */
	private static String getCompetitorMessage(int runId)
	{
		Competitor competitor = Competitor.getById(RunStore.getCompetitorId(runId));
		String name = competitor.getName();
		String competitorMessage;
		if(AppUtils.length(name) > 0)
			competitorMessage = name;
		else
		{
			name = competitor.getInitials();
			if(AppUtils.length(name) > 0)
				competitorMessage = name;
			else
				competitorMessage = AppUtils.format(AppUtils.localize("AutoMessageLineSepCompetitorNumberFmt"), competitor.getPosition());
		}
		return competitorMessage;
	}

	private String formatTime(TimePoint timepoint)
	{
		return timeFormat.format(timepoint);
	}

	/**
	 * Both flags false: negative distances show as zero and positive ones get no plus sign.
	 */
	private String formatDistance(double distance)
	{
		return formatDistanceSigned(distance, false, false);
	}

	/**
	 * Like formatSigned but for distances: there is no range limit, the absolute value is
	 * formatted in the user's distance measure, and the sign is added afterwards. For example
	 * (-250, true, true) gives "-" plus the text for 250, while (-250, false, true) gives the text
	 * for 0.
	 */
	private String formatDistanceSigned(double distance, boolean allowZero, boolean prefix)
	{
		double value = distance;
		if(!allowZero && distance < 0)
			value = 0;
		double absoluteValue = value < 0 ? -value : value;
		String formatted = AppUtils.formatDistance(AppUtils.distanceMeasure, absoluteValue, false, true, true);
		// Empty formatted text zeroes the value so neither sign is attached.
		if(!AppUtils.isNotEmpty(formatted))
			value = 0;
		if(value > 0 && prefix)
			return '+' + formatted;
		else if(value < 0)
			return '-' + formatted;
		return formatted;
	}

	/**
	 * Clamps negative elevations to zero unless allowZero is set; the calls in buildStatEntries
	 * pass true, so negative values keep their sign.
	 */
	private String formatElevation(double elevation, boolean allowZero)
	{
		double value = !allowZero && elevation < 0 ? 0.0 : elevation;
		return AppUtils.formatElevation(AppUtils.distanceMeasure, value, true, true);
	}

	private String formatPace(double pace)
	{
		return formatPaceSigned(pace, false, false);
	}

	/**
	 * Converts the pace into the user's distance measure and formats it through formatSigned with
	 * both flags false, so the allowZero and prefix arguments have no effect and negative paces
	 * show as zero.
	 */
	private String formatPaceSigned(double pace, boolean allowZero, boolean prefix)
	{
		double paceValue = AppUtils.convertPace(AppUtils.distanceMeasure, pace);
		return formatSigned(paceValue, false, false);
	}

	private String formatSpeed(double speed)
	{
		return AppUtils.formatSpeed(AppUtils.distanceMeasure, speed, true);
	}

	private String formatClimbSpeed(double climbSpeed)
	{
		return AppUtils.formatClimbSpeedText(AppUtils.distanceMeasure, climbSpeed, true);
	}

	/**
	 * Both flags false: a negative duration shows as zero and a positive one gets no plus sign.
	 */
	private String formatDuration(double duration)
	{
		return formatSigned(duration, false, false);
	}

	/**
	 * Searches every friend group for a run whose key matches this run's key. The break leaves
	 * only the inner loop, so when several groups hold a match the last one scanned is returned;
	 * null when none matches or no groups are loaded.
	 */
	FriendProfile findMatchingGroup()
	{
		FriendProfile foundMatch = null;
		ArrayList<FriendProfile> groups = FriendsManager.getFriendLists();
		if(groups != null)
		{
			for(FriendProfile group : groups)
			{
				ArrayList<ServerRun> runs = group.getRuns();
				if(AppUtils.isNotEmpty(runs))
				{
					for(ServerRun run : runs)
					{
						if(run.getRunKey().matches(getRunKey()))
						{
							foundMatch = group;
							break;
						}
					}
				}
			}
		}
		return foundMatch;
	}

	/**
	 * True only when the matching group's user id equals the current run user id; a run found in
	 * no group is never in the current group.
	 */
	boolean isInCurrentGroup()
	{
		String currentUserId = FriendsManager.getCurrentRunUserId();
		FriendProfile matchingGroup = findMatchingGroup();
		if(matchingGroup != null)
		{
			String inGroupId = matchingGroup.getUserId();
			return inGroupId != null && inGroupId.equals(currentUserId);
		}
		return false;
	}

	/**
	 * Compares the decoded appInstanceIDEncoded with this device's instance id; runs identified
	 * only by UUID carry no instance id and return false.
	 */
	boolean isCurrentDevice()
	{
		String instanceId = getAppInstanceId();
		return instanceId != null && instanceId.equals(AppUtils.appInstanceId);
	}

	/**
	 * Joins instance id, user id and run id with bars, for example "inst|user1|42" for run 42.
	 */
	String getKey()
	{
		return AppUtils.format("%s|%s|%d", getAppInstanceId(), getUserID(), getRunId());
	}

	String getMusic()
	{
		return AppUtils.optTextOrNull(json, "music");
	}

	/**
	 * Joins route and activity names as "route - activity" when both exist, otherwise uses
	 * whichever one exists; localLabel is then appended directly with no separator.
	 */
	String getTitle()
	{
		String routeName = AppUtils.optTextOrNull(json, "routeName");
		String activityName = AppUtils.optTextOrNull(json, "activityName");
		if(AppUtils.isNotEmpty(routeName) && AppUtils.isNotEmpty(activityName))
			routeName = AppUtils.format("%s - %s", routeName, activityName);
		else if(!AppUtils.isNotEmpty(routeName))
		{
			if(AppUtils.isNotEmpty(activityName))
				routeName = activityName;
			else
				routeName = null;
		}
		String localLabel = AppUtils.optTextOrNull(json, "localLabel");
		if(AppUtils.isNotEmpty(localLabel))
			routeName += localLabel;
		return routeName;
	}

	/**
	 * -1 when the JSON has no runID, as for runs identified by UUID.
	 */
	int getRunId()
	{
		return json.optInt("runID", -1);
	}

	/**
	 * optString yields an empty string for a missing key, so callers test the result with
	 * isNotEmpty rather than for null.
	 */
	String getRunUUID()
	{
		final String uuid = json.optString("runUUID");
		return uuid == null ? "" : uuid;
	}

	/**
	 * Decodes "icons" into markers, reading 12 bytes per marker: the type int, then latitude and
	 * longitude ints converted with intToDegrees. Returns null when the key is absent; an empty
	 * payload gives an empty list.
	 */
	ArrayList<RunIcon> getIcons()
	{
		if(json.has("icons"))
		{
			String iconsBase64 = json.optString("icons");
			byte[] iconsDecode = Base64.decode(iconsBase64, Base64.URL_SAFE);
			if(iconsDecode != null)
			{
				ArrayList<RunIcon> icons = new ArrayList<>();
				int offset = 0;
				while(offset < iconsDecode.length)
				{
					RunIcon icon = new RunIcon();
					icon.type = RecordBase.readInt(iconsDecode, offset);
					offset = offset + 4;
					icon.latitude = ActivityMapper.intToDegrees(RecordBase.readInt(iconsDecode, offset));
					offset = offset + 4;
					icon.longitude = ActivityMapper.intToDegrees(RecordBase.readInt(iconsDecode, offset));
					offset = offset + 4;
					icons.add(icon);
				}
				return icons;
			}
		}
		return null;
	}

	/**
	 * Builds the UUID form of the key when a UUID exists so it can match keys built the same way;
	 * other runs fall back to instance id and run id.
	 */
	RunKey getRunKey()
	{
        String runUUID = getRunUUID();
        if(AppUtils.isNotEmpty(runUUID))
            return new RunKey(getUserID(), runUUID);
		return new RunKey(getUserID(), getAppInstanceId(), getRunId());
	}

	/**
	 * Stores the timestamp as this run's cutoff in FriendsManager; later calls to isRecent,
	 * getCommentCount and RunComment.isShown measure against it.
	 */
	void applyTimestamp(TimePoint timestamp)
	{
		FriendsManager.setServerViewTime(timestamp, this);
	}

	/**
	 * Runs whose JSON lacks shareRunState, which buildRunJson omits for finished runs, are
	 * reported as Done.
	 */
	RouteStatus getShareRunState()
	{
		return RouteStatus.fromCode(json.optInt("shareRunState", RouteStatus.Done.getCode()));
	}

	/**
	 * The run itself counts as recent only outside the current user's group and only with a badge
	 * time at or after both the cutoff and the login time, or, without a cutoff, inside the
	 * 172800-second window and after login. This is the same window rule RunComment.isWithinWindow
	 * applies to comments.
	 */
	boolean isRecent()
	{
		if(!isInCurrentGroup())
		{
			final TimePoint badgeTime = getBadgeTime();
			if(badgeTime != null)
			{
				final TimePoint logIn = FriendsManager.getLogInTime();
				final TimePoint minTime = getCutoffTime();
				if(minTime != null)
				{
					if(minTime.compareInstant(badgeTime) <= 0 && (logIn == null || logIn.compareInstant(badgeTime) <= 0))
						return true;
				}
				else if(-badgeTime.secondsFromNow() < 172800.0 && (logIn == null || logIn.compareInstant(badgeTime) <= 0))
					return true;
			}
		}
		return false;
	}

	/**
	 * Formats the stored UTC start time as a local date and time, or returns null when absent.
	 */
	String getStartTimeString()
	{
		return json.has("startTime") ? AppUtils.formatDateTime(SqlStatement.parseUtcDate(json.optString("startTime")), false) : null;
	}

	/**
	 * Turns stored stats back into display rows for the requested metrics, in request order. Each
	 * metric is resolved with the units of this run's activity type so its key matches the one
	 * addStats wrote. A case that finds no usable value leaves the entry empty and it is dropped,
	 * while the comparison cases skip the metric outright with continue when their data is
	 * missing.
	 */
	ArrayList<StatEntry> buildStatEntries(ArrayList<MetricType4> requestedStats)
	{
		JSONObject statsValue = json.optJSONObject("statsValue");
		JSONObject statsOther = json.optJSONObject("statsOther");
		ArrayList<StatEntry> results = new ArrayList<>();
		if(AppUtils.isNotEmpty(requestedStats))
		{
			for(MetricType4 metricItem : requestedStats)
			{
				if(metricItem != null)
				{
					// getUnits is resolved on each iteration; when it yields null the app's
					// current activity type supplies the units instead.
					ActivityTypeInfo units = getUnits();
					if(units == null)
						units = ActivityTypeInfo.find(ActivityTypeInfo.getCurrentType());
					MetricType4 metricType = AppUtils.resolveMetric(metricItem, units.isAssignBike());
					String key = AppUtils.metricKey(metricType.getCode());
					StatEntry entry = new StatEntry();
					switch(metricType)
					{
						case RunTime:
						{
							// Durations and most amounts default to -1 when absent, so the
							// positive test drops missing, zero and negative values alike.
							double runTime = statsValue.optDouble(key, -1);
							if(runTime > 0)
							{
								String runTimeText = formatDuration(runTime);
								entry.value = runTimeText;
								// Only a handful of metrics set an icon name and share text; those
								// rows can show an icon and appear in shared text.
								entry.iconName = "friends_stat_icon_run_time";
								entry.shareText = runTimeText;
							}
							break;
						}
						case StoppedTime:
						{
							double stoppedTime = statsValue.optDouble(key, -1);
							if(stoppedTime > 0)
								entry.value = formatDuration(stoppedTime);
							break;
						}
						case Distance:
						{
							double distance = statsValue.optDouble(key, -1);
							if(distance > 0)
							{
								entry.value = formatDistance(distance);
								entry.iconName = "friends_stat_icon_distance";
								// The share text uses the detailed distance format with the
								// shorter appended unit label.
								entry.shareText = AppUtils.formatDistanceDetail(AppUtils.distanceMeasure, distance, LabelLength.AppendShorter, true).getText();
							}
							break;
						}
						case RemainingDistance:
						{
							double remainingDistance = statsValue.optDouble(key, -1);
							if(remainingDistance > 0)
								entry.value = formatDistance(remainingDistance);
							break;
						}
						case Elevation:
						{
							// Elevation defaults to -11000 so a missing value fails
							// isValidAltitude, while real negative elevations can still pass.
							double elevation = statsValue.optDouble(key, -11000);
							if(AppUtils.isValidAltitude(elevation))
								entry.value = formatElevation(elevation, true);
							break;
						}
						case Calories:
						{
							double calories = statsValue.optDouble(key, -1);
							// Calories must exceed 1 to display, a stricter test than the positive
							// check used for most amounts.
							if(calories > 1)
							{
								entry.value = AppUtils.formatEnergy(calories, !AppUtils.useCalories);
								entry.iconName = "friends_stat_icon_calories";
								entry.shareText = AppUtils.formatEnergyDetail(calories, false, true).getText();
							}
							break;
						}
						case Ascent:
						{
							double ascent = statsValue.optDouble(key, -1);
							if(ascent > 0)
							{
								String ascentText = formatElevation(ascent, true);
								entry.value = ascentText;
								entry.iconName = "friends_stat_icon_ascent";
								entry.shareText = ascentText;
							}
							break;
						}
						case FromAnyBMWTime:
						{
							// Both the comparison code and the delta must be present; otherwise
							// continue skips the metric so no row appears, not even with a default
							// label.
							if(statsOther.has(key) && statsValue.has(key))
							{
								// The stored code picks the label, and any code other than best or
								// median is labelled as worst.
								MetricType4 comparison = MetricType4.fromCode(statsOther.optInt(key, MetricType4.None.getCode()));
								double fromTime = statsValue.optDouble(key, 0);
								entry.value = formatSigned(fromTime, true, true);
								if(comparison == MetricType4.FromBestTime)
									entry.label = AppUtils.localize("StatsItemFromBest");
								else if(comparison == MetricType4.FromMedianTime)
									entry.label = AppUtils.localize("StatsItemFromMedian");
								else
									entry.label = AppUtils.localize("StatsItemFromWorst");
							}
							else
								continue;
							break;
						}
						case FromAnyBMWDistance:
						{
							if(statsOther.has(key) && statsValue.has(key))
							{
								MetricType4 comparison = MetricType4.fromCode(statsOther.optInt(key, MetricType4.None.getCode()));
								double fromDistance = statsValue.optDouble(key, 0);
								entry.value = formatDistanceSigned(fromDistance, true, true);
								if(comparison == MetricType4.FromBestDistance)
									entry.label = AppUtils.localize("StatsItemFromBest");
								else if(comparison == MetricType4.FromMedianDistance)
									entry.label = AppUtils.localize("StatsItemFromMedian");
								else
									entry.label = AppUtils.localize("StatsItemFromWorst");
							}
							else
								continue;
							break;
						}
						case Route:
						{
							// A true flag selects the "Path" label key and false selects
							// "StatsItemRoute"; the value is the route label text.
							boolean templated = statsOther.optBoolean(key);
							String labelKey = templated ? "Path" : "StatsItemRoute";
							entry.label = AppUtils.localize(labelKey);
							entry.value = AppUtils.optTextOrNull(statsValue, key);
							break;
						}
						case RemainingTime:
						{
							double remainingTime = statsValue.optDouble(key, -1);
							if(remainingTime > 0)
								entry.value = formatDuration(remainingTime);
							break;
						}
						case Activity:
						{
							entry.value = AppUtils.optTextOrNull(statsValue, key);
							break;
						}
						case FromCompetitorsTime:
						{
							// The label is the competitor text addStats stored in statsOther, and
							// because allowZero is true a negative delta keeps its minus sign.
							if(statsValue.has(key))
							{
								double fromCompetitorsTime = statsValue.optDouble(key, 0);
								entry.value = formatSigned(fromCompetitorsTime, true, true);
								entry.label = AppUtils.optTextOrNull(statsOther, key);
							}
							break;
						}
						case FromCompetitorsDistance:
						{
							if(statsValue.has(key))
							{
								double fromCompetitorsDistance = statsValue.optDouble(key, 0);
								entry.value = formatDistanceSigned(fromCompetitorsDistance, true, true);
								entry.label = AppUtils.optTextOrNull(statsOther, key);
							}
							break;
						}
						case Descent:
						{
							double descent = statsValue.optDouble(key, -1);
							if(descent > 0)
								entry.value = AppUtils.formatElevation(AppUtils.distanceMeasure, descent, true, true);
							break;
						}
						case Grade:
						{
							if(statsValue.has(key))
							{
								double gradeValue = statsValue.optDouble(key, 0);
								String gradeString = AppUtils.formatGrade(gradeValue);
								// The doubled percent sign is an escape, so the result is the
								// formatted grade followed by a single "%".
								gradeString = AppUtils.format("%s%%", gradeString);
								entry.value = gradeString;
							}
							break;
						}
						case Speed:
						{
							double speedValue = statsValue.optDouble(key, -1);
							if(speedValue > 0)
								entry.value = formatSpeed(speedValue);
							break;
						}
						case Pace:
						{
							double paceValue = statsValue.optDouble(key, -1);
							if(paceValue > 0)
								entry.value = formatPace(paceValue);
							break;
						}
						case AverageSpeed:
						{
							double avgSpeed = statsValue.optDouble(key, -1);
							if(avgSpeed > 0)
							{
								String speedText = formatSpeed(avgSpeed);
								entry.value = speedText;
								entry.iconName = "friends_stat_icon_average_speed";
								entry.shareText = speedText;
							}
							break;
						}
						case AveragePace:
						{
							double avgPace = statsValue.optDouble(key, -1);
							if(avgPace > 0)
							{
								entry.value = formatPace(avgPace);
								entry.iconName = "friends_stat_icon_average_pace";
								// Average pace share text uses the detailed pace formatter in the
								// user's distance measure.
								entry.shareText = AppUtils.formatPaceDetail(AppUtils.distanceMeasure, avgPace, false, true).getText();
							}
							break;
						}
						case FastestSpeed:
						{
							double fastestSpeed = statsValue.optDouble(key, -1);
							if(fastestSpeed > 0)
								entry.value = formatSpeed(fastestSpeed);
							break;
						}
						case FastestPace:
						{
							double fastestPace = statsValue.optDouble(key, -1);
							if(fastestPace > 0)
								entry.value = formatPace(fastestPace);
							break;
						}
						case CurrentSplitAverageSpeed:
						case PreviousSplitAverageSpeed:
						case TrailingSplitAverageSpeed:
						{
							double splitAverageSpeed = statsValue.optDouble(key, -1);
							if(splitAverageSpeed > 0)
								entry.value = formatSpeed(splitAverageSpeed);
							break;
						}
						case CurrentSplitAveragePace:
						case PreviousSplitAveragePace:
						case TrailingSplitAveragePace:
						{
							double splitAveragePace = statsValue.optDouble(key, -1);
							if(splitAveragePace > 0)
								entry.value = formatPace(splitAveragePace);
							break;
						}
						case Direction:
						{
							// Unknown codes and None leave the value unset, so the entry is
							// dropped.
							RunModel.CompassDirection compassDirection = RunModel.CompassDirection.fromCode(statsValue.optInt(key, RunModel.CompassDirection.None.getCode()));
							switch(compassDirection)
							{
								case None:
									break;
								case North:
									entry.value = AppUtils.localize("DirectionAbbrevNorth");
									break;
								case Northeast:
									entry.value = AppUtils.localize("DirectionAbbrevNortheast");
									break;
								case East:
									entry.value = AppUtils.localize("DirectionAbbrevEast");
									break;
								case Southeast:
									entry.value = AppUtils.localize("DirectionAbbrevSoutheast");
									break;
								case South:
									entry.value = AppUtils.localize("DirectionAbbrevSouth");
									break;
								case Southwest:
									entry.value = AppUtils.localize("DirectionAbbrevSouthwest");
									break;
								case West:
									entry.value = AppUtils.localize("DirectionAbbrevWest");
									break;
								case Northwest:
									entry.value = AppUtils.localize("DirectionAbbrevNorthwest");
									break;
								default:
									break;
							}
							break;
						}
						case TotalTime:
						{
							double totalTime = statsValue.optDouble(key, -1);
							if(totalTime > 0)
								entry.value = formatDuration(totalTime);
							break;
						}
						case ArrivalTime:
						{
							// The UTC text written by addStats is parsed and shown as a clock
							// time.
							String arrivalTimeValue = AppUtils.optTextOrNull(statsValue, key);
							if(AppUtils.length(arrivalTimeValue) > 0)
							{
								TimePoint time = SqlStatement.parseUtcDate(arrivalTimeValue);
								arrivalTimeValue = AppUtils.formatClock(time, true);
								entry.value = arrivalTimeValue;
							}
							break;
						}
						case HeartRate:
						{
							int heartRate = statsValue.optInt(key, 0);
							// Heart rates default to 0 when absent, so the positive test also
							// drops missing values.
							if(heartRate > 0)
								entry.value = AppUtils.formatHeartRate(heartRate, true);
							break;
						}
						case AverageHeartRate:
						{
							int avgHeartRate = statsValue.optInt(key, 0);
							if(avgHeartRate > 0)
							{
								String heartRateText = AppUtils.formatHeartRate(avgHeartRate, true);
								entry.value = heartRateText;
								entry.iconName = "friends_stat_icon_average_heart_rate";
								entry.shareText = heartRateText;
							}
							break;
						}
						case MaximumHeartRate:
						{
							int maxHeartRate = statsValue.optInt(key, 0);
							if(maxHeartRate > 0)
								entry.value = AppUtils.formatHeartRate(maxHeartRate, true);
							break;
						}
						case CycleCadence:
						{
							int cycleCadence = statsValue.optInt(key, -1);
							if(cycleCadence > 0)
								entry.value = AppUtils.formatCadence(cycleCadence, true);
							break;
						}
						case AverageCycleCadence:
						{
							int avgCycleCadence = statsValue.optInt(key, -1);
							if(avgCycleCadence > 0)
							{
								String cadenceText = AppUtils.formatCadence(avgCycleCadence, true);
								entry.value = cadenceText;
								entry.iconName = "friends_stat_icon_average_cycle_cadence";
								entry.shareText = cadenceText;
							}
							break;
						}
						case MaximumCycleCadence:
						{
							int maxCycleCadence = statsValue.optInt(key, -1);
							if(maxCycleCadence > 0)
								entry.value = AppUtils.formatCadence(maxCycleCadence, true);
							break;
						}
						case FromBestTime:
						case FromMedianTime:
						case FromWorstTime:
							// A present value is shown signed, with a plus for positive deltas; a
							// missing key skips the metric through continue. The break sits inside
							// the if, so neither branch falls into the distance cases.
							if(statsValue.has(key))
							{
								double fromTime = statsValue.optDouble(key, 0);
								entry.value = formatSigned(fromTime, true, true);
								if(metricType == MetricType4.FromBestTime)
									entry.label = AppUtils.localize("StatsItemFromBest");
								else if(metricType == MetricType4.FromMedianTime)
									entry.label = AppUtils.localize("StatsItemFromMedian");
								else
									entry.label = AppUtils.localize("StatsItemFromWorst");
								break;
							}
							else
								continue;
						case FromBestDistance:
						case FromMedianDistance:
						case FromWorstDistance:
							if(statsValue.has(key))
							{
								double fromDistance = statsValue.optDouble(key, 0);
								entry.value = formatDistanceSigned(fromDistance, true, true);
								if(metricType == MetricType4.FromBestDistance)
									entry.label = AppUtils.localize("StatsItemFromBest");
								else if(metricType == MetricType4.FromMedianDistance)
									entry.label = AppUtils.localize("StatsItemFromMedian");
								else
									entry.label = AppUtils.localize("StatsItemFromWorst");
								break;
							}
							else
								continue;
						case ClockTime:
						{
							String clockText = AppUtils.optTextOrNull(statsValue, key);
							// The UTC text is parsed and formatted with the shared SHORT time
							// formatter.
							TimePoint clockTime = SqlStatement.parseUtcDate(clockText);
							entry.value = formatTime(clockTime);
							break;
						}
						case ClimbSpeed:
							if(statsValue.has(key))
							{
								double climbSpeedValue = statsValue.optDouble(key, 0);
								entry.value = formatClimbSpeed(climbSpeedValue);
							}
							break;
						case OdometerAll:
						case OdometerThisYear:
						case OdometerThisMonth:
						case OdometerThisWeek:
						case OdometerToday:
						case OdometerLastYear:
						case OdometerLastMonth:
						case OdometerLastWeek:
						case OdometerYesterday:
						{
							double odometerValue = statsValue.optDouble(key, -1);
							if(odometerValue > 0)
							{
								entry.value = formatDistance(odometerValue);
								// The label comes from getOdometerLabel for the period; the three
								// variants below append the sport, activity or route name in
								// parentheses after it.
								entry.label = getOdometerLabel(metricType);
							}
							break;
						}
						case ActivityTypeOdometerAll:
						case ActivityTypeOdometerThisYear:
						case ActivityTypeOdometerThisMonth:
						case ActivityTypeOdometerThisWeek:
						case ActivityTypeOdometerToday:
						case ActivityTypeOdometerLastYear:
						case ActivityTypeOdometerLastMonth:
						case ActivityTypeOdometerLastWeek:
						case ActivityTypeOdometerYesterday:
						{
							double odometerValue = statsValue.optDouble(key, -1);
							if(odometerValue > 0)
							{
								entry.value = formatDistance(odometerValue);
								// The sport id stored by addStats is mapped back to an
								// ActivityType, defaulting to None, and its name is localized with
								// the "ActivityTypeNameFor%s" pattern.
								int other = statsOther.optInt(key, ActivityType.None.getId());
								ActivityType sportType = ActivityType.fromId(other);
								String activityName = ActivityTypeInfo.find(sportType).localizeFormat("ActivityTypeNameFor%s");
								entry.label = AppUtils.format("%s (%s)", getOdometerLabel(metricType), activityName);
							}
							break;
						}
						case ActivityOdometerAll:
						case ActivityOdometerThisYear:
						case ActivityOdometerThisMonth:
						case ActivityOdometerThisWeek:
						case ActivityOdometerToday:
						case ActivityOdometerLastYear:
						case ActivityOdometerLastMonth:
						case ActivityOdometerLastWeek:
						case ActivityOdometerYesterday:
						{
							double odometerValue = statsValue.optDouble(key, -1);
							if(odometerValue > 0)
							{
								entry.value = formatDistance(odometerValue);
								String activity = AppUtils.optTextOrNull(statsOther, key);
								entry.label = AppUtils.format("%s (%s)", getOdometerLabel(metricType), activity);
							}
							break;
						}
						case RouteOdometerAll:
						case RouteOdometerThisYear:
						case RouteOdometerThisMonth:
						case RouteOdometerThisWeek:
						case RouteOdometerToday:
						case RouteOdometerLastYear:
						case RouteOdometerLastMonth:
						case RouteOdometerLastWeek:
						case RouteOdometerYesterday:
						{
							double odometerValue = statsValue.optDouble(key, -1);
							if(odometerValue > 0)
							{
								entry.value = formatDistance(odometerValue);
								String route = AppUtils.optTextOrNull(statsOther, key);
								entry.label = AppUtils.format("%s (%s)", getOdometerLabel(metricType), route);
							}
							break;
						}
						case ClimbSpeedQuantum:
							if(statsValue.has(key))
							{
								double climbSpeedQuantumValue = statsValue.optDouble(key, 0);
								// The stored climb-speed index is shown as a whole number.
								entry.value = AppUtils.formatWholeNumber(climbSpeedQuantumValue);
							}
							break;
						case BadGPSTime:
							if(statsValue.has(key))
							{
								double badGpsTimeValue = statsValue.optDouble(key, 0);
								entry.value = formatDuration(badGpsTimeValue);
							}
							break;
						case BatteryUsage:
							if(statsValue.has(key))
							{
								double batteryUsageValue = statsValue.optDouble(key, 0);
								// Battery values are fractions scaled to whole percents, for
								// example 0.237 × 100 = 23.7, rounded to 24 and shown as "24%".
								long percent = Math.round(batteryUsageValue * 100);
								entry.value = AppUtils.format("%d%%", percent);
							}
							break;
						case BatteryLevel:
							if(statsValue.has(key))
							{
								double batteryLevelValue = statsValue.optDouble(key, 0);
								long percent = Math.round(batteryLevelValue * 100);
								entry.value = AppUtils.format("%d%%", percent);
							}
							break;
						case WheelRPM:
							if(statsValue.has(key))
							{
								int wheelRPMValue = statsValue.optInt(key, -1);
								// When the key exists the value is formatted without a positive
								// check, unlike most cases here.
								entry.value = AppUtils.formatCadence(wheelRPMValue, true);
							}
							break;
						case WheelRevs:
							if(statsValue.has(key))
							{
								int wheelRevsValue = statsValue.optInt(key, -1);
								entry.value = AppUtils.formatWheelRevs(wheelRevsValue, true);
							}
							break;
						case CrankRevs:
							if(statsValue.has(key))
							{
								int crankRevsValue = statsValue.optInt(key, -1);
								entry.value = AppUtils.formatWheelRevs(crankRevsValue, true);
							}
							break;
						case CurrentSplitRunTime:
						case PreviousSplitRunTime:
						case TrailingSplitRunTime:
						{
							double splitRunTime = statsValue.optDouble(key, -1);
							if(splitRunTime > 0)
								entry.value = formatDuration(splitRunTime);
							break;
						}
						case CurrentSplitStoppedTime:
						case PreviousSplitStoppedTime:
						case TrailingSplitStoppedTime:
						{
							double splitStoppedTime = statsValue.optDouble(key, -1);
							if(splitStoppedTime > 0)
								entry.value = formatDuration(splitStoppedTime);
							break;
						}
						case CurrentSplitDistance:
						case PreviousSplitDistance:
						case TrailingSplitDistance:
							// Split distance is shown whenever the key exists; formatDistance
							// clamps a negative value to zero.
							if(statsValue.has(key))
							{
								double splitDistanceValue = statsValue.optDouble(key, -1);
								entry.value = formatDistance(splitDistanceValue);
							}
							break;
						case CurrentSplitFastestSpeed:
						case PreviousSplitFastestSpeed:
						case TrailingSplitFastestSpeed:
						{
							double splitFastestSpeed = statsValue.optDouble(key, -1);
							if(splitFastestSpeed > 0)
								entry.value = formatSpeed(splitFastestSpeed);
							break;
						}
						case CurrentSplitFastestPace:
						case PreviousSplitFastestPace:
						case TrailingSplitFastestPace:
						{
							double splitFastestPace = statsValue.optDouble(key, -1);
							if(splitFastestPace > 0)
								entry.value = formatPace(splitFastestPace);
							break;
						}
						case CurrentSplitAscent:
						case PreviousSplitAscent:
						case TrailingSplitAscent:
						{
							double splitAscent = statsValue.optDouble(key, -1);
							if(splitAscent > 0)
								entry.value = AppUtils.formatElevation(AppUtils.distanceMeasure, splitAscent, true, true);
							break;
						}
						case CurrentSplitDescent:
						case PreviousSplitDescent:
						case TrailingSplitDescent:
						{
							double splitDescent = statsValue.optDouble(key, -1);
							if(splitDescent > 0)
								entry.value = AppUtils.formatElevation(AppUtils.distanceMeasure, splitDescent, true, true);
							break;
						}
						case CurrentSplitCalories:
						case PreviousSplitCalories:
						case TrailingSplitCalories:
						{
							double splitCalories = statsValue.optDouble(key, -1);
							if(splitCalories > 1)
								entry.value = AppUtils.formatEnergy(splitCalories, !AppUtils.useCalories);
							break;
						}
						case CurrentSplitAverageHeartRate:
						case PreviousSplitAverageHeartRate:
						case TrailingSplitAverageHeartRate:
						{
							int splitAvgHeartRate = statsValue.optInt(key, 0);
							if(splitAvgHeartRate > 0)
								entry.value = AppUtils.formatHeartRate(splitAvgHeartRate, true);
							break;
						}
						case CurrentSplitMaximumHeartRate:
						case PreviousSplitMaximumHeartRate:
						case TrailingSplitMaximumHeartRate:
						{
							int splitMaxHeartRate = statsValue.optInt(key, 0);
							if(splitMaxHeartRate > 0)
								entry.value = AppUtils.formatHeartRate(splitMaxHeartRate, true);
							break;
						}
						case CurrentSplitAverageCycleCadence:
						case PreviousSplitAverageCycleCadence:
						case TrailingSplitAverageCycleCadence:
						{
							int splitAvgCadence = statsValue.optInt(key, -1);
							if(splitAvgCadence > 0)
								entry.value = AppUtils.formatCadence(splitAvgCadence, true);
							break;
						}
						case CurrentSplitMaximumCycleCadence:
						case PreviousSplitMaximumCycleCadence:
						case TrailingSplitMaximumCycleCadence:
						{
							int splitMaxCadence = statsValue.optInt(key, -1);
							if(splitMaxCadence > 0)
								entry.value = AppUtils.formatCadence(splitMaxCadence, true);
							break;
						}
						case CurrentIntervalRunTime:
						case PreviousIntervalRunTime:
						{
							double intervalRunTime = statsValue.optDouble(key, -1);
							if(intervalRunTime > 0)
								entry.value = formatDuration(intervalRunTime);
							break;
						}
						case CurrentIntervalStoppedTime:
						case PreviousIntervalStoppedTime:
						{
							double intervalStoppedTime = statsValue.optDouble(key, -1);
							if(intervalStoppedTime > 0)
								entry.value = formatDuration(intervalStoppedTime);
							break;
						}
						case CurrentIntervalDistance:
						case PreviousIntervalDistance:
						{
							double intervalDistance = statsValue.optDouble(key, -1);
							if(intervalDistance > 0)
								entry.value = formatDistance(intervalDistance);
							break;
						}
						case CurrentIntervalAverageSpeed:
						case PreviousIntervalAverageSpeed:
						{
							double intervalAverageSpeed = statsValue.optDouble(key, -1);
							if(intervalAverageSpeed > 0)
								entry.value = formatSpeed(intervalAverageSpeed);
							break;
						}
						case CurrentIntervalAveragePace:
						case PreviousIntervalAveragePace:
						{
							double intervalAveragePace = statsValue.optDouble(key, -1);
							if(intervalAveragePace > 0)
								entry.value = formatPace(intervalAveragePace);
							break;
						}
						case CurrentIntervalFastestSpeed:
						case PreviousIntervalFastestSpeed:
						{
							double intervalFastestSpeed = statsValue.optDouble(key, -1);
							if(intervalFastestSpeed > 0)
								entry.value = formatSpeed(intervalFastestSpeed);
							break;
						}
						case CurrentIntervalFastestPace:
						case PreviousIntervalFastestPace:
						{
							double intervalFastestPace = statsValue.optDouble(key, -1);
							if(intervalFastestPace > 0)
								entry.value = formatPace(intervalFastestPace);
							break;
						}
						case CurrentIntervalAscent:
						case PreviousIntervalAscent:
						{
							double intervalAscent = statsValue.optDouble(key, -1);
							if(intervalAscent > 0)
								entry.value = formatElevation(intervalAscent, true);
							break;
						}
						case CurrentIntervalDescent:
						case PreviousIntervalDescent:
						{
							double intervalDescent = statsValue.optDouble(key, -1);
							if(intervalDescent > 0)
								entry.value = formatElevation(intervalDescent, true);
							break;
						}
						case CurrentIntervalCalories:
						case PreviousIntervalCalories:
						{
							double intervalCalories = statsValue.optDouble(key, -1);
							if(intervalCalories > 1)
								entry.value = AppUtils.formatEnergy(intervalCalories, !AppUtils.useCalories);
							break;
						}
						case CurrentIntervalAverageHeartRate:
						case PreviousIntervalAverageHeartRate:
						{
							int intervalAvgHeartRate = statsValue.optInt(key, 0);
							if(intervalAvgHeartRate > 0)
								entry.value = AppUtils.formatHeartRate(intervalAvgHeartRate, true);
							break;
						}
						case CurrentIntervalMaximumHeartRate:
						case PreviousIntervalMaximumHeartRate:
						{
							int intervalMaxHeartRate = statsValue.optInt(key, 0);
							if(intervalMaxHeartRate > 0)
								entry.value = AppUtils.formatHeartRate(intervalMaxHeartRate, true);
							break;
						}
						case CurrentIntervalAverageCycleCadence:
						case PreviousIntervalAverageCycleCadence:
						{
							int intervalAvgCadence = statsValue.optInt(key, -1);
							if(intervalAvgCadence > 0)
								entry.value = AppUtils.formatCadence(intervalAvgCadence, true);
							break;
						}
						case CurrentIntervalMaximumCycleCadence:
						case PreviousIntervalMaximumCycleCadence:
						{
							int intervalMaxCadence = statsValue.optInt(key, -1);
							if(intervalMaxCadence > 0)
								entry.value = AppUtils.formatCadence(intervalMaxCadence, true);
							break;
						}
						case CurrentSplitRemainingDistance:
						{
							double splitRemainingDistance = statsValue.optDouble(key, -1);
							if(splitRemainingDistance > 0)
								entry.value = formatDistance(splitRemainingDistance);
							break;
						}
						case CurrentSplitRemainingTime:
						{
							double splitRemainingTime = statsValue.optDouble(key, -1);
							if(splitRemainingTime > 0)
								entry.value = formatDuration(splitRemainingTime);
							break;
						}
						case CurrentIntervalRemainingDistance:
						{
							double intervalRemainingDistance = statsValue.optDouble(key, -1);
							if(intervalRemainingDistance > 0)
								entry.value = formatDistance(intervalRemainingDistance);
							break;
						}
						case CurrentIntervalRemainingTime:
						{
							double intervalRemainingTime = statsValue.optDouble(key, -1);
							if(intervalRemainingTime > 0)
								entry.value = formatDuration(intervalRemainingTime);
							break;
						}
						case ActivityTotalTime:
							// Activity totals display whenever their key exists; formatDuration
							// and formatDistance clamp a negative remaining value to zero.
							if(statsValue.has(key))
							{
								double activityTotalTime = statsValue.optDouble(key, -1);
								entry.value = formatDuration(activityTotalTime);
							}
							break;
						case ActivityDistance:
							if(statsValue.has(key))
							{
								double activityDistance = statsValue.optDouble(key, -1);
								entry.value = formatDistance(activityDistance);
							}
							break;
						case ActivityRemainingTime:
							if(statsValue.has(key))
							{
								double activityRemainingTime = statsValue.optDouble(key, -1);
								entry.value = formatDuration(activityRemainingTime);
							}
							break;
						case ActivityRemainingDistance:
							if(statsValue.has(key))
							{
								double activityRemainingDistance = statsValue.optDouble(key, -1);
								entry.value = formatDistance(activityRemainingDistance);
							}
							break;
						case CurrentIntervalTotalTime:
							if(statsValue.has(key))
							{
								double intervalTotalTime = statsValue.optDouble(key, -1);
								entry.value = formatDuration(intervalTotalTime);
							}
							break;
						case Steps:
						{
							int stepsValue = statsValue.optInt(key, -1);
							if(stepsValue > 0)
							{
								entry.iconName = "friends_stat_icon_steps";
								entry.value = AppUtils.formatSteps(stepsValue, false);
								String stepsLabel = AppUtils.format("%d", stepsValue);
								// Counts with five or more digits, from 10000 upward, use the
								// first detail form; for example 12345 uses (false, true) while
								// 9876 uses (true, false).
								if(stepsLabel.length() > 4)
									entry.shareText = AppUtils.formatStepsDetail(stepsValue, false, true).getText();
								else
									entry.shareText = AppUtils.formatStepsDetail(stepsValue, true, false).getText();
							}
							break;
						}
						case StepCadence:
						{
							int stepCadence = statsValue.optInt(key, -1);
							if(stepCadence > 0)
								entry.value = AppUtils.formatStepCadence(stepCadence, true);
							break;
						}
						case AverageStepCadence:
						{
							int avgStepCadence = statsValue.optInt(key, -1);
							if(avgStepCadence > 0)
							{
								entry.value = AppUtils.formatStepCadence(avgStepCadence, true);
								entry.iconName = "friends_stat_icon_average_step_cadence";
								entry.shareText = AppUtils.formatStepCadenceDetail(avgStepCadence, false, true).getText();
							}
							break;
						}
						case MaximumStepCadence:
						{
							int maxStepCadence = statsValue.optInt(key, -1);
							if(maxStepCadence > 0)
								entry.value = AppUtils.formatStepCadence(maxStepCadence, true);
							break;
						}
						case CurrentSplitSteps:
						case PreviousSplitSteps:
						case TrailingSplitSteps:
						{
							int splitSteps = statsValue.optInt(key, -1);
							if(splitSteps > 0)
								entry.value = AppUtils.formatSteps(splitSteps, true);
							break;
						}
						case CurrentSplitAverageStepCadence:
						case PreviousSplitAverageStepCadence:
						case TrailingSplitAverageStepCadence:
						{
							int splitAvgStepCadence = statsValue.optInt(key, -1);
							if(splitAvgStepCadence > 0)
								entry.value = AppUtils.formatStepCadence(splitAvgStepCadence, true);
							break;
						}
						case CurrentSplitMaximumStepCadence:
						case PreviousSplitMaximumStepCadence:
						case TrailingSplitMaximumStepCadence:
						{
							int splitMaxStepCadence = statsValue.optInt(key, -1);
							if(splitMaxStepCadence > 0)
								entry.value = AppUtils.formatStepCadence(splitMaxStepCadence, true);
							break;
						}
						case CurrentIntervalSteps:
						case PreviousIntervalSteps:
						{
							int intervalSteps = statsValue.optInt(key, -1);
							if(intervalSteps > 0)
								entry.value = AppUtils.formatSteps(intervalSteps, true);
							break;
						}
						case CurrentIntervalAverageStepCadence:
						case PreviousIntervalAverageStepCadence:
						{
							int intervalAvgStepCadence = statsValue.optInt(key, -1);
							if(intervalAvgStepCadence > 0)
								entry.value = AppUtils.formatStepCadence(intervalAvgStepCadence, true);
							break;
						}
						case CurrentIntervalMaximumStepCadence:
						case PreviousIntervalMaximumStepCadence:
						{
							int intervalMaxStepCadence = statsValue.optInt(key, -1);
							if(intervalMaxStepCadence > 0)
								entry.value = AppUtils.formatStepCadence(intervalMaxStepCadence, true);
							break;
						}
						case CurrentIntervalName:
						case PreviousIntervalName:
						{
							String intervalName = AppUtils.optTextOrNull(statsValue, key);
							if(AppUtils.length(intervalName) > 0)
								entry.value = intervalName;
							break;
						}
						case Bike:
						{
							String bikeName = AppUtils.optTextOrNull(statsValue, key);
							if(AppUtils.length(bikeName) > 0)
								entry.value = bikeName;
							break;
						}
						case Shoes:
						{
							String shoesName = AppUtils.optTextOrNull(statsValue, key);
							if(AppUtils.length(shoesName) > 0)
								entry.value = shoesName;
							break;
						}
						case Power:
							if(statsValue.has(key))
							{
								// Power adds a positive test inside the presence check, so a
								// stored zero shows nothing.
								int powerValue = statsValue.optInt(key, -1);
								if(powerValue > 0)
									entry.value = AppUtils.formatPower(powerValue, true);
							}
							break;
						case AveragePower:
						{
							int avgPowerValue = statsValue.optInt(key, -1);
							if(avgPowerValue > 0)
							{
								String avgPowerText = AppUtils.formatPower(avgPowerValue, true);
								entry.value = avgPowerText;
								entry.iconName = "friends_stat_icon_average_power";
								entry.shareText = avgPowerText;
							}
							break;
						}
						case MaximumPower:
						{
							int maxPowerValue = statsValue.optInt(key, -1);
							if(maxPowerValue > 0)
								entry.value = AppUtils.formatPower(maxPowerValue, true);
							break;
						}
						case CurrentSplitAveragePower:
						case PreviousSplitAveragePower:
						case TrailingSplitAveragePower:
						{
							int splitAvgPowerValue = statsValue.optInt(key, -1);
							if(splitAvgPowerValue > 0)
								entry.value = AppUtils.formatPower(splitAvgPowerValue, true);
							break;
						}
						case CurrentSplitMaximumPower:
						case PreviousSplitMaximumPower:
						case TrailingSplitMaximumPower:
						{
							int splitMaxPowerValue = statsValue.optInt(key, -1);
							if(splitMaxPowerValue > 0)
								entry.value = AppUtils.formatPower(splitMaxPowerValue, true);
							break;
						}
						case CurrentIntervalAveragePower:
						case PreviousIntervalAveragePower:
						{
							int intervalAvgPowerValue = statsValue.optInt(key, -1);
							if(intervalAvgPowerValue > 0)
								entry.value = AppUtils.formatPower(intervalAvgPowerValue, true);
							break;
						}
						case CurrentIntervalMaximumPower:
						case PreviousIntervalMaximumPower:
						{
							int intervalMaxPowerValue = statsValue.optInt(key, -1);
							if(intervalMaxPowerValue > 0)
								entry.value = AppUtils.formatPower(intervalMaxPowerValue, true);
							break;
						}
						case AdjustedPower:
						{
							int adjustedPowerValue = statsValue.optInt(key, -1);
							if(adjustedPowerValue > 0)
								entry.value = AppUtils.formatPower(adjustedPowerValue, true);
							break;
						}
						case PowerVariability:
						{
							double powerVariabilityValue = statsValue.optDouble(key, -1);
							if(powerVariabilityValue > 0)
								entry.value = AppUtils.formatPowerVariability(powerVariabilityValue);
							break;
						}
						case PowerIntensity:
						{
							double powerIntensityValue = statsValue.optDouble(key, -1);
							if(powerIntensityValue > 0)
								entry.value = AppUtils.formatPowerIntensity(powerIntensityValue);
							break;
						}
						case PowerScore:
						{
							int powerScore = statsValue.optInt(key, -1);
							if(powerScore > 0)
								entry.value = AppUtils.formatPowerScore(powerScore);
							break;
						}
						case PeakPower20Sec:
						case PeakPower1Min:
						case PeakPower5Min:
						case PeakPower10Min:
						case PeakPower20Min:
						case PeakPower1Hr:
						{
							int peakPower = statsValue.optInt(key, -1);
							if(peakPower > 0)
								entry.value = AppUtils.formatPower(peakPower, true);
							break;
						}
						case CurrentSplitAdjustedPower:
						case PreviousSplitAdjustedPower:
						case TrailingSplitAdjustedPower:
						{
							int splitAdjustedPower = statsValue.optInt(key, -1);
							if(splitAdjustedPower > 0)
								entry.value = AppUtils.formatPower(splitAdjustedPower, true);
							break;
						}
						case CurrentSplitPowerVariability:
						case PreviousSplitPowerVariability:
						case TrailingSplitPowerVariability:
						{
							double splitPowerVariability = statsValue.optDouble(key, -1);
							if(splitPowerVariability > 0)
								entry.value = AppUtils.formatPowerVariability(splitPowerVariability);
							break;
						}
						case CurrentSplitPowerIntensity:
						case PreviousSplitPowerIntensity:
						case TrailingSplitPowerIntensity:
						{
							double splitPowerIntensity = statsValue.optDouble(key, -1);
							if(splitPowerIntensity > 0)
								entry.value = AppUtils.formatPowerIntensity(splitPowerIntensity);
							break;
						}
						case CurrentSplitPowerScore:
						case PreviousSplitPowerScore:
						case TrailingSplitPowerScore:
						{
							int splitPowerScore = statsValue.optInt(key, -1);
							if(splitPowerScore > 0)
								entry.value = AppUtils.formatPowerScore(splitPowerScore);
							break;
						}
						case CurrentIntervalAdjustedPower:
						case PreviousIntervalAdjustedPower:
						{
							int intervalAdjustedPower = statsValue.optInt(key, -1);
							if(intervalAdjustedPower > 0)
								entry.value = AppUtils.formatPower(intervalAdjustedPower, true);
							break;
						}
						case CurrentIntervalPowerVariability:
						case PreviousIntervalPowerVariability:
						{
							double intervalPowerVariability = statsValue.optDouble(key, -1);
							if(intervalPowerVariability > 0)
								entry.value = AppUtils.formatPowerVariability(intervalPowerVariability);
							break;
						}
						case CurrentIntervalPowerIntensity:
						case PreviousIntervalPowerIntensity:
						{
							double intervalPowerIntensity = statsValue.optDouble(key, -1);
							if(intervalPowerIntensity > 0)
								entry.value = AppUtils.formatPowerIntensity(intervalPowerIntensity);
							break;
						}
						case CurrentIntervalPowerScore:
						case PreviousIntervalPowerScore:
						{
							int intervalPowerScore = statsValue.optInt(key, -1);
							if(intervalPowerScore > 0)
								entry.value = AppUtils.formatPowerScore(intervalPowerScore);
							break;
						}
						case CurrentIntervalNumber:
						case PreviousIntervalNumber:
						{
							int intervalNumber = statsValue.optInt(key, 0);
							// Interval numbers and repetitions default to 0 and are shown only
							// when isValidValue accepts them.
							if(AppUtils.isValidValue(intervalNumber))
								entry.value = AppUtils.format("%d", intervalNumber);
							break;
						}
						case CurrentIntervalRepetition:
						{
							int repetition = statsValue.optInt(key, 0);
							if(AppUtils.isValidValue(repetition))
								entry.value = AppUtils.format("%d", repetition);
							break;
						}
						case Temperature:
						{
							double temperatureValue = statsValue.optDouble(key, -200);
							// Temperature defaults to -200, the same unknown sentinel addStats
							// uses, so a missing key fails isValidTemperature.
							if(AppUtils.isValidTemperature(temperatureValue))
							{
								String temperatureText = AppUtils.formatTemperature(temperatureValue, 0, true);
								entry.value = temperatureText;
								entry.iconName = "friends_stat_icon_temperature";
								entry.shareText = temperatureText;
							}
							break;
						}
						case Humidity:
						{
							int humidityValue = statsValue.optInt(key, -1);
							if(AppUtils.isValidHumidity(humidityValue))
							{
								String humidityPercent = AppUtils.format("%d%%", humidityValue);
								entry.value = humidityPercent;
								entry.iconName = "friends_stat_icon_humidity";
								// The share text inserts the percent string into the localized
								// humidity pattern.
								entry.shareText = AppUtils.format(AppUtils.localize("AutoMessageCommaSepHumidityFmt"), humidityPercent);
							}
							break;
						}
						case AveragePower3Sec:
						case AveragePower20Sec:
						case AveragePower1Min:
						case AveragePower5Min:
						case AveragePower10Min:
						case AveragePower20Min:
						case AveragePower1Hr:
							if(statsValue.has(key))
							{
								int averagePower = statsValue.optInt(key, -1);
								if(averagePower > 0)
									entry.value = AppUtils.formatPower(averagePower, true);
							}
							break;
						case PowerBalance:
						case AveragePowerBalance:
						case CurrentSplitAveragePowerBalance:
						case PreviousSplitAveragePowerBalance:
						case TrailingSplitAveragePowerBalance:
						case CurrentIntervalAveragePowerBalance:
						case PreviousIntervalAveragePowerBalance:
						{
							int powerBalance = statsValue.optInt(key, -1);
							// All power-balance variants share one validator and formatter; the -1
							// default is left for isValidPowerBalance to reject.
							if(AppUtils.isValidPowerBalance(powerBalance))
								entry.value = AppUtils.formatPowerBalance(powerBalance, true);
							break;
						}
						case PowerOutput:
						{
							double powerOutput = statsValue.optDouble(key, -1);
							// Power output is the only power metric here that sets an icon and
							// share text.
							if(powerOutput > 0)
							{
								String powerOutputText = AppUtils.formatPower(powerOutput, true);
								entry.value = powerOutputText;
								entry.iconName = "friends_stat_icon_power_output";
								entry.shareText = powerOutputText;
							}
							break;
						}
						case CurrentSplitPowerOutput:
						case PreviousSplitPowerOutput:
						case TrailingSplitPowerOutput:
						case CurrentIntervalPowerOutput:
						case PreviousIntervalPowerOutput:
						{
							double powerOutputValue = statsValue.optDouble(key, -1);
							if(powerOutputValue > 0)
								entry.value = AppUtils.formatPower(powerOutputValue, true);
							break;
						}
						case Comments:
						{
							// Counts visible comments from the parsed list, which is null when the
							// run had no comments array.
							int commentCount = AppUtils.countVisibleComments(comments);
							if(commentCount > 0)
							{
								String commentText = AppUtils.format("%d", commentCount);
								entry.value = commentText;
								entry.iconName = "friends_stat_icon_comments";
								entry.shareText = commentText;
							}
							break;
						}
					}
					// Entries left empty by their case are dropped; the rest get the resolved
					// metric as type and, when no case set a label, the default metric label for
					// this run's units.
					if(!entry.isEmpty())
					{
						if(entry.type == MetricType4.None)
							entry.type = metricType;
						if(entry.label == null)
							entry.label = AppUtils.getMetricLabel(metricType, getUnits());
						results.add(entry);
					}
				}
			}
		}
		return results;
	}

	/**
	 * Returns the summary metric list written by addStats, or null when the JSON has none.
	 */
	ArrayList<MetricType4> getSummaryStats()
	{
		JSONArray summaryStatsArray = json.optJSONArray("summaryStats");
		if(summaryStatsArray != null)
			return MetricType4.fromJson(summaryStatsArray);
		else
			return null;
	}

	/**
	 * The run's own timestamp parsed from UTC text, or null when absent.
	 */
	TimePoint getTimestamp()
	{
		if(json.has("timestamp"))
			return SqlStatement.parseUtcDate(json.optString("timestamp"));
		else
			return null;
	}

	String getUserID()
	{
		return AppUtils.optTextOrNull(json, "userID");
	}

	String getWeather()
	{
		return AppUtils.optTextOrNull(json, "weather");
	}

	ArrayList<MetricType4> getWorkoutStats()
	{
		JSONArray workoutStatsArray = json.optJSONArray("workoutStats");
		if(workoutStatsArray != null)
			return MetricType4.fromJson(workoutStatsArray);
		else
			return null;
	}

	/**
	 * Units follow the activity type stored in the JSON, which is ActivityType.None when
	 * activityTypeID is missing.
	 */
	ActivityTypeInfo getUnits()
	{
		return ActivityTypeInfo.find(getActivityType());
	}

	ActivityType getActivityType()
	{
		return ActivityType.fromId(json.optInt("activityTypeID", ActivityType.None.getId()));
	}

	/**
	 * Decodes the instance id written as appInstanceIDEncoded; null for runs identified only by
	 * UUID.
	 */
	String getAppInstanceId()
	{
		return json.has("appInstanceIDEncoded") ? AppUtils.decodeAppInstanceId(json.optString("appInstanceIDEncoded")) : null;
	}

	/**
	 * Badge count for the run: zero when it belongs to the current user's group; otherwise one for
	 * the run itself when isRecent holds, plus one for each comment whose isShown holds.
	 */
	int getCommentCount()
	{
		int result = 0;
		final boolean inCurrentGroup = isInCurrentGroup();
		if(!inCurrentGroup)
		{
			if(isRecent())
				result++;
			final ArrayList<RunComment> comments = getComments();
			if(comments != null)
			{
				for(RunComment comment : comments)
				{
					if(comment.isShown())
						result++;
				}
			}
		}
		return result;
	}

	ArrayList<RunComment> getComments()
	{
		return comments;
	}

	String getCommentsHash()
	{
		return AppUtils.optTextOrNull(json, "commentsHash");
	}

	JSONArray getCommentsArray()
	{
		return commentsArray;
	}

	/**
	 * Decodes "currentPath" into an EncodedPath, which computes its bounds on construction; null
	 * when the key is absent.
	 */
	EncodedPath getCurrentPath()
	{
		if(json.has("currentPath"))
		{
			String currentPathBase64 = json.optString("currentPath");
			byte[] currentPathDecode = Base64.decode(currentPathBase64, Base64.URL_SAFE);
			if(currentPathDecode != null)
				return new EncodedPath(currentPathDecode);
		}
		return null;
	}

	/**
	 * False when the key is missing.
	 */
	boolean isCurrentPathSmooth()
	{
		return json.optBoolean("currentPathSmooth");
	}

	ArrayList<MetricType4> getDetailStats()
	{
		JSONArray detailStatsArray = json.optJSONArray("detailStats");
		if(detailStatsArray != null)
			return MetricType4.fromJson(detailStatsArray);
		else
			return null;
	}
}
