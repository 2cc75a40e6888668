package com.lanteza.meter;

/**
 * Fallback announcer used when no voice is installed: every cue queues the same NoVoiceInstalled
 * token and ignores its value.
 */
final class DefaultAnnouncer extends Announcer {

    //region method overrides

    /// <summary>
    /// Announce that the heart rate is good
    /// </summary>
    /// <param name="value">The heart rate</param>
    @Override
    void speakHeartRateOK(int value) {
        addToken(VoiceCue.NoVoiceInstalled);
    }

    /// <summary>
    /// Dictate the metrics to the user
    /// </summary>
    /// <param name="announcement">The announcement to be spoken.</param>
    @Override
    void speakMetrics(String announcement) {
        // Spacing is requested only when this is more than an intro.
        if (!getIntroOnly()) {
            setNeedsSpace(true);
        }

        addToken(VoiceCue.NoVoiceInstalled);
    }

    /// <summary>
    /// Announce that the user needs to go faster
    /// </summary>
    /// <param name="pace">The pace</param>
    @Override
    void speakPaceGoFaster(double pace) {
        addToken(VoiceCue.NoVoiceInstalled);
    }

    /// <summary>
    /// Announce that the user needs to go slower
    /// </summary>
    /// <param name="pace">The pace</param>
    @Override
    void speakPaceGoSlower(double pace) {
        addToken(VoiceCue.NoVoiceInstalled);
    }

    /// <summary>
    /// Announce that the user is running at the specified pace
    /// </summary>
    /// <param name="pace">The pace</param>
    @Override
    void speakPaceOK(double pace) {
        addToken(VoiceCue.NoVoiceInstalled);
    }

    /// <summary>
    /// Announce that the user needs to produce more power
    /// </summary>
    /// <param name="value">The power</param>
    @Override
    void speakPowerGoFaster(int value) {
        addToken(VoiceCue.NoVoiceInstalled);
    }

    /// <summary>
    /// Announce that the user needs to produce less power
    /// </summary>
    /// <param name="value">The power.</param>
    @Override
    void speakPowerGoSlower(int value) {
        addToken(VoiceCue.NoVoiceInstalled);
    }

    /// <summary>
    /// Announce that the power is on target
    /// </summary>
    /// <param name="value">The power in watts.</param>
    @Override
    void speakPowerOK(int value) {
        addToken(VoiceCue.NoVoiceInstalled);
    }

    /// <summary>
    /// Announce that the user should trot up
    /// </summary>
    /// <param name="speed">The speed</param>
    @Override
    void speakSpeedGoFaster(double speed) {
        addToken(VoiceCue.NoVoiceInstalled);
    }

    /// <summary>
    /// Announce that the user should ease off
    /// </summary>
    /// <param name="speed">The speed</param>
    @Override
    void speakSpeedGoSlower(double speed) {
        addToken(VoiceCue.NoVoiceInstalled);
    }

    /// <summary>
    /// Announce that the user is cycling at the specified speed
    /// </summary>
    /// <param name="speed">The speed</param>
    @Override
    void speakSpeedOK(double speed) {
        addToken(VoiceCue.NoVoiceInstalled);
    }

    /// <summary>
    /// Announce that the step cadence is too low
    /// </summary>
    /// <param name="cadence">The cadence</param>
    @Override
    void speakStepCadenceGoFaster(int cadence) {
        addToken(VoiceCue.NoVoiceInstalled);
    }

    /// <summary>
    /// Announce that the step cadence is too high
    /// </summary>
    /// <param name="cadence">The cadence</param>
    @Override
    void speakStepCadenceGoSlower(int cadence) {
        addToken(VoiceCue.NoVoiceInstalled);
    }

    /// <summary>
    /// Announce that the step cadence is OK
    /// </summary>
    /// <param name="cadence">The cadence</param>
    @Override
    void speakStepCadenceOK(int cadence) {
        addToken(VoiceCue.NoVoiceInstalled);
    }

    /// <summary>
    /// Announce that the cycle cadence is too low
    /// </summary>
    /// <param name="cadence">The cadence</param>
    @Override
    void speakCycleCadenceGoFaster(int cadence) {
        addToken(VoiceCue.NoVoiceInstalled);
    }

    /// <summary>
    /// Announce that the cycle cadence is too high
    /// </summary>
    /// <param name="cadence">The cadence</param>
    @Override
    void speakCycleCadenceGoSlower(int cadence) {
        addToken(VoiceCue.NoVoiceInstalled);
    }

    /// <summary>
    /// Announce that the cycle cadence is OK
    /// </summary>
    /// <param name="cadence">The cadence</param>
    @Override
    void speakCycleCadenceOK(int cadence) {
        addToken(VoiceCue.NoVoiceInstalled);
    }

    /// <summary>
    /// Announce that the heart rate is too low
    /// </summary>
    /// <param name="pace">The heart rate value</param>
    @Override
    void speakHeartRateGoFaster(int pace) {
        addToken(VoiceCue.NoVoiceInstalled);
    }

    /// <summary>
    /// Announce that the user is running at a heart rate that is too fast
    /// </summary>
    /// <param name="pace">The heart rate value</param>
    @Override
    void speakHeartRateGoSlower(int pace) {
        addToken(VoiceCue.NoVoiceInstalled);
    }

    //endregion

}
