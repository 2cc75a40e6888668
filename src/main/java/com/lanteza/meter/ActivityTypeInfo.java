/*
 * Caches one settings object per activity type, built from a row of the activityType table plus
 * the type's ActivityProfile. initTable seeds the table from profile defaults when it has no rows
 * and then calls loadAll, which repairs the Other row and reads one row per listed type into a
 * shared list and map. find, getAll and getAvailable read that cache, so they need loadAll first,
 * and reset drops it so the next loadAll rebuilds it. Static helpers also map the current workout
 * type to the activity types it allows. Instances expose the loaded thresholds and profile flags,
 * many of them under several names.
 */
package com.lanteza.meter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class ActivityTypeInfo
{
	/**
	 * Thresholds come from the caller, while the localized name, the distance unit and the five
	 * profile flags come from ActivityProfile.forType(type); the last two arguments end up in
	 * customSpeed and customPace.
	 */
	private ActivityTypeInfo(final ActivityType type, final double maxSpeed, final double rateTimeThreshold, final double longRateTimeThreshold, final double rateDistanceThreshold, final double oldRateTimeThreshold, final double oldRateDistanceThreshold, final double stoppedTimeThreshold, final double stoppedDistanceThreshold, final double maxABDistance, final double motionThreshold, final boolean customSpeed, final boolean customPace)
	{
		this.type = type;
		final ActivityProfile ats = ActivityProfile.forType(type);
		this.name = AppUtils.localize(ats.getCode());
		this.assignBike = ats.isAltitudeEnabled();
		this.assignShoes = ats.isAutoPauseEnabled();
		this.highSpeedEnabled = ats.isSpeedEnabled();
		this.stoppedUsesDistance = ats.isDistanceEnabled();
		this.usesAbDistance = ats.isPaceEnabled();
		this.maxSpeed = maxSpeed;
		this.rateTimeThreshold = rateTimeThreshold;
		this.longRateTimeThreshold = longRateTimeThreshold;
		this.rateDistanceThreshold = rateDistanceThreshold;
		this.oldRateTimeThreshold = oldRateTimeThreshold;
		this.oldRateDistanceThreshold = oldRateDistanceThreshold;
		this.stoppedTimeThreshold = stoppedTimeThreshold;
		this.stoppedDistanceThreshold = stoppedDistanceThreshold;
		this.maxABDistance = maxABDistance;
		this.measureUnit = ats.getDistanceUnit();
		this.motionThreshold = motionThreshold;
		this.customSpeed = customSpeed;
		this.customPace = customPace;
	}

	/**
	 * Empties the table and reseeds it from the profiles; the in-memory list and map are left as
	 * they were until reset and loadAll run.
	 */
	static void deleteAll()
	{
		SqlStatement.executeRawSql("DELETE FROM activityType");
		insertDefaults();
	}
	
	static ActivityType3 getMeasureUnitFor(final ActivityType type)
	{
	    ActivityType3 result;
		// None is answered without a profile lookup, as Unknown.
		if (type==ActivityType.None)
		{
			result = ActivityType3.Unknown;
		}
		else
		{
			final ActivityProfile ats = ActivityProfile.forType(type);
			result = ats.getActivityType();
		}
		return result;
	}
	
	static ActivityTypeInfo find(final ActivityType type)
	{
		// The map is null before the first loadAll and after reset, so lookups then throw instead
		// of returning null; a loaded map still returns null for a type that loadRow never added.
		if (activityTypeMap==null)
		{
		    throw new FrameLayoutException("activityTypeMap is null");
		}
        return activityTypeMap.get(type);
	}

	static ArrayList<ActivityTypeInfo> getAll()
	{
		// Hands out the shared list itself, in load order, or null before loadAll.
		return allTypes;
	}
	
	static void insertDefaults()
	{
		// There are fourteen placeholders, bound in column order below; the profile getters feed
		// columns whose names differ from theirs, so the bind order, not the getter names, decides
		// which column each value lands in.
		final SqlStatement ds2 = new SqlStatement("INSERT INTO activityType(activityTypeID, maxSpeed, rateTimeThreshold, rateDistanceThreshold, oldRateTimeThreshold, oldRateDistanceThreshold, stoppedTimeThreshold, stoppedDistanceThreshold, modified, maxABDistance, longRateTimeThreshold, motionThreshold, assignBike, assignShoes) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
		// Inserts one row per activity id, from 0 up to but not including Limit's id.
		for (int i=0;i< ActivityType.Limit.getId();++i)
		{
			final ActivityType type=ActivityType.fromId(i);
            final ActivityProfile ats = ActivityProfile.forType(type);
			ds2.bindInt(i);
			ds2.bindDouble(ats.getMaxSpeed());
			ds2.bindDouble(ats.getSpeedStep());
			ds2.bindDouble(ats.getClimbGain());
			ds2.bindDouble(ats.getLapDistance());
			ds2.bindDouble(ats.getCadenceScale());
			ds2.bindDouble(ats.getHeartRateScale());
			ds2.bindDouble(ats.getGradeScale());
			ds2.bindBoolean(false);
			ds2.bindDouble(ats.getSmoothing());
			ds2.bindDouble(ats.getMinSpeed());
			ds2.bindDouble(ats.getBasePace());
			ds2.bindBoolean(ats.isAltitudeEnabled());
			ds2.bindBoolean(ats.isAutoPauseEnabled());
			ds2.step();
			// Reset so the same prepared statement can be rebound for the next id.
			ds2.resetAndDeactivate();
		}
		ds2.close();
	}
	
	static ActivityType getCurrentType()
	{
		ActivityType result;
		// Anything other than Cycle or Walk, Run5K included, maps to Run.
		final ActivityType2 wt = AppUtils.getWorkoutType();
		if (wt == ActivityType2.Cycle)
		{
			result = ActivityType.Cycle;
		}
		else if (wt == ActivityType2.Walk)
		{
			result = ActivityType.Walk;
		}
		else
		{
			result = ActivityType.Run;
		}
		return result;
	}
	
	static boolean isAvailableFor(final ActivityType type)
	{
		// Other is available under every workout type, and workout types not listed in the switch
		// allow every activity type. Example: Hike under a Run workout gives false, while Walk
		// gives true.
		boolean result = true;
		final ActivityType2 wt = AppUtils.getWorkoutType();
		if (type != ActivityType.Other)
		{
			switch (wt)
			{
				case Cycle:
					result = (type == ActivityType.Cycle || type == ActivityType.MountainCycle);
					break;
				case Walk:
					result = (type == ActivityType.Walk || type == ActivityType.Hike);
					break;
				case Run:
				case Run5K:
                    result = (type == ActivityType.Run || type == ActivityType.Walk);
                    break;
				default:
					break;
			}
		}
		return result;
	}
	
	static ArrayList<ActivityTypeInfo> getAvailable()
	{
		final ArrayList<ActivityTypeInfo> list = new ArrayList<ActivityTypeInfo>();
		for (final ActivityTypeInfo ati : allTypes)
		{
			if (isAvailableFor(ati.getType()))
			{
				list.add(ati);
			}
		}
		return list;
	}
	
	static void initTable()
	{
		AppLog.logMessage("ActivityType init");
		// Seeds defaults only when the table has no rows at all, so an existing table keeps its
		// stored values.
		final SqlStatement ds = new SqlStatement("SELECT COUNT(*) FROM activityType");
		ds.step();
		final int rowCount = ds.getInt();
		ds.close();
		if (rowCount==0)
		{
			ActivityTypeInfo.insertDefaults();
		}
		ActivityTypeInfo.loadAll();
	}
	
	private static void ensureDefaultRow()
	{
        // Checks only the Other row: when its maxSpeed is zero or less, ten of its columns are
        // rewritten from the profile, and motionThreshold, assignBike and assignShoes are left as
        // they are.
        final SqlStatement ds = new SqlStatement("SELECT maxSpeed FROM activityType WHERE activityTypeID=?");
        final ActivityType type = ActivityType.Other;
        ds.bindInt(type.getId());
        ds.step();
        final double maxSpeed = ds.getDouble();
        ds.close();
		if (maxSpeed <= 0.0)
		{
			final SqlStatement ds2 = new SqlStatement("UPDATE activityType SET maxSpeed=?, rateTimeThreshold=?,rateDistanceThreshold=?, oldRateTimeThreshold=?, oldRateDistanceThreshold=?, stoppedTimeThreshold=?, stoppedDistanceThreshold=?, modified=?, maxABDistance=?,longRateTimeThreshold=? WHERE activityTypeID=?");
			final ActivityProfile ats = ActivityProfile.forType(type);
			ds2.bindDouble(ats.getMaxSpeed());
			ds2.bindDouble(ats.getSpeedStep());
			ds2.bindDouble(ats.getClimbGain());
			ds2.bindDouble(ats.getLapDistance());
			ds2.bindDouble(ats.getCadenceScale());
			ds2.bindDouble(ats.getHeartRateScale());
			ds2.bindDouble(ats.getGradeScale());
			ds2.bindBoolean(false);
			ds2.bindDouble(ats.getSmoothing());
			ds2.bindDouble(ats.getMinSpeed());
			// The last placeholder is the WHERE id, so it is bound after the ten SET values.
			ds2.bindInt(type.getId());
			ds2.step();
			ds2.close();
		}
	}
	
	static boolean isCycleType(final ActivityType type)
	{
		return (type==ActivityType.Cycle || type==ActivityType.MountainCycle);
	}
	
	static boolean isRunType(final ActivityType type)
	{
		return type==ActivityType.Run;
	}
	
	static boolean isWalkType(final ActivityType type)
	{
		return type==ActivityType.Walk || type==ActivityType.Hike;
	}

	private static void loadRow(final ActivityType type, final SqlStatement ds)
	{
		// Each getDouble or getBoolean advances to the next column, so the reads are positional.
		ds.bindInt(type.getId());
		ds.step();
		final double maxSpeed = ds.getDouble();
		final double rateTimeThreshold = ds.getDouble();
		final double longRateTimeThreshold = ds.getDouble();
		final double rateDistanceThreshold = ds.getDouble();
		final double oldRateTimeThreshold = ds.getDouble();
		final double oldRateDistanceThreshold = ds.getDouble();
		final double stoppedTimeThreshold = ds.getDouble();
		final double stoppedDistanceThreshold = ds.getDouble();
		final double maxABDistance = ds.getDouble();
		final double motionThreshold = ds.getDouble();
		final boolean assignBike = ds.getBoolean();
		final boolean assignShoes = ds.getBoolean();
		// The two booleans read last are passed as the constructor's final two arguments,
		// customSpeed and customPace.
		final ActivityTypeInfo ati = new ActivityTypeInfo(type,maxSpeed,rateTimeThreshold,longRateTimeThreshold,rateDistanceThreshold,oldRateTimeThreshold,oldRateDistanceThreshold,stoppedTimeThreshold,stoppedDistanceThreshold,maxABDistance,motionThreshold,assignBike,assignShoes);
		// Adds to both caches, so the list keeps load order and the map allows lookup by type.
		allTypes.add(ati);
		activityTypeMap.put(type,ati);
        // Reset so loadAll can rebind the same statement for the next type.
        ds.resetAndDeactivate();
	}
	
	static void loadAll()
	{
		// Runs before the SELECT so the Other row is read back with its repaired values.
		ensureDefaultRow();
		// The collections are created only when missing; reset sets them to null so this rebuilds
		// them.
		if (allTypes==null)
		{
			allTypes = new ArrayList<ActivityTypeInfo>();
		}
		if (activityTypeMap==null)
		{
			activityTypeMap = new HashMap<ActivityType,ActivityTypeInfo>();
		}
        // Column order must match the getDouble and getBoolean reads in loadRow.
        final SqlStatement ds = new SqlStatement("SELECT maxSpeed, rateTimeThreshold, longRateTimeThreshold, rateDistanceThreshold, oldRateTimeThreshold, oldRateDistanceThreshold, stoppedTimeThreshold, stoppedDistanceThreshold, maxABDistance, motionThreshold, assignBike, assignShoes FROM activityType WHERE activityTypeID=?");
		// The load order here is the order that getAll and getAvailable return.
		loadRow(ActivityType.Run,ds);
		loadRow(ActivityType.Walk,ds);
        loadRow(ActivityType.NordicWalk,ds);
		loadRow(ActivityType.Hike,ds);
		loadRow(ActivityType.Cycle,ds);
		loadRow(ActivityType.MountainCycle,ds);
		loadRow(ActivityType.Swim,ds);
        loadRow(ActivityType.DownhillSki,ds);
        loadRow(ActivityType.CrossCountrySki,ds);
        loadRow(ActivityType.Skate,ds);
        loadRow(ActivityType.Row,ds);
        loadRow(ActivityType.Wheelchair,ds);
        loadRow(ActivityType.Car,ds);
		loadRow(ActivityType.Boat,ds);
		loadRow(ActivityType.Sail,ds);
		loadRow(ActivityType.Train,ds);
		loadRow(ActivityType.Plane,ds);
        loadRow(ActivityType.Motorcycle,ds);
		loadRow(ActivityType.HorseRide,ds);
		loadRow(ActivityType.Other,ds);
	}
	
	static void reset()
	{
		// Clears the caches; find throws and getAll returns null until loadAll runs again.
		allTypes = null;
		activityTypeMap = null;
	}

	double getMotionThreshold()
	{
		return motionThreshold;
	}

	double getOldRateDistanceThreshold()
	{
		return oldRateDistanceThreshold;
	}

	double getOldRateTimeThreshold()
	{
		return oldRateTimeThreshold;
	}

	double getRateDistanceThreshold()
	{
		return rateDistanceThreshold;
	}

	double getRateTimeThreshold()
	{
		return rateTimeThreshold;
	}

	boolean isAssignBike()
	{
		return assignBike;
	}

	AnnouncementFrequency getMeasureUnit()
	{
		return this.measureUnit;
	}

	double getStoppedDistanceThreshold()
	{
		return stoppedDistanceThreshold;
	}

    double getStoppedTimeThreshold()
	{
		return stoppedTimeThreshold;
	}

	boolean isAssignShoes()
	{
		return assignShoes;
	}

	boolean isStoppedUsesDistance()
	{
		return stoppedUsesDistance;
	}

	boolean isHighSpeedEnabled()
	{
		return highSpeedEnabled;
	}

	boolean isUsesAbDistance()
	{
		return usesAbDistance;
	}

	ActivityType getType()
	{
		return this.type;
	}

	String localizeFormat(final String format)
	{
        // Substitutes the localized type name into format first, then localizes the formatted text
        // as a whole.
        String message = AppUtils.format(format, name);
        return AppUtils.localize(message);
	}

    boolean isCustomSpeed()
	{
		return customSpeed;
	}

	boolean isCustomPace()
	{
		return customPace;
	}
	
	String getName()
	{
		return this.name;
	}
	
	boolean isCycle()
	{
		return isCycleType(this.type);
	}
		
	boolean isRun()
	{
		return isRunType(this.type);
	}
	
	boolean isWalk()
	{
		return isWalkType(this.type);
	}
	
	double getLongRateTimeThreshold()
	{
		return this.longRateTimeThreshold;
	}
	
	double getMaxABDistance()
	{
		return this.maxABDistance;
	}

	double getMaxSpeed()
	{
		return maxSpeed;
	}

	// The names below are the ones the callers use for the members above.

	ActivityType type()
	{
		return this.type;
	}

	ActivityType getActivityType()
	{
		return this.type;
	}

	ActivityType getSportType()
	{
		return this.type;
	}

	/**
	 * The type's code, the text that the name and label keys are built from.
	 */
	String code()
	{
		// Returns the same localized name as getName.
		return this.name;
	}

	String getSlug()
	{
		// Comes from ActivityType.getName, not from the localized name held in name.
		return this.type.getName();
	}

	String formatString(final String format)
	{
		return localizeFormat(format);
	}

	String format(final String format)
	{
		return localizeFormat(format);
	}

	String formatLabel(final String format)
	{
		return localizeFormat(format);
	}

	String getLabel(final String format)
	{
		return localizeFormat(format);
	}

	String getLocalizedName(final String format)
	{
		return localizeFormat(format);
	}

	String localizedFormat(final String format)
	{
		return localizeFormat(format);
	}

	/**
	 * Shortest span in seconds over which a speed is derived.
	 */
	double getSeconds()
	{
		return rateTimeThreshold;
	}

	double getAscent()
	{
		// Returns the same value as getSeconds.
		return rateTimeThreshold;
	}

	double getGrade()
	{
		return rateDistanceThreshold;
	}

	double getAltitude()
	{
		return longRateTimeThreshold;
	}

	double getStopWindow()
	{
		return stoppedTimeThreshold;
	}

	double getAutoPauseDelay()
	{
		// Returns the same value as getStopWindow.
		return stoppedTimeThreshold;
	}

	double getStopDistance()
	{
		return stoppedDistanceThreshold;
	}

	boolean isSpeedBased()
	{
		return highSpeedEnabled;
	}

	/**
	 * Energy can be derived from the distance for this type.
	 */
	boolean hasWarmUp()
	{
		// Returns the flag the constructor copied from the profile's isDistanceEnabled.
		return stoppedUsesDistance;
	}

	/**
	 * The type takes heart rate targets and data.
	 */
	boolean hasCoolDown()
	{
		// Asks the profile on each call instead of caching a flag, and gives false when there is
		// no profile.
		final ActivityProfile ats = ActivityProfile.forType(type);
		return ats != null && ats.isCadenceEnabled();
	}

	/**
	 * The type takes crank cadence and power (bike types).
	 */
	boolean hasWorkout()
	{
		final ActivityProfile ats = ActivityProfile.forType(type);
		// Reads the profile's isHeartRateEnabled on each call, and gives false when there is no
		// profile.
		return ats != null && ats.isHeartRateEnabled();
	}

	boolean hasStride()
	{
		// Returns the flag copied from the profile's isPaceEnabled.
		return usesAbDistance;
	}

	/**
	 * The type has a wheel, so a wheel size applies.
	 */
	boolean supportsPace()
	{
		// Returns the flag copied from the profile's isAltitudeEnabled.
		return assignBike;
	}

	/**
	 * The run stride length applies.
	 */
	boolean hasHeartRate()
	{
		// True only for Run.
		return isRun();
	}

	/**
	 * The walk stride length applies.
	 */
	boolean hasMetricUnits()
	{
		// True for Walk and Hike.
		return isWalk();
	}

	/**
	 * Holds the types in the order loadAll reads them; null before loadAll and after reset.
	 */
	private static ArrayList<ActivityTypeInfo> allTypes;
	
	/**
	 * Holds the same objects as allTypes, keyed by type for find; null under the same conditions.
	 */
	private static Map<ActivityType, ActivityTypeInfo> activityTypeMap;


    private ActivityType type;
    private double maxSpeed;
    private double rateTimeThreshold;
    private double longRateTimeThreshold;
    private double rateDistanceThreshold;
    private double oldRateTimeThreshold;
    private double oldRateDistanceThreshold;
    private double stoppedTimeThreshold;
    private double stoppedDistanceThreshold;
    private double maxABDistance;
    private double motionThreshold;
    private boolean assignBike;
    private boolean assignShoes;
    private boolean highSpeedEnabled;
    private boolean stoppedUsesDistance;
    private boolean usesAbDistance;
    private String name;
    private boolean customSpeed;
    private boolean customPace;
	/**
	 * Set from the profile's getDistanceUnit, not from the table.
	 */
	private AnnouncementFrequency measureUnit;
}
