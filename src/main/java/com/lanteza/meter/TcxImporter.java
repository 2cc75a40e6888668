/*
 * Imports a TCX workout file into the current run. A TcxParser pass first supplies the start time,
 * sport, notes and the creator element's namespace declarations. The base importer then drives
 * startElement and endElement over the document. Those two callbacks form a state machine over
 * Activity, Lap, Track and Trackpoint elements: per-element fields are reset when an element opens
 * and used when it closes. Trackpoints become samples or route points, track boundaries become
 * running and stopped states, and each lap with a time or distance becomes an interval; lap totals
 * are summed and written to the run row by importFile. Only the first Activity is read, because
 * the finished flag turns every later element into a no-op.
 */
package com.lanteza.meter;

import java.io.File;

import org.xml.sax.Attributes;

/**
 * One instance holds the state of one import. importFile sets parser before the callbacks run and
 * clears it afterward, and the callbacks call parser.getStartTime(), so startElement and
 * endElement must only run inside importFile. Fields such as finished and the totals are set only
 * by their initialisers, so importing another file needs a new instance.
 */
final class TcxImporter extends BaseImporter {
    /**
     * Holds the pre-parse results while importFile runs, and is null at any other time.
     */
    private TcxParser parser = null;

    private boolean inActivity = false;
    /**
     * Set when the first Activity closes. After that, both callbacks return straight after
     * delegating to the base class.
     */
    private boolean finished = false;

    /**
     * True between a Lap's open and close tags. It lets a DistanceMeters element outside a
     * trackpoint count as lap distance only when it is inside a lap.
     */
    private boolean inLap = false;

    /**
     * Start of the most recent Lap whose StartTime parsed. It is also the offset at which the
     * previous lap gets recorded.
     */
    private TimePoint lastLapStart = null; // used to compute lapStartOffset
    /**
     * Per-lap values read from the lap's child elements, with -1 meaning not seen in the current
     * lap. startElement restores these defaults when each Lap opens. Lap close does not clear
     * them, because addLap still reads them when the next Lap opens or the Activity closes.
     */
    private double lapTotalTime = -1.0;
    private double lapStartOffset = -1.0;
    private double lapDistance = -1.0;
    private double lapMaxSpeed = -1.0;
    private int lapCalories = -1;

    private String lapTriggerMethod = null;
    /**
     * The two heart rates use 0 rather than -1 as "not seen", both in the reset and in the
     * endElement tests that require a value above 0.
     */
    private int lapAvgHeartRate = 0, lapMaxHeartRate = 0;
    private int lapCadence = -1;
    private double lapAvgSpeed = -1.0;
    private int lapMaxBikeCadence = -1;
    private int lapAvgWatts = -1, lapMaxWatts = -1;
    private int lapAvgRunCadence = -1, lapMaxRunCadence = -1;

    private int lapSteps = -1;

    /**
     * Activity totals, updated at each Lap close and written by importFile. The maxima start at 0,
     * so only positive lap values can raise them.
     */
    private double totalTime = 0.0;
    private double totalDistance = 0.0;
    private double maxSpeed = 0.0;
    private int totalCalories = 0;
    private int maxHeartRate = 0;
    private int maxBikeCadence = 0;
    /**
     * maxRunCadence is raised from lap MaxWatts values and later bound to maxPower.
     * maxRunCadenceAll takes lap MaxRunCadence values.
     */
    private int maxRunCadence = 0, maxRunCadenceAll = 0;

    private int totalSteps = 0;

    /**
     * Time-weighted sums. Each lap adds its average multiplied by its TotalTimeSeconds to
     * weighted*, and adds its TotalTimeSeconds to the matching *Time field; each final average is
     * weighted* divided by *Time.
     */
    private double weightedHeartRate = 0.0, weightedCadence = 0.0, weightedPower = 0.0, weightedRunCadence = 0.0;
    private double heartRateTime = 0.0, cadenceTime = 0.0, powerTime = 0.0, runCadenceTime = 0.0;

    private boolean inTrackpoint = false;
    /**
     * Set when a Lap opens and cleared when the first Trackpoint after it closes, so that point's
     * distance delta is forced to 0.
     */
    private boolean firstTrackpointInLap = false;

    /**
     * Per-trackpoint readings. Each has* flag records whether the current trackpoint supplied that
     * value, and startElement resets the flags and values when each Trackpoint opens. lastDistance
     * carries the previous cumulative distance from point to point so that distanceDelta can be
     * derived.
     */
    private double latitude = 0.0, longitude = 0.0;
    private boolean hasDistance = false;
    private double lastDistance = 0.0, distanceDelta = 0.0;
    private boolean hasAltitude = false;
    private double altitude = 0.0;
    private boolean hasHeartRate = false;
    private int heartRate = 0;
    private boolean hasCadence = false;
    private int cadence = -1;
    private boolean hasSpeed = false;
    private double speed = -1.0;
    private boolean hasWatts = false;
    private int watts = -1;
    private boolean hasRunCadence = false;
    private int runCadence = -1;
    private TimePoint currentTime = null;

    /**
     * inTrack is set when a Track opens and cleared by the first trackpoint Time inside it, so
     * only that Time marks the track start. trackEndTime keeps the previous track's end so the
     * pause before the next track can be measured.
     */
    private boolean inTrack = false;
    private TimePoint trackStartTime = null, trackEndTime = null;

    private boolean inHeartRateBpm = false;

    /**
     * Prefixed names of the activity-extension elements, built in importFile from the declared
     * namespace prefix. They stay null when no such namespace is declared; equalsIgnoreCase(null)
     * returns false, so their branches never match in that case.
     */
    private String speedTag = null, runCadenceTag = null, wattsTag = null,
            avgSpeedTag = null, maxBikeCadenceTag = null, avgRunCadenceTag = null, maxRunCadenceTag = null,
            stepsTag = null, avgWattsTag = null, maxWattsTag = null;

    /**
     * Declares lap support to the base importer, since this importer emits lap intervals through
     * addLap.
     */
    TcxImporter() {
        setSupportsLaps(true);
    }

    boolean accepts(BaseImporter.ImportSource source) {
        // File sniffing is delegated to a fresh checker and touches no state of this importer.
        TcxTypeChecker checker = new TcxTypeChecker();

        return checker.isTcxFile(source);
    }

    @Override
    BaseImporter.FileType getFileType() {
        return BaseImporter.FileType.TCX;
    }

    @Override
    void importFile(File file) {
        // A failed pre-parse skips the whole import and reports the parser's own error message.
        parser = new TcxParser(getImportContext());
        if (parser.parseFile(file)) {
            setAppExtension(parser.isLantezaExtension());

            beginImport();

            // In route-only mode the start time, activity type and setNotes call are skipped,
            // although applyNotes still runs at the end.
            if (!isRouteOnly()) {
                TimePoint startTime = parser.getStartTime();
                if (startTime != null) {
                    setStartTime(startTime, null);
                }

                String sportStr = parser.getSport();
                if (sportStr != null) {
                    // Sport matching is case-sensitive. Any other value leaves the activity type
                    // unset here.
                    if (sportStr.equals("Running")) {
                        setActivityType(ActivityType.Run);
                    } else if (sportStr.equals("Biking")) {
                        setActivityType(ActivityType.Cycle);
                    }
                }

                String notes = parser.getNotes();
                if (notes != null) {
                    setNotes(notes);
                }
            }

            // Build the prefixed tag names of the Garmin activity extension from its xmlns attribute.
            AttributesSnapshot atts = parser.getCreator();
            // The loop does not stop at the first match, so if several attributes declare the
            // extension namespace, the last one sets the tag names.
            for (int i = 0; i < atts.getLength(); i++) {
                String name = atts.getQName(i);
                if (atts.getValue(i).equalsIgnoreCase("http://www.garmin.com/xmlschemas/ActivityExtension/v2") && name.startsWith("xmlns:")) {
                    // Index 6 is the length of "xmlns:". For an attribute named xmlns:ns3, the
                    // prefix is ns3 and speedTag becomes ns3:Speed.
                    String ns = AppUtils.substringFrom(name, 6);

                    speedTag = AppUtils.format("%s:Speed", ns);
                    runCadenceTag = AppUtils.format("%s:RunCadence", ns);
                    wattsTag = AppUtils.format("%s:Watts", ns);

                    avgSpeedTag = AppUtils.format("%s:AvgSpeed", ns);
                    maxBikeCadenceTag = AppUtils.format("%s:MaxBikeCadence", ns);
                    avgRunCadenceTag = AppUtils.format("%s:AvgRunCadence", ns);
                    maxRunCadenceTag = AppUtils.format("%s:MaxRunCadence", ns);
                    stepsTag = AppUtils.format("%s:Steps", ns);
                    avgWattsTag = AppUtils.format("%s:AvgWatts", ns);
                    maxWattsTag = AppUtils.format("%s:MaxWatts", ns);
                }
            }

            // The tag names must be built before this pass, because startElement and endElement
            // compare element names against them while it runs.
            setSourceFile(file);
            // The totals and averages read below are filled in by endElement during this call.
            super.importFile(file);

            if (!isRouteOnly()) {
                // The local totalTime shadows the field: this.totalTime is the summed lap time.
                // The local starts as the elapsed time from the parser's start time to the last
                // trackpoint time; if no trackpoint had a time, it falls back to the summed lap
                // time and ends at 0. Example: last point 3700 s after the start with laps summing
                // 3600 s gives a stopped time of 100 s, and a negative result is clamped to 0.
                double totalTime = (currentTime != null) ? currentTime.secondsSince(parser.getStartTime()) : this.totalTime;
                totalTime -= this.totalTime;
                if (totalTime < 0.0) {
                    totalTime = 0.0;
                }

                // Each average divides by the time of every lap with a positive TotalTimeSeconds,
                // including laps that lack that average, and it is 0 when no lap had a time.
                // Example: laps of 600 s at 150 bpm and 300 s at 120 bpm give (90000 + 36000) /
                // 900 = 140.
                double avgHeartRate = (heartRateTime > 0.0) ? weightedHeartRate / heartRateTime : 0.0;
                double avgCadence = (cadenceTime > 0.0) ? weightedCadence / cadenceTime : 0.0;
                double avgPower = (powerTime > 0.0) ? weightedPower / powerTime : 0.0;
                double avgRunCadence = (runCadenceTime > 0.0) ? weightedRunCadence / runCadenceTime : 0.0;

                // If the average cadence exceeds the maximum, swap the two values.
                int maxCadenceForUpdate = maxBikeCadence;
                // Example: a maximum of 90 and a weighted average of 95.4 store a maximum of 95
                // and an average of 90. When no lap reported a maximum (0), nothing is swapped.
                if (maxBikeCadence > 0 && avgCadence > maxBikeCadence) {
                    maxCadenceForUpdate = (int) Math.round(avgCadence);
                    avgCadence = maxBikeCadence;
                }

                // Binds are positional and must follow the placeholder order. runTime gets the
                // summed lap time, stoppedTime gets the derived value above, and minPace is
                // derived from maxSpeed.
                SqlStatement dbs = SqlStatement.getCached("UPDATE run SET runTime=?, stoppedTime=?, distance=?, calories=?, maxSpeed=?, minPace=?, avgHeartRate=?, maxHeartRate=?, avgCrankRPM=?, maxCrankRPM=?, avgPower=?, maxPower=?, avgStepsPM=?, maxStepsPM=?, steps=? WHERE runID=?");
                dbs.bindDouble(this.totalTime);
                dbs.bindDouble(totalTime);
                dbs.bindDouble(this.totalDistance);
                dbs.bindDouble(this.totalCalories);
                dbs.bindDouble(this.maxSpeed);
                dbs.bindDouble(AppUtils.speedToPace(this.maxSpeed));
                dbs.bindInt((int) Math.round(avgHeartRate));
                dbs.bindInt(maxHeartRate);
                dbs.bindInt((int) Math.round(avgCadence));
                dbs.bindInt(maxCadenceForUpdate);

                dbs.bindInt((int) Math.round(avgPower));
                // The maxPower column receives maxRunCadence, which holds the largest lap MaxWatts
                // value.
                dbs.bindInt(maxRunCadence);
                // Steps per minute are twice the recorded run cadence.
                dbs.bindInt((int) Math.round(avgRunCadence * 2.0));
                dbs.bindInt(maxRunCadenceAll * 2);
                dbs.bindInt(this.totalSteps);
                dbs.bindInt(getRunId());

                // The single step applies the update, and the statement is then reset so the
                // cached instance can be bound again.
                dbs.step();
                dbs.resetAndDeactivate();
            }

            // Unlike setNotes above, this call also runs in route-only mode.
            applyNotes(parser.getNotes());
        } else {
            setError(parser.getErrorMessage());
        }
        // Clearing the parser ends the window in which the callbacks may run, since they read its
        // start time.
        parser = null;
    }

    /**
     * Records the lap whose fields are still held, at atTime seconds from the activity start. A
     * lap with neither TotalTimeSeconds nor DistanceMeters (both still -1) is skipped, which is
     * why the call made when the first Lap opens adds nothing.
     */
    private void addLap(double atTime) {
        if (this.lapTotalTime >= 0.0 || this.lapDistance >= 0.0) {
            MetricType3 measure = MetricType3.Lap;
            // TriggerMethod is matched case-insensitively. Time, Distance and Location choose the
            // matching metric type, and any other value, or none, keeps Lap.
            if (lapTriggerMethod != null) {
                if (lapTriggerMethod.equalsIgnoreCase("Time")) {
                    measure = MetricType3.RunTime;
                } else if (lapTriggerMethod.equalsIgnoreCase("Distance")) {
                    measure = MetricType3.Distance;
                } else if (lapTriggerMethod.equalsIgnoreCase("Location")) {
                    measure = MetricType3.Location;
                }
            }

            // Time and distance are each passed twice. lapStartOffset - lapTotalTime is the lap's
            // wall-clock span less its timer time: laps starting 600 s apart with TotalTimeSeconds
            // of 580 give 20. Values with no source in this format are passed as -1.
            addInterval(
                    measure,
                    atTime,
                    lapTotalTime,
                    lapDistance,
                    lapTotalTime,
                    lapStartOffset - lapTotalTime,
                    lapDistance,
                    -1.0,
                    -1.0,
                    lapCalories,
                    lapAvgSpeed,
                    lapMaxSpeed,
                    lapAvgHeartRate,
                    lapMaxHeartRate,
                    lapCadence,
                    lapMaxBikeCadence,
                    lapAvgWatts,
                    -1,
                    lapMaxWatts,
                    lapAvgRunCadence,
                    lapMaxRunCadence,
                    lapSteps);
        }
    }

    @Override
    void startElement(String nsURI,
                      String localName,
                      String qName,
                      Attributes atts) {
        // The base class sees every element, including those after finished is set; only this
        // class's own handling stops.
        super.startElement(nsURI, localName, qName, atts);
        if (finished) {
            return;
        }

        // Comparisons are case-insensitive against qualified names, so core elements are matched
        // only when written without a prefix.
        if (qName.equalsIgnoreCase("Activity")) {
            inActivity = true;
        } else if (qName.equalsIgnoreCase("Lap")) {
            // The offset is measured from the previous lap's StartTime, and the first lap gets 0.
            // An empty StartTime, or one that parses to null, leaves lastLapStart and
            // lapStartOffset unchanged.
            int index = atts.getIndex("StartTime");
            if (index >= 0) {
                String lapStartStr = atts.getValue(index);
                // StartTime may be empty.
                TimePoint lapStart = ((lapStartStr.length() > 0) ? AppUtils.parseDate(lapStartStr, AppUtils.ISO_DATE_FORMAT) : null);
                if (lapStart != null) {
                    lapStartOffset = (lastLapStart != null) ? lapStart.secondsSince(lastLapStart) : 0.0;
                    lastLapStart = lapStart;
                }
            }

            // Record the previous lap, ending at the start of this one.
            if (!isRouteOnly() && lastLapStart != null) {
                TimePoint startTime = parser.getStartTime();
                if (startTime != null) {
                    addLap(lastLapStart.secondsSince(startTime));
                }
            }

            // lapStartOffset is reset together with the other fields even though it was just
            // computed for the previous lap.
            lapTotalTime = -1.0;
            lapStartOffset = -1.0;
            lapDistance = -1.0;
            lapMaxSpeed = -1.0;
            lapCalories = -1;
            lapTriggerMethod = null;
            lapAvgHeartRate = 0;
            lapMaxHeartRate = 0;
            lapCadence = -1;
            lapAvgSpeed = -1.0;
            lapMaxBikeCadence = -1;
            lapAvgWatts = -1;
            lapMaxWatts = -1;
            lapAvgRunCadence = -1;
            lapMaxRunCadence = -1;
            lapSteps = -1;

            firstTrackpointInLap = true;
            inLap = true;
        } else if (qName.equalsIgnoreCase("TotalTimeSeconds")) {
            // The text-collecting branches only request character data. endElement parses each
            // value and decides whether it belongs to a lap or a trackpoint.
            setCollectText(true);
        } else if (qName.equalsIgnoreCase("DistanceMeters")) {
            setCollectText(true);
        } else if (qName.equalsIgnoreCase("MaximumSpeed")) {
            setCollectText(true);
        } else if (qName.equalsIgnoreCase("Calories")) {
            setCollectText(true);
        } else if (qName.equalsIgnoreCase("AverageHeartRateBpm")) {
            setCollectText(true);
        } else if (qName.equalsIgnoreCase("MaximumHeartRateBpm")) {
            setCollectText(true);
        } else if (qName.equalsIgnoreCase("Cadence")) {
            setCollectText(true);
        } else if (qName.equalsIgnoreCase("AvgSpeed")) {
            setCollectText(true);
        } else if (qName.equalsIgnoreCase("MaxBikeCadence")) {
            setCollectText(true);
        } else if (qName.equalsIgnoreCase("AvgWatts")) {
            setCollectText(true);
        } else if (qName.equalsIgnoreCase("MaxWatts")) {
            setCollectText(true);
        } else if (qName.equalsIgnoreCase("AvgRunCadence")) {
            setCollectText(true);
        } else if (qName.equalsIgnoreCase("MaxRunCadence")) {
            setCollectText(true);
        } else if (qName.equalsIgnoreCase("Steps")) {
            setCollectText(true);
        } else if (qName.equalsIgnoreCase("TriggerMethod")) {
            setCollectText(true);
        } else if (!isRouteOnly() && qName.equalsIgnoreCase("Track")) {
            inTrack = true;
            // Each Track opens its own segment, and its start time is fixed later by its first
            // trackpoint Time.
            startSegment();
        } else if (qName.equalsIgnoreCase("Trackpoint")) {
            // Resetting per-point values stops one trackpoint's readings from carrying into the
            // next. latitude and longitude are not part of this reset.
            inTrackpoint = true;
            hasDistance = false;
            distanceDelta = 0.0;
            hasAltitude = false;
            altitude = 0.0;
            hasHeartRate = false;
            heartRate = 0;
            hasCadence = false;
            cadence = -1;
            hasSpeed = false;
            speed = -1.0;
            hasWatts = false;
            watts = -1;
            hasRunCadence = false;
            runCadence = -1;
            currentTime = null;
        } else if (qName.equalsIgnoreCase("Time")) {
            setCollectText(true);
        } else if (qName.equalsIgnoreCase("LatitudeDegrees")) {
            setCollectText(true);
        } else if (qName.equalsIgnoreCase("LongitudeDegrees")) {
            setCollectText(true);
        } else if (qName.equalsIgnoreCase("AltitudeMeters")) {
            setCollectText(true);
        } else if (qName.equalsIgnoreCase("HeartRateBpm")) {
            // HeartRateBpm only scopes its Value child, and the reading itself is taken when Value
            // closes.
            inHeartRateBpm = true;
        } else if (qName.equalsIgnoreCase("Value")) {
            setCollectText(true);
        } else if (qName.equalsIgnoreCase("Speed")) {
            setCollectText(true);
        } else if (qName.equalsIgnoreCase("Watts")) {
            setCollectText(true);
        } else if (qName.equalsIgnoreCase("RunCadence")) {
            setCollectText(true);
        } else if (qName.equalsIgnoreCase(speedTag)) {
            setCollectText(true);
        } else if (qName.equalsIgnoreCase(runCadenceTag)) {
            setCollectText(true);
        } else if (qName.equalsIgnoreCase(wattsTag)) {
            setCollectText(true);
        } else if (qName.equalsIgnoreCase(avgSpeedTag)) {
            setCollectText(true);
        } else if (qName.equalsIgnoreCase(maxBikeCadenceTag)) {
            setCollectText(true);
        } else if (qName.equalsIgnoreCase(avgRunCadenceTag)) {
            setCollectText(true);
        } else if (qName.equalsIgnoreCase(maxRunCadenceTag)) {
            setCollectText(true);
        } else if (qName.equalsIgnoreCase(stepsTag)) {
            setCollectText(true);
        } else if (qName.equalsIgnoreCase(avgWattsTag)) {
            setCollectText(true);
        } else if (qName.equalsIgnoreCase(maxWattsTag)) {
            setCollectText(true);
        }
    }

    @Override
    void endElement(String nsURI,
                    String localName,
                    String qName) {
        super.endElement(nsURI, localName, qName);
        if (finished) {
            return;
        }

        // Closing the first Activity records its last lap at the last trackpoint time and sets
        // finished.
        if (qName.equalsIgnoreCase("Activity")) {
            if (!isRouteOnly() && currentTime != null) {
                TimePoint startTime = parser.getStartTime();
                if (startTime != null) {
                    addLap(currentTime.secondsSince(startTime));
                }
            }
            inActivity = false;
            finished = true;
        } else if (qName.equalsIgnoreCase("Lap")) {
            // Lap close folds the lap into the run totals. Its fields stay set for addLap, which
            // runs when the next Lap opens or the Activity closes.
            inLap = false;

            if (lapTotalTime > 0.0) {
                totalTime += lapTotalTime;
            }
            if (lapDistance > 0.0) {
                totalDistance += lapDistance;
            }
            if (lapMaxSpeed > maxSpeed) {
                maxSpeed = lapMaxSpeed;
            }
            // The int calorie count is compared to 0.0 after widening, so only positive counts are
            // added.
            if (lapCalories > 0.0) {
                totalCalories += lapCalories;
            }
            if (lapAvgHeartRate > 0 && lapTotalTime > 0.0) {
                weightedHeartRate += lapAvgHeartRate * lapTotalTime;
            }
            // Lap time is added to the divisor whenever the lap has a time, even without an
            // average heart rate, so such a lap weighs in as if its average were 0.
            if (lapTotalTime > 0.0) {
                heartRateTime += lapTotalTime;
            }
            if (lapMaxHeartRate > maxHeartRate) {
                maxHeartRate = lapMaxHeartRate;
            }

            if (lapMaxBikeCadence > maxBikeCadence) {
                maxBikeCadence = lapMaxBikeCadence;
            }

            // The largest lap MaxWatts value is kept in maxRunCadence, which importFile binds to
            // maxPower.
            if (lapMaxWatts > maxRunCadence) {
                maxRunCadence = lapMaxWatts;
            }
            if (lapMaxRunCadence > maxRunCadenceAll) {
                maxRunCadenceAll = lapMaxRunCadence;
            }

            if (lapSteps > 0) {
                totalSteps += lapSteps;
            }

            if (lapCadence > 0 && lapTotalTime > 0.0) {
                weightedCadence += lapCadence * lapTotalTime;
            }
            if (lapTotalTime > 0.0) {
                cadenceTime += lapTotalTime;
            }

            if (lapAvgWatts > 0 && lapTotalTime > 0.0) {
                weightedPower += lapAvgWatts * lapTotalTime;
            }
            if (lapTotalTime > 0.0) {
                powerTime += lapTotalTime;
            }

            if (lapAvgRunCadence > 0 && lapTotalTime > 0.0) {
                weightedRunCadence += lapAvgRunCadence * lapTotalTime;
            }
            if (lapTotalTime > 0.0) {
                runCadenceTime += lapTotalTime;
            }
        } else if (qName.equalsIgnoreCase("TotalTimeSeconds")) {
            String strValue = getText();
            if (strValue != null) {
                Double value = AppUtils.parseDouble(strValue);
                if (value != null) {
                    lapTotalTime = value;
                }
            }
        } else if (qName.equalsIgnoreCase("DistanceMeters")) {
            String strValue = getText();
            if (strValue != null) {
                if (inTrackpoint) {
                    Double value = AppUtils.parseDouble(strValue);
                    if (value != null) {
                        // Example: a previous cumulative distance of 1200.5 m followed by 1210.0 m
                        // gives a delta of 9.5 m. The first trackpoint of each lap gets 0 but
                        // still updates lastDistance.
                        distanceDelta = (!firstTrackpointInLap) ? value - lastDistance : 0.0;
                        lastDistance = value;
                        hasDistance = true;
                    }
                } else if (inLap) {
                    Double value = AppUtils.parseDouble(strValue);
                    if (value != null) {
                        lapDistance = value;
                    }
                }
            }
        } else if (qName.equalsIgnoreCase("MaximumSpeed")) {
            String strValue = getText();
            if (strValue != null) {
                Double value = AppUtils.parseDouble(strValue);
                if (value != null) {
                    lapMaxSpeed = value;
                }
            }
        } else if (qName.equalsIgnoreCase("Calories")) {
            String strValue = getText();
            if (strValue != null) {
                Integer value = AppUtils.parseInteger(strValue);
                if (value != null) {
                    lapCalories = value;
                }
            }
        } else if (qName.equalsIgnoreCase("AverageHeartRateBpm")) {
            String strValue = getText();
            if (strValue != null) {
                Integer value = AppUtils.parseInteger(strValue);
                if (value != null) {
                    lapAvgHeartRate = value;
                }
            }
        } else if (qName.equalsIgnoreCase("MaximumHeartRateBpm")) {
            String strValue = getText();
            if (strValue != null) {
                Integer value = AppUtils.parseInteger(strValue);
                if (value != null) {
                    lapMaxHeartRate = value;
                }
            }
        } else if (qName.equalsIgnoreCase("Cadence")) {
            // This could be lap cadence or trackpoint cadence.
            String strValue = getText();
            if (strValue != null) {
                // Trackpoint cadence is ignored in route-only mode. Any Cadence outside a
                // trackpoint is taken as lap cadence, even in route-only mode.
                if (inTrackpoint) {
                    if (!isRouteOnly()) {
                        Integer value = AppUtils.parseInteger(strValue);
                        if (value != null) {
                            cadence = value;
                            hasCadence = true;
                        }
                    }
                } else {
                    Integer value = AppUtils.parseInteger(strValue);
                    if (value != null) {
                        lapCadence = value;
                    }
                }
            }
        } else if (qName.equalsIgnoreCase("AvgSpeed")) {
            String strValue = getText();
            if (strValue != null) {
                Double value = AppUtils.parseDouble(strValue);
                if (value != null) {
                    lapAvgSpeed = value;
                }
            }
        } else if (!isRouteOnly() && qName.equalsIgnoreCase(avgSpeedTag)) {
            String strValue = getText();
            if (strValue != null) {
                Double value = AppUtils.parseDouble(strValue);
                if (value != null) {
                    lapAvgSpeed = value;
                }
            }
        } else if (qName.equalsIgnoreCase("MaxBikeCadence")) {
            String strValue = getText();
            if (strValue != null) {
                Integer value = AppUtils.parseInteger(strValue);
                if (value != null) {
                    lapMaxBikeCadence = value;
                }
            }
        } else if (!isRouteOnly() && qName.equalsIgnoreCase(maxBikeCadenceTag)) {
            String strValue = getText();
            if (strValue != null) {
                Integer value = AppUtils.parseInteger(strValue);
                if (value != null) {
                    lapMaxBikeCadence = value;
                }
            }
        } else if (qName.equalsIgnoreCase("AvgWatts")) {
            String strValue = getText();
            if (strValue != null) {
                Integer value = AppUtils.parseInteger(strValue);
                if (value != null) {
                    lapAvgWatts = value;
                }
            }
        } else if (!isRouteOnly() && qName.equalsIgnoreCase(avgWattsTag)) {
            String strValue = getText();
            if (strValue != null) {
                Integer value = AppUtils.parseInteger(strValue);
                if (value != null) {
                    lapAvgWatts = value;
                }
            }
        } else if (qName.equalsIgnoreCase("MaxWatts")) {
            String strValue = getText();
            if (strValue != null) {
                Integer value = AppUtils.parseInteger(strValue);
                if (value != null) {
                    lapMaxWatts = value;
                }
            }
        } else if (!isRouteOnly() && qName.equalsIgnoreCase(maxWattsTag)) {
            String strValue = getText();
            if (strValue != null) {
                Integer value = AppUtils.parseInteger(strValue);
                if (value != null) {
                    lapMaxWatts = value;
                }
            }
        } else if (qName.equalsIgnoreCase("AvgRunCadence")) {
            String strValue = getText();
            if (strValue != null) {
                Integer value = AppUtils.parseInteger(strValue);
                if (value != null) {
                    lapAvgRunCadence = value;
                }
            }
        } else if (!isRouteOnly() && qName.equalsIgnoreCase(avgRunCadenceTag)) {
            String strValue = getText();
            if (strValue != null) {
                Integer value = AppUtils.parseInteger(strValue);
                if (value != null) {
                    lapAvgRunCadence = value;
                }
            }
        } else if (qName.equalsIgnoreCase("MaxRunCadence")) {
            String strValue = getText();
            if (strValue != null) {
                Integer value = AppUtils.parseInteger(strValue);
                if (value != null) {
                    lapMaxRunCadence = value;
                }
            }
        } else if (!isRouteOnly() && qName.equalsIgnoreCase(maxRunCadenceTag)) {
            String strValue = getText();
            if (strValue != null) {
                Integer value = AppUtils.parseInteger(strValue);
                if (value != null) {
                    lapMaxRunCadence = value;
                }
            }
        } else if (qName.equalsIgnoreCase("Steps")) {
            String strValue = getText();
            if (strValue != null) {
                Integer value = AppUtils.parseInteger(strValue);
                if (value != null) {
                    lapSteps = value;
                }
            }
        } else if (!isRouteOnly() && qName.equalsIgnoreCase(stepsTag)) {
            String strValue = getText();
            if (strValue != null) {
                Integer value = AppUtils.parseInteger(strValue);
                if (value != null) {
                    lapSteps = value;
                }
            }
        } else if (qName.equalsIgnoreCase("TriggerMethod")) {
            String strValue = getText();
            if (strValue != null) {
                // The raw text is kept here and only interpreted by addLap.
                lapTriggerMethod = strValue;
            }
        } else if (!isRouteOnly() && qName.equalsIgnoreCase("Track")) {
            // A track ends at the time of its last trackpoint, and a track with no timed
            // trackpoints records nothing. Running duration is the track's own span: a first point
            // at 0 s and a last at 1800 s give 1800 s.
            trackEndTime = currentTime;
            if (trackEndTime != null) {
                double runTime = trackEndTime.secondsSince(parser.getStartTime());

                addState(RunState.Stopped, runTime);
                addEvent(EventType.Stop, runTime);

                if (trackStartTime != null) {
                    addRunningDuration(trackEndTime.secondsSince(trackStartTime));
                }
            }
        } else if (qName.equalsIgnoreCase("Trackpoint")) {
            // A timed trackpoint becomes run samples. A point in route-only mode, or one without a
            // Time, becomes a route point instead.
            if (!isRouteOnly() && currentTime != null) {
                double runTime = currentTime.secondsSince(parser.getStartTime());

                // With DistanceMeters, the point carries its distance delta and its speed, which
                // is -1 when absent. Without it, a position is added only if both coordinates are
                // nonzero.
                if (hasDistance) {
                    addPointWithDistance(latitude, longitude, runTime, distanceDelta, speed);
                } else if (latitude != 0.0 && longitude != 0.0) {
                    addPoint(latitude, longitude, runTime);
                }
                // An altitude of 0 is dropped unless allowsZeroAltitude permits it.
                if (hasAltitude && (altitude != 0.0 || allowsZeroAltitude())) {
                    if (altitude > -9999.0) { // -9999 indicates missing data
                        addAltitude(altitude, runTime);
                    }
                }
                if (hasHeartRate) {
                    addHeartRate(heartRate, runTime);
                }

                // Bike data is added when either cadence or power was seen, with -1 for whichever
                // is missing.
                if (hasCadence || hasWatts) {
                    addBikeData(hasCadence ? cadence : -1, hasWatts ? watts : -1, -1, runTime);
                }

                // Steps per minute are twice the recorded run cadence.
                if (hasRunCadence) {
                    addRunData(-1, runCadence * 2, runTime);
                }
            } else {
                // In route-only mode AltitudeMeters is never parsed, so only positions are added.
                // A trackpoint without a Time in a full import also gets a route altitude.
                if (latitude != 0.0 && longitude != 0.0) {
                    addRoutePoint(latitude, longitude);
                }
                if (!isRouteOnly() && hasAltitude && (altitude != 0.0 || allowsZeroAltitude())) {
                    if (altitude > -9999.0) { // -9999 indicates missing data
                        addRouteAltitude(altitude);
                    }
                }
            }
            inTrackpoint = false;
            // Clearing the flag here means only the first trackpoint to close after a Lap opens
            // gets a zero delta.
            firstTrackpointInLap = false;
        } else if (!isRouteOnly() && qName.equalsIgnoreCase("Time")) {
            // Time counts only inside a trackpoint; the lap's StartTime is an attribute handled in
            // startElement.
            if (inTrackpoint) {
                String strValue = getText();
                if (strValue != null) {
                    currentTime = AppUtils.parseDate(strValue, AppUtils.ISO_DATE_FORMAT);
                    // The first Time in a Track marks its start with a Running state and a Start
                    // event at that offset. It also adds the pause since the previous track's end:
                    // a track ending at 1800 s followed by one starting at 1860 s adds 60 s.
                    if (inTrack) {
                        trackStartTime = currentTime;
                        inTrack = false;
                        if (trackStartTime != null) {
                            double runTime = trackStartTime.secondsSince(parser.getStartTime());

                            addState(RunState.Running, runTime);
                            addEvent(EventType.Start, runTime);

                            if (trackEndTime != null) {
                                addPauseDuration(trackStartTime.secondsSince(trackEndTime));
                            }
                        }
                    }
                }
            }
        } else if (qName.equalsIgnoreCase("LatitudeDegrees")) {
            // Coordinates are read only inside a trackpoint.
            if (inTrackpoint) {
                String strValue = getText();
                if (strValue != null) {
                    Double value = AppUtils.parseDouble(strValue);
                    if (value != null) {
                        latitude = value;
                    }
                }
            }
        } else if (qName.equalsIgnoreCase("LongitudeDegrees")) {
            if (inTrackpoint) {
                String strValue = getText();
                if (strValue != null) {
                    Double value = AppUtils.parseDouble(strValue);
                    if (value != null) {
                        longitude = value;
                    }
                }
            }
        } else if (!isRouteOnly() && qName.equalsIgnoreCase("AltitudeMeters")) {
            if (inTrackpoint) {
                String strValue = getText();
                if (strValue != null) {
                    Double value = AppUtils.parseDouble(strValue);
                    if (value != null) {
                        altitude = value;
                        hasAltitude = true;
                    }
                }
            }
        } else if (!isRouteOnly() && qName.equalsIgnoreCase("HeartRateBpm")) {
            // Closing HeartRateBpm ends the scope in which Value counts as a heart rate.
            inHeartRateBpm = false;
        } else if (!isRouteOnly() && qName.equalsIgnoreCase("Value")) {
            // Value children of any element other than HeartRateBpm are ignored here.
            if (inHeartRateBpm) {
                String strValue = getText();
                if (strValue != null) {
                    Integer value = AppUtils.parseInteger(strValue);
                    if (value != null) {
                        heartRate = value;
                        hasHeartRate = true;
                    }
                }
            }
        } else if (!isRouteOnly() && qName.equalsIgnoreCase("Speed")) {
            // Plain and prefixed speed, watts and run-cadence elements write the same per-point
            // fields and are read only inside a trackpoint.
            if (inTrackpoint) {
                String strValue = getText();
                if (strValue != null) {
                    Double value = AppUtils.parseDouble(strValue);
                    if (value != null) {
                        speed = value;
                        hasSpeed = true;
                    }
                }
            }
        } else if (!isRouteOnly() && qName.equalsIgnoreCase(speedTag)) {
            if (inTrackpoint) {
                String strValue = getText();
                if (strValue != null) {
                    Double value = AppUtils.parseDouble(strValue);
                    if (value != null) {
                        speed = value;
                        hasSpeed = true;
                    }
                }
            }
        } else if (!isRouteOnly() && qName.equalsIgnoreCase("Watts")) {
            // Power is stored per point and later sent with cadence through addBikeData.
            if (inTrackpoint) {
                String strValue = getText();
                if (strValue != null) {
                    Integer value = AppUtils.parseInteger(strValue);
                    if (value != null) {
                        watts = value;
                        hasWatts = true;
                    }
                }
            }
        } else if (!isRouteOnly() && qName.equalsIgnoreCase(wattsTag)) {
            if (inTrackpoint) {
                String strValue = getText();
                if (strValue != null) {
                    Integer value = AppUtils.parseInteger(strValue);
                    if (value != null) {
                        watts = value;
                        hasWatts = true;
                    }
                }
            }
        } else if (!isRouteOnly() && qName.equalsIgnoreCase("RunCadence")) {
            // Run cadence is stored as recorded; the doubling to steps per minute happens when the
            // trackpoint closes.
            if (inTrackpoint) {
                String strValue = getText();
                if (strValue != null) {
                    Integer value = AppUtils.parseInteger(strValue);
                    if (value != null) {
                        runCadence = value;
                        hasRunCadence = true;
                    }
                }
            }
        } else if (!isRouteOnly() && qName.equalsIgnoreCase(runCadenceTag)) {
            if (inTrackpoint) {
                String strValue = getText();
                if (strValue != null) {
                    Integer value = AppUtils.parseInteger(strValue);
                    if (value != null) {
                        runCadence = value;
                        hasRunCadence = true;
                    }
                }
            }
        }
    }
}
