package com.lanteza.meter;

/*
 * Metadata for a recorded interval
 */
final class ActivityInterval {
	// State
	private IntervalMeasure kind;
	/**
	 * Final and created in the instance initializer, so the copy constructor fills it in place.
	 */
	private final UnitOptionsProvider splits;
	private WheelUnits state;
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

	ActivityInterval() {
	}

	IntervalMeasure getKind() {
		return kind;
	}

	UnitOptionsProvider getSplits() {
		return splits;
	}

	WheelUnits getState() {
		return state;
	}

	double getMaxSpeed() {
		return maxSpeed;
	}

	/**
	 * Returns the avgSpeed field; setAvgSpeed and getDistance share the same value.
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
	 * Returns the localized name for the key, or null for a key with no case.
	 */
	static String intervalName(IntervalNameKey key) {
		String result = null;
		switch (key) {
		case RunSlow:
			result = AppUtils.getString("ActivityIntervalNameRunSlow");
			break;
		case RunSteady:
			result = AppUtils.getString("ActivityIntervalNameRunSteady");
			break;
		case RunFast:
			result = AppUtils.getString("ActivityIntervalNameRunFast");
			break;
		case RideSlow:
			result = AppUtils.getString("ActivityIntervalNameRideSlow");
			break;
		case RideSteady:
			result = AppUtils.getString("ActivityIntervalNameRideSteady");
			break;
		case RideFast:
			result = AppUtils.getString("ActivityIntervalNameRideFast");
			break;
		case WalkSlow:
			result = AppUtils.getString("ActivityIntervalNameWalkSlow");
			break;
		case WalkSteady:
			result = AppUtils.getString("ActivityIntervalNameWalkSteady");
			break;
		case WalkFast:
			result = AppUtils.getString("ActivityIntervalNameWalkFast");
			break;
		case Lap:
			result = AppUtils.getString("ActivityIntervalNameLap");
			break;
		case Extra:
			result = AppUtils.getString("ActivityIntervalNameExtra");
			break;
		case Current:
			result = AppUtils.getString("ActivityIntervalNameCurrent");
			break;
		case BeginInterval:
			result = AppUtils.getString("ActivityIntervalNameBeginInterval");
			break;
		case ActivityCompleted:
			result = AppUtils.getString("ActivityIntervalNameActivityCompleted");
			break;
		case WarmUp:
			result = AppUtils.getString("ActivityIntervalNameWarmUp");
			break;
		case WarmUpRide:
			result = AppUtils.getString("ActivityIntervalNameWarmUpRide");
			break;
		case WarmUpRun:
			result = AppUtils.getString("ActivityIntervalNameWarmUpRun");
			break;
		case WarmUpWalk:
			result = AppUtils.getString("ActivityIntervalNameWarmUpWalk");
			break;
		case CoolDown:
			result = AppUtils.getString("ActivityIntervalNameCoolDown");
			break;
		case CoolDownRide:
			result = AppUtils.getString("ActivityIntervalNameCoolDownRide");
			break;
		case CoolDownRun:
			result = AppUtils.getString("ActivityIntervalNameCoolDownRun");
			break;
		case CoolDownWalk:
			result = AppUtils.getString("ActivityIntervalNameCoolDownWalk");
			break;
		case Slow:
			result = AppUtils.getString("ActivityIntervalNameSlow");
			break;
		case Steady:
			result = AppUtils.getString("ActivityIntervalNameSteady");
			break;
		case Fast:
			result = AppUtils.getString("ActivityIntervalNameFast");
			break;
		case Run:
			result = AppUtils.getString("ActivityIntervalNameRun");
			break;
		case Ride:
			result = AppUtils.getString("ActivityIntervalNameRide");
			break;
		case Walk:
			result = AppUtils.getString("ActivityIntervalNameWalk");
			break;
		case SevenMinuteWorkout1:
			result = AppUtils.getString("SevenMinuteWorkout1");
			break;
		case SevenMinuteWorkout2:
			result = AppUtils.getString("SevenMinuteWorkout2");
			break;
		case SevenMinuteWorkout3:
			result = AppUtils.getString("SevenMinuteWorkout3");
			break;
		case SevenMinuteWorkout4:
			result = AppUtils.getString("SevenMinuteWorkout4");
			break;
		case SevenMinuteWorkout5:
			result = AppUtils.getString("SevenMinuteWorkout5");
			break;
		case SevenMinuteWorkout6:
			result = AppUtils.getString("SevenMinuteWorkout6");
			break;
		case SevenMinuteWorkout7:
			result = AppUtils.getString("SevenMinuteWorkout7");
			break;
		case SevenMinuteWorkout8:
			result = AppUtils.getString("SevenMinuteWorkout8");
			break;
		case SevenMinuteWorkout9:
			result = AppUtils.getString("SevenMinuteWorkout9");
			break;
		case SevenMinuteWorkout10:
			result = AppUtils.getString("SevenMinuteWorkout10");
			break;
		case SevenMinuteWorkout11:
			result = AppUtils.getString("SevenMinuteWorkout11");
			break;
		case SevenMinuteWorkout12:
			result = AppUtils.getString("SevenMinuteWorkout12");
			break;
		case SevenMinuteWorkout13:
			result = AppUtils.getString("SevenMinuteWorkout13");
			break;
		case SevenMinuteWorkout14:
			result = AppUtils.getString("SevenMinuteWorkout14");
			break;
		case SevenMinuteWorkout15:
			result = AppUtils.getString("SevenMinuteWorkout15");
			break;
		case SevenMinuteWorkout16:
			result = AppUtils.getString("SevenMinuteWorkout16");
			break;
		case SevenMinuteWorkout17:
			result = AppUtils.getString("SevenMinuteWorkout17");
			break;
		case SevenMinuteWorkout18:
			result = AppUtils.getString("SevenMinuteWorkout18");
			break;
		case SevenMinuteWorkout19:
			result = AppUtils.getString("SevenMinuteWorkout19");
			break;
		case SevenMinuteWorkout20:
			result = AppUtils.getString("SevenMinuteWorkout20");
			break;
		case SevenMinuteWorkout21:
			result = AppUtils.getString("SevenMinuteWorkout21");
			break;
		case SevenMinuteWorkout22:
			result = AppUtils.getString("SevenMinuteWorkout22");
			break;
		case SevenMinuteWorkout23:
			result = AppUtils.getString("SevenMinuteWorkout23");
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Returns a fixed identifier for each measure; anything unmatched gives "none".
	 */
	static String kindName(IntervalMeasure measure) {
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

	void setKind(IntervalMeasure value) {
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

	void setState(WheelUnits value) {
		state = value;
	}

	void setStepCount(int value) {
		stepCount = value;
	}

	/**
	 * Counts the field pairs whose second value exceeds the first; 0 to 6 result.
	 */
	int countRecordedFields() {
		int result = 0;
		// Each check subtracts one field from its pair, so equal or reversed values add nothing.
		if (endIndex - startHeartRate > 0) {
			result++;
		}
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

	ActivityInterval(ActivityInterval other) {
		// this() runs the initializer, giving a fresh splits object before the other's items are
		// copied in.
		this();
		kind = other.getKind();
		// Splits are copied by content, so the two intervals do not share one provider.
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
		// Defaults so a new interval never starts with a null kind or state.
		kind = IntervalMeasure.None;
		splits = new UnitOptionsProvider();
		state = WheelUnits.None;
	}
}
