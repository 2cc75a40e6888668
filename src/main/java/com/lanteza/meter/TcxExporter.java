/*
 * Writes one stored activity as a TCX XML file in the export directory, optionally gzipped, and
 * then exposes its name, bytes and content type. generate() sets the sensor flags and data series,
 * opens a UTF-8 writer on the file and calls writeDocument. writeDocument writes the header, then
 * either replays the track, whose callbacks into trackListener emit laps and trackpoints, or
 * writes one summary lap. Notes, creator and optional vendor extensions follow. All output goes
 * through the shared writer field, whose write helpers ignore IOException. reset() clears this
 * state between runs.
 */
package com.lanteza.meter;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

final class TcxExporter {

	private final int activityId;

	private TimePoint startTime;
	private ActivityTypeInfo deviceTimeZone;
	private ValueSource distanceSeries;
	private EnergySeries heartRateSeries;
	private MeasureSeries cadenceSeries;
	private ChartSeriesBase runCadenceSeries;
	/**
	 * Set by generate() before any writing; onPoint checks them to decide which per-point elements
	 * appear.
	 */
	private boolean hasDistance, hasSpeedSensor, hasHeartRateSensor, hasCadenceSensor, hasPowerSensor, hasRunCadence;
	private File file;
	private String fileName;
	private Writer writer;
	/**
	 * Cache for getFileBytes, cleared by generate() and reset() so a new file is reread.
	 */
	private byte[] fileBytes;
	private TrackReplayer track;
	private Activity2 trackReader;
	private boolean gzipOutput;
	private boolean useExternalStorage;
	private boolean keepFileOnReset;

	private boolean vendorExtensions;
	private boolean secondaryFlag;

	TcxExporter(int activityId) {
		this.activityId = activityId;
	}

	/**
	 * An IOException is dropped so the remaining elements are still attempted.
	 */
	private void writeText(String s) {
		try {
			writer.write(s);
		} catch (IOException e) {
		}
	}

	private void writeFormatted(String s, Object... a) {
		try {
			writer.write(AppUtils.format(s, a));
		} catch (IOException e) {
		}
	}

	/**
	 * Within one lap onSegmentChanged writes the opening Lap tag and the lap totals, and
	 * onSegmentStart writes the lap extensions and the closing tag. The two must therefore be
	 * called in that order for each lap. None of the callbacks reads its reader argument.
	 */
	private final TrackReplayer.ReplayListener trackListener = new TrackReplayer.ReplayListener() {
		@Override
		void onStart(TrackReplayer reader) {
			writeText("<Track>\n");
		}
		@Override
		void onSegmentStart(TrackReplayer reader, IntervalInfo interval) {

			// Each value is formatted only when positive, so zero values are left out; the
			// extensions wrapper is written only if at least one value exists.
			String xAvgSpeed = null, xMaxBikeCadence = null, xAvgWatts = null, xMaxWatts = null,
				xAvgRunCadence = null, xMaxRunCadence = null, xSteps = null;

			if (interval.getAvgSpeed() > 0) {
				xAvgSpeed = AppUtils.format("<AvgSpeed>%.1f</AvgSpeed>\n", interval.getAvgSpeed());
			}
			if (interval.getMaxCadence() > 0) {
				xMaxBikeCadence = AppUtils.format("<MaxBikeCadence>%d</MaxBikeCadence>\n", interval.getMaxCadence());
			}
			if (interval.getAvgPower() > 0) {
				xAvgWatts = AppUtils.format("<AvgWatts>%d</AvgWatts>\n", interval.getAvgPower());
			}
			if (interval.getMaxPower() > 0) {
				xMaxWatts = AppUtils.format("<MaxWatts>%d</MaxWatts>\n", interval.getMaxPower());
			}
			if (interval.getAvgRunCadence() > 0) {
				// The stored run cadence is halved with integer division, so 171 becomes 85.
				xAvgRunCadence = AppUtils.format("<AvgRunCadence>%d</AvgRunCadence>\n", interval.getAvgRunCadence() / 2);
			}
			if (interval.getMaxRunCadence() > 0) {
				xMaxRunCadence = AppUtils.format("<MaxRunCadence>%d</MaxRunCadence>\n", interval.getMaxRunCadence() / 2);
			}
			if (interval.getSteps() > 0) {
				xSteps = AppUtils.format("<Steps>%d</Steps>\n", interval.getSteps());
			}

			if (xAvgSpeed != null || xMaxBikeCadence != null || xAvgWatts != null || xMaxWatts != null
				|| xAvgRunCadence != null || xMaxRunCadence != null || xSteps != null) {

				writeText("<Extensions>\n<LX xmlns=\"http://www.garmin.com/xmlschemas/ActivityLapExtension/v2\">\n");

				if (xAvgSpeed != null) {
					writeText(xAvgSpeed);
				}

				if (xMaxBikeCadence != null) {
					writeText(xMaxBikeCadence);
				}

				if (xAvgWatts != null) {
					writeText(xAvgWatts);
				}

				if (xMaxWatts != null) {
					writeText(xMaxWatts);
				}

				if (xAvgRunCadence != null) {
					writeText(xAvgRunCadence);
				}

				if (xMaxRunCadence != null) {
					writeText(xMaxRunCadence);
				}

				if (xSteps != null) {
					writeText(xSteps);
				}

				writeText("</LX>\n</Extensions>\n");
			}

			writeText("</Lap>\n");
		}
		@Override
		void onSegmentChanged(TrackReplayer reader, IntervalInfo interval) {

			// The lap start is the activity start plus the interval offset, so an offset of 600
			// seconds gives a time ten minutes after the start.
			TimePoint startTime = TimePoint.addSeconds(interval.getStartOffset(), TcxExporter.this.startTime);

			writeFormatted("<Lap StartTime=\"%s\">\n", AppUtils.formatTime(startTime));
			writeFormatted("<TotalTimeSeconds>%.3f</TotalTimeSeconds>\n", interval.getTotalTime());
			writeFormatted("<DistanceMeters>%.1f</DistanceMeters>\n", interval.getDistance());

			if (interval.getMaxSpeed() > 0) {
				writeFormatted("<MaximumSpeed>%.1f</MaximumSpeed>\n", interval.getMaxSpeed());
			}

			writeFormatted("<Calories>%d</Calories>\n", (int)interval.getCalories());

			if (interval.getAvgHeartRate() > 0) {
				writeFormatted("<AverageHeartRateBpm><Value>%d</Value></AverageHeartRateBpm>\n", interval.getAvgHeartRate());
			}
			if (interval.getMaxHeartRate() > 0) {
				writeFormatted("<MaximumHeartRateBpm><Value>%d</Value></MaximumHeartRateBpm>\n", interval.getMaxHeartRate());
			}
			writeText("<Intensity>Active</Intensity>\n");

			if (interval.getAvgCadence() > 0) {
				writeFormatted("<Cadence>%d</Cadence>\n", interval.getAvgCadence());
			}

			// Split triggers without a case here keep the value "Manual".
			String triggerMethod = "Manual";
			switch (interval.getSplitTrigger()) {
				case RunTime: triggerMethod = "Time"; break;
				case Distance: triggerMethod = "Distance"; break;
				case Location: triggerMethod = "Location"; break;
			}

			writeFormatted("<TriggerMethod>%s</TriggerMethod>\n", triggerMethod);
		}
		@Override
		void onPoint(TrackReplayer reader, double time, double lat, double lon, double altitude, boolean indoors) {

			writeText("<Trackpoint>\n");

			// time is seconds from the activity start, and the same value is used to look up every
			// series below.
			TimePoint pointTime = TimePoint.addSeconds(time, startTime);
			writeFormatted("<Time>%s</Time>\n", AppUtils.formatTime(pointTime));

			// Indoor points and points with invalid coordinates get no Position or altitude, only
			// the time and any sensor values.
			if (!indoors && AppUtils.isValidCoordinate(lat, lon)) {

				// When the offset setting is on and the helper returns true, the coordinates are
				// converted from WGS-84 to GCJ-02 before they are formatted.
				if (AppUtils.chinaGPSOffset && TrackPoint.isOutOfChina(lat, lon)) {
					LatLng goff2 = TrackPoint.wgs84ToGcj02(lat, lon);
					lat = goff2.latitude;
					lon = goff2.longitude;
				}

				String latStr = AppUtils.formatCoordinate(lat, false);
				String lonStr = AppUtils.formatCoordinate(lon, false);

				writeFormatted("<Position><LatitudeDegrees>%s</LatitudeDegrees><LongitudeDegrees>%s</LongitudeDegrees></Position>\n",
					latStr, lonStr);

				if (AppUtils.isValidAltitude(altitude)) {
					writeFormatted("<AltitudeMeters>%.1f</AltitudeMeters>\n", altitude);
				}
			}

			if (hasDistance && distanceSeries != null) {
				double distance = distanceSeries.distanceOffsetAtTime(time);
				writeFormatted("<DistanceMeters>%.1f</DistanceMeters>\n", distance);
			}

			if (hasHeartRateSensor && heartRateSeries != null) {
				Integer heartRate = heartRateSeries.heartRateAtTime(time);
				// A null or out-of-range reading omits the element instead of writing a bad value.
				if (heartRate != null && AppUtils.isValidHeartRate(heartRate)) {
					writeFormatted("<HeartRateBpm><Value>%d</Value></HeartRateBpm>\n", heartRate);
				}
			}

			if (hasCadenceSensor && cadenceSeries != null) {
				Integer cadence = cadenceSeries.cadenceAtTime(time);
				if (cadence != null && AppUtils.isValidCadence(cadence)) {
					writeFormatted("<Cadence>%d</Cadence>\n", cadence);
				}
			}

			String xSpeed = null, xWatts = null, xRunCadence = null;

			if (hasDistance && distanceSeries != null) {
				Double speed = distanceSeries.speedAtTime(time);
				if (speed != null && AppUtils.isValidSpeed(speed)) {
					xSpeed = AppUtils.format("<Speed>%.1f</Speed>\n", speed);
				}
			}

			if (hasPowerSensor && cadenceSeries != null) {
				Integer watts = cadenceSeries.powerAtTime(time);
				if (watts != null && AppUtils.isValidPower(watts)) {
					xWatts = AppUtils.format("<Watts>%d</Watts>\n", watts);
				}
			}

			if (hasRunCadence && runCadenceSeries != null) {
				Integer stepRate = runCadenceSeries.stepsPMAtTime(time);
				if (stepRate != null && AppUtils.isValidCadence(stepRate)) {
					// Steps per minute are halved with integer division, so 161 becomes 80.
					xRunCadence = AppUtils.format("<RunCadence>%d</RunCadence>\n", stepRate / 2);
				}
			}

			if (xSpeed != null || xWatts != null || xRunCadence != null) {

				writeText("<Extensions>\n<TPX xmlns=\"http://www.garmin.com/xmlschemas/ActivityExtension/v2\">\n");

				if (xSpeed != null) {
					writeText(xSpeed);
				}

				if (xWatts != null) {
					writeText(xWatts);
				}

				if (xRunCadence != null) {
					writeText(xRunCadence);
				}

				writeText("</TPX>\n</Extensions>\n");
			}

			// Written whenever any of the four sensor flags is set, even if this point had no
			// reading.
			if (hasSpeedSensor || hasHeartRateSensor || hasCadenceSensor || hasPowerSensor) {
				writeText("<SensorState>Present</SensorState>\n");
			}

			writeText("</Trackpoint>\n");
		}
		@Override
		void onEnd(TrackReplayer reader) {
			writeText("</Track>\n");
		}
	};

	private void writeDocument() {

		// The before and after hooks bracket the whole document write.
		MeterApplication.hookBeforeLaunch();

		writeText("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		writeText("<TrainingCenterDatabase\n  xmlns=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2\"");
		writeText("  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
		// The vendor namespace is declared only when vendor extensions are on, matching the
		// Extensions block written further down.
		if (vendorExtensions) {
			writeFormatted("  xmlns:vendor=\"https://%s/xmlschemas/1\"\n", AppUtils.serverHost());
		}
		writeText("  xsi:schemaLocation=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2 http://www.garmin.com/xmlschemas/TrainingCenterDatabasev2.xsd\">\n");

		writeText("<Activities>\n");

		String activitySport = "Other";
		// Run maps to Running, Cycle and MountainCycle map to Biking, and every other type maps to
		// Other.
		if (deviceTimeZone.getActivityType() == ActivityType.Run) {
			activitySport = "Running";
		} else if (deviceTimeZone.getActivityType() == ActivityType.Cycle
			|| deviceTimeZone.getActivityType() == ActivityType.MountainCycle) {
			activitySport = "Biking";
		}

		writeFormatted("<Activity Sport=\"%s\">\n", activitySport);

		// The activity Id is the formatted start time, so startTime must be set before this runs.
		writeFormatted("<Id>%s</Id>\n", AppUtils.formatTime(startTime));

		// play() drives trackListener, which writes the track and its laps into the same writer.
		if (track != null) {
			track.play();
		} else {

			// Without a replayable track, write a single summary lap
			TrackRecord intervals = TrackRecord.create(activityId);
			if (intervals != null) {

				IntervalInfo interval = intervals.buildSummarySample();
				if (interval != null) {

					// With no replayer, the two lap callbacks are called directly in the required
					// order to write one summary lap.
					trackListener.onSegmentChanged(track, interval);
					trackListener.onSegmentStart(track, interval);
				}
			}
		}

		// Notes are written only when non-empty.
		String notes = RunStore.getNotes(activityId);
		if (AppUtils.isNotEmpty(notes)) {
			// A CDATA terminator inside the notes must be split so the section stays closed
			writeFormatted("<Notes><![CDATA[%s]]></Notes>\n", notes.replace("]]>", "]]]]><![CDATA[>"));
		}

		OptionSet fields = OptionSet.ofAll(RunField.AltitudeFromAltimeter);
		RunStore run = RunStore.loadRun(activityId, fields);

		String appName = AppUtils.getAppName();
		if (run != null && run.isAltitudeFromAltimeter()) {
			appName += " with barometer";
		}

		// The version is split on a literal dot, so "4.2.1" gives 4, 2, 1 and a padded 0 for the
		// last field.
		String[] appVersions = AppUtils.getAppVersion().split(Pattern.quote("."));
		String versionMajor = (appVersions.length > 0) ? appVersions[0] : "0";
		String versionMinor = (appVersions.length > 1) ? appVersions[1] : "0";
		String buildMajor = (appVersions.length > 2) ? appVersions[2] : "0";
		String buildMinor = (appVersions.length > 3) ? appVersions[3] : "0";

		writeFormatted("<Creator xsi:type=\"Device_t\">\n<Name>%s</Name>\n<Version>\n<VersionMajor>%s</VersionMajor>\n<VersionMinor>%s</VersionMinor>\n<BuildMajor>%s</BuildMajor>\n<BuildMinor>%s</BuildMinor>\n</Version>\n</Creator>\n",
			appName, versionMajor, versionMinor, buildMajor, buildMinor);

		if (vendorExtensions) {

			writeText("<Extensions>\n");

			// RunExporter receives the shared writer, so its XML lands inside this Extensions
			// element.
			RunExporter runExporter = new RunExporter(activityId, LapEvent.Unknown, false, writer);
			runExporter.writeRunXml();
			runExporter.close();

			writeText("</Extensions>\n");
		}

		writeText("</Activity>\n");

		writeText("</Activities>\n");

		writeText("</TrainingCenterDatabase>\n");

		// Closing flushes the buffered output; if that fails the error is logged and the partial
		// file is deleted and forgotten.
		try {
			writer.close();
		} catch (Exception e) {
			AppLog.logFormatted("RunTCX generateFile", "exception, %s", e.toString());
			deleteFile();
		}
		closeWriter();

		MeterApplication.hookAfterLaunch();
	}

	private void closeWriter() {
		if (writer != null) {
			try {
				writer.close();
			} catch (Exception e) {
			}
			writer = null;
		}
	}

	/**
	 * Nulling file makes getFile return null afterwards, and generate treats a null file as a
	 * failed export.
	 */
	private void deleteFile() {
		if (file != null) {
			file.delete();
			file = null;
		}
	}

	void setVendorExtensions(boolean vendorExtensions) {
		this.vendorExtensions = vendorExtensions;
	}

	void setKeepFileOnReset(boolean keepFileOnReset) {
		this.keepFileOnReset = keepFileOnReset;
	}

	void setSecondaryFlag(boolean secondary) {
		secondaryFlag = secondary;
	}

	String getFileExtension() {
		return "tcx";
	}

	/**
	 * Needs a prior successful generate(), since it reads from file; after gzip output it returns
	 * the compressed bytes.
	 */
	byte[] getFileBytes() {

		if (fileBytes != null) {
			return fileBytes;
		}

		fileBytes = AppUtils.readFileBytes(file.getAbsolutePath());

		return fileBytes;
	}

	boolean generate() {

		// Start timestamp for the elapsed time written to the log below.
		double startEcho = AppUtils.nowSeconds();

		boolean indoors = RunStore.usesIndoors(activityId);
		hasSpeedSensor = RevolutionStats.hasPowerData(activityId);
		boolean hasCyclePace = StepRunData.hasStrideData(activityId);
		hasHeartRateSensor = HeartRateDataSet.hasHeartRate(activityId);
		hasCadenceSensor = RevolutionStats.hasCrankRPM(activityId);
		hasPowerSensor = RevolutionStats.hasPower(activityId);

		// Distance and speed are written outdoors, or indoors only when speed or stride data
		// exists, so an indoor run with neither writes neither.
		hasDistance = !indoors || hasSpeedSensor || hasCyclePace;

		hasRunCadence = StepRunData.hasStepsAbove(activityId);

		distanceSeries = RunStore.dataList(activityId);

		heartRateSeries = EnergySeries.create(activityId);

		cadenceSeries = MeasureSeries.forRun(activityId);

		runCadenceSeries = ChartSeriesBase.create(activityId);

		TrackRecord trackIntervals = null;
		// The tcxLaps setting picks the lap source: IntervalsOrSplits falls back to the database
		// when no intervals exist, and any other value leaves it null.
		if (AppUtils.tcxLaps == SplitMode.IntervalsOrRun) {
			trackIntervals = OptionalSeries.create(activityId);
		} else if (AppUtils.tcxLaps == SplitMode.IntervalsOrSplits) {
			trackIntervals = TrackRecord.create(activityId);
			if (trackIntervals == null || trackIntervals.getCount() == 0) {
				trackIntervals = TrackRecord.createFromDb(activityId);
			}
		} else if (AppUtils.tcxLaps == SplitMode.SplitsOnly) {
			trackIntervals = TrackRecord.createFromDb(activityId);
		}

		track = TrackReplayer.create(activityId, trackIntervals, trackListener);

		fileBytes = null;

		fileName = RunStore.buildFileName(activityId, getFileExtension(), ViewType.Run);

		File exportDir = AppUtils.getExportDirectory(useExternalStorage);

		file = new File(exportDir, fileName);

		try {
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
		} catch (Exception e) {
			AppLog.logFormatted("RunTCX generate", "exception, %s", e.toString());
			closeWriter();
			deleteFile();
		}

		boolean generated = false;

		if (file != null) {

			RunStore.RunInfo recentRuns = RunStore.getRunInfo(activityId);
			// Without run info nothing is written and generate returns false.
			if (recentRuns != null) {

				trackReader = Activity2.getById(recentRuns.getActivityId());

				// Both values must be set before writeDocument, which reads the type for the Sport
				// attribute and the start time for Id, laps and points.
				deviceTimeZone = trackReader.getType();
				startTime = recentRuns.getStartTime();

				writeDocument();

				// On success the plain file is deleted and file and fileName switch to the ".gz"
				// copy; on failure the partial archive is deleted and the plain file kept.
				if (gzipOutput) {
					String zipFileName = file.getAbsolutePath().concat(".gz");
					if (AppUtils.gzipFile(file.getAbsolutePath(), zipFileName)) {
						file.delete();
						file = new File(zipFileName);
						fileName = fileName.concat(".gz");
					} else {
						new File(zipFileName).delete();
					}
				}

				double elapsed = AppUtils.nowSeconds() - startEcho;

				// The size is logged in KB, so 20480 bytes shows as 20.0.
				double fileSize = 0;
				if (file != null) {
					fileSize = file.length();
				}

				AppLog.logFormatted("RunTCX generate", "%s, %.3f secs, %.1f KB", fileName, elapsed, fileSize / 1024.0);

				generated = true;
			}
		}

		return generated;
	}

	File getFile() {
		return file;
	}

	String getFileName() {
		return fileName;
	}

	/**
	 * Drops the series and track data and closes the writer; with keepFileOnReset the file stays
	 * on disk but is forgotten, otherwise it is deleted.
	 */
	void reset() {
		distanceSeries = null;
		heartRateSeries = null;
		cadenceSeries = null;
		runCadenceSeries = null;
		track = null;
		fileBytes = null;
		closeWriter();
		if (file != null) {
			if (keepFileOnReset) {
				file = null;
			} else {
				deleteFile();
			}
		}
		fileName = null;
		trackReader = null;
		deviceTimeZone = null;
		startTime = null;
	}

	void setGzipOutput(boolean gzipOutput) {
		this.gzipOutput = gzipOutput;
	}

	void setUseExternalStorage(boolean useExternalStorage) {
		this.useExternalStorage = useExternalStorage;
	}

	// Names used by the background export for the members above.

	void setVersion3(boolean version3) {
		setSecondaryFlag(version3);
	}

	/**
	 * Vendor extensions add the extra namespace and the RunExporter output to the document.
	 */
	void setIncludeSensors(boolean includeSensors) {
		setVendorExtensions(includeSensors);
	}

	void setDirectory(boolean useExternalStorage) {
		setUseExternalStorage(useExternalStorage);
	}

	/**
	 * Same result as generate(): true only when run info was found and the document was written.
	 */
	boolean write() {
		return generate();
	}

	String getContentType() {
		return "application/vnd.garmin.tcx+xml";
	}
}
