package com.lanteza.meter;

import app.packet.d3_2;
import app.packet.d_2;
import app.packet.e3_2;
import app.packet.e_2;
import app.packet.g3_2;
import app.packet.h1_2;
import app.packet.i1_2;
import app.packet.i5_2;
import app.packet.j1_2;
import app.packet.j5_2;
import app.packet.k1_2;
import app.packet.n0_2;
import app.packet.o0_2;
import app.packet.o3_2;
import app.packet.s4_2;
import app.packet.t4_2;
import app.packet.t5_2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Imports a FIT file by receiving parsed messages through callbacks. Records that share a
 * timestamp are merged and written out as one point.
 */
final class FitFileImporter extends BaseImporter implements e_2, j5_2, e3_2, t4_2, j1_2 {
   private n0_2 startTime = null;

   private boolean useCadenceFields;
   private boolean useExtendedFields;

   private i5_2 sessionSummary;
   private boolean hasSessionSummary;
   private boolean timerEventSeen;

   private s4_2 pendingRecord;
   private boolean hasPendingRecord;
   /**
    * Running state used to derive intervals and distance steps between consecutive records.
    */
   private double lastTimestamp;
   private double lastLatitude;
   private double lastLongitude;
   private double lastDistance;

   FitFileImporter() {
      setDeviceImport(true);
   }

   private double distanceBetween(double lat1, double lon1, double lat2, double lon2) {
      TrackPoint point1 = new TrackPoint(lat1, lon1);
      TrackPoint point2 = new TrackPoint(lat2, lon2);
      return AppUtils.geoDistance(point1, point2);
   }

   /**
    * Writes the buffered record into the activity. Every other message type calls this first, so
    * points stay in time order.
    */
   private void flushPendingRecord() {
      if (!hasPendingRecord) {
         return;
      }

      double timestamp;
      n0_2 recordTime = pendingRecord.e();
      // A record without a timestamp only contributes a location and an altitude; no timed samples
      // are added.
      if (recordTime == null) {
         Integer latitude = pendingRecord.F();
         Integer longitude = pendingRecord.G();
         if (latitude != null && longitude != null) {
            addLocation(ActivityMapper.intToDegrees(latitude), ActivityMapper.intToDegrees(longitude));
         }

         Float altitude = pendingRecord.z();
         if (altitude != null) {
            double height = altitude;
            // Zero altitude is skipped unless allowed, and values at or below -9999 are treated as
            // missing.
            if ((height != 0 || allowsZeroAltitude()) && height > -9999) {
               addAltitude(height);
            }
         }
      }
      else {
         // Seconds since the start of the activity.
         timestamp = recordTime.g() - startTime.g();

         double latitude;
         double longitude;
         double distance = 0;
         Integer coordLatitude = pendingRecord.F();
         Integer coordLongitude = pendingRecord.G();
         if (coordLatitude != null && coordLongitude != null) {
            latitude = ActivityMapper.intToDegrees(coordLatitude);
            longitude = ActivityMapper.intToDegrees(coordLongitude);

            // Without a usable total distance the step is measured between the last two fixes
            boolean estimate = true;
            Float totalDistance = pendingRecord.C();
            if (totalDistance == null) {
               distance = 0;
            }
            else {
               double total = totalDistance;
               double delta = total - lastDistance;
               // A drop in cumulative distance, or a jump above 1E7, is rejected; the step then
               // falls back to the distance between fixes.
               if (delta < 0 || delta > 1E7) {
                  distance = 0;
                  estimate = true;
               }
               else {
                  estimate = false;
                  distance = delta;
               }
               lastDistance = total;
            }

            // Skipped for the first fix, where the last coordinates are still zero.
            if (estimate && lastLatitude != 0 && lastLongitude != 0) {
               distance = distanceBetween(lastLatitude, lastLongitude, latitude, longitude);
            }

            double speed = -1;
            Float sample = pendingRecord.I();
            if (sample != null) {
               speed = sample;
            }
            addTrackPoint(latitude, longitude, timestamp, distance, speed);

            // Example: timestamps 10 and then 13 give an interval of 3.
            addTimeInterval(timestamp - lastTimestamp);

            lastTimestamp = timestamp;
            lastLatitude = latitude;
            lastLongitude = longitude;
         }

         Float altitude = pendingRecord.z();
         if (altitude != null) {
            double height = altitude;
            if ((height != 0 || allowsZeroAltitude()) && height > -9999) {
               addAltitudeSample(height, timestamp);
            }
         }

         // Tracks the largest speed seen, replacing an invalid stored maximum.
         Float currentSpeed = pendingRecord.I();
         if (currentSpeed != null) {
            latitude = currentSpeed;
            longitude = getMaxSpeed();
            if (AppUtils.isValidValue(longitude)) {
               if (latitude > longitude) {
                  setMaxSpeed(latitude);
               }
            }
            else {
               setMaxSpeed(latitude);
            }
         }

         short heartRate = 0;
         short cadence = -1;
         int power = -1;
         int dualBalance = -1;

         Short heartRateSample = pendingRecord.D();
         if (heartRateSample != null) {
            heartRate = heartRateSample;
         }

         if (useExtendedFields) {
            Short cadenceSample = pendingRecord.A();
            if (cadenceSample != null) {
               cadence = cadenceSample;
            }
         }

         Integer powerSample = pendingRecord.H();
         if (powerSample != null) {
            int value = powerSample;
            power = value;
            Short balanceSample = pendingRecord.E();
            if (balanceSample != null) {
               short value2 = balanceSample;
               if (value2 != g3_2.a) {
                  // A set top bit means the share is counted from the other side
                  if ((value2 & 0x80) != 0) {
                     dualBalance = 100 - (value2 & 0x7F);
                  }
                  else {
                     dualBalance = value2;
                  }
               }
            }
         }

         if (AppUtils.isValidHeartRate(heartRate)) {
            addHeartRate(heartRate, timestamp);
         }

         if (AppUtils.isValidCadence(cadence) || AppUtils.isValidPower(power)) {
            addCadencePower(cadence, power, dualBalance, timestamp);
         }

         if (useCadenceFields) {
            Short strideSample = pendingRecord.A();
            if (strideSample != null) {
               // The stored value is doubled, for example 85 becomes 170.
               addStepCadence(-1, strideSample * 2, timestamp);
            }
         }

         Byte zoneSample = pendingRecord.J();
         if (zoneSample != null) {
            addZone(zoneSample, timestamp);
         }
      }

      hasPendingRecord = false;
   }

   /**
    * Keeps a copy of the record; a record with a different timestamp flushes the buffered one
    * first.
    */
   private void bufferRecord(s4_2 record) {
      if (!hasPendingRecord) {
         pendingRecord = new s4_2(record);
         hasPendingRecord = true;
         return;
      }

      // Records with the same timestamp are merged into the pending one
      n0_2 recordTime = record.e();
      // Only present fields overwrite the pending record, so values missing from the later record
      // are kept.
      if (recordTime.d(pendingRecord.e())) {
         Integer latitude = record.F();
         if (latitude != null) {
            pendingRecord.R(latitude);
         }
         Integer longitude = record.G();
         if (longitude != null) {
            pendingRecord.S(longitude);
         }

         Float totalDistance = record.C();
         if (totalDistance != null) {
            pendingRecord.O(totalDistance);
         }

         Long counter = record.K();
         if (counter != null) {
            pendingRecord.W(counter);
         }

         Float altitude = record.z();
         if (altitude != null) {
            pendingRecord.L(altitude);
         }

         Float speed = record.I();
         if (speed != null) {
            pendingRecord.U(speed);
         }

         Integer power = record.H();
         if (power != null) {
            pendingRecord.T(power);
         }

         Short dynamicBalance = record.E();
         if (dynamicBalance != null) {
            pendingRecord.Q(dynamicBalance);
         }

         Short heartRateSample = record.D();
         if (heartRateSample != null) {
            pendingRecord.P(heartRateSample);
         }

         Short cadence = record.A();
         if (cadence != null) {
            pendingRecord.M(cadence);
         }

         Byte zone = record.J();
         if (zone != null) {
            pendingRecord.V(zone);
         }

         Short stepLength = record.B();
         if (stepLength != null) {
            pendingRecord.N(stepLength);
         }
      }
      else {
         flushPendingRecord();
         pendingRecord = new s4_2(record);
         hasPendingRecord = true;
      }
   }

   boolean canImport(ImportSource source) {
      FitFileDetector detector = new FitFileDetector();
      return detector.isFitFile(source);
   }

   /**
    * The session summary is applied only after parsing finishes, in importFile.
    */
   @Override
   public void a(i5_2 summary) {
      flushPendingRecord();

      hasSessionSummary = true;
      sessionSummary = new i5_2(summary);
   }

   @Override
   public void b(i1_2 message) {
      flushPendingRecord();

      h1_2 eventType = message.b();
      k1_2 eventState = message.getEventType();
      n0_2 timestamp = message.e();
      // Timer start events become Running/Start; any other timer state becomes Stopped/Stop.
      // Seeing one disables the synthetic events in importFile.
      if (eventType == h1_2.TIMER && eventState != null && timestamp != null) {
         double eventTime = timestamp.g() - startTime.g();
         if (eventState == k1_2.START) {
            setRunState(RunState.Running, eventTime);
            addEvent(EventType.Start, eventTime);
         }
         else {
            setRunState(RunState.Stopped, eventTime);
            addEvent(EventType.Stop, eventTime);
         }
         timerEventSeen = true;
      }
   }

   @Override
   public void c(s4_2 record) {
      bufferRecord(record);
   }

   @Override
   public void d(d3_2 lap) {
      flushPendingRecord();

      MetricType3 autoLapType = ActivityMapper.toLapTrigger(lap.D());
      // Laps with no known trigger are recorded as manual laps.
      if (autoLapType == MetricType3.None) {
         autoLapType = MetricType3.Lap;
      }

      double lapDuration = -1;
      n0_2 endTime = lap.J();
      if (endTime != null) {
         // The lap end time is truncated to whole seconds relative to the activity start.
         lapDuration = (long) endTime.g() - (long) startTime.g();
      }

      double avgSpeed = -1;
      double maxSpeed = -1;
      double speedDrop = -1;
      double distance = -1;
      Float averageSpeed = lap.P();
      if (averageSpeed != null) {
         avgSpeed = averageSpeed;
      }
      Float cumulativeDistance = lap.Q();
      if (cumulativeDistance != null) {
         distance = cumulativeDistance;
      }
      if (avgSpeed >= 0 && distance >= 0) {
         speedDrop = avgSpeed - distance;
      }

      Float maximumSpeed = lap.O();
      if (maximumSpeed != null) {
         maxSpeed = maximumSpeed;
      }

      double maxAltitude = -11000;
      Integer maximumAltitude = lap.K();
      if (maximumAltitude != null) {
         maxAltitude = maximumAltitude;
      }

      double minAltitude = -11000;
      Integer minimumAltitude = lap.N();
      if (minimumAltitude != null) {
         minAltitude = minimumAltitude;
      }

      double ascentDistance = -1;
      Integer totalUpDistance = lap.L();
      if (totalUpDistance != null) {
         ascentDistance = totalUpDistance;
      }

      double heartRate = -1;
      Float averageHeartRate = lap.C();
      if (averageHeartRate != null) {
         heartRate = averageHeartRate;
      }

      double cadence = -1;
      Float averageCadence = lap.I();
      if (averageCadence != null) {
         cadence = averageCadence;
      }

      short runCadence = 0;
      short swimmingCadence = 0;
      short stepLength = -1;
      short dynamicBalance = -1;
      int stepRate = -1;
      int maxStepRate = -1;
      int stepCount = -1;

      Short cadenceSample = lap.A();
      if (cadenceSample != null) {
         runCadence = cadenceSample;
      }

      Short strokeCount = lap.G();
      if (strokeCount != null) {
         swimmingCadence = strokeCount;
      }

      if (useExtendedFields) {
         Short stepCadence = lap.z();
         if (stepCadence != null) {
            stepLength = stepCadence;
         }

         Short leftBalance = lap.F();
         if (leftBalance != null) {
            dynamicBalance = leftBalance;
         }
      }
      else if (useCadenceFields) {
         int estimatedCount = -1;
         Short strokesPerMinute = lap.z();
         if (strokesPerMinute != null) {
            stepRate = strokesPerMinute * 2;
            if (lap.M() == null && distance > 0) {
               // Example: a rate of 170 and a value of 600 give 1700.
               estimatedCount = (int) (stepRate * distance / 60.0);
            }
         }

         Short strokesPerLap = lap.F();
         if (strokesPerLap != null) {
            maxStepRate = strokesPerLap * 2;
         }

         Long displacement = lap.M();
         if (displacement != null) {
            // The lap value is doubled, for example 800 becomes 1600.
            stepCount = (int) (displacement * 2L);
         }
         else {
            stepCount = estimatedCount;
         }
      }

      int power = -1;
      int dualBalance = -1;

      Integer powerSample = lap.B();
      if (powerSample != null) {
         int value = powerSample;
         power = value;

         Integer powerBalance = lap.E();
         if (powerBalance != null && powerBalance.intValue() != g3_2.a) {
            if ((powerBalance & 0x80) != 0) {
               dualBalance = 100 - (powerBalance & 0x7F);
            }
            else {
               dualBalance = powerBalance;
            }
         }
      }

      int heartRateHigh = -1;

      Integer hrHighSample = lap.H();
      if (hrHighSample != null) {
         heartRateHigh = hrHighSample;
      }

      addLap(autoLapType, lapDuration, distance, maxSpeed, distance, speedDrop, maxSpeed, maxAltitude, minAltitude,
              ascentDistance, heartRate, cadence, runCadence, swimmingCadence, stepLength, dynamicBalance, power,
              dualBalance, heartRateHigh, stepRate, maxStepRate, stepCount);
   }

   @Override
   public void e(d_2 message) {
      flushPendingRecord();
   }

   @Override
   void importFile(File file) {
      RunFileParser parser = new RunFileParser(getImportContext());
      if (!parser.parseFile(file)) {
         setError(parser.getErrorMessage());
         return;
      }

      setError(null);
      TimePoint importStart = TimePoint.now();
      // Everything imported goes into one nested transaction; it is ended only on the success path
      // below.
      SqlStatement.beginNestedTransaction();
      clearData();

      TimePoint start;
      startTime = parser.getDerivedSeries();
      // Without a parsed start time the current time is used, so offsets are measured from now.
      if (startTime != null) {
         start = new TimePoint(startTime.e());
      }
      else {
         start = TimePoint.now();
         startTime = new n0_2(start);
      }

      n0_2 baseSeries = parser.getPrimarySeries();
      Long sourceOffset = parser.getRecordingId();
      setStartTime(start, baseSeries != null && sourceOffset != null
            ? AppUtils.secondsToOffset((int) (sourceOffset - baseSeries.g()))
            : null);

      t5_2 sport = parser.getSpeedSeries();
      if (sport != null) {
         useExtendedFields = ActivityMapper.isCycling(sport);
         useCadenceFields = ActivityMapper.isFootActivity(sport);

         setActivityType(ActivityMapper.toActivityType(sport, parser.getCadenceSeries()));

         if (parser.getCadenceSeries() != null) {
            switch (parser.getCadenceSeries()) {
               case INDOOR_WALKING:
               case INDOOR_CYCLING:
               case INDOOR_ROWING:
               case INDOOR_RUNNING:
               case INDOOR_SKIING:
                  setIndoor(true);
                  break;
               default:
                  break;
            }
         }
      }

      FileInputStream input = null;
      try {
         input = new FileInputStream(file);
      }
      catch (FileNotFoundException ex) {
         setError(ex.getLocalizedMessage());
      }

      if (input != null) {
         o0_2 packetInput = new o0_2();
         o3_2 dispatcher = new o3_2(packetInput);
         // Registers this importer for each message callback type before parsing starts.
         dispatcher.c(this);
         dispatcher.g(this);
         dispatcher.e(this);
         dispatcher.f(this);
         dispatcher.d(this);
         try {
            packetInput.i(input, dispatcher);
         }
         catch (Exception e) {
            setError(e.getLocalizedMessage());
         }
         // A failure while closing is ignored, since the data has already been read.
         try {
            input.close();
         }
         catch (IOException e) {
         }
      }

      if (getError() == null) {
         double duration;

         if (hasSessionSummary) {
            Float sessionActiveDuration = sessionSummary.S();
            if (sessionActiveDuration != null) {
               duration = sessionActiveDuration;
               if (duration > 0) {
                  setDuration(duration);
               }
            }

            Float sessionElapsedDuration = sessionSummary.R();
            if (sessionElapsedDuration != null) {
               duration = sessionElapsedDuration;
               if (duration > 0) {
                  // Paused time is the elapsed duration minus the active duration; for example
                  // 3600 − 3400 gives 200.
                  setPausedDuration(sessionElapsedDuration - getDuration());
               }
            }

            Float sessionTotalDistance = sessionSummary.Q();
            if (sessionTotalDistance != null) {
               setDistance(sessionTotalDistance);
            }

            Integer sessionCalories = sessionSummary.M();
            if (sessionCalories != null) {
               setCalories(sessionCalories);
            }

            Integer sessionAverageHeartRate = sessionSummary.P();
            if (sessionAverageHeartRate != null) {
               setAverageHeartRate(sessionAverageHeartRate);
            }

            Integer sessionAverageCadence = sessionSummary.N();
            if (sessionAverageCadence != null) {
               setAverageCadence(sessionAverageCadence);
            }

            Float sessionMaxSpeed = sessionSummary.H();
            if (sessionMaxSpeed != null) {
               setMaxSpeed(sessionMaxSpeed);
               setBestPace(AppUtils.speedToPace(sessionMaxSpeed.floatValue()));
            }
            else if (AppUtils.isValidValue(getMaxSpeed())) {
               setBestPace(AppUtils.speedToPace(getMaxSpeed()));
            }

            Short sessionHeartRateMax = sessionSummary.A();
            if (sessionHeartRateMax != null) {
               setMaxHeartRate(sessionHeartRateMax);
            }
            Short sessionCadenceMax = sessionSummary.F();
            if (sessionCadenceMax != null) {
               setMaxCadence(sessionCadenceMax);
            }

            if (useExtendedFields) {
               Short sessionPowerAverage = sessionSummary.z();
               if (sessionPowerAverage != null) {
                  setAverageCycleRate(sessionPowerAverage);
               }

               Short sessionBalanceAverage = sessionSummary.E();
               if (sessionBalanceAverage != null) {
                  setMaxCycleRate(sessionBalanceAverage);
               }
            }
            else if (useCadenceFields) {
               Short sessionStrokesPerMinute = sessionSummary.z();
               if (sessionStrokesPerMinute != null) {
                  setAverageStepRate(sessionStrokesPerMinute * 2);
                  if (sessionSummary.O() == null) {
                     // Estimated from the average rate only when the summary has no count; a count
                     // present below overrides it.
                     setStepCount((int) (getAverageStepRate() * getDuration() / 60.0));
                  }
               }

               Short sessionStanceTime = sessionSummary.E();
               if (sessionStanceTime != null) {
                  setMaxStepRate(sessionStanceTime * 2);
               }

               Long sessionAverageVerticalOscillation = sessionSummary.O();
               if (sessionAverageVerticalOscillation != null) {
                  setStepCount((int) (sessionAverageVerticalOscillation * 2L));
               }
            }

            Integer sessionPowerAverage = sessionSummary.B();
            if (sessionPowerAverage != null) {
               setAveragePower(sessionPowerAverage);

               Integer sessionBalanceAverage = sessionSummary.D();
               if (sessionBalanceAverage != null && sessionBalanceAverage.intValue() != g3_2.a) {
                  if ((sessionBalanceAverage & 0x80) != 0) {
                     setPowerBalance((100 - (sessionBalanceAverage & 0x7F)));
                  }
                  else {
                     setPowerBalance(sessionBalanceAverage);
                  }
               }
            }

            Integer sessionHeartRateHigh = sessionSummary.G();
            if (sessionHeartRateHigh != null) {
               setMaxPower(sessionHeartRateHigh);
            }

            Integer sessionTemperature = sessionSummary.I();
            if (sessionTemperature != null) {
               setTemperature(sessionTemperature);
            }

            Float sessionTrainingStress = sessionSummary.T();
            if (sessionTrainingStress != null) {
               duration = sessionTrainingStress;
               // The summary value is divided by ten and rounded, for example 1234 becomes 123.
               setTrainingStress((int) Math.round(duration / 10.0));
            }

            Float sessionMetersAscended = sessionSummary.C();
            if (sessionMetersAscended != null) {
               setTotalWork(sessionMetersAscended / 1000.0);
            }
         }

         // With no timer events, one Start at 0 and one Stop after the active plus paused time are
         // added so the run has a span.
         if (!timerEventSeen) {
            duration = 0;
            if (getDuration() > 0) {
               duration += getDuration();
            }
            if (getPausedDuration() > 0) {
               duration += getPausedDuration();
            }
            if (duration > 0) {
               setRunState(RunState.Running, 0);
               addEvent(EventType.Start, 0);

               setRunState(RunState.Stopped, duration);
               addEvent(EventType.Stop, duration);
            }
         }

         super.importFile(file);

         SqlStatement.endNestedTransaction();
         // Logs the elapsed import time, in seconds, as a positive number.
         AppLog.logFormatted("Import importFileURL", "%.1f seconds", -importStart.secondsFromNow());
      }
   }

   @Override
   FileType getFileType() {
      return FileType.FIT;
   }
}
