package com.lanteza.meter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/// Maintains a list of audio files for playback.
final class AudioList {

    /// The list of entries
    private ArrayList<AudioEntry> entries;

    /// The current audio list entry index, initially 0
    private int index;

    /// Set whether the playback of this sound list is automatically repeating
    private boolean repeat;

    /// Set whether the playback of this sound list can be interrupted for another one
    private boolean interruptible;

    /// Always true for lists built here or copied from them
    private final boolean persistent;

    /// Keys of the file names added to this list
    private Set<String> loadedNames;

    /// True if this list contains any custom sounds
    private boolean hasCustom;

    /// True if this audio list contains a keep alive control sound as an entry
    private boolean hasKeepAlive;

    /// Callbacks for this list; never set here and cleared on copy
    private DelayedRunner callback;

    static void cleanup() {
    }

    /// Create an empty sound list
    AudioList() {
        this.entries = new ArrayList<>();
        this.index = 0;
        this.repeat = false;
        this.interruptible = false;
        this.persistent = true;
        this.loadedNames = new HashSet<>();
        this.hasCustom = false;
        this.hasKeepAlive = false;
    }

    /// Create an audio event list
    static void initialize() {

        // Log startup
        AppLog.logMessage("AudioList init");
    }

    void clear() {
    }

    /// Append the sound file for a cue. If the cue is invalid or has no file name, it is logged and
    /// nothing is added.
    void appendAudioFile(VoiceCue audioListFileID) {

        // If a valid sound file, then append
        if (!VoiceCue.isValidCue(audioListFileID)) {
            AppLog.logWithTag("AudioList appendAudioListFileID", "invalid audioListFileID");
            return;
        }

        // Track has keep alive, if the insert matches
        if (!hasKeepAlive && audioListFileID == VoiceCue.KeepAliveSilence)
            hasKeepAlive = true;

        // Get the filename for the cue, if valid
        String fileName = fileNameFor(audioListFileID);
        if (fileName != null)
            addEntry(fileName);
        else
            AppLog.logFormatted("AudioList appendAudioListFileID", "no filename for %d", audioListFileID.getCode());
    }

    /// Add the prepared file to the entries and load state
    private void addEntry(String fileName) {

        // Create the list entry
        AudioEntry entry = new AudioEntry();
        entry.setName(fileName);
        entries.add(entry);

        // Add the key of the name to the set of loaded names
        String key = AppUtils.toKey(fileName);
        loadedNames.add(key);
    }

    /// Take the sound file enumeration and lookup its filename for insertion.
    private String fileNameFor(VoiceCue audioListFileID) {

        // Return the appropriate sound file
        switch(audioListFileID) {
            case Intro: return "intro.wav";
            case IntroInterval: return "intro_interval.wav";
            case IntroLap: return "intro_lap.wav";
            case IntroSplit: return "intro_split.wav";
            case IntroStart: return "intro_start.wav";
            case IntroStop: return "intro_stop.wav";
            case IntroTargetGoFaster: return "intro_target_go_faster.wav";
            case IntroTargetGoSlower: return "intro_target_go_slower.wav";
            case IntroTargetOK: return "intro_target_ok.wav";
            case KeepAliveSilence: return "keep_alive_silence.wav";
            // Spoken cues take a language suffix, so they follow the language supported at append
            // time. For example, Lap in a supported language xx becomes lap_xx.wav.
            case Lap: return AppUtils.format("lap_%s.wav", LocaleHelper.getSupportedLanguage());
            case NoVoiceInstalled: return AppUtils.format("no_voice_installed_%s.wav", LocaleHelper.getSupportedLanguage());
            case Space: return "space.wav";
            case SpaceBluetooth: return "spaceBluetooth.wav";
            case Start: return AppUtils.format("start_%s.wav", LocaleHelper.getSupportedLanguage());
            case Stop: return AppUtils.format("stop_%s.wav", LocaleHelper.getSupportedLanguage());
            case Stopped: return AppUtils.format("stopped_%s.wav", LocaleHelper.getSupportedLanguage());
        }

        // If invalid, returns null indicating no file
        return null;
    }

    /// Append a custom sound file to the end of this audio list.
    void appendCustomFile(String fileName) {

        // Create the list entry and flag as custom
        AudioEntry entry = new AudioEntry();
        // Custom files are not keyed into loadedNames, unlike the entries from voice cues.
        entry.setCustomName(fileName);
        entries.add(entry);
        hasCustom = true;
    }

    /// Returns true if the index is after the last item
    boolean isExhausted() {
        // An empty list is exhausted from the start.
        return this.index >= this.entries.size();
    }

    /// Returns true if the audiolist repeats, false otherwise
    boolean isRepeat() {
        return this.repeat;
    }

    /// Returns true if the playback can be interrupted, false otherwise
    boolean isInterruptible() {
        return this.interruptible;
    }

    /// Returns true if this audio list contains a keep alive control sound as an entry.
    boolean hasKeepAlive() {
        return this.hasKeepAlive;
    }

    /// Get the entries of the sound list
    ArrayList<AudioEntry> getEntries() {
        return this.entries;
    }

    /// Returns the next sound to be played and advances the index, or null if exhausted
    AudioEntry next() {
        // The index only moves forward. After the last entry, this returns null until restart
        // calls rewind.
        return !isExhausted() ? this.entries.get(index++) : null;
    }

    /// Set the current index back to 0, and start playback immediately
    void restart() {
        rewind();
        AudioListPlayer.play(this);
    }

    /// Insert the sound file ID using the current language at the beginning of the list
    void prependAudioFile(VoiceCue audioListFileID) {

        // If an invalid sound file, then return
        if (!VoiceCue.isValidCue(audioListFileID)) {
            AppLog.logWithTag("AudioList prependAudioListFileID", "invalid audioListFileID");
            return;
        }

        // Track has keep alive, if the insert matches
        if (!hasKeepAlive && audioListFileID == VoiceCue.KeepAliveSilence)
            hasKeepAlive = true;

        // Get the filename for the cue, if valid
        String fileName = fileNameFor(audioListFileID);
        if (fileName != null)
            insertEntry(fileName);
        else
            AppLog.logFormatted("AudioList prependAudioListFileID", "no filename for %d", audioListFileID.getCode());
    }

    /// Insert at the beginning the prepared file to the entries and load state
    private void insertEntry(String fileName) {

        // Create the list entry
        AudioEntry entry = new AudioEntry();
        entry.setName(fileName);
        // Inserting at 0 does not move index, so once playback has started, the entry now at the
        // current index is one that was already played.
        entries.add(0, entry);

        // Add the key of the name to the set of loaded names
        String key = AppUtils.toKey(fileName);
        loadedNames.add(key);
    }

    /// Set the repeat of the audio list
    void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    /// Set the interruptible flag of this audio list
    void setInterruptible(boolean interruptible) {
        this.interruptible = interruptible;
    }

    /// Set the current playback position back to the start
    private void rewind() {
        this.index = 0;
    }

    /// Set the playback volume
    static void setVolume(float volume) {

        AudioListPlayer.setVolume(volume);

        // The same value is also passed to the speech controller as the pitch.
        SpeechController.setPitch(volume);
    }

    /// Create a copy of the audio list, including all entries
    AudioList(AudioList copy) {

        // Add entries
        this.entries = new ArrayList<>();
        for (AudioEntry entry : copy.entries)
            this.entries.add(new AudioEntry(entry));

        // Copy the index, repeat, interruptible, and persistent flag
        this.index = copy.index;
        this.repeat = copy.repeat;
        this.interruptible = copy.interruptible;
        this.persistent = copy.persistent;

        // Create our own
        this.loadedNames = new HashSet<>();

        // Copy values
        this.loadedNames.addAll(copy.loadedNames);

        // Copy custom flag
        this.hasCustom = copy.hasCustom;

        // Copy keep alive flag
        this.hasKeepAlive = copy.hasKeepAlive;

        // The copy has no callback
        this.callback = null;
    }
}
