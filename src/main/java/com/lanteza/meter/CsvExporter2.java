/*
 * Builds a CSV export of one run, and all of the work happens in the constructor. The constructor
 * loads every per-run series by run id, fixes which column groups exist and where distance comes
 * from, writes the header row, and then calls at most one row writer before closing the file. That
 * writer emits one row per split key, sensor sample, coordinate point, step sample or heart-rate
 * sample. Each row writer walks its own sample array and looks every other metric up at that
 * sample's time. It writes fields in the same order, and under the same has* flags, as the header,
 * so the header and all five writers must change together. Afterwards callers read the result
 * through getBytes, getFile and getFileName, can mark the file as kept with setFinished, and free
 * it with release.
 */
package com.lanteza.meter;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Exports the recorded data of a run to a CSV file, one row per sample or per split.
 */
final class CsvExporter2 {
    /**
     * Per-run series loaded once in the constructor. track, heartRates, sensorData and stepData
     * are the sample arrays the row writers iterate. The rest are lookups by time or distance, and
     * the writers null-check most of them before use. distanceStats and laps are created with new,
     * so they are never null.
     */
    private final ElevationData track;
    private final HeartRateDataSet heartRates;
    private final RevolutionStats sensorData;
    private final StepRunData stepData;
    private final RunDataSeries locations;
    private final MetricsSeries elevationStats;
    private final EnergySeries cadenceStats;
    private final MeasureSeries powerStats;
    private final ChartSeriesBase sensorStats;
    private final DataSeries temperatureStats;
    private final ValueSource energyStats;
    private final AltitudeSeries6 distanceStats;
    private final SeriesKeyIndex laps;

    /**
     * Column switches fixed in the constructor. Each one gates a header group and the matching
     * fields in every row writer, which keeps every row the same width as the header.
     */
    private final boolean writeLatLng;
    private final boolean hasElevation;
    private final boolean hasEnergy;
    private final boolean hasSteps;
    private final boolean hasHeartRate;
    private final boolean hasCycleCadence;
    private final boolean hasPower;
    private final boolean hasDistance;
    private final boolean hasTemperature;
    /**
     * True when the app's decimal separator is a comma. It is passed to formatCoordinate for every
     * latitude and longitude that is written.
     */
    private boolean commaDecimal;

    /**
     * The constructor's else-if chain sets at most one of these three. The row writers branch on
     * them to decide where distance and speed come from.
     */
    private boolean fromCoords;
    private boolean fromSensors;
    private boolean fromSteps;
    /**
     * startTime, runInfo and timeFormat are set only when the run record is found. The row writers
     * use them without checks, and they are called only from that branch.
     */
    private TimePoint startTime;
    private Activity2 runInfo;
    /**
     * Stays null when the constructor skips the export, and becomes null again after release. The
     * getters return null in both cases.
     */
    private CsvWriter csvWriter;
    private DateFormat timeFormat;
    /**
     * Holds the first non-null result of getBytes so that later calls do not ask the writer again;
     * release clears it.
     */
    private byte[] cachedBytes;

    /**
     * runId selects the run. gzipOnClose is handed to setGzipOnClose, and writerFlag is passed
     * unchanged to the CsvWriter constructor. When the run has neither multiple split keys nor a
     * data kind other than None, no writer is created and every getter returns null.
     */
    CsvExporter2(int runId, boolean gzipOnClose, boolean writerFlag) {
        // Start timestamp in seconds, used for the duration logged after the file is closed.
        final double clock = AppUtils.nowSeconds();

        // All series are loaded before the flags are computed, because hasElevation and hasEnergy
        // below test elevationStats and energyStats for null.
        track = ElevationData.getPrimary(runId);
        heartRates = HeartRateDataSet.get(runId);
        sensorData = RevolutionStats.fromCache(runId);
        stepData = StepRunData.get(runId);
        locations = RunDataSeries.create(runId);
        elevationStats = MetricsSeries.createNonEmpty(runId);
        cadenceStats = EnergySeries.create(runId);
        powerStats = MeasureSeries.forRun(runId);
        sensorStats = ChartSeriesBase.create(runId);
        temperatureStats = DataSeries.createIfPresent(runId);
        energyStats = RunStore.calorieDataList(runId);
        distanceStats = new AltitudeSeries6(runId);
        laps = new SeriesKeyIndex(runId);

        // An indoor run gets no latitude/longitude columns and no elevation columns, and never
        // takes distance from coordinates.
        final boolean useIndoors = RunStore.usesIndoors(runId);

        // The chain runs in priority order: stride data first, then power data, then coordinates
        // for outdoor runs only. For example, a run with both stride and power data gets
        // fromSensors and not fromSteps. An indoor run with neither gets no source at all, which
        // turns off the distance columns.
        fromCoords = fromSensors = fromSteps = false;
        if (StepRunData.hasStrideData(runId))
            fromSensors = true;
        else if (RevolutionStats.hasPowerData(runId))
            fromSteps = true;
        else if (!useIndoors)
            fromCoords = true;

        writeLatLng = !useIndoors;
        // Elevation, ascent and descent columns need both an outdoor run and a loaded elevation
        // series, so the writers' extra null checks on elevationStats never change the result
        // while hasElevation holds.
        hasElevation = !useIndoors && elevationStats != null;
        hasEnergy = energyStats != null;
        hasSteps = StepRunData.hasStepsAbove(runId);
        hasHeartRate = HeartRateDataSet.hasHeartRate(runId);
        hasCycleCadence = RevolutionStats.hasCrankRPM(runId);
        hasPower = RevolutionStats.hasPower(runId);
        // The distance group covers distance, speed, pace and average columns. It exists whenever
        // one of the three distance sources was chosen above.
        hasDistance = fromCoords || fromSensors || fromSteps;
        hasTemperature = TemperatureSeries.hasTemperature(runId);

        // Decides which row writer runs when there are no multiple split keys.
        final DataSourceType dataKind = RunStore.getRunDataType(runId);

        // Nothing is written unless the run has several split keys or a known data kind. The
        // launch hooks bracket only this branch.
        if (laps.hasMultipleKeys() || dataKind != DataSourceType.None) {
            // Paired with hookAfterLaunch at the end of this branch, which runs even when the file
            // or the run record turns out to be missing.
            MeterApplication.hookBeforeLaunch();

            // The file name is built from the run id with a csv extension for the Run view.
            final String filePath = RunStore.buildFileName(runId, "csv", ViewType.Run);
            csvWriter = new CsvWriter(filePath, writerFlag);
            csvWriter.setGzipOnClose(gzipOnClose);
            // Checked once here; every writer's coordinate formatting reuses the result.
            commaDecimal = AppUtils.decimalSeparator.equals(",");

            // Headers and rows are written only when the writer actually produced a file.
            // Otherwise the branch goes straight to the closing hook.
            if (csvWriter != null && csvWriter.getFile() != null) {
                final RunStore.RunInfo run = RunStore.getRunInfo(runId);

                // When the run record is missing, no header or rows are written and the writer is
                // left open. release closes it later.
                if (run != null) {
                    startTime = run.getStartTime();
                    // The activity's distance unit drives every speed, pace, distance and
                    // elevation value the writers format.
                    runInfo = Activity2.getById(run.getActivityId());

                    final ActivityTypeInfo at = runInfo.getType();
                    // Alias of laps, used for the header condition and for picking the row writer.
                    final SeriesKeyIndex mode = laps;

                    // Clock times are rendered in the run's start time zone, so the time column
                    // follows the zone where the run began rather than the device's current zone.
                    timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", AppUtils.locale);
                    timeFormat.setTimeZone(run.getStartTimeZone());

                    // One localized label feeds two headers: the plain elapsed time and its
                    // formatted-seconds variant.
                    final String timeRaw = at.localizeFormat("%sTime");
                    // The three unit labels all come from the same distance unit, so a unit change
                    // switches the distance, elevation and speed headers together.
                    final String distanceF = AppUtils.distanceUnitLabel(runInfo.getDistanceUnit());
                    final String elevationF = AppUtils.elevationUnitLabel(runInfo.getDistanceUnit());
                    final String speedF = AppUtils.speedUnitLabel(runInfo.getDistanceUnit());

                    // Open CSV document and write headers.

                    if (AppUtils.extendedColumns) csvWriter.writeField(AppUtils.localize("CSVHeaderTimeSecs"));
                    // This sequence (optional raw seconds, clock time, elapsed time twice, stopped
                    // time twice) is the fixed prefix that every row writer repeats field by
                    // field.
                    csvWriter.writeLocalized("CSVHeaderTime");
                    csvWriter.writeField(timeRaw);
                    csvWriter.writeFormatted("CSVHeaderSecsFmt", timeRaw);
                    csvWriter.writeLocalized("CSVHeaderStoppedTime");
                    csvWriter.writeLocalized("CSVHeaderStoppedTimeSecs");

                    // Only outdoor runs get coordinates. The writers test the same flag before
                    // writing lat and lon.
                    if (writeLatLng) {
                        csvWriter.writeLocalized("CSVHeaderLatitude");
                        csvWriter.writeLocalized("CSVHeaderLongitude");
                    }
                    // Altitude sits before the distance group, while ascent and descent come after
                    // it. The writers keep this same split order.
                    if (hasElevation) {
                        csvWriter.writeFormatted("CSVHeaderElevationFmt", elevationF);
                    }
                    // Seven columns in this group, or ten with the long-window columns. The row
                    // writers write the same number under hasDistance.
                    if (hasDistance) {
                        csvWriter.writeFormatted("CSVHeaderDistanceFmt", distanceF);
                        csvWriter.writeFormatted("CSVHeaderSpeedFmt", speedF);
                        csvWriter.writeLocalized("CSVHeaderPace");
                        csvWriter.writeLocalized("CSVHeaderPaceSecs");
                        // The long-window speed and pace columns exist only for coordinate runs.
                        // Only writeCoordRows writes them, and that writer is reached only when
                        // the data kind is Coords and the run has no multiple split keys, so the
                        // header and the rows stay aligned.
                        if (AppUtils.extendedColumns && dataKind == DataSourceType.Coords && !mode.hasMultipleKeys()) {
                            csvWriter.writeFormatted("CSVHeaderLongSpeedFmt", speedF);
                            csvWriter.writeLocalized("CSVHeaderLongPace");
                            csvWriter.writeLocalized("CSVHeaderLongPaceSecs");
                        }
                        csvWriter.writeFormatted("CSVHeaderAverageSpeedFmt", speedF);
                        csvWriter.writeLocalized("CSVHeaderAveragePace");
                        csvWriter.writeLocalized("CSVHeaderAveragePaceSecs");
                    }
                    // Ascent and descent share the elevation unit label and are gated by the same
                    // flag as altitude.
                    if (hasElevation) {
                        csvWriter.writeFormatted("CSVHeaderAscentFmt", elevationF);
                        csvWriter.writeFormatted("CSVHeaderDescentFmt", elevationF);
                    }
                    if (hasEnergy) {
                        // Only the header label depends on useCalories; the writers always format
                        // the value with formatCalories.
                        csvWriter.writeLocalized(AppUtils.useCalories ? "CSVHeaderCalories" : "CSVHeaderEnergyBurn");
                    }
                    // Three step columns: total steps, current cadence and average cadence.
                    if (hasSteps) {
                        csvWriter.writeLocalized("CSVHeaderSteps");
                        csvWriter.writeLocalized("CSVHeaderStepCadence");
                        csvWriter.writeLocalized("CSVHeaderAverageStepCadence");
                    }
                    if (hasHeartRate) {
                        csvWriter.writeLocalized("CSVHeaderHeartRate");
                        csvWriter.writeLocalized("CSVHeaderAverageHeartRate");
                    }
                    if (hasCycleCadence) {
                        csvWriter.writeLocalized("CSVHeaderCycleCadence");
                        csvWriter.writeLocalized("CSVHeaderAverageCycleCadence");
                    }
                    // Six power columns, in the same order the writers emit power, average,
                    // adjusted, balance, average balance and output.
                    if (hasPower) {
                        csvWriter.writeLocalized("CSVHeaderPower");
                        csvWriter.writeLocalized("CSVHeaderAveragePower");
                        csvWriter.writeLocalized("CSVHeaderAdjustedPower");
                        csvWriter.writeLocalized("CSVHeaderPowerBalance");
                        csvWriter.writeLocalized("CSVHeaderAveragePowerBalance");
                        csvWriter.writeLocalized("CSVHeaderPowerOutput");
                    }
                    if (hasTemperature) {
                        csvWriter.writeLocalized("CSVHeaderTemperature");
                    }

                    // Ends the header row before any data row is written.
                    csvWriter.writeNewline();

                    // Split keys take priority over the data kind, so a coordinate run with
                    // several split keys gets one row per key rather than one per point. A data
                    // kind outside these four produces a file with only the header.
                    if (mode.hasMultipleKeys()) {
                        writeLapRows();
                    } else if (dataKind == DataSourceType.SensorData) {
                        writeSensorRows();
                    } else if (dataKind == DataSourceType.Coords) {
                        writeCoordRows();
                    } else if (dataKind == DataSourceType.StepData) {
                        writeStepRows();
                    } else if (dataKind == DataSourceType.HeartRateData) {
                        writeHeartRateRows();
                    }

                    // Flush and close the CSV document.

                    csvWriter.close();
                    // Elapsed export time in seconds. The file size is in bytes and is reported in
                    // KB, so 51200 bytes logs as 50.0 KB.
                    final double delta = AppUtils.nowSeconds() - clock;
                    final double size = csvWriter == null || csvWriter.getFile() == null ?
                            0.0 : (double) csvWriter.getFile().length();

                    AppLog.logFormatted("RunCSV generate", "%s, %.3f secs, %.1f KB",
                            csvWriter.getFileName(), delta, size / 1024d);
                }
            }
            // Runs whether or not anything was written, so it always balances hookBeforeLaunch.
            MeterApplication.hookAfterLaunch();
        }
    }

    /**
     * Writes one row per track point. Each point carries its own time (scale), elapsed time
     * (width), distance (height), current speed (originX), the value written to the long speed
     * columns (originY) and its coordinates (startValue, endValue). Everything else is looked up
     * at p.scale in the other series.
     */
    private void writeCoordRows() {
        // Reads count entries through getPoints, so the array must hold at least getPointCount
        // points.
        for (int i = 0, count = track.getPointCount(); i < count; ++i) {
            final CoordinatePoint p = track.getPoints()[i];
            // Only the clock time, stopped time and power output use the clamped values. Lookups
            // keyed on p.scale and the written elapsed fields use the raw values, so a sample at
            // -2 s shows the start time but is looked up at -2.
            final double time = p.scale < 0.0 ? 0.0 : p.scale;
            final double then = p.width < 0.0 ? 0.0 : p.width;
            // Clock time is the run start plus time seconds, then formatted in the run's time
            // zone.
            final TimePoint date = AppUtils.toDateTime(startTime, time);
            final String isoTime = timeFormat.format(date);

            // Altitude is looked up by the elapsed value p.width through altitudeAtCount. It stays
            // 0 when there are no elevation columns, and in that case it is never written.
            final double altitude = hasElevation && elevationStats != null ?
                    elevationStats.altitudeAtCount(p.width) : 0.0;
            // Stopped time comes from distanceStats.getElevationAt at the clamped time. The same
            // lookup is used in every writer.
            final double timeStopped = distanceStats.getElevationAt(time);

            // These strings stay empty when a value is unknown, so the cell is written blank
            // rather than as a number.
            String spdSpeed, spsPace, spmPace, lngSpeed, lnsPace, lnmPace, aveSpeed, avsPace, avmPace;

            if (hasDistance) {
                double dis, spd;
                // Coordinate runs read distance and speed straight from the point. The step and
                // sensor sources look them up at p.scale, and -1 marks a value that is missing.
                if (fromCoords) {
                    dis = p.height;
                    spd = p.originX;
                } else if (fromSteps) {
                    if (powerStats == null) {
                        dis = spd = -1.0;
                    } else {
                        dis = powerStats.distanceOffsetAtTime(p.scale);
                        final Double speed = powerStats.speedAtTime(p.scale);
                        spd = speed != null ? speed : -1.0;
                    }
                } else if (fromSensors) {
                    if (sensorStats == null) {
                        dis = spd = -1.0;
                    } else {
                        dis = sensorStats.distanceOffsetAtTime(p.scale);
                        final Double speed = sensorStats.speedAtTime(p.scale);
                        spd = speed != null ? speed : -1.0;
                    }
                } else {
                    dis = spd = -1.0;
                }

                // A negative speed, which is the -1 marker, leaves the current speed and both pace
                // cells blank.
                if (spd >= 0.0) {
                    double pace = AppUtils.convertPace(runInfo.getDistanceUnit(), AppUtils.speedToPace(spd));
                    // Paces beyond 99:59:59 are written as zero.
                    if (pace > 359999.0) pace = 0.0;
                    spdSpeed = AppUtils.formatSpeed(runInfo.getDistanceUnit(), spd, false);
                    spsPace = AppUtils.formatRaw(pace);
                    spmPace = AppUtils.formatPace(pace);
                } else {
                    spdSpeed = spsPace = spmPace = "";
                }

                // The long columns get values only with extended columns on and a non-negative
                // originY. Otherwise they stay blank, and they are written only with extended
                // columns on.
                if (AppUtils.extendedColumns && p.originY >= 0.0) {
                    double longPace = AppUtils.convertPace(runInfo.getDistanceUnit(), AppUtils.speedToPace(p.originY));
                    if (longPace > 359999.0) longPace = 0.0;
                    lngSpeed = AppUtils.formatSpeed(runInfo.getDistanceUnit(), p.originY, false);
                    lnsPace = AppUtils.formatRaw(longPace);
                    lnmPace = AppUtils.formatPace(longPace);
                } else {
                    lngSpeed = lnsPace = lnmPace = "";
                }

                // Average speed and pace are distance over elapsed time then. They are computed
                // and written even when dis is the -1 marker, unlike the current speed, which
                // blanks on a negative value.
                final double avgSpeed = AppUtils.computeSpeed(dis, then);
                double avgPace = AppUtils.convertPace(runInfo.getDistanceUnit(), AppUtils.computePace(dis, then));
                if (avgPace > 359999.0) avgPace = 0.0;
                aveSpeed = AppUtils.formatSpeed(runInfo.getDistanceUnit(), avgSpeed, false);
                avsPace = AppUtils.formatRaw(avgPace);
                avmPace = AppUtils.formatPace(avgPace);
            } else {
                spdSpeed = spsPace = spmPace = lngSpeed = lnsPace = lnmPace = aveSpeed = avsPace = avmPace = "";
            }

            // Ascent and descent are looked up by the point's distance p.height, not by time.
            final double ascent = hasElevation && elevationStats != null ?
                    elevationStats.ascentOffsetAtDistance(p.height) : 0.0;
            final double descent = hasElevation && elevationStats != null ?
                    elevationStats.descentOffsetAtDistance(p.height) : 0.0;

            String lat, lon;
            // When coordinates are off, lat and lon are set only to satisfy the compiler; they are
            // not written.
            if (writeLatLng) {
                double latitude = p.startValue;
                double longitude = p.endValue;

                // Shift to the GCJ-02 datum when that correction is enabled.
                if (AppUtils.chinaGPSOffset && TrackPoint.isOutOfChina(latitude, longitude)) {
                    final LatLng conv = TrackPoint.wgs84ToGcj02(latitude, longitude);
                    latitude = conv.latitude;
                    longitude = conv.longitude;
                }

                lat = AppUtils.formatCoordinate(latitude, commaDecimal);
                lon = AppUtils.formatCoordinate(longitude, commaDecimal);
            } else {
                lat = lon = "";
            }

            // The cast truncates toward zero, so 12.9 calories is written as 12.
            final int calories = hasEnergy && energyStats != null ?
                    (int) energyStats.caloriesOffsetAtTime(p.scale) : 0;

            int steps, stepCadence, avgStepCadence;
            // Missing step values become -1. They are written as "0" whenever the isValid* checks
            // reject them.
            if (hasSteps && sensorStats != null) {
                final Integer stepCount = sensorStats.stepCountAtTime(p.scale);
                steps = stepCount != null ? stepCount : -1;
                final Integer stepsPM = sensorStats.stepsPMAtTime(p.scale);
                stepCadence = stepsPM != null ? stepsPM : -1;
                final Integer cadence = sensorStats.cadenceAtTime(p.scale);
                avgStepCadence = cadence != null ? cadence : -1;
            } else
                steps = stepCadence = avgStepCadence = -1;

            int hr, avgHr;
            // Missing heart rates fall back to 0, not -1. The written cell is "0" whenever
            // isValidHeartRate rejects the value.
            if (hasHeartRate && cadenceStats != null) {
                final Integer rate = cadenceStats.heartRateAtTime(p.scale);
                hr = rate != null ? rate : 0;
                // Summaries always span from 0 to the current time, so each row carries a running
                // average up to that sample.
                final ValueSource.HeartRateSummary summary = cadenceStats.heartRateSummaryBetween(0.0, p.scale);
                avgHr = summary != null ? summary.average() : 0;
            } else
                hr = avgHr = 0;

            int rpm, avgRpm;
            // Cadence is read from powerStats, so cadence values are -1 when powerStats is missing
            // even if hasCycleCadence holds.
            if (hasCycleCadence && powerStats != null) {
                final Integer crankRpm = powerStats.crankRPMAtTime(p.scale);
                rpm = crankRpm != null ? crankRpm : -1;
                final ValueSource.CrankRPMSummary summary = powerStats.crankRPMSummaryBetween(0.0, p.scale);
                avgRpm = summary != null ? summary.average() : -1;
            } else
                rpm = avgRpm = -1;

            int power, avgPower, adjustedPower, balance, avgBalance;
            double powerOutput;
            if (hasPower && powerStats != null) {
                // The power sample packs power in start and balance in end. A null sample makes
                // both -1.
                final IndexRange report = powerStats.powerSampleAtTime(p.scale);
                power = report != null ? report.start : -1;
                balance = report != null ? report.end : -1;

                final ValueSource.PowerSummary avg = powerStats.powerSummaryBetween(0.0, p.scale);
                avgPower = avg != null ? avg.avgPower() : -1;
                // Adjusted power is the summary's avgPower30Sec over the same 0-to-now window.
                adjustedPower = avg != null ? avg.avgPower30Sec() : -1;
                avgBalance = avg != null ? avg.balance() : -1;
                // Power output is looked up at the clamped time, while the other power lookups use
                // p.scale.
                powerOutput = powerStats.powerOutputAtTime(time);
            } else {
                power = avgPower = adjustedPower = balance = avgBalance = -1;
                powerOutput = -1.0;
            }

            // -200 stands for no reading and is passed to formatTemperature as is when the series
            // has nothing at this time.
            double temperature = -200.0;
            if (hasTemperature && temperatureStats != null) {
                final Double value = temperatureStats.temperatureAtTime(p.scale);
                if (value != null) temperature = value;
            }

            // The field order must match the header exactly. A new column goes into the header and
            // into all five writers under the same flag.
            if (AppUtils.extendedColumns)
                csvWriter.writeField(AppUtils.formatSeconds(p.scale));
            csvWriter.writeField(isoTime);
            csvWriter.writeField(AppUtils.formatRaw(p.width));
            csvWriter.writeField(AppUtils.formatSeconds(p.width));
            csvWriter.writeField(AppUtils.formatRaw(timeStopped));
            csvWriter.writeField(AppUtils.formatSeconds(timeStopped));
            if (writeLatLng) {
                csvWriter.writeField(lat);
                csvWriter.writeField(lon);
            }
            if (hasElevation)
                csvWriter.writeField(AppUtils.formatElevation(runInfo.getDistanceUnit(), altitude, false, false));
            if (hasDistance) {
                // The distance cell always uses p.height, even when the speed came from the step
                // or sensor source.
                csvWriter.writeField(AppUtils.formatDistance(runInfo.getDistanceUnit(), p.height, false, false, false));
                csvWriter.writeField(spdSpeed);
                csvWriter.writeField(spsPace);
                csvWriter.writeField(spmPace);
                if (AppUtils.extendedColumns) {
                    csvWriter.writeField(lngSpeed);
                    csvWriter.writeField(lnsPace);
                    csvWriter.writeField(lnmPace);
                }
                csvWriter.writeField(aveSpeed);
                csvWriter.writeField(avsPace);
                csvWriter.writeField(avmPace);
            }
            if (hasElevation) {
                csvWriter.writeField(AppUtils.formatElevation(runInfo.getDistanceUnit(), ascent, false, false));
                csvWriter.writeField(AppUtils.formatElevation(runInfo.getDistanceUnit(), descent, false, false));
            }
            if (hasEnergy)
                csvWriter.writeField(AppUtils.formatCalories(calories, false));
            if (hasSteps) {
                // Values that fail validation are written as the literal "0" rather than blank.
                csvWriter.writeField(AppUtils.isValidStepCount(steps) ? AppUtils.formatSteps(steps, false) : "0");
                csvWriter.writeField(AppUtils.isValidCadence(stepCadence) ? AppUtils.formatCadence(stepCadence, false) : "0");
                csvWriter.writeField(AppUtils.isValidCadence(avgStepCadence) ? AppUtils.formatCadence(avgStepCadence, false) : "0");
            }
            if (hasHeartRate) {
                csvWriter.writeField(AppUtils.isValidHeartRate(hr) ? AppUtils.formatHeartRate(hr, false) : "0");
                csvWriter.writeField(AppUtils.isValidHeartRate(avgHr) ? AppUtils.formatHeartRate(avgHr, false) : "0");
            }
            if (hasCycleCadence) {
                csvWriter.writeField(AppUtils.isValidCadence(rpm) ? AppUtils.formatCadence(rpm, false) : "0");
                csvWriter.writeField(AppUtils.isValidCadence(avgRpm) ? AppUtils.formatCadence(avgRpm, false) : "0");
            }
            if (hasPower) {
                // Power fields are not validated here; -1 markers are passed to formatPower and
                // formatPowerBalance as they are.
                csvWriter.writeField(AppUtils.formatPower(power, false));
                csvWriter.writeField(AppUtils.formatPower(avgPower, false));
                csvWriter.writeField(AppUtils.formatPower(adjustedPower, false));
                csvWriter.writeField(AppUtils.formatPowerBalance(balance, false));
                csvWriter.writeField(AppUtils.formatPowerBalance(avgBalance, false));
                csvWriter.writeField(AppUtils.formatPower(powerOutput, false));
            }
            if (hasTemperature)
                csvWriter.writeField(AppUtils.formatTemperature(temperature, 1, false));

            // Ends the row; one newline per point, so the row count equals getPointCount.
            csvWriter.writeNewline();
        }
    }

    /**
     * Writes one row per heart-rate sample. The sample's distance field serves as the time key,
     * time as elapsed time, altitude as distance and lapIndex as the current heart rate.
     * Coordinates, speed and the other metrics come from lookups at p.distance.
     */
    private void writeHeartRateRows() {
        for (int i = 0, count = heartRates.getSampleCount(); i < count; ++i) {
            final RunSample p = heartRates.getSamples()[i];
            // Negative values are clamped only for the clock time, stopped time and the power
            // lookups. The other lookups and the written elapsed fields keep the raw values.
            final double time = p.distance < 0.0 ? 0.0 : p.distance;
            final double then = p.time < 0.0 ? 0.0 : p.time;
            final TimePoint date = AppUtils.toDateTime(startTime, time);
            final String isoTime = timeFormat.format(date);

            // Altitude is looked up by the elapsed value p.time.
            final double altitude = hasElevation && elevationStats != null ?
                    elevationStats.altitudeAtCount(p.time) : 0.0;
            final double timeStopped = distanceStats.getElevationAt(time);

            String spdSpeed, spsPace, spmPace, aveSpeed, avsPace, avmPace;

            if (hasDistance) {
                double dis, spd;
                if (fromCoords) {
                    if (locations == null) {
                        dis = spd = -1.0;
                    } else {
                        // Unlike writeCoordRows, coordinate runs must look distance and speed up
                        // in locations, because heart-rate samples carry no position.
                        dis = locations.distanceOffsetAtTime(p.distance);
                        final Double speed = locations.speedAtTime(p.distance);
                        spd = speed != null ? speed : -1.0;
                    }
                } else if (fromSteps) {
                    if (powerStats == null) {
                        dis = spd = -1.0;
                    } else {
                        dis = powerStats.distanceOffsetAtTime(p.distance);
                        final Double speed = powerStats.speedAtTime(p.distance);
                        spd = speed != null ? speed : -1.0;
                    }
                } else if (fromSensors) {
                    if (sensorStats == null) {
                        dis = spd = -1.0;
                    } else {
                        dis = sensorStats.distanceOffsetAtTime(p.distance);
                        final Double speed = sensorStats.speedAtTime(p.distance);
                        spd = speed != null ? speed : -1.0;
                    }
                } else {
                    dis = spd = -1.0;
                }

                if (spd >= 0.0) {
                    double pace = AppUtils.convertPace(runInfo.getDistanceUnit(), AppUtils.speedToPace(spd));
                    // Paces beyond 99:59:59 are written as zero.
                    if (pace > 359999.0) pace = 0.0;
                    spdSpeed = AppUtils.formatSpeed(runInfo.getDistanceUnit(), spd, false);
                    spsPace = AppUtils.formatRaw(pace);
                    spmPace = AppUtils.formatPace(pace);
                } else {
                    spdSpeed = spsPace = spmPace = "";
                }

                // As in the other writers, the average columns are computed even when dis is -1.
                final double avgSpeed = AppUtils.computeSpeed(dis, then);
                double avgPace = AppUtils.convertPace(runInfo.getDistanceUnit(), AppUtils.computePace(dis, then));
                if (avgPace > 359999.0) avgPace = 0.0;
                aveSpeed = AppUtils.formatSpeed(runInfo.getDistanceUnit(), avgSpeed, false);
                avsPace = AppUtils.formatRaw(avgPace);
                avmPace = AppUtils.formatPace(avgPace);
            } else {
                spdSpeed = spsPace = spmPace = aveSpeed = avsPace = avmPace = "";
            }

            // Ascent and descent are looked up by p.altitude, the same value written as distance.
            final double ascent = hasElevation && elevationStats != null ?
                    elevationStats.ascentOffsetAtDistance(p.altitude) : 0.0;
            final double descent = hasElevation && elevationStats != null ?
                    elevationStats.descentOffsetAtDistance(p.altitude) : 0.0;

            String lat, lon;
            LatLng position;
            // Lat and lon are blank when there is no location series or no position at this time,
            // but the columns are still written when writeLatLng holds.
            if (writeLatLng && locations != null && (position = locations.latLngAtTime(p.distance)) != null) {
                double latitude = position.latitude;
                double longitude = position.longitude;

                // Shift to the GCJ-02 datum when that correction is enabled.
                if (AppUtils.chinaGPSOffset && TrackPoint.isOutOfChina(latitude, longitude)) {
                    final LatLng conv = TrackPoint.wgs84ToGcj02(latitude, longitude);
                    latitude = conv.latitude;
                    longitude = conv.longitude;
                }

                lat = AppUtils.formatCoordinate(latitude, commaDecimal);
                lon = AppUtils.formatCoordinate(longitude, commaDecimal);
            } else {
                lat = lon = "";
            }

            final int calories = hasEnergy && energyStats != null ?
                    (int) energyStats.caloriesOffsetAtTime(p.distance) : 0;

            int steps, stepCadence, avgStepCadence;
            if (hasSteps && sensorStats != null) {
                final Integer stepCount = sensorStats.stepCountAtTime(p.distance);
                steps = stepCount != null ? stepCount : -1;
                final Integer stepsPM = sensorStats.stepsPMAtTime(p.distance);
                stepCadence = stepsPM != null ? stepsPM : -1;
                final Integer cadence = sensorStats.cadenceAtTime(p.distance);
                avgStepCadence = cadence != null ? cadence : -1;
            } else
                steps = stepCadence = avgStepCadence = -1;

            int hr, avgHr;
            if (hasHeartRate && cadenceStats != null) {
                // The current rate is taken from the sample itself rather than looked up, but only
                // when cadenceStats exists, since the running average needs it.
                hr = p.lapIndex;
                final ValueSource.HeartRateSummary summary = cadenceStats.heartRateSummaryBetween(0.0, p.distance);
                avgHr = summary != null ? summary.average() : 0;
            } else
                hr = avgHr = 0;

            int rpm, avgRpm;
            if (hasCycleCadence && powerStats != null) {
                final Integer crankRpm = powerStats.crankRPMAtTime(p.distance);
                rpm = crankRpm != null ? crankRpm : -1;
                final ValueSource.CrankRPMSummary summary = powerStats.crankRPMSummaryBetween(0.0, p.distance);
                avgRpm = summary != null ? summary.average() : -1;
            } else
                rpm = avgRpm = -1;

            int power, avgPower, adjustedPower, balance, avgBalance;
            double powerOutput;
            if (hasPower && powerStats != null) {
                // The power sample and power output use the clamped time, while the summary uses
                // the raw p.distance.
                final IndexRange report = powerStats.powerSampleAtTime(time);
                power = report != null ? report.start : -1;
                balance = report != null ? report.end : -1;

                final ValueSource.PowerSummary avg = powerStats.powerSummaryBetween(0.0, p.distance);
                avgPower = avg != null ? avg.avgPower() : -1;
                adjustedPower = avg != null ? avg.avgPower30Sec() : -1;
                avgBalance = avg != null ? avg.balance() : -1;
                powerOutput = powerStats.powerOutputAtTime(time);
            } else {
                power = avgPower = adjustedPower = balance = avgBalance = -1;
                powerOutput = -1.0;
            }

            double temperature = -200.0;
            if (hasTemperature && temperatureStats != null) {
                final Double value = temperatureStats.temperatureAtTime(p.distance);
                if (value != null) temperature = value;
            }

            if (AppUtils.extendedColumns)
                csvWriter.writeField(AppUtils.formatSeconds(p.distance));
            csvWriter.writeField(isoTime);
            csvWriter.writeField(AppUtils.formatRaw(p.time));
            csvWriter.writeField(AppUtils.formatSeconds(p.time));
            csvWriter.writeField(AppUtils.formatRaw(timeStopped));
            csvWriter.writeField(AppUtils.formatSeconds(timeStopped));
            if (writeLatLng) {
                csvWriter.writeField(lat);
                csvWriter.writeField(lon);
            }
            if (hasElevation)
                csvWriter.writeField(AppUtils.formatElevation(runInfo.getDistanceUnit(), altitude, false, false));
            if (hasDistance) {
                // The distance cell uses p.altitude whatever distance source produced dis.
                csvWriter.writeField(AppUtils.formatDistance(runInfo.getDistanceUnit(), p.altitude, false, false, false));
                csvWriter.writeField(spdSpeed);
                csvWriter.writeField(spsPace);
                csvWriter.writeField(spmPace);
                csvWriter.writeField(aveSpeed);
                csvWriter.writeField(avsPace);
                csvWriter.writeField(avmPace);
            }
            if (hasElevation) {
                csvWriter.writeField(AppUtils.formatElevation(runInfo.getDistanceUnit(), ascent, false, false));
                csvWriter.writeField(AppUtils.formatElevation(runInfo.getDistanceUnit(), descent, false, false));
            }
            if (hasEnergy)
                csvWriter.writeField(AppUtils.formatCalories(calories, false));
            if (hasSteps) {
                csvWriter.writeField(AppUtils.isValidStepCount(steps) ? AppUtils.formatSteps(steps, false) : "0");
                csvWriter.writeField(AppUtils.isValidCadence(stepCadence) ? AppUtils.formatCadence(stepCadence, false) : "0");
                csvWriter.writeField(AppUtils.isValidCadence(avgStepCadence) ? AppUtils.formatCadence(avgStepCadence, false) : "0");
            }
            if (hasHeartRate) {
                csvWriter.writeField(AppUtils.isValidHeartRate(hr) ? AppUtils.formatHeartRate(hr, false) : "0");
                csvWriter.writeField(AppUtils.isValidHeartRate(avgHr) ? AppUtils.formatHeartRate(avgHr, false) : "0");
            }
            if (hasCycleCadence) {
                csvWriter.writeField(AppUtils.isValidCadence(rpm) ? AppUtils.formatCadence(rpm, false) : "0");
                csvWriter.writeField(AppUtils.isValidCadence(avgRpm) ? AppUtils.formatCadence(avgRpm, false) : "0");
            }
            if (hasPower) {
                csvWriter.writeField(AppUtils.formatPower(power, false));
                csvWriter.writeField(AppUtils.formatPower(avgPower, false));
                csvWriter.writeField(AppUtils.formatPower(adjustedPower, false));
                csvWriter.writeField(AppUtils.formatPowerBalance(balance, false));
                csvWriter.writeField(AppUtils.formatPowerBalance(avgBalance, false));
                csvWriter.writeField(AppUtils.formatPower(powerOutput, false));
            }
            if (hasTemperature)
                csvWriter.writeField(AppUtils.formatTemperature(temperature, 1, false));

            // Ends the row; one newline per heart-rate sample.
            csvWriter.writeNewline();
        }
    }

    /**
     * Writes one row per sensor sample. startX is the time key, startY the elapsed time and endX
     * the distance. The sample also carries cadence, power, balance (altitude) and power output
     * (speed), which are written directly instead of being looked up.
     */
    private void writeSensorRows() {
        for (int i = 0, count = sensorData.getSampleCount(); i < count; ++i) {
            final SampleRecord p = sensorData.getSamples()[i];
            // Clamped values are used for the clock time, stopped time and the coordinate-run
            // speed lookup; the raw startX is used elsewhere.
            final double time = p.startX < 0.0 ? 0.0 : p.startX;
            final double then = p.startY < 0.0 ? 0.0 : p.startY;
            final TimePoint date = AppUtils.toDateTime(startTime, time);
            final String isoTime = timeFormat.format(date);

            // Altitude is looked up by the elapsed value p.startY.
            final double altitude = hasElevation && elevationStats != null ?
                    elevationStats.altitudeAtCount(p.startY) : 0.0;
            final double timeStopped = distanceStats.getElevationAt(time);

            String spdSpeed, spsPace, spmPace, aveSpeed, avsPace, avmPace;

            if (hasDistance) {
                double dis, spd;
                if (fromCoords) {
                    if (locations == null) {
                        dis = spd = -1.0;
                    } else {
                        dis = locations.distanceOffsetAtTime(p.startX);
                        // Distance is looked up at the raw startX, but speed at the clamped time.
                        final Double speed = locations.speedAtTime(time);
                        spd = speed != null ? speed : -1.0;
                    }
                } else if (fromSteps) {
                    // For this source the sample already holds distance and speed, so no lookup is
                    // needed and powerStats may be null.
                    dis = p.endX;
                    spd = p.width;
                } else if (fromSensors) {
                    if (sensorStats == null) {
                        dis = spd = -1.0;
                    } else {
                        dis = sensorStats.distanceOffsetAtTime(p.startX);
                        final Double speed = sensorStats.speedAtTime(p.startX);
                        spd = speed != null ? speed : -1.0;
                    }
                } else {
                    dis = spd = -1.0;
                }

                if (spd >= 0.0) {
                    double pace = AppUtils.convertPace(runInfo.getDistanceUnit(), AppUtils.speedToPace(spd));
                    // Paces beyond 99:59:59 are written as zero.
                    if (pace > 359999.0) pace = 0.0;
                    spdSpeed = AppUtils.formatSpeed(runInfo.getDistanceUnit(), spd, false);
                    spsPace = AppUtils.formatRaw(pace);
                    spmPace = AppUtils.formatPace(pace);
                } else {
                    spdSpeed = spsPace = spmPace = "";
                }

                final double avgSpeed = AppUtils.computeSpeed(dis, then);
                double avgPace = AppUtils.convertPace(runInfo.getDistanceUnit(), AppUtils.computePace(dis, then));
                if (avgPace > 359999.0) avgPace = 0.0;
                aveSpeed = AppUtils.formatSpeed(runInfo.getDistanceUnit(), avgSpeed, false);
                avsPace = AppUtils.formatRaw(avgPace);
                avmPace = AppUtils.formatPace(avgPace);
            } else {
                spdSpeed = spsPace = spmPace = aveSpeed = avsPace = avmPace = "";
            }

            // Ascent and descent are looked up by the sample's distance p.endX.
            final double ascent = hasElevation && elevationStats != null ?
                    elevationStats.ascentOffsetAtDistance(p.endX) : 0.0;
            final double descent = hasElevation && elevationStats != null ?
                    elevationStats.descentOffsetAtDistance(p.endX) : 0.0;

            String lat, lon;
            LatLng position;
            // Lat and lon are blank when no location series exists or it has no position at
            // startX.
            if (writeLatLng && locations != null && (position = locations.latLngAtTime(p.startX)) != null) {
                double latitude = position.latitude;
                double longitude = position.longitude;

                // Shift to the GCJ-02 datum when that correction is enabled.
                if (AppUtils.chinaGPSOffset && TrackPoint.isOutOfChina(latitude, longitude)) {
                    final LatLng conv = TrackPoint.wgs84ToGcj02(latitude, longitude);
                    latitude = conv.latitude;
                    longitude = conv.longitude;
                }

                lat = AppUtils.formatCoordinate(latitude, commaDecimal);
                lon = AppUtils.formatCoordinate(longitude, commaDecimal);
            } else {
                lat = lon = "";
            }

            final int calories = hasEnergy && energyStats != null ?
                    (int) energyStats.caloriesOffsetAtTime(p.startX) : 0;

            int steps, stepCadence, avgStepCadence;
            if (hasSteps && sensorStats != null) {
                final Integer stepCount = sensorStats.stepCountAtTime(p.startX);
                steps = stepCount != null ? stepCount : -1;
                final Integer stepsPM = sensorStats.stepsPMAtTime(p.startX);
                stepCadence = stepsPM != null ? stepsPM : -1;
                final Integer cadence = sensorStats.cadenceAtTime(p.startX);
                avgStepCadence = cadence != null ? cadence : -1;
            } else
                steps = stepCadence = avgStepCadence = -1;

            int hr, avgHr;
            if (hasHeartRate && cadenceStats != null) {
                final Integer rate = cadenceStats.heartRateAtTime(p.startX);
                hr = rate != null ? rate : 0;
                final ValueSource.HeartRateSummary summary = cadenceStats.heartRateSummaryBetween(0.0, p.startX);
                avgHr = summary != null ? summary.average() : 0;
            } else
                hr = avgHr = 0;

            int rpm, avgRpm;
            // The current cadence comes from the sample even without powerStats. Only the running
            // average needs powerStats, and it falls back to -1 without it.
            if (hasCycleCadence) {
                rpm = p.cadence;
                if (powerStats != null) {
                    final ValueSource.CrankRPMSummary summary = powerStats.crankRPMSummaryBetween(0.0, p.startX);
                    avgRpm = summary != null ? summary.average() : -1;
                } else
                    avgRpm = -1;
            } else
                rpm = avgRpm = -1;

            int power, avgPower, adjustedPower, balance, avgBalance;
            double powerOutput;
            // Power needs only the flag here. The summary-based averages become -1 when powerStats
            // is missing, while the current power, balance and output still come from the sample.
            if (hasPower) {
                power = p.power;
                balance = p.altitude;

                final ValueSource.PowerSummary avg = powerStats == null ? null :
                        powerStats.powerSummaryBetween(0.0, p.startX);
                avgPower = avg != null ? avg.avgPower() : -1;
                adjustedPower = avg != null ? avg.avgPower30Sec() : -1;
                avgBalance = avg != null ? avg.balance() : -1;
                powerOutput = p.speed;
            } else {
                power = avgPower = adjustedPower = balance = avgBalance = -1;
                powerOutput = -1.0;
            }

            double temperature = -200.0;
            if (hasTemperature && temperatureStats != null) {
                final Double value = temperatureStats.temperatureAtTime(p.startX);
                if (value != null) temperature = value;
            }

            if (AppUtils.extendedColumns)
                csvWriter.writeField(AppUtils.formatSeconds(p.startX));
            csvWriter.writeField(isoTime);
            csvWriter.writeField(AppUtils.formatRaw(p.startY));
            csvWriter.writeField(AppUtils.formatSeconds(p.startY));
            csvWriter.writeField(AppUtils.formatRaw(timeStopped));
            csvWriter.writeField(AppUtils.formatSeconds(timeStopped));
            if (writeLatLng) {
                csvWriter.writeField(lat);
                csvWriter.writeField(lon);
            }
            if (hasElevation)
                csvWriter.writeField(AppUtils.formatElevation(runInfo.getDistanceUnit(), altitude, false, false));
            if (hasDistance) {
                // The distance cell uses p.endX regardless of which source filled dis.
                csvWriter.writeField(AppUtils.formatDistance(runInfo.getDistanceUnit(), p.endX, false, false, false));
                csvWriter.writeField(spdSpeed);
                csvWriter.writeField(spsPace);
                csvWriter.writeField(spmPace);
                csvWriter.writeField(aveSpeed);
                csvWriter.writeField(avsPace);
                csvWriter.writeField(avmPace);
            }
            if (hasElevation) {
                csvWriter.writeField(AppUtils.formatElevation(runInfo.getDistanceUnit(), ascent, false, false));
                csvWriter.writeField(AppUtils.formatElevation(runInfo.getDistanceUnit(), descent, false, false));
            }
            if (hasEnergy)
                csvWriter.writeField(AppUtils.formatCalories(calories, false));
            if (hasSteps) {
                csvWriter.writeField(AppUtils.isValidStepCount(steps) ? AppUtils.formatSteps(steps, false) : "0");
                csvWriter.writeField(AppUtils.isValidCadence(stepCadence) ? AppUtils.formatCadence(stepCadence, false) : "0");
                csvWriter.writeField(AppUtils.isValidCadence(avgStepCadence) ? AppUtils.formatCadence(avgStepCadence, false) : "0");
            }
            if (hasHeartRate) {
                csvWriter.writeField(AppUtils.isValidHeartRate(hr) ? AppUtils.formatHeartRate(hr, false) : "0");
                csvWriter.writeField(AppUtils.isValidHeartRate(avgHr) ? AppUtils.formatHeartRate(avgHr, false) : "0");
            }
            if (hasCycleCadence) {
                csvWriter.writeField(AppUtils.isValidCadence(rpm) ? AppUtils.formatCadence(rpm, false) : "0");
                csvWriter.writeField(AppUtils.isValidCadence(avgRpm) ? AppUtils.formatCadence(avgRpm, false) : "0");
            }
            if (hasPower) {
                csvWriter.writeField(AppUtils.formatPower(power, false));
                csvWriter.writeField(AppUtils.formatPower(avgPower, false));
                csvWriter.writeField(AppUtils.formatPower(adjustedPower, false));
                csvWriter.writeField(AppUtils.formatPowerBalance(balance, false));
                csvWriter.writeField(AppUtils.formatPowerBalance(avgBalance, false));
                csvWriter.writeField(AppUtils.formatPower(powerOutput, false));
            }
            if (hasTemperature)
                csvWriter.writeField(AppUtils.formatTemperature(temperature, 1, false));

            // Ends the row; one newline per sensor sample.
            csvWriter.writeNewline();
        }
    }

    /**
     * Writes one row per step sample. time is the time key, adjustedAltitude the elapsed time and
     * cumulativeClimb the distance. Under fromSensors, the sample's cumulativeClimb and distance
     * supply distance and speed directly.
     */
    private void writeStepRows() {
        for (int i = 0, count = stepData.getSampleCount(); i < count; ++i) {
            final AltitudeSample p = stepData.getSamples()[i];
            // Negative time and elapsed values are clamped only for the clock time, stopped time
            // and power lookups.
            final double time = p.time < 0.0 ? 0.0 : p.time;
            final double then = p.adjustedAltitude < 0.0 ? 0.0 : p.adjustedAltitude;
            final TimePoint date = AppUtils.toDateTime(startTime, time);
            final String isoTime = timeFormat.format(date);

            // Altitude is looked up by the elapsed value p.adjustedAltitude.
            final double altitude = hasElevation && elevationStats != null ?
                    elevationStats.altitudeAtCount(p.adjustedAltitude) : 0.0;
            final double timeStopped = distanceStats.getElevationAt(time);

            String spdSpeed, spsPace, spmPace, aveSpeed, avsPace, avmPace;

            if (hasDistance) {
                double dis, spd;
                if (fromCoords) {
                    if (locations == null) {
                        dis = spd = -1.0;
                    } else {
                        dis = locations.distanceOffsetAtTime(p.time);
                        final Double speed = locations.speedAtTime(p.time);
                        spd = speed != null ? speed : -1.0;
                    }
                } else if (fromSteps) {
                    if (powerStats == null) {
                        dis = spd = -1.0;
                    } else {
                        dis = powerStats.distanceOffsetAtTime(p.time);
                        final Double speed = powerStats.speedAtTime(p.time);
                        spd = speed != null ? speed : -1.0;
                    }
                } else if (fromSensors) {
                    // The sensor source reads the sample's own values, so sensorStats is not
                    // consulted for distance here.
                    dis = p.cumulativeClimb;
                    spd = p.distance;
                } else {
                    dis = spd = -1.0;
                }

                if (spd >= 0.0) {
                    double pace = AppUtils.convertPace(runInfo.getDistanceUnit(), AppUtils.speedToPace(spd));
                    // Paces beyond 99:59:59 are written as zero.
                    if (pace > 359999.0) pace = 0.0;
                    spdSpeed = AppUtils.formatSpeed(runInfo.getDistanceUnit(), spd, false);
                    spsPace = AppUtils.formatRaw(pace);
                    spmPace = AppUtils.formatPace(pace);
                } else {
                    spdSpeed = spsPace = spmPace = "";
                }

                final double avgSpeed = AppUtils.computeSpeed(dis, then);
                double avgPace = AppUtils.convertPace(runInfo.getDistanceUnit(), AppUtils.computePace(dis, then));
                if (avgPace > 359999.0) avgPace = 0.0;
                aveSpeed = AppUtils.formatSpeed(runInfo.getDistanceUnit(), avgSpeed, false);
                avsPace = AppUtils.formatRaw(avgPace);
                avmPace = AppUtils.formatPace(avgPace);
            } else {
                spdSpeed = spsPace = spmPace = aveSpeed = avsPace = avmPace = "";
            }

            // Ascent and descent are looked up by p.cumulativeClimb, the same value written as
            // distance.
            final double ascent = hasElevation && elevationStats != null ?
                    elevationStats.ascentOffsetAtDistance(p.cumulativeClimb) : 0.0;
            final double descent = hasElevation && elevationStats != null ?
                    elevationStats.descentOffsetAtDistance(p.cumulativeClimb) : 0.0;

            String lat, lon;
            LatLng position;
            // Lat and lon come from locations at p.time and are blank when none is found.
            if (writeLatLng && locations != null && (position = locations.latLngAtTime(p.time)) != null) {
                double latitude = position.latitude;
                double longitude = position.longitude;

                // Shift to the GCJ-02 datum when that correction is enabled.
                if (AppUtils.chinaGPSOffset && TrackPoint.isOutOfChina(latitude, longitude)) {
                    final LatLng conv = TrackPoint.wgs84ToGcj02(latitude, longitude);
                    latitude = conv.latitude;
                    longitude = conv.longitude;
                }

                lat = AppUtils.formatCoordinate(latitude, commaDecimal);
                lon = AppUtils.formatCoordinate(longitude, commaDecimal);
            } else {
                lat = lon = "";
            }

            final int calories = hasEnergy && energyStats != null ?
                    (int) energyStats.caloriesOffsetAtTime(p.time) : 0;

            int steps, stepCadence, avgStepCadence;
            if (hasSteps && sensorStats != null) {
                final Integer stepCount = sensorStats.stepCountAtTime(p.time);
                steps = stepCount != null ? stepCount : -1;
                final Integer stepsPM = sensorStats.stepsPMAtTime(p.time);
                stepCadence = stepsPM != null ? stepsPM : -1;
                final Integer cadence = sensorStats.cadenceAtTime(p.time);
                avgStepCadence = cadence != null ? cadence : -1;
            } else
                steps = stepCadence = avgStepCadence = -1;

            int hr, avgHr;
            if (hasHeartRate && cadenceStats != null) {
                final Integer rate = cadenceStats.heartRateAtTime(p.time);
                hr = rate != null ? rate : 0;
                final ValueSource.HeartRateSummary summary = cadenceStats.heartRateSummaryBetween(0.0, p.time);
                avgHr = summary != null ? summary.average() : 0;
            } else
                hr = avgHr = 0;

            int rpm, avgRpm;
            if (hasCycleCadence && powerStats != null) {
                final Integer crankRpm = powerStats.crankRPMAtTime(p.time);
                rpm = crankRpm != null ? crankRpm : -1;
                final ValueSource.CrankRPMSummary summary = powerStats.crankRPMSummaryBetween(0.0, p.time);
                avgRpm = summary != null ? summary.average() : -1;
            } else
                rpm = avgRpm = -1;

            int power, avgPower, adjustedPower, balance, avgBalance;
            double powerOutput;
            if (hasPower && powerStats != null) {
                // The power sample and output use the clamped time; the summary uses the raw
                // p.time.
                final IndexRange report = powerStats.powerSampleAtTime(time);
                power = report != null ? report.start : -1;
                balance = report != null ? report.end : -1;

                final ValueSource.PowerSummary avg = powerStats.powerSummaryBetween(0.0, p.time);
                avgPower = avg != null ? avg.avgPower() : -1;
                adjustedPower = avg != null ? avg.avgPower30Sec() : -1;
                avgBalance = avg != null ? avg.balance() : -1;
                powerOutput = powerStats.powerOutputAtTime(time);
            } else {
                power = avgPower = adjustedPower = balance = avgBalance = -1;
                powerOutput = -1.0;
            }

            double temperature = -200.0;
            if (hasTemperature && temperatureStats != null) {
                final Double value = temperatureStats.temperatureAtTime(p.time);
                if (value != null) temperature = value;
            }

            if (AppUtils.extendedColumns)
                csvWriter.writeField(AppUtils.formatSeconds(p.time));
            csvWriter.writeField(isoTime);
            csvWriter.writeField(AppUtils.formatRaw(p.adjustedAltitude));
            csvWriter.writeField(AppUtils.formatSeconds(p.adjustedAltitude));
            csvWriter.writeField(AppUtils.formatRaw(timeStopped));
            csvWriter.writeField(AppUtils.formatSeconds(timeStopped));
            if (writeLatLng) {
                csvWriter.writeField(lat);
                csvWriter.writeField(lon);
            }
            if (hasElevation)
                csvWriter.writeField(AppUtils.formatElevation(runInfo.getDistanceUnit(), altitude, false, false));
            if (hasDistance) {
                // The distance cell uses p.cumulativeClimb whatever source filled dis.
                csvWriter.writeField(AppUtils.formatDistance(runInfo.getDistanceUnit(), p.cumulativeClimb, false, false, false));
                csvWriter.writeField(spdSpeed);
                csvWriter.writeField(spsPace);
                csvWriter.writeField(spmPace);
                csvWriter.writeField(aveSpeed);
                csvWriter.writeField(avsPace);
                csvWriter.writeField(avmPace);
            }
            if (hasElevation) {
                csvWriter.writeField(AppUtils.formatElevation(runInfo.getDistanceUnit(), ascent, false, false));
                csvWriter.writeField(AppUtils.formatElevation(runInfo.getDistanceUnit(), descent, false, false));
            }
            if (hasEnergy)
                csvWriter.writeField(AppUtils.formatCalories(calories, false));
            if (hasSteps) {
                csvWriter.writeField(AppUtils.isValidStepCount(steps) ? AppUtils.formatSteps(steps, false) : "0");
                csvWriter.writeField(AppUtils.isValidCadence(stepCadence) ? AppUtils.formatCadence(stepCadence, false) : "0");
                csvWriter.writeField(AppUtils.isValidCadence(avgStepCadence) ? AppUtils.formatCadence(avgStepCadence, false) : "0");
            }
            if (hasHeartRate) {
                csvWriter.writeField(AppUtils.isValidHeartRate(hr) ? AppUtils.formatHeartRate(hr, false) : "0");
                csvWriter.writeField(AppUtils.isValidHeartRate(avgHr) ? AppUtils.formatHeartRate(avgHr, false) : "0");
            }
            if (hasCycleCadence) {
                csvWriter.writeField(AppUtils.isValidCadence(rpm) ? AppUtils.formatCadence(rpm, false) : "0");
                csvWriter.writeField(AppUtils.isValidCadence(avgRpm) ? AppUtils.formatCadence(avgRpm, false) : "0");
            }
            if (hasPower) {
                csvWriter.writeField(AppUtils.formatPower(power, false));
                csvWriter.writeField(AppUtils.formatPower(avgPower, false));
                csvWriter.writeField(AppUtils.formatPower(adjustedPower, false));
                csvWriter.writeField(AppUtils.formatPowerBalance(balance, false));
                csvWriter.writeField(AppUtils.formatPowerBalance(avgBalance, false));
                csvWriter.writeField(AppUtils.formatPower(powerOutput, false));
            }
            if (hasTemperature)
                csvWriter.writeField(AppUtils.formatTemperature(temperature, 1, false));

            // Ends the row; one newline per step sample.
            csvWriter.writeNewline();
        }
    }

    /**
     * Writes one row per split key. Each key is treated as a time in seconds from the run start,
     * and every value is looked up at that time. Unlike the other writers, the distance written is
     * the looked-up dis, not a field of a sample.
     */
    private void writeLapRows() {
        // Keys are iterated in the order getKeys returns them, and that order becomes the row
        // order.
        final int[] chapters = laps.getKeys();

        for (int key : chapters) {
            final double time = key;
            // Elapsed time for the key comes from distanceStats.countAtTime and is clamped at 0.
            // It is the value written to both elapsed columns and used for the averages.
            double then = distanceStats.countAtTime(time);
            if (then < 0.0) then = 0.0;
            final TimePoint date = AppUtils.toDateTime(startTime, time);
            final String isoTime = timeFormat.format(date);

            // Altitude, ascent and descent are looked up by time here, not by elapsed time or
            // distance as in the sample writers.
            final double altitude = hasElevation && elevationStats != null ?
                    elevationStats.altitudeAtTime(time) : 0.0;
            final double timeStopped = distanceStats.getElevationAt(time);

            // Declared outside the branch because the distance cell after the branch reads it.
            double dis;
            String spdSpeed, spsPace, spmPace, aveSpeed, avsPace, avmPace;

            if (hasDistance) {
                double spd;
                if (fromCoords) {
                    if (locations == null) {
                        dis = spd = -1.0;
                    } else {
                        dis = locations.distanceOffsetAtTime(time);
                        final Double speed = locations.speedAtTime(time);
                        spd = speed != null ? speed : -1.0;
                    }
                } else if (fromSteps) {
                    if (powerStats == null) {
                        dis = spd = -1.0;
                    } else {
                        dis = powerStats.distanceOffsetAtTime(time);
                        final Double speed = powerStats.speedAtTime(time);
                        spd = speed != null ? speed : -1.0;
                    }
                } else if (fromSensors && sensorStats != null) {
                    dis = sensorStats.distanceOffsetAtTime(time);
                    final Double speed = sensorStats.speedAtTime(time);
                    spd = speed != null ? speed : -1.0;
                } else {
                    dis = spd = -1.0;
                }

                if (spd >= 0.0) {
                    double pace = AppUtils.convertPace(runInfo.getDistanceUnit(), AppUtils.speedToPace(spd));
                    // Paces beyond 99:59:59 are written as zero.
                    if (pace > 359999.0) pace = 0.0;
                    spdSpeed = AppUtils.formatSpeed(runInfo.getDistanceUnit(), spd, false);
                    spsPace = AppUtils.formatRaw(pace);
                    spmPace = AppUtils.formatPace(pace);
                } else {
                    spdSpeed = spsPace = spmPace = "";
                }

                // Averages divide dis by the looked-up elapsed time. For example, 5000 distance
                // over 1500 elapsed gives the speed that computeSpeed returns for those two
                // values.
                final double avgSpeed = AppUtils.computeSpeed(dis, then);
                double avgPace = AppUtils.convertPace(runInfo.getDistanceUnit(), AppUtils.computePace(dis, then));
                if (avgPace > 359999.0) avgPace = 0.0;
                aveSpeed = AppUtils.formatSpeed(runInfo.getDistanceUnit(), avgSpeed, false);
                avsPace = AppUtils.formatRaw(avgPace);
                avmPace = AppUtils.formatPace(avgPace);
            } else {
                // Needed only so that dis is definitely assigned for the compiler; it is not
                // written, because the distance cell is also gated by hasDistance.
                dis = -1.0;
                spdSpeed = spsPace = spmPace = aveSpeed = avsPace = avmPace = "";
            }

            final double ascent = hasElevation && elevationStats != null ?
                    elevationStats.ascentOffsetAtTime(time) : 0.0;
            final double descent = hasElevation && elevationStats != null ?
                    elevationStats.descentOffsetAtTime(time) : 0.0;

            String lat, lon;
            LatLng position;
            // Lat and lon are blank when no location exists at the key's time.
            if (writeLatLng && locations != null && (position = locations.latLngAtTime(time)) != null) {
                double latitude = position.latitude;
                double longitude = position.longitude;

                // Shift to the GCJ-02 datum when that correction is enabled.
                if (AppUtils.chinaGPSOffset && TrackPoint.isOutOfChina(latitude, longitude)) {
                    final LatLng conv = TrackPoint.wgs84ToGcj02(latitude, longitude);
                    latitude = conv.latitude;
                    longitude = conv.longitude;
                }

                lat = AppUtils.formatCoordinate(latitude, commaDecimal);
                lon = AppUtils.formatCoordinate(longitude, commaDecimal);
            } else {
                lat = lon = "";
            }

            final int calories = hasEnergy && energyStats != null ?
                    (int) energyStats.caloriesOffsetAtTime(time) : 0;

            int steps, stepCadence, avgStepCadence;
            if (hasSteps && sensorStats != null) {
                final Integer stepCount = sensorStats.stepCountAtTime(time);
                steps = stepCount != null ? stepCount : -1;
                final Integer stepsPM = sensorStats.stepsPMAtTime(time);
                stepCadence = stepsPM != null ? stepsPM : -1;
                final Integer cadence = sensorStats.cadenceAtTime(time);
                avgStepCadence = cadence != null ? cadence : -1;
            } else
                steps = stepCadence = avgStepCadence = -1;

            int hr, avgHr;
            if (hasHeartRate && cadenceStats != null) {
                final Integer rate = cadenceStats.heartRateAtTime(time);
                hr = rate != null ? rate : 0;
                final ValueSource.HeartRateSummary summary = cadenceStats.heartRateSummaryBetween(0.0, time);
                avgHr = summary != null ? summary.average() : 0;
            } else
                hr = avgHr = 0;

            int rpm, avgRpm;
            if (hasCycleCadence && powerStats != null) {
                final Integer crankRpm = powerStats.crankRPMAtTime(time);
                rpm = crankRpm != null ? crankRpm : -1;
                final ValueSource.CrankRPMSummary summary = powerStats.crankRPMSummaryBetween(0.0, time);
                avgRpm = summary != null ? summary.average() : -1;
            } else
                rpm = avgRpm = -1;

            int power, avgPower, adjustedPower, balance, avgBalance;
            double powerOutput;
            if (hasPower && powerStats != null) {
                final IndexRange report = powerStats.powerSampleAtTime(time);
                power = report != null ? report.start : -1;
                balance = report != null ? report.end : -1;

                final ValueSource.PowerSummary avg = powerStats.powerSummaryBetween(0.0, time);
                avgPower = avg != null ? avg.avgPower() : -1;
                adjustedPower = avg != null ? avg.avgPower30Sec() : -1;
                avgBalance = avg != null ? avg.balance() : -1;
                powerOutput = powerStats.powerOutputAtTime(time);
            } else {
                power = avgPower = adjustedPower = balance = avgBalance = -1;
                powerOutput = -1.0;
            }

            double temperature = -200.0;
            if (hasTemperature && temperatureStats != null) {
                final Double value = temperatureStats.temperatureAtTime(time);
                if (value != null) temperature = value;
            }

            if (AppUtils.extendedColumns)
                csvWriter.writeField(AppUtils.formatSeconds(time));
            csvWriter.writeField(isoTime);
            // Elapsed columns write the looked-up then, while the optional first column writes the
            // key itself.
            csvWriter.writeField(AppUtils.formatRaw(then));
            csvWriter.writeField(AppUtils.formatSeconds(then));
            csvWriter.writeField(AppUtils.formatRaw(timeStopped));
            csvWriter.writeField(AppUtils.formatSeconds(timeStopped));
            if (writeLatLng) {
                csvWriter.writeField(lat);
                csvWriter.writeField(lon);
            }
            if (hasElevation)
                csvWriter.writeField(AppUtils.formatElevation(runInfo.getDistanceUnit(), altitude, false, false));
            if (hasDistance) {
                // Distance is formatted from dis, so a -1 marker from a missing source reaches
                // formatDistance.
                csvWriter.writeField(AppUtils.formatDistance(runInfo.getDistanceUnit(), dis, false, false, false));
                csvWriter.writeField(spdSpeed);
                csvWriter.writeField(spsPace);
                csvWriter.writeField(spmPace);
                csvWriter.writeField(aveSpeed);
                csvWriter.writeField(avsPace);
                csvWriter.writeField(avmPace);
            }
            if (hasElevation) {
                csvWriter.writeField(AppUtils.formatElevation(runInfo.getDistanceUnit(), ascent, false, false));
                csvWriter.writeField(AppUtils.formatElevation(runInfo.getDistanceUnit(), descent, false, false));
            }
            if (hasEnergy)
                csvWriter.writeField(AppUtils.formatCalories(calories, false));
            if (hasSteps) {
                csvWriter.writeField(AppUtils.isValidStepCount(steps) ? AppUtils.formatSteps(steps, false) : "0");
                csvWriter.writeField(AppUtils.isValidCadence(stepCadence) ? AppUtils.formatCadence(stepCadence, false) : "0");
                csvWriter.writeField(AppUtils.isValidCadence(avgStepCadence) ? AppUtils.formatCadence(avgStepCadence, false) : "0");
            }
            if (hasHeartRate) {
                csvWriter.writeField(AppUtils.isValidHeartRate(hr) ? AppUtils.formatHeartRate(hr, false) : "0");
                csvWriter.writeField(AppUtils.isValidHeartRate(avgHr) ? AppUtils.formatHeartRate(avgHr, false) : "0");
            }
            if (hasCycleCadence) {
                csvWriter.writeField(AppUtils.isValidCadence(rpm) ? AppUtils.formatCadence(rpm, false) : "0");
                csvWriter.writeField(AppUtils.isValidCadence(avgRpm) ? AppUtils.formatCadence(avgRpm, false) : "0");
            }
            if (hasPower) {
                csvWriter.writeField(AppUtils.formatPower(power, false));
                csvWriter.writeField(AppUtils.formatPower(avgPower, false));
                csvWriter.writeField(AppUtils.formatPower(adjustedPower, false));
                csvWriter.writeField(AppUtils.formatPowerBalance(balance, false));
                csvWriter.writeField(AppUtils.formatPowerBalance(avgBalance, false));
                csvWriter.writeField(AppUtils.formatPower(powerOutput, false));
            }
            if (hasTemperature)
                csvWriter.writeField(AppUtils.formatTemperature(temperature, 1, false));

            // Ends the row; one newline per split key.
            csvWriter.writeNewline();
        }
    }

    /**
     * Returns the writer's bytes, cached after the first non-null result. It returns null when
     * there is no writer. A null result is not cached, so the next call asks the writer again.
     */
    byte[] getBytes() {
        if (cachedBytes != null) return cachedBytes;
        return cachedBytes = csvWriter == null ? null : csvWriter.getBytes();
    }

    /**
     * Null when no writer was created or after release.
     */
    File getFile() {
        return csvWriter == null ? null : csvWriter.getFile();
    }

    /**
     * Null when no writer was created or after release.
     */
    String getFileName() {
        return csvWriter == null ? null : csvWriter.getFileName();
    }

    /**
     * Fixed MIME type for the export, independent of whether gzipOnClose was requested.
     */
    String getContentType() {
        return "text/csv";
    }

    /**
     * Closes and then releases the writer before dropping it. A second call only clears the cache,
     * because the writer is already null. getBytes returns null afterwards.
     */
    void release() {
        if (csvWriter != null) {
            csvWriter.close();
            csvWriter.release();
            csvWriter = null;
        }

        cachedBytes = null;
    }

    /**
     * Forwards retain to the writer's setRetainFile and does nothing when no writer exists, so it
     * must be called before release to have any effect.
     */
    void setFinished(boolean retain) {
        if (csvWriter != null) csvWriter.setRetainFile(retain);
    }
}
