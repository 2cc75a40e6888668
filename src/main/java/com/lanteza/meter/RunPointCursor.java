/*
 * Replays a stored run's GPS samples as live location updates. create calls load, which reads the
 * run's altitude correction settings and decodes every location blob into samples; it returns null
 * when the run has no blobs. start(TimePoint, TimePoint) anchors a replay clock and starts a
 * one-second timer. On each tick, every sample whose time has been reached goes to the listener as
 * a TrackPoint, and the run is stopped once the last one is sent. stopReplay and the terminate
 * notification cancel the timer, and reset rewinds to the first sample.
 */
package com.lanteza.meter;

final class RunPointCursor extends LocationController {
    private double startElapsed;
    private double altitudeAdjustment;
    private TimePoint startLocation;
    private double timeOffset;
    private LocationSample[] samples;
    private int sampleCount;
    private int sampleIndex;
    private AutoAdjustChoice altitudeMode;
    private int runId;
    private RepeatingTimer timer;
    private ValueSink notificationObserver;

    private RunPointCursor() {
    }

    /**
     * Chooses timeOffset so the replay clock reads the current sample's time at the given moment.
     * Example: with sample time 30, startElapsed 10 and the moment 2 s after startLocation,
     * elapsed is -8 and timeOffset is 38.
     */
    private void syncOffset(TimePoint now) {
        double elapsed = now.secondsSince(startLocation) - startElapsed;
        timeOffset = samples[sampleIndex].time - elapsed;
    }

    private void emitReadyPoints() {
        if (sampleIndex >= sampleCount) {
            finish();
            return;
        }

        double elapsed = elapsedSince(TimePoint.now());

        // Sends every sample already due in one tick, so a late timer catches up, and finish runs
        // as soon as the last sample is sent.
        while (samples[sampleIndex].time <= elapsed) {
            TrackPoint point = toRunPoint(samples[sampleIndex]);

            LocationListener2 listener = getListener();
            if (listener != null) {
                listener.onLocationChanged(this, point);
            }

            if (++sampleIndex >= sampleCount) {
                finish();
                return;
            }
        }
    }

    private void cancelTimer() {
        RepeatingTimer timer1 = timer;

        if (timer1 != null) {
            timer1.cancel();
            timer = null;
        }
    }

    /**
     * Replay clock in sample-time seconds. Continuing the example, 5 s after startLocation it
     * reads 5 + 38 - 10 = 33, so samples up to time 33 are due.
     */
    private double elapsedSince(TimePoint now) {
        return now.secondsSince(startLocation) + timeOffset - startElapsed;
    }

    /**
     * Empty, because replay is driven by start(TimePoint, TimePoint) and stopReplay instead.
     */
    @Override
    void start() {
    }

    @Override
    void stop() {
    }

    static RunPointCursor create(int runId, double elapsed) {
        RunPointCursor cursor = new RunPointCursor();
        // A run without stored location blobs gives null rather than an empty cursor.
        return !cursor.load(runId, elapsed)
                ?  null
                : cursor;
    }

    private boolean load(int runId1, double elapsed) {
        boolean success = false;
        runId = runId1;
        SqlStatement statement1 = new SqlStatement("SELECT altitudeAdjust, altitudeAdjustment FROM run WHERE runID=?");
        statement1.bindInt(runId1);
        statement1.step();

        altitudeMode = AutoAdjustChoice.fromValue(statement1.getInt());
        altitudeAdjustment = statement1.getDouble();
        statement1.close();

        sampleCount = 0;
        statement1 = new SqlStatement("SELECT COUNT(*) FROM locationBlob WHERE runID=?");
        statement1.bindInt(runId1);
        statement1.step();

        // COUNT(*) counts blob rows, not samples. It only decides whether any data exists; with no
        // rows the no-locations dialog is shown and load fails.
        sampleCount = statement1.getInt();

        statement1.close();
        if (sampleCount > 0) {
            sampleIndex = 0;
            timeOffset = 0.0;
            startLocation = null;
            startElapsed = 0.0;
            cancelTimer();

            statement1 = new SqlStatement("SELECT blob FROM locationBlob WHERE runID=? ORDER BY blobID ASC");
            statement1.bindInt(runId1);

            LocationBlobStore.LocationRecord record = new LocationBlobStore.LocationRecord();
            int recordSize = record.getRecordSize();
            byte[] buffer = record.getBuffer();

            // The first pass sizes the array from the whole records in each blob, and a trailing
            // partial record is ignored. For example, a 100-byte blob with 32-byte records gives 3
            // samples.
            sampleCount = 0;
            while (statement1.step()) {
                byte[] bytes = statement1.getBlob();
                int count = bytes.length / recordSize;
                sampleCount += count;
            }

            this.samples = new LocationSample[sampleCount];
            statement1.close();
            // The second pass reads the blobs in the same blobID order, so its indices fill
            // exactly the array sized by the first pass.
            statement1 = new SqlStatement("SELECT blob FROM locationBlob WHERE runID=? ORDER BY blobID ASC");
            statement1.bindInt(runId1);

            int sampleIndex = 0;
            while (statement1.step()) {
                byte[] bytes = statement1.getBlob();
                int count = bytes.length / recordSize;

                for (int periodIndex = 0; periodIndex < count; periodIndex++) {
                    int offset = periodIndex * recordSize;
                    // Each record is copied into the LocationRecord's own buffer so that its
                    // getters read this record.
                    System.arraycopy(bytes, offset, buffer, 0, recordSize);

                    LocationSample sample = new LocationSample();
                    this.samples[sampleIndex] = sample;

                    sample.sampleIndex = sampleIndex;
                    sample.time = record.getClTimeOffset();
                    sample.latitude = record.getLatitude();
                    sample.longitude = record.getLongitude();
                    sample.altitude = record.getHAccuracy();
                    sample.speed = record.getAltitude();
                    sample.heading = record.getVAccuracy();
                    sample.accuracy = record.getSpeed();
                    sample.distance = record.getCourse();
                    ++sampleIndex;
                }
            }

            statement1.close();
            success = true;
        } else {
            Dialogs.showNoFauxLocationsDialog(runId1);
        }

        if (success) {
            // Only a loaded cursor subscribes, so the timer is cancelled if the application
            // terminates during a replay.
            ValueSink notificationObserver = new ValueSink() {

                @Override
                public void put(String channel, Object value) {
                    switch (channel) {
                        case "ABApplicationWillTerminateNotification":
                            cancelTimer();
                            break;
                    }
                }
            };
            this.notificationObserver = notificationObserver;
            NotificationCenter.subscribe("ABApplicationWillTerminateNotification", notificationObserver);
        }
        return success;
    }

    private TrackPoint toRunPoint(LocationSample sample) {
        // Stamps the sample with the wall-clock moment at which the replay clock reaches its time,
        // the inverse of elapsedSince. Before start it uses the current time.
        TimePoint timePoint = startLocation != null
                ? TimePoint.addSeconds(sample.time - timeOffset + startElapsed, startLocation)
                : TimePoint.now();
        TrackPoint point = new TrackPoint(
                sample.latitude, sample.longitude,
                sample.speed, sample.altitude, sample.heading, timePoint,
                sample.accuracy, sample.distance);
        AutoAdjustChoice mode = altitudeMode;
        // Yes only flags the point for altitude correction, while YesWithAdjustment also applies
        // the run's stored adjustment.
        if (mode == AutoAdjustChoice.Yes) {
            point.setCorrectionFlag(true);
        } else if (mode == AutoAdjustChoice.YesWithAdjustment) {
            point.setCorrectionFlag(true);
            point.setCorrection(altitudeAdjustment);
        }
        return point;
    }

    private void finish() {
        cancelTimer();
        // The timer is cancelled before the run is stopped. The second argument is true only when
        // start/stop announcements are set to Always.
        RunModel.stopRun(false,
                Announcements.getStartStop() == ControlMode.Always,
                null);
    }

    void start(TimePoint start, TimePoint now) {
        startLocation = now;
        RunStore.RunInfo run = RunStore.getRunInfo(RunModel.getRunId());
        // startElapsed is the current run's recorded run time, or 0 when no run info exists, and
        // it shifts the replay clock by that amount.
        startElapsed = run != null ? run.getRunTime() : 0.0;
        // syncOffset needs startLocation and startElapsed set first. The old timer is cancelled
        // before the new one is made, so only one timer fires.
        syncOffset(start);
        cancelTimer();
        timer = new RepeatingTimer(1.0, new RepeatingTimer.TimerListener() {

            @Override
            void onFire(RepeatingTimer timer) {
                emitReadyPoints();
            }
        });
    }

    void stopReplay() {
        cancelTimer();
    }

    void reset() {
        // Rewinds to the first sample and clears the clock, so the next start syncs from sample 0.
        startLocation = null;
        sampleIndex = 0;
        timeOffset = 0.0;
        startElapsed = 0.0;
    }

    @Override
    TrackPoint getCurrentLocation() {
        TrackPoint sample = null;

        // Before any update has been sent this is the first sample; after that it is the last
        // sample sent.
        if (sampleIndex == 0) {
            sample = toRunPoint(samples[sampleIndex]);
        } else if (sampleIndex <= sampleCount) {
            sample  = toRunPoint(samples[sampleIndex - 1]);
        }
        return sample;
    }

    /**
     * Single GPS sample within a run.
     */
    private static final class LocationSample {
        private double longitude;
        private float distance;
        private float heading;
        /**
         * Offset in seconds on the replay clock, compared against elapsedSince to decide when the
         * sample is due.
         */
        private float time;
        private float altitude;
        private float speed;
        private float accuracy;
        private int sampleIndex;
        private double latitude;
    }
}
