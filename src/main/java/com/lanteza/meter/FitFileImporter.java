/*
 * Imports a FIT activity file in two passes. A RunFileParser pass first supplies the start time,
 * the offset and the sport. The Garmin decoder then streams session, record, lap, activity and
 * event messages into the onMesg listeners. Records are buffered so that messages sharing a
 * timestamp merge into one sample, which flushPendingRecord turns into track, altitude, heart
 * rate, bike, run and temperature data; each of the other four message kinds flushes that buffer
 * first so samples stay in order. Timer events become run states, and the stored session summary
 * fills the activity totals after decoding, all inside one nested SQL transaction.
 */
package com.lanteza.meter;


import com.garmin.fit.ActivityMesg;
import com.garmin.fit.ActivityMesgListener;
import com.garmin.fit.DateTime;
import com.garmin.fit.Decode;
import com.garmin.fit.Event;
import com.garmin.fit.EventMesg;
import com.garmin.fit.EventMesgListener;
import com.garmin.fit.LapMesg;
import com.garmin.fit.LapMesgListener;
import com.garmin.fit.LeftRightBalance;
import com.garmin.fit.MesgBroadcaster;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.RecordMesgListener;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.SessionMesgListener;
import com.garmin.fit.Sport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Fields carry state across the callbacks of one decode, so the callbacks may only run after
 * importFile has set startTime and the sport flags.
 */
final class FitFileImporter extends BaseImporter implements SessionMesgListener, RecordMesgListener, LapMesgListener, ActivityMesgListener, EventMesgListener {
   /**
    * Reference for every relative timestamp: record and event handlers subtract it, so it must be
    * set before decoding starts.
    */
   private DateTime startTime = null;

   /**
    * Set from the sport in importFile: cycling turns on the extended (bike cadence) fields, foot
    * activities turn on the cadence fields read as doubled step rates.
    */
   private boolean useCadenceFields;
   private boolean useExtendedFields;

   /**
    * Copy of the last session message, read only after decoding finishes; hasSessionSummary tells
    * whether one arrived.
    */
   private SessionMesg sessionSummary;
   private boolean hasSessionSummary;
   /**
    * Once a timer event is seen, importFile no longer synthesises a single start and stop from the
    * session durations.
    */
   private boolean timerEventSeen;

   /**
    * Sample still open for merging with later records of the same timestamp; hasPendingRecord
    * guards it, since the reference is not cleared on flush.
    */
   private RecordMesg pendingRecord;
   private boolean hasPendingRecord;
   /**
    * Carry-over from the previous located sample: lastTimestamp feeds the time interval, the
    * coordinates feed estimated steps, and lastDistance turns the cumulative record distance into
    * a step. All start at zero, and zero coordinates mean there is no previous fix.
    */
   private double lastTimestamp;
   private double lastLatitude;
   private double lastLongitude;
   private double lastDistance;

   FitFileImporter() {
      setDeviceImport(true);
   }

   /**
    * Wraps both coordinates in TrackPoints so the shared AppUtils routine can measure the step
    * between fixes.
    */
   private double distanceBetween(double lat1, double lon1, double lat2, double lon2) {
      TrackPoint point1 = new TrackPoint(lat1, lon1);
      TrackPoint point2 = new TrackPoint(lat2, lon2);
      return AppUtils.distanceBetween(point1, point2);
   }

   /**
    * Converts the buffered record into sample data and empties the buffer. With nothing buffered
    * it returns at once, so every message handler can call it unconditionally.
    */
   private void flushPendingRecord() {
      if (!hasPendingRecord) {
         return;
      }

      double timestamp;
      DateTime recordTime = pendingRecord.getTimestamp();
      // A record without a timestamp cannot be placed on the timeline, so it only adds a route
      // point and route altitude.
      if (recordTime == null) {
         Integer latitude = pendingRecord.getPositionLat();
         Integer longitude = pendingRecord.getPositionLong();
         if (latitude != null && longitude != null) {
            addRoutePoint(ActivityMapper.intToDegrees(latitude), ActivityMapper.intToDegrees(longitude));
         }

         Float altitude = pendingRecord.getAltitude();
         if (altitude != null) {
            double height = altitude;
            // Zero is kept only when allowsZeroAltitude() permits it, and readings of -9999 or
            // lower are dropped.
            if ((height != 0 || allowsZeroAltitude()) && height > -9999) {
               addRouteAltitude(height);
            }
         }
      }
      else {
         // Seconds since startTime; e.g. a record stamped 600 s after the start gives 600.
         timestamp = recordTime.getTimestamp() - startTime.getTimestamp();

         double latitude;
         double longitude;
         double distance = 0;
         Integer coordLatitude = pendingRecord.getPositionLat();
         Integer coordLongitude = pendingRecord.getPositionLong();
         // Distance, speed and the time interval are only added for samples that carry both
         // coordinates.
         if (coordLatitude != null && coordLongitude != null) {
            latitude = ActivityMapper.intToDegrees(coordLatitude);
            longitude = ActivityMapper.intToDegrees(coordLongitude);

            // Without a usable total distance the step is measured between the last two fixes
            boolean estimate = true;
            Float totalDistance = pendingRecord.getDistance();
            if (totalDistance == null) {
               distance = 0;
            }
            else {
               double total = totalDistance;
               double delta = total - lastDistance;
               // Negative steps, where the counter dropped, and steps above 1E7 are not trusted.
               // E.g. totals of 1200 then 1215 give 15, but 1200 then 50 give -1150 and fall back
               // to the fix-to-fix estimate. lastDistance follows the new total either way.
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

            // The first fix has no predecessor, so its distance stays at the counter step or 0.
            if (estimate && lastLatitude != 0 && lastLongitude != 0) {
               distance = distanceBetween(lastLatitude, lastLongitude, latitude, longitude);
            }

            // -1 marks a sample without speed.
            double speed = -1;
            Float sample = pendingRecord.getSpeed();
            if (sample != null) {
               speed = sample;
            }
            addPointWithDistance(latitude, longitude, timestamp, distance, speed);

            // Interval since the previous located sample; for the first one it is measured from
            // zero, since lastTimestamp starts at 0.
            addTimeInterval(timestamp - lastTimestamp);

            lastTimestamp = timestamp;
            lastLatitude = latitude;
            lastLongitude = longitude;
         }

         Float altitude = pendingRecord.getAltitude();
         if (altitude != null) {
            double height = altitude;
            if ((height != 0 || allowsZeroAltitude()) && height > -9999) {
               addAltitude(height, timestamp);
            }
         }

         // The latitude and longitude locals are reused here for the new speed and the running
         // maximum. The maximum is replaced when it is not yet valid or when the new speed is
         // higher.
         Float currentSpeed = pendingRecord.getSpeed();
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

         // These defaults stand for missing readings and pass through the AppUtils validity checks
         // below before anything is added.
         short heartRate = 0;
         short cadence = -1;
         int power = -1;
         int dualBalance = -1;

         Short heartRateSample = pendingRecord.getHeartRate();
         if (heartRateSample != null) {
            heartRate = heartRateSample;
         }

         // Record cadence counts as bike cadence only for cycling; foot activities read it again
         // below as step data.
         if (useExtendedFields) {
            Short cadenceSample = pendingRecord.getCadence();
            if (cadenceSample != null) {
               cadence = cadenceSample;
            }
         }

         // Balance is only read when power is present, so a record without power keeps -1.
         Integer powerSample = pendingRecord.getPower();
         if (powerSample != null) {
            int value = powerSample;
            power = value;
            Short balanceSample = pendingRecord.getLeftRightBalance();
            if (balanceSample != null) {
               short value2 = balanceSample;
               if (value2 != LeftRightBalance.INVALID) {
                  // A set top bit means the share is counted from the other side
                  if ((value2 & 0x80) != 0) {
                     // The low seven bits hold the percentage; e.g. 0xAD has the top bit set and
                     // 45 in the low bits, giving 100 - 45 = 55.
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

         // Bike data is added when either cadence or power is valid; the other one passes along
         // with its -1 default.
         if (AppUtils.isValidCadence(cadence) || AppUtils.isValidPower(power)) {
            addBikeData(cadence, power, dualBalance, timestamp);
         }

         if (useCadenceFields) {
            Short strideSample = pendingRecord.getCadence();
            if (strideSample != null) {
               // The cadence is doubled, so a reading of 85 is stored as 170; -1 fills the first
               // run-data argument.
               addRunData(-1, strideSample * 2, timestamp);
            }
         }

         Byte zoneSample = pendingRecord.getTemperature();
         if (zoneSample != null) {
            addTemperature(zoneSample, timestamp);
         }
      }

      // Cleared last, so the same record is never converted twice.
      hasPendingRecord = false;
   }

   /**
    * A record with the same timestamp as the pending one overlays every non-null field it carries,
    * so later values win. Any other record, including one without a timestamp, first flushes the
    * pending sample and then takes its place.
    */
   private void bufferRecord(RecordMesg record) {
      if (!hasPendingRecord) {
         // The buffer holds a new RecordMesg built from the incoming message, not the message
         // itself.
         pendingRecord = new RecordMesg(record);
         hasPendingRecord = true;
         return;
      }

      // Records with the same timestamp are merged into the pending one
      DateTime recordTime = record.getTimestamp();
      // A null timestamp never matches, so such records are converted on their own.
      if (recordTime != null && recordTime.equals(pendingRecord.getTimestamp())) {
         Integer latitude = record.getPositionLat();
         if (latitude != null) {
            pendingRecord.setPositionLat(latitude);
         }
         Integer longitude = record.getPositionLong();
         if (longitude != null) {
            pendingRecord.setPositionLong(longitude);
         }

         Float totalDistance = record.getDistance();
         if (totalDistance != null) {
            pendingRecord.setDistance(totalDistance);
         }

         Long counter = record.getTotalCycles();
         if (counter != null) {
            pendingRecord.setTotalCycles(counter);
         }

         Float altitude = record.getAltitude();
         if (altitude != null) {
            pendingRecord.setAltitude(altitude);
         }

         Float speed = record.getSpeed();
         if (speed != null) {
            pendingRecord.setSpeed(speed);
         }

         Integer power = record.getPower();
         if (power != null) {
            pendingRecord.setPower(power);
         }

         Short dynamicBalance = record.getLeftRightBalance();
         if (dynamicBalance != null) {
            pendingRecord.setLeftRightBalance(dynamicBalance);
         }

         Short heartRateSample = record.getHeartRate();
         if (heartRateSample != null) {
            pendingRecord.setHeartRate(heartRateSample);
         }

         Short cadence = record.getCadence();
         if (cadence != null) {
            pendingRecord.setCadence(cadence);
         }

         Byte zone = record.getTemperature();
         if (zone != null) {
            pendingRecord.setTemperature(zone);
         }

         Short stepLength = record.getDeviceIndex();
         if (stepLength != null) {
            pendingRecord.setDeviceIndex(stepLength);
         }
      }
      else {
         flushPendingRecord();
         pendingRecord = new RecordMesg(record);
         hasPendingRecord = true;
      }
   }

   /**
    * Recognition is left entirely to FitFileDetector.
    */
   boolean accepts(ImportSource source) {
      FitFileDetector detector = new FitFileDetector();
      return detector.isFitFile(source);
   }

   /**
    * Flushes buffered samples, then keeps a copy of the summary; a later session message replaces
    * an earlier one.
    */
   @Override
   public void onMesg(SessionMesg summary) {
      flushPendingRecord();

      hasSessionSummary = true;
      sessionSummary = new SessionMesg(summary);
   }

   /**
    * Turns timer events into run states and start/stop events, timed in seconds since startTime. A
    * START type means Running; any other timer type means Stopped. Events of another kind, or
    * those missing a type or timestamp, only flush the buffer.
    */
   @Override
   public void onMesg(EventMesg message) {
      flushPendingRecord();

      Event eventType = message.getEvent();
      com.garmin.fit.EventType eventState = message.getEventType();
      DateTime timestamp = message.getTimestamp();
      if (eventType == Event.TIMER && eventState != null && timestamp != null) {
         double eventTime = timestamp.getTimestamp() - startTime.getTimestamp();
         if (eventState == com.garmin.fit.EventType.START) {
            addState(RunState.Running, eventTime);
            addEvent(EventType.Start, eventTime);
         }
         else {
            addState(RunState.Stopped, eventTime);
            addEvent(EventType.Stop, eventTime);
         }
         timerEventSeen = true;
      }
   }

   /**
    * Records are not converted here; they wait in the buffer for others with the same timestamp.
    */
   @Override
   public void onMesg(RecordMesg record) {
      bufferRecord(record);
   }

   /**
    * Flushes buffered samples, then records one interval. Fields the lap lacks keep their
    * defaults: -1 for most, 0 for the two short cadences and -11000 for the altitude pair.
    */
   @Override
   public void onMesg(LapMesg lap) {
      flushPendingRecord();

      MetricType3 autoLapType = ActivityMapper.toLapTrigger(lap.getLapTrigger());
      // A lap whose trigger maps to no type is still stored, as a plain Lap.
      if (autoLapType == MetricType3.None) {
         autoLapType = MetricType3.Lap;
      }

      double lapDuration = -1;
      DateTime endTime = lap.getStartTime();
      if (endTime != null) {
         // Whole seconds between the activity start and the lap's start time, both truncated by
         // the long casts; -1 when the lap has no start time.
         lapDuration = (long) endTime.getTimestamp() - (long) startTime.getTimestamp();
      }

      double avgSpeed = -1;
      double maxSpeed = -1;
      double speedDrop = -1;
      double distance = -1;
      Float averageSpeed = lap.getTotalElapsedTime();
      if (averageSpeed != null) {
         avgSpeed = averageSpeed;
      }
      Float cumulativeDistance = lap.getTotalTimerTime();
      if (cumulativeDistance != null) {
         distance = cumulativeDistance;
      }
      // Filled only when both source values were present.
      if (avgSpeed >= 0 && distance >= 0) {
         speedDrop = avgSpeed - distance;
      }

      Float maximumSpeed = lap.getTotalDistance();
      if (maximumSpeed != null) {
         maxSpeed = maximumSpeed;
      }

      double maxAltitude = -11000;
      Integer maximumAltitude = lap.getTotalAscent();
      if (maximumAltitude != null) {
         maxAltitude = maximumAltitude;
      }

      double minAltitude = -11000;
      Integer minimumAltitude = lap.getTotalDescent();
      if (minimumAltitude != null) {
         minAltitude = minimumAltitude;
      }

      double ascentDistance = -1;
      Integer totalUpDistance = lap.getTotalCalories();
      if (totalUpDistance != null) {
         ascentDistance = totalUpDistance;
      }

      double heartRate = -1;
      Float averageHeartRate = lap.getAvgSpeed();
      if (averageHeartRate != null) {
         heartRate = averageHeartRate;
      }

      double cadence = -1;
      Float averageCadence = lap.getMaxSpeed();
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

      Short cadenceSample = lap.getAvgHeartRate();
      if (cadenceSample != null) {
         runCadence = cadenceSample;
      }

      Short strokeCount = lap.getMaxHeartRate();
      if (strokeCount != null) {
         swimmingCadence = strokeCount;
      }

      // Cycling laps and foot laps read the same cadence fields into different interval slots;
      // other sports leave them at their defaults.
      if (useExtendedFields) {
         Short stepCadence = lap.getAvgCadence();
         if (stepCadence != null) {
            stepLength = stepCadence;
         }

         Short leftBalance = lap.getMaxCadence();
         if (leftBalance != null) {
            dynamicBalance = leftBalance;
         }
      }
      else if (useCadenceFields) {
         int estimatedCount = -1;
         Short strokesPerMinute = lap.getAvgCadence();
         if (strokesPerMinute != null) {
            stepRate = strokesPerMinute * 2;
            if (lap.getTotalStrides() == null && distance > 0) {
               // Without a stride total, the count is estimated from the rate; e.g. stepRate 170
               // and distance 600 give 170 * 600 / 60 = 1700.
               estimatedCount = (int) (stepRate * distance / 60.0);
            }
         }

         Short strokesPerLap = lap.getMaxCadence();
         if (strokesPerLap != null) {
            maxStepRate = strokesPerLap * 2;
         }

         Long displacement = lap.getTotalStrides();
         if (displacement != null) {
            // A stride total is doubled and takes precedence over the estimate, e.g. 850 becomes
            // 1700.
            stepCount = (int) (displacement * 2L);
         }
         else {
            stepCount = estimatedCount;
         }
      }

      int power = -1;
      int dualBalance = -1;

      Integer powerSample = lap.getAvgPower();
      if (powerSample != null) {
         int value = powerSample;
         power = value;

         Integer powerBalance = lap.getLeftRightBalance();
         if (powerBalance != null && powerBalance.intValue() != LeftRightBalance.INVALID) {
            // Same top-bit balance decoding as for records.
            if ((powerBalance & 0x80) != 0) {
               dualBalance = 100 - (powerBalance & 0x7F);
            }
            else {
               dualBalance = powerBalance;
            }
         }
      }

      int heartRateHigh = -1;

      Integer hrHighSample = lap.getMaxPower();
      if (hrHighSample != null) {
         heartRateHigh = hrHighSample;
      }

      addInterval(autoLapType, lapDuration, distance, maxSpeed, distance, speedDrop, maxSpeed, maxAltitude, minAltitude,
              ascentDistance, heartRate, cadence, runCadence, swimmingCadence, stepLength, dynamicBalance, power,
              dualBalance, heartRateHigh, stepRate, maxStepRate, stepCount);
   }

   /**
    * Only flushes buffered samples.
    */
   @Override
   public void onMesg(ActivityMesg message) {
      flushPendingRecord();
   }

   /**
    * A parse failure returns before any transaction begins. Otherwise the method clears data,
    * fixes startTime and the sport flags that the callbacks rely on, and decodes the file through
    * the listeners. It then fills totals from the session and hands over to BaseImporter.
    */
   @Override
   void importFile(File file) {
      RunFileParser parser = new RunFileParser(getImportContext());
      if (!parser.parseFile(file)) {
         setError(parser.getErrorMessage());
         return;
      }

      setError(null);
      TimePoint importStart = TimePoint.now();
      // Everything imported goes into one nested transaction; it is ended on both the success and
      // the error path below.
      SqlStatement.beginNestedTransaction();
      clearData();

      TimePoint start;
      startTime = parser.getDerivedSeries();
      // Without a parser start time the current time is used, so relative timestamps are measured
      // from the moment of import.
      if (startTime != null) {
         start = new TimePoint(startTime.getDate());
      }
      else {
         start = TimePoint.now();
         startTime = new DateTime(start);
      }

      DateTime baseSeries = parser.getPrimarySeries();
      Long sourceOffset = parser.getRecordingId();
      // The offset is the recording id minus the primary series time in seconds, and null unless
      // both exist.
      setStartTime(start, baseSeries != null && sourceOffset != null
            ? AppUtils.secondsToOffset((int) (sourceOffset - baseSeries.getTimestamp()))
            : null);

      Sport sport = parser.getSport();
      // Without a sport, both flags keep their values and no activity type or indoor flag is set.
      if (sport != null) {
         useExtendedFields = ActivityMapper.isCycling(sport);
         useCadenceFields = ActivityMapper.isFootActivity(sport);

         setActivityType(ActivityMapper.toActivityType(sport, parser.getSubSport()));

         if (parser.getSubSport() != null) {
            // Only the five indoor sub-sports mark the activity as indoor; any other leaves the
            // flag alone.
            switch (parser.getSubSport()) {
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
         // A missing file is recorded as the error; input stays null, so decoding is skipped and
         // the error path ends the transaction.
         setError(ex.getLocalizedMessage());
      }

      if (input != null) {
         Decode packetInput = new Decode();
         MesgBroadcaster dispatcher = new MesgBroadcaster(packetInput);
         // The casts pick which addListener overload registers this object for each message kind.
         dispatcher.addListener((SessionMesgListener) this);
         dispatcher.addListener((RecordMesgListener) this);
         dispatcher.addListener((LapMesgListener) this);
         dispatcher.addListener((ActivityMesgListener) this);
         dispatcher.addListener((EventMesgListener) this);
         try {
            // Listeners are called during read, so startTime and the sport flags must already be
            // set.
            packetInput.read(input, dispatcher);
         }
         catch (Exception e) {
            // Any decoding failure becomes the import error, which skips the totals and the
            // BaseImporter step below.
            setError(e.getLocalizedMessage());
         }
         // A failure while closing is ignored, because the data has already been read.
         try {
            input.close();
         }
         catch (IOException e) {
         }
      }

      // Totals and the final hand-over happen only when parsing, opening and decoding all
      // succeeded.
      if (getError() == null) {
         double duration;

         if (hasSessionSummary) {
            Float sessionActiveDuration = sessionSummary.getTotalTimerTime();
            if (sessionActiveDuration != null) {
               duration = sessionActiveDuration;
               if (duration > 0) {
                  setDuration(duration);
               }
            }

            Float sessionElapsedDuration = sessionSummary.getTotalElapsedTime();
            if (sessionElapsedDuration != null) {
               duration = sessionElapsedDuration;
               if (duration > 0) {
                  // Paused time is elapsed time minus the active duration; e.g. 4000 elapsed and
                  // 3600 active give 400.
                  setPausedDuration(sessionElapsedDuration - getDuration());
               }
            }

            Float sessionTotalDistance = sessionSummary.getTotalDistance();
            if (sessionTotalDistance != null) {
               setDistance(sessionTotalDistance);
            }

            Integer sessionCalories = sessionSummary.getTotalAscent();
            if (sessionCalories != null) {
               setAscent(sessionCalories);
            }

            Integer sessionAverageHeartRate = sessionSummary.getTotalDescent();
            if (sessionAverageHeartRate != null) {
               setDescent(sessionAverageHeartRate);
            }

            Integer sessionAverageCadence = sessionSummary.getTotalCalories();
            if (sessionAverageCadence != null) {
               setCalories(sessionAverageCadence);
            }

            // Best pace comes from the session's maximum speed, or else from the maximum tracked
            // across records.
            Float sessionMaxSpeed = sessionSummary.getMaxSpeed();
            if (sessionMaxSpeed != null) {
               setMaxSpeed(sessionMaxSpeed);
               setBestPace(AppUtils.speedToPace(sessionMaxSpeed.floatValue()));
            }
            else if (AppUtils.isValidValue(getMaxSpeed())) {
               setBestPace(AppUtils.speedToPace(getMaxSpeed()));
            }

            Short sessionHeartRateMax = sessionSummary.getAvgHeartRate();
            if (sessionHeartRateMax != null) {
               setAverageHeartRate(sessionHeartRateMax);
            }
            Short sessionCadenceMax = sessionSummary.getMaxHeartRate();
            if (sessionCadenceMax != null) {
               setMaxHeartRate(sessionCadenceMax);
            }

            if (useExtendedFields) {
               Short sessionPowerAverage = sessionSummary.getAvgCadence();
               if (sessionPowerAverage != null) {
                  setAverageCycleRate(sessionPowerAverage);
               }

               Short sessionBalanceAverage = sessionSummary.getMaxCadence();
               if (sessionBalanceAverage != null) {
                  setMaxCycleRate(sessionBalanceAverage);
               }
            }
            else if (useCadenceFields) {
               Short sessionStrokesPerMinute = sessionSummary.getAvgCadence();
               if (sessionStrokesPerMinute != null) {
                  setAverageStepRate(sessionStrokesPerMinute * 2);
                  if (sessionSummary.getTotalStrides() == null) {
                     // Steps are estimated from the average rate and duration; e.g. 170 per minute
                     // over 3600 s gives 10200.
                     setStepCount((int) (getAverageStepRate() * getDuration() / 60.0));
                  }
               }

               Short sessionStanceTime = sessionSummary.getMaxCadence();
               if (sessionStanceTime != null) {
                  setMaxStepRate(sessionStanceTime * 2);
               }

               Long sessionAverageVerticalOscillation = sessionSummary.getTotalStrides();
               if (sessionAverageVerticalOscillation != null) {
                  setStepCount((int) (sessionAverageVerticalOscillation * 2L));
               }
            }

            Integer sessionPowerAverage = sessionSummary.getAvgPower();
            if (sessionPowerAverage != null) {
               setAveragePower(sessionPowerAverage);

               Integer sessionBalanceAverage = sessionSummary.getLeftRightBalance();
               if (sessionBalanceAverage != null && sessionBalanceAverage.intValue() != LeftRightBalance.INVALID) {
                  // Same top-bit balance decoding as for records and laps.
                  if ((sessionBalanceAverage & 0x80) != 0) {
                     setPowerBalance((100 - (sessionBalanceAverage & 0x7F)));
                  }
                  else {
                     setPowerBalance(sessionBalanceAverage);
                  }
               }
            }

            Integer sessionHeartRateHigh = sessionSummary.getMaxPower();
            if (sessionHeartRateHigh != null) {
               setMaxPower(sessionHeartRateHigh);
            }

            Integer sessionTemperature = sessionSummary.getNormalizedPower();
            if (sessionTemperature != null) {
               setAdjustedPower(sessionTemperature);
            }

            Float sessionTrainingStress = sessionSummary.getTrainingStressScore();
            if (sessionTrainingStress != null) {
               duration = sessionTrainingStress;
               // Divided by ten and rounded, e.g. 853 gives 85.
               setTrainingStress((int) Math.round(duration / 10.0));
            }

            Float sessionMetersAscended = sessionSummary.getAvgSpeed();
            if (sessionMetersAscended != null) {
               setTotalWork(sessionMetersAscended / 1000.0);
            }
         }

         // Files without timer events still get one run: Running at 0 and Stopped at active plus
         // paused time, e.g. 3600 + 400 = 4000. Nothing is added when both are zero or missing.
         if (!timerEventSeen) {
            duration = 0;
            if (getDuration() > 0) {
               duration += getDuration();
            }
            if (getPausedDuration() > 0) {
               duration += getPausedDuration();
            }
            if (duration > 0) {
               addState(RunState.Running, 0);
               addEvent(EventType.Start, 0);

               addState(RunState.Stopped, duration);
               addEvent(EventType.Stop, duration);
            }
         }

         // BaseImporter completes the import before the transaction is ended.
         super.importFile(file);

         SqlStatement.endNestedTransaction();
         // The elapsed import time is logged as the negated secondsFromNow of importStart.
         AppLog.logFormatted("Import importFileURL", "%.1f seconds", -importStart.secondsFromNow());
      }
      else {
         SqlStatement.endNestedTransaction();
      }
   }

   @Override
   FileType getFileType() {
      return FileType.FIT;
   }
}
