/*
 * Turns a stream of track points into climb, grade and altitude statistics held in three rate
 * meters. apply drops samples with no accuracy, zero altitudes before altitudeReached is set, and
 * outliers, and holds back the first baseline until both GPS accuracy scores reach the start
 * minimum. Climb and altitude are weighted by GPS distance, while grade is weighted by
 * wheel-sensor distance when a speed source has a valid timestamp. start resets the per-lap state
 * and rebuilds the meters, and the constructor rebuilds them whenever the selected activity
 * changes.
 */
package com.lanteza.meter;

final class ElevationTracker extends AbstractSlot {
	private Activity2 activity;
	private RateMeter gradeStat;
	private RateMeter climbStat;
	private RateMeter altitudeStat;
	private TrackPoint lastSample;
	private boolean altitudeReached;
	/**
	 * -1 means no earlier speed-source timestamp has been seen; start puts it back to -1.
	 */
	private long lastTime = -1;
	private ValueSink activitySelectedListener = new ValueSink() {
		@Override
		public void put(String key, Object val) {
			switch (key) {
			case "ActivitySetSelectedActivityNotification":
				ElevationTracker.this.initStats();
				return;
			default:
				return;
			}
		}
	};

	private void initStats() {
		// With no active activity the meters are left as they were, so they stay null until an
		// activity exists.
		Activity2 activity = RunModel.getActiveActivity();
		this.activity = activity;
		if (activity != null) {
			this.climbStat = new RateMeter(activity.getType().getAscent(), 0, 30, "LPAltimeter climb");
			this.gradeStat = new RateMeter(activity.getType().getGrade(), 0, 30, "LPAltimeter grade");
			this.altitudeStat = new RateMeter(activity.getType().getAltitude(), 0, 30, "LPAltimeter longAltitude");
		}
	}
	
	@Override
	void apply(TrackPoint sample, RunState runState) {
		if (!(sample.getAccuracyValue() > 0)) {
			/*
			 * Ignore samples with no accuracy
			 */
			return;
		}
		if (sample.getAltitude() == 0 && !this.altitudeReached) {
			/*
			 * Ignore invalid altitude samples, at the beginning
			 */
			return;
		}
		// The first kept sample becomes the baseline only when both the horizontal and overall
		// accuracy scores meet the minimum; otherwise it is dropped and the next sample is tried.
		if (this.lastSample == null) {
			if (GpsStatusTracker.horizontalAccuracyScore(sample.getAccuracy()) >= AppUtils.minGPSStatusForStart &&
					GpsStatusTracker.accuracyScore(sample.getAccuracyValue()) >= AppUtils.minGPSStatusForStart) {
				this.lastSample = sample;
			}
			return;
		}
		// The non-short-circuit | runs both the horizontal and the vertical check.
		boolean outlier = 
				LocationCuller.isHorizontalOutlier(this.lastSample, sample, this.activity, false, OutlierMode.None) | 
				LocationCuller.isVerticalOutlier(this.lastSample, sample, this.activity, false, OutlierMode.None);
		if (outlier) {
			// An outlier leaves lastSample unchanged, so the next delta is measured from the last
			// good sample.
			return;
		}
		if (sample.getAltitude() != 0 && sample.getAltitude() < 100) {
			this.altitudeReached = true;
		}
		double altitudeDelta = sample.getAltitude() - this.lastSample.getAltitude();
		double distanceDelta = sample.distanceFromPrevious(this.lastSample);
		// Climb and altitude take a sample only when the GPS distance moved is positive, using
		// that distance as its weight.
		if (distanceDelta > 0) {
			if (this.climbStat != null) {
				this.climbStat.add(distanceDelta, altitudeDelta);
			}
			if (this.altitudeStat != null) {
				this.altitudeStat.add(distanceDelta, sample.getAltitude());
			}
		}
		// Grade uses its own distance, starting from zero, so a sample with neither a wheel nor a
		// position change adds zero weight.
		distanceDelta = 0.0;
		double normalLatitude = sample.getLatitude() - this.lastSample.getLatitude();
		if (normalLatitude < 0) { normalLatitude = -normalLatitude; }
		double normalLongitude = sample.getLongitude() - this.lastSample.getLongitude();
		if (normalLongitude < 0) { normalLongitude = -normalLongitude; }
		TimedValue timedValue = DeviceCapabilities.getSpeedSource();
		if (timedValue != null && AppUtils.isValidTime(timedValue.timestamp)) {
			long timingDelta = -1;
			// The first valid speed-source timestamp only records lastTime, and distance starts
			// from the next one.
			if (AppUtils.isValidTime(this.lastTime)) {
				timingDelta = timedValue.timestamp - this.lastTime;
				if (timingDelta > 0) {
					double wheelSize = BikeStore.getWheelSize(this.activity);
					if (wheelSize > 0) {
						distanceDelta = AppUtils.wheelRevDistance((int) timingDelta, wheelSize);
					}
				}
			}
			this.lastTime = timedValue.timestamp;
		} else if(normalLatitude > 0 || normalLongitude > 0) {
			distanceDelta = sample.distanceToPoint(this.lastSample);
		}
		if (gradeStat != null) {
			gradeStat.add(distanceDelta, altitudeDelta);
		}
		this.lastSample = sample;
	}

	@Override
	void start(int lapNum, TimePoint startTime, TimePoint pauseTime, TimePoint resumeTime, double startDistance) {
		super.start(lapNum, startTime, pauseTime, resumeTime, startDistance);
		this.lastSample = null;
		this.lastTime = -1;
		this.altitudeReached = false;
		this.initStats();
	}

	Double getClimb() {
		return this.climbStat != null ? this.climbStat.getInverseRate() : null;
	}

	Double getGrade() {
		Double result = this.gradeStat != null ? this.gradeStat.getInverseRate() : null;
		// The ratio becomes a percentage, so 0.05 gives 5.0, and with no meter or no rate this
		// returns 0.0 rather than null.
		return result != null ? result * 100.0 : 0.0;
	}

	Double getAltitude() {
		return this.altitudeStat != null ? this.altitudeStat.getWeightedAverage() : null;
	}

	ElevationTracker() {
		NotificationCenter.subscribe("ActivitySetSelectedActivityNotification", this.activitySelectedListener);
	}
}
