package com.lanteza.meter;

/**
 * The prerecorded sounds an announcement is built from; AudioList maps each to its sound file.
 */
enum VoiceCue {
    /**
     * Codes run from 0 to 16 in declaration order, with none repeated.
     */
    Intro(0),
    IntroInterval(1),
    IntroLap(2),
    IntroSplit(3),
    IntroStart(4),
    IntroStop(5),
    IntroTargetGoFaster(6),
    IntroTargetGoSlower(7),
    IntroTargetOK(8),
    KeepAliveSilence(9),
    Lap(10),
    NoVoiceInstalled(11),
    Space(12),
    SpaceBluetooth(13),
    Start(14),
    Stop(15),
    Stopped(16);

    private final int code;

    VoiceCue(int code) {
        this.code = code;
    }

    int getCode() {
        return code;
    }

    /**
     * Any non-null cue counts as valid.
     */
    static boolean isValidCue(VoiceCue cue) {
        return cue != null;
    }
}
