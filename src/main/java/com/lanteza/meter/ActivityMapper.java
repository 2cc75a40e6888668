package com.lanteza.meter;

import packet.LapTrigger;
import packet.TrackActivitySubType;
import packet.TrackActivityType;

final class ActivityMapper
{

	/**
	 * Null and any trigger not listed map to None.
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

	static SportType toActivityType(
		final TrackActivityType at,
		final TrackActivitySubType ast)
	{
		SportType activityType;
		// A null activity type throws here; types with no case fall back to the currently chosen
		// sport type.
		switch(at)
		{
			case RUNNING:
				activityType = SportType.Run;
				break;
			case WALKING:
				activityType = SportType.Walk;
				break;
			case HIKING:
				activityType = SportType.Hike;
				break;
			case CYCLING:
				// Every cycling subtype other than MOUNTAIN becomes plain Cycle.
				if (TrackActivitySubType.MOUNTAIN == ast)
				{
					activityType = SportType.MountainCycle;
				}
				else
				{
					activityType = SportType.Cycle;
				}
				break;
			case SWIMMING:
				activityType = SportType.Swim;
				break;
			case ALPINE_SKIING:
				activityType = SportType.DownhillSki;
				break;
			case ICE_SKATING:
				activityType = SportType.Skate;
				break;
			case ROWING:
				activityType = SportType.Row;
				break;
			case CROSS_COUNTRY_SKIING:
				activityType = SportType.CrossCountrySki;
				break;
			case DRIVING:
				activityType = SportType.Car;
				break;
			case BOATING:
				activityType = SportType.Boat;
				break;
			case SAILING:
				activityType = SportType.Sail;
				break;
			case FLYING:
				activityType = SportType.Plane;
				break;
			case HORSEBACK_RIDING:
				activityType = SportType.HorseRide;
				break;
			default:
				activityType = ActivityTypeInfo
					.getCurrentType();
				break;
		}
		return activityType;
	}

	/**
	 * Unlisted sport types keep INVALID with GENERIC; sports with no indoor subtype ignore the
	 * indoor flag.
	 */
	static ActivityPair toActivityPair(final SportType at, final boolean indoor)
	{
		TrackActivityType activityType= TrackActivityType.INVALID;
		TrackActivitySubType activitySubType=TrackActivitySubType.GENERIC;
		switch(at)
		{
			case Run:
				activityType = TrackActivityType.RUNNING;
				activitySubType =
					(indoor) ?
					TrackActivitySubType.INDOOR_RUNNING :
					TrackActivitySubType.STREET;
				break;
			case Walk:
				activityType = TrackActivityType.WALKING;
				if(indoor)
				{
					activitySubType =
						TrackActivitySubType.INDOOR_WALKING;
				}
				break;
			case Hike:
				 activityType = TrackActivityType.HIKING;
				break;
			// Nordic walking has no type of its own and maps back to Walk in toActivityType.
			case NordicWalk:
				activityType = TrackActivityType.WALKING;
				if(indoor)
				{
					activitySubType =
						TrackActivitySubType.INDOOR_WALKING;
				}
				break;
			case Cycle:
				activityType = TrackActivityType.CYCLING;
				activitySubType =
					(indoor) ?
					TrackActivitySubType.INDOOR_CYCLING :
					TrackActivitySubType.ROAD;
				break;
			case MountainCycle:
				activityType = TrackActivityType.CYCLING;
				activitySubType =
					(indoor) ?
					TrackActivitySubType.INDOOR_CYCLING :
					TrackActivitySubType.MOUNTAIN;
				break;
			case Swim:
				activityType = TrackActivityType.SWIMMING;
				break;
			case Skate:
				activityType = TrackActivityType.ICE_SKATING;
				break;
			case DownhillSki:
				activityType = TrackActivityType.ALPINE_SKIING;
				if(indoor)
				{
					activitySubType =
						TrackActivitySubType.INDOOR_SKIING;
				}
				break;
			case Row:
				activityType = TrackActivityType.ROWING;
				if (indoor)
				{
					activitySubType =
						TrackActivitySubType.INDOOR_ROWING;
				}
				break;
			case Car:
				 activityType = TrackActivityType.DRIVING;
				break;
			case Boat:
				 activityType = TrackActivityType.BOATING;
				break;
			case Sail:
				activityType = TrackActivityType.SAILING;
 				break;
			case CrossCountrySki:
				activityType = TrackActivityType.CROSS_COUNTRY_SKIING;
				if (indoor)
				{
					activitySubType =
						TrackActivitySubType.INDOOR_SKIING;
				}
				break;
			case Plane:
				 activityType = TrackActivityType.FLYING;
				break;
			case HorseRide:
				 activityType = TrackActivityType.HORSEBACK_RIDING;
				break;
		}
		return new ActivityPair(activityType, activitySubType);
	}
	
	static boolean isCycling(final TrackActivityType activityType)
	{
		return (TrackActivityType.CYCLING == activityType);
	}

	static boolean isFootActivity(final TrackActivityType activityType)
	{
		return (TrackActivityType.RUNNING == activityType ||
			TrackActivityType.WALKING == activityType ||
			TrackActivityType.HIKING == activityType);
	}
	static class ActivityPair
	{
		private final TrackActivityType activityType;
		private final TrackActivitySubType  activitySubType;

		ActivityPair(final TrackActivityType activityType, final TrackActivitySubType activitySubType)
		{
			this.activityType = activityType;
			this.activitySubType = activitySubType;
		}

		TrackActivityType getActivityType()
		{
			return activityType;
		}

		TrackActivitySubType getSubType()
		{
			return activitySubType;
		}
	}

	/**
	 * Maps the full int range onto plus or minus 180 degrees; Integer.MAX_VALUE gives 180.0 and 0
	 * gives 0.0.
	 */
	static double intToDegrees(final int intDegree)
	{
		return ((double)intDegree * 180)/ Integer.MAX_VALUE;
	}

	static int degreesToInt(final double degrees)
	{
		// Inverse of intToDegrees; 90.0 gives about 1073741823, and values beyond 180 are clamped
		// by the int cast.
		return (int)((degrees/180)*Integer.MAX_VALUE);
	}
}
