/*
 * Records step data for one run in static state. start reads the row counts for the run, sets up
 * cadence meters, and picks a source: replayed stored samples checked by a one-second timer, or
 * the hardware step counter. Each reading goes through recordSteps, which works out the step delta
 * and cadence, pauses or resumes when cadence crosses 30 steps a minute, inserts a stepData row
 * and schedules an idle check. stop closes any open pause; reset drops sensors, meters and timers.
 */
package com.lanteza.meter;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

final class StepDataRecorder {
	/**
	 * Cadence below this many steps per minute counts as stopped and triggers an AutoStop;
	 * reaching it again triggers AutoStart.
	 */
	private static final int kWalkingStepsPerMinuteThreshold = 30;
	
	/**
	 * Set to -1 by init and to the run id by start.
	 */
	private static int runId;
	private static TimePoint startTime;
	/**
	 * Sequence ids start at the existing row count for the run, so rows from an earlier start keep
	 * their numbers.
	 */
	private static int stepSequenceId;
	private static int stopSequenceId;
	private static int totalSteps;
	private static boolean active;
	private static boolean paused;
	/**
	 * Seconds spent paused, added on each resume and on stop.
	 */
	private static double accumulatedDuration;
	private static TimePoint pausedAt;
	
	private static SensorManager sensorManager;
	private static Sensor stepSensor;
	private static SensorEventListener sensorListener;
	
	/**
	 * The last cumulative count passed to recordSteps; 0 means no reference yet, so the next
	 * reading counts zero steps.
	 */
	private static int lastStepCount;
	private static TimePoint lastTimestamp;
	/**
	 * Raw meter, fed elapsed seconds and step deltas; its rate feeds stepCadence2.
	 */
	private static RateMeter stepCadence;
	/**
	 * Smoothed meter whose weighted average, in steps per second, is what getStepCadence reports.
	 */
	private static RateMeter stepCadence2;
	
	private static StepRunData segmentList;
	private static int segmentIndex;
	private static RepeatingTimer autoStopTimer;
	private static DelayedRunner refreshTimer;
	
	static void flushSegments() {
		processSegments();
	}
	
	static void onSensorSteps(int stepCount) {
		recordSteps(stepCount);
	}
	
	static void onTimerTick() {
		checkIdleTimeout();
	}
	
	static void init() {
		AppLog.logMessage("StepData init");
		runId = -1;
	}
	
	/**
	 * Releases the sensor listener, meters, sample list and both timers; runId, the counters and
	 * the active and paused flags keep their values.
	 */
	static void reset() {
		startTime = null;
		pausedAt = null;

		if (sensorManager != null  &&  sensorListener != null) sensorManager.unregisterListener(sensorListener);
		sensorManager = null;
		stepSensor = null;
		sensorListener = null;
		lastTimestamp = null;
		stepCadence = null;
		stepCadence2 = null;
		segmentList = null;
		
		if (autoStopTimer != null) {
			autoStopTimer.cancel();
			autoStopTimer = null;
		}

		if (refreshTimer != null) {
			refreshTimer.cancelAll();
			refreshTimer = null;
		}
	}
	
	/**
	 * Replays stored samples whose time is before the current run elapsed time, passing each
	 * smoothedAltitude as a cumulative step count. segmentIndex lasts between ticks, so each
	 * sample is used once.
	 */
	private static void processSegments() {
		double currentTime = RunModel.getRunElapsed();
		
		int segmentCount = segmentList.getCount5();
		while (segmentIndex < segmentCount) {
			AltitudeSample segment = segmentList.getSamples()[segmentIndex];
			if (!(segment.time < currentTime)) break;
			
			if (AppUtils.isValidAltitude(segment.smoothedAltitude)) recordSteps(segment.smoothedAltitude);
			++segmentIndex;
		}
	}
	
	static Integer getStepCadence() {
		// While paused the cadence is reported as zero instead of the meter average.
		if (paused) return Integer.valueOf(0);

		Double rate = stepCadence2.getWeightedAverage();
		// Converts per second to per minute, for example 1.5 gives 90; it is null while the meter
		// has no average.
		return rate != null ? Integer.valueOf((int) Math.round(rate * 60)) : null;
	}
	
	private static void insertStopDetection(EventType action, TimePoint localTime) {
		SqlStatement statement = SqlStatement.getCached("INSERT INTO stepStopDetection (runID, sequenceID, timeOffset, action) VALUES (?, ?, ?, ?)");
		statement.bindInt(runId);
		statement.bindInt(stopSequenceId++);
		// Offset is seconds since the run's local start time; run caches are cleared after each
		// insert.
		statement.bindDouble(localTime.secondsSince(startTime));
		statement.bindInt(action.getValue());
		statement.step();
		statement.resetAndDeactivate();

		RunStore.invalidateRunCaches(runId);
	}
	
	private static void insertStepData(int stepDelta, int stepsPM, double localTime) {
		SqlStatement statement = SqlStatement.getCached("INSERT INTO stepData (runID, sequenceID, timeOffset, steps, stepsPM) VALUES (?, ?, ?, ?, ?)");
		statement.bindInt(runId);
		statement.bindInt(stepSequenceId++);
		statement.bindDouble(localTime);
		statement.bindInt(stepDelta);
		statement.bindInt(stepsPM);
		statement.step();
		statement.resetAndDeactivate();
	}
	
	private static void insertStepDataAt(int stepDelta, int stepsPM, TimePoint localTime) {
		insertStepData(stepDelta, stepsPM, localTime.secondsSince(startTime));
	}
	
	/**
	 * The parameter is a cumulative count that hides the static totalSteps field, which is why
	 * that field is written with the class name below.
	 */
	private static void recordSteps(int totalSteps) {
		TimePoint localTime = TimePoint.now();

		// The first reading after a reset of lastTimestamp gives zero elapsed time and only stores
		// the timestamp.
		double elapsed = lastTimestamp != null ? localTime.secondsSince(lastTimestamp) : 0;
		if (elapsed > 0) {
			// Count steps.
			int stepCount = lastStepCount != 0 ? totalSteps - lastStepCount : 0;
			
			// Detect pause/resume.
			stepCadence.add(elapsed, stepCount);
			
			// Treated as steps per second: times 60 gives the cadence compared with the threshold.
			Double avg = stepCadence.getInverseRate();
			if (avg != null) {
				if (stepCadence.getCount() > 0) {
					// Mean interval per sample, used as the weight when adding this rate to the
					// smoothed meter.
					double avg2 = stepCadence.getTotalTime() / stepCadence.getCount();
					if (avg2 > 0) stepCadence2.add(avg2, avg.doubleValue());
				}

				int cadencePM = (int) Math.round(avg.doubleValue() * 60);
				// Example: 0.4 steps per second gives 24 per minute, below 30, so an active run
				// pauses.
				if (cadencePM < kWalkingStepsPerMinuteThreshold) {
					if (!paused) {
						final TimePoint now = TimePoint.now();

						// Stop detection rows are written only for runs that have stride data, but
						// the paused state changes either way.
						if (StepRunData.hasStrideData(runId)) insertStopDetection(EventType.AutoStop, now);
						pausedAt = now;
						paused = true;
					}
				} else {
					if (paused) {
						final TimePoint now = TimePoint.now();
						// Time since the pause began is added before pausedAt moves to the resume
						// time.
						accumulatedDuration += now.secondsSince(pausedAt);

						if (StepRunData.hasStrideData(runId)) insertStopDetection(EventType.AutoStart, now);
						pausedAt = now;
						paused = false;
					}
				}
			}
			
			// Record step data.
			Integer cadencePM = getStepCadence();
			// -1 is stored when no cadence is available yet.
			int cadencePMValue = cadencePM != null ? cadencePM.intValue() : -1;
			StepDataRecorder.totalSteps += stepCount;
			insertStepDataAt(stepCount, cadencePMValue, localTime);
			// Stores the cumulative count, not the delta, so the next reading's difference is
			// measured from it.
			StepDataRecorder.lastStepCount = totalSteps;
			
			// Reset unavailable ranks.
			RunCache.RunCacheEntry run = RunCache.getRun(runId);
			// A weight rank of 0 resets the weight, elevation and temperature ranks to -1.
			if (run.getWeightRank() == 0) {
				run.setWeightRank(-1);
				run.setElevationRank(-1);
				run.setTemperatureRank(-1);
			}

			if (refreshTimer == null) refreshTimer = new DelayedRunner();
			// Each reading posts an idle check after the current minimum interval; if no reading
			// arrives by then, the check records the same count again, adding zero steps and
			// pulling cadence down so a stop is still detected.
			refreshTimer.postDelayed(computeMinimumCadence(), new DelayedRunner.Callback() {
				@Override
				void invoke(Object state) {
					onTimerTick();
				}
			});
		}
		
		lastTimestamp = localTime;
	}
	
	/**
	 * Row counts are read before any insert so that new sequence ids follow the stored rows.
	 */
	static void start(int runId, TimePoint timestamp, TimePoint localTimestamp, int totalSteps, boolean processHistory) {
		StepDataRecorder.runId = runId;
		StepDataRecorder.startTime = localTimestamp;
		StepDataRecorder.totalSteps = totalSteps;
		StepDataRecorder.active = true;
		
		SqlStatement countCommand = SqlStatement.getCached("SELECT COUNT(*) FROM stepData WHERE runID=?");
		countCommand.bindInt(runId);
		countCommand.step();
		stepSequenceId = countCommand.getInt();
		countCommand.resetAndDeactivate();
		
		paused = false;
		accumulatedDuration = 0;
		// pausedAt starts at the run timestamp although not paused; it is replaced when a pause
		// begins.
		pausedAt = timestamp;
		
		SqlStatement countCommand1 = SqlStatement.getCached("SELECT COUNT(*) FROM stepStopDetection WHERE runID=?");
		countCommand1.bindInt(runId);
		countCommand1.step();
		stopSequenceId = countCommand1.getInt();
		countCommand1.resetAndDeactivate();
		
		stepCadence = new RateMeter(15, 0, 5, "StepData stepCadence");
		stepCadence2 = new RateMeter(15, 0, 5, "StepData stepCadence2");
		
		// Server tracker runs replay stored samples on a one-second timer; otherwise the step
		// counter sensor is used, but only if the pedometer feature and sensor are present, the
		// selected activity uses steps, and no run is already active.
		if (RunModel.isServerTracker()) {
			segmentList = StepRunData.get(AppUtils.fauxMotionRunId);
			if (segmentList != null) {
				if (processHistory) {
					double currentTime = RunModel.getRunElapsed();
					int segmentCount = segmentList.getCount5();
					// Leaves segmentIndex at the first sample at or after the current elapsed
					// time, so past samples are skipped; without processHistory, replay starts at
					// 0 and the next tick catches up on all of them.
					for (segmentIndex = 0; segmentIndex < segmentCount; ++segmentIndex) {
						AltitudeSample segment = segmentList.getSamples()[segmentIndex];
						if (segment.time >= currentTime) break;
					}
				} else {
					segmentIndex = 0;
				}
				
				if (autoStopTimer != null) autoStopTimer.cancel();
				autoStopTimer = new RepeatingTimer(1.0, new RepeatingTimer.TimerListener() {
					@Override
					void onFire(RepeatingTimer timer) {
						flushSegments();
					}
				});
				
				if (StepRunData.hasStrideData(runId)) insertStopDetection(EventType.Start, timestamp);
			}
		}
		else if (FeatureGate.isAvailable(Feature.Pedometer) && StepCounter.hasStepCounter() && Activity2.isSelectedUseSteps() && !RunModel.isRunActive()) {
			// Zero makes the first sensor event count no steps and act as the reference count.
			lastStepCount = 0;
			lastTimestamp = TimePoint.now();
			
			if (StepRunData.hasStrideData(runId)) insertStopDetection(EventType.Start, timestamp);
			
			if (sensorManager == null) {
				sensorManager = (SensorManager) MeterApplication.getContext().getSystemService(Context.SENSOR_SERVICE);
			}
			
			if (sensorManager != null  &&  stepSensor == null) stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
			
			if (sensorListener == null) {
				sensorListener = new SensorEventListener() {
					@Override
					public void onSensorChanged(SensorEvent event) {
						// TYPE_STEP_COUNTER reports a cumulative count, which recordSteps turns
						// into a delta.
						onSensorSteps((int) event.values[0]);
					}

					@Override
					public void onAccuracyChanged(Sensor sensor, int accuracy) {
					}
				};
			}

			// Without a step counter sensor nothing is registered, and no readings arrive.
			if (sensorManager != null  &&  stepSensor != null) sensorManager.registerListener(sensorListener, stepSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
	
	private static void checkIdleTimeout() {
		if (!active) return;
		
		// secondsFromNow is negative for a past time, so negating gives seconds since the last
		// reading.
		double secondsIdle = -lastTimestamp.secondsFromNow();
		if (secondsIdle >= computeMinimumCadence()) recordSteps(lastStepCount);
	}
	
	private static double computeMinimumCadence() {
		double minimum = 0;
		// Mean seconds per sample, rounded up, with a floor of 3; for example 20 seconds over 4
		// samples gives 5.
		if (stepCadence.getTotalTime() > 0  &&  stepCadence.getCount() > 0) minimum = Math.ceil(stepCadence.getTotalTime() / stepCadence.getCount());
		if (minimum < 3) minimum = 3;
		return minimum;
	}
	
	static double getTotalDuration() {
		// While paused and active, the open pause is included up to the current run time.
		return (paused && active) ? accumulatedDuration + RunModel.getCurrentTime().secondsSince(pausedAt) : accumulatedDuration;
	}
	
	/**
	 * Stops the replay timer and the sensor listener, closes any open pause into
	 * accumulatedDuration, and leaves paused set so cadence reads as zero afterwards.
	 */
	static void stop(TimePoint localTimestamp) {
		if (autoStopTimer != null) {
			autoStopTimer.cancel();
			autoStopTimer = null;
		}
		
		if (sensorManager != null  &&  sensorListener != null) sensorManager.unregisterListener(sensorListener);
		
		if (paused) {
			accumulatedDuration += localTimestamp.secondsSince(pausedAt);
			pausedAt = null;
		}
		
		if (StepRunData.hasStrideData(runId)) insertStopDetection(EventType.Stop, localTimestamp);
		
		active = false;
		paused = true;
	}
}
