/*
 * Records sensor readings for one run into the heartRateData, sensorData and
 * bikeSpeedStopDetection tables, with all state held in static fields. init resets the state and
 * subscribes to three notifications. start binds a run and picks up existing row counts. A
 * repeating timer then calls recordSamples, which writes heart rate and sensor rows, tracks stop
 * and start events, and feeds a rolling power average. stop closes any open pause, and release
 * unsubscribes and cancels the timer. Each insert uses a sequence counter that increments in
 * memory, so the counters must be seeded by start before samples are written.
 */
package com.lanteza.meter;

final class SensorDataTracker {
   /**
    * Run that every insert is keyed to. init sets it to -1, and start assigns it.
    */
   private static int runId;
   /**
    * Zero point for every timeOffset written, measured in seconds with secondsSince.
    */
   private static TimePoint startSample;
   private static boolean started;
   /**
    * Next sequenceID for sensorData rows. start seeds it from the existing row count.
    */
   private static int sampleCount;
   /**
    * Next sequenceID for stop and start event rows. Being non-zero also means the run already has
    * events, which decides whether Start and Stop get recorded.
    */
   private static int stopEventCount;
   private static boolean paused;
   /**
    * Running total of seconds spent paused, added up from secondsSince values each time a pause
    * ends.
    */
   private static double pausedDistance;
   private static TimePoint pausedSample;
   private static boolean autoPaused;
   private static int lastSequence;
   private static long lastTimeOffset;
   /**
    * Loaded from the profile's wheel size in start. A positive value turns on the speed-based stop
    * detection in recordSamples.
    */
   private static double thresholdPower;
   private static RepeatingTimer sampleTimer;
   private static TimePoint previousSample;
   private static RateMeter averagePower;
   private static Activity2 activity;
   private static ValueSink timeChangeListener;

   /**
    * The tracker counts as connected when a sensor is active, or else when the run model uses a
    * server tracker.
    */
   private static boolean isSensorConnected() {
      if (isSensorActive()) {
         return true;
      } else {
         return RunModel.isServerTracker();
      }
   }

   /**
    * Which readiness check applies depends on the device capability flag. Without it, an
    * unconnected registered device is enough, as long as Bluetooth can scan.
    */
   static boolean isSensorActive() {
      if (DeviceCapabilities.isWahooEnabled()) {
         return WahooConnector.isAnyReady();
      } else {
         return SensorRegistry.hasUnconnectedDevice() && BluetoothManager2.canScan();
      }
   }

   private static void insertStopEvent(EventType action, double offset) {
      SqlStatement statement = SqlStatement.getCached("INSERT INTO bikeSpeedStopDetection (runID, sequenceID, timeOffset, action) VALUES (?, ?, ?, ?)");
      statement.bindInt(runId);
      // The post-increment hands out sequence ids 0, 1, 2 and so on in call order. Cached data for
      // the run is invalidated after each insert.
      statement.bindInt(stopEventCount++);
      statement.bindDouble(offset);
      statement.bindInt(action.getValue());
      statement.step();
      statement.resetAndDeactivate();
      RunStore.invalidateRunCaches(runId);
   }

   private static void recordStopAction(EventType action, TimePoint timestamp) {
      // The event offset is the number of seconds from startSample to the given timestamp.
      insertStopEvent(action, timestamp.secondsSince(startSample));
   }

   private static void recordSamples() {
      int hearRate = 0;
      boolean hasHeartRate = false;
      boolean serverTracker = RunModel.isServerTracker();
      // When there is no server tracker and no active run, heart rate comes from the device
      // capability reading. Otherwise it is interpolated from the run's series at the current
      // elapsed time, and only while the run is Running or Stopped.
      if (!serverTracker && !RunModel.isRunActive()) {
         Integer id = DeviceCapabilities.getHeartRateSensorId();
         if (id != null && AppUtils.isValidHeartRate(id)) {
            hearRate = id;
            hasHeartRate = true;
         }
      } else {
         RunState runState = RunModel.getRunState();
         if (runState == RunState.Running || runState == RunState.Stopped) {
            int streamRunId = serverTracker ? AppUtils.sensorRunId : RunModel.getRunId();
            ValueSource series = EnergySeries.create(streamRunId);
            if (series != null) {
               Integer value = series.heartRateAtTimeInterp(RunModel.getRunElapsed(), false);
               if (value != null) {
                  hearRate = value;
                  hasHeartRate = true;
               }
            }
         }
      }

      TimedValue wheelReading = RunModel.getRunTimeSnapshot(false);
      int count = -1;
      long timestamp = -1L;
      boolean hasCrank = false;
      if (wheelReading != null) {
         count = wheelReading.count;
         timestamp = wheelReading.timestamp;
         hasCrank = true;
      }

      int cadence = -1;
      boolean hasCadence = false;
      TimedIndex cadenceReading = RunModel.getCurrentLap(false);
      if (cadenceReading != null) {
         cadence = cadenceReading.index;
         hasCadence = true;
      }

      int power = -1;
      int powerBalance = -1;
      boolean hasPower = false;
      IndexRange powerReading = RunModel.getRunSteps(false);
      if (powerReading != null) {
         power = powerReading.start;
         powerBalance = powerReading.end;
         hasPower = true;
      }

      TimePoint now = RunModel.getCurrentTime();
      int boundHr;
      int bindSeq;
      int countChanged;
      if (hasHeartRate) {
         // The heart rate sequenceID comes from the row count in the database, not from an
         // in-memory counter.
         SqlStatement statement = SqlStatement.getCached("SELECT COUNT(*) FROM heartRateData WHERE runID=?");
         statement.bindInt(runId);
         statement.step();
         int heartRateCount = statement.getInt();
         statement.resetAndDeactivate();
         double heartRateOffset = now.secondsSince(startSample);
         SqlStatement insertHeartRate = SqlStatement.getCached("INSERT INTO heartRateData (runID, sequenceID, timeOffset, heartRate) VALUES (?, ?, ?, ?)");
         boundHr = heartRateCount;
         // If the first heart rate sample arrives more than 60 s after start, a copy of it is
         // first stored at offset 0. For example, a first sample at 75 s writes rows (0, 0.0) and
         // (1, 75.0), so the series starts at zero.
         if (boundHr == 0) {
            if (heartRateOffset > 60.0D) {
               bindSeq = 0;
               insertHeartRate.bindInt(runId);
               insertHeartRate.bindInt(bindSeq);
               insertHeartRate.bindDouble(0.0D);
               insertHeartRate.bindInt(hearRate);
               insertHeartRate.step();
               insertHeartRate.resetAndDeactivate();
               ++boundHr;
            }
         }

         countChanged = boundHr;
         insertHeartRate.bindInt(runId);
         insertHeartRate.bindInt(countChanged);
         insertHeartRate.bindDouble(heartRateOffset);
         insertHeartRate.bindInt(hearRate);
         insertHeartRate.step();
         insertHeartRate.resetAndDeactivate();
         RunCache.RunCacheEntry item = RunCache.getRun(runId);
         // A pace rank of 0 is replaced with -1, and the heart rate rank is set to -1 as well, now
         // that heart rate data exists.
         if (item != null && item.getPaceRank() == 0) {
            item.setPaceRank(-1);
            item.setHeartRateRank(-1);
         }
      }

      // A sensor row is written when any reading is present, or when the run already has wheel,
      // crank or power statistics. Missing readings keep their -1 defaults.
      if (hasCrank || hasCadence || hasPower || hasSensorSource()) {
         double sensorDataOffest = now.secondsSince(startSample);
         SqlStatement insertSensor = SqlStatement.getCached("INSERT INTO sensorData (runID, sequenceID, timeOffset, wheelRPM, accumWheelRevs, crankRPM, power, powerBalance) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
         bindSeq = sampleCount;
         if (bindSeq == 0) {
            if (sensorDataOffest > 60.0D) {
               // Backfill empty rows for the key offsets recorded before sensor data started
               SeriesKeyIndex index = new SeriesKeyIndex(runId);
               // Stops at the first key not below the current offset. With keys 0, 30, 60 and 90
               // and an offset of 75, empty rows go in at 0, 30 and 60, and the real row then
               // takes sequence 3.
               if (index.hasMultipleKeys()) {
                  int[] keys = index.getKeys();

                  for (int key : keys) {
                     double keyOffset = key;
                     if (!(keyOffset < sensorDataOffest)) {
                        break;
                     }

                     insertSensor.bindInt(runId);
                     insertSensor.bindInt(sampleCount++);
                     insertSensor.bindDouble(keyOffset);
                     insertSensor.bindInt(-1);
                     insertSensor.bindInt(-1);
                     insertSensor.bindInt(-1);
                     insertSensor.bindInt(-1);
                     insertSensor.bindInt(-1);
                     insertSensor.step();
                     insertSensor.resetAndDeactivate();
                  }
               }
            }
         }

         insertSensor.bindInt(runId);
         insertSensor.bindInt(sampleCount++);
         insertSensor.bindDouble(sensorDataOffest);
         // The wheel reading's count fills wheelRPM, its timestamp is truncated to int for
         // accumWheelRevs, and the lap index fills crankRPM.
         insertSensor.bindInt(count);
         insertSensor.bindInt((int)timestamp);
         insertSensor.bindInt(cadence);
         insertSensor.bindInt(power);
         insertSensor.bindInt(powerBalance);
         insertSensor.step();
         insertSensor.resetAndDeactivate();
         RunCache.RunCacheEntry item = RunCache.getRun(runId);
         if (item != null) {
            // Ranks still at 0 are set to -1 for whichever kind of reading was just stored.
            if (item.getPowerRank() == 0 && hasCrank) {
               item.setPowerRank(-1);
               item.setStepRank(-1);
               item.setCalorieRank(-1);
            }

            if (item.getCadenceRank() == 0 && hasCadence) {
               item.setCadenceRank(-1);
            }

            if (item.getAltitudeRank() == 0 && hasPower) {
               item.setAltitudeRank(-1);
            }
         }
      }

      if (thresholdPower > 0.0D) {
         if (hasCrank && AppUtils.isValidValue(count)) {
            // A Start event is written at offset 0 only if the run has no stop events yet.
            if (stopEventCount == 0) {
               insertStopEvent(EventType.Start, 0.0D);
            }

            double speed = AppUtils.speedCorrection(count, thresholdPower);
            // Each drop below the stopped threshold records one AutoStop and opens a pause. When
            // speed recovers, the pause length is added to pausedDistance and one AutoStart is
            // recorded. The paused flag keeps these events from repeating.
            if (speed < AppUtils.bikeSpeedStoppedThreshold) {
               if (!paused) {
                  recordStopAction(EventType.AutoStop, now);
                  pausedSample = now;
                  paused = true;
               }
            } else if (paused) {
               pausedDistance += now.secondsSince(pausedSample);
               recordStopAction(EventType.AutoStart, now);
               pausedSample = now;
               paused = false;
            }

            if (autoPaused) {
               autoPaused = false;
            }
         } else if (RevolutionStats.hasWheelRPM(runId)) {
            // autoPaused is set once a pause has lasted longer than the activity type's auto-pause
            // delay, and only while the run model reports the sensor as not enabled.
            if (!autoPaused && paused && now.secondsSince(pausedSample) > activity.getType().getAutoPauseDelay() && !RunModel.isSensorEnabled()) {
               autoPaused = true;
            }

            // When auto-pause is on and has triggered, the run model's sensor state decides
            // whether to pause or resume. Otherwise a missing valid reading records an AutoStop if
            // not already paused.
            if (AppUtils.autoPauseEnabled && autoPaused) {
               if (RunModel.isSensorEnabled()) {
                  if (!paused) {
                     recordStopAction(EventType.AutoStop, now);
                     pausedSample = now;
                     paused = true;
                  }
               } else if (paused) {
                  pausedDistance += now.secondsSince(pausedSample);
                  recordStopAction(EventType.AutoStart, now);
                  pausedSample = now;
                  paused = false;
               }
            } else if (!paused) {
               recordStopAction(EventType.AutoStop, now);
               pausedSample = now;
               paused = true;
            }
         }
      }

      if (hasPower) {
         double powerInterval = now.secondsSince(previousSample);
         // Each power reading is weighted by the seconds since the previous sample. A zero or
         // negative interval adds nothing.
         if (powerInterval > 0.0D) {
            averagePower.add(powerInterval, power);
         }
      }

      // Kept for the next call, where it supplies the interval for the power weighting.
      previousSample = now;
      lastSequence = count;
      lastTimeOffset = timestamp;
   }

   static boolean isAutoPaused() {
      // Always false while auto-pause is turned off, whatever the stored flag says.
      return !AppUtils.autoPauseEnabled ? false : autoPaused;
   }

   static void start(int theRunId, TimePoint timestamp, TimePoint currentTime) {
      // Does nothing while the run model has an active run.
      if (!RunModel.isRunActive()) {
         runId = theRunId;
         startSample = currentTime;
         started = true;
         SqlStatement statement = SqlStatement.getCached("SELECT COUNT(*) FROM sensorData WHERE runID=?");
         statement.bindInt(theRunId);
         statement.step();
         // Seeding from the existing row counts makes new sequence ids continue after rows already
         // stored for this run.
         sampleCount = statement.getInt();
         statement.resetAndDeactivate();
         paused = false;
         pausedDistance = 0.0D;
         pausedSample = timestamp;
         autoPaused = false;
         statement = SqlStatement.getCached("SELECT COUNT(*) FROM bikeSpeedStopDetection WHERE runID=?");
         statement.bindInt(theRunId);
         statement.step();
         stopEventCount = statement.getInt();
         statement.resetAndDeactivate();
         lastTimeOffset = -1L;
         previousSample = TimePoint.now();
         // The rolling average that getAveragePower reads. It exists only after start has run.
         averagePower = new RateMeter(3.0D, 0.0D, 2, "SensorData averagePower3Sec");
         RunStore.UserProfile settings = RunStore.getUserProfile(theRunId);
         thresholdPower = settings.getWheelSize();
         // A Start event is recorded when the run already has events, or when the wheel size is
         // positive and a power sensor is present.
         if (stopEventCount > 0 || settings.getWheelSize() > 0.0D && DeviceCapabilities.getPowerSensor() != null) {
            recordStopAction(EventType.Start, timestamp);
         }

         refreshSource();
         // When connected, one sample is taken at once and the repeating timer starts.
         if (isSensorConnected()) {
            recordSamples();
            startTimer();
         }

      }
   }

   static double getTotalDistance() {
      double adjustedDistance = pausedDistance;
      // An open pause is added up to now. For example, 30 s already stored plus a pause begun 12 s
      // ago gives 42.
      if (paused && started) {
         TimePoint currentTime = RunModel.getCurrentTime();
         adjustedDistance += currentTime.secondsSince(pausedSample);
      }

      return adjustedDistance;
   }

   static void stop(TimePoint timestamp) {
      if (!RunModel.isRunActive()) {
         stopTimer();
         // An open pause is closed at the stop timestamp before the final event is written.
         if (paused) {
            pausedDistance += timestamp.secondsSince(pausedSample);
            pausedSample = null;
         }

         if (stopEventCount > 0) {
            recordStopAction(EventType.Stop, timestamp);
         }

         autoPaused = false;
         // Left as paused, with started cleared, so getTotalDistance stops growing after stop.
         paused = true;
         started = false;
      }
   }

   static void init() {
      AppLog.logMessage("SensorData init");
      runId = -1;
      startSample = null;
      started = false;
      sampleCount = 0;
      stopEventCount = 0;
      paused = false;
      pausedDistance = 0.0D;
      pausedSample = null;
      lastSequence = -1;
      lastTimeOffset = -1L;
      thresholdPower = 0.0D;
      // Any timer from an earlier session is cancelled before a new one can be created.
      if (sampleTimer != null) {
         sampleTimer.cancel();
         sampleTimer = null;
      }

      previousSample = null;
      averagePower = null;
      refreshSource();
      // One listener serves all three channels, and each notification is routed by its channel
      // name.
      timeChangeListener = new ValueSink() {
         @Override
         public void put(String channel, Object value) {
            switch (channel) {
               case "DeviceSubsystemStateChangedNotification":
                  SensorDataTracker.onDeviceStateChanged();
                  break;
               case "UIApplicationSignificantTimeChangeNotification":
                  SensorDataTracker.onSignificantTimeChange();
                  break;
               case "ActivitySetSelectedActivityNotification":
                  SensorDataTracker.onSelectionChanged();
                  break;
               default:
                  break;
            }

         }
      };
      NotificationCenter.subscribe("DeviceSubsystemStateChangedNotification", timeChangeListener);
      NotificationCenter.subscribe("ActivitySetSelectedActivityNotification", timeChangeListener);
      NotificationCenter.subscribe("UIApplicationSignificantTimeChangeNotification", timeChangeListener);
   }

   static void release() {
      if (timeChangeListener != null) {
         NotificationCenter.unsubscribeAll(timeChangeListener);
         timeChangeListener = null;
      }

      startSample = null;
      activity = null;
      pausedSample = null;
      if (sampleTimer != null) {
         sampleTimer.cancel();
         sampleTimer = null;
      }

   }

   static Integer getAveragePower() {
      Integer averageWatts;
      // Reports 0 while paused. Otherwise it reports the rounded weighted average, so 212.6
      // becomes 213, or null when there is no average.
      if (paused) {
         averageWatts = 0;
      } else {
         Double average = averagePower.getWeightedAverage();
         averageWatts = average != null ? Integer.valueOf((int)Math.round(average.doubleValue())) : null;
      }

      return averageWatts;
   }

   private static void startTimer() {
      // At most one timer exists at a time, and one is created only while connected. Each tick
      // calls onTimerFired.
      if (sampleTimer == null && isSensorConnected()) {
         sampleTimer = new RepeatingTimer(AppUtils.sensorsInterval, new RepeatingTimer.TimerListener() {
            @Override
            void onFire(RepeatingTimer source) {
               SensorDataTracker.onTimerFired();
            }
         });
      }

   }

   private static void sampleIfRunning() {
      RunState state = RunModel.getRunState();
      // After a device state change, sampling resumes only while the run is Running.
      if (state == RunState.Running && isSensorConnected()) {
         recordSamples();
         startTimer();
      }

   }

   private static void stopTimer() {
      if (sampleTimer != null) {
         sampleTimer.cancel();
         sampleTimer = null;
      }

   }

   private static void refreshSource() {
      activity = RunModel.getActiveActivity();
   }

   private static void refreshSampling() {
      // On each tick, a sample is recorded while connected. If the connection is lost, the timer
      // is stopped.
      if (isSensorConnected()) {
         recordSamples();
      } else {
         stopTimer();
      }

   }

   private static void restartTimer() {
      // After a significant time change, the timer is recreated, but only if one was already
      // running.
      if (sampleTimer != null) {
         stopTimer();
         startTimer();
      }

   }

   private static boolean hasSensorSource() {
      return RevolutionStats.hasWheelRPM(runId) || RevolutionStats.hasCrankRPM(runId) || RevolutionStats.hasPower(runId);
   }

   static void onTimerFired() {
      refreshSampling();
   }

   static void onDeviceStateChanged() {
      sampleIfRunning();
   }

   static void onSignificantTimeChange() {
      restartTimer();
   }

   static void onSelectionChanged() {
      // Reloads the activity whose type supplies the auto-pause delay.
      refreshSource();
   }
}
