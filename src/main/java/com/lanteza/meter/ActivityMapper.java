/*
 * Translates between the FIT SDK's lap trigger, sport and sub-sport enums and the app's
 * MetricType3 and ActivityType values, and converts FIT's integer-scaled coordinates to and from
 * degrees. All members are static and hold no state. toActivityType and toActivityPair work in
 * opposite directions, and ActivityPair carries the sport and sub-sport pair back to the caller.
 */
package com.lanteza.meter;

import com.garmin.fit.LapTrigger;
import com.garmin.fit.Sport;
import com.garmin.fit.SubSport;

final class ActivityMapper
{

	/**
	 * A null trigger, or any trigger not named in the switch, leaves the result at
	 * MetricType3.None.
	 */
	static MetricType3 toLapTrigger(final LapTrigger trigger)
	{
		MetricType3 t = MetricType3.None;
		if (null != trigger)
		{
			switch(trigger)
			{
				case TIME:
					t = MetricType3.RunTime;
					break;
				case DISTANCE:
					t = MetricType3.Distance;
					break;
				case POSITION_WAYPOINT:
					t = MetricType3.Location;
					break;
				case MANUAL:
					t = MetricType3.Lap;
					break;
			}
		}
		return t;
	}

	/**
	 * The switch throws NullPointerException when at is null. The sub-sport is read only for
	 * CYCLING, where MOUNTAIN selects MountainCycle. Sports not listed fall back to whatever
	 * ActivityTypeInfo reports as the current type.
	 */
	static ActivityType toActivityType(
		final Sport at,
		final SubSport ast)
	{
		ActivityType activityType;
		switch(at)
		{
			case RUNNING:
				activityType = ActivityType.Run;
				break;
			case WALKING:
				activityType = ActivityType.Walk;
				break;
			case HIKING:
				activityType = ActivityType.Hike;
				break;
			case CYCLING:
				if (SubSport.MOUNTAIN == ast)
				{
					activityType = ActivityType.MountainCycle;
				}
				else
				{
					activityType = ActivityType.Cycle;
				}
				break;
			case SWIMMING:
				activityType = ActivityType.Swim;
				break;
			case ALPINE_SKIING:
				activityType = ActivityType.DownhillSki;
				break;
			case ICE_SKATING:
				activityType = ActivityType.Skate;
				break;
			case ROWING:
				activityType = ActivityType.Row;
				break;
			case CROSS_COUNTRY_SKIING:
				activityType = ActivityType.CrossCountrySki;
				break;
			case DRIVING:
				activityType = ActivityType.Car;
				break;
			case BOATING:
				activityType = ActivityType.Boat;
				break;
			case SAILING:
				activityType = ActivityType.Sail;
				break;
			case FLYING:
				activityType = ActivityType.Plane;
				break;
			case HORSEBACK_RIDING:
				activityType = ActivityType.HorseRide;
				break;
			default:
				activityType = ActivityTypeInfo
					.getCurrentType();
				break;
		}
		return activityType;
	}

	/**
	 * Starts from Sport.INVALID with SubSport.GENERIC, so an ActivityType missing from the switch
	 * yields that pair. The indoor flag changes only the sub-sport, and only for the types that
	 * test it. The mapping is not one-to-one: NordicWalk and Walk both become WALKING, so
	 * NordicWalk converted here and back through toActivityType comes out as Walk.
	 */
	static ActivityPair toActivityPair(final ActivityType at, final boolean indoor)
	{
		Sport activityType= Sport.INVALID;
		SubSport activitySubType=SubSport.GENERIC;
		switch(at)
		{
			case Run:
				activityType = Sport.RUNNING;
				activitySubType =
					(indoor) ?
					SubSport.INDOOR_RUNNING :
					SubSport.STREET;
				break;
			case Walk:
				activityType = Sport.WALKING;
				if(indoor)
				{
					activitySubType =
						SubSport.INDOOR_WALKING;
				}
				break;
			case Hike:
				 activityType = Sport.HIKING;
				break;
			case NordicWalk:
				activityType = Sport.WALKING;
				if(indoor)
				{
					activitySubType =
						SubSport.INDOOR_WALKING;
				}
				break;
			case Cycle:
				activityType = Sport.CYCLING;
				activitySubType =
					(indoor) ?
					SubSport.INDOOR_CYCLING :
					SubSport.ROAD;
				break;
			case MountainCycle:
				activityType = Sport.CYCLING;
				activitySubType =
					(indoor) ?
					SubSport.INDOOR_CYCLING :
					SubSport.MOUNTAIN;
				break;
			case Swim:
				activityType = Sport.SWIMMING;
				break;
			case Skate:
				activityType = Sport.ICE_SKATING;
				break;
			case DownhillSki:
				activityType = Sport.ALPINE_SKIING;
				if(indoor)
				{
					activitySubType =
						SubSport.INDOOR_SKIING;
				}
				break;
			case Row:
				activityType = Sport.ROWING;
				if (indoor)
				{
					activitySubType =
						SubSport.INDOOR_ROWING;
				}
				break;
			case Car:
				 activityType = Sport.DRIVING;
				break;
			case Boat:
				 activityType = Sport.BOATING;
				break;
			case Sail:
				activityType = Sport.SAILING;
 				break;
			case CrossCountrySki:
				activityType = Sport.CROSS_COUNTRY_SKIING;
				if (indoor)
				{
					activitySubType =
						SubSport.INDOOR_SKIING;
				}
				break;
			case Plane:
				 activityType = Sport.FLYING;
				break;
			case HorseRide:
				 activityType = Sport.HORSEBACK_RIDING;
				break;
		}
		return new ActivityPair(activityType, activitySubType);
	}
	
	static boolean isCycling(final Sport activityType)
	{
		return (Sport.CYCLING == activityType);
	}

	static boolean isFootActivity(final Sport activityType)
	{
		return (Sport.RUNNING == activityType ||
			Sport.WALKING == activityType ||
			Sport.HIKING == activityType);
	}
	static class ActivityPair
	{
		private final Sport activityType;
		private final SubSport  activitySubType;

		ActivityPair(final Sport activityType, final SubSport activitySubType)
		{
			this.activityType = activityType;
			this.activitySubType = activitySubType;
		}

		Sport getActivityType()
		{
			return activityType;
		}

		SubSport getSubType()
		{
			return activitySubType;
		}
	}

	static double intToDegrees(final int intDegree)
	{
		// Integer.MAX_VALUE corresponds to 180 degrees. The int is widened to double before the
		// multiply, because intDegree * 180 in int arithmetic would overflow. Integer.MAX_VALUE /
		// 2 gives about 90.0.
		return ((double)intDegree * 180)/ Integer.MAX_VALUE;
	}

	static int degreesToInt(final double degrees)
	{
		// Inverse of intToDegrees. The cast truncates toward zero, so 90.0 gives 1073741823, and
		// values past ±180 clamp to the int limits.
		return (int)((degrees/180)*Integer.MAX_VALUE);
	}
}
