/*
 * Builds spoken workout announcements as a queue of recorded cues and custom text, and plays them.
 * Each static announce method creates a fresh instance through createAnnouncer, assigns a new
 * AudioList to speech, appends cues with addToken and addText, and may call subclass speak hooks.
 * It then hands the list to sendAnnouncement, which plays it and logs an analytics event only when
 * announcements are enabled. The introOnly and needsSpace flags are shared by addToken and
 * speakMetrics to put one Space cue between spoken metrics. The time and distance fields, when
 * valid, replace live run values in the comparison targets computed against other runs.
 */
package com.lanteza.meter;

import android.os.Bundle;
import android.util.SparseArray;

import java.util.EnumSet;

abstract class Announcer {
    /**
     * Exposed to subclasses through getAnnounceEnabled and setAnnounceEnabled. The constructor
     * seeds it from Announcements.isShorten(), and each announce call builds a new instance, so a
     * changed preference takes effect on the next announcement.
     */
    private boolean announceEnabled;
    /**
     * Starts at -1.0. getDistanceOrDefault uses it only when AppUtils.isValidValue accepts it, and
     * otherwise falls back to the run's total distance. announceEndInterval and setDistance
     * overwrite it.
     */
    private double distance;
    /**
     * Stays true while only Intro or Space cues have been appended. Any other cue, or text that
     * passes the addText check, clears it. While it is true, speakMetrics does not request a
     * separator before a metric.
     */
    private boolean introOnly;
    /**
     * A pending separator. The next addToken emits a Space cue before its own token and clears the
     * flag. addText does not consume it, so a pending space can survive text appends.
     */
    private boolean needsSpace;
    /**
     * Starts at -1.0, like distance. getTimeOrDefault returns it only when AppUtils.isValidValue
     * accepts it.
     */
    private double time;
    /**
     * When true, speakMetrics reads Activity2.getSelected() instead of
     * RunModel.getActiveActivity() to decide whether combined speed/pace metrics are spoken as
     * speed or as pace.
     */
    private boolean useSecondarySource;
    /**
     * Set only through setIntervalStarted and read back through getIntervalStarted, for use by
     * subclass hooks.
     */
    private boolean intervalStarted;
    /**
     * Set to true by announceEndInterval before the summary is built, so subclass hooks can check
     * getIntervalEnded while speaking metrics.
     */
    private boolean intervalEnded;
    /**
     * Null after construction. addToken, addText, addPause-using flows and sendAnnouncement all
     * dereference it. Every announce path therefore assigns a new AudioList before appending
     * anything, either itself or inside announceIntervalSummary.
     */
    private AudioList speech;

    /**
     * Immutable result of getDistanceTarget, holding the FromBest/Median/WorstDistance metric and
     * the delta reported by the route ranking. It holds MetricType4.None with 0.0 when no matching
     * level is found.
     */
    static final class DistanceGoal {
        private final MetricType4 metric;
        private final double value;

        DistanceGoal(MetricType4 metric, double value) {
            this.metric = metric;
            this.value = value;
        }

        double getValue() {
            return value;
        }

        MetricType4 getMetric() {
            return metric;
        }
    }

    /**
     * Immutable result of getTimeTarget, holding the FromBest/Median/WorstTime metric and its
     * ranking delta. It holds MetricType4.None with 0.0 when the time is unavailable or no
     * matching level is found.
     */
    static final class TimeGoal {
        private final MetricType4 metric;
        private final double value;

        TimeGoal(MetricType4 metric, double value) {
            this.metric = metric;
            this.value = value;
        }

        double getValue() {
            return value;
        }

        MetricType4 getMetric() {
            return metric;
        }
    }

    /**
     * Each constant carries a distinct int code from 0 to 35 in declaration order.
     * sendAnnouncement logs that code as the "announcement_type" analytics parameter; for example,
     * Lap is logged as 5.
     */
    enum AnnouncementType {
        None(0),
        Space(1),
        Start(2),
        Stop(3),
        Continue(4),
        Lap(5),
        Time(6),
        Distance(7),
        OnDemand(8),
        BeginSplit(9),
        EndSplit(10),
        Interval(11),
        BeginInterval(12),
        EndInterval(13),
        PassingEvent(14),
        HalfDistance(15),
        FullDistance(16),
        CycleCadenceGoFaster(17),
        CycleCadenceGoSlower(18),
        CycleCadenceOK(19),
        HeartRateGoFaster(20),
        HeartRateGoSlower(21),
        HeartRateOK(22),
        PaceGoFaster(23),
        PaceGoSlower(24),
        PaceOK(25),
        PowerGoFaster(26),
        PowerGoSlower(27),
        PowerOK(28),
        SpeedGoFaster(29),
        SpeedGoSlower(30),
        SpeedOK(31),
        StepCadenceGoFaster(32),
        StepCadenceGoSlower(33),
        StepCadenceOK(34),
        Test(35);

        /**
         * Reverse map from code to constant, filled once by the static block below. It is declared
         * after the constants, and the static block runs after it is initialized, so it exists by
         * the time the block fills it.
         */
        private static final SparseArray<AnnouncementType> byCode = new SparseArray<>();

        static {
            // EnumSet.allOf iterates in declaration order, so this visits None(0) through Test(35)
            // in turn.
            for (AnnouncementType t : EnumSet.allOf(AnnouncementType.class)) {
                // Only the earliest-declared constant is stored for a code. Because all current
                // codes are distinct, every constant ends up in the map.
                if (byCode.get(t.getCode()) == null)
                    byCode.put(t.getCode(), t);
            }
        }
        AnnouncementType(int i) {
            code = i;
        }
        int getCode() {

            return code;
        }
        private final int code;
    }

    /**
     * time and distance start at -1.0 as unset markers, and introOnly starts true so the first
     * metric spoken gets no leading separator.
     */
    Announcer() {
        speech = null;
        // The value is read once here and is not refreshed for the life of this instance.
        announceEnabled = Announcements.isShorten();
        useSecondarySource = false;
        time = -1.0D;
        distance = -1.0D;
        intervalStarted = false;
        intervalEnded = false;
        needsSpace = false;
        introOnly = true;
    }

    /**
     * The pattern shared by every target announcement (cadence, heart rate, pace, power, speed,
     * step cadence) is as follows. A target cue goes first, then a Space, then the subclass pause.
     * Next comes the subclass value speech, then the endSpeech hook, then playback. The type
     * passed to sendAnnouncement matches the method, so the analytics code for this one is 19.
     */
    static void announceCycleCadenceOK(int cadence) {
        Announcer announcer = createAnnouncer();
        announcer.speech = new AudioList();
        announcer.addToken(VoiceCue.IntroTargetOK);
        announcer.addToken(VoiceCue.Space);
        announcer.addPause();
        announcer.speakCycleCadenceOK(cadence);
        announcer.endSpeech();
        announcer.sendAnnouncement(AnnouncementType.CycleCadenceOK);
    }

    /**
     * The speak hook receives the raw heart-rate value, and the subclass decides how it is voiced.
     * The analytics code logged here is 20.
     */
    static void announceHeartRateGoFaster(int heartRate) {
        Announcer announcer = createAnnouncer();
        announcer.speech = new AudioList();
        announcer.addToken(VoiceCue.IntroTargetGoFaster);
        announcer.addToken(VoiceCue.Space);
        announcer.addPause();
        announcer.speakHeartRateGoFaster(heartRate);
        announcer.endSpeech();
        announcer.sendAnnouncement(AnnouncementType.HeartRateGoFaster);
    }

    static void announceHeartRateGoSlower(int heartRate) {
        Announcer announcer = createAnnouncer();
        announcer.speech = new AudioList();
        announcer.addToken(VoiceCue.IntroTargetGoSlower);
        announcer.addToken(VoiceCue.Space);
        announcer.addPause();
        announcer.speakHeartRateGoSlower(heartRate);
        announcer.endSpeech();
        announcer.sendAnnouncement(AnnouncementType.HeartRateGoSlower);
    }

    static void announceHeartRateOK(int heartRate) {
        Announcer announcer = createAnnouncer();
        announcer.speech = new AudioList();
        announcer.addToken(VoiceCue.IntroTargetOK);
        announcer.addToken(VoiceCue.Space);
        announcer.addPause();
        announcer.speakHeartRateOK(heartRate);
        announcer.endSpeech();
        announcer.sendAnnouncement(AnnouncementType.HeartRateOK);
    }

    /**
     * No speech list is created here, because announceIntervalSummary allocates it. time and
     * distance are stored first so that metric hooks and getTimeOrDefault/getDistanceOrDefault use
     * the interval-end values instead of live run totals.
     */
    static void announceEndInterval(double time, double distance) {
        Announcer announcer = createAnnouncer();
        announcer.time = time;
        announcer.distance = distance;
        announcer.intervalEnded = true;
        announcer.announceIntervalSummary(Announcements.getItemList(SplitType2.EndInterval), AnnouncementType.EndInterval);
    }

    /**
     * If text is rejected by addText's emptiness check, only the IntroInterval cue is played.
     * There is no Space between the intro cue and the text.
     */
    static void announceInterval(String text) {
        Announcer announcer = createAnnouncer();
        announcer.speech = new AudioList();
        announcer.addToken(VoiceCue.IntroInterval);
        announcer.addText(text);
        announcer.sendAnnouncement(AnnouncementType.Interval);
    }

    /**
     * With a speech engine, the localized word is appended as custom text; without one, the
     * prerecorded Lap cue is used. The choice matches the subclass that createAnnouncer picked
     * under the same check.
     */
    static void announceLap() {
        Announcer announcer = createAnnouncer();
        announcer.speech = new AudioList();
        announcer.addToken(VoiceCue.IntroLap);
        if (SpeechController.isEngineAvailable())
            announcer.addText(AppUtils.localize("AnnouncementWordLap"));
        else
            announcer.addToken(VoiceCue.Lap);
        announcer.sendAnnouncement(AnnouncementType.Lap);
    }

    static void announcePaceGoFaster(double pace) {
        Announcer announcer = createAnnouncer();
        announcer.speech = new AudioList();
        announcer.addToken(VoiceCue.IntroTargetGoFaster);
        announcer.addToken(VoiceCue.Space);
        announcer.addPause();
        announcer.speakPaceGoFaster(pace);
        announcer.endSpeech();
        announcer.sendAnnouncement(AnnouncementType.PaceGoFaster);
    }

    static void announcePaceGoSlower(double pace) {
        Announcer announcer = createAnnouncer();
        announcer.speech = new AudioList();
        announcer.addToken(VoiceCue.IntroTargetGoSlower);
        announcer.addToken(VoiceCue.Space);
        announcer.addPause();
        announcer.speakPaceGoSlower(pace);
        announcer.endSpeech();
        announcer.sendAnnouncement(AnnouncementType.PaceGoSlower);
    }

    static void announcePaceOK(double pace) {
        Announcer announcer = createAnnouncer();
        announcer.speech = new AudioList();
        announcer.addToken(VoiceCue.IntroTargetOK);
        announcer.addToken(VoiceCue.Space);
        announcer.addPause();
        announcer.speakPaceOK(pace);
        announcer.endSpeech();
        announcer.sendAnnouncement(AnnouncementType.PaceOK);
    }

    static void announcePowerGoFaster(int watts) {
        Announcer announcer = createAnnouncer();
        announcer.speech = new AudioList();
        announcer.addToken(VoiceCue.IntroTargetGoFaster);
        announcer.addToken(VoiceCue.Space);
        announcer.addPause();
        announcer.speakPowerGoFaster(watts);
        announcer.endSpeech();
        announcer.sendAnnouncement(AnnouncementType.PowerGoFaster);
    }

    static void announcePowerGoSlower(int watts) {
        Announcer announcer = createAnnouncer();
        announcer.speech = new AudioList();
        announcer.addToken(VoiceCue.IntroTargetGoSlower);
        announcer.addToken(VoiceCue.Space);
        announcer.addPause();
        announcer.speakPowerGoSlower(watts);
        announcer.endSpeech();
        announcer.sendAnnouncement(AnnouncementType.PowerGoSlower);
    }

    static void announcePowerOK(int watts) {
        Announcer announcer = createAnnouncer();
        announcer.speech = new AudioList();
        announcer.addToken(VoiceCue.IntroTargetOK);
        announcer.addToken(VoiceCue.Space);
        announcer.addPause();
        announcer.speakPowerOK(watts);
        announcer.endSpeech();
        announcer.sendAnnouncement(AnnouncementType.PowerOK);
    }

    static void announceSpeedGoFaster(double speed) {
        Announcer announcer = createAnnouncer();
        announcer.speech = new AudioList();
        announcer.addToken(VoiceCue.IntroTargetGoFaster);
        announcer.addToken(VoiceCue.Space);
        announcer.addPause();
        announcer.speakSpeedGoFaster(speed);
        announcer.endSpeech();
        announcer.sendAnnouncement(AnnouncementType.SpeedGoFaster);
    }

    static void announceSpeedGoSlower(double speed) {
        Announcer announcer = createAnnouncer();
        announcer.speech = new AudioList();
        announcer.addToken(VoiceCue.IntroTargetGoSlower);
        announcer.addToken(VoiceCue.Space);
        announcer.addPause();
        announcer.speakSpeedGoSlower(speed);
        announcer.endSpeech();
        announcer.sendAnnouncement(AnnouncementType.SpeedGoSlower);
    }

    static void announceSpeedOK(double speed) {
        Announcer announcer = createAnnouncer();
        announcer.speech = new AudioList();
        announcer.addToken(VoiceCue.IntroTargetOK);
        announcer.addToken(VoiceCue.Space);
        announcer.addPause();
        announcer.speakSpeedOK(speed);
        announcer.endSpeech();
        announcer.sendAnnouncement(AnnouncementType.SpeedOK);
    }

    /**
     * The caller supplies the announcement type, so the same sequence serves any split
     * announcement. The number is appended as an already-chosen cue, not as computed speech.
     */
    static void announceSplit(VoiceCue number, AnnouncementType type) {
        Announcer announcer = createAnnouncer();
        announcer.speech = new AudioList();
        announcer.addToken(VoiceCue.IntroSplit);
        announcer.addToken(number);
        announcer.sendAnnouncement(type);
    }

    /**
     * This mirrors announceSplit but speaks a name as custom text. An empty name leaves only the
     * IntroSplit cue.
     */
    static void announceSplitName(String name, AnnouncementType type) {
        Announcer announcer = createAnnouncer();
        announcer.speech = new AudioList();
        announcer.addToken(VoiceCue.IntroSplit);
        announcer.addText(name);
        announcer.sendAnnouncement(type);
    }

    /**
     * This follows the same engine-dependent choice as announceLap, with the localized
     * "AnnouncementWordStart" text or the Start cue.
     */
    static void announceStart() {
        Announcer announcer = createAnnouncer();
        announcer.speech = new AudioList();
        announcer.addToken(VoiceCue.IntroStart);
        if (SpeechController.isEngineAvailable())
            announcer.addText(AppUtils.localize("AnnouncementWordStart"));
        else
            announcer.addToken(VoiceCue.Start);
        announcer.sendAnnouncement(AnnouncementType.Start);
    }

    static void announceStepCadenceGoFaster(int steps) {
        Announcer announcer = createAnnouncer();
        announcer.speech = new AudioList();
        announcer.addToken(VoiceCue.IntroTargetGoFaster);
        announcer.addToken(VoiceCue.Space);
        announcer.addPause();
        announcer.speakStepCadenceGoFaster(steps);
        announcer.endSpeech();
        announcer.sendAnnouncement(AnnouncementType.StepCadenceGoFaster);
    }

    static void announceStepCadenceGoSlower(int steps) {
        Announcer announcer = createAnnouncer();
        announcer.speech = new AudioList();
        announcer.addToken(VoiceCue.IntroTargetGoSlower);
        announcer.addToken(VoiceCue.Space);
        announcer.addPause();
        announcer.speakStepCadenceGoSlower(steps);
        announcer.endSpeech();
        announcer.sendAnnouncement(AnnouncementType.StepCadenceGoSlower);
    }

    static void announceStepCadenceOK(int steps) {
        Announcer announcer = createAnnouncer();
        announcer.speech = new AudioList();
        announcer.addToken(VoiceCue.IntroTargetOK);
        announcer.addToken(VoiceCue.Space);
        announcer.addPause();
        announcer.speakStepCadenceOK(steps);
        announcer.endSpeech();
        announcer.sendAnnouncement(AnnouncementType.StepCadenceOK);
    }

    /**
     * This follows the same engine-dependent choice as announceStart, with the localized stop word
     * or the Stop cue, and is logged with code 3.
     */
    static void announceStop() {
        Announcer announcer = createAnnouncer();
        announcer.speech = new AudioList();
        announcer.addToken(VoiceCue.IntroStop);
        if (SpeechController.isEngineAvailable())
            announcer.addText(AppUtils.localize("AnnouncementWordStop"));
        else
            announcer.addToken(VoiceCue.Stop);
        announcer.sendAnnouncement(AnnouncementType.Stop);
    }

    // Picks a language-specific announcer when the speech engine is available.
    static Announcer createAnnouncer() {

        // The checks run in order and each later one tests voice == null, so the first match wins.
        // "fr" selects TimeAnnouncement, "it" selects SpokenTimeAnnouncer, "de" selects
        // TimeAnnouncer, and "ja" or any other language selects SpeechAnnouncer.
        // getSupportedLanguage must not return null, because equalsIgnoreCase is called on its
        // result.
        Announcer voice;
        if(SpeechController.isEngineAvailable()) {
            voice = null;
            String language = LocaleHelper.getSupportedLanguage();
            if(language.equalsIgnoreCase("fr"))
                voice = new TimeAnnouncement();
            if(voice == null && language.equalsIgnoreCase("it"))
                voice = new SpokenTimeAnnouncer();
            if(voice == null && language.equalsIgnoreCase("de"))
                voice = new TimeAnnouncer();
            if(voice == null && language.equalsIgnoreCase("ja"))
                voice = new SpeechAnnouncer();
            if(voice == null)
                voice = new SpeechAnnouncer();
        } else {
            // Without a speech engine, the announcer that relies on recorded cues is used
            // regardless of language.
            voice = new DefaultAnnouncer();
        }
        return voice;
    }

    /**
     * The speech list is already fully built when this is called. If announcements are disabled,
     * nothing plays and no analytics event is logged. If both the interrupt and ducking settings
     * are on, only setInterruptible(true) is applied, because of the else-if.
     */
    private void sendAnnouncement(AnnouncementType type) {
        if(Announcements.isEnabled()) {
            if(Announcements.isInterruptIPod())
                speech.setInterruptible(true);
            else if(Announcements.isAudioDucking())
                speech.setRepeat(true);
            // Volume is set on AudioList as a whole rather than on this list, before restart
            // starts playback.
            AudioList.setVolume(Announcements.getVolume());
            speech.restart();
            Bundle params = new Bundle();
            params.putInt("announcement_type", type.getCode());
            Analytics.logEventWithParams("ab_announcement", params);
        }
    }

    /**
     * Value-speaking hooks for target announcements, which every concrete subclass must implement.
     * Hooks with empty bodies below are optional, and calling them on a subclass that does not
     * override them adds nothing to the speech.
     */
    abstract void speakCycleCadenceOK(int cadence);

    abstract void speakPaceGoFaster(double pace);

    abstract void speakPaceGoSlower(double pace);

    abstract void speakHeartRateGoFaster(int heartRate);

    abstract void speakHeartRateGoSlower(int heartRate);

    abstract void speakHeartRateOK(int heartRate);

    // Speech hooks; subclasses override the ones they support.
    void speakIntervalName(MetricType4 property) {
    }

    /**
     * Called by announceBeginIntervalDetails only after AppUtils.isValidValue has accepted the
     * interval number.
     */
    void speakInterval(int interval) {
    }
    void speakIntervalNumber(MetricType4 property) {
    }
    /**
     * Called by announceBeginIntervalDetails only after AppUtils.isValidValue has accepted the
     * repetition number.
     */
    void speakRepetition(int repetition) {
    }
    void speakIntervalRepetition(MetricType4 property) {
    }
    void speakPace(MetricType4 property) {
    }
    abstract void speakPaceOK(double pace);

    void speakPowerBalance(MetricType4 property) {
    }

    void speakPower(MetricType4 property) {
    }

    abstract void speakPowerGoFaster(int watts);

    abstract void speakPowerGoSlower(int watts);

    void speakPowerIntensity(MetricType4 property) {
    }

    abstract void speakPowerOK(int watts);

    void speakPowerOutput(MetricType4 property) {
    }

    void speakPowerScore(MetricType4 property) {
    }

    void speakPowerVariability(MetricType4 property) {
    }

    void speakSpeed(MetricType4 property) {
    }

    abstract void speakSpeedGoFaster(double speed);

    abstract void speakSpeedGoSlower(double speed);

    abstract void speakSpeedOK(double speed);

    void speakStepCadence(MetricType4 property) {
    }

    abstract void speakStepCadenceGoFaster(int steps);

    abstract void speakStepCadenceGoSlower(int steps);

    abstract void speakStepCadenceOK(int steps);

    void speakSteps(MetricType4 property) {
    }
    void speakTemperature() {
    }
    void speakHumidity() {
    }
    void speakBatteryLevel() {
    }
    void speakTime(MetricType4 property) {
    }

    /**
     * Called after the value or metric speech in the target and summary flows, but not in the
     * start, stop, lap, split or interval announcements.
     */
    void endSpeech() {
    }

    void speakCalories(MetricType4 property) {
    }

    void speakClimbSpeed() {
    }

    void speakClockTime() {
    }

    void speakCycleCadence(MetricType4 property) {
    }

    abstract void speakCycleCadenceGoFaster(int cadence);

    abstract void speakCycleCadenceGoSlower(int cadence);

    void speakDirection() {
    }

    void speakDistance(MetricType4 property) {
    }

    void speakElevation(MetricType4 property) {
    }

    void speakFromBMW(MetricType4 property) {
    }

    void speakFromBest(MetricType4 property) {
    }

    void speakFromCompetitorsDistance() {
    }

    void speakFromCompetitorsTime() {
    }

    void speakGrade() {
    }

    void speakHeartRate(MetricType4 property) {
    }

    void speakArrivalTime() {
    }

    /**
     * Called right after the leading Space in the target and summary flows. The base version
     * appends nothing.
     */
    void addPause() {

    }

    /**
     * The spacePending flag ensures a Space precedes each later part only if something was spoken
     * before it. For example, with a valid cue, repetition 2 and interval 3, the output is
     * IntroInterval, Space, cue, Space, repetition speech, Space, interval speech. With an invalid
     * cue and repetition but a valid interval, the output is IntroInterval, Space, interval
     * speech.
     */
    static void announceBeginIntervalDetails(VoiceCue cue, int interval, int repetition) {
        Announcer announcer = createAnnouncer();
        announcer.speech = new AudioList();
        announcer.addToken(VoiceCue.IntroInterval);
        announcer.addToken(VoiceCue.Space);
        boolean typeSpoken = false;
        if(VoiceCue.isValidCue(cue)) {
            announcer.addToken(cue);
            typeSpoken = true;
        }
        boolean spacePending = typeSpoken;
        if(AppUtils.isValidValue(repetition)) {
            if(typeSpoken)
                announcer.addToken(VoiceCue.Space);
            announcer.speakRepetition(repetition);
            spacePending = true;
        }
        if(AppUtils.isValidValue(interval)) {
            if(spacePending)
                announcer.addToken(VoiceCue.Space);
            announcer.speakInterval(interval);
        }
        announcer.sendAnnouncement(AnnouncementType.BeginInterval);
    }

    /**
     * This builds a single text string instead of separate cues, joining parts with ", " only
     * after an earlier part. For example, name "Hill", repetition 2 and interval 3 give "Hill,
     * <localized repetition word> 2, <localized interval word> 3". If every part is missing,
     * nothing passes to the speech after IntroInterval and Space.
     */
    static void announceBeginIntervalTitle(String name, int interval, int repetition) {
        Announcer announcer = createAnnouncer();
        announcer.speech = new AudioList();
        announcer.addToken(VoiceCue.IntroInterval);
        announcer.addToken(VoiceCue.Space);
        boolean valueSpoken = false;
        String nameTitled = "";
        if(AppUtils.isNotEmpty(name)) {
            nameTitled = nameTitled.concat(name);
            valueSpoken = true;
        }
        if(AppUtils.isValidValue(repetition)) {
            if(valueSpoken)
                nameTitled = nameTitled.concat(", ");
            String titleRepetition = AppUtils.localize("AnnouncementWordTitleRepetition");
            nameTitled = nameTitled.concat(AppUtils.format("%s %d", titleRepetition, Integer.valueOf(repetition)));
            valueSpoken = true;
        }
        if(AppUtils.isValidValue(interval)) {
            if(valueSpoken)
                nameTitled = nameTitled.concat(", ");
            String titleInterval = AppUtils.localize("AnnouncementWordTitleInterval");
            nameTitled = nameTitled.concat(AppUtils.format("%s %d", titleInterval, Integer.valueOf(interval)));
        }
        announcer.addText(nameTitled);
        announcer.sendAnnouncement(AnnouncementType.BeginInterval);
    }
    /**
     * This is the cycle-cadence counterpart of the shared target sequence and is logged with code
     * 17. announceCycleCadenceGoSlower below logs 18.
     */
    static void announceCycleCadenceGoFaster(int cadence) {
        Announcer announcer = createAnnouncer();
        announcer.speech = new AudioList();
        announcer.addToken(VoiceCue.IntroTargetGoFaster);
        announcer.addToken(VoiceCue.Space);
        announcer.addPause();
        announcer.speakCycleCadenceGoFaster(cadence);
        announcer.endSpeech();
        announcer.sendAnnouncement(AnnouncementType.CycleCadenceGoFaster);
    }

    static void announceCycleCadenceGoSlower(int cadence) {
        Announcer announcer = createAnnouncer();
        announcer.speech = new AudioList();
        announcer.addToken(VoiceCue.IntroTargetGoSlower);
        announcer.addToken(VoiceCue.Space);
        announcer.addPause();
        announcer.speakCycleCadenceGoSlower(cadence);
        announcer.endSpeech();
        announcer.sendAnnouncement(AnnouncementType.CycleCadenceGoSlower);
    }

    /**
     * Once anything other than intro cues has been added, each metric raises needsSpace before it
     * is dispatched. The next addToken then emits exactly one Space, and repeated raises collapse
     * because the flag is a boolean. Metrics that match no case fall to default and speak nothing,
     * but they still leave needsSpace raised for the next metric.
     */
    void speakMetrics(String metrics) {
        for(MetricType4 type : MetricType4.parseList(metrics)) {
            if(!introOnly)
                needsSpace = true;
            switch (type) {
                case Calories:
                case CurrentSplitCalories:
                case PreviousSplitCalories:
                case TrailingSplitCalories:
                case CurrentIntervalCalories:
                case PreviousIntervalCalories:
                    speakCalories(type);
                    break;
                case Elevation:
                case Ascent:
                case Descent:
                case CurrentSplitAscent:
                case PreviousSplitAscent:
                case TrailingSplitAscent:
                case CurrentIntervalAscent:
                case PreviousIntervalAscent:
                case CurrentSplitDescent:
                case PreviousSplitDescent:
                case TrailingSplitDescent:
                case CurrentIntervalDescent:
                case PreviousIntervalDescent:
                    speakElevation(type);
                    break;
                case Distance:
                case CurrentSplitDistance:
                case PreviousSplitDistance:
                case TrailingSplitDistance:
                case CurrentIntervalDistance:
                case PreviousIntervalDistance:
                case RemainingDistance:
                case CurrentSplitRemainingDistance:
                case CurrentIntervalRemainingDistance:
                    speakDistance(type);
                    break;
                case CurrentIntervalName:
                case PreviousIntervalName:
                    speakIntervalName(type);
                    break;
                case CurrentIntervalNumber:
                case PreviousIntervalNumber:
                    speakIntervalNumber(type);
                    break;
                case CurrentIntervalRepetition:
                    speakIntervalRepetition(type);
                    break;
                case Direction:
                    speakDirection();
                    break;
                case Grade:
                    speakGrade();
                    break;
                case FromBestTime:
                case FromBestDistance:
                case FromMedianTime:
                case FromMedianDistance:
                case FromWorstTime:
                case FromWorstDistance:
                    speakFromBest(type);
                    break;
                case FromCompetitorsDistance:
                    speakFromCompetitorsDistance();
                    break;
                case FromCompetitorsTime:
                    speakFromCompetitorsTime();
                    break;
                case FromAnyBMWTime:
                case FromAnyBMWDistance:
                    speakFromBMW(type);
                    break;
                case HeartRate:
                case AverageHeartRate:
                case MaximumHeartRate:
                case CurrentSplitAverageHeartRate:
                case PreviousSplitAverageHeartRate:
                case TrailingSplitAverageHeartRate:
                case CurrentIntervalAverageHeartRate:
                case PreviousIntervalAverageHeartRate:
                case CurrentSplitMaximumHeartRate:
                case PreviousSplitMaximumHeartRate:
                case TrailingSplitMaximumHeartRate:
                case CurrentIntervalMaximumHeartRate:
                case PreviousIntervalMaximumHeartRate:
                    speakHeartRate(type);
                    break;
                case CycleCadence:
                case AverageCycleCadence:
                case MaximumCycleCadence:
                case CurrentSplitAverageCycleCadence:
                case PreviousSplitAverageCycleCadence:
                case TrailingSplitAverageCycleCadence:
                case CurrentIntervalAverageCycleCadence:
                case PreviousIntervalAverageCycleCadence:
                case CurrentSplitMaximumCycleCadence:
                case PreviousSplitMaximumCycleCadence:
                case TrailingSplitMaximumCycleCadence:
                case CurrentIntervalMaximumCycleCadence:
                case PreviousIntervalMaximumCycleCadence:
                    speakCycleCadence(type);
                    break;
                case StepCadence:
                case AverageStepCadence:
                case MaximumStepCadence:
                case CurrentSplitAverageStepCadence:
                case PreviousSplitAverageStepCadence:
                case TrailingSplitAverageStepCadence:
                case CurrentIntervalAverageStepCadence:
                case PreviousIntervalAverageStepCadence:
                case CurrentSplitMaximumStepCadence:
                case PreviousSplitMaximumStepCadence:
                case TrailingSplitMaximumStepCadence:
                case CurrentIntervalMaximumStepCadence:
                case PreviousIntervalMaximumStepCadence:
                    speakStepCadence(type);
                    break;
                case Steps:
                case CurrentSplitSteps:
                case PreviousSplitSteps:
                case TrailingSplitSteps:
                case CurrentIntervalSteps:
                case PreviousIntervalSteps:
                    speakSteps(type);
                    break;
                case PowerOutput:
                case CurrentSplitPowerOutput:
                case PreviousSplitPowerOutput:
                case TrailingSplitPowerOutput:
                case CurrentIntervalPowerOutput:
                case PreviousIntervalPowerOutput:
                    speakPowerOutput(type);
                    break;
                case Power:
                case AveragePower:
                case MaximumPower:
                case CurrentSplitAveragePower:
                case PreviousSplitAveragePower:
                case TrailingSplitAveragePower:
                case CurrentIntervalAveragePower:
                case PreviousIntervalAveragePower:
                case CurrentSplitMaximumPower:
                case PreviousSplitMaximumPower:
                case TrailingSplitMaximumPower:
                case CurrentIntervalMaximumPower:
                case PreviousIntervalMaximumPower:
                case AdjustedPower:
                case CurrentSplitAdjustedPower:
                case PreviousSplitAdjustedPower:
                case TrailingSplitAdjustedPower:
                case CurrentIntervalAdjustedPower:
                case PreviousIntervalAdjustedPower:
                case PeakPower20Sec:
                case PeakPower1Min:
                case PeakPower5Min:
                case PeakPower10Min:
                case PeakPower20Min:
                case PeakPower1Hr:
                case AveragePower3Sec:
                case AveragePower20Sec:
                case AveragePower1Min:
                case AveragePower5Min:
                case AveragePower10Min:
                case AveragePower20Min:
                case AveragePower1Hr:
                    speakPower(type);
                    break;
                case PowerBalance:
                case AveragePowerBalance:
                case CurrentSplitAveragePowerBalance:
                case PreviousSplitAveragePowerBalance:
                case TrailingSplitAveragePowerBalance:
                case CurrentIntervalAveragePowerBalance:
                case PreviousIntervalAveragePowerBalance:
                    speakPowerBalance(type);
                    break;
                case PowerIntensity:
                case CurrentSplitPowerIntensity:
                case PreviousSplitPowerIntensity:
                case TrailingSplitPowerIntensity:
                case CurrentIntervalPowerIntensity:
                case PreviousIntervalPowerIntensity:
                    speakPowerIntensity(type);
                    break;
                case PowerVariability:
                case CurrentSplitPowerVariability:
                case PreviousSplitPowerVariability:
                case TrailingSplitPowerVariability:
                case CurrentIntervalPowerVariability:
                case PreviousIntervalPowerVariability:
                    speakPowerVariability(type);
                    break;
                case PowerScore:
                case CurrentSplitPowerScore:
                case PreviousSplitPowerScore:
                case TrailingSplitPowerScore:
                case CurrentIntervalPowerScore:
                case PreviousIntervalPowerScore:
                    speakPowerScore(type);
                    break;
                case ArrivalTime:
                    speakArrivalTime();
                    break;
                case ClockTime:
                    speakClockTime();
                    break;
                case RunTime:
                case CurrentSplitRunTime:
                case PreviousSplitRunTime:
                case TrailingSplitRunTime:
                case CurrentIntervalRunTime:
                case PreviousIntervalRunTime:
                case StoppedTime:
                case CurrentSplitStoppedTime:
                case PreviousSplitStoppedTime:
                case TrailingSplitStoppedTime:
                case CurrentIntervalStoppedTime:
                case PreviousIntervalStoppedTime:
                case TotalTime:
                case RemainingTime:
                case CurrentSplitRemainingTime:
                case CurrentIntervalRemainingTime:
                    speakTime(type);
                    break;
                case ClimbSpeed:
                    speakClimbSpeed();
                    break;
                case SpeedPace:
                case AverageSpeedPace:
                case FastestSpeedPace:
                case CurrentSplitAverageSpeedPace:
                case PreviousSplitAverageSpeedPace:
                case TrailingSplitAverageSpeedPace:
                case CurrentSplitFastestSpeedPace:
                case PreviousSplitFastestSpeedPace:
                case TrailingSplitFastestSpeedPace:
                case CurrentIntervalAverageSpeedPace:
                case PreviousIntervalAverageSpeedPace:
                case CurrentIntervalFastestSpeedPace:
                case PreviousIntervalFastestSpeedPace:
                    // Combined speed/pace metrics are spoken as speed for speed-based activities
                    // and as pace otherwise. The activity is chosen by useSecondarySource.
                    if((useSecondarySource ? Activity2.getSelected() : RunModel.getActiveActivity()).isSpeedBased())
                        speakSpeed(type);
                    else
                        speakPace(type);
                    break;
                case Speed:
                case AverageSpeed:
                case FastestSpeed:
                case CurrentSplitAverageSpeed:
                case PreviousSplitAverageSpeed:
                case TrailingSplitAverageSpeed:
                case CurrentSplitFastestSpeed:
                case PreviousSplitFastestSpeed:
                case TrailingSplitFastestSpeed:
                case CurrentIntervalAverageSpeed:
                case PreviousIntervalAverageSpeed:
                case CurrentIntervalFastestSpeed:
                case PreviousIntervalFastestSpeed:
                    speakSpeed(type);
                    break;
                case Pace:
                case AveragePace:
                case FastestPace:
                case CurrentSplitAveragePace:
                case PreviousSplitAveragePace:
                case TrailingSplitAveragePace:
                case CurrentSplitFastestPace:
                case PreviousSplitFastestPace:
                case TrailingSplitFastestPace:
                case CurrentIntervalAveragePace:
                case PreviousIntervalAveragePace:
                case CurrentIntervalFastestPace:
                case PreviousIntervalFastestPace:
                    speakPace(type);
                    break;
                case Temperature:
                    speakTemperature();
                    break;
                case Humidity:
                    speakHumidity();
                    break;
                case BatteryLevel:
                    speakBatteryLevel();
                    break;
                default:
                    break;
            }
        }
    }

    boolean getNeedsSpace() {
        return needsSpace;
    }

    void setDistance(double distance2) {
        distance = distance2;
    }

    void setIntervalStarted(boolean started) {
        intervalStarted = started;
    }

    /**
     * Returns true only when every character is '0'. For example, "000" returns true and "010"
     * returns false at index 1. Null returns false, and a zero-length string returns true because
     * the loop body never runs.
     */
    boolean isZeroString(String text) {
        boolean result;
        if(text == null)
            result = false;
        else {
            result = true;
            for(int index = 0; index < text.length(); index++) {
                if(text.charAt(index) != '0')
                    return false;
            }

        }
        return result;
    }

    void setTime(double time2) {
        time = time2;
    }

    void setIntroOnly(boolean introOnly) {
        this.introOnly = introOnly;
    }

    void setNeedsSpace(boolean needsSpace) {
        this.needsSpace = needsSpace;
    }

    /**
     * A pending separator is written before the token. For example, with needsSpace true and token
     * Lap, the list gains Space then Lap, and needsSpace becomes false. Intro and Space leave
     * introOnly unchanged, so they never count as content.
     */
    void addToken(VoiceCue token) {
        if(needsSpace) {
            speech.appendAudioFile(VoiceCue.Space);
            needsSpace = false;
        }
        speech.appendAudioFile(token);
        if(token != VoiceCue.Intro && token != VoiceCue.Space)
            introOnly = false;
    }

    void setAnnounceEnabled(boolean enabled) {
        announceEnabled = enabled;
    }

    /**
     * Text rejected by AppUtils.isNotEmpty is skipped and leaves introOnly as it was. Accepted
     * text is appended as custom audio without emitting any pending Space.
     */
    void addText(String text) {
        if(AppUtils.isNotEmpty(text)) {
            speech.appendCustomFile(text);
            introOnly = false;
        }
    }

    void setUseSecondarySource(boolean useSecondary) {
        useSecondarySource = useSecondary;
    }

    boolean getAnnounceEnabled() {
        return announceEnabled;
    }

    boolean getIntervalEnded() {
        return intervalEnded;
    }

    boolean getUseSecondarySource() {
        return useSecondarySource;
    }

    boolean getIntervalStarted() {
        return intervalStarted;
    }

    boolean getIntroOnly() {
        return introOnly;
    }

    double getDistance() {
        return distance;
    }

    double getTime() {
        return time;
    }

    /**
     * Ranks the current distance (the stored value or the run total) against this run's route
     * levels. A Best, Median or Worst level maps to the matching From...Distance metric and takes
     * the ranking delta. Any other level yields None with 0.0.
     */
    DistanceGoal getDistanceTarget() {
        MetricType4 metric = MetricType4.None;
        double nextPartTimeTo = 0.0D;
        Route.NearestSlowerLevel ranking = Route.findNearestSlowerLevel(getDistanceOrDefault(), RunModel.getRunId());
        ComparisonMode level = ranking.getLevel();
        if(level == ComparisonMode.Best)
            metric = MetricType4.FromBestDistance;
        else if(level == ComparisonMode.Median)
            metric = MetricType4.FromMedianDistance;
        else if(level == ComparisonMode.Worst)
            metric = MetricType4.FromWorstDistance;
        // The delta is read only when a level matched, so a None result always carries 0.0.
        if(metric != MetricType4.None)
            nextPartTimeTo = ranking.getDelta();

        return new DistanceGoal(metric, nextPartTimeTo);
    }

    /**
     * The time may be null, because the fallback in getTimeOrDefault returns a boxed value from
     * RunModel. In that case the ranking lookup is skipped and the result is None with 0.0.
     */
    TimeGoal getTimeTarget() {
        MetricType4 metric = MetricType4.None;
        double nextPartDistanceFrom = 0.0D;
        Double time = getTimeOrDefault();

        if(time != null) {
            Route.NearestFasterLevel ranking = Route.findNearestFasterLevel(time, RunModel.getRunId());
            ComparisonMode level = ranking.getLevel();
            if(level == ComparisonMode.Best)
                metric = MetricType4.FromBestTime;
            else if(level == ComparisonMode.Median)
                metric = MetricType4.FromMedianTime;
            else if(level == ComparisonMode.Worst)
                metric = MetricType4.FromWorstTime;
            if(metric != MetricType4.None)
                nextPartDistanceFrom = ranking.getDelta();
        }
        return new TimeGoal(metric, nextPartDistanceFrom);
    }

    /**
     * The stored distance wins when AppUtils.isValidValue accepts it. The initial -1.0 or any
     * rejected value falls back to RunModel.getDistanceTotal().
     */
    double getDistanceOrDefault() {
        return AppUtils.isValidValue(distance) ? distance : RunModel.getDistanceTotal();
    }

    /**
     * The stored time wins when present; otherwise the value comes from RunModel.getDistance().
     */
    Double getTimeOrDefault() {
        // The primitive time is boxed on return, so the only null case is the RunModel fallback.
        if(AppUtils.isValidValue(time))
            return time;
        return RunModel.getDistance();
    }

    /**
     * These five predicates classify the comparison metrics along two axes: Best, Median or Worst,
     * and Time or Distance. Each of the six From...Time/Distance metrics satisfies exactly one
     * predicate on each axis. All other metrics, including None, satisfy none.
     */
    boolean isFromBest(MetricType4 metric) {
        return metric == MetricType4.FromBestTime || metric == MetricType4.FromBestDistance;
    }

    boolean isDistanceBased(MetricType4 property) {
        return property == MetricType4.FromBestDistance || property == MetricType4.FromMedianDistance || property == MetricType4.FromWorstDistance;
    }

    boolean isFromMedian(MetricType4 property) {
        return property == MetricType4.FromMedianTime || property == MetricType4.FromMedianDistance;
    }

    boolean isTimeBased(MetricType4 property) {
        return property == MetricType4.FromBestTime || property == MetricType4.FromMedianTime || property == MetricType4.FromWorstTime;
    }

    boolean isFromWorst(MetricType4 property) {
        return property == MetricType4.FromWorstTime || property == MetricType4.FromWorstDistance;
    }

    /**
     * Unlike the static flows, this checks Announcements.isEnabled before building, so nothing is
     * allocated when announcements are off. The order is Intro, then an optional stopped notice,
     * then Space, pause, the metrics, endSpeech and playback.
     */
    void announceIntervalSummary(String propertyText, AnnouncementType announcement) {
        if(Announcements.isEnabled()) {
            speech = new AudioList();
            addToken(VoiceCue.Intro);
            // The stopped notice is added only when the run is stopped. The engine path appends
            // the localized word directly instead of through addText, so introOnly stays true
            // there. The recorded Stopped cue clears introOnly.
            if(RunModel.getRunState() == RunState.Stopped) {
                addToken(VoiceCue.Space);
                if(SpeechController.isEngineAvailable())
                    speech.appendCustomFile(AppUtils.localize("AnnouncementWordStopped"));
                else
                    addToken(VoiceCue.Stopped);
            }
            addToken(VoiceCue.Space);
            addPause();
            // propertyText is the metric list string; announceEndInterval takes it from
            // Announcements.getItemList for the end-of-interval split type.
            speakMetrics(propertyText);
            endSpeech();
            sendAnnouncement(announcement);
        }

    }

}
