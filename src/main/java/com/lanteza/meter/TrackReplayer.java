/*
 * Turns one stored run into an ordered stream of ReplayListener callbacks: located points with an
 * x value, start and stop events, and interval changes. create runs start, which loads the run's
 * series, picks the one series to replay (multi-key timestamps first, otherwise the run's data
 * type) and builds a filtered event list from the run's start/stop ranges; play then walks that
 * series. Points are held one behind in currentState and reach onPoint only through flushState,
 * which first announces every event up to the point's x and, for a new segment, calls onStart.
 * With events present, segments follow the start/stop pairs and an auto-pause is bridged by an
 * interpolated halfway point; with none, every sample goes into one segment, and getSegmentCount
 * reruns play with callbacks muted.
 */
package com.lanteza.meter;

import com.google.android.gms.maps.model.LatLng;

/**
 * Instances come only from create, so a replayer is never used before start has loaded its series
 * and events. getSegmentCount calls play a second time on the same instance, which is why play
 * rewinds the interval and event cursors itself.
 */
final class TrackReplayer {

    /**
     * Callbacks arrive in this order: onEvent with Start at 0.0, onSegmentChanged for interval 0
     * when one exists, then per segment onStart, its onPoint calls and onEnd, with further onEvent
     * calls slotted in just before the point whose x reaches them. onSegmentStart receives the
     * interval being left, both from advanceSegment and once more for the last interval at the end
     * of play. No callback fires while listening is false.
     */
    static abstract class ReplayListener {
        /**
         * Deferred until the segment's first point is flushed, so a segment that receives no point
         * gets neither onStart nor onEnd.
         */
        abstract void onStart(TrackReplayer replayer);
        /**
         * Fired after play fetches interval 0 and after advanceSegment moves to a new interval,
         * before that interval's segment begins.
         */
        void onSegmentChanged(TrackReplayer replayer, IntervalInfo segment) {
        }
        /**
         * Receives the interval that has just been finished: advanceSegment passes currentSegment
         * before incrementing segmentIndex, and play passes the last current interval after the
         * walk.
         */
        void onSegmentStart(TrackReplayer replayer, IntervalInfo segment) {
        }
        /**
         * Follows the flush of the segment's last point, and is sent only when onStart was sent
         * for the same segment.
         */
        abstract void onEnd(TrackReplayer replayer);

        /**
         * x is the point's position on the replay axis: a timestamp key, a coordinate's scale, a
         * sensor sample's startX, a step's time or a heart-rate sample's distance, or an event
         * time when a point is pinned to a start, pause or stop. isFixed is the run's
         * useFixedPosition flag, so it has one value for the whole run.
         */
        abstract void onPoint(TrackReplayer replayer, double x, double lat, double lng, double altitude, boolean isFixed);

        /**
         * x is the event's minValue, except for the opening Start at 0.0 and a closing Stop whose
         * time may come from the stored run totals.
         */
        void onEvent(TrackReplayer replayer, EventType event, double x) {
        }
    }

    /**
     * Snapshot of one point; valid tells whether it holds data. The replayer keeps three: the
     * buffered point not yet delivered, the last delivered point, and the interpolated pause point
     * waiting for the next resume.
     */
    private static final class SegmentState  {

        boolean valid;
        int sourceIndex;
        int index;
        double time;
        double lat;
        double lng;
        double altitude;

        /**
         * Copies every field including valid, so copying an invalid state also invalidates the
         * target.
         */
        void copyFrom(SegmentState source) {
            valid = source.valid;
            sourceIndex = source.sourceIndex;
            index = source.index;
            time = source.time;
            lat = source.lat;
            lng = source.lng;
            altitude = source.altitude;
        }
    }

    /**
     * Point waiting to be delivered; flushState sends it and clears valid, and each emitPoint
     * refills it, so at most one point is ever held back.
     */
    private final SegmentState currentState = new SegmentState();
    /**
     * Last point handed to onPoint, overwritten by flushState on each delivery whether or not the
     * listener is muted.
     */
    private final SegmentState stopState = new SegmentState();
    /**
     * Halfway pause point built at an AutoStop and consumed by the first point of the span after
     * the matching resume.
     */
    private final SegmentState pendingState = new SegmentState();

    private int trackId;
    private TrackRecord dataSource;
    /**
     * Cursor into dataSource's intervals; currentSegment holds the interval at this index, or null
     * once getSampleAt runs past the end.
     */
    private int segmentIndex;
    /**
     * Interval count read in resetSource; with 0 or 1 intervals advanceSegment never moves.
     */
    private int segmentTotal;
    private ReplayListener listener;
    private RunDataSeries projection;
    private RevolutionStats sensorSeries;
    private StepRunData stepSeries;
    private HeartRateDataSet heartRateSeries;
    /**
     * Multi-key timestamp series; when hasMultipleKeys is true it is loaded and replayed instead
     * of the data-type series, both in start and in play.
     */
    private SeriesKeyIndex timestampSeries;
    private ValueSource altitudeSource;
    private ElevationData track;
    private IntervalInfo currentSegment;
    /**
     * Filtered start/stop ranges; the array is sized to the raw range count and only the first
     * eventTotal slots are live.
     */
    private AxisRange[] events;
    private int eventTotal;
    /**
     * Index of the next event to announce; notifyStart sets it to 1, so events[0] never reaches
     * emitEventsUntil and the opening is reported only as the plain Start at 0.0.
     */
    private int nextEventIndex;
    /**
     * Type of the last event announced, read by notifyStop so a Stop already announced is not
     * reported twice.
     */
    private EventType lastEventType;
    /**
     * Number of beginSegment calls since the last resetState; this is what getSegmentCount
     * returns.
     */
    private int segmentCounter;
    private int pointCount;
    /**
     * True from beginSegment until onEnd closes the segment; the replay walks use it to ignore a
     * Start inside a segment and an AutoStop or Stop outside one.
     */
    private boolean inSegment;
    /**
     * Set by beginSegment, cleared when the segment's first point is flushed and onStart sent, or
     * when endSegment closes a segment that got no point.
     */
    private boolean segmentPending;
    /**
     * False only during getSegmentCount; each callback checks it, while all state changes still
     * happen.
     */
    private boolean listening;
    /**
     * When true, the coordinate, sensor, step and heart-rate paths use the fixed values below
     * instead of looked-up positions.
     */
    private boolean useFixedPosition;
    private double fixedLat;
    private double fixedLng;
    private double fixedAlt;
    /**
     * Run's data type; picks the load and replay methods when the timestamp series has at most one
     * key.
     */
    private DataSourceType dataType;

    private TrackReplayer() {
    }

    /**
     * Returns null when start fails: the track has no ShoeSelection or its data type has no replay
     * path. A returned replayer has its series loaded and its event list built, but the listener
     * hears nothing until play.
     */
    static TrackReplayer create(int trackId, TrackRecord dataSource, ReplayListener listener) {
        TrackReplayer replayer = new TrackReplayer();
        if (!replayer.start(trackId, dataSource, listener)) {
            return null;
        }
        return replayer;
    }

    /**
     * The branch order here must match start's, because the event list was filtered against the
     * series start chose; replaying another series would pair events with the wrong samples.
     */
    void play() {
        notifyStart();
        if (dataSource != null) {
            // Rewinds the interval cursor so a second play, as in getSegmentCount, starts again
            // from interval 0; resetSource only runs while start loads events.
            segmentIndex = 0;
            currentSegment = dataSource.getSampleAt(0);
            if (currentSegment != null && listening) {
                listener.onSegmentChanged(this, currentSegment);
            }
        }
        // A non-empty event list selects the event-driven walk; an empty one sends every sample
        // into a single segment through the emit methods.
        if (eventTotal > 0) {
            if (timestampSeries.hasMultipleKeys()) {
                replayTimestamps();
            } else if (dataType == DataSourceType.Coords) {
                replayCoordinates();
            } else if (dataType == DataSourceType.SensorData) {
                replaySensorData();
            } else if (dataType == DataSourceType.StepData) {
                replayStepData();
            } else if (dataType == DataSourceType.HeartRateData) {
                replayHeartRates();
            }
        } else {
            if (timestampSeries.hasMultipleKeys()) {
                replayFixedTimestamps();
            } else if (dataType == DataSourceType.Coords) {
                emitCoordinates();
            } else if (dataType == DataSourceType.SensorData) {
                emitSensors();
            } else if (dataType == DataSourceType.StepData) {
                emitSteps();
            } else if (dataType == DataSourceType.HeartRateData) {
                emitHeartRates();
            }
        }
        // Closes the interval still current with its onSegmentStart, matching the call
        // advanceSegment makes for each interval it leaves.
        if (dataSource != null && currentSegment != null && listening) {
            listener.onSegmentStart(this, currentSegment);
        }
        // Guarded because notifyStop reads events[eventTotal - 1], which needs at least one event.
        if (eventTotal > 0) {
            notifyStop();
        }
    }

    // Replays silently and returns the number of segments produced.
    int getSegmentCount() {
        // The replay walks call resetState themselves but the emit methods do not, so this reset
        // is what zeroes segmentCounter before a flat replay. Events, intervals and buffers are
        // processed exactly as in a normal play; only the callbacks are suppressed.
        listening = false;
        resetState();
        play();
        listening = true;
        // Counts begun segments, including any that end with no delivered point. For example,
        // events Start, AutoStop, AutoStart, Stop with samples in both active spans and a single
        // interval give 2: one segment per Start or AutoStart span.
        return segmentCounter;
    }

    private boolean start(int trackId,  TrackRecord dataSource, ReplayListener listener) {
        // Fails early when no ShoeSelection exists for the track, since each load method reads its
        // start/stop ranges from one.
        if (ShoeSelection.createWithOptions(trackId, AppUtils.defaultOptions) == null) {
            return false;
        }
        this.trackId = trackId;
        this.dataSource = dataSource;
        this.listener = listener;
        listening = true;
        // Clears the point buffers and segment flags before anything is loaded or replayed.
        resetState();
        // Every series is fetched even though only one is replayed: the coordinate track also
        // answers indexAtTime lookups in the other walks, and projection and altitudeSource supply
        // positions for samples that carry none.
        track = ElevationData.getPrimary(trackId);
        projection = RunDataSeries.create(trackId);
        heartRateSeries = HeartRateDataSet.get(trackId);
        sensorSeries = RevolutionStats.fromCache(trackId);
        stepSeries = StepRunData.get(trackId);
        altitudeSource = MetricsSeries.createNonEmpty(trackId);
        timestampSeries = new SeriesKeyIndex(trackId);
        // For indoor runs the map center's values are used as the position of the points instead
        // of looked-up ones; fixedAlt is taken from getLatitudeOrAltitude as returned.
        useFixedPosition = RunStore.usesIndoors(trackId);
        if (useFixedPosition) {
            RunStore.GeoPoint center = RunStore.getMapCenter(trackId);
            fixedLat = center.getLatitude();
            fixedLng = center.getLongitude();
            fixedAlt = center.getLatitudeOrAltitude();
        }
        dataType = RunStore.getRunDataType(trackId);
        // Timestamp keys take precedence over the data type, and play tests the same condition in
        // the same order; any data type without a branch here makes create return null.
        if (timestampSeries.hasMultipleKeys()) {
            loadTimestamps();
        } else if (dataType == DataSourceType.Coords) {
            loadCoordinates();
        } else if (dataType == DataSourceType.SensorData) {
            loadSensors();
        } else if (dataType == DataSourceType.StepData) {
            loadSteps();
        } else if (dataType == DataSourceType.HeartRateData) {
            loadHeartRates();
        } else {
            return false;
        }
        return true;
    }

    // Keeps start/stop pairs that enclose at least one sample, then collapses repeated starts.
    private void loadTimestamps() {
        // The counting loop below stops at the first key not before the stop time, so it relies on
        // the keys being in ascending order.
        int[] timestamps = (timestampSeries != null) ? timestampSeries.getKeys() : null;
        int timestampCount = (timestampSeries != null) ? timestamps.length : 0;
        // Puts the interval cursor on interval 0, with segmentTotal read from dataSource.
        resetSource();
        ShoeSelection source = ShoeSelection.createWithOptions(trackId, AppUtils.defaultOptions);
        AxisRange[] ranges = source.getTiles();
        int count = source.getCount();
        // Filtering only drops ranges, so an array of the raw count cannot overflow.
        events = new AxisRange[count];
        eventTotal = 0;
        int value = 0;
        // A Start or AutoStart directly followed by a Stop or AutoStop is dropped together with
        // that stop when no key falls in [start, stop). Example with ranges Start 0, Stop 10,
        // Start 20, Stop 30 and keys {5}: the first pair holds key 5 and is kept, the second holds
        // none and both of its ranges are skipped, leaving Start 0, Stop 10.
        while (value < count) {
            boolean shouldAdd = true;
            int nextValue = value + 1;
            if (value >= 0 && nextValue < count) {
                EventType current = ranges[value].axis;
                EventType next = ranges[nextValue].axis;
                if ((current == EventType.Start || current == EventType.AutoStart)
                        && (next == EventType.Stop || next == EventType.AutoStop)) {
                    int sampleCount = 0;
                    for (int i = 0; i < timestampCount; i++) {
                        if (nextValue >= count) {
                            break;
                        }
                        if (timestamps[i] < ranges[nextValue].minValue) {
                            if (timestamps[i] >= ranges[value].minValue) {
                                sampleCount++;
                            }
                        } else {
                            break;
                        }
                    }
                    if (sampleCount == 0) {
                        shouldAdd = false;
                    }
                }
                // A kept range advances the walk by one, so its Stop is examined next as the
                // current range and added in its own turn.
                if (shouldAdd) {
                    events[eventTotal++] = ranges[value];
                    value = nextValue;
                } else {
                    value += 2;
                }
            } else {
                // The final range has no successor to pair with, so it is kept without a sample
                // check.
                events[eventTotal++] = ranges[value];
                value += 1;
            }
        }
        // Consecutive Start, Start or AutoStart, AutoStart entries lose the second one; value
        // stays put after a removal, so a run of three collapses to one. For example Start 0,
        // Start 5, Stop 10 becomes Start 0, Stop 10, while a Start followed by an AutoStart is
        // left as is.
        value = 0;
        while (value + 1 < eventTotal) {
            EventType current = events[value].axis;
            EventType next = events[value + 1].axis;
            if ((current == EventType.Start && next == EventType.Start)
                    || (current == EventType.AutoStart && next == EventType.AutoStart)) {
                // Shifts the eventTotal - (value + 2) entries after the duplicate left by one,
                // over the duplicate's slot.
                System.arraycopy(events, value + 2, events, value + 1, eventTotal - (value + 2));
                eventTotal--;
            } else {
                value += 1;
            }
        }
    }

    /**
     * Does nothing without a dataSource, leaving segmentTotal at 0 so advanceSegment never moves.
     */
    private void resetSource() {
        if (dataSource != null) {
            segmentTotal = dataSource.getCount();
            segmentIndex = 0;
            currentSegment = null;
        }
    }

    /**
     * Leaves the event cursor and the interval cursor alone; notifyStart and play reset those.
     */
    private void resetState() {
        segmentCounter = 0;
        inSegment = false;
        pointCount = 0;
        currentState.valid = false;
        stopState.valid = false;
        pendingState.valid = false;
        segmentPending = false;
    }

    // Delivers the buffered point, if any, and remembers it as the last emitted one.
    private void flushState() {
        if (!currentState.valid) {
            return;
        }
        // Events at or before this point's x are announced first, so a listener sees a pause or
        // resume before the point that follows it.
        emitEventsUntil(currentState.time);
        if (segmentPending) {
            // The first point flushed after beginSegment triggers onStart, which is how onStart
            // ends up directly ahead of that point.
            finishSegmentNotify();
        }
        // Recorded even while muted, so the last delivered point is known on both kinds of play.
        stopState.copyFrom(currentState);
        if (listening) {
            listener.onPoint(this, currentState.time, currentState.lat, currentState.lng, currentState.altitude, useFixedPosition);
        }
        // Clearing valid makes a repeat flush a no-op, which lets beginSegment, endSegment and
        // emitPoint each flush without delivering a point twice.
        currentState.valid = false;
    }

    /**
     * Clears the pending flag even when muted, so segment bookkeeping matches a play with the
     * listener attached.
     */
    private void finishSegmentNotify() {
        if (listening) {
            listener.onStart(this);
        }
        segmentPending = false;
    }

    /**
     * The opening Start is reported at 0.0 whatever events[0] holds, and nextEventIndex starts at
     * 1 so events[0] is not announced a second time by emitEventsUntil.
     */
    private void notifyStart() {
        EventType type = EventType.Start;
        if (listening) {
            listener.onEvent(this, type, 0.0);
        }
        lastEventType = type;
        nextEventIndex = 1;
    }

    /**
     * Runs only when the last announced event was not a Stop. If the final event is a Stop that no
     * point reached, its own time is used; otherwise the stop time is the stored run time plus
     * stopped time, e.g. 1800 + 120 = 1920, or 0.0 when the run cannot be loaded.
     */
    private void notifyStop() {
        EventType type = lastEventType;
        if (type == EventType.Stop) {
            return;
        }
        EventType stop = EventType.Stop;
        double timestamp = 0.0;
        AxisRange lastEvent = events[eventTotal - 1];
        if (lastEvent.axis == stop) {
            timestamp = lastEvent.minValue;
        } else {
            OptionSet options = OptionSet.ofAll(RunField.RunTime, RunField.StoppedTime, RunField.BitsEnd);
            RunStore run = RunStore.loadRun(trackId, options);
            if (run != null) {
                timestamp = run.getRunTime() + run.getStoppedTime();
            }
        }
        if (listening) {
            listener.onEvent(this, stop, timestamp);
        }
    }

    /**
     * Announces, in list order, each event whose minValue is at or below x, stopping at the first
     * later one. With events Start 0, AutoStop 50, AutoStart 70 and nextEventIndex 1, x = 60
     * announces AutoStop 50 and leaves the cursor on AutoStart; x = 70 would announce that one
     * too.
     */
    private void emitEventsUntil(double x) {
        while (nextEventIndex < eventTotal) {
            AxisRange event = events[nextEventIndex];
            if (x >= event.minValue) {
                if (listening) {
                    listener.onEvent(this, event.axis, event.minValue);
                }
                lastEventType = event.axis;
                nextEventIndex++;
                continue;
            }
            break;
        }
    }

    // Moves on to the next interval once x reaches the end of the current one.
    private boolean advanceSegment(double x) {
        if (dataSource == null) {
            return false;
        }
        // With one interval or none there is nothing to move to, and an index at or past the count
        // means all intervals are used up.
        if (segmentTotal <= 1 || segmentIndex >= segmentTotal) {
            return false;
        }
        IntervalInfo segment = currentSegment;
        if (segment == null) {
            return false;
        }
        // Written as a negated comparison, so a NaN end offset also counts as not reached.
        if (!(x >= segment.getEndTimeOffset())) {
            return false;
        }
        // The open segment is closed first, flushing the buffered point so it stays with the
        // interval being left.
        if (inSegment) {
            endSegment();
        }
        if (listening) {
            listener.onSegmentStart(this, currentSegment);
        }
        // Moves one interval per call even if x lies past several interval ends; the next
        // qualifying call carries it further.
        segmentIndex++;
        currentSegment = dataSource.getSampleAt(segmentIndex);
        // Past the last interval the method returns false with segmentIndex already advanced and
        // no segment begun, so the caller begins one itself; later calls return false because
        // currentSegment is null.
        if (currentSegment == null) {
            return false;
        }
        // Events up to the new interval's begin offset go out before onSegmentChanged, keeping
        // each event ahead of the interval that follows it.
        emitEventsUntil(currentSegment.getBeginTimeOffset());
        if (listening) {
            listener.onSegmentChanged(this, currentSegment);
        }
        // Returning true tells the caller the new segment is already begun, so it must not call
        // beginSegment again.
        beginSegment();
        return true;
    }

    /**
     * Flushes first so the buffered point is delivered into the segment it was recorded in;
     * onStart waits until the new segment's first point is flushed.
     */
    private void beginSegment() {
        flushState();
        segmentPending = true;
        inSegment = true;
        segmentCounter++;
        pointCount = 0;
    }

    /**
     * Flushing first delivers the segment's last buffered point, which also triggers onStart if it
     * was the segment's only point, so onEnd comes after every point of the segment.
     */
    private void endSegment() {
        flushState();
        // Nothing was delivered since beginSegment, so onStart was never sent; onEnd is skipped to
        // keep the two paired.
        if (segmentPending) {
            segmentPending = false;
            return;
        }
        if (listening) {
            listener.onEnd(this);
        }
        inSegment = false;
    }

    /**
     * Delivery runs one point behind: the previous point is flushed before the interval check, so
     * a point that crosses an interval end closes the old segment with the previous point and
     * opens the new one with itself. sourceIndex and index are kept only for copying between
     * states; onPoint gets neither.
     */
    private void emitPoint(int sourceIndex, int point, double value, double lat, double lng, double altitude) {
        flushState();
        advanceSegment(value);
        currentState.valid = true;
        currentState.sourceIndex = sourceIndex;
        currentState.index = point;
        currentState.time = value;
        currentState.lat = lat;
        currentState.lng = lng;
        currentState.altitude = altitude;
        // Counts points within the current segment; beginSegment sets it back to 0.
        pointCount++;
    }

    /**
     * Walks the filtered events with one cursor into the timestamp keys. Each event is acted on
     * only when it fits the inSegment state: a Start or AutoStart when outside a segment, an
     * AutoStop or Stop when inside one; any other event is passed over.
     */
    private void replayTimestamps() {
        int[] timestamps = timestampSeries.getKeys();
        if (timestamps == null) {
            return;
        }
        // Cleared here, after the null check, so counters and buffers start fresh on each play of
        // this path.
        resetState();
        int timestampCount = timestamps.length;
        int event = 0;
        int position = 0;
        while (event < eventTotal) {
            AxisRange current = events[event];
            AxisRange next = (event + 1 < eventTotal) ? events[event + 1] : null;
            AxisRange prev = (event > 0) ? events[event - 1] : null;
            if ((current.axis == EventType.Start || current.axis == EventType.AutoStart) && !inSegment) {
                // Skips keys earlier than the start time; this depends on the keys being
                // ascending.
                while (position < timestampCount && timestamps[position] < current.minValue) {
                    position++;
                    if (position >= timestampCount) {
                        break;
                    }
                }
                // No key at or after this start: the whole walk ends, and the closing endSegment
                // below still runs.
                if (position >= timestampCount) {
                    break;
                }
                double nextTime;
                double stopLat;
                double stopLng;
                double stopAlt;
                boolean first = true;
                // Takes every key before the next event's time, or all remaining keys when this is
                // the last event.
                while (position < timestampCount && (next == null || timestamps[position] < next.minValue)) {
                    // Positions stay at 0.0, 0.0 and altitude at -11000.0 whenever projection or
                    // altitudeSource is missing or the projection returns null.
                    stopLat = 0.0;
                    stopLng = 0.0;
                    stopAlt = -11000.0;
                    if (projection != null) {
                        LatLng point = projection.latLngAtTime(timestamps[position]);
                        if (point != null) {
                            stopLat = point.latitude;
                            stopLng = point.longitude;
                        }
                    }
                    if (altitudeSource != null) {
                        stopAlt = altitudeSource.altitudeAtTime(timestamps[position]);
                    }
                    // The first key of the span opens the segment; advanceSegment begins it itself
                    // when the start time is past the current interval's end.
                    if (first) {
                        if (!advanceSegment(current.minValue)) {
                            beginSegment();
                        }
                        // Resuming after an auto-pause: emit the interpolated pause point first.
                        if (prev != null && prev.axis == EventType.AutoStop && pendingState.valid) {
                            // The pause point is emitted again at the resume time, so the new
                            // segment opens where the previous one ended; the first key then
                            // follows at its own time.
                            emitPoint(pendingState.sourceIndex, pendingState.index, current.minValue, pendingState.lat, pendingState.lng, pendingState.altitude);
                            pendingState.valid = false;
                            nextTime = timestamps[position];
                            emitPoint(position, -1, nextTime, stopLat, stopLng, stopAlt);
                        } else {
                            // Without a stored pause point the first key is pinned to the start
                            // event's time, so the segment begins exactly at the Start: a key at
                            // 103 after a Start at 100 is delivered with x 100.
                            emitPoint(position, -1, current.minValue, stopLat, stopLng, stopAlt);
                        }
                        first = false;
                    } else {
                        nextTime = timestamps[position];
                        emitPoint(position, -1, nextTime, stopLat, stopLng, stopAlt);
                    }
                    position++;
                }
                event++;
                continue;
            }
            // An AutoStop inside a segment ends it; when an AutoStart follows and a point is
            // buffered, that point is first turned into a pause point.
            if (current.axis == EventType.AutoStop && inSegment) {
                if (currentState.valid) {
                    if (next != null && next.axis == EventType.AutoStart) {
                        // The resume position comes from the first key at or after the AutoStart
                        // time; a negative index means there is none.
                        int index = timestampSeries.indexOfFirstAtLeast(next.minValue);
                        if (index >= 0) {
                            double nextTime = timestamps[index];
                            // A pause point is built only when the resume key lies after the
                            // buffered point; otherwise the buffered point is just moved forward
                            // to the AutoStop time when that is later.
                            if ((nextTime - currentState.time) > 0.0) {
                                double stopLat = 0.0;
                                double stopLng = 0.0;
                                double stopAlt = -11000.0;
                                if (useFixedPosition) {
                                    stopLat = fixedLat;
                                    stopLng = fixedLng;
                                    stopAlt = fixedAlt;
                                } else {
                                    if (projection != null) {
                                        LatLng point = projection.latLngAtTime(timestamps[index]);
                                        if (point != null) {
                                            stopLat = point.latitude;
                                            stopLng = point.longitude;
                                        }
                                    }
                                    if (altitudeSource != null) {
                                        stopAlt = altitudeSource.altitudeAtTime(timestamps[index]);
                                    }
                                }
                                // Pause point halfway between the last point and the resume point.
                                pendingState.valid = true;
                                // The pause point takes the AutoStop time, and each coordinate is
                                // the average of the buffered point and the resume location, e.g.
                                // latitudes 10.0 and 10.2 give 10.1.
                                pendingState.sourceIndex = currentState.sourceIndex;
                                pendingState.index = index;
                                pendingState.time = current.minValue;
                                pendingState.lat = currentState.lat + (stopLat - currentState.lat) / 2.0;
                                pendingState.lng = currentState.lng + (stopLng - currentState.lng) / 2.0;
                                pendingState.altitude = currentState.altitude + (stopAlt - currentState.altitude) / 2.0;
                                // Overwriting currentState means endSegment delivers the pause
                                // point in place of the buffered sample, while pendingState keeps
                                // a copy for the resume.
                                currentState.copyFrom(pendingState);
                            } else {
                                if (current.minValue > currentState.time) {
                                    currentState.time = current.minValue;
                                }
                            }
                        } else if (current.minValue > currentState.time) {
                            currentState.time = current.minValue;
                        }
                    } else if (current.minValue > currentState.time) {
                        currentState.time = current.minValue;
                    }
                }
                // Closes the segment whether or not a pause point was built.
                endSegment();
            }
            // A Stop inside a segment stamps the buffered point with the stop time before closing,
            // so the segment's last point lands on the Stop.
            if (current.axis == EventType.Stop && inSegment) {
                if (inSegment) {
                    currentState.time = current.minValue;
                    endSegment();
                } else {
                    if (!advanceSegment(current.minValue)) {
                        beginSegment();
                    }
                    emitPoint(stopState.sourceIndex, stopState.index, current.minValue, stopState.lat, stopState.lng, stopState.altitude);
                    endSegment();
                }
            }
            event++;
        }
        // Closes a segment left open when the events run out or the key cursor reaches the end.
        if (inSegment) {
            endSegment();
        }
    }

    /**
     * Used when there are no events: one segment holding every key in order, with interval changes
     * still detected point by point through emitPoint.
     */
    private void replayFixedTimestamps() {
        beginSegment();
        int[] timestamps = timestampSeries.getKeys();
        int count = timestamps.length;
        for (int i = 0; i < count; i++) {
            double lat = 0.0;
            double lng = 0.0;
            double alt = -11000.0;
            if (useFixedPosition) {
                lat = fixedLat;
                lng = fixedLng;
            } else {
                if (projection != null) {
                    LatLng point = projection.latLngAtTime(timestamps[i]);
                    if (point != null) {
                        lat = point.latitude;
                        lng = point.longitude;
                    }
                }
                if (altitudeSource != null) {
                    alt = altitudeSource.altitudeAtTime(timestamps[i]);
                }
            }
            emitPoint(i, -1, timestamps[i], lat, lng, alt);
        }
        endSegment();
    }

    /**
     * Same filtering and collapsing as loadTimestamps, counting coordinate points whose scale lies
     * in [start, stop); the early break counts correctly only when the points are ordered by
     * scale.
     */
    private void loadCoordinates() {
        CoordinatePoint[] points = track != null ? track.getPoints() : null;
        int pointCount = track != null ? track.getPointCount() : 0;
        resetSource();
        ShoeSelection source = ShoeSelection.createWithOptions(trackId, AppUtils.defaultOptions);
        AxisRange[] ranges = source.getTiles();
        int count = source.getCount();
        events = new AxisRange[count];
        eventTotal = 0;
        int value = 0;
        while (value < count) {
            int nextValue = value + 1;
            // Only a Start or AutoStart immediately followed by a Stop or AutoStop is tested; any
            // other range is kept.
            if (nextValue < count && (ranges[value].axis == EventType.Start || ranges[value].axis == EventType.AutoStart)) {
                if (ranges[nextValue].axis == EventType.Stop || ranges[nextValue].axis == EventType.AutoStop) {
                    int index = 0;
                    for (int i = 0; i < pointCount; i++) {
                        if (nextValue >= count) {
                            break;
                        }
                        if (!(points[i].scale < ranges[nextValue].minValue)) {
                            break;
                        }
                        if (points[i].scale >= ranges[value].minValue) {
                            index++;
                        }
                    }
                    // No point in the span: both the start and its stop are dropped and the walk
                    // resumes after them. With no track, pointCount is 0 and every such pair is
                    // dropped.
                    if (index == 0) {
                        value += 2;
                        continue;
                    }
                }
            }
            events[eventTotal++] = ranges[value];
            value = nextValue;
        }
        value = 0;
        while (value + 1 < eventTotal) {
            AxisRange current = events[value];
            AxisRange next = events[value + 1];
            if ((current.axis == EventType.Start && next.axis == EventType.Start)
                    || (current.axis == EventType.AutoStart && next.axis == EventType.AutoStart)) {
                System.arraycopy(events, value + 2, events, value + 1, eventTotal - (value + 2));
                eventTotal--;
            } else {
                value++;
            }
        }
    }

    /**
     * Same walk as replayTimestamps over coordinate points, with x taken from scale and positions
     * from each point's own fields unless the run uses a fixed position.
     */
    private void replayCoordinates() {
        if (track == null) {
            return;
        }
        CoordinatePoint[] points = track.getPoints();
        if (points == null) {
            return;
        }
        resetState();
        int pointCount = track.getPointCount();
        int event = 0;
        int position = 0;
        while (event < eventTotal) {
            AxisRange current = events[event];
            AxisRange next = (event + 1 < eventTotal) ? events[event + 1] : null;
            AxisRange prev = (event > 0) ? events[event - 1] : null;
            if ((current.axis == EventType.Start || current.axis == EventType.AutoStart)
                    && !inSegment) {
                while (position < pointCount) {
                    if (!(points[position].scale < current.minValue)) {
                        break;
                    }
                    position++;
                    if (position >= pointCount) {
                        break;
                    }
                }
                // No point at or after this start: the walk stops and only the final endSegment
                // remains.
                if (position >= pointCount) {
                    break;
                }
                double stopLat;
                double stopLng;
                double stopAlt;
                boolean first = true;
                while (position < pointCount && (next == null || points[position].scale < next.minValue)) {
                    stopLat = 0.0;
                    stopLng = 0.0;
                    stopAlt = -11000.0;
                    if (useFixedPosition) {
                        stopLat = fixedLat;
                        stopLng = fixedLng;
                        stopAlt = fixedAlt;
                    } else {
                        // Latitude and longitude come from the point's startValue and endValue
                        // fields, altitude from altitudeSource at the point's scale, or -11000.0
                        // without one.
                        stopLat = points[position].startValue;
                        stopLng = points[position].endValue;
                        if (altitudeSource != null) {
                            stopAlt = altitudeSource.altitudeAtTime(points[position].scale);
                        }
                    }
                    if (first) {
                        if (!advanceSegment(current.minValue)) {
                            beginSegment();
                        }
                        // Resuming after an AutoStop with a pause point stored: deliver it at the
                        // resume time, then this point at its own scale.
                        if (prev != null && prev.axis == EventType.AutoStop && pendingState.valid) {
                            emitPoint(pendingState.sourceIndex, pendingState.index, current.minValue, pendingState.lat, pendingState.lng, pendingState.altitude);
                            pendingState.valid = false;
                            double timestamp = points[position].scale;
                            emitPoint(position, -1, timestamp, stopLat, stopLng, stopAlt);
                        } else {
                            // Without a stored pause point the first point takes the start event's
                            // time.
                            emitPoint(position, -1, current.minValue, stopLat, stopLng, stopAlt);
                        }
                        first = false;
                    } else {
                        double timestamp = points[position].scale;
                        emitPoint(position, -1, timestamp, stopLat, stopLng, stopAlt);
                    }
                    position++;
                }
                event++;
                continue;
            }
            if (current.axis == EventType.AutoStop && inSegment) {
                if (currentState.valid) {
                    if (next != null && next.axis == EventType.AutoStart) {
                        // indexAtTime gives the resume point's index; a negative result means no
                        // point, and then the buffered point is only moved forward in time.
                        int index = track.indexAtTime(next.minValue);
                        CoordinatePoint point = (index >= 0) ? points[index] : null;
                        if (point != null) {
                            double nextTime = point.scale;
                            if ((nextTime - currentState.time) > 0.0) {
                                double stopLat = 0.0;
                                double stopLng = 0.0;
                                double stopAlt = -11000.0;
                                if (useFixedPosition) {
                                    stopLat = fixedLat;
                                    stopLng = fixedLng;
                                    stopAlt = fixedAlt;
                                } else {
                                    stopLat = point.startValue;
                                    stopLng = point.endValue;
                                    if (altitudeSource != null) {
                                        stopAlt = altitudeSource.altitudeAtTime(point.scale);
                                    }
                                }
                                pendingState.valid = true;
                                pendingState.sourceIndex = currentState.sourceIndex;
                                pendingState.index = index;
                                pendingState.time = current.minValue;
                                // Halfway values between the buffered point and the resume point,
                                // e.g. altitudes 120 and 140 give 130.
                                pendingState.lat = currentState.lat + (stopLat - currentState.lat) / 2.0;
                                pendingState.lng = currentState.lng + (stopLng - currentState.lng) / 2.0;
                                pendingState.altitude = currentState.altitude + (stopAlt - currentState.altitude) / 2.0;
                                // The buffered point is replaced by the pause point, which
                                // endSegment delivers and the next resume re-emits from
                                // pendingState.
                                currentState.copyFrom(pendingState);
                            } else {
                                if (current.minValue > currentState.time) {
                                    currentState.time = current.minValue;
                                }
                            }
                        } else {
                            if (current.minValue > currentState.time) {
                                currentState.time = current.minValue;
                            }
                        }
                    } else {
                        if (current.minValue > currentState.time) {
                            currentState.time = current.minValue;
                        }
                    }
                }
                endSegment();
            }
            // Stamps the buffered point with the Stop time before ending the segment, so the
            // segment closes at the Stop.
            if (current.axis == EventType.Stop && inSegment) {
                if (inSegment) {
                    currentState.time = current.minValue;
                    endSegment();
                } else {
                    if (!advanceSegment(current.minValue)) {
                        beginSegment();
                    }
                    emitPoint(stopState.sourceIndex, stopState.index, current.minValue, stopState.lat, stopState.lng, stopState.altitude);
                    endSegment();
                }
            }
            event++;
        }
        // Closes any segment still open after the last event or the last point.
        if (inSegment) {
            endSegment();
        }
    }

    /**
     * Flat replay for runs with no events: every coordinate point in one segment, located by its
     * own fields or by the fixed position, with x equal to its scale.
     */
    private void emitCoordinates() {
        beginSegment();
        CoordinatePoint[] points = track.getPoints();
        int pointCount = track.getPointCount();
        for (int i = 0; i < pointCount; i++) {
            double lat;
            double lng;
            double alt;
            if (useFixedPosition) {
                lat = fixedLat;
                lng = fixedLng;
                alt = fixedAlt;
            } else {
                lat = points[i].startValue;
                lng = points[i].endValue;
                alt = -11000.0;
                if (altitudeSource != null) {
                    alt = altitudeSource.altitudeAtTime(points[i].scale);
                }
            }
            emitPoint(i, -1, points[i].scale, lat, lng, alt);
        }
        endSegment();
    }

    /**
     * Same filtering as loadCoordinates but measured with each sensor sample's startX; with no
     * sensor series, sensorCount is 0 and every start/stop pair is dropped.
     */
    private void loadSensors() {
        SampleRecord[] sensors = sensorSeries != null ? sensorSeries.getSamples() : null;
        int sensorCount = sensorSeries != null ? sensorSeries.getSampleCount() : 0;
        resetSource();
        ShoeSelection source = ShoeSelection.createWithOptions(trackId, AppUtils.defaultOptions);
        AxisRange[] ranges = source.getTiles();
        int count = source.getCount();
        events = new AxisRange[count];
        eventTotal = 0;
        int value = 0;
        while (value < count) {
            int nextValue = value + 1;
            if (nextValue < count && (ranges[value].axis == EventType.Start || ranges[value].axis == EventType.AutoStart)) {
                if (ranges[nextValue].axis == EventType.Stop || ranges[nextValue].axis == EventType.AutoStop) {
                    int index = 0;
                    for (int i = 0; i < sensorCount; i++) {
                        if (nextValue >= count) {
                            break;
                        }
                        if (!(sensors[i].startX < ranges[nextValue].minValue)) {
                            break;
                        }
                        if (sensors[i].startX >= ranges[value].minValue) {
                            index++;
                        }
                    }
                    if (index == 0) {
                        value += 2;
                        continue;
                    }
                }
            }
            events[eventTotal++] = ranges[value];
            value = nextValue;
        }
        value = 0;
        while (value + 1 < eventTotal) {
            AxisRange current = events[value];
            AxisRange next = events[value + 1];
            if ((current.axis == EventType.Start && next.axis == EventType.Start)
                    || (current.axis == EventType.AutoStart && next.axis == EventType.AutoStart)) {
                System.arraycopy(events, value + 2, events, value + 1, eventTotal - (value + 2));
                eventTotal--;
            } else {
                value++;
            }
        }
    }

    /**
     * Event walk over sensor samples: x is startX, and positions come from projection and
     * altitudeSource, or from the fixed position for indoor runs.
     */
    private void replaySensorData() {
        if (sensorSeries == null) {
            return;
        }
        SampleRecord[] sensors = sensorSeries.getSamples();
        if (sensors == null) {
            return;
        }
        resetState();
        int sensorCount = sensorSeries.getSampleCount();
        int event = 0;
        int position = 0;
        while (event < eventTotal) {
            AxisRange current = events[event];
            AxisRange next = (event + 1 < eventTotal) ? events[event + 1] : null;
            AxisRange prev = (event > 0) ? events[event - 1] : null;
            if ((current.axis == EventType.Start || current.axis == EventType.AutoStart) && !inSegment) {
                // Skips samples starting before the event; the skip depends on startX being
                // ascending.
                while (position < sensorCount && sensors[position].startX < current.minValue) {
                    position++;
                    if (position >= sensorCount) {
                        break;
                    }
                }
                if (position >= sensorCount) {
                    break;
                }
                double stopLat;
                double stopLng;
                double stopAlt;
                double timestamp;
                boolean first = true;
                // Collects the samples before the next event's time, or all remaining ones when
                // this is the last event.
                while (position < sensorCount && (next == null || sensors[position].startX < next.minValue)) {
                    stopLat = 0.0;
                    stopLng = 0.0;
                    stopAlt = -11000.0;
                    if (useFixedPosition) {
                        stopLat = fixedLat;
                        stopLng = fixedLng;
                        stopAlt = fixedAlt;
                    } else {
                        if (projection != null) {
                            LatLng point = projection.latLngAtTime(sensors[position].startX);
                            if (point != null) {
                                stopLat = point.latitude;
                                stopLng = point.longitude;
                            }
                        }
                        if (altitudeSource != null) {
                            stopAlt = altitudeSource.altitudeAtTime(sensors[position].startX);
                        }
                    }
                    if (first) {
                        // Opens the segment on the first sample of the span, through
                        // advanceSegment when the start time has crossed the current interval's
                        // end.
                        if (!advanceSegment(current.minValue)) {
                            beginSegment();
                        }
                        // A pause point stored at the previous AutoStop is emitted first, at the
                        // resume time, followed by this sample at its startX.
                        if (prev != null && prev.axis == EventType.AutoStop && pendingState.valid) {
                            emitPoint(pendingState.sourceIndex, pendingState.index, current.minValue, pendingState.lat, pendingState.lng, pendingState.altitude);
                            pendingState.valid = false;
                            timestamp = sensors[position].startX;
                            emitPoint(position, -1, timestamp, stopLat, stopLng, stopAlt);
                        } else {
                            emitPoint(position, -1, current.minValue, stopLat, stopLng, stopAlt);
                        }
                        first = false;
                    } else {
                        timestamp = sensors[position].startX;
                        emitPoint(position, -1, timestamp, stopLat, stopLng, stopAlt);
                    }
                    position++;
                }
                event++;
                continue;
            }
            if (current.axis == EventType.AutoStop && inSegment) {
                if (currentState.valid) {
                    if (next != null && next.axis == EventType.AutoStart) {
                        int index = track.indexAtTime(next.minValue);
                        SampleRecord point = (index >= 0) ? sensors[index] : null;
                        // A pause point is built only when a resume sample exists and starts after
                        // the buffered point; otherwise only the buffered point's time is moved up
                        // to the AutoStop.
                        if (point != null && (point.startX - currentState.time) > 0.0) {
                            double stopLat = 0.0;
                            double stopLng = 0.0;
                            double stopAlt = -11000.0;
                            if (useFixedPosition) {
                                stopLat = fixedLat;
                                stopLng = fixedLng;
                            } else {
                                if (projection != null) {
                                    LatLng location = projection.latLngAtTime(point.startX);
                                    if (location != null) {
                                        stopLat = location.latitude;
                                        stopLng = location.longitude;
                                    }
                                }
                                if (altitudeSource != null) {
                                    stopAlt = altitudeSource.altitudeAtTime(point.startX);
                                }
                            }
                            // The pause point sits at the AutoStop time, halfway between the
                            // buffered point and the resume position on each axis.
                            pendingState.valid = true;
                            pendingState.sourceIndex = currentState.sourceIndex;
                            pendingState.index = index;
                            pendingState.time = current.minValue;
                            double currentLat = currentState.lat;
                            pendingState.lat = currentLat + (stopLat - currentLat) / 2.0;
                            double currentLng = currentState.lng;
                            pendingState.lng = currentLng + (stopLng - currentLng) / 2.0;
                            double currentAlt = currentState.altitude;
                            pendingState.altitude = currentAlt + (stopAlt - currentAlt) / 2.0;
                            // The pause point replaces the buffered point, so it is what
                            // endSegment delivers below; pendingState holds it for the next
                            // AutoStart.
                            currentState.copyFrom(pendingState);
                        } else {
                            if (current.minValue > currentState.time) {
                                currentState.time = current.minValue;
                            }
                        }
                    } else {
                        if (current.minValue > currentState.time) {
                            currentState.time = current.minValue;
                        }
                    }
                }
                endSegment();
            }
            // A Stop inside a segment pins the buffered point to the stop time and closes the
            // segment.
            if (current.axis == EventType.Stop && inSegment) {
                if (inSegment) {
                    currentState.time = current.minValue;
                    endSegment();
                } else {
                    if (!advanceSegment(current.minValue)) {
                        beginSegment();
                    }
                    emitPoint(stopState.sourceIndex, stopState.index, current.minValue, stopState.lat, stopState.lng, stopState.altitude);
                    endSegment();
                }
            }
            event++;
        }
        // Closes any segment still open once the events or samples run out.
        if (inSegment) {
            endSegment();
        }
    }

    /**
     * Flat replay of every sensor sample in one segment, with x equal to startX and positions
     * looked up at that value.
     */
    private void emitSensors() {
        beginSegment();
        SampleRecord[] sensors = sensorSeries.getSamples();
        int sensorCount = sensorSeries.getSampleCount();
        for (int i = 0; i < sensorCount; i++) {
            double lat = 0.0;
            double lng = 0.0;
            double alt = -11000.0;
            if (useFixedPosition) {
                lat = fixedLat;
                lng = fixedLng;
                alt = fixedAlt;
            } else {
                if (projection != null) {
                    LatLng point = projection.latLngAtTime(sensors[i].startX);
                    if (point != null) {
                        lat = point.latitude;
                        lng = point.longitude;
                    }
                }
                if (altitudeSource != null) {
                    alt = altitudeSource.altitudeAtTime(sensors[i].startX);
                }
            }
            emitPoint(i, -1, sensors[i].startX, lat, lng, alt);
        }
        endSegment();
    }

    /**
     * Filters start/stop pairs by counting step samples whose time lies in [start, stop); the
     * sample count comes from getCount5 and is 0 without a step series.
     */
    private void loadSteps() {
        AltitudeSample[] steps = stepSeries != null ? stepSeries.getSamples() : null;
        int stepCount = stepSeries != null ? stepSeries.getCount5() : 0;
        resetSource();
        ShoeSelection source = ShoeSelection.createWithOptions(trackId, AppUtils.defaultOptions);
        AxisRange[] ranges = source.getTiles();
        int count = source.getCount();
        events = new AxisRange[count];
        eventTotal = 0;
        int value = 0;
        while (value < count) {
            int nextValue = value + 1;
            if (nextValue < count && (ranges[value].axis == EventType.Start || ranges[value].axis == EventType.AutoStart)) {
                if (ranges[nextValue].axis == EventType.Stop || ranges[nextValue].axis == EventType.AutoStop) {
                    int index = 0;
                    for (int i = 0; i < stepCount; i++) {
                        if (nextValue >= count) {
                            break;
                        }
                        if (!(steps[i].time < ranges[nextValue].minValue)) {
                            break;
                        }
                        if (steps[i].time >= ranges[value].minValue) {
                            index++;
                        }
                    }
                    if (index == 0) {
                        value += 2;
                        continue;
                    }
                }
            }
            events[eventTotal++] = ranges[value];
            value = nextValue;
        }
        value = 0;
        while (value + 1 < eventTotal) {
            AxisRange current = events[value];
            AxisRange next = events[value + 1];
            if ((current.axis == EventType.Start && next.axis == EventType.Start)
                    || (current.axis == EventType.AutoStart && next.axis == EventType.AutoStart)) {
                System.arraycopy(events, value + 2, events, value + 1, eventTotal - (value + 2));
                eventTotal--;
            } else {
                value++;
            }
        }
    }

    /**
     * Event walk over step samples keyed by their time field, following the same order of segment,
     * pause and stop handling as replaySensorData.
     */
    private void replayStepData() {
        if (stepSeries == null) {
            return;
        }
        AltitudeSample[] steps = stepSeries.getSamples();
        if (steps == null) {
            return;
        }
        resetState();
        int stepCount = stepSeries.getCount5();
        int event = 0;
        int position = 0;
        while (event < eventTotal) {
            AxisRange current = events[event];
            AxisRange next = (event + 1 < eventTotal) ? events[event + 1] : null;
            AxisRange prev = (event > 0) ? events[event - 1] : null;
            if ((current.axis == EventType.Start || current.axis == EventType.AutoStart) && !inSegment) {
                // Skips steps before the start time, relying on ascending step times; running out
                // ends the whole walk below.
                while (position < stepCount && steps[position].time < current.minValue) {
                    position++;
                    if (position >= stepCount) {
                        break;
                    }
                }
                if (position >= stepCount) {
                    break;
                }
                double stopLat;
                double stopLng;
                double stopAlt;
                double timestamp;
                boolean first = true;
                // Collects the steps before the next event's time; when this is the last event,
                // every remaining step.
                while (position < stepCount && (next == null || steps[position].time < next.minValue)) {
                    stopLat = 0.0;
                    stopLng = 0.0;
                    stopAlt = -11000.0;
                    if (useFixedPosition) {
                        stopLat = fixedLat;
                        stopLng = fixedLng;
                        stopAlt = fixedAlt;
                    } else {
                        if (projection != null) {
                            LatLng point = projection.latLngAtTime(steps[position].time);
                            if (point != null) {
                                stopLat = point.latitude;
                                stopLng = point.longitude;
                            }
                        }
                        if (altitudeSource != null) {
                            stopAlt = altitudeSource.altitudeAtTime(steps[position].time);
                        }
                    }
                    if (first) {
                        // The first step opens the segment, directly or through advanceSegment
                        // when an interval end has been passed.
                        if (!advanceSegment(current.minValue)) {
                            beginSegment();
                        }
                        // A stored pause point goes out first at the resume time, then the step at
                        // its own time.
                        if (prev != null && prev.axis == EventType.AutoStop && pendingState.valid) {
                            emitPoint(pendingState.sourceIndex, pendingState.index, current.minValue, pendingState.lat, pendingState.lng, pendingState.altitude);
                            pendingState.valid = false;
                            timestamp = steps[position].time;
                            emitPoint(position, -1, timestamp, stopLat, stopLng, stopAlt);
                        } else {
                            // Without a pause point the first step is pinned to the start event's
                            // time.
                            emitPoint(position, -1, current.minValue, stopLat, stopLng, stopAlt);
                        }
                        first = false;
                    } else {
                        timestamp = steps[position].time;
                        emitPoint(position, -1, timestamp, stopLat, stopLng, stopAlt);
                    }
                    position++;
                }
                event++;
                continue;
            }
            if (current.axis == EventType.AutoStop && inSegment) {
                if (currentState.valid) {
                    if (next != null && next.axis == EventType.AutoStart) {
                        int index = track.indexAtTime(next.minValue);
                        AltitudeSample point = (index >= 0) ? steps[index] : null;
                        // Both a resume step and a positive gap after the buffered point are
                        // needed; otherwise only the buffered point's time moves up to the
                        // AutoStop.
                        if (point != null && (point.time - currentState.time) > 0.0) {
                            double stopLat = 0.0;
                            double stopLng = 0.0;
                            double stopAlt = -11000.0;
                            if (useFixedPosition) {
                                stopLat = fixedLat;
                                stopLng = fixedLng;
                            } else {
                                if (projection != null) {
                                    LatLng location = projection.latLngAtTime(point.time);
                                    if (location != null) {
                                        stopLat = location.latitude;
                                        stopLng = location.longitude;
                                    }
                                }
                                if (altitudeSource != null) {
                                    stopAlt = altitudeSource.altitudeAtTime(point.time);
                                }
                            }
                            pendingState.valid = true;
                            pendingState.sourceIndex = currentState.sourceIndex;
                            pendingState.index = index;
                            // The pause time is the AutoStop time; the resume side re-emits the
                            // same point at the AutoStart time, so the gap is bridged at one
                            // position.
                            pendingState.time = current.minValue;
                            double currentLat = currentState.lat;
                            pendingState.lat = currentLat + (stopLat - currentLat) / 2.0;
                            double currentLng = currentState.lng;
                            pendingState.lng = currentLng + (stopLng - currentLng) / 2.0;
                            double currentAlt = currentState.altitude;
                            pendingState.altitude = currentAlt + (stopAlt - currentAlt) / 2.0;
                            // The buffered point becomes the pause point before endSegment flushes
                            // it.
                            currentState.copyFrom(pendingState);
                        } else {
                            if (current.minValue > currentState.time) {
                                currentState.time = current.minValue;
                            }
                        }
                    } else {
                        if (current.minValue > currentState.time) {
                            currentState.time = current.minValue;
                        }
                    }
                }
                endSegment();
            }
            // A Stop inside a segment moves the buffered point to the stop time and ends the
            // segment.
            if (current.axis == EventType.Stop && inSegment) {
                if (inSegment) {
                    currentState.time = current.minValue;
                    endSegment();
                } else {
                    if (!advanceSegment(current.minValue)) {
                        beginSegment();
                    }
                    emitPoint(stopState.sourceIndex, stopState.index, current.minValue, stopState.lat, stopState.lng, stopState.altitude);
                    endSegment();
                }
            }
            event++;
        }
        // Closes a segment left open at the end of the walk.
        if (inSegment) {
            endSegment();
        }
    }

    /**
     * Flat replay of every step in one segment, x being each step's time.
     */
    private void emitSteps() {
        beginSegment();
        AltitudeSample[] steps = stepSeries.getSamples();
        int stepCount = stepSeries.getCount5();
        for (int i = 0; i < stepCount; i++) {
            double lat = 0.0;
            double lng = 0.0;
            double alt = -11000.0;
            if (useFixedPosition) {
                lat = fixedLat;
                lng = fixedLng;
                alt = fixedAlt;
            } else {
                if (projection != null) {
                    LatLng point = projection.latLngAtTime(steps[i].time);
                    if (point != null) {
                        lat = point.latitude;
                        lng = point.longitude;
                    }
                }
                if (altitudeSource != null) {
                    alt = altitudeSource.altitudeAtTime(steps[i].time);
                }
            }
            emitPoint(i, -1, steps[i].time, lat, lng, alt);
        }
        endSegment();
    }

    /**
     * Filters start/stop pairs against heart-rate samples, comparing each sample's distance field
     * with the event times; without a series every such pair is dropped.
     */
    private void loadHeartRates() {
        RunSample[] samples = heartRateSeries != null ? heartRateSeries.getSamples() : null;
        int sampleCount = heartRateSeries != null ? heartRateSeries.getSampleCount() : 0;
        resetSource();
        ShoeSelection source = ShoeSelection.createWithOptions(trackId, AppUtils.defaultOptions);
        AxisRange[] ranges = source.getTiles();
        int count = source.getCount();
        events = new AxisRange[count];
        eventTotal = 0;
        int value = 0;
        while (value < count) {
            int nextValue = value + 1;
            if (nextValue < count && (ranges[value].axis == EventType.Start || ranges[value].axis == EventType.AutoStart)) {
                if (ranges[nextValue].axis == EventType.Stop || ranges[nextValue].axis == EventType.AutoStop) {
                    int index = 0;
                    for (int i = 0; i < sampleCount; i++) {
                        if (nextValue >= count) {
                            break;
                        }
                        if (!(samples[i].distance < ranges[nextValue].minValue)) {
                            break;
                        }
                        if (samples[i].distance >= ranges[value].minValue) {
                            index++;
                        }
                    }
                    if (index == 0) {
                        value += 2;
                        continue;
                    }
                }
            }
            events[eventTotal++] = ranges[value];
            value = nextValue;
        }
        value = 0;
        while (value + 1 < eventTotal) {
            AxisRange current = events[value];
            AxisRange next = events[value + 1];
            if ((current.axis == EventType.Start && next.axis == EventType.Start)
                    || (current.axis == EventType.AutoStart && next.axis == EventType.AutoStart)) {
                System.arraycopy(events, value + 2, events, value + 1, eventTotal - (value + 2));
                eventTotal--;
            } else {
                value++;
            }
        }
    }

    /**
     * Event walk over heart-rate samples in which the distance field serves as x, both for event
     * comparisons and for the projection and altitude lookups.
     */
    private void replayHeartRates() {
        if (heartRateSeries == null) {
            return;
        }
        RunSample[] samples = heartRateSeries.getSamples();
        if (samples == null) {
            return;
        }
        resetState();
        int sampleCount = heartRateSeries.getSampleCount();
        int event = 0;
        int position = 0;
        while (event < eventTotal) {
            AxisRange current = events[event];
            AxisRange next = (event + 1 < eventTotal) ? events[event + 1] : null;
            AxisRange prev = (event > 0) ? events[event - 1] : null;
            if ((current.axis == EventType.Start || current.axis == EventType.AutoStart) && !inSegment) {
                // Skips samples whose distance is before the start time; the walk stops entirely
                // once samples run out.
                while (position < sampleCount && samples[position].distance < current.minValue) {
                    position++;
                    if (position >= sampleCount) {
                        break;
                    }
                }
                if (position >= sampleCount) {
                    break;
                }
                double stopLat;
                double stopLng;
                double stopAlt;
                double timestamp;
                boolean first = true;
                // Takes samples until the next event's time, or to the end when no event follows.
                while (position < sampleCount && (next == null || samples[position].distance < next.minValue)) {
                    stopLat = 0.0;
                    stopLng = 0.0;
                    stopAlt = -11000.0;
                    if (useFixedPosition) {
                        stopLat = fixedLat;
                        stopLng = fixedLng;
                        stopAlt = fixedAlt;
                    } else {
                        if (projection != null) {
                            LatLng point = projection.latLngAtTime(samples[position].distance);
                            if (point != null) {
                                stopLat = point.latitude;
                                stopLng = point.longitude;
                            }
                        }
                        if (altitudeSource != null) {
                            stopAlt = altitudeSource.altitudeAtTime(samples[position].distance);
                        }
                    }
                    if (first) {
                        // The first sample opens the segment, via advanceSegment when its interval
                        // has ended, otherwise via beginSegment.
                        if (!advanceSegment(current.minValue)) {
                            beginSegment();
                        }
                        // Resuming after an auto-pause re-emits the stored pause point at the
                        // resume time before this sample.
                        if (prev != null && prev.axis == EventType.AutoStop && pendingState.valid) {
                            emitPoint(pendingState.sourceIndex, pendingState.index, current.minValue, pendingState.lat, pendingState.lng, pendingState.altitude);
                            pendingState.valid = false;
                            timestamp = samples[position].distance;
                            emitPoint(position, -1, timestamp, stopLat, stopLng, stopAlt);
                        } else {
                            // Otherwise the first sample is delivered at the start event's time
                            // rather than its own distance.
                            emitPoint(position, -1, current.minValue, stopLat, stopLng, stopAlt);
                        }
                        first = false;
                    } else {
                        timestamp = samples[position].distance;
                        emitPoint(position, -1, timestamp, stopLat, stopLng, stopAlt);
                    }
                    position++;
                }
                event++;
                continue;
            }
            if (current.axis == EventType.AutoStop && inSegment) {
                if (currentState.valid) {
                    if (next != null && next.axis == EventType.AutoStart) {
                        int index = track.indexAtTime(next.minValue);
                        RunSample point = (index >= 0) ? samples[index] : null;
                        // A pause point needs a resume sample whose distance lies after the
                        // buffered point; otherwise only the buffered point's time is moved up to
                        // the AutoStop.
                        if (point != null && (point.distance - currentState.time) > 0.0) {
                            double stopLat = 0.0;
                            double stopLng = 0.0;
                            double stopAlt = -11000.0;
                            if (useFixedPosition) {
                                stopLat = fixedLat;
                                stopLng = fixedLng;
                            } else {
                                if (projection != null) {
                                    LatLng location = projection.latLngAtTime(point.distance);
                                    if (location != null) {
                                        stopLat = location.latitude;
                                        stopLng = location.longitude;
                                    }
                                }
                                if (altitudeSource != null) {
                                    stopAlt = altitudeSource.altitudeAtTime(point.distance);
                                }
                            }
                            pendingState.valid = true;
                            pendingState.sourceIndex = currentState.sourceIndex;
                            pendingState.index = index;
                            // The pause point is placed at the AutoStop time with each coordinate
                            // halfway between the buffered point and the resume location.
                            pendingState.time = current.minValue;
                            double currentLat = currentState.lat;
                            pendingState.lat = currentLat + (stopLat - currentLat) / 2.0;
                            double currentLng = currentState.lng;
                            pendingState.lng = currentLng + (stopLng - currentLng) / 2.0;
                            double currentAlt = currentState.altitude;
                            pendingState.altitude = currentAlt + (stopAlt - currentAlt) / 2.0;
                            // Replacing the buffered point makes the pause point the segment's
                            // last delivered point.
                            currentState.copyFrom(pendingState);
                        } else {
                            if (current.minValue > currentState.time) {
                                currentState.time = current.minValue;
                            }
                        }
                    } else {
                        if (current.minValue > currentState.time) {
                            currentState.time = current.minValue;
                        }
                    }
                }
                // Ends the segment after the AutoStop, with or without a pause point.
                endSegment();
            }
            // A Stop inside a segment sets the buffered point's time to the stop time, then ends
            // the segment.
            if (current.axis == EventType.Stop && inSegment) {
                if (inSegment) {
                    currentState.time = current.minValue;
                    endSegment();
                } else {
                    if (!advanceSegment(current.minValue)) {
                        beginSegment();
                    }
                    emitPoint(stopState.sourceIndex, stopState.index, current.minValue, stopState.lat, stopState.lng, stopState.altitude);
                    endSegment();
                }
            }
            event++;
        }
        // Closes a segment that is still open after the last event.
        if (inSegment) {
            endSegment();
        }
    }

    /**
     * Flat replay of every heart-rate sample in one segment, x being each sample's distance field.
     */
    private void emitHeartRates() {
        beginSegment();
        RunSample[] samples = heartRateSeries.getSamples();
        int sampleCount = heartRateSeries.getSampleCount();
        for (int i = 0; i < sampleCount; i++) {
            double lat = 0.0;
            double lng = 0.0;
            double alt = -11000.0;
            if (useFixedPosition) {
                lat = fixedLat;
                lng = fixedLng;
                alt = fixedAlt;
            } else {
                if (projection != null) {
                    LatLng point = projection.latLngAtTime(samples[i].distance);
                    if (point != null) {
                        lat = point.latitude;
                        lng = point.longitude;
                    }
                }
                if (altitudeSource != null) {
                    alt = altitudeSource.altitudeAtTime(samples[i].distance);
                }
            }
            // Interval changes are still checked per sample inside emitPoint, so a flat replay can
            // span several segments when dataSource has more than one interval.
            emitPoint(i, -1, samples[i].distance, lat, lng, alt);
        }
        endSegment();
    }
}
