/*
 * Keeps every activity definition in a static, name-sorted cache loaded from the activity and
 * activityInterval tables, and writes changes back through save and saveAllIntervals. initialize
 * must run before anything else: it deletes unreferenced plan activities, loads the activities and
 * then their intervals, and creates the built-in activities when the table is empty or a rebuild
 * flag is set. Each activity holds warm-up, workout and cool-down interval lists with repeat
 * counts, target ranges, and per-activity settings that defer to global AppUtils values when set
 * to AppSetting. Selection is stored both in the selected column and in each object's flag, and
 * setSelectedActivity keeps the two in step and updates a run in progress.
 */
package com.lanteza.meter;

import android.util.SparseArray;
import android.util.SparseIntArray;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

// 活动实体：表示训练计划或自由模式可用的运动，包含基础设置、计时结构和报表偏好。
final class Activity2
{
	/**
	 * Any value not above zero marks an activity with no database row yet. save replaces it with
	 * the next free ID below 10000, while built-in activities are given fixed IDs from 10000 up
	 * before their first save, so they skip that allocation.
	 */
	private int activityId = 0;
	private ActivityType type = ActivityType.None;
	/**
	 * Holds the name as an index plus free text, stored in the activityNameID and activityNameStr
	 * columns; getLabel gives the text that NameComparator sorts on and getNameOrDefault shows.
	 */
	private EnumSpinnerAdapter name = new EnumSpinnerAdapter();
	private boolean speedBased = false;
	private DistanceUnit2 distanceUnitSetting = DistanceUnit2.AppSetting;
	/**
	 * Mirrors the selected column. setSelectedActivity sets it on the cached activity whose ID
	 * matches and clears it on all others, so getSelected can find the selection by scanning the
	 * list.
	 */
	private boolean selected = false;
	private boolean inSummaries = true;
	private boolean filterLocations = true;
	/**
	 * True once a row exists for this activityId; saveToDatabase uses it to choose UPDATE over
	 * INSERT, and loadActivities sets it on every loaded row.
	 */
	private boolean saved = false;
	/**
	 * Each stage pairs a list with a repeat count. getTotals multiplies a stage's sums by its
	 * count only when the count is above zero, and getFirstInterval skips a stage whose count is
	 * zero.
	 */
	private ArrayList<ActivityInterval> warmUps = new ArrayList<>();
	private int warmUpCount = 1;
	private ArrayList<ActivityInterval> workouts = new ArrayList<>();
	private int workoutCount = 1;
	private ArrayList<ActivityInterval> coolDowns = new ArrayList<>();
	private int coolDownCount = 1;
	private MetricType4 topLeftStat = MetricType4.None;
	private MetricType4 bottomLeftStat = MetricType4.None;
	private boolean runCellWeather = true;
	private AnnouncementFrequency splitDistance = AnnouncementFrequency.Distance1;
	/**
	 * 0 means the activity is grouped under itself (see getSummaryActivity); any other value is
	 * the ID of the activity it is grouped under, and canDelete refuses to delete an activity that
	 * others point to.
	 */
	private int summaryActivityId = 0;
	/**
	 * Each min/max pair is counted as set by countTargetRanges only when max exceeds min, but
	 * shown by getSummaryText as soon as either bound is above zero.
	 */
	private int heartRateMinTarget = 0;
	private int heartRateMaxTarget = 0;
	private double speedMinTarget = 0.0;
	private double speedMaxTarget = 0.0;
	private double paceMinTarget = 0.0;
	private double paceMaxTarget = 0.0;
	private int crankCadenceMinTarget = 0;
	private int crankCadenceMaxTarget = 0;
	private int powerMinTarget = 0;
	private int powerMaxTarget = 0;
	private int strideCadenceMinTarget = 0;
	private int strideCadenceMaxTarget = 0;
	private boolean dampenFastest = false;
	private boolean stopAtEnd = false;
	private boolean activityDone = false;
	private String calendarEventId = null;
	private NoteLevelOptions notes = new NoteLevelOptions();
	private boolean usedAsPlanActivity = false;
	private AutoStartChoice stopDetection = AutoStartChoice.AppSetting;
	private NotificationChoice appOffline = NotificationChoice.AppSetting;
	private SettingChoice useIndoors = SettingChoice.AppSetting;
	private DefaultYesNoSetting useSteps = DefaultYesNoSetting.AppSetting;
	private SettingOption useStepDistance = SettingOption.AppSetting;
	private CalibrationMode strideMeasure = CalibrationMode.AppSetting;
	private double strideLength = -1.0;
	/**
	 * The type constructor sets bikeId and shoesId to -1 when the type assigns bikes or shoes,
	 * else 0; the selected-activity helpers return 0 when nothing is selected.
	 */
	private int bikeId = 0;
	private int shoesId = 0;
	private boolean showProgressPage = false;
	private boolean cycleOffRoad = false;

	/**
	 * Name-sorted list of every registered activity plus an ID index over the same objects. Both
	 * are null before initialize and after shutdown; register and unregister keep them in step.
	 */
	private static ArrayList<Activity2> activities;
	private static SparseArray<Activity2> activitiesById;
	/**
	 * Set from outside before initialize to make the built-in interval or distance/time activities
	 * be deleted and recreated; createIntervalActivities and createDistanceActivities clear them
	 * when done.
	 */
	static boolean rebuildIntervals;
	static boolean rebuildDistances;
	/**
	 * The launch-notification subscriber created by initialize, kept so shutdown can unsubscribe
	 * it.
	 */
	private static ValueSink listener;

	/**
	 * Used by getSelected when no cached activity is flagged. reselect goes through
	 * setSelectedActivity, which sets the flag on the cached object, so the second scan in
	 * getSelected can find it.
	 */
	private static void selectFallback()
	{
		final Activity2 activity = findDefault();
		if (activity != null)
			activity.reselect();
	}

	/**
	 * Keeps the field initializers as they are. loadActivities fills every field from a row, and
	 * the other constructors call this one first and then overwrite the fields.
	 */
	private Activity2()
	{
	}

	// 获取热身/训练/冷身阶段对应的区间列表。
	ArrayList<ActivityInterval> getIntervals(final WorkoutStage workoutStage)
	{
		// Returns the activity's own list, not a copy, so loadIntervals and addInterval append to
		// it directly. Any stage other than the three gives null.
		ArrayList<ActivityInterval> intervals;
		switch (workoutStage)
		{
			case WarmUp:
				intervals = warmUps;
				break;
			case Workout:
				intervals = workouts;
				break;
			case CoolDown:
				intervals = coolDowns;
				break;
			default:
				intervals = null;
				break;
		}

		return (intervals);
	}

	ArrayList<ActivityInterval> getWarmUps()
	{
		return (warmUps);
	}

	String getWarmUpSummary()
	{
		// The summary includes the repeat count, so warmUpCount 3 adds the repeat text before the
		// intervals, while a count of 1 shows the intervals alone.
		return (formatIntervals(warmUps, warmUpCount));
	}

	ArrayList<ActivityInterval> getIntervalsWorkouts()
	{
		return (workouts);
	}

	String getWorkoutSummary()
	{
		return (formatIntervals(workouts, workoutCount));
	}

	ArrayList<ActivityInterval> getCoolDowns()
	{
		return (coolDowns);
	}

	String getCoolDownSummary()
	{
		return (formatIntervals(coolDowns, coolDownCount));
	}

	// 返回第一个会被执行的区间（跳过次数为 0 或为空的阶段）。
	ActivityInterval getFirstInterval()
	{
		// Example: warmUpCount 0 with two warm-ups and workoutCount 4 with workouts gives the
		// first workout interval. The result is null when every stage is empty or has count 0.
		return (warmUpCount > 0 && warmUps.size() > 0 ? warmUps.get(0)
				: workoutCount > 0 && workouts.size() > 0 ? workouts.get(0)
				: coolDownCount > 0 && coolDowns.size() > 0 ? coolDowns.get(0) : null);
	}

	double getSplitDistance()
	{
		// The split choice is turned into a length in the effective unit, so an activity left on
		// AppSetting follows the global distance unit.
		return (AppUtils.getSplitDistanceLength(splitDistance, getDistanceUnit()));
	}

	// 活动自身设置为 AppSetting 时使用应用全局的距离单位。
	DistanceUnit2 getDistanceUnit()
	{
		return (distanceUnitSetting == DistanceUnit2.AppSetting ? AppUtils.distanceMeasure : distanceUnitSetting);
	}

	DistanceUnit2 getDistanceUnits()
	{
		return getDistanceUnit();
	}

	// 返回当前选中的活动；没有选中时先选择默认活动再查找。
	static Activity2 getSelected()
	{
		// A linear scan, because the selection lives in each object's flag rather than in a
		// separate field.
		Activity2 activity = null;

		if (activities != null)
		{
			for (Activity2 a : activities)
			{
				if (a.selected)
				{
					activity = a;
					break;
				}
			}
		}

		// Nothing is flagged, so a default is chosen through findDefault and the list is scanned
		// again. The result stays null when no default exists or the cache is not loaded, and that
		// case is logged.
		if (activity == null)
		{
			selectFallback();

			if (activities != null)
			{
				for (final Activity2 a : activities)
				{
					if (a.selected)
					{
						activity = a;
						break;
					}
				}
			}
		}

		if (activity == null)
			AppLog.logWithTag("ABActivity selectedActivity", "activity null");

		return (activity);
	}

	/**
	 * Orders activities by getNameOrDefault through the app collator, so unnamed activities sort
	 * by their localized "Activity N" text. The collator is a static field that each new
	 * comparator replaces.
	 */
	private static final class NameComparator implements Comparator<Activity2>
	{
		private static Collator collator;

		NameComparator()
		{
			collator = AppUtils.getCollator();
		}

		@Override
		public int compare(final Activity2 activity1, final Activity2 activity2)
		{
			String name1 = activity1.getNameOrDefault();
			String name2 = activity2.getNameOrDefault();
			if (name1 == null)
				name1 = activity1.getNameOrDefault();
			if (name2 == null)
				name2 = activity2.getNameOrDefault();
			return (collator.compare(name1, name2));
		}
	}

	// 按名称对活动列表排序。
	private static void sortActivities()
	{
		// Called after every save and after loading, so the list order always follows the current
		// names.
		Collections.sort(activities, new NameComparator());
	}

	/**
	 * The SparseIntArray serves as a set of IDs referenced by planActivity or run rows. An
	 * activity marked usedAsPlanActivity whose ID appears in neither table is deleted. Example:
	 * plan activities 10020 and 10021, with only 10020 in planActivity and no runs for 10021,
	 * delete only 10021. initialize calls this before loading, so deleted rows never enter the
	 * cache.
	 */
	private static void deletePlanOrphans()
	{
		SparseIntArray activityIds = new SparseIntArray();

		SqlStatement st = new SqlStatement("SELECT activityID FROM planActivity");
		while (st.step())
		{
			final int activityId = st.getInt();
			activityIds.put(activityId, activityId);
		}
		st.close();

		st = new SqlStatement("SELECT activityID FROM run");
		while (st.step())
		{
			final int activityId = st.getInt();
			activityIds.put(activityId, activityId);
		}
		st.close();

		ArrayList<Integer> planActivityIds = new ArrayList<>();
		st = new SqlStatement("SELECT activityID FROM activity WHERE usedAsPlanActivity=1");
		while (st.step())
			planActivityIds.add(st.getInt());
		st.close();

		// One prepared DELETE is reused for every orphan; resetAndDeactivate clears it before the
		// next ID is bound.
		st = new SqlStatement("DELETE FROM activity WHERE activityID=?");
		for (final int id : planActivityIds)
			if (activityIds.indexOfKey(id) < 0)
			// Plan activity is orphaned
			{
				AppLog.logFormatted("Activity deletePlanOrphans", "activityID=%d", id);

				st.bindInt(id);
				st.step();
				st.resetAndDeactivate();
			}
		st.close();
	}

	// 根据应用当前的活动类型选择对应活动。
	static void selectByCurrentType()
	{
		// Maps the app type to a fixed default ID: Cycle to 4, Walk to 2, anything else to 1.
		// Run5K takes the first activity of plan 10000 when that plan exists and its activity has
		// a nonzero ID, and otherwise falls back to 1.
		switch (AppUtils.getAppType())
		{
			case Cycle:
				selectActivity(4 /*Cycle*/);
				break;
			case Run5K:
			{
				PlanStore plan = PlanStore.getPlanById(10000);
				Activity2 intervalSet = plan != null ? plan.getFirstActivity() : null;
				selectActivity((intervalSet != null && intervalSet.activityId != 0) ? intervalSet.activityId : 1 /*Run*/);
			}
			break;
			case Walk:
				selectActivity(2 /*Walk*/);
				break;
			default:
				selectActivity(1 /*Run*/);
		}
	}

	static boolean isSelectedOfflineEnabled()
	{
		// The Selected* helpers all answer false or 0 when getSelected finds no activity.
		final Activity2 activity = getSelected();
		return (activity != null && activity.isOfflineEnabled());
	}

	static int getSelectedBikeId()
	{
		final Activity2 activity = getSelected();
		return (activity == null ? 0 : activity.getBikeId());
	}

	// 需要重建区间活动时先尝试删除已有活动；返回是否需要重新创建。
	private static boolean prepareIntervalActivity(final int activityId)
	{
		// Returns true when no activity has this ID, or when rebuildIntervals is set and the
		// existing one was deleted. If a rebuild is asked for but canDelete refuses, for example
		// because it has runs or another activity summarizes into it, the old activity stays and
		// nothing is recreated.
		Activity2 activity = getById(activityId);
		if (rebuildIntervals && activity != null)
		{
			if (activity.removeIfAllowed())
				activity = null;
		}

		return (activity == null);
	}

	static int getSelectedActivityId()
	{
		final Activity2 activity = getSelected();
		return (activity == null ? 0 : activity.activityId);
	}

	static int getSelectedShoesId()
	{
		final Activity2 activity = getSelected();
		return (activity == null ? 0 : activity.getShoesId());
	}

	// 加载全部活动；数据库中没有活动时创建默认活动并返回 true。
	static boolean initialize()
	{
		AppLog.logMessage("Activity init");

		activities = new ArrayList<>();
		activitiesById = new SparseArray<>();

		// The seven-minute and treadmill activities are not created here but when the launch
		// notification arrives, through this subscriber.
		NotificationCenter.subscribe("ABApplicationDidFinishLaunchingNotification", listener = new ValueSink()
		{
			@Override
			public void put(final String key, final Object value)
			{
				switch (key)
				{
					case "ABApplicationDidFinishLaunchingNotification":
						initSevenMinuteWorkout();
						initTreadmillActivities();
						break;
				}
			}
		});

		// Order matters: orphans are removed before loading, and loadIntervals needs the
		// activities already registered because it attaches each row through getById.
		deletePlanOrphans();
		loadActivities();
		loadIntervals();

		int count = activities.size();
		if (count == 0)
		{
			// Defaults come first because createIntervalActivities looks up IDs 1, 2 and 4 for
			// summary links; the nested transaction groups every insert of the first-run setup.
			SqlStatement.beginNestedTransaction();
			createDefaultActivities();
			createIntervalActivities();
			createDistanceActivities();
			SqlStatement.endNestedTransaction();
		}
		else
		{
			// With existing data, built-ins are only recreated on request through the rebuild
			// flags.
			if (rebuildIntervals)
				createIntervalActivities();
			if (rebuildDistances)
				createDistanceActivities();
		}

		// True only on the first run, when the table was empty and the defaults were created.
		return (count == 0);
	}

	boolean isAvailable()
	{
		// With the Activities feature on every activity is available; otherwise availability
		// depends on the sport type alone.
		if (FeatureGate.isAvailable(Feature.Activities))
			return (true);
		if (!ActivityTypeInfo.isAvailableFor(type))
			return (false);
		return (true);
	}

	void setBikeId(final int bikeId)
	{
		this.bikeId = bikeId;
	}

	boolean isStopDetectionEnabled()
	{
		// AppSetting defers to the global flag; otherwise only Yes enables it, so No and any other
		// value disable it.
		return (stopDetection == AutoStartChoice.AppSetting ? AppUtils.stopDetection : stopDetection == AutoStartChoice.Yes);
	}

	static boolean isSelectedStopDetection()
	{
		Activity2 activity = getSelected();
		return (activity != null && activity.isStopDetectionEnabled());
	}

	static boolean isSpeedBasedForType(final ActivityType sportType)
	{
		// Reads only the lowest-ID plan-linked activity of that type (see findByType); false when
		// none matches.
		final Activity2 activity = findByType(sportType);
		return (activity != null ? activity.speedBased : false);
	}

	// 修改指定运动类型所有活动的 speedBased 并保存。
	static void setSpeedBasedForType(final boolean speedBased, final ActivityType sportType)
	{
		// Iterates a copy because save re-sorts the cached list, and changing the list while
		// iterating it would break the loop. Only activities whose value actually changes are
		// saved.
		for (final Activity2 a : new ArrayList<>(activities))
			if (a.type == sportType && a.speedBased != speedBased)
			{
				a.speedBased = speedBased;
				a.save();
			}
	}

	boolean getUseIndoors()
	{
		// Same rule as the other settings: AppSetting follows the global value, otherwise only Yes
		// gives true.
		return (useIndoors == SettingChoice.AppSetting ? AppUtils.useIndoors : useIndoors == SettingChoice.Yes);
	}

	static boolean isSelectedUseIndoors()
	{
		final Activity2 activity = getSelected();
		return (activity != null && activity.getUseIndoors());
	}

	private int countRuns()
	{
		// An unsaved activity has no runs in the run table, so the query is skipped and 0
		// returned.
		if (!isPersistedId(activityId))
			return (0);

		SqlStatement st = SqlStatement.getCached("SELECT COUNT(*) FROM run WHERE activityID=?");
		st.bindInt(activityId);
		st.step();
		int count = st.getInt();
		st.resetAndDeactivate();
		return (count);
	}

	// 在属于训练计划的活动中返回 ID 最小的一个。
	private static Activity2 findEarliest()
	{
		// Only activities that PlanStore links to a plan are considered; null when none exists or
		// the cache is not loaded.
		Activity2 activity = null;
		if (activities != null)
			for (final Activity2 a : activities)
				if (PlanStore.findPlanOfActivity(a.activityId) != null)
					if (activity == null || a.activityId < activity.activityId)
						activity = a;
		return (activity);
	}

	static Activity2 findDefault()
	{
		// Prefers the plan-linked activity of the current type and falls back to the earliest
		// plan-linked activity of any type.
		Activity2 activity = findByType(ActivityTypeInfo.getCurrentType());
		if (activity == null)
			activity = findEarliest();
		return (activity);
	}

	static String getSelectedString(final String activityType)
	{
		final Activity2 activity = getSelected();
		return (activity != null ? activity.getTypeString(activityType) : null);
	}

	// 在指定运动类型且属于训练计划的活动中返回 ID 最小的一个。
	static Activity2 findByType(final ActivityType type)
	{
		// Besides matching the type, an activity must be linked to a plan to count. Among matches
		// the smallest ID wins: plan activities 10005 and 10020, both Run, give 10005.
		Activity2 activity = null;
		if (activities != null)
			for (final Activity2 a : activities)
				if (a.type == type)
					if (PlanStore.findPlanOfActivity(a.activityId) != null)
						if (activity == null || a.activityId < activity.activityId)
							activity = a;
		return (activity);
	}

	/**
	 * Each of the three blocks (10000 cycle, 10001 run, 10002 walk) builds the same shape: one
	 * warm-up, two alternating workout steps repeated four times, and one cool-down, all RunTime
	 * intervals. createActivity already inserts the row, so the later save is an UPDATE that
	 * stores the count and summary link, and saveAllIntervals then writes the intervals.
	 */
	static void createIntervalActivities()
	{
		if (prepareIntervalActivity(10000 /*CycleIntervals*/))
		{
			Activity2 intervalSet = createActivity(10000, ActivityType.Cycle, ActivityType4.CycleIntervals);
			// The value set through setMaxSpeed is what saveIntervals writes to the runTime column
			// and what getTotals sums as time; with these values getTotals gives 300 + (90 + 60) ×
			// 4 + 300 = 1200.
			addInterval(intervalSet, MetricType3.RunTime, WorkoutStepType.WarmUp, intervalSet.warmUps).setMaxSpeed(300.0);
			addInterval(intervalSet, MetricType3.RunTime, WorkoutStepType.RideFast, intervalSet.workouts).setMaxSpeed(90.0);
			addInterval(intervalSet, MetricType3.RunTime, WorkoutStepType.RideSlow, intervalSet.workouts).setMaxSpeed(60.0);
			addInterval(intervalSet, MetricType3.RunTime, WorkoutStepType.CoolDown, intervalSet.coolDowns).setMaxSpeed(300.0);
			intervalSet.workoutCount = 4;
			// The summary link to the Cycle default (ID 4) is set only if that activity is cached.
			final Activity2 summaryActivity = getById(4 /*Cycle*/);
			if (summaryActivity != null)
				intervalSet.setSummaryActivityId(summaryActivity.activityId);
			intervalSet.save();
			intervalSet.saveAllIntervals();
		}

		if (prepareIntervalActivity(10001 /*RunIntervals*/))
		{
			Activity2 intervalSet = createActivity(10001, ActivityType.Run, ActivityType4.RunIntervals);
			addInterval(intervalSet, MetricType3.RunTime, WorkoutStepType.WarmUp, intervalSet.warmUps).setMaxSpeed(300.0);
			addInterval(intervalSet, MetricType3.RunTime, WorkoutStepType.RunFast, intervalSet.workouts).setMaxSpeed(90.0);
			addInterval(intervalSet, MetricType3.RunTime, WorkoutStepType.RunSlow, intervalSet.workouts).setMaxSpeed(60.0);
			addInterval(intervalSet, MetricType3.RunTime, WorkoutStepType.CoolDown, intervalSet.coolDowns).setMaxSpeed(300.0);
			intervalSet.setWorkoutCount(4);
			final Activity2 summaryActivity = getById(1 /*Run*/);
			if (summaryActivity != null)
				intervalSet.setSummaryActivityId(summaryActivity.activityId);
			intervalSet.save();
			intervalSet.saveAllIntervals();
		}

		if (prepareIntervalActivity(10002 /*WalkIntervals*/))
		{
			Activity2 intervalSet = createActivity(10002, ActivityType.Walk, ActivityType4.WalkIntervals);
			addInterval(intervalSet, MetricType3.RunTime, WorkoutStepType.WarmUp, intervalSet.warmUps).setMaxSpeed(300.0);
			addInterval(intervalSet, MetricType3.RunTime, WorkoutStepType.WalkFast, intervalSet.workouts).setMaxSpeed(90.0);
			addInterval(intervalSet, MetricType3.RunTime, WorkoutStepType.WalkSlow, intervalSet.workouts).setMaxSpeed(60.0);
			addInterval(intervalSet, MetricType3.RunTime, WorkoutStepType.CoolDown, intervalSet.coolDowns).setMaxSpeed(300.0);
			intervalSet.setWorkoutCount(4);
			final Activity2 summaryActivity = getById(2 /*Walk*/);
			if (summaryActivity != null)
				intervalSet.setSummaryActivityId(summaryActivity.activityId);
			intervalSet.save();
			intervalSet.saveAllIntervals();
		}

		rebuildIntervals = false;
	}

	// 需要重建距离/时间活动时先尝试删除已有活动；返回是否需要重新创建。
	private static boolean prepareCategory(final int activityId)
	{
		// Same rule as prepareIntervalActivity, driven by rebuildDistances: true when the ID is
		// free or the old activity was deleted.
		Activity2 category = getById(activityId);
		if (rebuildDistances && category != null)
		{
			if (category.removeIfAllowed())
				category = null;
		}

		return (category == null);
	}

	static void createDistanceActivities()
	{
		// Six single-interval activities follow, a Distance and a RunTime variant for each of
		// cycle, run and walk (10003 to 10008), then Rest (10009) with no intervals. Each summary
		// link comes from findByType, so it is set only when a plan-linked activity of that sport
		// exists.
		if (prepareCategory(10003 /*CycleForDistance*/))
		{
			final ActivityType sportType = ActivityType.Cycle;
			final Activity2 activity = createActivity(10003, sportType, ActivityType4.CycleForDistance);
			activity.stopAtEnd = false;
			final Activity2 summaryActivity = findByType(sportType);
			if (summaryActivity != null)
				activity.setSummaryActivityId(summaryActivity.activityId);
			addInterval(activity, MetricType3.Distance, WorkoutStepType.Ride, activity.workouts);
			activity.save();
			activity.saveAllIntervals();
		}

		if (prepareCategory(10004 /*CycleForTime*/))
		{
			final ActivityType sportType = ActivityType.Cycle;
			final Activity2 activity = createActivity(10004, sportType, ActivityType4.CycleForTime);
			activity.stopAtEnd = false;
			final Activity2 summaryActivity = findByType(sportType);
			if (summaryActivity != null)
				activity.setSummaryActivityId(summaryActivity.activityId);
			addInterval(activity, MetricType3.RunTime, WorkoutStepType.Ride, activity.workouts);
			activity.save();
			activity.saveAllIntervals();
		}

		if (prepareCategory(10005 /*RunForDistance*/))
		{
			final ActivityType sportType = ActivityType.Run;
			final Activity2 activity = createActivity(10005, sportType, ActivityType4.RunForDistance);
			activity.stopAtEnd = false;
			final Activity2 summaryActivity = findByType(sportType);
			if (summaryActivity != null)
				activity.setSummaryActivityId(summaryActivity.activityId);
			addInterval(activity, MetricType3.Distance, WorkoutStepType.Run, activity.workouts);
			activity.save();
			activity.saveAllIntervals();
		}

		if (prepareCategory(10006 /*RunForTime*/))
		{
			final ActivityType sportType = ActivityType.Run;
			final Activity2 activity = createActivity(10006, sportType, ActivityType4.RunForTime);
			activity.stopAtEnd = false;
			final Activity2 summaryActivity = findByType(sportType);
			if (summaryActivity != null)
				activity.setSummaryActivityId(summaryActivity.activityId);
			addInterval(activity, MetricType3.RunTime, WorkoutStepType.Run, activity.workouts);
			activity.save();
			activity.saveAllIntervals();
		}

		if (prepareCategory(10007 /*WalkForDistance*/))
		{
			final ActivityType sportType = ActivityType.Walk;
			final Activity2 activity = createActivity(10007, sportType, ActivityType4.WalkForDistance);
			activity.stopAtEnd = false;
			final Activity2 summaryActivity = findByType(sportType);
			if (summaryActivity != null)
				activity.setSummaryActivityId(summaryActivity.activityId);
			addInterval(activity, MetricType3.Distance, WorkoutStepType.Walk, activity.workouts);
			activity.save();
			activity.saveAllIntervals();
		}

		if (prepareCategory(10008 /*WalkForTime*/))
		{
			final ActivityType sportType = ActivityType.Walk;
			final Activity2 activity = createActivity(10008, sportType, ActivityType4.WalkForTime);
			activity.stopAtEnd = false;
			final Activity2 summaryActivity = findByType(sportType);
			if (summaryActivity != null)
				activity.setSummaryActivityId(summaryActivity.activityId);
			addInterval(activity, MetricType3.RunTime, WorkoutStepType.Walk, activity.workouts);
			activity.save();
			activity.saveAllIntervals();
		}

		if (prepareCategory(10009 /*Rest*/))
			createActivityWithMode(10009, ActivityType.Other, ActivityType4.Rest, false);

		rebuildDistances = false;
	}

	// 创建并保存活动。
	private static Activity2 createActivity(final int activityId, final ActivityType type, final ActivityType4 activityType)
	{
		// The ID is set before save, so save skips allocation and inserts the row under the fixed
		// ID. The name is stored as the ActivityType4 code in the name index.
		final Activity2 activity = new Activity2(type);

		activity.activityId = activityId;
		activity.name.setIndex(activityType.getCode());
		activity.save();
		return (activity);
	}

	/**
	 * Like createActivity, but speedBased is set explicitly and picks the bottom-left stat:
	 * Distance when speed-based, SpeedPace otherwise; the top-left stat is RunTime either way.
	 */
	private static Activity2 createActivityWithMode(final int activityId, final ActivityType type, final ActivityType4 activityType, final boolean speedBased)
	{
		final Activity2 activity = new Activity2(type);
		activity.activityId = activityId;
		activity.name.setIndex(activityType.getCode());
		activity.speedBased = speedBased;
		if (speedBased)
		{
			activity.topLeftStat = MetricType4.RunTime;
			activity.bottomLeftStat = MetricType4.Distance;
		}
		else
		{
			activity.topLeftStat = MetricType4.RunTime;
			activity.bottomLeftStat = MetricType4.SpeedPace;
		}
		activity.save();
		return (activity);
	}

	// 按运动类型的默认值创建新活动。
	Activity2(final ActivityType type)
	{
		// Fills defaults from the ActivityTypeInfo of the type; activityId 0 leaves the activity
		// unsaved until save allocates an ID.
		this();
		final ActivityTypeInfo typeInfo = ActivityTypeInfo.find(type);
		activityId = 0;
		this.type = type;
		speedBased = typeInfo.isSpeedBased();
		distanceUnitSetting = DistanceUnit2.AppSetting;
		selected = false;
		inSummaries = true;
		filterLocations = true;
		saved = false;
		warmUps = new ArrayList<>();
		warmUpCount = 1;
		workouts = new ArrayList<>();
		workoutCount = 1;
		coolDowns = new ArrayList<>();
		coolDownCount = 1;
		if (typeInfo.isSpeedBased())
		{
			topLeftStat = MetricType4.RunTime;
			bottomLeftStat = MetricType4.Distance;
		}
		else
		{
			topLeftStat = MetricType4.RunTime;
			bottomLeftStat = MetricType4.SpeedPace;
		}
		runCellWeather = true;
		splitDistance = typeInfo.getMeasureUnit();
		summaryActivityId = 0;
		heartRateMinTarget = 0;
		heartRateMaxTarget = 0;
		speedMinTarget = 0.0;
		speedMaxTarget = 0.0;
		paceMinTarget = 0.0;
		paceMaxTarget = 0.0;
		crankCadenceMinTarget = 0;
		crankCadenceMaxTarget = 0;
		powerMinTarget = 0;
		powerMaxTarget = 0;
		strideCadenceMinTarget = 0;
		strideCadenceMaxTarget = 0;
		dampenFastest = false;
		stopAtEnd = false;
		activityDone = false;
		calendarEventId = null;
		notes = new NoteLevelOptions();
		usedAsPlanActivity = false;
		stopDetection = AutoStartChoice.AppSetting;
		appOffline = NotificationChoice.AppSetting;
		useIndoors = SettingChoice.AppSetting;
		// Types without stride get steps and step distance forced to No instead of following the
		// app setting.
		if (typeInfo.hasStride())
		{
			useSteps = DefaultYesNoSetting.AppSetting;
			useStepDistance = SettingOption.AppSetting;
		}
		else
		{
			useSteps = DefaultYesNoSetting.No;
			useStepDistance = SettingOption.No;
		}
		strideMeasure = CalibrationMode.AppSetting;
		strideLength = -1.0;
		// Types that assign bikes or shoes start at -1, the others at 0.
		bikeId = typeInfo.isAssignBike() ? -1 : 0;
		shoesId = !typeInfo.isAssignShoes() ? 0 : -1;
		showProgressPage = false;
		cycleOffRoad = false;
	}

	// 复制活动对象并重置仅用于当前运行的运行态字段。
	Activity2(final Activity2 activity)
	{
		// Produces an unsaved duplicate (ID 0) with new interval objects, so edits to the copy do
		// not reach the source's lists. Selection, done state, calendar event and plan membership
		// are reset rather than copied.
		this();
		activityId = 0;
		type = activity.getActivityType();
		name.setSelection(activity.getName().getIndex(), activity.getName().getText());
		speedBased = activity.isSpeedBased();
		distanceUnitSetting = activity.getDistanceUnitSetting();
		selected = false;

		inSummaries = activity.isInSummaries();
		filterLocations = activity.isFilterLocations();
		saved = false;
		for (ActivityInterval interval : activity.getWarmUps())
			warmUps.add(new ActivityInterval(interval));
		warmUpCount = activity.getWarmUpCount();
		for (ActivityInterval interval : activity.getIntervalsWorkouts())
			workouts.add(new ActivityInterval(interval));
		workoutCount = activity.getWorkoutCount();
		for (ActivityInterval interval : activity.getCoolDowns())
			coolDowns.add(new ActivityInterval(interval));
		coolDownCount = activity.getCoolDownCount();
		topLeftStat = activity.getTopLeftStat();
		bottomLeftStat = activity.getBottomLeftStat();
		runCellWeather = activity.isRunCellWeather();
		splitDistance = activity.getSplitDistanceInterval();
		// The copy is grouped with the source: under the source itself when the source's link is
		// 0, otherwise under the source's own target. Example: copying Hike (ID 3, link 2) gives
		// 2, and copying Run (ID 1, link 0) gives 1.
		summaryActivityId = activity.getSummaryActivityId() == 0 ? activity.getActivityId() : activity.getSummaryActivityId();

		heartRateMinTarget = activity.getHeartRateMinTarget();
		heartRateMaxTarget = activity.getHeartRateMaxTarget();
		speedMinTarget = activity.getSpeedMinTarget();
		speedMaxTarget = activity.getSpeedMaxTarget();
		paceMinTarget = activity.getPaceMinTarget();
		paceMaxTarget = activity.getPaceMaxTarget();
		crankCadenceMinTarget = activity.getCrankCadenceMinTarget();
		crankCadenceMaxTarget = activity.getCrankCadenceMaxTarget();
		powerMinTarget = activity.getPowerMinTarget();
		powerMaxTarget = activity.getPowerMaxTarget();
		strideCadenceMinTarget = activity.getStrideCadenceMinTarget();
		strideCadenceMaxTarget = activity.getStrideCadenceMaxTarget();
		dampenFastest = activity.isDampenFastest();
		stopAtEnd = activity.isStopAtEnd();

		activityDone = false;
		calendarEventId = null;
		notes.setSelection(activity.getNotes().getIndex(), activity.getNotes().getText());
		usedAsPlanActivity = false;

		stopDetection = activity.getStopDetection();
		appOffline = activity.getAppOffline();
		useIndoors = activity.getUseIndoorsSetting();
		useSteps = activity.getUseSteps();
		useStepDistance = activity.getUseStepDistance();
		strideMeasure = activity.getStrideMeasureSetting();
		strideLength = activity.getStrideLength();

		bikeId = activity.getBikeId();
		shoesId = activity.getShoesId();

		showProgressPage = activity.isShowProgressPage();
		cycleOffRoad = activity.isCycleOffRoad();
	}

	static boolean isPersistedId(final int id)
	{
		// IDs above zero belong to rows in the activity table; 0 or a negative value marks an
		// unsaved activity.
		return (id > 0);
	}

	private void register()
	{
		// Unsaved activities are never cached. The same object is not added twice, and the map
		// keeps the first object registered under an ID.
		if (!isPersistedId(activityId))
			return;

		if (activities.indexOf(this) < 0)
			activities.add(this);

		if (activitiesById.get(activityId) == null)
			activitiesById.put(activityId, this);
	}

	private void unregister()
	{
		// Removes the object from both the list and the map; deleteFromDatabase calls it before
		// deleting the row.
		if (!isPersistedId(activityId))
			return;

		int i = activities.indexOf(this);
		if (i >= 0)
			activities.remove(i);

		if (activitiesById.get(activityId) != null)
			activitiesById.remove(activityId);
	}

	// 保存活动；新活动取 10000 以下最大 ID 加一作为自己的 ID。
	void save()
	{
		// ID allocation: count rows below 10000 and, if any, take the highest such ID plus one,
		// otherwise start at 1. IDs from 10000 up stay reserved for built-ins, so with defaults 1
		// to 12 and built-ins from 10000 a new activity gets 13.
		if (!isPersistedId(activityId))
		{
			SqlStatement st = SqlStatement.getCached("SELECT COUNT(*) FROM activity WHERE activityID < ?");
			st.bindInt(10000);
			st.step();
			int tmid = st.getInt();
			st.resetAndDeactivate();

			if (tmid > 0)
			{
				st = SqlStatement.getCached("SELECT activityID FROM activity WHERE activityID < ? ORDER BY activityID DESC LIMIT 1");
				st.bindInt(10000);
				st.step();
				activityId = st.getInt() + 1;
				st.resetAndDeactivate();
			}
			else
				activityId = 1;

			// Reported only for newly created activities, not for updates.
			AnalyticsTracker.addActivity(type);
		}

		// Write, register and re-sort in that order: register needs the final ID, and the sort
		// must include the new entry.
		saveToDatabase();
		register();
		sortActivities();

		// When the activity belongs to a plan, that plan's calendar event is refreshed with the
		// new values.
		final PlanStore.PlanMatch plan = PlanStore.findPlanOfActivity(activityId);
		if (plan != null)
			plan.getPlan().setCalendarEvent(this, false, false);
	}

	static ArrayList<Activity2> listActivities(final boolean excludePlanActivities)
	{
		// Returns a new list over the cached objects, skipping usedAsPlanActivity ones when asked;
		// it is empty when the cache is not loaded.
		ArrayList<Activity2> activityList = new ArrayList<>();
		if (activities != null)
			for (Activity2 activity : activities)
				if (excludePlanActivities && activity.usedAsPlanActivity)
					continue;
				else
					activityList.add(activity);
		return (activityList);
	}

	boolean canDelete()
	{
		if (!isPersistedId(activityId))
			return (true); // Temp activities can be deleted

		// Another activity summarizing into this one blocks deletion, since its link would point
		// at a missing ID.
		if (activities != null)
			for (Activity2 a : activities)
				if (a != this && a.getSummaryActivityId() == activityId)
					return (false);

		// With more than one activity, deletion needs zero recorded runs; the only remaining
		// activity can never be deleted.
		if (AppUtils.sizeOf(activities) > 1)
		// Last one can't be deleted
			return (countRuns() == 0);
		else
			return (false);
	}

	void reselect()
	{
		// Unsaved activities cannot be selected, because the selection is keyed by database ID.
		if (!isPersistedId(activityId))
			return;

		selectActivity(activityId);
	}

	static void selectActivity(final int activityId)
	{
		setSelectedActivity(activityId, false);
	}

	static Activity2 getById(final int activityId)
	{
		// Reads the ID map filled by register; initialize must have run, since the map is null
		// before it and after shutdown.
		return (activitiesById.get(activityId));
	}

	private static void loadActivities()
	{
		// The reads below must follow this column order exactly, because SqlStatement hands out
		// the columns one after another.
		SqlStatement st = new SqlStatement("SELECT activityID, activityTypeID, " +
				"activityNameID, activityNameStr, speedBased, distanceMeasure, " +
				"selected, inSummaries, filterLocations, warmUpTimesCount, workoutTimesCount, " +
				"coolDownTimesCount, runCellTopLeftStatsItemID, runCellBotLeftStatsItemID, " +
				"runCellWeather, splitDistanceIntervalID, summaryActivityID, " +
				"heartRateMinTarget, heartRateMaxTarget, speedMinTarget, speedMaxTarget," +
				"paceMinTarget, paceMaxTarget, crankCadenceMinTarget, crankCadenceMaxTarget, " +
				"powerMinTarget, powerMaxTarget, strideCadenceMinTarget,strideCadenceMaxTarget, " +
				"dampenFastest, stopAtEnd, activityDone, calendarEventID, " +
				"activityNotesID, activityNotesStr, usedAsPlanActivity, stopDetection, appOffline, " +
				"useIndoors, useSteps, " +
				"useStepDistance, strideMeasure, strideLength, bikeID, shoesID, showProgressPage, cycleOffRoad " +
				"FROM activity");
		while (st.step())
		{
			final Activity2 activity = new Activity2();
			activity.activityId = st.getInt();
			activity.type = ActivityType.fromId(st.getInt());
			final int activityNameID = st.getInt();
			final String activityNameStr = st.getString();
			activity.name.setSelection(activityNameID, activityNameStr);
			activity.speedBased = st.getBoolean();
			activity.distanceUnitSetting = DistanceUnit2.fromCode(st.getInt());
			activity.selected = st.getBoolean();
			activity.inSummaries = st.getBoolean();
			activity.filterLocations = st.getBoolean();
			activity.warmUpCount = st.getInt();
			activity.workoutCount = st.getInt();
			activity.coolDownCount = st.getInt();
			activity.topLeftStat = MetricType4.fromCode(st.getInt());
			activity.bottomLeftStat = MetricType4.fromCode(st.getInt());
			activity.runCellWeather = st.getBoolean();
			activity.splitDistance = AnnouncementFrequency.fromValue(st.getInt());
			activity.summaryActivityId = st.getInt();
			activity.heartRateMinTarget = st.getInt();
			activity.heartRateMaxTarget = st.getInt();
			activity.speedMinTarget = st.getDouble();
			activity.speedMaxTarget = st.getDouble();
			activity.paceMinTarget = st.getDouble();
			activity.paceMaxTarget = st.getDouble();
			activity.crankCadenceMinTarget = st.getInt();
			activity.crankCadenceMaxTarget = st.getInt();
			activity.powerMinTarget = st.getInt();
			activity.powerMaxTarget = st.getInt();
			activity.strideCadenceMinTarget = st.getInt();
			activity.strideCadenceMaxTarget = st.getInt();
			activity.dampenFastest = st.getBoolean();
			activity.stopAtEnd = st.getBoolean();
			activity.activityDone = st.getBoolean();
			String s = st.getString();
			// An empty calendar event column is kept as null in memory.
			if (s.length() == 0)
				s = null;
			activity.calendarEventId = s;
			final int activityNotesID = st.getInt();
			final String activityNotesStr = st.getString();
			activity.notes.setSelection(activityNotesID, activityNotesStr);
			activity.usedAsPlanActivity = st.getBoolean();
			activity.stopDetection = AutoStartChoice.fromValue(st.getInt());
			activity.appOffline = NotificationChoice.fromValue(st.getInt());
			activity.useIndoors = SettingChoice.fromValue(st.getInt());
			activity.useSteps = DefaultYesNoSetting.fromId(st.getInt());
			activity.useStepDistance = SettingOption.fromValue(st.getInt());
			activity.strideMeasure = CalibrationMode.fromValue(st.getInt());
			activity.strideLength = st.getDouble();
			activity.bikeId = st.getInt();
			activity.shoesId = st.getInt();
			activity.showProgressPage = st.getBoolean();
			activity.cycleOffRoad = st.getBoolean();

			// Marking the activity saved makes its next save an UPDATE of this row instead of a
			// second INSERT.
			activity.saved = true;
			activity.register();
		}
		st.close();

		sortActivities();
	}

	// 在数据库与内存中标记选中的活动；运行中时同步运行记录的设置。
	static void setSelectedActivity(final int activityId, final boolean inGroup)
	{
		// Clear-then-set inside one nested transaction, so the table is not left with two selected
		// rows; inGroup is passed on to stepWithLogging.
		SqlStatement.beginNestedTransaction();

		SqlStatement st = SqlStatement.getCached("UPDATE activity SET selected=0");
		st.stepWithLogging(inGroup);
		st.resetAndDeactivate();

		st = SqlStatement.getCached("UPDATE activity SET selected=1 WHERE activityID=?");
		st.bindInt(activityId);
		st.stepWithLogging(inGroup);
		st.resetAndDeactivate();

		SqlStatement.endNestedTransaction();

		// The cache flags are set to match. If the ID is not cached, every flag ends false and
		// none of the steps below run.
		Activity2 selected = null;
		if (activities != null)
			for (final Activity2 a : activities)
			{
				a.selected = (a.activityId == activityId);
				if (a.selected)
					selected = a;
			}

		if (selected != null)
		{
			AppLog.logFormatted("Activity setSelectedActivity", "%s(%d)", selected.getNameOrDefault(), selected.activityId);

			RunState runState = RunModel.getRunState();
			// While a run is Running or Stopped, its stop detection follows the new activity, its
			// runTime and stoppedTime columns are rewritten from RunStore.getRunTimes, and its
			// bike and shoes come from the current selections.
			if (runState == RunState.Running || runState == RunState.Stopped)
			{
				final int runId = RunModel.getRunId();
				RunStore.updateStopDetection(selected.isStopDetectionEnabled(), runId);
				RunStore.DistanceSummary di = RunStore.getRunTimes(runId);
				if (di != null)
				{
					st = new SqlStatement("UPDATE run SET runTime=?, stoppedTime=? WHERE runID=?");
					st.bindDouble(di.getDistance());
					st.bindDouble(di.getOffset());
					st.bindInt(runId);
					st.step();
					st.close();
				}

				// Only the fields listed in this RunUpdate are written by writeFieldUpdates.
				final RunUpdate u = RunUpdate.fromProperties(RunField.BikeID, RunField.ShoesID, RunField.BitsEnd);

				RunStore rec = new RunStore();
				rec.setBikeId(BikeStore.getSelectedIdOrDefault());
				rec.setShoesId(Shoes.getEffectiveSelectedId());
				rec.writeFieldUpdates(RunModel.getRunId(), u);
			}

			// Listeners hear about the new selection, offline and wheel-size changes are
			// signalled, and the wheel-size warning is queued to run on a MeterBaseActivity.
			NotificationCenter.post("ActivitySetSelectedActivityNotification", selected);
			NotificationCenter.fire("SettingsOfflineChangedNotification");
			BikeStore.notifyWheelSizeChanged();

			MeterBaseActivity.addActivityRun(new MeterBaseActivity.ActivityRunAction()
			{
				@Override
				void run(final MeterBaseActivity activity)
				{
					BikeStore.showWheelSizeWarning(activity);
				}
			});
		}
	}

	static void shutdown()
	{
		// After this, getSelected, listActivities and the find methods see a null list and return
		// null or empty results, while getById needs another initialize.
		if (listener != null)
		{
			NotificationCenter.unsubscribeAll(listener);
			listener = null;
		}

		activities = null;
		activitiesById = null;
	}

	private static void createDefaultActivities()
	{
		// Creates the twelve defaults with fixed IDs 1 to 12. Hike and Nordic walk are grouped
		// under Walk (2), cross-country ski under downhill ski (6) and mountain cycle under Cycle
		// (4); each of those needs a second save because createActivity has already inserted the
		// row.
		createActivity(1, ActivityType.Run, ActivityType4.Run);
		createActivity(2, ActivityType.Walk, ActivityType4.Walk);
		Activity2 activity = createActivity(3, ActivityType.Hike, ActivityType4.Hike);
		activity.setSummaryActivityId(2 /* Walk */);
		activity.save();
		createActivity(4, ActivityType.Cycle, ActivityType4.Cycle);
		createActivity(5, ActivityType.Swim, ActivityType4.Swim);
		createActivity(6, ActivityType.DownhillSki, ActivityType4.DownhillSki);
		activity = createActivity(7, ActivityType.CrossCountrySki, ActivityType4.CrossCountrySki);
		activity.setSummaryActivityId(6 /* DownhillSki */);
		activity.save();
		createActivity(8, ActivityType.Skate, ActivityType4.Skate);
		activity = createActivity(9, ActivityType.MountainCycle, ActivityType4.MountainCycle);
		activity.setSummaryActivityId(4 /* Cycle */);
		activity.save();
		createActivity(10, ActivityType.Car, ActivityType4.Car);
		activity = createActivity(11, ActivityType.NordicWalk, ActivityType4.NordicWalk);
		activity.setSummaryActivityId(2 /* Walk */);
		activity.save();
		createActivity(12, ActivityType.Row, ActivityType4.Row);
	}

	String getTypeString(final String formatString)
	{
		// The format string is localized through the type info of this activity's sport type.
		return (getType().localizeFormat(formatString));
	}

	boolean isInSummaries()
	{
		return (inSummaries);
	}

	void setUseSteps(final DefaultYesNoSetting useSteps)
	{
		this.useSteps = useSteps;
	}

	// 需要计步功能与计步传感器；设置为 AppSetting 时使用全局设置。
	boolean isUseStepsEnabled()
	{
		// Example: useSteps Yes still gives false on a device without a step counter or without
		// the Pedometer feature.
		return (FeatureGate.isAvailable(Feature.Pedometer) &&
				StepCounter.hasStepCounter() &&
				(useSteps == DefaultYesNoSetting.AppSetting ? AppUtils.useSteps : useSteps == DefaultYesNoSetting.Yes));
	}

	boolean isUsedAsPlanActivity()
	{
		return (usedAsPlanActivity);
	}

	void setUsedAsPlanActivity(final boolean usedAsPlanActivity)
	{
		this.usedAsPlanActivity = usedAsPlanActivity;
	}

	void setUseStepDistance(SettingOption useStepDistance)
	{
		this.useStepDistance = useStepDistance;
	}

	// 需要计步功能与计步传感器；设置为 AppSetting 时使用全局设置。
	boolean isUseStepDistanceEnabled()
	{
		return (FeatureGate.isAvailable(Feature.Pedometer) &&
				StepCounter.hasStepCounter() &&
				(useStepDistance == SettingOption.AppSetting ? AppUtils.useStepDistance : useStepDistance == SettingOption.Yes));
	}

	static boolean isSelectedUseStepDistance()
	{
		final Activity2 activity = getSelected();
		return (activity != null && activity.isUseStepDistanceEnabled());
	}

	static boolean isSelectedUseSteps()
	{
		Activity2 activity = getSelected();
		return (activity != null && activity.isUseStepsEnabled());
	}

	void setAppOffline(NotificationChoice appOffline)
	{
		this.appOffline = appOffline;
	}

	NotificationChoice getAppOffline()
	{
		return (appOffline);
	}

	boolean isOfflineEnabled()
	{
		// AppSetting follows the global offline flag; otherwise only Yes turns it on.
		return (appOffline == NotificationChoice.AppSetting ? AppUtils.appOffline : appOffline == NotificationChoice.Yes);
	}

	void setStrideMeasure(CalibrationMode strideMeasure)
	{
		this.strideMeasure = strideMeasure;
	}

	// 设置为 AppSetting 时按运动类型使用对应的全局步距测量方式。
	CalibrationMode getStrideMeasure()
	{
		// Example: an activity on AppSetting whose type has metric units returns
		// AppUtils.strideMeasureMetric, otherwise AppUtils.strideMeasure; an explicit mode is
		// returned as is.
		CalibrationMode mode = strideMeasure;
		if (mode == CalibrationMode.AppSetting)
		{
			if (typeHasMetricUnits())
				mode = AppUtils.strideMeasureMetric;
			else
				mode = AppUtils.strideMeasure;
		}
		return (mode);
	}

	void setUseIndoors(SettingChoice useIndoors)
	{
		this.useIndoors = useIndoors;
	}

	// 创建区间并加入列表；长度单位随活动自身的距离单位设置。
	private static ActivityInterval addInterval(final Activity2 activity,
												final MetricType3 recordType, final WorkoutStepType step,
												final ArrayList<ActivityInterval> intervals)
	{
		// Only the activity's explicit Miles setting gives Miles; Kilometers covers AppSetting and
		// every other value. The step code becomes the split index, and the interval is returned
		// so callers can set its value.
		ActivityInterval interval = new ActivityInterval();
		if (activity.getDistanceUnitSetting() == DistanceUnit2.Miles)
			interval.setState(DistanceUnit.Miles);
		else
			interval.setState(DistanceUnit.Kilometers);
		interval.setKind(recordType);
		interval.getSplits().setIndex(step.getCode());
		intervals.add(interval);
		return (interval);
	}

	// 已保存过则更新，否则插入新记录。
	private void saveToDatabase()
	{
		SqlStatement st;

		// Both statements bind 47 values in column order. A column change has to be made in the
		// SQL text and the bind sequence together, and in loadActivities as well.
		if (saved)
		{
			st = SqlStatement.getCached("UPDATE activity SET activityTypeID=?, activityNameID=?, activityNameStr=?, " +
					"speedBased=?, distanceMeasure=?, selected=?, " +
					"inSummaries=?, filterLocations=?, warmUpTimesCount=?, workoutTimesCount=?, coolDownTimesCount=?, " +
					"runCellTopLeftStatsItemID=?, runCellBotLeftStatsItemID=?, runCellWeather=?, splitDistanceIntervalID=?, " +
					"summaryActivityID=?, heartRateMinTarget=?, heartRateMaxTarget=?, speedMinTarget=?, speedMaxTarget=?, " +
					"paceMinTarget=?, paceMaxTarget=?, crankCadenceMinTarget=?, crankCadenceMaxTarget=?, " +
					"powerMinTarget=?, powerMaxTarget=?, strideCadenceMinTarget=?, strideCadenceMaxTarget=?, " +
					"dampenFastest=?, stopAtEnd=?, activityDone=?, calendarEventID=?, activityNotesID=?, activityNotesStr=?, " +
					"usedAsPlanActivity=?, stopDetection=?, appOffline=?, useIndoors=?, useSteps=?, useStepDistance=?, " +
					"strideMeasure=?, strideLength=?, bikeID=?, shoesID=?, showProgressPage=?, cycleOffRoad=? " +
					"WHERE activityID=?");
			st.bindInt(type.getId());
			st.bindInt(name.getIndex());
			st.bindString(name.getText());
			st.bindBoolean(speedBased);
			st.bindInt(distanceUnitSetting.getCode());
			st.bindBoolean(selected);
			st.bindBoolean(inSummaries);
			st.bindBoolean(filterLocations);
			st.bindInt(warmUpCount);
			st.bindInt(workoutCount);
			st.bindInt(coolDownCount);
			st.bindInt(topLeftStat.getCode());
			st.bindInt(bottomLeftStat.getCode());
			st.bindBoolean(runCellWeather);
			st.bindInt(splitDistance.getValue());
			st.bindInt(summaryActivityId);
			st.bindInt(heartRateMinTarget);
			st.bindInt(heartRateMaxTarget);
			st.bindDouble(speedMinTarget);
			st.bindDouble(speedMaxTarget);
			st.bindDouble(paceMinTarget);
			st.bindDouble(paceMaxTarget);
			st.bindInt(crankCadenceMinTarget);
			st.bindInt(crankCadenceMaxTarget);
			st.bindInt(powerMinTarget);
			st.bindInt(powerMaxTarget);
			st.bindInt(strideCadenceMinTarget);
			st.bindInt(strideCadenceMaxTarget);
			st.bindBoolean(dampenFastest);
			st.bindBoolean(stopAtEnd);
			st.bindBoolean(activityDone);
			st.bindString(calendarEventId);
			st.bindInt(notes.getIndex());
			st.bindString(notes.getText());
			st.bindBoolean(usedAsPlanActivity);
			st.bindInt(stopDetection.getValue());
			st.bindInt(appOffline.getValue());
			st.bindInt(useIndoors.getValue());
			st.bindInt(useSteps.getId());
			st.bindInt(useStepDistance.getValue());
			st.bindInt(strideMeasure.getValue());
			st.bindDouble(strideLength);
			st.bindInt(bikeId);
			st.bindInt(shoesId);
			st.bindBoolean(showProgressPage);
			st.bindBoolean(cycleOffRoad);
			// activityId is bound last because it fills the WHERE clause.
			st.bindInt(activityId);
			st.step();
			st.resetAndDeactivate();
		}
		else
		{
			// The two dashboard columns get literal values in the SQL text, so they are not bound.
			st = SqlStatement.getCached("INSERT INTO activity(activityID, activityTypeID, " +
					"activityNameID, activityNameStr, speedBased, distanceMeasure, " +
					"selected, inSummaries, filterLocations, warmUpTimesCount, workoutTimesCount, " +
					"coolDownTimesCount, runCellTopLeftStatsItemID, runCellBotLeftStatsItemID, " +
					"runCellWeather, splitDistanceIntervalID, summaryActivityID, " +
					"heartRateMinTarget, heartRateMaxTarget, speedMinTarget, speedMaxTarget, " +
					"paceMinTarget, paceMaxTarget, crankCadenceMinTarget, crankCadenceMaxTarget, " +
					"powerMinTarget, powerMaxTarget, strideCadenceMinTarget, strideCadenceMaxTarget, " +
					"dampenFastest, stopAtEnd, activityDone, calendarEventID, activityNotesID, activityNotesStr, usedAsPlanActivity, " +
					"stopDetection, appOffline, useIndoors, useSteps, " +
					"useStepDistance, strideMeasure, strideLength, bikeID, shoesID, showProgressPage, cycleOffRoad, dashboard, summaryDashboard" +
					") VALUES (?, ?, ?, ?, ?, " +
					"?, ?, ?, ?, ?, " +
					"?, ?, ?, ?, ?, " +
					"?, ?, ?, ?, ?, " +
					"?, ?, ?, ?, ?, " +
					"?, ?, ?, ?, ?, " +
					"?, ?, ?, ?, ?, " +
					"?, ?, ?, ?, ?, " +
					"?, ?, ?, ?, ?, " +
					"?, ?" +
					", '', '')");
			st.bindInt(activityId);
			st.bindInt(type.getId());
			st.bindInt(name.getIndex());
			st.bindString(name.getText());
			st.bindBoolean(speedBased);
			st.bindInt(distanceUnitSetting.getCode());
			st.bindBoolean(selected);
			st.bindBoolean(inSummaries);
			st.bindBoolean(filterLocations);
			st.bindInt(warmUpCount);
			st.bindInt(workoutCount);
			st.bindInt(coolDownCount);
			st.bindInt(topLeftStat.getCode());
			st.bindInt(bottomLeftStat.getCode());
			st.bindBoolean(runCellWeather);
			st.bindInt(splitDistance.getValue());
			st.bindInt(summaryActivityId);
			st.bindInt(heartRateMinTarget);
			st.bindInt(heartRateMaxTarget);
			st.bindDouble(speedMinTarget);
			st.bindDouble(speedMaxTarget);
			st.bindDouble(paceMinTarget);
			st.bindDouble(paceMaxTarget);
			st.bindInt(crankCadenceMinTarget);
			st.bindInt(crankCadenceMaxTarget);
			st.bindInt(powerMinTarget);
			st.bindInt(powerMaxTarget);
			st.bindInt(strideCadenceMinTarget);
			st.bindInt(strideCadenceMaxTarget);
			st.bindBoolean(dampenFastest);
			st.bindBoolean(stopAtEnd);
			st.bindBoolean(activityDone);
			st.bindString(calendarEventId);
			st.bindInt(notes.getIndex());
			st.bindString(notes.getText());
			st.bindBoolean(usedAsPlanActivity);
			st.bindInt(stopDetection.getValue());
			st.bindInt(appOffline.getValue());
			st.bindInt(useIndoors.getValue());
			st.bindInt(useSteps.getId());
			st.bindInt(useStepDistance.getValue());
			st.bindInt(strideMeasure.getValue());
			st.bindDouble(strideLength);
			st.bindInt(bikeId);
			st.bindInt(shoesId);
			st.bindBoolean(showProgressPage);
			st.bindBoolean(cycleOffRoad);
			st.step();
			st.resetAndDeactivate();

			// From here on, later saves update this row.
			saved = true;
		}
	}

	// 在一个事务中删除并重新写入全部区间。
	void saveAllIntervals()
	{
		// Rows are keyed by activityID, so an unsaved activity has nothing to write yet.
		if (!isPersistedId(activityId))
			return;

		// Deleting and reinserting inside one nested transaction rebuilds the rows from the
		// in-memory lists, so intervalIndex always runs 0, 1, 2 within each stage.
		SqlStatement.beginNestedTransaction();
		deleteIntervals();
		saveIntervals(WorkoutStage.WarmUp);
		saveIntervals(WorkoutStage.Workout);
		saveIntervals(WorkoutStage.CoolDown);
		SqlStatement.endNestedTransaction();
	}

	private void deleteIntervals()
	{
		SqlStatement st = SqlStatement.getCached("DELETE FROM activityInterval WHERE activityID=?");
		st.bindInt(activityId);
		st.step();
		st.resetAndDeactivate();
	}

	private void saveIntervals(final WorkoutStage workoutStage)
	{
		final ArrayList<ActivityInterval> intervals = getIntervals(workoutStage);
		// A missing or empty stage list writes nothing.
		if (AppUtils.isNotEmpty(intervals))
		{
			SqlStatement st = SqlStatement.getCached("INSERT INTO activityInterval(activityID, intervalGroupID, " +
					"intervalIndex, intervalTypeID, intervalNameID, intervalNameStr, runTime, " +
					"length, lengthMeasure, latitude, longitude, heartRateMinTarget, heartRateMaxTarget, speedMinTarget, " +
					"speedMaxTarget, paceMinTarget, paceMaxTarget, crankCadenceMinTarget, " +
					"crankCadenceMaxTarget, powerMinTarget, powerMaxTarget, strideCadenceMinTarget, " +
					"strideCadenceMaxTarget) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, " +
					"?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			int idx = 0;
			for (ActivityInterval interval : intervals)
			{
				st.bindInt(activityId);
				st.bindInt(workoutStage.getCode());
				// idx is the position within the stage; loadIntervals restores the order from it
				// through ORDER BY.
				st.bindInt(idx);
				st.bindInt(interval.getKind().getCode());
				ChoiceSelector splits = interval.getSplits();
				st.bindInt(splits.getIndex());
				st.bindString(splits.getText());
				st.bindDouble(interval.getMaxSpeed());
				st.bindDouble(interval.getDistance());
				st.bindInt(interval.getState().getCode());
				st.bindDouble(interval.getAltitudeGain());
				st.bindDouble(interval.getAltitudeLoss());
				st.bindInt(interval.getStartHeartRate());
				st.bindInt(interval.getEndIndex());
				st.bindDouble(interval.getPace());
				st.bindDouble(interval.getPaceMax());
				st.bindDouble(interval.getCadence());
				st.bindDouble(interval.getCadenceMax());
				st.bindInt(interval.getMinHeartRate());
				st.bindInt(interval.getMaxHeartRate());
				st.bindInt(interval.getStartOffset());
				st.bindInt(interval.getStepCount());
				st.bindInt(interval.getLapCount());
				st.bindInt(interval.getLapDuration());
				st.step();
				st.resetAndDeactivate();
				idx++;
			}
		}
	}

	// 从数据库读取全部区间并挂到所属活动的对应阶段。
	private static void loadIntervals()
	{
		final SqlStatement st = new SqlStatement("SELECT activityID, intervalGroupID, " +
				"intervalIndex, intervalTypeID, intervalNameID, intervalNameStr, runTime, " +
				"length, lengthMeasure, latitude, longitude, heartRateMinTarget, heartRateMaxTarget, speedMinTarget, " +
				"speedMaxTarget, paceMinTarget, paceMaxTarget, crankCadenceMinTarget, " +
				"crankCadenceMaxTarget, powerMinTarget, powerMaxTarget, strideCadenceMinTarget, " +
				"strideCadenceMaxTarget FROM activityInterval ORDER BY activityID, intervalGroupID, intervalIndex");
		// Rows arrive sorted by activity, stage and index, so appending to each stage list
		// rebuilds the saved order.
		while (st.step())
		{
			Activity2 activity = getById(st.getInt());
			// Rows whose activity is not cached are skipped.
			if (activity != null)
			{
				final ArrayList<ActivityInterval> intervals = activity.getIntervals(WorkoutStage.fromCode(st.getInt()));
				// intervalIndex is not stored on the interval; the sort order has already placed
				// the row.
				st.skipColumn();
				ActivityInterval interval = new ActivityInterval();
				intervals.add(interval);
				interval.setKind(MetricType3.fromCode(st.getInt()));

				final int splitIndex = st.getInt();
				final String splitText = st.getString();
				interval.getSplits().setSelection(splitIndex, splitText);

				interval.setMaxSpeed(st.getDouble());
				interval.setAvgSpeed(st.getDouble());
				interval.setState(DistanceUnit.fromCode(st.getInt()));
				interval.setAltitudeGain(st.getDouble());
				interval.setAltitudeLoss(st.getDouble());
				interval.setStartHeartRate(st.getInt());
				interval.setEndIndex(st.getInt());
				interval.setPace(st.getDouble());
				interval.setPaceMax(st.getDouble());
				interval.setCadence(st.getDouble());
				interval.setCadenceMax(st.getDouble());
				interval.setMinHeartRate(st.getInt());
				interval.setMaxHeartRate(st.getInt());
				interval.setStartOffset(st.getInt());
				interval.setStepCount(st.getInt());
				interval.setLapCount(st.getInt());
				interval.setLapDuration(st.getInt());
			}
		}
		st.close();
	}

	ActivityType getActivityType()
	{
		return (type);
	}

	ActivityTypeInfo getType()
	{
		// Looked up on each call from the stored sport type.
		return (ActivityTypeInfo.find(type));
	}

	ActivityType3 getTypeGroup()
	{
		// The type's measure-unit group; summarizeActivities picks one summary target per group.
		return (ActivityTypeInfo.getMeasureUnitFor(type));
	}

	double getTypeWeight()
	{
		// The type's maximum speed when location filtering is on, otherwise 0.
		return (filterLocations ? getType().getMaxSpeed() : 0.0);
	}

	int getActivityId()
	{
		return (activityId);
	}

	void setType(final ActivityType type)
	{
		this.type = type;
	}

	EnumSpinnerAdapter getName()
	{
		return (name);
	}

	double getStrideLength()
	{
		return (strideLength);
	}

	boolean typeHasMetricUnits()
	{
		return (getType().hasMetricUnits());
	}

	boolean typeHasWarmUp()
	{
		return (getType().hasWarmUp());
	}

	boolean typeHasWorkout()
	{
		return (getType().hasWorkout());
	}

	boolean typeHasCoolDown()
	{
		return (getType().hasCoolDown());
	}

	boolean isSpeedBased()
	{
		return (speedBased);
	}

	boolean typeHasStride()
	{
		return (getType().hasStride());
	}

	boolean typeHasSpeed()
	{
		return (getType().hasWorkout());
	}

	boolean typeSupportsPace()
	{
		return (getType().supportsPace());
	}

	boolean typeHasHeartRate()
	{
		return (getType().hasHeartRate());
	}

	// Crank cadence and power come from bike sensors, so only cycle types show them.
	boolean typeHasCycleCadence()
	{
		return (getType().isCycle());
	}

	boolean typeHasPower()
	{
		return (getType().isCycle());
	}

	// One meter in the activity's elevation units (meters or feet), the scale of its per-sample
	// bounds.
	double getScale()
	{
		return (AppUtils.convertElevation(getDistanceUnit(), 1.0));
	}

	// Calories come from the heart rate when the setting asks for it, else from the energy tables,
	// which cover these activity types.
	boolean canComputeCalories()
	{
		if (AppUtils.caloriesFromHeartRate)
			return (true);
		switch (getActivityType())
		{
			case Run:
			case Walk:
			case Hike:
			case Cycle:
			case MountainCycle:
			case Skate:
			case Swim:
			case DownhillSki:
			case CrossCountrySki:
			case NordicWalk:
			case Row:
				return (true);
			default:
				return (false);
		}
	}

	void setSpeedBased(final boolean speedBased)
	{
		this.speedBased = speedBased;
	}

	boolean isFilterLocations()
	{
		return (filterLocations);
	}

	void setFilterLocations(final boolean filterLocations)
	{
		this.filterLocations = filterLocations;
	}

	boolean isCycleOffRoad()
	{
		return (cycleOffRoad);
	}

	void setCycleOffRoad(final boolean cycleOffRoad)
	{
		this.cycleOffRoad = cycleOffRoad;
	}

	void setWarmUpCount(final int warmUpCount)
	{
		this.warmUpCount = warmUpCount;
	}

	void setWorkoutCount(final int workoutCount)
	{
		this.workoutCount = workoutCount;
	}

	void setCoolDownCount(final int coolDownCount)
	{
		this.coolDownCount = coolDownCount;
	}

	int getWarmUpCount()
	{
		return (warmUpCount);
	}

	int getWorkoutCount()
	{
		return (workoutCount);
	}

	int getCoolDownCount()
	{
		return (coolDownCount);
	}

	DistanceUnit2 getDistanceUnitSetting()
	{
		return (distanceUnitSetting);
	}

	void setDistanceUnit(final DistanceUnit2 distanceUnit)
	{
		this.distanceUnitSetting = distanceUnit;
	}

	// 名称为空时返回“活动 <ID>”。
	String getNameOrDefault()
	{
		// Example: an unnamed activity with ID 13 gives the localized "Activity" word followed by
		// 13.
		String nameStr = name.getLabel();
		return (AppUtils.length(nameStr) == 0 ? AppUtils.format("%s %d", AppUtils.localize("Activity"), this.activityId) : nameStr);
	}

	// 属于训练计划时在名称前加上计划名称。
	String getFullName()
	{
		// A plan activity reads as the plan name formatted through PlanNameFmt, then " - ", then
		// the activity name.
		final PlanStore.PlanMatch plan = PlanStore.findPlanOfActivity(activityId);
		return (plan == null ? getNameOrDefault()
				: AppUtils.format("%s - %s", AppUtils.format(AppUtils.localize("PlanNameFmt"), plan.getPlan().getName().getLabel()), getNameOrDefault()));
	}

	static String getActivityName(final ActivityType4 activityType)
	{
		String rsltStr;

		// Maps each ActivityType4 to a localized name key; types without a case give null.
		switch (activityType)
		{
			case Boat:
				rsltStr = AppUtils.localize("ActivityNameForBoat");
				break;
			case Car:
				rsltStr = AppUtils.localize("ActivityNameForCar");
				break;
			case Cycle:
				rsltStr = AppUtils.localize("ActivityNameForCycle");
				break;
			case CycleIntervals:
				rsltStr = AppUtils.localize("ActivityNameForCycleIntervals");
				break;
			case CycleForDistance:
				rsltStr = AppUtils.localize("ActivityNameForCycleForDistance");
				break;
			case CycleForTime:
				rsltStr = AppUtils.localize("ActivityNameForCycleForTime");
				break;
			case CrossCountrySki:
				rsltStr = AppUtils.localize("ActivityNameForCrossCountrySki");
				break;
			case DownhillSki:
				rsltStr = AppUtils.localize("ActivityNameForDownhillSki");
				break;
			case Hike:
				rsltStr = AppUtils.localize("ActivityNameForHike");
				break;
			case HorseRide:
				rsltStr = AppUtils.localize("ActivityNameForHorseRide");
				break;
			case MountainCycle:
				rsltStr = AppUtils.localize("ActivityNameForMountainCycle");
				break;
			case Motorcycle:
				rsltStr = AppUtils.localize("ActivityNameForMotorcycle");
				break;
			case NordicWalk:
				rsltStr = AppUtils.localize("ActivityNameForNordicWalk");
				break;
			case Plane:
				rsltStr = AppUtils.localize("ActivityNameForPlane");
				break;
			case Rest:
				rsltStr = AppUtils.localize("ActivityNameForRest");
				break;
			case Row:
				rsltStr = AppUtils.localize("ActivityNameForRow");
				break;
			case Run:
				rsltStr = AppUtils.localize("ActivityNameForRun");
				break;
			case RunIntervals:
				rsltStr = AppUtils.localize("ActivityNameForRunIntervals");
				break;
			case RunForDistance:
				rsltStr = AppUtils.localize("ActivityNameForRunForDistance");
				break;
			case RunForTime:
				rsltStr = AppUtils.localize("ActivityNameForRunForTime");
				break;
			case RunWalk:
				rsltStr = AppUtils.localize("ActivityNameForRunWalk");
				break;
			case Sail:
				rsltStr = AppUtils.localize("ActivityNameForSail");
				break;
			case SevenMinuteWorkout:
				rsltStr = AppUtils.localize("ActivityNameForSevenMinuteWorkout");
				break;
			case Skate:
				rsltStr = AppUtils.localize("ActivityNameForSkate");
				break;
			case Swim:
				rsltStr = AppUtils.localize("ActivityNameForSwim");
				break;
			case TreadmillRun:
				rsltStr = AppUtils.localize("ActivityNameForTreadmillRun");
				break;
			case TreadmillWalk:
				rsltStr = AppUtils.localize("ActivityNameForTreadmillWalk");
				break;
			case Train:
				rsltStr = AppUtils.localize("ActivityNameForTrain");
				break;
			case Walk:
				rsltStr = AppUtils.localize("ActivityNameForWalk");
				break;
			case WalkIntervals:
				rsltStr = AppUtils.localize("ActivityNameForWalkIntervals");
				break;
			case WalkForDistance:
				rsltStr = AppUtils.localize("ActivityNameForWalkForDistance");
				break;
			case WalkForTime:
				rsltStr = AppUtils.localize("ActivityNameForWalkForTime");
				break;
			case Wheelchair:
				rsltStr = AppUtils.localize("ActivityNameForWheelchair");
				break;
			default:
				rsltStr = null;
				break;
		}

		return (rsltStr);
	}

	static String getActivityNotes(final NoteSet noteSet)
	{
		String noteStr;

		// Each numbered note maps to the key of the same name. The seven-minute workout note
		// instead formats the app name into a key chosen by whether announcements are available.
		// Any other value gives null.
		switch (noteSet)
		{
			case Notes5K1:
				noteStr = AppUtils.localize("ActivityNotes5K1");
				break;
			case Notes5K2:
				noteStr = AppUtils.localize("ActivityNotes5K2");
				break;
			case Notes5K3:
				noteStr = AppUtils.localize("ActivityNotes5K3");
				break;
			case Notes5K4:
				noteStr = AppUtils.localize("ActivityNotes5K4");
				break;
			case Notes5K5:
				noteStr = AppUtils.localize("ActivityNotes5K5");
				break;
			case Notes5K6:
				noteStr = AppUtils.localize("ActivityNotes5K6");
				break;
			case Notes5K7:
				noteStr = AppUtils.localize("ActivityNotes5K7");
				break;
			case Notes5K8:
				noteStr = AppUtils.localize("ActivityNotes5K8");
				break;
			case Notes5K9:
				noteStr = AppUtils.localize("ActivityNotes5K9");
				break;
			case Notes5K10:
				noteStr = AppUtils.localize("ActivityNotes5K10");
				break;
			case Notes5K11:
				noteStr = AppUtils.localize("ActivityNotes5K11");
				break;
			case Notes5K12:
				noteStr = AppUtils.localize("ActivityNotes5K12");
				break;
			case Notes5K13:
				noteStr = AppUtils.localize("ActivityNotes5K13");
				break;
			case Notes5K14:
				noteStr = AppUtils.localize("ActivityNotes5K14");
				break;
			case Notes5K15:
				noteStr = AppUtils.localize("ActivityNotes5K15");
				break;
			case Notes5K16:
				noteStr = AppUtils.localize("ActivityNotes5K16");
				break;
			case Notes5K17:
				noteStr = AppUtils.localize("ActivityNotes5K17");
				break;
			case Notes5K18:
				noteStr = AppUtils.localize("ActivityNotes5K18");
				break;
			case Notes5K19:
				noteStr = AppUtils.localize("ActivityNotes5K19");
				break;
			case Notes5K20:
				noteStr = AppUtils.localize("ActivityNotes5K20");
				break;
			case Notes5K21:
				noteStr = AppUtils.localize("ActivityNotes5K21");
				break;
			case Notes5K22:
				noteStr = AppUtils.localize("ActivityNotes5K22");
				break;
			case Notes5K23:
				noteStr = AppUtils.localize("ActivityNotes5K23");
				break;
			case Notes5K24:
				noteStr = AppUtils.localize("ActivityNotes5K24");
				break;
			case Notes5K25:
				noteStr = AppUtils.localize("ActivityNotes5K25");
				break;
			case Notes5K26:
				noteStr = AppUtils.localize("ActivityNotes5K26");
				break;
			case Notes5K27:
				noteStr = AppUtils.localize("ActivityNotes5K27");
				break;
			case Notes5K28:
				noteStr = AppUtils.localize("ActivityNotes5K28");
				break;
			case Notes5K29:
				noteStr = AppUtils.localize("ActivityNotes5K29");
				break;
			case Notes5K30:
				noteStr = AppUtils.localize("ActivityNotes5K30");
				break;
			case Notes10K1:
				noteStr = AppUtils.localize("ActivityNotes10K1");
				break;
			case Notes10K2:
				noteStr = AppUtils.localize("ActivityNotes10K2");
				break;
			case Notes10K3:
				noteStr = AppUtils.localize("ActivityNotes10K3");
				break;
			case Notes10K4:
				noteStr = AppUtils.localize("ActivityNotes10K4");
				break;
			case Notes10K5:
				noteStr = AppUtils.localize("ActivityNotes10K5");
				break;
			case Notes10K6:
				noteStr = AppUtils.localize("ActivityNotes10K6");
				break;
			case Notes10K7:
				noteStr = AppUtils.localize("ActivityNotes10K7");
				break;
			case Notes10K8:
				noteStr = AppUtils.localize("ActivityNotes10K8");
				break;
			case Notes10K9:
				noteStr = AppUtils.localize("ActivityNotes10K9");
				break;
			case Notes10K10:
				noteStr = AppUtils.localize("ActivityNotes10K10");
				break;
			case Notes10K11:
				noteStr = AppUtils.localize("ActivityNotes10K11");
				break;
			case Notes10K12:
				noteStr = AppUtils.localize("ActivityNotes10K12");
				break;
			case Notes10K13:
				noteStr = AppUtils.localize("ActivityNotes10K13");
				break;
			case Notes10K14:
				noteStr = AppUtils.localize("ActivityNotes10K14");
				break;
			case Notes10K15:
				noteStr = AppUtils.localize("ActivityNotes10K15");
				break;
			case Notes10K16:
				noteStr = AppUtils.localize("ActivityNotes10K16");
				break;
			case Notes10K17:
				noteStr = AppUtils.localize("ActivityNotes10K17");
				break;
			case Notes10K18:
				noteStr = AppUtils.localize("ActivityNotes10K18");
				break;
			case Notes10K19:
				noteStr = AppUtils.localize("ActivityNotes10K19");
				break;
			case Notes10K20:
				noteStr = AppUtils.localize("ActivityNotes10K20");
				break;
			case Notes10K21:
				noteStr = AppUtils.localize("ActivityNotes10K21");
				break;
			case Notes10K22:
				noteStr = AppUtils.localize("ActivityNotes10K22");
				break;
			case Notes10K23:
				noteStr = AppUtils.localize("ActivityNotes10K23");
				break;
			case Notes10K24:
				noteStr = AppUtils.localize("ActivityNotes10K24");
				break;
			case Notes10K25:
				noteStr = AppUtils.localize("ActivityNotes10K25");
				break;
			case Notes10K26:
				noteStr = AppUtils.localize("ActivityNotes10K26");
				break;
			case Notes10K27:
				noteStr = AppUtils.localize("ActivityNotes10K27");
				break;
			case Notes10K28:
				noteStr = AppUtils.localize("ActivityNotes10K28");
				break;
			case Notes10K29:
				noteStr = AppUtils.localize("ActivityNotes10K29");
				break;
			case Notes10K30:
				noteStr = AppUtils.localize("ActivityNotes10K30");
				break;
			case Notes10K31:
				noteStr = AppUtils.localize("ActivityNotes10K31");
				break;
			case Notes10K32:
				noteStr = AppUtils.localize("ActivityNotes10K32");
				break;
			case Notes10K33:
				noteStr = AppUtils.localize("ActivityNotes10K33");
				break;
			case Notes10K34:
				noteStr = AppUtils.localize("ActivityNotes10K34");
				break;
			case Notes10K35:
				noteStr = AppUtils.localize("ActivityNotes10K35");
				break;
			case Notes10K36:
				noteStr = AppUtils.localize("ActivityNotes10K36");
				break;
			case Notes10K37:
				noteStr = AppUtils.localize("ActivityNotes10K37");
				break;
			case Notes10K38:
				noteStr = AppUtils.localize("ActivityNotes10K38");
				break;
			case Notes10K39:
				noteStr = AppUtils.localize("ActivityNotes10K39");
				break;
			case Notes10K40:
				noteStr = AppUtils.localize("ActivityNotes10K40");
				break;
			case NotesHalf1:
				noteStr = AppUtils.localize("ActivityNotesHalf1");
				break;
			case NotesHalf2:
				noteStr = AppUtils.localize("ActivityNotesHalf2");
				break;
			case NotesHalf3:
				noteStr = AppUtils.localize("ActivityNotesHalf3");
				break;
			case NotesHalf4:
				noteStr = AppUtils.localize("ActivityNotesHalf4");
				break;
			case NotesHalf5:
				noteStr = AppUtils.localize("ActivityNotesHalf5");
				break;
			case NotesHalf6:
				noteStr = AppUtils.localize("ActivityNotesHalf6");
				break;
			case NotesHalf7:
				noteStr = AppUtils.localize("ActivityNotesHalf7");
				break;
			case NotesHalf8:
				noteStr = AppUtils.localize("ActivityNotesHalf8");
				break;
			case NotesHalf9:
				noteStr = AppUtils.localize("ActivityNotesHalf9");
				break;
			case NotesHalf10:
				noteStr = AppUtils.localize("ActivityNotesHalf10");
				break;
			case NotesHalf11:
				noteStr = AppUtils.localize("ActivityNotesHalf11");
				break;
			case NotesHalf12:
				noteStr = AppUtils.localize("ActivityNotesHalf12");
				break;
			case NotesHalf13:
				noteStr = AppUtils.localize("ActivityNotesHalf13");
				break;
			case NotesHalf14:
				noteStr = AppUtils.localize("ActivityNotesHalf14");
				break;
			case NotesHalf15:
				noteStr = AppUtils.localize("ActivityNotesHalf15");
				break;
			case NotesHalf16:
				noteStr = AppUtils.localize("ActivityNotesHalf16");
				break;
			case NotesHalf17:
				noteStr = AppUtils.localize("ActivityNotesHalf17");
				break;
			case NotesHalf18:
				noteStr = AppUtils.localize("ActivityNotesHalf18");
				break;
			case NotesHalf19:
				noteStr = AppUtils.localize("ActivityNotesHalf19");
				break;
			case NotesHalf20:
				noteStr = AppUtils.localize("ActivityNotesHalf20");
				break;
			case NotesHalf21:
				noteStr = AppUtils.localize("ActivityNotesHalf21");
				break;
			case NotesHalf22:
				noteStr = AppUtils.localize("ActivityNotesHalf22");
				break;
			case NotesHalf23:
				noteStr = AppUtils.localize("ActivityNotesHalf23");
				break;
			case NotesHalf24:
				noteStr = AppUtils.localize("ActivityNotesHalf24");
				break;
			case NotesHalf25:
				noteStr = AppUtils.localize("ActivityNotesHalf25");
				break;
			case NotesHalf26:
				noteStr = AppUtils.localize("ActivityNotesHalf26");
				break;
			case NotesHalf27:
				noteStr = AppUtils.localize("ActivityNotesHalf27");
				break;
			case NotesHalf28:
				noteStr = AppUtils.localize("ActivityNotesHalf28");
				break;
			case NotesHalf29:
				noteStr = AppUtils.localize("ActivityNotesHalf29");
				break;
			case NotesHalf30:
				noteStr = AppUtils.localize("ActivityNotesHalf30");
				break;
			case NotesHalf31:
				noteStr = AppUtils.localize("ActivityNotesHalf31");
				break;
			case NotesHalf32:
				noteStr = AppUtils.localize("ActivityNotesHalf32");
				break;
			case NotesHalf33:
				noteStr = AppUtils.localize("ActivityNotesHalf33");
				break;
			case NotesHalf34:
				noteStr = AppUtils.localize("ActivityNotesHalf34");
				break;
			case NotesHalf35:
				noteStr = AppUtils.localize("ActivityNotesHalf35");
				break;
			case NotesHalf36:
				noteStr = AppUtils.localize("ActivityNotesHalf36");
				break;
			case NotesHalf37:
				noteStr = AppUtils.localize("ActivityNotesHalf37");
				break;
			case NotesHalf38:
				noteStr = AppUtils.localize("ActivityNotesHalf38");
				break;
			case NotesHalf39:
				noteStr = AppUtils.localize("ActivityNotesHalf39");
				break;
			case NotesHalf40:
				noteStr = AppUtils.localize("ActivityNotesHalf40");
				break;
			case NotesMarathon1:
				noteStr = AppUtils.localize("ActivityNotesMarathon1");
				break;
			case NotesMarathon2:
				noteStr = AppUtils.localize("ActivityNotesMarathon2");
				break;
			case NotesMarathon3:
				noteStr = AppUtils.localize("ActivityNotesMarathon3");
				break;
			case NotesMarathon4:
				noteStr = AppUtils.localize("ActivityNotesMarathon4");
				break;
			case NotesMarathon5:
				noteStr = AppUtils.localize("ActivityNotesMarathon5");
				break;
			case NotesMarathon6:
				noteStr = AppUtils.localize("ActivityNotesMarathon6");
				break;
			case NotesMarathon7:
				noteStr = AppUtils.localize("ActivityNotesMarathon7");
				break;
			case NotesMarathon8:
				noteStr = AppUtils.localize("ActivityNotesMarathon8");
				break;
			case NotesMarathon9:
				noteStr = AppUtils.localize("ActivityNotesMarathon9");
				break;
			case NotesMarathon10:
				noteStr = AppUtils.localize("ActivityNotesMarathon10");
				break;
			case NotesMarathon11:
				noteStr = AppUtils.localize("ActivityNotesMarathon11");
				break;
			case NotesMarathon12:
				noteStr = AppUtils.localize("ActivityNotesMarathon12");
				break;
			case NotesMarathon13:
				noteStr = AppUtils.localize("ActivityNotesMarathon13");
				break;
			case NotesMarathon14:
				noteStr = AppUtils.localize("ActivityNotesMarathon14");
				break;
			case NotesMarathon15:
				noteStr = AppUtils.localize("ActivityNotesMarathon15");
				break;
			case NotesMarathon16:
				noteStr = AppUtils.localize("ActivityNotesMarathon16");
				break;
			case NotesMarathon17:
				noteStr = AppUtils.localize("ActivityNotesMarathon17");
				break;
			case NotesMarathon18:
				noteStr = AppUtils.localize("ActivityNotesMarathon18");
				break;
			case NotesMarathon19:
				noteStr = AppUtils.localize("ActivityNotesMarathon19");
				break;
			case NotesMarathon20:
				noteStr = AppUtils.localize("ActivityNotesMarathon20");
				break;
			case NotesMarathon21:
				noteStr = AppUtils.localize("ActivityNotesMarathon21");
				break;
			case NotesMarathon22:
				noteStr = AppUtils.localize("ActivityNotesMarathon22");
				break;
			case NotesMarathon23:
				noteStr = AppUtils.localize("ActivityNotesMarathon23");
				break;
			case NotesMarathon24:
				noteStr = AppUtils.localize("ActivityNotesMarathon24");
				break;
			case NotesMarathon25:
				noteStr = AppUtils.localize("ActivityNotesMarathon25");
				break;
			case NotesMarathon26:
				noteStr = AppUtils.localize("ActivityNotesMarathon26");
				break;
			case NotesMarathon27:
				noteStr = AppUtils.localize("ActivityNotesMarathon27");
				break;
			case NotesMarathon28:
				noteStr = AppUtils.localize("ActivityNotesMarathon28");
				break;
			case NotesMarathon29:
				noteStr = AppUtils.localize("ActivityNotesMarathon29");
				break;
			case NotesMarathon30:
				noteStr = AppUtils.localize("ActivityNotesMarathon30");
				break;
			case NotesMarathon31:
				noteStr = AppUtils.localize("ActivityNotesMarathon31");
				break;
			case NotesMarathon32:
				noteStr = AppUtils.localize("ActivityNotesMarathon32");
				break;
			case NotesMarathon33:
				noteStr = AppUtils.localize("ActivityNotesMarathon33");
				break;
			case NotesMarathon34:
				noteStr = AppUtils.localize("ActivityNotesMarathon34");
				break;
			case NotesMarathon35:
				noteStr = AppUtils.localize("ActivityNotesMarathon35");
				break;
			case NotesMarathon36:
				noteStr = AppUtils.localize("ActivityNotesMarathon36");
				break;
			case NotesMarathon37:
				noteStr = AppUtils.localize("ActivityNotesMarathon37");
				break;
			case NotesMarathon38:
				noteStr = AppUtils.localize("ActivityNotesMarathon38");
				break;
			case NotesMarathon39:
				noteStr = AppUtils.localize("ActivityNotesMarathon39");
				break;
			case NotesMarathon40:
				noteStr = AppUtils.localize("ActivityNotesMarathon40");
				break;
			case NotesSevenMinuteWorkout:
				noteStr = AppUtils.format(AppUtils.localize(FeatureGate.isAvailable(Feature.Announcements) ? "ActivityNotesSevenMinuteWorkoutFmt"
						: "ActivityNotesSevenMinuteWorkoutFreeFmt"), AppUtils.getAppName());
				break;
			default:
				noteStr = null;
				break;
		}

		return (noteStr);
	}

	int getHeartRateMinTarget()
	{
		return (heartRateMinTarget);
	}

	void setHeartRateMinTarget(int heartRateMinTarget)
	{
		this.heartRateMinTarget = heartRateMinTarget;
	}

	int getHeartRateMaxTarget()
	{
		return (heartRateMaxTarget);
	}

	void setHeartRateMaxTarget(int heartRateMaxTarget)
	{
		this.heartRateMaxTarget = heartRateMaxTarget;
	}

	double getSpeedMinTarget()
	{
		return (speedMinTarget);
	}

	void setSpeedMinTarget(double speedMinTarget)
	{
		this.speedMinTarget = speedMinTarget;
	}

	double getSpeedMaxTarget()
	{
		return (speedMaxTarget);
	}

	void setSpeedMaxTarget(double speedMaxTarget)
	{
		this.speedMaxTarget = speedMaxTarget;
	}

	double getPaceMinTarget()
	{
		return (paceMinTarget);
	}

	void setPaceMinTarget(double paceMinTarget)
	{
		this.paceMinTarget = paceMinTarget;
	}

	double getPaceMaxTarget()
	{
		return (paceMaxTarget);
	}

	void setPaceMaxTarget(double paceMaxTarget)
	{
		this.paceMaxTarget = paceMaxTarget;
	}

	int getPowerMinTarget()
	{
		return (powerMinTarget);
	}

	void setPowerMinTarget(int powerMinTarget)
	{
		this.powerMinTarget = powerMinTarget;
	}

	int getPowerMaxTarget()
	{
		return (powerMaxTarget);
	}

	void setPowerMaxTarget(int powerMaxTarget)
	{
		this.powerMaxTarget = powerMaxTarget;
	}

	int getCrankCadenceMinTarget()
	{
		return (crankCadenceMinTarget);
	}

	void setCrankCadenceMinTarget(int crankCadenceMinTarget)
	{
		this.crankCadenceMinTarget = crankCadenceMinTarget;
	}

	int getCrankCadenceMaxTarget()
	{
		return (crankCadenceMaxTarget);
	}

	void setCrankCadenceMaxTarget(int crankCadenceMaxTarget)
	{
		this.crankCadenceMaxTarget = crankCadenceMaxTarget;
	}

	int getStrideCadenceMinTarget()
	{
		return (strideCadenceMinTarget);
	}

	void setStrideCadenceMinTarget(int strideCadenceMinTarget)
	{
		this.strideCadenceMinTarget = strideCadenceMinTarget;
	}

	int getStrideCadenceMaxTarget()
	{
		return (strideCadenceMaxTarget);
	}

	void setStrideCadenceMaxTarget(int strideCadenceMaxTarget)
	{
		this.strideCadenceMaxTarget = strideCadenceMaxTarget;
	}

	boolean isDampenFastest()
	{
		return (dampenFastest);
	}

	void setDampenFastest(boolean dampenFastest)
	{
		this.dampenFastest = dampenFastest;
	}

	boolean isStopAtEnd()
	{
		return (stopAtEnd);
	}

	void setStopAtEnd(boolean stopAtEnd)
	{
		this.stopAtEnd = stopAtEnd;
	}

	boolean isShowProgressPage()
	{
		return (showProgressPage);
	}

	void setShowProgressPage(boolean showProgressPage)
	{
		this.showProgressPage = showProgressPage;
	}

	NoteLevelOptions getNotes()
	{
		return (notes);
	}

	AutoStartChoice getStopDetection()
	{
		return (stopDetection);
	}

	DefaultYesNoSetting getUseSteps()
	{
		return (useSteps);
	}

	void setInSummaries(boolean inSummaries)
	{
		this.inSummaries = inSummaries;
	}

	SettingChoice getUseIndoorsSetting()
	{
		return (useIndoors);
	}

	void setStrideLengthValue(double strideLength)
	{
		this.strideLength = strideLength;
	}

	int getSummaryActivityId()
	{
		return (summaryActivityId);
	}

	// 汇总活动 ID 为 0 时活动汇总到自身。
	Activity2 getSummaryActivity()
	{
		// Can return null when summaryActivityId names an ID that is not in the cache.
		return (summaryActivityId == 0 ? this : getById(summaryActivityId));
	}

	void setSummaryActivityId(final int summaryActivityId)
	{
		this.summaryActivityId = summaryActivityId;
	}

	boolean hasPlan()
	{
		return (PlanStore.findPlanOfActivity(activityId) != null);
	}

	// 统计所有活动中已设置（最大值大于最小值）的目标范围数量。
	static int countTargetRanges()
	{
		// Each of the six ranges on each activity counts once when its max exceeds its min: heart
		// rate 120 to 150 with power 0 to 0 adds 1.
		int count = 0;
		if (activities != null)
			for (final Activity2 a : activities)
			{
				if (a.heartRateMaxTarget - a.heartRateMinTarget > 0)
					count++;
				if (a.speedMaxTarget - a.speedMinTarget > 0.0)
					count++;
				if (a.paceMaxTarget - a.paceMinTarget > 0.0)
					count++;
				if (a.crankCadenceMaxTarget - a.crankCadenceMinTarget > 0)
					count++;
				if (a.powerMaxTarget - a.powerMinTarget > 0)
					count++;
				if (a.strideCadenceMaxTarget - a.strideCadenceMinTarget > 0)
					count++;
			}
		return (count);
	}

	// 统计所有活动全部区间中的目标范围数量。
	static int countIntervalTargetRanges()
	{
		// Sums countRecordedFields over every interval of every stage; repeat counts do not
		// multiply the result.
		int count = 0;
		if (activities != null)
			for (final Activity2 a : activities)
			{
				for (final ActivityInterval interval : a.warmUps)
					count += interval.countRecordedFields();
				for (final ActivityInterval interval : a.workouts)
					count += interval.countRecordedFields();
				for (final ActivityInterval interval : a.coolDowns)
					count += interval.countRecordedFields();
			}
		return (count);
	}

	// 为每个类型组选出使用最多的汇总活动，并把同组其它活动的汇总目标指向它。
	static void summarizeActivities()
	{
		// Each activity row adds one to the ID it summarizes to (its own ID when the link is 0),
		// and each run adds one to the target of its activity. Example: Walk (2, link 0), Hike (3,
		// link 2) and Nordic walk (11, link 2) give key 2 a count of 3, and four runs of Walk
		// raise it to 7.
		SparseIntArray summarizedActivityIds = new SparseIntArray();
		Activity2 activity;

		SqlStatement st;
		st = new SqlStatement("SELECT activityID FROM activity");

		while (st.step())
		{
			int activityId = st.getInt();

			activity = Activity2.getById(activityId);
			if (activity != null)
			{
				int summaryActivityId = activity.getSummaryActivityId();
				if (summaryActivityId == 0)
					summaryActivityId = activity.getActivityId();
				// SparseIntArray.get returns 0 for an absent key, so the first hit on a target
				// stores 1.
				int count = summarizedActivityIds.get(summaryActivityId);
				if (count < 0)
					count = 0;
				if (count > 0)
				{
					count++;
					summarizedActivityIds.put(summaryActivityId, count);
				}
				else
					summarizedActivityIds.put(summaryActivityId, 1);
			}
		}
		st.close();

		st = new SqlStatement("SELECT activityID FROM run");
		while (st.step())
		{
			int activityId = st.getInt();

			activity = Activity2.getById(activityId);
			if (activity != null)
			{
				int summaryActivityId = activity.getSummaryActivityId();
				if (summaryActivityId == 0)
					summaryActivityId = activity.getActivityId();
				int count = summarizedActivityIds.get(summaryActivityId);
				if (count < 0)
					count = 0;
				if (count > 0)
				{
					count++;
					summarizedActivityIds.put(summaryActivityId, count);
				}
				else
					summarizedActivityIds.put(summaryActivityId, 1);
			}
		}
		st.close();

		int totalIds = summarizedActivityIds.size();
		Integer[] summarizedIds = new Integer[totalIds];
		for (int i = 0; i < totalIds; i++)
			summarizedIds[i] = summarizedActivityIds.keyAt(i);
		// Sorts targets by count, highest first, and puts the lower ID first on a tie.
		Arrays.sort(summarizedIds, new Comparator<Integer>()
		{
			@Override
			public int compare(Integer v1, Integer v2)
			{
				int c1 = summarizedActivityIds.get(v1);
				if (c1 < 0)
					c1 = 0;
				int c2 = summarizedActivityIds.get(v2);
				if (c2 < 0)
					c2 = 0;
				if (c1 < c2)
					return (1);
				else if (c1 > c2)
					return (-1);
				else
					return (v1.compareTo(v2));
			}
		});

		// Walking the sorted IDs, the first target seen for each type group becomes that group's
		// summary; later targets of the same group are ignored.
		Map<ActivityType3, Integer> summarizedActivities = new HashMap<>();
		for (int i = 0; i < totalIds; i++)
		{
			int activityId = summarizedIds[i];

			activity = Activity2.getById(activityId);
			if (activity != null)
			{
				final ActivityType3 activityTypeGroup = activity.getTypeGroup();
				if (summarizedActivities.get(activityTypeGroup) == null)
					summarizedActivities.put(activityTypeGroup, activityId);
			}
		}

		// Any activity whose current summary target differs from its group's choice is queued for
		// relinking, keyed by its own ID.
		SparseIntArray summarizableActivityIds = new SparseIntArray();
		st = new SqlStatement("SELECT activityID FROM activity");
		while (st.step())
		{
			int activityId = st.getInt();

			activity = Activity2.getById(activityId);
			if (activity != null)
			{
				final ActivityType3 activityTypeGroup = activity.getTypeGroup();
				Integer summaryActivityId = summarizedActivities.get(activityTypeGroup);
				if (summaryActivityId != null && activity.getSummaryActivity().getActivityId() != summaryActivityId)
					summarizableActivityIds.put(activity.activityId, summaryActivityId);
			}
		}
		st.close();

		int totalSummarizable = summarizableActivityIds.size();
		// Each queued activity is relinked and saved, and the change notification fires once at
		// the end, even when nothing was relinked.
		for (int i = 0; i < totalSummarizable; i++)
		{
			int activityId = summarizableActivityIds.keyAt(i);
			activity = Activity2.getById(activityId);
			if (activity != null)
			{
				int summaryActivityId = summarizableActivityIds.get(activityId);
				if (summaryActivityId >= 0)
				{
					Activity2 summaryActivity = Activity2.getById(summaryActivityId);
					if (summaryActivity != null)
					{
						AppLog.logFormatted("Activity summarizeActivities", "%s => %s", activity.getNameOrDefault(), summaryActivity.getNameOrDefault());
						activity.setSummaryActivityId(summaryActivityId);
						activity.save();
					}
				}
			}
		}

		NotificationCenter.fire("ActivitySummariesChangedNotification");
	}

	void setActivityDone(final boolean activityDone)
	{
		this.activityDone = activityDone;
	}

	void setStopDetection(AutoStartChoice stopDetection)
	{
		this.stopDetection = stopDetection;
	}

	SettingOption getUseStepDistance()
	{
		return (useStepDistance);
	}

	AnnouncementFrequency getSplitDistanceInterval()
	{
		return (splitDistance);
	}

	void setSplitDistanceInterval(final AnnouncementFrequency splitDistance)
	{
		this.splitDistance = splitDistance;
	}

	boolean isRunCellWeather()
	{
		return (runCellWeather);
	}

	CalibrationMode getStrideMeasureSetting()
	{
		return (strideMeasure);
	}

	int getBikeId()
	{
		return (bikeId);
	}

	MetricType4 getTopLeftStat()
	{
		return (topLeftStat);
	}

	MetricType4 getBottomLeftStat()
	{
		return (bottomLeftStat);
	}

	int getShoesId()
	{
		return (shoesId);
	}

	void setTopLeftStat(final MetricType4 topLeftStat)
	{
		this.topLeftStat = topLeftStat;
	}

	void setBottomLeftStat(final MetricType4 bottomLeftStat)
	{
		this.bottomLeftStat = bottomLeftStat;
	}

	void setShoesId(int shoesId)
	{
		this.shoesId = shoesId;
	}

	void setRunCellWeather(final boolean runCellWeather)
	{
		this.runCellWeather = runCellWeather;
	}

	// 返回“总距离 + 总时间”文本；两者都为 0 时返回 null。
	String getTotalsText()
	{
		// Both parts come from getTotals: a distance and a time above zero give "<distance> +
		// <time>", a zero part is left out, and both zero give null.
		Totals t = getTotals();
		double distance = t.getDistance();
		double time = t.getTime();

		String distanceText = null;
		String timeText = null;

		if (distance > 0.0)
			distanceText = AppUtils.formatDistance(getDistanceUnit(), distance, false, true, true);
		if (time > 0.0)
			timeText = TimeFormat.formatDuration(time, true);

		String t2Text;
		if (distanceText != null)
		{
			if (timeText != null)
				t2Text = AppUtils.format("%s + %s", distanceText, timeText);
			else
				t2Text = distanceText;
		}
		else if (timeText != null)
			t2Text = timeText;
		else
			t2Text = null;

		return (t2Text);
	}

	// 返回活动各目标范围的描述文本；没有目标时返回 null。
	String getSummaryText()
	{
		// Ranges are appended in a fixed order: heart rate, crank cadence, power, pace, speed,
		// stride cadence. Pace is passed max first, and pace and speed use the activity's
		// effective distance unit.
		String t;

		if (heartRateMinTarget > 0 || heartRateMaxTarget > 0)
			t = AppUtils.join("", " ", AppUtils.formatHeartRateRange(heartRateMinTarget, heartRateMaxTarget, true));
		else
			t = "";

		if (crankCadenceMinTarget > 0 || crankCadenceMaxTarget > 0)
			t = AppUtils.join(t, " ", AppUtils.formatCadenceRange(crankCadenceMinTarget, crankCadenceMaxTarget, true));

		if (powerMinTarget > 0 || powerMaxTarget > 0)
			t = AppUtils.join(t, " ", AppUtils.formatPowerRange(powerMinTarget, powerMaxTarget, true));

		if (paceMinTarget > 0.0 || paceMaxTarget > 0.0)
			t = AppUtils.join(t, " ", AppUtils.formatPaceRange(getDistanceUnit(), paceMaxTarget, paceMinTarget, true));

		if (speedMinTarget > 0.0 || speedMaxTarget > 0.0)
			t = AppUtils.join(t, " ", AppUtils.formatSpeedRange(getDistanceUnit(), speedMinTarget, speedMaxTarget, true));

		if (strideCadenceMinTarget > 0 || strideCadenceMaxTarget > 0)
			t = AppUtils.join(t, " ", AppUtils.formatStepCadenceRange(strideCadenceMinTarget, strideCadenceMaxTarget, true));

		if (t.length() == 0)
			t = null;

		return (t);
	}

	/**
	 * Immutable pair returned by getTotals.
	 */
	static final class Totals
	{
		private final double distance;
		private final double time;

		Totals(double distance, double time)
		{
			this.distance = distance;
			this.time = time;
		}

		double getDistance()
		{
			return (distance);
		}

		double getTime()
		{
			return (time);
		}
	}

	// 按各阶段重复次数累计全部区间的总距离与总时间。
	Totals getTotals()
	{
		// Per stage, Distance intervals add their distance, RunTime intervals add the value read
		// through getMaxSpeed, and other kinds add nothing. A stage sum is multiplied by its count
		// only when the count is above zero, so a count of 0 still adds the stage once. Example:
		// workouts 90 and 60 with count 4 add 600 to the time.
		ActivityInterval interval;
		double time;
		double distance;
		double totalTime;
		double totalDistance;

		totalTime = 0.0;
		totalDistance = 0.0;

		distance = 0.0;
		time = 0.0;
		Iterator<ActivityInterval> i = warmUps.iterator();
		while (i.hasNext())
		{
			interval = i.next();
			if (interval.getKind() == MetricType3.Distance)
				distance += interval.getDistance();
			else if (interval.getKind() == MetricType3.RunTime)
				time += interval.getMaxSpeed();
		}
		if (warmUpCount > 0)
		{
			distance *= warmUpCount;
			time *= warmUpCount;
		}
		totalDistance += distance;
		totalTime += time;

		distance = 0.0;
		time = 0.0;
		i = workouts.iterator();
		while (i.hasNext())
		{
			interval = i.next();
			if (interval.getKind() == MetricType3.Distance)
				distance += interval.getDistance();
			else if (interval.getKind() == MetricType3.RunTime)
				time += interval.getMaxSpeed();
		}
		if (workoutCount > 0)
		{
			distance *= workoutCount;
			time *= workoutCount;
		}
		totalDistance += distance;
		totalTime += time;

		distance = 0.0;
		time = 0.0;
		i = coolDowns.iterator();
		while (i.hasNext())
		{
			interval = i.next();
			if (interval.getKind() == MetricType3.Distance)
				distance += interval.getDistance();
			else if (interval.getKind() == MetricType3.RunTime)
				time += interval.getMaxSpeed();
		}
		if (coolDownCount > 0)
		{
			distance *= coolDownCount;
			time *= coolDownCount;
		}
		totalDistance += distance;
		totalTime += time;

		return (new Totals(totalDistance, totalTime));
	}

	boolean isActivityDone()
	{
		return (activityDone);
	}

	String getCalendarEventId()
	{
		return (calendarEventId);
	}

	// 生成区间列表的描述文本（含重复次数）；为空时返回 null。
	String formatIntervals(ArrayList<ActivityInterval> intervals, int reps)
	{
		// Each interval becomes its split label, its duration or distance, and any ranges among
		// its values, and intervals are joined by ", ". The repeat text appears only for reps
		// above 1 and sits directly before the interval text.
		String t = "";
		String repText = "";
		String intervalText = "";

		if (reps > 1)
			repText = AppUtils.format(AppUtils.localize("SAETimesDescriptionFmt"), reps);

		for (ActivityInterval i : intervals)
		{
			String s = "";

			s = AppUtils.join(s, " ", i.getSplits().getLabel());

			if (i.getKind() == MetricType3.RunTime)
				s = AppUtils.join(s, " ", TimeFormat.formatDuration(i.getMaxSpeed(), false));
			else if (i.getKind() == MetricType3.Distance)
			{
				// Miles and kilometers show two decimals; other units show none.
				int decimals = i.getState() != DistanceUnit.Miles && i.getState() != DistanceUnit.Kilometers ? 0 : 2;
				s = AppUtils.join(s, " ", AppUtils.formatDistance(AppUtils.toDisplayDistance(i.getDistance(), i.getState()), i.getState(), decimals, true));
			}

			// Each range pair is read through the interval getters as named and formatted in the
			// same order as getSummaryText: heart rate, cadence, power, pace (max first), speed,
			// stride cadence.
			if (i.getStartHeartRate() > 0 || i.getEndIndex() > 0)
				s = AppUtils.join(s, " ", AppUtils.formatHeartRateRange(i.getStartHeartRate(), i.getEndIndex(), true));

			if (i.getMinHeartRate() > 0 || i.getMaxHeartRate() > 0)
				s = AppUtils.join(s, " ", AppUtils.formatCadenceRange(i.getMinHeartRate(), i.getMaxHeartRate(), true));

			if (i.getStartOffset() > 0 || i.getStepCount() > 0)
				s = AppUtils.join(s, " ", AppUtils.formatPowerRange(i.getStartOffset(), i.getStepCount(), true));

			if (i.getCadence() > 0 || i.getCadenceMax() > 0)
				s = AppUtils.join(s, " ", AppUtils.formatPaceRange(getDistanceUnit(), i.getCadenceMax(), i.getCadence(), true));

			if (i.getPace() > 0 || i.getPaceMax() > 0)
				s = AppUtils.join(s, " ", AppUtils.formatSpeedRange(getDistanceUnit(), i.getPace(), i.getPaceMax(), true));

			if (i.getLapCount() > 0 || i.getLapDuration() > 0)
				s = AppUtils.join(s, " ", AppUtils.formatStepCadenceRange(i.getLapCount(), i.getLapDuration(), true));

			intervalText = AppUtils.join(intervalText, ", ", s);
		}

		if (repText.length() > 0)
			t += repText;

		if (intervalText.length() > 0)
			t += intervalText;

		if (t.length() == 0)
			t = null;

		return (t);
	}

	// 已保存的活动仅在允许删除时删除；返回是否已删除或无需删除。
	boolean removeIfAllowed()
	{
		// Unsaved activities give true without touching the database; saved ones are deleted only
		// when canDelete allows, otherwise false.
		if (isPersistedId(activityId))
		{
			if (!canDelete())
				return (false);

			deleteFromDatabase();
		}

		return (true);
	}

	private void deleteFromDatabase()
	{
		// The plan's calendar event is removed first, while the activity still has its ID and
		// cache entries.
		PlanStore.deleteCalendarEvent(this);

		// Read before unregister, because once this object leaves the cache getSelected could no
		// longer report it as selected.
		final int selectedActivityId = getSelectedActivityId();

		unregister();

		SqlStatement st;

		st = SqlStatement.getCached("DELETE FROM activity WHERE activityID=?");
		st.bindInt(activityId);
		st.step();
		st.resetAndDeactivate();

		deleteIntervals();

		// When the deleted activity was selected, the default from findDefault is selected
		// instead; with no default, nothing is selected.
		if (activityId == selectedActivityId)
		// Selected activity is being erased
		{
			Activity2 defaultActivity;

			defaultActivity = findDefault();
			if (defaultActivity != null)
				defaultActivity.reselect();
		}
	}

	static void initSevenMinuteWorkout()
	{
		// Reached from the launch-notification subscriber set up in initialize.
		createSevenMinuteWorkout();
	}

	static void initTreadmillActivities()
	{
		createTreadmillActivities();
	}

	// 只创建一次跑步机活动（需要计步功能）。
	private static void createTreadmillActivities()
	{
		// The analytics flag makes this a one-time step. Without the Pedometer feature it returns
		// before logging the flag, so it is tried again on a later launch. Each activity is
		// created only if its ID is not already cached, and both are indoor and use steps and step
		// distance.
		if (Analytics.isFlagSet("treadmillActivities"))
			return;

		if (!FeatureGate.isAvailable(Feature.Pedometer))
			return;

		Activity2 activity;

		activity = getById(10011 /*TreadmillRun*/);
		if (activity == null)
		{
			activity = createActivity(10011, ActivityType.Run, ActivityType4.TreadmillRun);
			activity.setUseIndoors(SettingChoice.Yes);

			activity.setUseSteps(DefaultYesNoSetting.Yes);
			activity.setUseStepDistance(SettingOption.Yes);
			activity.save();
		}

		activity = getById(10012 /*TreadmillWalk*/);
		if (activity == null)
		{
			activity = createActivity(10012, ActivityType.Walk, ActivityType4.TreadmillWalk);
			activity.setUseIndoors(SettingChoice.Yes);
			activity.setUseSteps(DefaultYesNoSetting.Yes);
			activity.setUseStepDistance(SettingOption.Yes);
			activity.save();
		}

		Analytics.logEvent("treadmillActivities");
	}

	// 只创建一次七分钟训练活动。
	private static void createSevenMinuteWorkout()
	{
		// One-time step guarded by the analytics flag; the flag is logged even when activity 10010
		// already existed, so later calls return at once.
		if (Analytics.isFlagSet("sevenMinuteWorkoutActivity"))
			return;

		Activity2 activity;

		activity = getById(10010 /*SevenMinuteWorkout*/);
		if (activity == null)
		{
			activity = createActivity(10010, ActivityType.Other, ActivityType4.SevenMinuteWorkout);

			ActivityInterval i = null;

			final MetricType3 runTime = MetricType3.RunTime;
			// 23 RunTime workout steps alternate 30.0 and 10.0, starting and ending with 30.0, so
			// with workoutCount 1 getTotals gives 12 × 30 + 11 × 10 = 470.
			i = addInterval(activity, runTime, WorkoutStepType.SevenMinuteWorkout1, activity.workouts);
			i.setMaxSpeed(30.0);
			i = addInterval(activity, runTime, WorkoutStepType.SevenMinuteWorkout2, activity.workouts);
			i.setMaxSpeed(10.0);
			i = addInterval(activity, runTime, WorkoutStepType.SevenMinuteWorkout3, activity.workouts);
			i.setMaxSpeed(30.0);
			i = addInterval(activity, runTime, WorkoutStepType.SevenMinuteWorkout4, activity.workouts);
			i.setMaxSpeed(10.0);
			i = addInterval(activity, runTime, WorkoutStepType.SevenMinuteWorkout5, activity.workouts);
			i.setMaxSpeed(30.0);
			i = addInterval(activity, runTime, WorkoutStepType.SevenMinuteWorkout6, activity.workouts);
			i.setMaxSpeed(10.0);
			i = addInterval(activity, runTime, WorkoutStepType.SevenMinuteWorkout7, activity.workouts);
			i.setMaxSpeed(30.0);
			i = addInterval(activity, runTime, WorkoutStepType.SevenMinuteWorkout8, activity.workouts);
			i.setMaxSpeed(10.0);
			i = addInterval(activity, runTime, WorkoutStepType.SevenMinuteWorkout9, activity.workouts);
			i.setMaxSpeed(30.0);
			i = addInterval(activity, runTime, WorkoutStepType.SevenMinuteWorkout10, activity.workouts);
			i.setMaxSpeed(10.0);
			i = addInterval(activity, runTime, WorkoutStepType.SevenMinuteWorkout11, activity.workouts);
			i.setMaxSpeed(30.0);
			i = addInterval(activity, runTime, WorkoutStepType.SevenMinuteWorkout12, activity.workouts);
			i.setMaxSpeed(10.0);
			i = addInterval(activity, runTime, WorkoutStepType.SevenMinuteWorkout13, activity.workouts);
			i.setMaxSpeed(30.0);
			i = addInterval(activity, runTime, WorkoutStepType.SevenMinuteWorkout14, activity.workouts);
			i.setMaxSpeed(10.0);
			i = addInterval(activity, runTime, WorkoutStepType.SevenMinuteWorkout15, activity.workouts);
			i.setMaxSpeed(30.0);
			i = addInterval(activity, runTime, WorkoutStepType.SevenMinuteWorkout16, activity.workouts);
			i.setMaxSpeed(10.0);
			i = addInterval(activity, runTime, WorkoutStepType.SevenMinuteWorkout17, activity.workouts);
			i.setMaxSpeed(30.0);
			i = addInterval(activity, runTime, WorkoutStepType.SevenMinuteWorkout18, activity.workouts);
			i.setMaxSpeed(10.0);
			i = addInterval(activity, runTime, WorkoutStepType.SevenMinuteWorkout19, activity.workouts);
			i.setMaxSpeed(30.0);
			i = addInterval(activity, runTime, WorkoutStepType.SevenMinuteWorkout20, activity.workouts);
			i.setMaxSpeed(10.0);
			i = addInterval(activity, runTime, WorkoutStepType.SevenMinuteWorkout21, activity.workouts);
			i.setMaxSpeed(30.0);
			i = addInterval(activity, runTime, WorkoutStepType.SevenMinuteWorkout22, activity.workouts);
			i.setMaxSpeed(10.0);
			i = addInterval(activity, runTime, WorkoutStepType.SevenMinuteWorkout23, activity.workouts);
			i.setMaxSpeed(30.0);

			final Activity2 summaryActivity = getById(1 /*Run*/);
			if (summaryActivity != null)
				activity.setSummaryActivityId(summaryActivity.activityId);

			activity.notes.setIndex(NoteSet.NotesSevenMinuteWorkout.getCode());

			activity.setUseIndoors(SettingChoice.Yes);
			// This replaces the Run link set above, so the saved activity summarizes to its own
			// ID.
			activity.setSummaryActivityId(activity.getActivityId());
			activity.setStopAtEnd(true);
			activity.setShowProgressPage(true);
			activity.setStopDetection(AutoStartChoice.No);
			// The row inserted by createActivity is updated here, and the intervals are written
			// only after it, since saveAllIntervals needs the persisted ID.
			activity.save();
			activity.saveAllIntervals();
		}

		Analytics.logEvent("sevenMinuteWorkoutActivity");
	}

}
