/*
 * Keeps training plans, each an ordered list of workout activities with null entries for days that
 * have no workout. Plans are stored in the plan and planActivity tables and cached in a static
 * list and an id-keyed SparseArray. initPlans loads every stored plan and its activity rows. When
 * none exist, it builds four preset plans, whose workouts the add helpers create and save one at a
 * time. savePlanToDatabase is the main save path: it assigns an id when needed, inserts or updates
 * the plan row, rewrites the activity rows, caches the plan and renumbers the stored order of all
 * cached plans. Reading code maps each list index to one day and each seven entries to a week to
 * build titles and dates, and walks the list to pick the current or next unfinished workout.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

final class PlanStore {
	/**
	 * isValidPlanId accepts only ids above zero. Whenever it rejects this initial value,
	 * savePlanToDatabase assigns a fresh id before the first write.
	 */
	private int planId = RaceGoal.None.getValue();
	/**
	 * Stored as planTypeID. initPlans checks it to find the plans whose stop-at-end flags may be
	 * cleared.
	 */
	private RaceDistance planType = RaceDistance.Custom;
	/**
	 * Name and description each hold a localize id plus a string. createPlan sets only the id, and
	 * loadFromDatabase restores both stored columns.
	 */
	private final PlanNameChoice name = new PlanNameChoice();
	private final UnitChoices description = new UnitChoices();
	/**
	 * Anchor date for the StartDate and EndDate modes. The other modes take their dates from the
	 * current week instead.
	 */
	private TimePoint startDate;
	/**
	 * A java.util.Calendar day-of-week constant. getDateAt reads it only in StartWeekday mode.
	 */
	private int startWeekday = Calendar.MONDAY;
	/**
	 * Decides how getDateAt, formatDate and getWeekTitle turn a list index into a day and a label.
	 */
	private DateBoundary dateMode = DateBoundary.StartWeekday;
	private boolean calendarSync = false;
	/**
	 * Index into activities of the current workout. Both -1 and any out-of-range value mean
	 * unresolved, and getCurrentIndex resolves it lazily.
	 */
	private int currentIndex = -1;
	private boolean enabled = true;
	/**
	 * False until the first INSERT into plan. savePlan uses it to choose between INSERT and
	 * UPDATE, and loaded plans start with it set.
	 */
	private boolean saved = false;

	/**
	 * One entry per day as getDateAt counts them. Null entries are days without a workout and keep
	 * later indexes in place.
	 */
	private final ArrayList<Activity2> activities = new ArrayList<Activity2>();
	/**
	 * Ids chosen by the calendar helpers: persisted activities with notes for the update and
	 * remove methods, all persisted activities for the refresh methods.
	 */
	private ArrayList<Integer> calendarActivityIds;
	private boolean syncPending = false;
	private int calendarEventCount = 0;

	/**
	 * All cached plans in display order. saveOrder writes this order to planIndex, and
	 * loadFromDatabase reads it back. The list is null before initPlans and after releasePlans.
	 */
	private static ArrayList<PlanStore> plans;
	/**
	 * The same plan objects keyed by planId. cachePlan and removeFromCache keep it in step with
	 * plans.
	 */
	private static SparseArray<PlanStore> plansById;
	/**
	 * Built lazily by formatDate and shared by all plans. Init and release reset both to null, so
	 * the next formatDate call builds them again with the locale current at that time.
	 */
	private static DateFormat dayFormat;
	private static DateFormat dateFormat;
	/**
	 * Read by initPlans. When set, plans of the four race types that have no finished workout get
	 * stop-at-end cleared on each of their activities.
	 */
	static boolean resetReminders;

	/**
	 * Result of findActivityFrom: the matching index and activity, or -1 with null when nothing
	 * matched.
	 */
	private static final class ActivityMatch {
		private final Activity2 activity;
		private final int index;

		ActivityMatch(final int index, final Activity2 activity) {
			this.index = index;
			this.activity = activity;
		}

		Activity2 getActivity() {
			return activity;
		}

		int getIndex() {
			return index;
		}
	}

	/**
	 * Result of findPlanOfActivity. The index is the activity's position in the plan's list, null
	 * entries included.
	 */
	static final class PlanMatch {
		private final PlanStore plan;
		private final int index;

		PlanMatch(final PlanStore plan, final int index) {
			this.plan = plan;
			this.index = index;
		}

		PlanStore getPlan() {
			return plan;
		}

		int getIndex() {
			return index;
		}
	}

	/**
	 * Acts only on activities whose notes text is non-empty, the same set getCalendarActivityIds
	 * selects, and only when the calendar feature is enabled. In that case it logs the activity
	 * id.
	 */
	static void deleteCalendarEvent(final Activity2 planActivity) {
		final String notes = planActivity.getNotes().getText();

		if (notes == null || notes.length() == 0) {
			return;
		}

		if (!CalendarSettings.isFeatureEnabled(true)) {
			return;
		}

		AppLog.logFormatted("Plan deleteCalendarEventForPlanActivity", "%d", planActivity.getActivityId());
	}

	/**
	 * Any positive id passes. initPlans gives the preset plans 10000 to 10003, and
	 * savePlanToDatabase numbers other new plans below 10000.
	 */
	static boolean isValidPlanId(final int planId) {
		return planId > 0;
	}

	/**
	 * Builds the label for one workout from its position in its plan. Returns null when no cached
	 * plan holds the id, or when the activity is unknown or not persisted.
	 */
	static String getWeekTitle(final int activityId) {
		final PlanMatch planMatch = PlanStore.findPlanOfActivity(activityId);
		if (planMatch == null) {
			return null;
		}

		final PlanStore plan = planMatch.getPlan();
		final int planIndex = planMatch.getIndex();

		if (plan == null) {
			return null;
		}

		// The plan entry was matched on id alone, so the activity is looked up again by id. A
		// non-persisted id gives no title.
		final Activity2 activity = Activity2.getById(activityId);

		if (activity == null || !Activity2.isPersistedId(activity.getActivityId())) {
			return null;
		}

		String result = null;
		final DateBoundary dateMode = plan.getDateMode();
		// Weeks are blocks of seven list entries counted from 1, so index 9 gives week 2.
		final int weekNumber = plan.weekOfIndex(planIndex);

		if (dateMode == DateBoundary.None) {
			// Counts persisted entries from the week's first index up to and including this one.
			// Example: index 9 checks indexes 7, 8 and 9; with 7 empty and 8 and 9 filled, the
			// workout number is 2.
			final int activityNumber = plan.countActivitiesBeforeInWeek(planIndex);
			result = AppUtils.format(AppUtils.localize("PlanPaneWeekWorkoutFmt"), weekNumber, activityNumber);
		} else if (dateMode == DateBoundary.StartWeekday) {
			// In StartWeekday mode formatDate gives only the weekday name, so the week number is
			// added to it.
			final String dateText = plan.formatDate(planIndex);
			result = AppUtils.format(AppUtils.localize("PlanPaneWeekDateFmt"), weekNumber, dateText);
		} else {
			// In StartDate and EndDate modes, formatDate already includes both the weekday and the
			// full date.
			result = plan.formatDate(planIndex);
		}

		return result;
	}

	/**
	 * createPlan has already stored the empty plan row. The final savePlanToDatabase updates that
	 * row and writes the activity rows in list order.
	 */
	static PlanStore createTenKPlan(final int id) {
		final PlanStore plan = createPlan(id, RaceDistance.TenK, RaceDistance3.TenK, RaceGoal.TenK);
		// Replaces the None mode that createPlan stored. The plan row picks up the change in the
		// final save.
		plan.dateMode = DateBoundary.StartWeekday;

		final ActivityType2 workoutType = AppUtils.getWorkoutType();
		// Enabled only when the current workout type is Run or Run5K, the same test
		// isPlanAvailable falls back on.
		plan.setEnabled(workoutType == ActivityType2.Run || workoutType == ActivityType2.Run5K);

		// Each null entry is a day without a workout, because getDateAt advances one day per
		// index. Each add helper that follows saves its activity before appending it.
		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.Notes10K1, RaceDistance2.Dist2);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist2);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.Notes10K2, RaceDistance2.Dist2Half);
		// A 30-minute walk step, which addWalkActivity stores as 1800 seconds.
		plan.addWalkActivity(ActivityType4.Walk, NoteSet.Notes10K3, 30.0);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist2);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.Notes10K4, RaceDistance2.Dist2Half);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.Notes10K5, RaceDistance2.Dist3Half);
		plan.addWalkActivity(ActivityType4.Walk, NoteSet.NotesNone, 30.0);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.Notes10K6, RaceDistance2.Dist2Half);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist2Half);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist4);
		plan.addWalkActivity(ActivityType4.Walk, NoteSet.NotesNone, 30.0);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.Notes10K7, RaceDistance2.Dist2);
		plan.addWalkActivity(ActivityType4.Walk, NoteSet.Notes10K8, 30.0);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist2);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist3);
		plan.addWalkActivity(ActivityType4.Walk, NoteSet.NotesNone, 30.0);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.Notes10K9, RaceDistance2.Dist2);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist2Half);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist2);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist4);
		plan.addWalkActivity(ActivityType4.Walk, NoteSet.NotesNone, 30.0);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist2);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist3);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist2Half);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.Notes10K10, RaceDistance2.Dist4Half);
		plan.addWalkActivity(ActivityType4.Walk, NoteSet.NotesNone, 30.0);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist2);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist3Half);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist3);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.Notes10K11, RaceDistance2.Dist5Half);
		plan.addWalkActivity(ActivityType4.Walk, NoteSet.NotesNone, 30.0);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist2Half);
		plan.addWalkActivity(ActivityType4.Walk, NoteSet.Notes10K12, 30.0);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist2Half);
		plan.addWalkActivity(ActivityType4.Walk, NoteSet.Notes10K13, 30.0);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist4);
		plan.addWalkActivity(ActivityType4.Walk, NoteSet.NotesNone, 30.0);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.Notes10K14, RaceDistance2.Dist2);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist2Half);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist3);
		// A distance run with a 30-second RunFast step and a 60-second walk as cool-downs, and a
		// cool-down count of 3.
		plan.addRunWalkFastActivities(ActivityType4.RunForDistance, NoteSet.Notes10K15, RaceDistance2.Dist2Half, 3);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist6);
		plan.addWalkActivity(ActivityType4.Walk, NoteSet.NotesNone, 30.0);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist2);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist3);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist3);
		plan.addRunWalkFastActivities(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist2, 4);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.Notes10K16, RaceDistance2.Dist7);
		plan.addWalkActivity(ActivityType4.Walk, NoteSet.NotesNone, 30.0);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.Notes10K17, RaceDistance2.Dist2);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist3Half);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist3);
		plan.addRunWalkFastActivities(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist2, 5);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.Notes10K18, RaceDistance2.Dist8);
		plan.addWalkActivity(ActivityType4.Walk, NoteSet.NotesNone, 30.0);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.Notes10K19, RaceDistance2.Dist2);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist2Half);

		plan.addActivity(null);
		plan.addRunWalkFastActivities(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist2Half, 3);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.Notes10K20, RaceDistance2.Dist2);
		// The closing Dist10K run converts to 10000 meters under either unit setting.
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.Notes10K21, RaceDistance2.Dist10K);
		plan.addWalkActivity(ActivityType4.Walk, NoteSet.NotesNone, 30.0);

		// Second save: the plan row is updated, since saved is now true, and planActivity is
		// rewritten in full.
		plan.savePlanToDatabase();

		return plan;
	}

	/**
	 * Keeps createPlan's None date mode, so titles read as week and workout numbers rather than
	 * dates. The plan is enabled whatever the workout type.
	 */
	static PlanStore createFiveKPlan(final int id) {
		final PlanStore plan = createPlan(id, RaceDistance.FiveK, RaceDistance3.FiveK, RaceGoal.FiveK);
		plan.setEnabled(true);

		// Entries come in blocks of seven (empty, session, empty, session, empty, session, empty),
		// each lining up with one week as weekOfIndex counts it. There are ten blocks, 70 entries
		// in all.
		plan.addActivity(null);
		// Eight repeats of 1 minute running and 1.5 minutes walking, between 5-minute warm-up and
		// cool-down walks.
		plan.addRunWalkActivities(ActivityType4.RunWalk, 8, NoteSet.Notes5K1, 1.0, 1.5);

		plan.addActivity(null);
		plan.addRunWalkActivities(ActivityType4.RunWalk, 8, NoteSet.NotesNone, 1.0, 1.5);

		plan.addActivity(null);
		plan.addRunWalkActivities(ActivityType4.RunWalk, 8, NoteSet.NotesNone, 1.0, 1.5);

		plan.addActivity(null);

		plan.addActivity(null);
		plan.addRunWalkActivities(ActivityType4.RunWalk, 7, NoteSet.Notes5K2, 1.5, 1.5);

		plan.addActivity(null);
		plan.addRunWalkActivities(ActivityType4.RunWalk, 7, NoteSet.NotesNone, 1.5, 1.5);

		plan.addActivity(null);
		plan.addRunWalkActivities(ActivityType4.RunWalk, 7, NoteSet.NotesNone, 1.5, 1.5);

		plan.addActivity(null);

		plan.addActivity(null);
		// Four alternating steps, run 60 s, walk 60 s, run 180 s and walk 150 s, with a workout
		// count of 3.
		plan.addRunWalkActivities(ActivityType4.RunWalk, 3, NoteSet.Notes5K3, 1.0, 1.0, 3.0, 2.5);

		plan.addActivity(null);
		plan.addRunWalkActivities(ActivityType4.RunWalk, 3, NoteSet.NotesNone, 1.0, 1.0, 3.0, 2.5);

		plan.addActivity(null);
		plan.addRunWalkActivities(ActivityType4.RunWalk, 3, NoteSet.NotesNone, 1.0, 1.0, 3.0, 2.5);

		plan.addActivity(null);

		plan.addActivity(null);
		plan.addRunWalkActivities(ActivityType4.RunWalk, 2, NoteSet.Notes5K4, 2.0, 2.0, 5.0, 2.5);

		plan.addActivity(null);
		plan.addRunWalkActivities(ActivityType4.RunWalk, 2, NoteSet.NotesNone, 2.0, 2.0, 5.0, 2.5);

		plan.addActivity(null);
		plan.addRunWalkActivities(ActivityType4.RunWalk, 2, NoteSet.NotesNone, 2.0, 2.0, 5.0, 2.5);

		plan.addActivity(null);

		plan.addActivity(null);
		// An odd-length list gives run 180 s, walk 180 s, run 300 s, walk 300 s and run 480 s, so
		// the session starts and ends with a run.
		plan.addRunWalkActivities(ActivityType4.RunWalk, 1, NoteSet.Notes5K5, 3.0, 3.0, 5.0, 5.0, 8.0);

		plan.addActivity(null);
		plan.addRunWalkActivities(ActivityType4.RunWalk, 1, NoteSet.Notes5K6, 5.0, 5.0, 12.0);

		plan.addActivity(null);
		plan.addRunWalkActivities(ActivityType4.RunWalk, 1, NoteSet.Notes5K7, 3.0, 3.0, 15.0);

		plan.addActivity(null);

		plan.addActivity(null);
		plan.addRunWalkActivities(ActivityType4.RunWalk, 1, NoteSet.Notes5K8, 5.0, 3.0, 5.0, 3.0, 9.0);

		plan.addActivity(null);
		plan.addRunWalkActivities(ActivityType4.RunWalk, 1, NoteSet.NotesNone, 10.0, 5.0, 10.0);

		plan.addActivity(null);
		plan.addRunWalkActivities(ActivityType4.RunWalk, 1, NoteSet.Notes5K9, 3.0, 3.0, 18.0);

		plan.addActivity(null);

		plan.addActivity(null);
		plan.addRunWalkActivities(ActivityType4.RunWalk, 1, NoteSet.Notes5K10, 6.0, 3.0, 16.0);

		plan.addActivity(null);
		plan.addRunWalkActivities(ActivityType4.RunWalk, 1, NoteSet.NotesNone, 3.0, 3.0, 20.0);

		plan.addActivity(null);
		// A single value gives one run step, here 1500 seconds.
		plan.addRunWalkActivities(ActivityType4.RunWalk, 1, NoteSet.Notes5K11, 25.0);

		plan.addActivity(null);

		plan.addActivity(null);
		plan.addRunWalkActivities(ActivityType4.RunWalk, 1, NoteSet.Notes5K12, 20.0);

		plan.addActivity(null);
		plan.addRunWalkActivities(ActivityType4.RunWalk, 1, NoteSet.NotesNone, 24.0);

		plan.addActivity(null);
		plan.addRunWalkActivities(ActivityType4.RunWalk, 1, NoteSet.Notes5K13, 28.0);

		plan.addActivity(null);

		plan.addActivity(null);
		// The same helper with a different name code. The steps are still timed runs between
		// warm-up and cool-down walks.
		plan.addRunWalkActivities(ActivityType4.Run, 1, NoteSet.Notes5K14, 22.0);

		plan.addActivity(null);
		plan.addRunWalkActivities(ActivityType4.Run, 1, NoteSet.NotesNone, 26.0);

		plan.addActivity(null);
		plan.addRunWalkActivities(ActivityType4.Run, 1, NoteSet.Notes5K15, 30.0);

		plan.addActivity(null);

		plan.addActivity(null);
		plan.addRunWalkActivities(ActivityType4.Run, 1, NoteSet.Notes5K16, 25.0);

		plan.addActivity(null);
		plan.addRunWalkActivities(ActivityType4.Run, 1, NoteSet.Notes5K17, 25.0);

		plan.addActivity(null);
		// The last session is one distance step, Dist5K, which is 5000 meters under either unit
		// setting.
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.Notes5K18, RaceDistance2.Dist5K);

		plan.addActivity(null);

		plan.savePlanToDatabase();

		return plan;
	}

	/**
	 * Built in the same order as the 10K plan. createPlan stores it empty, it is switched to
	 * StartWeekday mode and filled, and then it is saved again.
	 */
	static PlanStore createHalfMarathonPlan(final int id) {
		final PlanStore plan = createPlan(id, RaceDistance.HalfMarathon, RaceDistance3.HalfMarathon, RaceGoal.HalfMarathon);
		plan.dateMode = DateBoundary.StartWeekday;

		final ActivityType2 workoutType = AppUtils.getWorkoutType();
		plan.setEnabled(workoutType == ActivityType2.Run || workoutType == ActivityType2.Run5K);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesHalf1,RaceDistance2.Dist2);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone,RaceDistance2.Dist2Half);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesHalf2,RaceDistance2.Dist4);
		plan.addWalkActivity(ActivityType4.Walk,NoteSet.NotesHalf3,30.0);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone,RaceDistance2.Dist2);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesHalf4,RaceDistance2.Dist3);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesHalf5,RaceDistance2.Dist5);
		plan.addWalkActivity(ActivityType4.Walk,NoteSet.NotesNone,30.0);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesHalf6,RaceDistance2.Dist2);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone,RaceDistance2.Dist3Half);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone,RaceDistance2.Dist6);
		plan.addWalkActivity(ActivityType4.Walk,NoteSet.NotesNone,30.0);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesHalf7,RaceDistance2.Dist2);
		plan.addWalkActivity(ActivityType4.Walk,NoteSet.NotesHalf8,30.0);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone,RaceDistance2.Dist2);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesHalf9,RaceDistance2.Dist4);
		plan.addWalkActivity(ActivityType4.Walk,NoteSet.NotesNone,30.0);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesHalf10,RaceDistance2.Dist2);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone,RaceDistance2.Dist3);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone,RaceDistance2.Dist2);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesHalf11,RaceDistance2.Dist7);
		// A longer walk of 45 minutes, stored as 2700 seconds.
		plan.addWalkActivity(ActivityType4.Walk,NoteSet.NotesNone,45.0);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone,RaceDistance2.Dist2Half);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone,RaceDistance2.Dist3Half);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone,RaceDistance2.Dist2);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesHalf12,RaceDistance2.Dist8);
		plan.addWalkActivity(ActivityType4.Walk,NoteSet.NotesNone,45.0);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone,RaceDistance2.Dist2Half);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone,RaceDistance2.Dist4);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone,RaceDistance2.Dist2Half);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesHalf13,RaceDistance2.Dist9);
		plan.addWalkActivity(ActivityType4.Walk,NoteSet.NotesNone,45.0);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone,RaceDistance2.Dist3);
		plan.addWalkActivity(ActivityType4.Walk,NoteSet.NotesHalf14,30.0);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone,RaceDistance2.Dist3);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone,RaceDistance2.Dist6);
		plan.addWalkActivity(ActivityType4.Walk,NoteSet.NotesNone,45.0);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesHalf15,RaceDistance2.Dist3);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone,RaceDistance2.Dist4Half);

		plan.addActivity(null);
		// A Dist3 run followed by the 30-second RunFast and 60-second walk cool-downs, with a
		// cool-down count of 3.
		plan.addRunWalkFastActivities(ActivityType4.RunForDistance, NoteSet.NotesHalf16,RaceDistance2.Dist3,3);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone,RaceDistance2.Dist10);
		plan.addWalkActivity(ActivityType4.Walk,NoteSet.NotesNone,60.0);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesHalf17,RaceDistance2.Dist3);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone,RaceDistance2.Dist5);

		plan.addActivity(null);
		plan.addRunWalkFastActivities(ActivityType4.RunForDistance, NoteSet.NotesNone,RaceDistance2.Dist3Half,4);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone,RaceDistance2.Dist11);
		plan.addWalkActivity(ActivityType4.Walk,NoteSet.NotesNone,60.0);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone,RaceDistance2.Dist3Half);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone,RaceDistance2.Dist6);

		plan.addActivity(null);
		plan.addRunWalkFastActivities(ActivityType4.RunForDistance, NoteSet.NotesNone,RaceDistance2.Dist4,5);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesHalf18,RaceDistance2.Dist8);
		plan.addWalkActivity(ActivityType4.Walk,NoteSet.NotesNone,60.0);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesHalf19,RaceDistance2.Dist3);
		plan.addActivity(null);
		plan.addRunWalkFastActivities(ActivityType4.RunForDistance, NoteSet.NotesNone,RaceDistance2.Dist3,3);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesHalf20,RaceDistance2.Dist2);
		// DistHalfMarathon resolves to 21097.5 meters under either unit setting: 21.0975 × 1000,
		// or 13.109378728227153 × 1609.344.
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesHalf21,RaceDistance2.DistHalfMarathon);
		plan.addWalkActivity(ActivityType4.Walk,NoteSet.NotesNone,60.0);

		plan.savePlanToDatabase();

		return plan;
	}

	/**
	 * Built like the 10K and half-marathon plans; only the list of workouts differs.
	 */
	static PlanStore createMarathonPlan(final int id) {
		final PlanStore plan = createPlan(id, RaceDistance.Marathon,RaceDistance3.Marathon,RaceGoal.Marathon);
		plan.dateMode = DateBoundary.StartWeekday;

		final ActivityType2 workoutType = AppUtils.getWorkoutType();
		plan.setEnabled(workoutType == ActivityType2.Run || workoutType == ActivityType2.Run5K);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesMarathon1, RaceDistance2.Dist2);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist2);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesMarathon2, RaceDistance2.Dist5);
		plan.addWalkActivity(ActivityType4.Walk, NoteSet.NotesMarathon3, 30.0);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist2);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesMarathon4, RaceDistance2.Dist3);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesMarathon5, RaceDistance2.Dist6);
		plan.addWalkActivity(ActivityType4.Walk, NoteSet.NotesNone, 30.0);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesMarathon6, RaceDistance2.Dist2);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist2);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesMarathon7, RaceDistance2.Dist4);
		plan.addWalkActivity(ActivityType4.Walk, NoteSet.NotesNone, 30.0);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist2);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist3Half);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesMarathon8, RaceDistance2.Dist7);
		plan.addWalkActivity(ActivityType4.Walk, NoteSet.NotesNone, 30.0);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist2);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist4);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesMarathon9, RaceDistance2.Dist8);
		plan.addWalkActivity(ActivityType4.Walk, NoteSet.NotesNone, 45.0);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist2Half);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist4);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone,RaceDistance2.Dist9);
		plan.addWalkActivity(ActivityType4.Walk, NoteSet.NotesNone, 45.0);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesMarathon10, RaceDistance2.Dist2);
		plan.addWalkActivity(ActivityType4.Walk, NoteSet.NotesMarathon11, 30.0);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist2);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesMarathon12, RaceDistance2.Dist6);
		plan.addWalkActivity(ActivityType4.Walk, NoteSet.NotesNone, 45.0);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist2Half);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist4);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist2Half);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesMarathon13, RaceDistance2.Dist10);
		plan.addWalkActivity(ActivityType4.Walk, NoteSet.NotesNone, 45.0);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist2Half);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist4Half);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist2Half);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist12);
		plan.addWalkActivity(ActivityType4.Walk, NoteSet.NotesNone, 60.0);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist2Half);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesMarathon14, RaceDistance2.Dist5);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone,RaceDistance2.Dist2Half);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesMarathon15, RaceDistance2.Dist14);
		plan.addWalkActivity(ActivityType4.Walk, NoteSet.NotesNone, 60.0);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone,RaceDistance2.Dist2);
		plan.addWalkActivity(ActivityType4.Walk, NoteSet.NotesMarathon16, 30.0);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist2);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist8);
		plan.addWalkActivity(ActivityType4.Walk, NoteSet.NotesNone, 60.0);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist3);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist5);

		plan.addActivity(null);

		plan.addRunWalkFastActivities(ActivityType4.RunForDistance, NoteSet.NotesMarathon17, RaceDistance2.Dist3,3);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesMarathon18, RaceDistance2.Dist16);
		plan.addWalkActivity(ActivityType4.Walk, NoteSet.NotesNone, 60.0);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone,RaceDistance2.Dist3);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist5);

		plan.addActivity(null);

		plan.addRunWalkFastActivities(ActivityType4.RunForDistance, NoteSet.NotesNone,RaceDistance2.Dist3,4);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist17);
		plan.addWalkActivity(ActivityType4.Walk, NoteSet.NotesNone, 60.0);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone,RaceDistance2.Dist3);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone,RaceDistance2.Dist5);

		plan.addActivity(null);
		plan.addRunWalkFastActivities(ActivityType4.RunForDistance, NoteSet.NotesNone,RaceDistance2.Dist3,5);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist18);
		plan.addWalkActivity(ActivityType4.Walk, NoteSet.NotesNone, 60.0);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist2Half);
		plan.addWalkActivity(ActivityType4.Walk, NoteSet.NotesMarathon19, 30.0);

		plan.addActivity(null);
		plan.addRunWalkFastActivities(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist2Half,3);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist10);
		plan.addWalkActivity(ActivityType4.Walk, NoteSet.NotesNone, 60.0);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone,RaceDistance2.Dist3Half);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist5);

		plan.addActivity(null);
		// The cool-down count here is 6, while the cool-down list still holds only the two steps
		// addRunWalkFastActivities adds.
		plan.addRunWalkFastActivities(ActivityType4.RunForDistance, NoteSet.NotesNone,RaceDistance2.Dist3Half,6);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist19);
		plan.addWalkActivity(ActivityType4.Walk, NoteSet.NotesNone, 60.0);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesMarathon20, RaceDistance2.Dist3Half);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist5Half);

		plan.addActivity(null);
		plan.addRunWalkFastActivities(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist3Half,6);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesMarathon21,RaceDistance2.Dist20);
		plan.addWalkActivity(ActivityType4.Walk, NoteSet.NotesNone,60.0);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesMarathon22, RaceDistance2.Dist4);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist6);

		plan.addActivity(null);
		plan.addRunWalkFastActivities(ActivityType4.RunForDistance, NoteSet.NotesNone,RaceDistance2.Dist3,6);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesMarathon23, RaceDistance2.Dist15);
		plan.addWalkActivity(ActivityType4.Walk, NoteSet.NotesNone, 60.0);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesMarathon24, RaceDistance2.Dist3);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist5);

		plan.addActivity(null);
		plan.addRunWalkFastActivities(ActivityType4.RunForDistance, NoteSet.NotesNone,RaceDistance2.Dist3,6);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist8);
		plan.addWalkActivity(ActivityType4.Walk, NoteSet.NotesNone, 60.0);

		plan.addActivity(null);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesMarathon25,RaceDistance2.Dist4);

		plan.addActivity(null);
		plan.addRunWalkFastActivities(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.Dist4,3);
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesMarathon26,RaceDistance2.Dist2);
		// DistMarathon resolves to 42195 meters under either unit setting.
		plan.addDistanceActivity(ActivityType4.RunForDistance, NoteSet.NotesNone, RaceDistance2.DistMarathon);
		plan.addWalkActivity(ActivityType4.Walk, NoteSet.NotesNone, 60.0);

		plan.savePlanToDatabase();

		return plan;
	}

	/**
	 * Fills the fields shared by every preset plan and saves at once. The plan therefore has its
	 * row, its cache entries and a planIndex before any activity is added. Name and description
	 * get only localize ids here.
	 */
	private static PlanStore createPlan(final int id,final RaceDistance planType,final RaceDistance3 planName,final RaceGoal planDesc) {
		final PlanStore plan = new PlanStore();

		plan.planId = id;
		plan.planType = planType;
		plan.name.setLocalizeId(planName.getCode());
		plan.description.setLocalizeId(planDesc.getValue());
		// The default mode. The 10K, half-marathon and marathon builders replace it afterwards.
		plan.dateMode = DateBoundary.None;
		plan.savePlanToDatabase();

		return plan;
	}

	/**
	 * Runs in two passes: plan rows first, in planIndex order, then activity rows grouped by plan.
	 * Columns are read one after another in the order of each SELECT list, so the getter calls
	 * must follow that list exactly.
	 */
	private static void loadFromDatabase() {
		SqlStatement st = new SqlStatement("SELECT planID, planTypeID, nameID, nameStr, descID, descStr, date, weekday, dateType, calendarSync, currentActivityIndex, planEnabled FROM plan ORDER BY planIndex");

		while (st.step()) {
			final PlanStore plan = new PlanStore();

			plan.planId = st.getInt();
			plan.planType = RaceDistance.fromValue(st.getInt());
			int localizeID = st.getInt();
			String str = st.getString();
			plan.name.setLocalized(localizeID,str);
			localizeID = st.getInt();
			str = st.getString();
			plan.description.setLocalized(localizeID,str);
			plan.startDate = st.getDateDefault();
			plan.startWeekday = st.getInt();
			plan.dateMode = DateBoundary.fromCode(st.getInt());
			plan.calendarSync = st.getBoolean();
			plan.currentIndex = st.getInt();
			plan.enabled = st.getBoolean();
			// Marks the row as already stored, so later saves use UPDATE.
			plan.saved = true;

			// Plans whose ids isValidPlanId rejects are read but never cached, so their activity
			// rows are skipped in the second pass.
			plan.cachePlan();
		}

		st.close();

		// Ordering by activityIndex lets addActivity rebuild each list in its stored order.
		st = new SqlStatement("SELECT planID, activityID FROM planActivity ORDER BY planID, activityIndex");

		while (st.step()) {
			final int planID = st.getInt();
			final int activityID = st.getInt();

			// Rows whose plan is not cached are ignored.
			final PlanStore plan = getPlanById(planID);

			if (plan != null) {
				Activity2 activity = null;

				// Ids that isPersistedId rejects become null entries, so later indexes keep their
				// stored positions.
				if (Activity2.isPersistedId(activityID)) {
					activity = Activity2.getById(activityID);
				}

				// addActivity also sets the used-as-plan-activity flag on the loaded activity,
				// saving it if the flag was off.
				plan.addActivity(activity);
			}
		}

		st.close();
	}

	/**
	 * Returns null for unknown ids, and also before initPlans or after releasePlans.
	 */
	static PlanStore getPlanById(final int id) {
		return plansById != null ? plansById.get(id) : null;
	}

	/**
	 * Converts a preset distance to meters using the app's unit setting at call time. Miles values
	 * are multiplied by 1609.344 and kilometre values by 1000, and the two tables differ per
	 * entry. Example: Dist2Half gives 4023.36 m with miles (2.5 × 1609.344) but 4000 m with
	 * kilometres (4 × 1000). Distances not listed give 0.
	 */
	private double distanceMeters(final RaceDistance2 dist)
	{
		final double mult;
		double m = 0;

		if (AppUtils.distanceMeasure == DistanceUnit2.Miles) {
			mult = 1609.344;

			switch (dist) {
				case Dist19:
					m = 19;
					break;
				case DistMarathon:
					// 26.218757456454306 × 1609.344 = 42195 m, the same result as the kilometre
					// branch.
					m = 26.218757456454306;
					break;
				case DistHalfMarathon:
					m = 13.109378728227153;
					break;
				case Dist20:
					m = 20;
					break;
				case Dist3Half:
					m = 3.5;
					break;
				case Dist17:
					m = 17;
					break;
				case Dist4Half:
					m = 4.5;
					break;
				case Dist18:
					m = 18;
					break;
				case Dist15:
					m = 15;
					break;
				case Dist14:
					m = 14;
					break;
				case Dist5Half:
					m = 5.5;
					break;
				case Dist16:
					m = 16;
					break;
				case Dist12:
					m = 12;
					break;
				case Dist11:
					m = 11;
					break;
				case Dist10K:
					// 6.2137119223733395 × 1609.344 = 10000 m, matching the kilometre branch.
					m = 6.2137119223733395;
					break;
				case Dist10:
					m = 10;
					break;
				case Dist9:
					m = 9;
					break;
				case Dist8:
					m = 8;
					break;
				case Dist7:
					m = 7;
					break;
				case Dist6:
					m = 6;
					break;
				case Dist5:
					m = 5;
					break;
				case Dist5K:
					// 3.1068559611866697 × 1609.344 = 5000 m, matching the kilometre branch.
					m = 3.1068559611866697;
					break;
				case Dist4:
					m = 4;
					break;
				case Dist3:
					m = 3;
					break;
				case Dist2Half:
					m = 2.5;
					break;
				case Dist2:
					m = 2;
					break;
				default:
					m = 0;
					break;
			}
		} else {
			mult = 1000;

			switch (dist) {
				case Dist19:
					m = 30.5;
					break;
				case DistMarathon:
					m = 42.195;
					break;
				case DistHalfMarathon:
					m = 21.0975;
					break;
				case Dist20:
					m = 32;
					break;
				case Dist3Half:
					m = 6;
					break;
				case Dist17:
					m = 27.5;
					break;
				case Dist4Half:
					m = 7;
					break;
				case Dist18:
					m = 29;
					break;
				case Dist15:
					m = 24;
					break;
				case Dist14:
					m = 22.5;
					break;
				case Dist5Half:
					m = 9;
					break;
				case Dist16:
					m = 26;
					break;
				case Dist12:
					m = 19;
					break;
				case Dist11:
					m = 18;
					break;
				case Dist10:
					m = 16;
					break;
				case Dist10K:
				// Dist10K and Dist6 share 10 km in this branch, while with miles Dist6 gives
				// 9656.064 m.
				case Dist6:
					m = 10;
					break;
				case Dist9:
					m = 14.5;
					break;
				case Dist8:
					m = 13;
					break;
				case Dist7:
					m = 11;
					break;
				case Dist5:
					m = 8;
					break;
				case Dist5K:
					m = 5;
					break;
				case Dist4:
					m = 6;
					break;
				case Dist3:
					m = 5;
					break;
				case Dist2Half:
					m = 4;
					break;
				case Dist2:
					m = 3;
					break;
				default:
					m = 0;
					break;
			}
		}

		return m * mult;
	}

	/**
	 * The unit state follows the same setting that distanceMeters reads, so the unit and the
	 * stored meters agree at creation time. The meter figure goes into setAvgSpeed.
	 */
	private ActivityInterval createDistanceStep(final WorkoutStepType name,
										final RaceDistance2 distance)
	{
		final ActivityInterval interval = new ActivityInterval();
		interval.getSplits().setLocalizeId(name.getCode());
		interval.setKind(MetricType3.Distance);

		if (AppUtils.distanceMeasure == DistanceUnit2.Miles) {
			interval.setState(DistanceUnit.Miles);
		} else {
			interval.setState(DistanceUnit.Kilometers);
		}

		interval.setAvgSpeed(distanceMeters(distance));

		return interval;
	}

	/**
	 * The duration in seconds is stored through setMaxSpeed. Callers convert minutes by
	 * multiplying by 60.
	 */
	private ActivityInterval createTimedStep(final WorkoutStepType name, final double runtime)
	{
		final ActivityInterval interval = new ActivityInterval();
		interval.getSplits().setLocalizeId(name.getCode());
		interval.setKind(MetricType3.RunTime);
		interval.setMaxSpeed(runtime);

		return interval;
	}

	/**
	 * Creates one Run activity with a single distance step and no warm-up or cool-down. It saves
	 * the activity and its intervals, then appends it to the plan.
	 */
	private void addDistanceActivity(final ActivityType4 nameCode,
			final NoteSet notesCode, final RaceDistance2 distance)
	{
		Activity2 activity;

		activity = new Activity2(ActivityType.Run);
		activity.getName().setLocalizeId(nameCode.getCode());

		// When an activity of type Run is found, the new activity gets its id as summary activity
		// id; otherwise that field keeps its constructed value.
		Activity2 summary = Activity2.findByType(ActivityType.Run);

		if (summary != null) {
			activity.setSummaryActivityId(summary.getActivityId());
		}

		activity.setWarmUpCount(0);
		activity.setCoolDownCount(0);
		activity.getNotes().setLocalizeId(notesCode.getCode());

		final ActivityInterval step = createDistanceStep(WorkoutStepType.Run, distance);

		activity.setWorkoutCount(1);
		activity.getIntervalsWorkouts().add(step);

		// Saving before addActivity gives the activity the id that savePlanActivities later writes
		// into planActivity.
		activity.save();
		activity.saveAllIntervals();

		addActivity(activity);
	}

	/**
	 * Walk counterpart of addDistanceActivity: one timed step of minutes × 60 seconds, so 45.0
	 * gives 2700 s.
	 */
	private void addWalkActivity(final ActivityType4 nameCode,
			final NoteSet notesCode, final double minutes)
	{
		Activity2 activity = new Activity2(ActivityType.Walk);
		activity.getName().setLocalizeId(nameCode.getCode());

		final Activity2 summary = Activity2.findByType(ActivityType.Walk);

		if (summary != null) {
			activity.setSummaryActivityId(summary.getActivityId());
		}

		activity.setWarmUpCount(0);
		activity.setCoolDownCount(0);
		activity.getNotes().setLocalizeId(notesCode.getCode());

		final ActivityInterval step = createTimedStep(WorkoutStepType.Walk, minutes * 60);

		activity.setWorkoutCount(1);
		activity.getIntervalsWorkouts().add(step);

		activity.save();
		activity.saveAllIntervals();

		addActivity(activity);
	}

	/**
	 * Builds a timed session: a 5-minute warm-up walk, a 5-minute cool-down walk, and one timed
	 * step for each value in runWalkMinutes. runWalkCount is stored as the workout count, not as
	 * the number of steps.
	 */
	private void addRunWalkActivities(final ActivityType4 nameCode,
			final int runWalkCount, final NoteSet notesCode,
			final double... runWalkMinutes)
	{
		Activity2 activity = new Activity2(ActivityType.Run);
		activity.getName().setLocalizeId(nameCode.getCode());

		final Activity2 summary = Activity2.findByType(ActivityType.Run);

		if (summary != null) {
			activity.setSummaryActivityId(summary.getActivityId());
		}

		ActivityInterval step = createTimedStep(WorkoutStepType.WarmUpWalk,
				5 * 60.0);
		activity.getWarmUps().add(step);
		activity.setWarmUpCount(1);

		step = createTimedStep(WorkoutStepType.CoolDownWalk, 5 * 60.0);
		activity.getCoolDowns().add(step);
		activity.setCoolDownCount(1);

		WorkoutStepType name = WorkoutStepType.Run;

		// Steps alternate between running and walking, starting with a run.
		for (final double min : runWalkMinutes) {
			// Each value is in minutes and is converted here, so 1.5 becomes 90 s.
			step = createTimedStep(name, min * 60.0);
			activity.getIntervalsWorkouts().add(step);

			if (name == WorkoutStepType.Run) {
				name = WorkoutStepType.Walk;
			} else {
				name = WorkoutStepType.Run;
			}
		}

		activity.setWorkoutCount(runWalkCount);

		activity.getNotes().setLocalizeId(notesCode.getCode());

		activity.save();
		activity.saveAllIntervals();

		addActivity(activity);
	}

	/**
	 * Builds a distance run with two cool-down steps, 30 seconds of RunFast and 60 seconds of
	 * walking, and sets the cool-down count to wktCnt. No warm-up is added.
	 */
	private void addRunWalkFastActivities(final ActivityType4 nameCode,
			final NoteSet notesCode, final RaceDistance2 distance,
			final int wktCnt)
	{
		Activity2 activity = new Activity2(ActivityType.Run);
		activity.getName().setLocalizeId(nameCode.getCode());

		final Activity2 summary = Activity2.findByType(ActivityType.Run);

		if (summary != null) {
			activity.setSummaryActivityId(summary.getActivityId());
		}

		activity.setWarmUpCount(0);
		activity.getNotes().setLocalizeId(notesCode.getCode());

		ActivityInterval step = createDistanceStep(WorkoutStepType.Run, distance);
		activity.setWorkoutCount(1);
		activity.getIntervalsWorkouts().add(step);

		step = createTimedStep(WorkoutStepType.RunFast, 30.0);
		activity.getCoolDowns().add(step);
		step = createTimedStep(WorkoutStepType.Walk, 60.0);
		activity.getCoolDowns().add(step);
		activity.setCoolDownCount(wktCnt);

		activity.save();
		activity.saveAllIntervals();

		addActivity(activity);
	}

	/**
	 * Drops this plan from both caches. Plans with an invalid id were never cached, so they are
	 * skipped. initPlans must have run first.
	 */
	private void removeFromCache() {
		if (!isValidPlanId(planId)) {
			return;
		}

		final int id = planId;
		int index = plans.indexOf(this);

		if (index != -1) {
			plans.remove(index);
		}

		if (plansById.get(id) != null) {
			plansById.remove(id);
		}
	}

	/**
	 * Removes every planActivity row of this plan. savePlanActivities calls it inside its
	 * transaction before writing the new rows.
	 */
	private void deletePlanActivities() {
		final SqlStatement st = SqlStatement.getCached("DELETE FROM planActivity WHERE planID=?");
		st.bindInt(planId);
		st.step();
		st.resetAndDeactivate();
	}

	/**
	 * Replaces the stored list with the in-memory one: it deletes all rows, then inserts one row
	 * per entry with activityIndex 0, 1, 2 and so on. Null entries are written with activity id 0.
	 * Plans without a valid id are skipped, because the rows are keyed by planId.
	 */
	private void savePlanActivities() {
		if (!isValidPlanId(planId)) {
			return;
		}

		final SqlStatement st = SqlStatement.getCached("INSERT INTO planActivity(planID, activityIndex, activityID) VALUES (?, ?, ?)");

		// The nested transaction makes the delete and the inserts land together.
		SqlStatement.beginNestedTransaction();

		deletePlanActivities();

		int index = 0;

		for (final Activity2 a : getActivities()) {
			final int activityID = (a == null) ? 0 : a.getActivityId();

			st.bindInt(planId);
			st.bindInt(index);
			st.bindInt(activityID);
			st.step();
			st.resetAndDeactivate();

			index++;
		}

		SqlStatement.endNestedTransaction();
	}

	/**
	 * Inserts the row on the first save and updates it afterwards. Bind order must follow each
	 * statement's column list; in the UPDATE, planId comes last for the WHERE clause.
	 */
	private void savePlan() {
		if (saved) {
			final SqlStatement st;

			st = SqlStatement.getCached("UPDATE plan SET planTypeID=?, nameID=?, nameStr=?, descID=?, descStr=?, date=?, weekday=?, dateType=?, calendarSync=?, currentActivityIndex=?, planEnabled=? WHERE planID=?");

			st.bindInt(planType.getValue());
			st.bindInt(name.getLocalizeId());
			st.bindString(name.getLocalizeStr());
			st.bindInt(description.getLocalizeId());
			st.bindString(description.getLocalizeStr());
			st.bindLocalDate(startDate);
			st.bindInt(startWeekday);
			st.bindInt(dateMode.getCode());
			st.bindBoolean(calendarSync);
			// getCurrentIndex may move currentIndex onto a valid entry before it is stored. The
			// INSERT path below stores the field as it is.
			st.bindInt(getCurrentIndex());
			st.bindBoolean(enabled);
			st.bindInt(planId);
			st.step();
			st.resetAndDeactivate();
		} else {
			final SqlStatement st;

			st = SqlStatement.getCached("INSERT INTO plan(planID, planTypeID, nameID, nameStr, descID, descStr, date,  weekday, dateType, calendarSync, currentActivityIndex, planEnabled) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

			st.bindInt(planId);
			st.bindInt(planType.getValue());
			st.bindInt(name.getLocalizeId());
			st.bindString(name.getLocalizeStr());
			st.bindInt(description.getLocalizeId());
			st.bindString(description.getLocalizeStr());
			st.bindLocalDate(startDate);
			st.bindInt(startWeekday);
			st.bindInt(dateMode.getCode());
			st.bindBoolean(calendarSync);
			st.bindInt(currentIndex);
			st.bindBoolean(enabled);
			st.step();
			st.resetAndDeactivate();

			// Later saves take the UPDATE branch.
			saved = true;
		}
	}

	/**
	 * Rewrites planIndex for every cached plan as its position in plans, so the third plan gets 2.
	 * loadFromDatabase sorts on this column. plans must be initialised first.
	 */
	static void saveOrder() {
		int index = 0;
		SqlStatement st = SqlStatement.getCached("UPDATE plan SET planIndex=? WHERE planID=?");

		for (final PlanStore plan : plans) {
			st.bindInt(index);
			st.bindInt(plan.getPlanId());
			st.step();
			st.resetAndDeactivate();

			index++;
		}
	}

	/**
	 * Adds the plan to each cache only once. Repeated calls and invalid ids change nothing.
	 */
	private void cachePlan() {
		if (!isValidPlanId(planId)) {
			return;
		}

		if (plans.indexOf(this) == -1) {
			plans.add(this);
		}

		if (plansById.get(planId) == null) {
			plansById.put(planId, this);
		}
	}

	/**
	 * True when the Plans feature is available; otherwise true only for the Run and Run5K workout
	 * types.
	 */
	static boolean isPlanAvailable() {
		if (FeatureGate.isAvailable(Feature.Plans)) {
			return true;
		}

		final ActivityType2 workoutType = AppUtils.getWorkoutType();
		return workoutType == ActivityType2.Run || workoutType == ActivityType2.Run5K;
	}

	/**
	 * Resets the caches and formatters, then loads all stored plans. When no plan is loaded, the
	 * four presets are built in one nested transaction with ids 10000 to 10003. Their creation
	 * order becomes their list order and their planIndex.
	 */
	static void initPlans() {
		AppLog.logMessage("Plan init");

		plans = new ArrayList<PlanStore>();
		plansById = new SparseArray<PlanStore>();
		dayFormat = null;
		dateFormat = null;

		loadFromDatabase();

		// This also holds after every plan has been deleted, so the presets come back on the next
		// init.
		if (getPlanCount() == 0) {
			SqlStatement.beginNestedTransaction();

			createFiveKPlan(10000);
			createTenKPlan(10001);
			createHalfMarathonPlan(10002);
			createMarathonPlan(10003);

			SqlStatement.endNestedTransaction();
		}

		// Clears stop-at-end on each persisted activity of plans with the FiveK, TenK,
		// HalfMarathon or Marathon type, copies included. Only plans with no finished workout are
		// touched, and each changed activity is saved.
		if (resetReminders) {
			for (final PlanStore plan : plans) {
				final RaceDistance planType = plan.getPlanType();

				if (planType == RaceDistance.FiveK || planType == RaceDistance.TenK
						|| planType == RaceDistance.HalfMarathon
						|| planType == RaceDistance.Marathon) {
					if (!plan.hasDoneActivities()) {
						for (final Activity2 activity : plan.getActivities()) {
							if (activity != null
									&& Activity2.isPersistedId(activity.getActivityId())
									&& activity.isStopAtEnd()) {
								activity.setStopAtEnd(false);
								activity.save();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * After this call, getPlanById and findPlanOfActivity return null. The other static methods
	 * that read plans need initPlans to run again first.
	 */
	static void releasePlans() {
		plans = null;
		plansById = null;
		dayFormat = null;
		dateFormat = null;
	}

	/**
	 * Sets the used-as-plan-activity flag and saves only when the flag was off, so adding the same
	 * activity again writes nothing. Null is allowed and ignored.
	 */
	private void prepareActivity(final Activity2 activity) {
		if (activity != null) {
			if (!activity.isUsedAsPlanActivity()) {
				activity.setUsedAsPlanActivity(true);
				activity.save();
			}
		}
	}

	/**
	 * Searches every cached plan in turn. The break leaves only the inner loop, so when several
	 * plans hold the id, the last plan in list order is returned. Returns null when nothing
	 * matches or plans is not initialised.
	 */
	static PlanMatch findPlanOfActivity(final int activityId) {
		PlanMatch result = null;

		if (plans != null) {
			for (final PlanStore plan : plans) {
				// The counter includes null entries, so it is the position in activities.
				int index = 0;

				for (final Activity2 activity : plan.getActivities()) {
					if (activity != null
							&& activity.getActivityId() == activityId) {
						result = new PlanMatch(plan, index);
						break;
					}

					index++;
				}
			}
		}

		return result;
	}

	/**
	 * Counts plans for which hasPartialProgress holds, that is, plans with at least one persisted
	 * workout and all of them done.
	 */
	static int countCompletePlans() {
		int count = 0;

		for (final PlanStore plan : plans) {
			if (plan.hasPartialProgress()) {
				count++;
			}
		}

		return count;
	}

	/**
	 * Counts plans with at least one finished persisted workout.
	 */
	static int countPlansWithDoneActivities() {
		int count = 0;

		for (final PlanStore plan : plans) {
			if (plan.hasDoneActivities()) {
				count++;
			}
		}

		return count;
	}

	static int getPlanCount() {
		return plans.size();
	}

	/**
	 * Maps the four race goals to localized descriptions; any other goal gives null.
	 */
	static String getPlanDescription(final RaceGoal goal) {
		String result = null;

		switch (goal) {
			case FiveK:
				result = AppUtils.localize("PlanDescFor5K");
				break;
			case TenK:
				result = AppUtils.localize("PlanDescFor10K");
				break;
			case HalfMarathon:
				result = AppUtils.localize("PlanDescForHalfMarathon");
				break;
			case Marathon:
				result = AppUtils.localize("PlanDescForMarathon");
				break;
			default:
				result = null;
				break;
		}

		return result;
	}

	/**
	 * Maps the four race distances to localized plan names; any other value gives null.
	 */
	static String getPlanName(final RaceDistance3 dist) {
		String result;

		switch (dist) {
			case FiveK:
				result = AppUtils.localize("PlanNameFor5K");
				break;
			case TenK:
				result = AppUtils.localize("PlanNameFor10K");
				break;
			case HalfMarathon:
				result = AppUtils.localize("PlanNameForHalfMarathon");
				break;
			case Marathon:
				result = AppUtils.localize("PlanNameForMarathon");
				break;
			default:
				result = null;
				break;
		}

		return result;
	}

	/**
	 * Returns the shared list itself, so a caller's changes alter both the cache and the order
	 * saveOrder writes.
	 */
	static ArrayList<PlanStore> getPlans() {
		return plans;
	}

	private void clearCalendarWrites() {
	}

	private void clearDateFilter() {
	}

	/**
	 * Appends in memory only. The planActivity rows change at the next savePlanToDatabase.
	 */
	void addActivity(final Activity2 activity) {
		prepareActivity(activity);
		activities.add(activity);
	}

	/**
	 * Clears calendar data, lets each activity remove itself where it allows, drops the plan from
	 * the caches, then deletes the plan row and its activity rows. The planIndex values of other
	 * plans are left as they are, since loading only sorts on them.
	 */
	private void delete() {
		removeCalendarEvents();

		for (final Activity2 activity : getActivities()) {
			if (activity != null) {
				activity.removeIfAllowed();
			}
		}

		// Captured before removeFromCache for use by the two DELETE statements.
		final int id = planId;

		removeFromCache();

		SqlStatement st = SqlStatement.getCached("DELETE FROM plan WHERE planID=?");
		st.bindInt(id);
		st.step();
		st.resetAndDeactivate();

		st = SqlStatement.getCached("DELETE FROM planActivity WHERE planID=?");
		st.bindInt(id);
		st.step();
		st.resetAndDeactivate();
	}

	/**
	 * @return if deleted
	 */
	boolean deleteIfUnused() {
		// A plan with an invalid id was never stored, so nothing is deleted and the method still
		// returns true.
		if (isValidPlanId(planId)) {
			if (!canRemove()) {
				return false;
			}

			final PlanStore plan = this;
			plan.delete();
		}

		return true;
	}

	/**
	 * Prefers the first unfinished workout at or after startIndex, then falls back to the first
	 * persisted one there. The search does not wrap, so it returns null when nothing persisted
	 * lies at or after startIndex.
	 */
	Activity2 findActivityOrNext(final int startIndex) {
		Activity2 activity = findActivityFrom(startIndex, true).getActivity();

		if (activity == null) {
			activity = findActivityFrom(startIndex, false).getActivity();
		}

		return activity;
	}

	/**
	 * Removes in memory only. currentIndex is not shifted; getCurrentIndex checks it again on the
	 * next read.
	 */
	void removeActivity(final int index) {
		activities.remove(index);
	}

	/**
	 * Replaces an entry in memory and flags the new activity as a plan activity.
	 */
	void setActivity(final int index, final Activity2 activity) {
		prepareActivity(activity);
		activities.set(index, activity);
	}

	/**
	 * Moves currentIndex to the next unfinished workout and returns it. From a valid index the
	 * search starts at the following entry, wrapping to 0 past the end; with five entries and
	 * currentIndex 4, it starts at 0. If nothing unfinished lies there, it retries from 0 and
	 * finally takes the first persisted workout. With no persisted workout at all, currentIndex
	 * becomes -1 and the result is null.
	 */
	Activity2 nextActivity() {
		Activity2 activity;
		final int currentIndex = this.currentIndex;

		if (currentIndex < 0 || currentIndex >= getActivities().size()) {
			final ActivityMatch match = findActivityFrom(0, true);
			this.currentIndex = match.getIndex();
			activity = match.getActivity();

			if (this.currentIndex < 0) {
				final ActivityMatch match2 = findActivityFrom(0, false);
				this.currentIndex = match2.getIndex();
				activity = match2.getActivity();
			}
		} else {
			int next = this.currentIndex + 1;

			if (next >= getActivities().size()) {
				next = 0;
			}

			final ActivityMatch match = findActivityFrom(next, true);
			this.currentIndex = match.getIndex();
			activity = match.getActivity();

			// Nothing unfinished lies between next and the end, so the earlier entries are tried
			// by starting over at 0.
			if (this.currentIndex < 0) {
				final ActivityMatch match2 = findActivityFrom(0, true);
				this.currentIndex = match2.getIndex();
				activity = match2.getActivity();

				if (this.currentIndex < 0) {
					final ActivityMatch match3 = findActivityFrom(0, false);
					this.currentIndex = match3.getIndex();
					activity = match3.getActivity();
				}
			}
		}

		return activity;
	}

	/**
	 * Collects the persisted activities that have notes and records their count. When there are
	 * none, the method returns early.
	 */
	void updateCalendarEvents() {
		calendarActivityIds = getCalendarActivityIds();
		calendarEventCount = calendarActivityIds.size();

		if (calendarEventCount == 0) {
			return;
		}

		syncPending = false;
		clearDateFilter();
	}

	/**
	 * Acts only with calendar sync on and a dated mode, StartDate or EndDate. It then selects
	 * every persisted activity and sets syncPending.
	 */
	void refreshDateActivities() {
		if (!calendarSync) {
			return;
		}

		if (dateMode != DateBoundary.StartDate
				&& dateMode != DateBoundary.EndDate) {
			return;
		}

		calendarActivityIds = getDateActivityIds();
		calendarEventCount = calendarActivityIds.size();

		if (calendarEventCount == 0) {
			return;
		}

		syncPending = true;
		clearDateFilter();
	}

	ArrayList<Activity2> getActivities() {
		return activities;
	}

	boolean isCalendarSync() {
		return calendarSync;
	}

	TimePoint getStartDate() {
		return startDate;
	}

	DateBoundary getDateMode() {
		return dateMode;
	}

	UnitChoices getDescription() {
		return description;
	}

	// True when the plan has valid activities and every one of them is done.
	boolean hasPartialProgress() {
		boolean hasDone = false;
		boolean hasPending = false;

		// Null and non-persisted entries are skipped, so a plan made only of empty days returns
		// false.
		for (final Activity2 activity : getActivities()) {
			if (activity == null
					|| !Activity2.isPersistedId(activity.getActivityId())) {
				continue;
			}

			if (activity.isActivityDone()) {
				hasDone = true;
			} else {
				hasDone = true;
				hasPending = true;
			}
		}

		return hasDone && !hasPending;
	}

	boolean isEnabled() {
		return enabled;
	}

	int getPlanId() {
		return planId;
	}

	PlanNameChoice getName() {
		return name;
	}

	/**
	 * Returns true as soon as one persisted entry is done; null and non-persisted entries never
	 * count.
	 */
	boolean hasDoneActivities() {
		for (final Activity2 activity : getActivities()) {
			if (activity != null
					&& Activity2.isPersistedId(activity.getActivityId())
					&& activity.isActivityDone()) {
				return true;
			}
		}

		return false;
	}

	RaceDistance getPlanType() {
		return planType;
	}

	int getStartWeekday() {
		return startWeekday;
	}

	/**
	 * Returns true when there is nothing to do: sync is off, the mode is undated, the activity is
	 * not in this plan, or the calendar feature is disabled. Otherwise it logs the activity id and
	 * returns false.
	 */
	boolean setCalendarEvent(final Activity2 activity, final boolean force, final boolean verbose) {
		if (!calendarSync) {
			return true;
		}

		if (dateMode != DateBoundary.StartDate
				&& dateMode != DateBoundary.EndDate) {
			return true;
		}

		// Matched by activity id, so any entry with the same id counts. activity must not be null.
		final int index = indexOfActivity(activity);

		if (index < 0) {
			return true;
		}

		if (!CalendarSettings.isFeatureEnabled(true)) {
			return true;
		}

		AppLog.logFormatted("Plan setCalendarEventForPlanActivity", "%d", activity.getActivityId());

		return false;
	}

	void setCalendarSync(final boolean calendarSync) {
		this.calendarSync = calendarSync;
	}

	/**
	 * Each index is one day after the start. StartWeekday starts on startWeekday in the current
	 * week, None on Monday of the current week, and the dated modes on startDate.
	 */
	TimePoint getDateAt(final int planIndex) {
		TimePoint start;

		if (dateMode == DateBoundary.StartWeekday) {
			start = weekStartDate(startWeekday);
		} else if (dateMode == DateBoundary.None) {
			start = weekStartDate(Calendar.MONDAY);
		} else {
			start = startDate;
		}

		int offset = planIndex;

		// With an end date, the last activity falls on that date.
		if (dateMode == DateBoundary.EndDate) {
			// Example with 50 entries: index 49 gives offset 0, and index 40 gives -9 days.
			offset -= getActivities().size() - 1;
		}

		// With an offset of zero, the start object is returned unchanged.
		if (offset != 0) {
			final Calendar calendar = AppUtils.newCalendar();
			calendar.setTime(start);
			calendar.add(Calendar.DATE, offset);
			start = new TimePoint(calendar.getTime());
		}

		return start;
	}

	void setCurrentIndex(final int currentIndex) {
		this.currentIndex = currentIndex;
	}

	void setStartDate(final TimePoint startDate) {
		this.startDate = startDate;
	}

	/**
	 * The week starts at the largest multiple of seven not above target; target 16 scans 14, 15
	 * and 16. Persisted entries are counted, target included, and the scan stops at the end of the
	 * list.
	 */
	private int countActivitiesBeforeInWeek(final int target) {
		final int size = getActivities().size();
		int weekStart = (target / 7) * 7;
		int count = 0;

		while (weekStart <= target && weekStart < size) {
			final Activity2 activity = getActivities().get(weekStart);

			if (activity != null
					&& Activity2.isPersistedId(activity.getActivityId())) {
				count++;
			}

			weekStart++;
		}

		return count;
	}

	/**
	 * Returns the entry at the resolved index, or null when the plan holds no persisted workout.
	 */
	Activity2 getCurrentActivity() {
		final int currentIndex = getCurrentIndex();

		if (currentIndex >= 0) {
			return getActivities().get(currentIndex);
		}

		return null;
	}

	void setDateMode(final DateBoundary dateMode) {
		this.dateMode = dateMode;
	}

	/**
	 * Resolves currentIndex, stores the result and returns it. An out-of-range index becomes the
	 * first unfinished workout, or else the first persisted one. An in-range index on a null or
	 * non-persisted entry tries unfinished workouts from there, then from 0, then any persisted
	 * entry. An in-range index on a persisted entry is kept even if that workout is done. The
	 * result is -1 only when the plan holds no persisted workout.
	 */
	int getCurrentIndex() {
		if (currentIndex < 0 || currentIndex >= getActivities().size()) {
			currentIndex = findActivityFrom(0, true).getIndex();

			if (currentIndex < 0) {
				currentIndex = findActivityFrom(0, false).getIndex();
			}
		} else {
			final Activity2 activity = getActivities().get(currentIndex);

			if (activity == null
					|| !Activity2.isPersistedId(activity.getActivityId())) {
				currentIndex = findActivityFrom(currentIndex, true).getIndex();

				if (currentIndex < 0) {
					currentIndex = findActivityFrom(0, true).getIndex();

					if (currentIndex < 0) {
						currentIndex = findActivityFrom(currentIndex, false)
								.getIndex();

						if (currentIndex < 0) {
							currentIndex = findActivityFrom(0, false).getIndex();
						}
					}
				}
			}
		}

		return currentIndex;
	}

	void setEnabled(final boolean flag) {
		enabled = flag;
	}

	void setStartWeekday(final int weekday) {
		startWeekday = weekday;
	}

	/**
	 * Formats the day of one entry. None and StartWeekday give only the full weekday name in the
	 * app locale. StartDate and EndDate add the medium-style date in the default locale. Any other
	 * mode gives null.
	 */
	String formatDate(final int planIndex) {
		if (dayFormat == null) {
			dayFormat = new SimpleDateFormat("EEEE", LocaleHelper.getLocale());
		}

		if (dateFormat == null) {
			dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
		}

		final TimePoint dt = getDateAt(planIndex);

		if (dt != null) {
			switch (dateMode) {
				case None:
				case StartWeekday:
					return dayFormat.format(dt);

				case StartDate:
				case EndDate:
					return AppUtils.format("%s %s", dayFormat.format(dt),dateFormat.format(dt));
			}
		}

		return null;
	}

	/**
	 * Uses the same selection as updateCalendarEvents. delete calls it before the plan is removed.
	 */
	void removeCalendarEvents() {
		calendarActivityIds = getCalendarActivityIds();
		calendarEventCount = calendarActivityIds.size();

		if (calendarEventCount == 0) {
			return;
		}

		syncPending = false;
		clearCalendarWrites();
	}

	/**
	 * Plans with a valid id may always be removed. For other plans, removal is refused when any
	 * persisted activity reports that it cannot be deleted.
	 */
	boolean canRemove() {
		if (isValidPlanId(planId)) {
			return true;
		}

		boolean result = true;

		for (final Activity2 activity : getActivities()) {
			if (activity != null
					&& Activity2.isPersistedId(activity.getActivityId())) {
				if (!activity.canDelete()) {
					result = false;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Acts only with calendar sync on and a StartDate or EndDate mode. It then selects every
	 * persisted activity and sets syncPending.
	 */
	void refreshCalendarEvents() {
		if (!calendarSync) {
			return;
		}

		if (dateMode != DateBoundary.StartDate
				&& dateMode != DateBoundary.EndDate) {
			return;
		}

		calendarActivityIds = getDateActivityIds();
		calendarEventCount = calendarActivityIds.size();

		if (calendarEventCount == 0) {
			return;
		}

		syncPending = true;
		clearCalendarWrites();
	}

	/**
	 * Returns the first persisted entry, finished or not, or null when there is none.
	 */
	Activity2 getFirstActivity() {
		return findActivityFrom(0, false).getActivity();
	}

	/**
	 * Inserts in memory and shifts later entries up by one. currentIndex keeps its number.
	 */
	void insertActivity(final Activity2 activity, final int index) {
		prepareActivity(activity);
		activities.add(index, activity);
	}

	/**
	 * Order matters here. An id must exist before the plan row and the activity rows are written,
	 * and the plan must be cached before saveOrder so that it receives a planIndex.
	 */
	void savePlanToDatabase() {
		if (!isValidPlanId(planId)) {
			int max;

			// New ids come from the range below 10000, apart from the preset ids: the highest id
			// there plus one, or 1 when that range is empty. Stored ids 1, 2, 5 and 10000 give 6.
			SqlStatement st = SqlStatement.getCached("SELECT COUNT(*) FROM plan WHERE planID < ?");
			st.bindInt(10000);
			st.step();
			max = st.getInt();
			st.resetAndDeactivate();

			if (max > 0) {
				st = SqlStatement.getCached("SELECT planID FROM plan WHERE planID < ? ORDER BY planID DESC LIMIT 1");
				st.bindInt(10000);
				st.step();

				max = st.getInt() + 1;
				st.resetAndDeactivate();
			} else {
				max = 1;
			}

			planId = max;
		}

		savePlan();
		savePlanActivities();

		cachePlan();
		saveOrder();
	}

	/**
	 * Copies a plan into a new stored plan with activities of its own. Id, current index, enabled
	 * state and calendar state are reset, while name, description, dates and date mode are carried
	 * over. All writes happen in one nested transaction.
	 */
	PlanStore(final PlanStore copyFrom) {
		this();

		planId = RaceGoal.None.getValue();
		planType = copyFrom.planType;
		name.setLocalized(copyFrom.getName().getLocalizeId(),copyFrom.getName().getLocalizeStr());
		description.setLocalized(copyFrom.description.getLocalizeId(), copyFrom.description.getLocalizeStr());
		startDate = copyFrom.startDate;
		startWeekday = copyFrom.startWeekday;
		dateMode = copyFrom.dateMode;
		currentIndex = -1;
		enabled = true;
		calendarSync = false;
		saved = false;
		calendarActivityIds = null;
		syncPending = false;
		calendarEventCount = 0;

		SqlStatement.beginNestedTransaction();

		// The first save gives the copy an id, its plan row through INSERT, and a place in the
		// caches before any activity is added.
		savePlanToDatabase();

		for (final Activity2 activity : copyFrom.getActivities()) {
			if (activity == null) {
				addActivity(null);
			} else {
				// Each non-null entry is duplicated through Activity2's copy constructor. The
				// duplicate is flagged as a plan activity by addActivity, then saved with its
				// intervals.
				final Activity2 r = new Activity2(activity);
				addActivity(r);

				r.save();
				r.saveAllIntervals();
			}
		}

		// The second save updates the row and writes the planActivity rows for the copied list.
		savePlanToDatabase();

		SqlStatement.endNestedTransaction();
	}

	/**
	 * True when some plan of the given type has at least one persisted workout and all of them
	 * done.
	 */
	static boolean hasCompletePlanOfType(final RaceDistance type) {
		boolean result = false;

		for (final PlanStore plan : plans) {
			if (plan.getPlanType() == type && plan.hasPartialProgress()) {
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Weeks are seven entries, numbered from 1: indexes 0 to 6 are week 1 and 7 to 13 are week 2.
	 */
	private int weekOfIndex(final int index) {
		return (index / 7) + 1;
	}

	PlanStore() {
	}

	/**
	 * Scans forward from startIndex, treating a negative value as 0, for the first non-null
	 * persisted entry. With enabledOnly, finished workouts are skipped too. The scan never wraps.
	 */
	private ActivityMatch findActivityFrom(int startIndex,
			final boolean enabledOnly)
	{
		if (startIndex < 0) {
			startIndex = 0;
		}

		final int count = getActivities().size();
		int index = startIndex;
		Activity2 result = null;

		while (index < count) {
			final Activity2 activity = getActivities().get(index);

			if (activity != null
					&& Activity2.isPersistedId(activity.getActivityId())) {
				if (enabledOnly && activity.isActivityDone()) {
					index++;
					continue;
				}

				result = activity;
				break;
			}

			index = index + 1;
		}

		if (result == null) {
			index = -1;
		}

		return new ActivityMatch(index, result);
	}

	/**
	 * All persisted activity ids, in list order.
	 */
	private ArrayList<Integer> getDateActivityIds() {
		final ArrayList<Integer> result = new ArrayList<Integer>();

		for (final Activity2 activity : getActivities()) {
			if (activity != null
					&& Activity2.isPersistedId(activity.getActivityId())) {
				result.add(activity.getActivityId());
			}
		}

		return result;
	}

	/**
	 * Moves the calendar from AppUtils.newCalendar to the given weekday within its current week,
	 * at midnight. Which date that gives depends on the calendar's first day of the week.
	 */
	private TimePoint weekStartDate(final int weekday) {
		final Calendar calendar = AppUtils.newCalendar();
		calendar.set(Calendar.DAY_OF_WEEK, weekday);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.clear(Calendar.MINUTE);
		calendar.clear(Calendar.SECOND);
		calendar.clear(Calendar.MILLISECOND);

		return new TimePoint(calendar.getTime());
	}

	/**
	 * Persisted activities whose notes text is non-empty, the same test deleteCalendarEvent
	 * applies.
	 */
	private ArrayList<Integer> getCalendarActivityIds() {
		final ArrayList<Integer> result = new ArrayList<Integer>();

		for (final Activity2 activity : getActivities()) {
			if (activity != null
					&& Activity2.isPersistedId(activity.getActivityId())
					&& (activity.getNotes().getText() != null && activity
							.getNotes().getText().length() > 0)) {
				result.add(activity.getActivityId());
			}
		}

		return result;
	}

	/**
	 * Position of the first entry with the same activity id, null entries counted, or -1 when
	 * there is none.
	 */
	private int indexOfActivity(final Activity2 activity) {
		int index = 0;

		for (final Activity2 candidate : getActivities()) {
			if (candidate != null
					&& candidate.getActivityId() == activity.getActivityId()) {
				return index;
			}

			index++;
		}

		return -1;
	}
}
