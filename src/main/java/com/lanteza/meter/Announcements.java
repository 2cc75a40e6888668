/*
 * Keeps the announcement settings in static fields that mirror one row (key=1) of the
 * announcements table: init loads every column and each setter updates its field and then its
 * column. While a run is active, a repeating 5-second timer calls checkTimers. That method
 * compares the current split counts from RunModel with the last counts seen here, and speaks when
 * a count has grown. It also runs the passing-event, half-distance and full-distance checks.
 * speakItem builds an Announcer whose time and distance are rounded down to whole intervals and
 * passes it the item list for the split type. init must run before anything else, because it
 * subscribes to notifications and fills the fields; close unsubscribes, cancels the timer and
 * clears the item lists.
 */
package com.lanteza.meter;

/**
 * Auditory announcements and feedback
 */
final class Announcements {

    /**
     * Repeating timer that drives checkTimers; null while no timer exists. startTimer returns
     * early when it is set, and cancelTimer clears it so a later startTimer can create a new one.
     */
    private static RepeatingTimer timerTask;
    /**
     * Split counts last seen for the time, distance and current split. A check speaks only when
     * the live count is greater than the stored one. They are set to the live counts when a run
     * starts or a setting changes, and to 0 when the run stops.
     */
    private static int lastTimeSplit;
    private static int lastDistanceSplit;
    private static int lastEndSplitCount;
    /**
     * Metric last spoken as a passing event. checkPassingEvent skips a target whose metric equals
     * this, so the same metric is not repeated until resetState or a run stop sets it back to
     * None.
     */
    private static MetricType4 lastPassingEventType;
    /**
     * When the last passing event was spoken; later passing events are held back until 30 seconds
     * after it.
     */
    private static TimePoint lastPassingEventLocation;
    /**
     * Set to now by resetState or a run stop. Passing checks return while it is null (after init
     * or close) and for the first 120 seconds after it is set.
     */
    private static TimePoint lastCheckLocation;
    /**
     * True while a delayed retry is queued. Further passing checks return early until
     * resetPassingCheck clears it.
     */
    private static boolean passingEventPending;

    /** Whether the half distance has been announced or not */
    private static boolean halfDistanceDone;
    /** Whether the full distance has been announced or not */
    private static boolean fullDistanceDone;

    private static TimePoint lastLocation;
    private static String lastMessage;
    /**
     * Single listener for both notifications subscribed in init; close removes it with
     * unsubscribeAll.
     */
    private static ValueSink routeListener;
    /**
     * Created lazily the first time a passing event has to be delayed.
     */
    private static DelayedRunner passingEventQueue;

    /**
     * Each setting below matches one column of the announcements row. init reads them in the
     * column order of its SELECT.
     */
    private static boolean enabled;
    private static AnnouncementMode timeIntervalID;
    private static String timeItemList;
    private static AnnouncementFrequency distanceIntervalID;
    private static String distanceItemList;
    private static AutoPauseMode onDemand;
    private static String onDemandItemList;
    private static boolean onPassingEvent;
    private static boolean shorten;
    /**
     * Only init sets this. speakMessage applies it through AudioList.setVolume.
     */
    private static float volume;
    private static boolean interruptIPod;
    private static boolean interruptIPodUI;
    private static ReminderLength target;
    private static ControlMode startStop;
    private static boolean beginSplit;
    private static boolean endSplit;
    private static String endSplitItemList;
    private static boolean beginInterval;
    private static boolean beginIntervalNumber;
    private static boolean beginIntervalRepetition;
    private static boolean endInterval;
    private static String endIntervalItemList;
    private static boolean halfDistance;
    private static boolean fullDistance;
    private static TrackingMode awakenBluetoothAudio;
    private static boolean audioDucking;

    /**
     * Speaks the full-distance announcement at most once per run. The flag is recomputed only
     * while it is false, and the announcement fires on the tick where it turns true. Only a run
     * stop or init sets the flag back to false.
     */
    private static void checkFullDistance() {
        if (!fullDistanceDone) {
            checkFullDistanceOnly();
            if (fullDistanceDone) {
                announceFullDistance();
            }
        }
    }

    /**
     * Half-distance counterpart of checkFullDistance, with the same one-time behaviour: the flag
     * is cleared only by a run stop or init.
     */
    private static void checkHalfDistance() {
        if (!halfDistanceDone) {
            checkHalfDistanceOnly();
            if (halfDistanceDone) {
                announceHalfDistance();
            }
        }
    }

    /**
     * Speaks the time target's metric as a passing event, subject to four gates in turn: a
     * 120-second warm-up after the last reset, a metric that is neither None nor the one last
     * spoken, no retry already queued, and at least 30 seconds since the previous passing event.
     * When only the spacing gate fails and delayedAllowed is true, a retry is queued for the rest
     * of the 30 seconds. The timer passes true; the retry passes false, so a retry never queues
     * another.
     */
    private static void checkPassingEvent(boolean delayedAllowed) {
        TimePoint nowLocation = TimePoint.now();
        TimePoint lastLocation = Announcements.lastCheckLocation;
        if (lastLocation == null || nowLocation.secondsSince(lastLocation) < 120) {
            return;
        }

        // The Announcer comes from createSpeechSettings, so it already carries the shorten setting
        // before its time target is read.
        Announcer speech = createSpeechSettings();
        MetricType4 timeTarget = speech.getTimeTarget().getMetric();
        if (timeTarget == MetricType4.None || timeTarget == Announcements.lastPassingEventType) {
            return;
        }

        if (Announcements.passingEventPending) {
            return;
        }

        // Starting at 31 lets the first passing event after a reset, when there is no previous
        // location, pass the 30-second test at once.
        double secondsSince = 31;
        TimePoint lastLoc = Announcements.lastPassingEventLocation;
        if (lastLoc != null) {
            secondsSince = nowLocation.secondsSince(lastLoc);
        }

        if (secondsSince < 30) {
            if (delayedAllowed) {
                if (Announcements.passingEventQueue == null) {
                    Announcements.passingEventQueue = new DelayedRunner();
                }

                // Example: a previous passing event 12 seconds ago gives a delay of 18 seconds, so
                // the retry lands exactly 30 seconds after it.
                double delay = 30 - secondsSince;
                Announcements.passingEventQueue.postDelayed(delay, new DelayedRunner.Callback() {
                    @Override
                    void invoke(Object arg) {
                        Announcements.retryPassingEvent();
                    }
                });
                // Set after posting; resetPassingCheck clears it before it runs the check again.
                Announcements.passingEventPending = true;
            }
            return;
        }

        // The metric and time are recorded before speaking, so the next timer tick sees this event
        // even while the speech is still playing.
        Announcements.lastPassingEventType = timeTarget;
        Announcements.lastPassingEventLocation = nowLocation;
        Announcements.announcePassingEvent(speech, timeTarget);

        RunModel.notifyModelUpdated();
    }

    /**
     * Watches the current split. When its count grows, it speaks the begin-split cue and then the
     * end-split summary, and each of these is skipped unless its own setting is on. The stored
     * count is updated first, so one increase is spoken only once.
     */
    private static void checkDistanceSplit() {
        RunModel.DistanceSplit currentSplit = RunModel.getDistanceSplitCurrent();
        int count = currentSplit.getCount();
        if (count > Announcements.lastEndSplitCount) {
            Announcements.lastEndSplitCount = count;
            Announcements.announceBeginSplit();
            Announcements.announceEndSplit();
            RunModel.notifyModelUpdated();
        }
    }

    /**
     * Speaks the time item list when the split selected by timeIntervalID has a higher count than
     * last seen. A null split leaves the stored count untouched.
     */
    private static void checkTimeInterval() {
        RunModel.DistanceSplit selectedSplit = RunModel.getSplitFor(Announcements.timeIntervalID);
        if (selectedSplit == null) {
            return;
        }

        int count = selectedSplit.getCount();
        if (count > Announcements.lastTimeSplit) {
            Announcements.lastTimeSplit = count;
            Announcements.speakItem(SplitType2.Time, false);
            RunModel.notifyModelUpdated();
        }
    }

    static boolean isInterruptIPod() {
        return Announcements.interruptIPod;
    }

    static boolean isInterruptIPodUI() {
        return Announcements.interruptIPodUI;
    }

    /**
     * Maps a split type to its stored item list. Any other type gives null, which speakItem passes
     * on unchanged.
     */
    static String getItemList(SplitType2 splitType) {
        String itemList;
        switch (splitType) {
            case Time:
                itemList = Announcements.timeItemList;
                break;
            case Distance:
                itemList = Announcements.distanceItemList;
                break;
            case EndSplit:
                itemList = Announcements.endSplitItemList;
                break;
            case OnDemand:
                itemList = Announcements.onDemandItemList;
                break;
            case EndInterval:
                itemList = Announcements.endIntervalItemList;
                break;
            default:
                itemList = null;
                break;
        }
        return itemList;
    }

    static AutoPauseMode getOnDemand() {
        // When the Announcements feature is unavailable this reports Off, but the stored value is
        // kept. The other gated getters below return false in the same case.
        if (FeatureGate.isAvailable(Feature.Announcements)) {
            return Announcements.onDemand;
        } else {
            return AutoPauseMode.Off;
        }
    }

    static boolean isOnPassingEvent() {
        return Announcements.onPassingEvent;
    }

    /**
     * Builds and speaks one summary. For Time, Distance and EndSplit it first fills in the time
     * and distance at the last whole interval, using the stored run data. It then maps the split
     * type to an announcement type and speaks the matching item list. OnDemand and EndInterval
     * skip the first switch and carry only what createAnnouncer and the two setters give them.
     */
    static void speakItem(SplitType2 splitType, boolean intervalStarted) {
        Announcer speech = Announcer.createAnnouncer();
        // The shorten setting is what this call receives; createSpeechSettings does the same for
        // passing events.
        speech.setAnnounceEnabled(Announcements.shorten);
        speech.setUseSecondarySource(intervalStarted);
        switch (splitType) {
            case Time: {
                double timeIntervalSeconds = AppUtils.intervalSeconds(Announcements.timeIntervalID);
                // An interval of zero or less leaves the time and distance unset.
                if (timeIntervalSeconds > 0) {
                    Double distance = RunModel.getDistance();
                    if (distance != null) {
                        // The value from RunModel.getDistance is floored to a whole number of
                        // intervals and used as the time. Example: 754 with a 300-second interval
                        // gives floor(2.51) * 300 = 600.
                        distance = Math.floor(distance / timeIntervalSeconds) * timeIntervalSeconds;
                        speech.setTime(distance);

                        ValueSource points = RunStore.dataList(RunModel.getRunId());
                        if (points != null) {
                            // The distance is looked up in the run data at the rounded time, then
                            // capped at the run's total distance.
                            double distanceOffset = points.distanceOffsetAtCount(speech.getTime());
                            speech.setDistance(distanceOffset);

                            double totalDistance = RunModel.getDistanceTotal();
                            if (speech.getDistance() > totalDistance) {
                                speech.setDistance(totalDistance);
                            }
                        }
                    }
                }
                break;
            }
            case Distance: {
                // The interval length depends on the active activity's distance unit, so the same
                // setting gives different metre values for different units.
                double intervalMeters = AppUtils.computeDistanceInterval(Announcements.distanceIntervalID, RunModel.getActiveActivity().getDistanceUnit());
                if (intervalMeters > 0) {
                    double totalDistance = RunModel.getDistanceTotal();
                    // Example: a 1000 m interval and a total of 2350 m give floor(2.35) * 1000 =
                    // 2000 m.
                    totalDistance = Math.floor(totalDistance / intervalMeters) * intervalMeters;
                    speech.setDistance(totalDistance);

                    ValueSource points = RunStore.dataList(RunModel.getRunId());
                    if (points != null) {
                        // The time at that distance is taken from the run data and capped by the
                        // current value from RunModel.getDistance, so it cannot lie in the future.
                        double time = points.countAtDistance(speech.getDistance());
                        speech.setTime(time);

                        Double distance = RunModel.getDistance();
                        if (distance != null && speech.getTime() > distance) {
                            speech.setTime(distance);
                        }
                    }
                }
                break;
            }
            case EndSplit: {
                Activity2 activity2 = RunModel.getActiveActivity();
                // Unlike the Distance case, the interval comes from the activity's own split
                // interval and not from the announcement setting.
                double intervalMeters = AppUtils.computeDistanceInterval(activity2.getSplitDistanceInterval(), activity2.getDistanceUnit());

                if (intervalMeters > 0) {
                    double totalDistance = RunModel.getDistanceTotal();
                    totalDistance = Math.floor(totalDistance / intervalMeters) * intervalMeters;
                    speech.setDistance(totalDistance);

                    ValueSource twelfthCount = RunStore.dataList(RunModel.getRunId());
                    if (twelfthCount != null) {
                        double timeAtDistance = twelfthCount.countAtDistance(speech.getDistance());
                        speech.setTime(timeAtDistance);

                        Double time = RunModel.getDistance();
                        if (time != null && speech.getTime() > time) {
                            speech.setTime(time);
                        }
                    }
                    // Marked only when the split interval is positive, so a zero interval leaves
                    // the announcer unmarked.
                    speech.setIntervalStarted(true);
                }
                break;
            }
        }

        // The split type maps one-to-one to an announcement type; any other value becomes None.
        Announcer.AnnouncementType formatType;
        switch (splitType) {
            case Time:
                formatType = Announcer.AnnouncementType.Time;
                break;
            case Distance:
                formatType = Announcer.AnnouncementType.Distance;
                break;
            case EndSplit:
                formatType = Announcer.AnnouncementType.EndSplit;
                break;
            case OnDemand:
                formatType = Announcer.AnnouncementType.OnDemand;
                break;
            case EndInterval:
                formatType = Announcer.AnnouncementType.EndInterval;
                break;
            default:
                formatType = Announcer.AnnouncementType.None;
                break;
        }
        String itemList = Announcements.getItemList(splitType);
        speech.announceIntervalSummary(itemList, formatType);
    }

    /**
     * Plays a fixed cue, then metricName, then message, with a space cue between parts. It returns
     * without sound when no speech engine is available.
     */
    static void speakMessage(String message, String metricName) {
        if (!SpeechController.isEngineAvailable()) {
            return;
        }

        AudioList speech = new AudioList();
        // If both settings are on, interrupting takes precedence and the ducking repeat flag is
        // not set.
        if (Announcements.isInterruptIPod()) {
            speech.setInterruptible(true);
        } else if (Announcements.isAudioDucking()) {
            speech.setRepeat(true);
        }
        speech.appendAudioFile(VoiceCue.IntroTargetOK);
        speech.appendAudioFile(VoiceCue.Space);
        speech.appendCustomFile(metricName);
        speech.appendAudioFile(VoiceCue.Space);
        speech.appendCustomFile(message);
        // The stored volume is applied through the static setter before playback restarts.
        AudioList.setVolume(Announcements.getVolume());
        speech.restart();
    }

    /**
     * The custom key is the metric's code written as a decimal string; for example, code 7 gives
     * "7".
     */
    private static void announcePassingEvent(Announcer speech, MetricType4 metric) {
        String customKey = AppUtils.format("%d", metric.getCode());
        speech.announceIntervalSummary(customKey, Announcer.AnnouncementType.PassingEvent);
    }

    /**
     * Only in the Running or Stopped state, clears the passing-event history and restarts the
     * 120-second warm-up from now.
     */
    private static void resetState() {
        RunState runState = RunModel.getRunState();

        // In any other run state, the passing-event fields keep their values.
        if (runState == RunState.Running || runState == RunState.Stopped) {
            Announcements.lastPassingEventType = MetricType4.None;
            Announcements.lastPassingEventLocation = null;
            Announcements.lastCheckLocation = TimePoint.now();
            Announcements.passingEventPending = false;
        }
    }

    /**
     * When announcements are switched on, the time and distance counters are set to the live split
     * counts. This keeps splits already passed from being spoken on the next tick.
     */
    static void setEnabled(boolean enabled) {
        Announcements.enabled = enabled;
        SqlStatement s = new SqlStatement("UPDATE announcements SET announcementsEnabled=? WHERE key=1");
        s.bindBoolean(Announcements.enabled);
        s.step();
        s.close();

        if (Announcements.enabled) {
            if (Announcements.timeIntervalID != AnnouncementMode.Off) {
                RunModel.DistanceSplit selectedSplit = RunModel.getSplitFor(Announcements.timeIntervalID);
                // A missing split counts as 0, so the first split found afterwards compares
                // against zero.
                Announcements.lastTimeSplit = (selectedSplit != null) ? selectedSplit.getCount() : 0;
            }

            if (Announcements.distanceIntervalID != AnnouncementFrequency.Off) {
                RunModel.DistanceSplit distanceSplit = RunModel.getDistanceSplit(Announcements.distanceIntervalID);
                Announcements.lastDistanceSplit = distanceSplit.getCount();
            }
        }
    }

    /**
     * Like the other setters, this updates the field first and then writes the key=1 row with one
     * step before closing the statement.
     */
    static void setAudioDucking(boolean audioDucking) {
        Announcements.audioDucking = audioDucking;
        SqlStatement s = new SqlStatement("UPDATE announcements SET audioDucking=? WHERE key=1");
        s.bindBoolean(Announcements.audioDucking);
        s.step();
        s.close();
    }

    static void setAwakenBluetoothAudio(TrackingMode awakenBluetoothAudio) {
        Announcements.awakenBluetoothAudio = awakenBluetoothAudio;
        SqlStatement s = new SqlStatement("UPDATE announcements SET awakenBluetoothAudio=? WHERE key=1");
        // Stored as the code; init reads it back with TrackingMode.fromCode, so the two mappings
        // must stay in step.
        s.bindInt(Announcements.awakenBluetoothAudio.getCode());
        s.step();
        s.close();
    }

    static void setBeginInterval(boolean beginInterval) {
        Announcements.beginInterval = beginInterval;
        SqlStatement s = new SqlStatement("UPDATE announcements SET beginInterval=? WHERE key=1");
        s.bindBoolean(Announcements.beginInterval);
        s.step();
        s.close();
    }

    static void setBeginIntervalNumber(boolean beginIntervalNumber) {
        Announcements.beginIntervalNumber = beginIntervalNumber;
        SqlStatement s = new SqlStatement("UPDATE announcements SET beginIntervalNumber=? WHERE key=1");
        s.bindBoolean(Announcements.beginIntervalNumber);
        s.step();
        s.close();
    }

    static void setBeginIntervalRepetition(boolean beginIntervalRepetition) {
        Announcements.beginIntervalRepetition = beginIntervalRepetition;
        SqlStatement s = new SqlStatement("UPDATE announcements SET beginIntervalRepetition=? WHERE key=1");
        s.bindBoolean(Announcements.beginIntervalRepetition);
        s.step();
        s.close();
    }

    static void setBeginSplit(boolean beginSplit) {
        Announcements.beginSplit = beginSplit;
        SqlStatement s = new SqlStatement("UPDATE announcements SET beginSplit=? WHERE key=1");
        s.bindBoolean(Announcements.beginSplit);
        s.step();
        s.close();
    }

    /**
     * Also sets lastDistanceSplit to the count for the new interval. Otherwise a finer interval,
     * say a count of 5 against a stored 2, would speak on the very next tick.
     */
    static void setDistanceInterval(AnnouncementFrequency distanceIntervalID) {
        Announcements.distanceIntervalID = distanceIntervalID;
        SqlStatement s = new SqlStatement("UPDATE announcements SET distanceIntervalID=? WHERE key=1");
        s.bindInt(Announcements.distanceIntervalID.getValue());
        s.step();
        s.close();

        if (Announcements.distanceIntervalID != AnnouncementFrequency.Off) {
            RunModel.DistanceSplit distanceSplit = RunModel.getDistanceSplit(Announcements.distanceIntervalID);
            Announcements.lastDistanceSplit = distanceSplit.getCount();
        }
    }

    static void setEndInterval(boolean endInterval) {
        Announcements.endInterval = endInterval;
        SqlStatement s = new SqlStatement("UPDATE announcements SET endInterval=? WHERE key=1");
        s.bindBoolean(Announcements.endInterval);
        s.step();
        s.close();
    }

    static void setEndSplit(boolean endSplit) {
        Announcements.endSplit = endSplit;
        SqlStatement s = new SqlStatement("UPDATE announcements SET endSplit=? WHERE key=1");
        s.bindBoolean(Announcements.endSplit);
        s.step();
        s.close();
    }

    static void setFullDistance(boolean fullDistance) {
        Announcements.fullDistance = fullDistance;
        SqlStatement s = new SqlStatement("UPDATE announcements SET fullDistance=? WHERE key=1");
        s.bindBoolean(Announcements.fullDistance);
        s.step();
        s.close();
    }

    static void setHalfDistance(boolean halfDistance) {
        Announcements.halfDistance = halfDistance;
        SqlStatement s = new SqlStatement("UPDATE announcements SET halfDistance=? WHERE key=1");
        s.bindBoolean(Announcements.halfDistance);
        s.step();
        s.close();
    }

    /**
     * Called by the delayed callback queued in checkPassingEvent.
     */
    static void retryPassingEvent() {
        Announcements.resetPassingCheck();
    }

    static void setInterruptIPodUI(boolean interruptIPodUI) {
        Announcements.interruptIPodUI = interruptIPodUI;
        SqlStatement s = new SqlStatement("UPDATE announcements SET interruptIPodUI=? WHERE key=1");
        s.bindBoolean(Announcements.interruptIPodUI);
        s.step();
        s.close();
    }

    static void onTimerTick() {
        Announcements.checkTimers();
    }

    /**
     * A null list is stored as an empty string. A split type outside the five handled cases
     * changes neither a field nor the database.
     */
    static void setItemList(String itemList, SplitType2 splitType) {
        if (itemList == null) {
            itemList = "";
        }

        String sql = null;
        switch (splitType) {
            case Time:
                Announcements.timeItemList = itemList;
                sql = "UPDATE announcements SET timeItemList=? WHERE key=1";
                break;
            case Distance:
                Announcements.distanceItemList = itemList;
                sql = "UPDATE announcements SET distanceItemList=? WHERE key=1";
                break;
            case EndSplit:
                Announcements.endSplitItemList = itemList;
                sql = "UPDATE announcements SET endSplitItemList=? WHERE key=1";
                break;
            case OnDemand:
                Announcements.onDemandItemList = itemList;
                sql = "UPDATE announcements SET onDemandItemList=? WHERE key=1";
                break;
            case EndInterval:
                Announcements.endIntervalItemList = itemList;
                sql = "UPDATE announcements SET endIntervalItemList=? WHERE key=1";
                break;
        }

        if (sql != null) {
            SqlStatement s = new SqlStatement(sql);
            s.bindString(itemList);
            s.step();
            s.close();
        }
    }

    /**
     * Reached through the route-selected notification that init subscribes to.
     */
    static void onRouteSelected() {
        Announcements.resetState();
    }

    static void setOnDemand(AutoPauseMode onDemand) {
        Announcements.onDemand = onDemand;
        SqlStatement s = new SqlStatement("UPDATE announcements SET onDemand=? WHERE key=1");
        // Stored as getValue and read back by AutoPauseMode.fromValue in init.
        s.bindInt(Announcements.onDemand.getValue());
        s.step();
        s.close();
    }

    /**
     * Reached through the significant-time-change notification. restartTimer does nothing unless a
     * timer already exists.
     */
    static void onTimeChange() {
        Announcements.restartTimer();
    }

    static void setOnPassingEvent(boolean passingEvent) {
        Announcements.onPassingEvent = passingEvent;
        SqlStatement s = new SqlStatement("UPDATE announcements SET onPassingEvent=? WHERE key=1");
        s.bindBoolean(Announcements.onPassingEvent);
        s.step();
        s.close();
    }

    /**
     * Speaks the begin-split word only when its setting is on. Without a speech engine, it plays
     * the no-voice cue under the same announcement type instead.
     */
    private static void announceBeginSplit() {
        if (!beginSplit) {
            return;
        }

        if (SpeechController.isEngineAvailable()) {
            String customKey = AppUtils.localize("AnnouncementWordBeginSplit");
            Announcer.announceSplitName(customKey, Announcer.AnnouncementType.BeginSplit);
        } else {
            Announcer.announceSplit(VoiceCue.NoVoiceInstalled, Announcer.AnnouncementType.BeginSplit);
        }
    }

    static void setShorten(boolean shorten) {
        Announcements.shorten = shorten;
        SqlStatement s = new SqlStatement("UPDATE announcements SET shorten=? WHERE key=1");
        s.bindBoolean(Announcements.shorten);
        s.step();
        s.close();
    }

    /**
     * Only when the end-split setting is on, speaks the EndSplit summary, whose item list is
     * endSplitItemList.
     */
    private static void announceEndSplit() {
        if (!endSplit) {
            return;
        }

        Announcements.speakItem(SplitType2.EndSplit, false);
    }

    static void setStartStop(ControlMode startStop) {
        Announcements.startStop = startStop;
        SqlStatement s = new SqlStatement("UPDATE announcements SET startStop=? WHERE key=1");
        // Stored as getValue and read back by ControlMode.fromValue in init.
        s.bindInt(Announcements.startStop.getValue());
        s.step();
        s.close();
    }

    /**
     * Uses the localized full-distance word when an engine exists, and otherwise the no-voice cue.
     */
    private static void announceFullDistance() {
        if (SpeechController.isEngineAvailable()) {
            String customKey = AppUtils.localize("AnnouncementWordFullDistance");
            Announcer.announceSplitName(customKey, Announcer.AnnouncementType.FullDistance);
        } else {
            Announcer.announceSplit(VoiceCue.NoVoiceInstalled, Announcer.AnnouncementType.FullDistance);
        }
    }

    static void setTarget(ReminderLength target) {
        Announcements.target = target;
        SqlStatement s = new SqlStatement("UPDATE announcements SET target=? WHERE key=1");
        // Stored as getId and read back by ReminderLength.fromId in init.
        s.bindInt(Announcements.target.getId());
        s.step();
        s.close();
    }

    /**
     * Same shape as announceFullDistance, but uses the half-distance word and type.
     */
    private static void announceHalfDistance() {
        if (SpeechController.isEngineAvailable()) {
            String customKey = AppUtils.localize("AnnouncementWordHalfDistance");
            Announcer.announceSplitName(customKey, Announcer.AnnouncementType.HalfDistance);
        } else {
            Announcer.announceSplit(VoiceCue.NoVoiceInstalled, Announcer.AnnouncementType.HalfDistance);
        }
    }

    /**
     * Like setDistanceInterval, this sets the stored time count to the live count for the new
     * setting, or to 0 when no split matches.
     */
    static void setTimeInterval(AnnouncementMode timeIntervalID) {
        Announcements.timeIntervalID = timeIntervalID;
        SqlStatement s = new SqlStatement("UPDATE announcements SET timeIntervalID=? WHERE key=1");
        s.bindInt(Announcements.timeIntervalID.getValue());
        s.step();
        s.close();

        if (Announcements.timeIntervalID != AnnouncementMode.Off) {
            RunModel.DistanceSplit selectedSplit = RunModel.getSplitFor(Announcements.timeIntervalID);
            Announcements.lastTimeSplit = (selectedSplit != null) ? selectedSplit.getCount() : 0;
        }
    }

    static boolean isEnabled() {
        return Announcements.enabled;
    }

    static boolean isShorten() {
        return Announcements.shorten;
    }

    /**
     * Maps the three on-demand modes to localized labels; any other value gives null.
     */
    static String getOnDemandText(AutoPauseMode status) {
        String text;
        switch (status) {
            case Off:
                text = AppUtils.localize("AnnouncementsOnDemandOff");
                break;
            case OnIPodPause:
                text = AppUtils.localize("AnnouncementsOnDemandOnIPodPause");
                break;
            case OnEveryClick:
                text = AppUtils.localize("AnnouncementsOnDemandOnEveryClick");
                break;
            default:
                text = null;
        }
        return text;
    }

    /**
     * Both branches start the timer, or keep the existing one. On start it sets the counters to
     * the live counts and marks thresholds already passed. On stop it clears the counters, the
     * done flags and the passing history, then speaks the begin-split cue.
     */
    static void onRunStateChanged(boolean isRunning) {
        Announcements.startTimer();
        if (isRunning) {
            RunModel.DistanceSplit selectedSplit = RunModel.getSplitFor(Announcements.timeIntervalID);
            Announcements.lastTimeSplit = (selectedSplit != null) ? selectedSplit.getCount() : 0;
            Announcements.lastDistanceSplit = RunModel.getDistanceSplit(Announcements.distanceIntervalID).getCount();
            Announcements.lastEndSplitCount = RunModel.getDistanceSplitCurrent().getCount();

            // Marks thresholds already passed without speaking them. Example: resuming at 6 km on
            // a 10 km target sets halfDistanceDone, so no half-distance announcement follows.
            if (Announcements.halfDistance) {
                Announcements.checkHalfDistanceOnly();
            }

            if (Announcements.fullDistance) {
                Announcements.checkFullDistanceOnly();
            }

        } else {
            Announcements.lastTimeSplit = 0;
            Announcements.lastDistanceSplit = 0;
            Announcements.lastEndSplitCount = 0;
            Announcements.halfDistanceDone = false;
            Announcements.fullDistanceDone = false;

            TimePoint now = TimePoint.now();
            Announcements.lastPassingEventType = MetricType4.None;
            Announcements.lastPassingEventLocation = null;
            // Restarts the 120-second passing warm-up from the moment of the stop.
            Announcements.lastCheckLocation = now;
            Announcements.passingEventPending = false;

            Announcements.lastLocation = now;
            Announcements.announceBeginSplit();
        }
    }

    static boolean isAudioDucking() {
        return Announcements.audioDucking;
    }

    static ControlMode getStartStop() {
        if (FeatureGate.isAvailable(Feature.Announcements)) {
            return Announcements.startStop;
        } else {
            return ControlMode.Off;
        }
    }

    static TrackingMode getAwakenBluetoothAudio() {
        return Announcements.awakenBluetoothAudio;
    }

    /**
     * Does nothing if a timer exists. Otherwise it creates a timer with a 5-second period whose
     * listener calls onTimerTick.
     */
    private static void startTimer() {
        if (Announcements.timerTask != null) {
            return;
        }

        Announcements.timerTask = new RepeatingTimer(5.0, new RepeatingTimer.TimerListener() {
            @Override
            void onFire(RepeatingTimer timer) {
                Announcements.onTimerTick();
            }
        });
    }

    static boolean isBeginInterval() {
        if (FeatureGate.isAvailable(Feature.Announcements)) {
            return Announcements.beginInterval;
        } else {
            return false;
        }
    }

    /**
     * Public entry that cancels the timer; onRunStateChanged or restartTimer can later start a new
     * one.
     */
    static void stopTimer() {
        Announcements.cancelTimer();
    }

    static boolean isBeginIntervalNumber() {
        if (FeatureGate.isAvailable(Feature.Announcements)) {
            return Announcements.beginIntervalNumber;
        } else {
            return false;
        }
    }

    /**
     * Clearing the field after cancel is what lets startTimer create a new timer.
     */
    private static void cancelTimer() {
        if (Announcements.timerTask != null) {
            Announcements.timerTask.cancel();
            Announcements.timerTask = null;
        }
    }

    static boolean isBeginIntervalRepetition() {
        if (FeatureGate.isAvailable(Feature.Announcements)) {
            return Announcements.beginIntervalRepetition;
        } else {
            return false;
        }
    }

    static ReminderLength getTarget() {
        return Announcements.target;
    }

    static boolean isBeginSplit() {
        return Announcements.beginSplit;
    }

    static AnnouncementMode getTimeInterval() {
        return Announcements.timeIntervalID;
    }

    /**
     * Resets all run-tracking state, subscribes to route and time-change notifications, and loads
     * every setting from the key=1 row. If the stored time list is "-1", it writes default item
     * lists.
     */
    static void init() {
        AppLog.logMessage("Announcements init");

        Announcements.lastTimeSplit = 0;
        Announcements.lastDistanceSplit = 0;
        Announcements.lastEndSplitCount = 0;
        Announcements.lastPassingEventType = MetricType4.None;
        Announcements.lastPassingEventLocation = null;
        Announcements.lastCheckLocation = null;
        Announcements.passingEventPending = false;

        Announcements.halfDistanceDone = false;
        Announcements.fullDistanceDone = false;

        Announcements.lastLocation = AppUtils.defaultTimePoint;

        Announcements.lastMessage = null;

        // Dispatches on the notification key; any other key is ignored.
        Announcements.routeListener = new ValueSink() {
            @Override
            public void put(String key, Object value) {
                switch (key) {
                    case "RouteSetSelectedRouteNotification":
                        Announcements.onRouteSelected();
                        break;
                    case "UIApplicationSignificantTimeChangeNotification":
                        Announcements.onTimeChange();
                        break;
                }
            }
        };
        NotificationCenter.subscribe("RouteSetSelectedRouteNotification", Announcements.routeListener);
        NotificationCenter.subscribe("UIApplicationSignificantTimeChangeNotification", Announcements.routeListener);

        // The getters below read columns in sequence with no index, so their order must match this
        // column list exactly.
        SqlStatement s = new SqlStatement(
                "SELECT announcementsEnabled, timeIntervalID, timeItemList, distanceIntervalID, distanceItemList, onDemand, onDemandItemList, onPassingEvent, shorten, volume, interruptIPod, interruptIPodUI, target, startStop, beginSplit, endSplit, endSplitItemList, beginInterval, beginIntervalNumber, beginIntervalRepetition, endInterval, endIntervalItemList, halfDistance, fullDistance, awakenBluetoothAudio, audioDucking " +
                        "FROM announcements WHERE key=1");
        // Steps once and reads the first row of the result.
        s.step();
        Announcements.enabled = s.getBoolean();
        Announcements.timeIntervalID = AnnouncementMode.fromValue(s.getInt());
        Announcements.timeItemList = s.getString();
        Announcements.distanceIntervalID = AnnouncementFrequency.fromValue(s.getInt());
        Announcements.distanceItemList = s.getString();
        Announcements.onDemand = AutoPauseMode.fromValue(s.getInt());
        Announcements.onDemandItemList = s.getString();
        Announcements.onPassingEvent = s.getBoolean();
        Announcements.shorten = s.getBoolean();
        Announcements.volume = s.getFloat();
        Announcements.interruptIPod = s.getBoolean();
        Announcements.interruptIPodUI = s.getBoolean();
        Announcements.target = ReminderLength.fromId(s.getInt());
        Announcements.startStop = ControlMode.fromValue(s.getInt());
        Announcements.beginSplit = s.getBoolean();
        Announcements.endSplit = s.getBoolean();
        Announcements.endSplitItemList = s.getString();
        Announcements.beginInterval = s.getBoolean();
        Announcements.beginIntervalNumber = s.getBoolean();
        Announcements.beginIntervalRepetition = s.getBoolean();
        Announcements.endInterval = s.getBoolean();
        Announcements.endIntervalItemList = s.getString();
        Announcements.halfDistance = s.getBoolean();
        Announcements.fullDistance = s.getBoolean();
        Announcements.awakenBluetoothAudio = TrackingMode.fromCode(s.getInt());
        Announcements.audioDucking = s.getBoolean();
        s.close();

        if (Announcements.timeItemList.equals("-1")) {
            // "-1" means no item lists are stored yet: write the default ones
            MetricType4[] defaultItems = {MetricType4.RunTime, MetricType4.Distance, MetricType4.SpeedPace, MetricType4.AverageSpeedPace, MetricType4.FromAnyBMWTime, MetricType4.FromCompetitorsTime};
            String itemList = MetricType4.toCsvArray(defaultItems);
            String competitorItemList = MetricType4.toCsvArray(new MetricType4[]{MetricType4.FromAnyBMWTime, MetricType4.FromCompetitorsTime, MetricType4.SpeedPace, MetricType4.AverageSpeedPace, MetricType4.RunTime, MetricType4.Distance, MetricType4.RemainingDistance});

            switch (AppUtils.getWorkoutType()) {
                case Run:
                case Run5K:
                case Cycle:
                    itemList = competitorItemList;
                    break;
                default:
                    break;
            }

            // setItemList also writes each list to the database, so the stored time list is no
            // longer "-1" and the next init skips this block.
            Announcements.setItemList(itemList, SplitType2.Time);
            Announcements.setItemList(itemList, SplitType2.Distance);
            Announcements.setItemList(itemList, SplitType2.OnDemand);
            // End-split and end-interval summaries each get a single average-pace item.
            Announcements.setItemList(MetricType4.toCsvArray(new MetricType4[]{MetricType4.CurrentSplitAverageSpeedPace}), SplitType2.EndSplit);
            Announcements.setItemList(MetricType4.toCsvArray(new MetricType4[]{MetricType4.CurrentIntervalAverageSpeedPace}), SplitType2.EndInterval);
        }
    }

    /**
     * Runs on each timer tick. Every check runs only when its setting is on, in a fixed order:
     * time, distance, split, passing event, half distance, full distance. Several of them can
     * speak on the same tick.
     */
    private static void checkTimers() {
        if (Announcements.timeIntervalID != AnnouncementMode.Off) {
            Announcements.checkTimeInterval();
        }

        if (Announcements.distanceIntervalID != AnnouncementFrequency.Off) {
            Announcements.checkDistanceItem();
        }

        if (Announcements.beginSplit || Announcements.endSplit) {
            Announcements.checkDistanceSplit();
        }

        if (Announcements.onPassingEvent) {
            // Passing true allows a retry to be queued when the event falls within 30 seconds of
            // the previous one.
            Announcements.checkPassingEvent(true);
        }

        if (Announcements.halfDistance) {
            Announcements.checkHalfDistance();
        }

        if (Announcements.fullDistance) {
            Announcements.checkFullDistance();
        }
    }

    /**
     * Unsubscribes, drops the retry queue reference, cancels the timer and clears the item lists
     * and time points. The other settings keep their values, and init must run again before
     * further use.
     */
    static void close() {
        if (Announcements.routeListener != null) {
            NotificationCenter.unsubscribeAll(Announcements.routeListener);
            Announcements.routeListener = null;
        }
        passingEventQueue = null;
        Announcements.timeItemList = null;
        Announcements.distanceItemList = null;
        Announcements.onDemandItemList = null;
        Announcements.endSplitItemList = null;
        Announcements.endIntervalItemList = null;
        Announcements.cancelTimer();
        Announcements.lastPassingEventLocation = null;
        Announcements.lastCheckLocation = null;
        Announcements.lastLocation = null;
        Announcements.lastMessage = null;
    }

    /**
     * Only an existing timer is replaced by a new one; when no timer exists, nothing starts.
     */
    private static void restartTimer() {
        if (Announcements.timerTask != null) {
            Announcements.cancelTimer();
            Announcements.startTimer();
        }
    }

    /**
     * Clears the pending flag and checks again with delays disabled. A retry that still falls
     * within 30 seconds therefore returns without queuing another.
     */
    private static void resetPassingCheck() {
        Announcements.passingEventPending = false;
        Announcements.checkPassingEvent(false);
    }

    /**
     * Sets fullDistanceDone from the first target that applies: the activity's distance, then the
     * activity's time, then the route distance. If none applies, the flag keeps its value.
     * Example: a 5000 m activity distance with 5012 m run sets the flag.
     */
    private static void checkFullDistanceOnly() {
        Activity2 activity2Base = RunModel.getActiveActivity();
        Activity2.Totals totals = activity2Base.getTotals();
        double routeDistance = totals.getDistance();
        if (routeDistance > 0) {
            RunModel.RunTotals runTotals = RunModel.getRunTotals();
            Announcements.fullDistanceDone = runTotals.getDistance() >= totals.getDistance();

        } else if (totals.getTime() > 0) {
            RunModel.RunTotals runTotals = RunModel.getRunTotals();
            Announcements.fullDistanceDone = runTotals.getTime() >= totals.getTime();

        } else {
            Double totalDistance = RunModel.getRouteDistance();
            if (totalDistance != null && totalDistance > 0) {
                double distanceTotal = RunModel.getDistanceTotal();
                Announcements.fullDistanceDone = distanceTotal >= totalDistance;
            }
        }
    }

    static AnnouncementFrequency getDistanceInterval() {
        return Announcements.distanceIntervalID;
    }

    /**
     * Same order of targets as checkFullDistanceOnly, but compared with half of the target.
     * Example: a 3600-second activity time with 1800 seconds run sets halfDistanceDone.
     */
    private static void checkHalfDistanceOnly() {
        Activity2 activity2Base = RunModel.getActiveActivity();
        Activity2.Totals totals = activity2Base.getTotals();
        double routeDistance = totals.getDistance();
        if (routeDistance > 0) {
            RunModel.RunTotals runTotals = RunModel.getRunTotals();
            Announcements.halfDistanceDone = runTotals.getDistance() >= totals.getDistance() / 2;

        } else if (totals.getTime() > 0) {
            RunModel.RunTotals runTotals = RunModel.getRunTotals();
            Announcements.halfDistanceDone = runTotals.getTime() >= totals.getTime() / 2;

        } else {
            Double totalDistance = RunModel.getRouteDistance();
            if (totalDistance != null && totalDistance > 0) {
                double distanceTotal = RunModel.getDistanceTotal();
                Announcements.halfDistanceDone = distanceTotal >= totalDistance / 2;
            }
        }
    }

    static boolean isEndInterval() {
        return Announcements.endInterval;
    }

    static float getVolume() {
        return Announcements.volume;
    }

    static boolean isEndSplit() {
        return Announcements.endSplit;
    }

    /**
     * Announcer used for passing events, preset with the shorten setting.
     */
    private static Announcer createSpeechSettings() {
        Announcer speech = Announcer.createAnnouncer();
        speech.setAnnounceEnabled(Announcements.shorten);
        return speech;
    }

    static boolean isFullDistance() {
        return Announcements.fullDistance;
    }

    static boolean isHalfDistance() {
        return Announcements.halfDistance;
    }

    /**
     * Speaks the distance item list when the split count for distanceIntervalID exceeds the stored
     * count. The count is stored first, so one increase is spoken only once.
     */
    private static void checkDistanceItem() {
        RunModel.DistanceSplit distanceSplit = RunModel.getDistanceSplit(Announcements.distanceIntervalID);
        int count = distanceSplit.getCount();
        if (count > Announcements.lastDistanceSplit) {
            Announcements.lastDistanceSplit = count;
            Announcements.speakItem(SplitType2.Distance, false);
            RunModel.notifyModelUpdated();
        }
    }


}
