/*
 * Holds the measured values of one interval (speeds, altitude changes, pace, cadence, heart rate
 * and counters) behind package-private getters and setters, plus two static helpers that turn enum
 * values into display text or keys. A new instance starts with kind and state at None, an empty
 * splits provider and every number at zero; callers then fill it through the setters. The copy
 * constructor duplicates every field of another instance. countRecordedFields reports how many
 * paired fields have a second value above the first.
 */
package com.lanteza.meter;

/*
 * Metadata for a recorded interval
 */
final class ActivityInterval {
	// State
	private MetricType3 kind;
	/**
	 * Final, so it is created once per instance by the initializer block at the bottom; the copy
	 * constructor fills this provider from the source rather than sharing the source's object.
	 */
	private final UnitOptionsProvider splits;
	private DistanceUnit state;
	private double avgSpeed;
	private double maxSpeed;
	private double altitudeGain;
	private double altitudeLoss;
	private int startHeartRate;
	private int endIndex;
	private double pace;
	private double paceMax;
	private double cadence;
	private double cadenceMax;
	private int minHeartRate;
	private int maxHeartRate;
	private int startOffset;
	private int stepCount;
	private int lapCount;
	private int lapDuration;

	/**
	 * Leaves all numeric fields at zero; the initializer block still runs first and sets kind,
	 * state and splits.
	 */
	ActivityInterval() {
	}

	MetricType3 getKind() {
		return kind;
	}

	UnitOptionsProvider getSplits() {
		return splits;
	}

	DistanceUnit getState() {
		return state;
	}

	double getMaxSpeed() {
		return maxSpeed;
	}

	/**
	 * Returns the avgSpeed field, the value written by setAvgSpeed; the copy constructor reads it
	 * back through this getter.
	 */
	double getDistance() {
		return avgSpeed;
	}

	double getAltitudeGain() {
		return altitudeGain;
	}

	double getAltitudeLoss() {
		return altitudeLoss;
	}

	int getStartHeartRate() {
		return startHeartRate;
	}

	int getEndIndex() {
		return endIndex;
	}

	double getPace() {
		return pace;
	}

	double getPaceMax() {
		return paceMax;
	}

	double getCadence() {
		return cadence;
	}

	double getCadenceMax() {
		return cadenceMax;
	}

	int getMinHeartRate() {
		return minHeartRate;
	}

	int getMaxHeartRate() {
		return maxHeartRate;
	}

	int getStartOffset() {
		return startOffset;
	}

	int getStepCount() {
		return stepCount;
	}

	int getLapCount() {
		return lapCount;
	}

	int getLapDuration() {
		return lapDuration;
	}

	/**
	 * Maps a workout step type to its localized display name by looking up one resource key per
	 * case, e.g. RunFast looks up "ActivityIntervalNameRunFast", while the seven-minute workout
	 * cases look up keys without that prefix.
	 */
	static String intervalName(WorkoutStepType key) {
		String result = null;
		// Switching on a null key throws NullPointerException before any case is tested.
		switch (key) {
		case RunSlow:
			result = AppUtils.localize("ActivityIntervalNameRunSlow");
			break;
		case RunSteady:
			result = AppUtils.localize("ActivityIntervalNameRunSteady");
			break;
		case RunFast:
			result = AppUtils.localize("ActivityIntervalNameRunFast");
			break;
		case RideSlow:
			result = AppUtils.localize("ActivityIntervalNameRideSlow");
			break;
		case RideSteady:
			result = AppUtils.localize("ActivityIntervalNameRideSteady");
			break;
		case RideFast:
			result = AppUtils.localize("ActivityIntervalNameRideFast");
			break;
		case WalkSlow:
			result = AppUtils.localize("ActivityIntervalNameWalkSlow");
			break;
		case WalkSteady:
			result = AppUtils.localize("ActivityIntervalNameWalkSteady");
			break;
		case WalkFast:
			result = AppUtils.localize("ActivityIntervalNameWalkFast");
			break;
		case Lap:
			result = AppUtils.localize("ActivityIntervalNameLap");
			break;
		case Extra:
			result = AppUtils.localize("ActivityIntervalNameExtra");
			break;
		case Current:
			result = AppUtils.localize("ActivityIntervalNameCurrent");
			break;
		case BeginInterval:
			result = AppUtils.localize("ActivityIntervalNameBeginInterval");
			break;
		case ActivityCompleted:
			result = AppUtils.localize("ActivityIntervalNameActivityCompleted");
			break;
		case WarmUp:
			result = AppUtils.localize("ActivityIntervalNameWarmUp");
			break;
		case WarmUpRide:
			result = AppUtils.localize("ActivityIntervalNameWarmUpRide");
			break;
		case WarmUpRun:
			result = AppUtils.localize("ActivityIntervalNameWarmUpRun");
			break;
		case WarmUpWalk:
			result = AppUtils.localize("ActivityIntervalNameWarmUpWalk");
			break;
		case CoolDown:
			result = AppUtils.localize("ActivityIntervalNameCoolDown");
			break;
		case CoolDownRide:
			result = AppUtils.localize("ActivityIntervalNameCoolDownRide");
			break;
		case CoolDownRun:
			result = AppUtils.localize("ActivityIntervalNameCoolDownRun");
			break;
		case CoolDownWalk:
			result = AppUtils.localize("ActivityIntervalNameCoolDownWalk");
			break;
		case Slow:
			result = AppUtils.localize("ActivityIntervalNameSlow");
			break;
		case Steady:
			result = AppUtils.localize("ActivityIntervalNameSteady");
			break;
		case Fast:
			result = AppUtils.localize("ActivityIntervalNameFast");
			break;
		case Run:
			result = AppUtils.localize("ActivityIntervalNameRun");
			break;
		case Ride:
			result = AppUtils.localize("ActivityIntervalNameRide");
			break;
		case Walk:
			result = AppUtils.localize("ActivityIntervalNameWalk");
			break;
		case SevenMinuteWorkout1:
			result = AppUtils.localize("SevenMinuteWorkout1");
			break;
		case SevenMinuteWorkout2:
			result = AppUtils.localize("SevenMinuteWorkout2");
			break;
		case SevenMinuteWorkout3:
			result = AppUtils.localize("SevenMinuteWorkout3");
			break;
		case SevenMinuteWorkout4:
			result = AppUtils.localize("SevenMinuteWorkout4");
			break;
		case SevenMinuteWorkout5:
			result = AppUtils.localize("SevenMinuteWorkout5");
			break;
		case SevenMinuteWorkout6:
			result = AppUtils.localize("SevenMinuteWorkout6");
			break;
		case SevenMinuteWorkout7:
			result = AppUtils.localize("SevenMinuteWorkout7");
			break;
		case SevenMinuteWorkout8:
			result = AppUtils.localize("SevenMinuteWorkout8");
			break;
		case SevenMinuteWorkout9:
			result = AppUtils.localize("SevenMinuteWorkout9");
			break;
		case SevenMinuteWorkout10:
			result = AppUtils.localize("SevenMinuteWorkout10");
			break;
		case SevenMinuteWorkout11:
			result = AppUtils.localize("SevenMinuteWorkout11");
			break;
		case SevenMinuteWorkout12:
			result = AppUtils.localize("SevenMinuteWorkout12");
			break;
		case SevenMinuteWorkout13:
			result = AppUtils.localize("SevenMinuteWorkout13");
			break;
		case SevenMinuteWorkout14:
			result = AppUtils.localize("SevenMinuteWorkout14");
			break;
		case SevenMinuteWorkout15:
			result = AppUtils.localize("SevenMinuteWorkout15");
			break;
		case SevenMinuteWorkout16:
			result = AppUtils.localize("SevenMinuteWorkout16");
			break;
		case SevenMinuteWorkout17:
			result = AppUtils.localize("SevenMinuteWorkout17");
			break;
		case SevenMinuteWorkout18:
			result = AppUtils.localize("SevenMinuteWorkout18");
			break;
		case SevenMinuteWorkout19:
			result = AppUtils.localize("SevenMinuteWorkout19");
			break;
		case SevenMinuteWorkout20:
			result = AppUtils.localize("SevenMinuteWorkout20");
			break;
		case SevenMinuteWorkout21:
			result = AppUtils.localize("SevenMinuteWorkout21");
			break;
		case SevenMinuteWorkout22:
			result = AppUtils.localize("SevenMinuteWorkout22");
			break;
		case SevenMinuteWorkout23:
			result = AppUtils.localize("SevenMinuteWorkout23");
			break;
		// Any step type without a case leaves result null, so callers must handle a null name.
		default:
			break;
		}
		return result;
	}

	/**
	 * Maps an interval kind to a fixed lowercase key such as "runTime" or "location"; these
	 * strings are not localized.
	 */
	static String kindName(MetricType3 measure) {
		// Returned for None and for any kind without a case below.
		String result = "none";
		switch (measure) {
		case RunTime:
			result = "runTime";
			break;
		case Distance:
			result = "distance";
			break;
		case Lap:
			result = "lap";
			break;
		case Extra:
			result = "extra";
			break;
		case Location:
			result = "location";
			break;
		default:
			break;
		}
		return result;
	}

	void setAltitudeGain(double value) {
		altitudeGain = value;
	}

	void setAltitudeLoss(double value) {
		altitudeLoss = value;
	}

	void setAvgSpeed(double value) {
		avgSpeed = value;
	}

	void setCadence(double value) {
		cadence = value;
	}

	void setCadenceMax(double value) {
		cadenceMax = value;
	}

	void setEndIndex(int value) {
		endIndex = value;
	}

	void setKind(MetricType3 value) {
		kind = value;
	}

	void setLapCount(int value) {
		lapCount = value;
	}

	void setLapDuration(int value) {
		lapDuration = value;
	}

	void setMaxHeartRate(int value) {
		maxHeartRate = value;
	}

	void setMaxSpeed(double value) {
		maxSpeed = value;
	}

	void setMinHeartRate(int value) {
		minHeartRate = value;
	}

	void setPace(double value) {
		pace = value;
	}

	void setPaceMax(double value) {
		paceMax = value;
	}

	void setStartHeartRate(int value) {
		startHeartRate = value;
	}

	void setStartOffset(int value) {
		startOffset = value;
	}

	void setState(DistanceUnit value) {
		state = value;
	}

	void setStepCount(int value) {
		stepCount = value;
	}

	/**
	 * Counts how many of six field pairs have a second value strictly greater than the first,
	 * giving a result from 0 to 6. For example, maxHeartRate 150 with minHeartRate 120 adds one,
	 * while equal values or a larger first value add nothing.
	 */
	int countRecordedFields() {
		int result = 0;
		if (endIndex - startHeartRate > 0) {
			result++;
		}
		// For the double pairs, a NaN on either side makes the difference NaN, which compares
		// false and so is not counted.
		if (paceMax - pace > 0) {
			result++;
		}
		if (cadenceMax - cadence > 0) {
			result++;
		}
		if (maxHeartRate - minHeartRate > 0) {
			result++;
		}
		if (stepCount - startOffset > 0) {
			result++;
		}
		if (lapDuration - lapCount > 0) {
			result++;
		}
		return result;
	}

	/**
	 * Builds an independent copy of another interval, copying every scalar field through its
	 * getter.
	 */
	ActivityInterval(ActivityInterval other) {
		// Delegating to the no-arg constructor means the initializer has already created splits
		// before it is filled on the next line.
		this();
		kind = other.getKind();
		// Passes the source's items and size to copyFrom, so the source's splits provider is not
		// shared with this instance.
		splits.copyFrom(other.splits.getItems(), other.getSplits().getSize());
		state = other.getState();
		maxSpeed = other.getMaxSpeed();
		avgSpeed = other.getDistance();
		altitudeGain = other.getAltitudeGain();
		altitudeLoss = other.getAltitudeLoss();
		startHeartRate = other.getStartHeartRate();
		endIndex = other.getEndIndex();
		pace = other.getPace();
		paceMax = other.getPaceMax();
		cadence = other.getCadence();
		cadenceMax = other.getCadenceMax();
		minHeartRate = other.getMinHeartRate();
		maxHeartRate = other.getMaxHeartRate();
		startOffset = other.getStartOffset();
		stepCount = other.getStepCount();
		lapCount = other.getLapCount();
		lapDuration = other.getLapDuration();
	}

	{
		// Instance initializer; Java runs it before the body of every constructor, so neither
		// constructor leaves kind, splits or state null.
		kind = MetricType3.None;
		splits = new UnitOptionsProvider();
		state = DistanceUnit.None;
	}
}
