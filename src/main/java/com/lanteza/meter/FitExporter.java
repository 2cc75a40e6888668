/*
 * Builds a FIT activity file for one stored run and keeps it on disk for later reading. generate
 * sets availability flags, per-sample sources and a lap source, opens a FileEncoder, loads the run
 * summary and derives timestamps, then calls writeActivityFile. That method writes the file-id
 * message, replays the track through recordListener to emit record, timer-event and lap messages,
 * then writes session, optional device-info and activity messages and closes the encoder. The
 * listener reads start time, lap positions and the message index that generate prepares. The
 * compression, storage and cycling setters must be called before generate, and keepFile is read by
 * release.
 */
package com.lanteza.meter;

import com.garmin.fit.Activity;
import com.garmin.fit.ActivityMesg;
import com.garmin.fit.DateTime;
import com.garmin.fit.DeviceInfoMesg;
import com.garmin.fit.Event;
import com.garmin.fit.EventMesg;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.Fit;
import com.garmin.fit.FitRuntimeException;
import com.garmin.fit.LapMesg;
import com.garmin.fit.LapTrigger;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.SessionTrigger;
import com.garmin.fit.Sport;
import com.garmin.fit.SubSport;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.Calendar;

final class FitExporter {
	private final int activityId;

	/**
	 * File contents read lazily by getFileBytes, cleared by each generate and by release.
	 */
	private byte[] cachedBytes;
	private File outputFile;
	private FileEncoder fitEncoder;
	private String fileName;
	private RunStore activity;
	/**
	 * Creation time for the file-id message, taken as the current time during generate.
	 */
	private TimePoint epoch;
	/**
	 * Run start time, and the base that every replay time offset in seconds is added to.
	 */
	private TimePoint startZone;
	/**
	 * Run end: start plus run time plus stopped time, used as the session and activity timestamp.
	 */
	private TimePoint startTimeWc;
	private TimePoint endTime;
	/**
	 * Positions in FIT semicircles. lapStart is filled by the first positioned point after each
	 * lap reset, last is overwritten on every positioned point, and first is set once per
	 * generate.
	 */
	private Integer lapStartLat;
	private Integer lapStartLon;
	private Integer lastLat;
	private Integer lastLon;
	private Integer firstLat;
	private Integer firstLon;
	/**
	 * Lap message index, post-incremented per lap; generate does not reset it.
	 */
	private int messageIndex;
	private Sport intervalInfo;
	private SubSport zoneInfo;

	private boolean useExternalStorage;
	private boolean keepFile;
	private boolean compressOutput;
	private boolean isCycling;
	/**
	 * Each of these flags is set by generate from a stored availability check, and each gates the
	 * group of fields that onPoint writes from the source it is paired with.
	 */
	private boolean useDistance;
	private boolean useSpeed;
	private boolean useAltitude;
	private boolean usePowerFields;
	private EnergySeries cadenceSource;
	private MeasureSeries heartRateSource;
	private ChartSeriesBase powerSource;
	private DataSeries gradeSource;
	private boolean useCadence;
	private boolean useTemperature;
	private boolean useGrade;
	private ValueSource physicsModel;
	private TrackReplayer trackSeries;

	FitExporter(int activityId) {
		this.activityId = activityId;
	}

	/**
	 * Precondition: generate has opened fitEncoder and loaded activity and the timestamps. Returns
	 * false only when closing the encoder throws, and in that case the partial file is deleted.
	 */
	private boolean writeActivityFile() {
		MeterApplication.hookBeforeLaunch();

		FileIdMesg fileIdMessage = new FileIdMesg();
		fileIdMessage.setTimeCreated(new DateTime(epoch));
		fileIdMessage.setManufacturer(255);
		fileIdMessage.setType(com.garmin.fit.File.ACTIVITY);
		fitEncoder.write(fileIdMessage);

		// With a replayer, play drives the listener to emit records, events and laps in time
		// order. Without one, a single summary lap from TrackRecord is passed straight to the
		// listener with a null replayer, which its lap handler does not read.
		if (trackSeries != null) {
			trackSeries.play();
		} else {
			TrackRecord intervalSet = TrackRecord.create(activityId);
			if (intervalSet != null) {
				IntervalInfo sample = intervalSet.buildSummarySample();
				if (sample != null) {
					recordListener.onSegmentChanged(trackSeries, sample);
					recordListener.onSegmentStart(trackSeries, sample);
				}
			}
		}

		SessionMesg sessionMessage = new SessionMesg();
		sessionMessage.setTimestamp(new DateTime(startTimeWc));
		sessionMessage.setStartTime(new DateTime(startZone));
		// Elapsed time includes stopped time but timer time does not. A 3600 s run with 300 s
		// stopped gives 3900 and 3600.
		sessionMessage.setTotalElapsedTime((float) (activity.getRunTime() + activity.getStoppedTime()));
		sessionMessage.setTotalTimerTime((float) activity.getRunTime());
		sessionMessage.setTotalDistance((float) activity.getDistance());
		// Optional totals are set only when positive, so absent values stay unset in the file
		// instead of being written as zero.
		if (activity.getCalories() > 0.0) {
			sessionMessage.setTotalCalories((int) activity.getCalories());
		}
		if (activity.getAverageSpeed() > 0.0) {
			sessionMessage.setAvgSpeed((float) activity.getAverageSpeed());
		}
		if (activity.getMaxSpeed() > 0.0) {
			sessionMessage.setMaxSpeed((float) activity.getMaxSpeed());
		}
		if (activity.getAvgPower() > 0) {
			sessionMessage.setAvgPower(activity.getAvgPower());
		}
		if (activity.getMaxPower() > 0) {
			sessionMessage.setMaxPower(activity.getMaxPower());
			if (AppUtils.isPositive(activity.getAvgPowerBalance())) {
				sessionMessage.setLeftRightBalance(activity.getAvgPowerBalance());
			}
		}
		if (activity.getAscent() > 0.0) {
			sessionMessage.setTotalAscent((int) activity.getAscent());
		}
		if (activity.getDescentValue() > 0) {
			sessionMessage.setTotalDescent((int) activity.getDescentValue());
		}
		if (activity.getAdjustedPower() > 0) {
			sessionMessage.setNormalizedPower(activity.getAdjustedPower());
		}
		if (activity.getPowerScore() > 0.0) {
			sessionMessage.setTrainingStressScore((float) activity.getPowerScore());
		}
		if (activity.getPowerIntensity() > 0.0) {
			sessionMessage.setIntensityFactor((float) activity.getPowerIntensity());
		}
		if (activity.getAvgHeartRate() > 0) {
			sessionMessage.setAvgHeartRate((short) activity.getAvgHeartRate());
		}
		if (activity.getMaxHeartRate() > 0) {
			sessionMessage.setMaxHeartRate((short) activity.getMaxHeartRate());
		}
		if (activity.getAvgCrankRpm() > 0) {
			sessionMessage.setAvgCadence((short) activity.getAvgCrankRpm());
		}
		if (activity.getMaxCrankRpm() > 0) {
			sessionMessage.setMaxCadence((short) activity.getMaxCrankRpm());
		}
		// Step rate is halved into cadence, so 170 steps per minute becomes 85. When both crank
		// and step values are positive, the step value is written last and replaces the crank
		// cadence.
		if (activity.getAvgStepsPerMinute() > 0) {
			sessionMessage.setAvgCadence((short) (activity.getAvgStepsPerMinute() / 2));
		}
		if (activity.getMaxStepsPerMinute() > 0) {
			sessionMessage.setMaxCadence((short) (activity.getMaxStepsPerMinute() / 2));
		}
		if (activity.getSteps() > 0) {
			sessionMessage.setTotalStrides((long) activity.getSteps());
		}
		sessionMessage.setSport(intervalInfo);
		sessionMessage.setSubSport(zoneInfo);
		sessionMessage.setTrigger(SessionTrigger.ACTIVITY_END);
		sessionMessage.setEvent(Event.LAP);
		sessionMessage.setEventType(com.garmin.fit.EventType.STOP);
		sessionMessage.setFirstLapIndex(1);
		sessionMessage.setMessageIndex(32768);
		// First positioned record written during the replay, or null if no record carried a
		// position.
		sessionMessage.setStartPositionLat(firstLat);
		sessionMessage.setStartPositionLong(firstLon);
		sessionMessage.setNumLaps(0);
		fitEncoder.write(sessionMessage);

		// Device info is written only for altimeter altitude, and its device index depends on
		// setCycling.
		if (activity.isAltitudeFromAltimeter()) {
			DeviceInfoMesg deviceInfoMessage = new DeviceInfoMesg();
			deviceInfoMessage.setDeviceIndex((short) (isCycling ? 32 : 1));
			deviceInfoMessage.setProduct(1567);
			fitEncoder.write(deviceInfoMessage);
		}

		ActivityMesg activityMessage = new ActivityMesg();
		activityMessage.setTimestamp(new DateTime(startTimeWc));
		activityMessage.setTotalTimerTime((float) activity.getRunTime());
		// Local timestamp comes from endTime, the end instant shifted by the start zone's offset.
		activityMessage.setLocalTimestamp(new DateTime(endTime).getTimestamp());
		activityMessage.setNumSessions(1);
		activityMessage.setType(Activity.MANUAL);
		activityMessage.setEvent(Event.ACTIVITY);
		activityMessage.setEventType(com.garmin.fit.EventType.STOP);
		fitEncoder.write(activityMessage);

		boolean success = true;
		try {
			// Closing finalizes the file. On failure the partial file is deleted and outputFile
			// becomes null, so getFile returns null afterwards.
			fitEncoder.close();
		} catch (FitRuntimeException e) {
			AppLog.logFormatted("RunFIT generateFile", "exception, %s", e.toString());
			deleteOutputFile();
			fitEncoder = null;
			success = false;
		}

		MeterApplication.hookAfterLaunch();
		return success;
	}

	/**
	 * Turns replay callbacks into FIT messages. Every timestamp is startZone plus the callback's
	 * offset in seconds, so startZone must be set before any replay. onStart, onEnd and
	 * onSegmentChanged write nothing.
	 */
	private final TrackReplayer.ReplayListener recordListener = new TrackReplayer.ReplayListener() {
		@Override
		void onStart(TrackReplayer trackSeries) {
		}

		@Override
		void onEnd(TrackReplayer trackSeries) {
		}

		@Override
		void onEvent(TrackReplayer trackSeries, EventType eventType, double timeOffset) {
			EventMesg timerEventMessage = new EventMesg();
			timerEventMessage.setTimestamp(new DateTime(startZone.plusSeconds(timeOffset)));
			timerEventMessage.setEvent(Event.TIMER);
			// Start and AutoStart map to a FIT START event, and every other event type maps to
			// STOP.
			timerEventMessage.setEventType(
				eventType != EventType.Start && eventType != EventType.AutoStart
					? com.garmin.fit.EventType.STOP
					: com.garmin.fit.EventType.START
			);
			fitEncoder.write(timerEventMessage);
		}

		@Override
		void onPoint(TrackReplayer trackSeries, double timeOffset, double latitude, double longitude, double altitude, boolean hasPosition) {
			RecordMesg recordMessage = new RecordMesg();
			recordMessage.setTimestamp(new DateTime(startZone.plusSeconds(timeOffset)));

			if (!hasPosition && AppUtils.isValidCoordinate(latitude, longitude)) {
				double latValue = latitude;
				double lngValue = longitude;
				if (AppUtils.chinaGPSOffset && TrackPoint.isOutOfChina(latitude, longitude)) {
					LatLng converted = TrackPoint.wgs84ToGcj02(latitude, longitude);
					latValue = converted.latitude;
					lngValue = converted.longitude;
				}

				// degrees to FIT semicircles
				int lat = (int) (latValue / 180.0 * 2147483647.0);
				// For example, a latitude of 45.0 gives 0.25 × 2147483647 = 536870911.75, which
				// truncates to 536870911.
				int lon = (int) (lngValue / 180.0 * 2147483647.0);
				recordMessage.setPositionLat(lat);
				recordMessage.setPositionLong(lon);

				// The first positioned point of the whole replay feeds the session start. Lap
				// start is taken from the first positioned point after each lap reset, and the
				// last position always tracks the most recent point for the lap end.
				if (firstLat == null) {
					firstLat = lat;
					firstLon = lon;
				}
				if (lapStartLat == null) {
					lapStartLat = lat;
					lapStartLon = lon;
				}
				lastLat = lat;
				lastLon = lon;

				// Altitude is written only together with a position and only when isValidValue
				// accepts it.
				if (AppUtils.isValidValue(altitude)) {
					recordMessage.setAltitude((float) altitude);
				}
			}

			if (useDistance && physicsModel != null) {
				recordMessage.setDistance((float) physicsModel.distanceOffsetAtTime(timeOffset));
			}

			if (useSpeed && heartRateSource != null) {
				Integer cadence = heartRateSource.crankRPMAtTime(timeOffset);
				if (cadence != null && AppUtils.isValidCadence(cadence)) {
					recordMessage.setCadence((short) cadence.intValue());
				}
			}

			if (useCadence && cadenceSource != null) {
				Integer heartRate = cadenceSource.heartRateAtTime(timeOffset);
				if (heartRate != null && AppUtils.isValidHeartRate(heartRate)) {
					recordMessage.setHeartRate((short) heartRate.intValue());
				}
			}

			if (useDistance && physicsModel != null) {
				Double speed = physicsModel.speedAtTime(timeOffset);
				if (speed != null && AppUtils.isValidSpeed(speed)) {
					recordMessage.setSpeed((float) speed.doubleValue());
				}
			}

			if (useAltitude && heartRateSource != null) {
				// The range's start is written as power, and its end as left/right balance only
				// when positive.
				IndexRange range = heartRateSource.powerSampleAtTime(timeOffset);
				if (range != null && AppUtils.isValidValue(range.start)) {
					recordMessage.setPower(range.start);
					if (AppUtils.isPositive(range.end)) {
						recordMessage.setLeftRightBalance((short) range.end);
					}
				}
			}

			if (useTemperature && powerSource != null) {
				Integer value = powerSource.stepsPMAtTime(timeOffset);
				if (value != null && AppUtils.isValidPower(value)) {
					// Halves the step rate read from powerSource and writes it into the cadence
					// field. This overwrites any crank cadence set above.
					recordMessage.setCadence((short) (value / 2));
				}
			}

			if (useGrade && gradeSource != null) {
				Double grade = gradeSource.gradeAtTime(timeOffset);
				if (grade != null && AppUtils.isValidGrade(grade)) {
					recordMessage.setTemperature((byte) grade.doubleValue());
				}
			}

			// Each point callback writes exactly one record, even when only the timestamp was set.
			fitEncoder.write(recordMessage);
		}

		@Override
		void onSegmentChanged(TrackReplayer trackSeries, IntervalInfo sample) {
		}

		@Override
		void onSegmentStart(TrackReplayer trackSeries, IntervalInfo sample) {
			// Writes one lap per interval, stamped at the interval end. Elapsed time is end minus
			// begin, so offsets of 120 s and 420 s give 300 s.
			LapMesg lapMessage = new LapMesg();
			lapMessage.setTimestamp(new DateTime(startZone.plusSeconds(sample.getEndTimeOffset())));
			lapMessage.setStartTime(new DateTime(startZone.plusSeconds(sample.getBeginTimeOffset())));
			lapMessage.setTotalElapsedTime((float) (sample.getEndTimeOffset() - sample.getBeginTimeOffset()));
			lapMessage.setTotalTimerTime((float) sample.getIntervalRunTime());
			lapMessage.setTotalDistance((float) sample.getIntervalDistance());
			// This test is >= 0, unlike the other lap totals, so a zero calorie value is still
			// written.
			if (sample.getEndCaloriesOffset() >= 0.0) {
				lapMessage.setTotalCalories((int) sample.getCalories());
			}
			if (sample.getAverageSpeed() > 0.0) {
				lapMessage.setAvgSpeed((float) sample.getAverageSpeed());
			}
			if (sample.getFastestSpeed() > 0.0) {
				lapMessage.setMaxSpeed((float) sample.getFastestSpeed());
			}
			if (sample.getAvgPower() > 0) {
				lapMessage.setAvgPower(sample.getAvgPower());
			}
			if (sample.getMaxPower() > 0) {
				lapMessage.setMaxPower(sample.getMaxPower());
				if (AppUtils.isPositive(sample.getMinPower())) {
					lapMessage.setLeftRightBalance(sample.getMinPower());
				}
			}
			if (sample.getEndAscentOffset() > 0.0) {
				lapMessage.setTotalAscent((int) sample.getAscent());
			}
			if (sample.getEndDescentOffset() > 0.0) {
				lapMessage.setTotalDescent((int) sample.getDescent());
			}
			if (sample.getAdjustedPower() > 0) {
				lapMessage.setNormalizedPower(sample.getAdjustedPower());
			}
			if (sample.getAvgHeartRate() > 0) {
				lapMessage.setAvgHeartRate((short) sample.getAvgHeartRate());
			}
			if (sample.getMaxHeartRate() > 0) {
				lapMessage.setMaxHeartRate((short) sample.getMaxHeartRate());
			}
			if (sample.getAvgCrankRpm() > 0) {
				lapMessage.setAvgCadence((short) sample.getAvgCrankRpm());
			}
			if (sample.getMaxCrankRpm() > 0) {
				lapMessage.setMaxCadence((short) sample.getMaxCrankRpm());
			}
			if (sample.getAvgStepsPerMinute() > 0) {
				lapMessage.setAvgCadence((short) (sample.getAvgStepsPerMinute() / 2));
			}
			if (sample.getMaxStepsPerMinute() > 0) {
				lapMessage.setMaxCadence((short) (sample.getMaxStepsPerMinute() / 2));
			}
			if (sample.getEndStepsOffset() > 0) {
				lapMessage.setTotalStrides((long) sample.getSteps());
			}
			lapMessage.setLapTrigger(LapTrigger.SESSION_END);
			lapMessage.setEvent(Event.LAP);
			lapMessage.setEventType(com.garmin.fit.EventType.STOP);
			// Post-increment numbers laps 0, 1, 2 and so on across this exporter's lifetime.
			lapMessage.setMessageIndex(messageIndex++);
			lapMessage.setStartPositionLat(lapStartLat);
			lapMessage.setStartPositionLong(lapStartLon);
			lapMessage.setEndPositionLat(lastLat);
			lapMessage.setEndPositionLong(lastLon);
			lapMessage.setSport(intervalInfo);
			lapMessage.setSubSport(zoneInfo);
			fitEncoder.write(lapMessage);

			// Cleared so the next lap's start and end come only from points recorded after this
			// lap.
			lapStartLat = null;
			lapStartLon = null;
			lastLat = null;
			lastLon = null;
		}
	};

	/**
	 * Nulling after deleting makes getFile return null and keeps release from deleting the file
	 * again.
	 */
	private void deleteOutputFile() {
		if (outputFile != null) {
			outputFile.delete();
			outputFile = null;
		}
	}

	/**
	 * Reads the file once and caches the bytes until the next generate or release. It requires
	 * outputFile to be non-null.
	 */
	byte[] getFileBytes() {
		if (cachedBytes != null) {
			return cachedBytes;
		}
		cachedBytes = AppUtils.readFileBytes(outputFile.getAbsolutePath());
		return cachedBytes;
	}

	/**
	 * Returns true only when the file was written and closed. A failed gzip still returns true and
	 * keeps the uncompressed file.
	 */
	boolean generate() {
		double startTimeSeconds = AppUtils.nowSeconds();
		boolean hasActivityData = RunStore.usesIndoors(activityId);
		usePowerFields = RevolutionStats.hasPowerData(activityId);
		boolean useTimestampField = StepRunData.hasStrideData(activityId);
		useCadence = HeartRateDataSet.hasHeartRate(activityId);
		useSpeed = RevolutionStats.hasCrankRPM(activityId);
		useAltitude = RevolutionStats.hasPower(activityId);
		// Distance and speed fields are used for outdoor runs, and for indoor runs that have power
		// or stride data.
		useDistance = !hasActivityData || usePowerFields || useTimestampField;
		useTemperature = StepRunData.hasStepsAbove(activityId);
		useGrade = TemperatureSeries.hasTemperature(activityId);

		physicsModel = RunStore.dataList(activityId);
		cadenceSource = EnergySeries.create(activityId);
		heartRateSource = MeasureSeries.forRun(activityId);
		powerSource = ChartSeriesBase.create(activityId);
		gradeSource = DataSeries.createIfPresent(activityId);

		TrackRecord referenceSet;
		// Lap source by tcxLaps: IntervalsOrRun uses OptionalSeries, IntervalsOrSplits uses
		// TrackRecord and falls back to stored splits when empty, SplitsOnly uses stored splits,
		// and any other mode gives no laps.
		if (AppUtils.tcxLaps == SplitMode.IntervalsOrRun) {
			referenceSet = OptionalSeries.create(activityId);
		} else if (AppUtils.tcxLaps == SplitMode.IntervalsOrSplits) {
			referenceSet = TrackRecord.create(activityId);
			if (referenceSet == null || referenceSet.getCount() == 0) {
				referenceSet = TrackRecord.createFromDb(activityId);
			}
		} else if (AppUtils.tcxLaps == SplitMode.SplitsOnly) {
			referenceSet = TrackRecord.createFromDb(activityId);
		} else {
			referenceSet = null;
		}
		trackSeries = TrackReplayer.create(activityId, referenceSet, recordListener);
		// Cleared so getFileBytes rereads the newly generated file instead of returning stale
		// bytes.
		cachedBytes = null;

		String fileName = RunStore.buildFileName(activityId, getExtension(), ViewType.Run);
		this.fileName = fileName;
		outputFile = new File(AppUtils.getExportDirectory(useExternalStorage), fileName);
		boolean isResuming = false;
		try {
			// If opening fails, outputFile becomes null, the write block is skipped and generate
			// returns false.
			fitEncoder = new FileEncoder(outputFile, Fit.ProtocolVersion.V1_0);
		} catch (FitRuntimeException e) {
			AppLog.logFormatted("RunFIT generate", "exception, %s", e.toString());
			deleteOutputFile();
			fitEncoder = null;
		}

		if (outputFile != null) {
			// Loads only the summary fields that the session and activity messages and the
			// timestamps read.
			OptionSet optionSet = OptionSet.ofAll(
				RunField.RouteID,
				RunField.ActivityID,
				RunField.StartTime,
				RunField.StartTimeZone,
				RunField.RunTime,
				RunField.StoppedTime,
				RunField.Distance,
				RunField.Ascent,
				RunField.Descent,
				RunField.Calories,
				RunField.AverageSpeed,
				RunField.MaxSpeed,
				RunField.AvgPower,
				RunField.MaxPower,
				RunField.AdjustedPower,
				RunField.PowerIntensity,
				RunField.PowerScore,
				RunField.AvgHeartRate,
				RunField.MaxHeartRate,
				RunField.AvgCrankRPM,
				RunField.MaxCrankRPM,
				RunField.AvgStepsPM,
				RunField.MaxStepsPM,
				RunField.Steps,
				RunField.AltitudeFromAltimeter,
				RunField.UseIndoors,
				RunField.BitsEnd
			);
			activity = RunStore.loadRun(activityId, optionSet);

			epoch = TimePoint.now();
			startZone = activity.getStartTime();
			startTimeWc = startZone.plusSeconds(activity.getRunTime() + activity.getStoppedTime());
			TimePoint endWc = activity.getStartTime().plusSeconds(activity.getRunTime() + activity.getStoppedTime());
			Calendar calendar = AppUtils.newCalendar();
			calendar.setTime(endWc);
			// endTime is the same instant shifted by the offset of the run's start time zone.
			// Its value goes into the activity's local timestamp.
			calendar.setTimeZone(activity.getStartTimeZone());
			// The offsets are in milliseconds. A zone one hour ahead during daylight time gives
			// (3600000 + 3600000) / 1000 = 7200 s added.
			endTime = new TimePoint(calendar.getTime()).plusSeconds((calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 1000.0);
			// Reset on every generate so positions from an earlier export do not reach this file's
			// session or laps.
			lapStartLat = null;
			lapStartLon = null;
			lastLat = null;
			lastLon = null;
			firstLat = null;
			firstLon = null;

			ActivityMapper.ActivityPair activityPair = ActivityMapper.toActivityPair(activity.getRunActivity().getActivityType(), activity.isUseIndoors());
			intervalInfo = activityPair.getActivityType();
			zoneInfo = activityPair.getSubType();

			// isResuming serves as the success flag: it is set before writing and cleared if the
			// write fails.
			isResuming = true;
			if (!writeActivityFile()) {
				isResuming = false;
			} else if (compressOutput) {
				// On success the original is deleted and outputFile and fileName point at the .gz
				// file. On failure the partial .gz is removed and the uncompressed file is kept.
				String gzipPath = outputFile.getAbsolutePath().concat(".gz");
				if (AppUtils.gzipFile(outputFile.getAbsolutePath(), gzipPath)) {
					outputFile.delete();
					outputFile = new File(gzipPath);
					this.fileName = this.fileName.concat(".gz");
				} else {
					new File(gzipPath).delete();
				}
			}
		}

		if (isResuming) {
			// Logs the final file name, the generation time in seconds and the size in KB.
			double elapsed = AppUtils.nowSeconds() - startTimeSeconds;
			double size = outputFile != null ? (double) outputFile.length() : 0.0;
			AppLog.logFormatted("RunFIT generate", "%s, %.3f secs, %.1f KB", this.fileName, elapsed, size / 1024.0);
		}

		return isResuming;
	}

	File getFile() {
		return outputFile;
	}

	String getFileName() {
		return fileName;
	}

	/**
	 * Used as the extension when generate builds the file name.
	 */
	String getExtension() {
		return "fit";
	}

	void setCompressOutput(boolean compress) {
		compressOutput = compress;
	}

	void setUseExternalStorage(boolean useExternal) {
		useExternalStorage = useExternal;
	}

	void setKeepFile(boolean keep) {
		keepFile = keep;
	}

	void setCycling(boolean cycling) {
		isCycling = cycling;
	}

	/**
	 * Drops every source and result. The file stays on disk only when keepFile is set, but
	 * outputFile is nulled either way, so getFile returns null afterwards.
	 */
	void release() {
		physicsModel = null;
		cadenceSource = null;
		heartRateSource = null;
		powerSource = null;
		gradeSource = null;
		trackSeries = null;
		cachedBytes = null;
		if (outputFile != null) {
			if (keepFile) {
				outputFile = null;
			} else {
				deleteOutputFile();
			}
		}
		fitEncoder = null;
		fileName = null;
		activity = null;
		epoch = null;
		startZone = null;
		startTimeWc = null;
		endTime = null;
		lapStartLat = null;
		lapStartLon = null;
		lastLat = null;
		lastLon = null;
		firstLat = null;
		firstLon = null;
		intervalInfo = null;
		zoneInfo = null;
	}
}
