/*
 * Plays lists of audio files and spoken text one entry at a time through static state shared by
 * the whole process, so only one list plays at once and later lists wait in queue. play copies
 * each list into the queue and, when idle, calls playNextItem. playNextItem takes the next entry
 * of the current list, or the next queued list once the current one is exhausted, and starts an
 * AudioPlayer or SpeechController. Their completion listeners post playNext onto speechQueue after
 * a short delay. timer marks when the latest entry started and doubles as the playing flag. init
 * must run before play or stop, since both use queue.
 */
package com.lanteza.meter;

import java.util.ArrayList;

final class AudioListPlayer {

    //region private fields

    private static ArrayList<AudioList> queue;
    /**
     * Applied only when a new AudioPlayer is created, so setVolume does not change an entry that
     * is already playing.
     */
    private static float volume;

    /**
     * The list being played; it is removed from queue when it becomes current.
     */
    private static AudioList currentItem;
    private static AudioPlayer currentPlayer;
    private static SpeechController currentSpeech;

    /**
     * Set to now each time an entry starts and nulled by stop and release. Non-null means playing,
     * and its age is the time since the latest entry began.
     */
    private static TimePoint timer;
    /**
     * Runs playNext after a delay so the next entry starts outside the completion callbacks.
     * release cancels pending runs.
     */
    private static DelayedRunner speechQueue;
    /**
     * True only when the list that started playback was interruptible and SettingsHelper was
     * enabled. stop uses it to decide whether to call SettingsHelper.reset.
     */
    private static boolean silenceStarted;
    private static boolean keepAliveSilence;
    private static boolean useSilence;

    /**
     * Guards currentSpeech while stopSpeechPlayer stops and clears it.
     */
    private static final Object lock = new Object();

    //endregion

    //region internal methods

    private static void abortKeepAliveSilence() {
        // Cuts the current file short and advances at once, so a newly queued list does not wait
        // for a keep-alive entry to finish.
        AppLog.log("AudioListPlayer abortKeepAliveSilence");

        stopAudioPlayer();
        playNextItem();
    }

    static void stopAudioFile() {
        stopAudioPlayer(); // explicitly stop any previous player object
    }

    static void playNext() {
        playNextItem();
    }

    static void stopSpeech() {
        stopSpeechPlayer(); // explicitly stop any previous speech object
    }

    //endregion

    //region public methods

    static void init() {
        // Replacing queue drops any lists held from earlier, and volume returns to full (1).
        AppLog.logMessage("AudioListPlayer init");
        queue = new ArrayList<>();
        volume = 1;
        speechQueue = new DelayedRunner();
    }

    static void release() {
        // Pending delayed playNext runs are cancelled first, so none fires after the queue is
        // nulled.
        if (speechQueue != null) {
            speechQueue.cancelAll();
            speechQueue = null;
        }

        queue = null;
        currentItem = null;

        stopAudioPlayer(); // explicitly stop audio player object and speech
        stopSpeechPlayer();
        timer = null;
    }

    private static void stopAudioPlayer() {
        // Explicit stop audio player object
        if (currentPlayer != null) {
            // The player is stopped, released and then detached from its listener, so this
            // player's callbacks no longer reach stop or playNext.
            currentPlayer.stop();
            currentPlayer.release();
            currentPlayer.setListener(null);
        }
    }

    private static void stopSpeechPlayer() {
        // Explicit stop speech object
        synchronized (lock) {
            // Stop, detach and clear all happen under lock, so two callers cannot both stop the
            // same controller.
            if (currentSpeech != null) {
                currentSpeech.stop();
                currentSpeech.setListener(null);

                currentSpeech = null;
            }
        }
    }

    private static void logQueue(AudioList list) {
        // Builds a comma-separated list of display names for file entries and quoted strings for
        // text entries, skipping entries that have neither. For example, a file entry followed by
        // the text Go yields the file's name, then ", \"Go\"".
        String formatted = "";
        for (AudioEntry entry : list.getEntries()) {
            String value = entry.getFilePath();

            if (value != null) {
                String name = AppUtils.displayName(value);
                if (formatted != null && formatted.length() > 0) {
                    formatted = formatted.concat(AppUtils.format(", %s", name));
                } else {
                    formatted = name;
                }
            } else {
                value = entry.getText();
                if (value != null) {
                    if (formatted != null && formatted.length() > 0) {
                        formatted = formatted.concat(AppUtils.format(", \"%s\"", value));
                    } else {
                        formatted = AppUtils.format("\"%s\"", value);
                    }
                }
            }
        }

        // The log label is queue when something is already playing and play when this list will
        // start now.
        if (timer != null) {
            AppLog.logFormatted("AudioListPlayer queue", "%s", formatted);
        }
        else {
            AppLog.logFormatted("AudioListPlayer play", "%s", formatted);
        }
    }

    static void play(AudioList audioList) {
        if (audioList != null) {
            // abort when playing for too long
            if (timer != null && -timer.secondsFromNow() > 180) {
                // timer restarts with each entry, so this fires only when one entry has run for
                // more than 180 seconds by the negated secondsFromNow. stop then empties the queue
                // and nulls timer, so the new list below starts immediately.
                AppLog.logWithTag("AudioListPlayer play", "playing too long, aborting");
                stop();
            }

            // log entries
            logQueue(audioList);

            // copy to queue object
            AudioList list = new AudioList(audioList);
            // Lists are appended here and playNextItem takes them from index 0, giving first-in,
            // first-out order.
            queue.add(list);

            // play when not currently playing
            if (timer == null) {
                // set repeat
                useSilence = audioList.isRepeat();

                // set keep alive silence
                keepAliveSilence = audioList.isInterruptible();
                // These options come only from the list that starts playback; lists queued behind
                // it do not change them.
                silenceStarted = false;

                if (keepAliveSilence) {
                    // SettingsHelper.init runs only for an interruptible list while SettingsHelper
                    // is enabled. silenceStarted records this so stop pairs it with
                    // SettingsHelper.reset.
                    boolean autoPauseEnabled = SettingsHelper.isEnabled();
                    if (autoPauseEnabled) {
                        SettingsHelper.init();
                        silenceStarted = autoPauseEnabled;
                    }
                }

                // play
                playNextItem();
            } else if (currentItem != null && currentItem.hasKeepAlive()) {
                // abort current silence
                abortKeepAliveSilence();
            }
        } else {
            // A null list is only logged; the queue and any current playback are left untouched.
            AppLog.logWithTag("AudioListPlayer play", "nil audioList");
        }
    }

    private static boolean playAudioFile(String filePath) {
        boolean result;

        // Focus is requested before the previous player is stopped, using the repeat flag of the
        // list being played.
        AudioFocusHelper.requestFocus(currentItem.isRepeat());

        // stop and release any previous player
        stopAudioPlayer();

        // create a new player and play
        currentPlayer = AudioPlayer.create(filePath);
        // When create returns null, this method returns false and playNextItem then calls stop,
        // ending the whole queue.
        if (currentPlayer != null) {
            currentPlayer.setListener(new AudioPlayer.AudioPlayerListener() {
                // The finished player is released, and playNext is posted with a 0.25 delay
                // instead of being called here, so the next entry starts outside this callback.
                @Override
                void onPlaybackComplete(AudioPlayer player) {
                    // cleanup the player
                    stopAudioFile();

                    // continue playing
                    speechQueue.postDelayed(0.25, new DelayedRunner.Callback() {
                        @Override
                        void invoke(Object state) {
                            playNext();
                        }
                    });
                }

                // One failed file stops all playback and clears every queued list.
                @Override
                void onPlaybackError(AudioPlayer player) {
                    AppLog.log("AudioListPlayer audioPlayerErrorDidOccur");
                    stop();
                }
            });

            // set volume
            currentPlayer.setVolume(volume);

            // start playback
            currentPlayer.play();
            result = true;
        } else {
            AppLog.logWithTag("AudioListPlayer playAudioFile", "failure");
            result = false;
        }

        return result;
    }

    private static void playNextItem() {
        // itemPlaying stays false when no current item remains, so an empty queue ends in stop,
        // which nulls timer.
        boolean itemPlaying = false;

        // add bluetooth space before first item in queue (to avoid dropped sounds)
        boolean addBluetoothSpace = currentItem == null;
        // addBluetoothSpace was computed before this clear. It is therefore true only when nothing
        // was current on entry, not when moving from an exhausted list to the next queued one.
        if (currentItem != null && currentItem.isExhausted()) {
            currentItem.clear();
            currentItem = null;
        }

        // add a new queue item
        if (currentItem == null && queue.size() > 0) {
            // The head of the queue becomes current.
            currentItem = queue.get(0);
            queue.remove(0);

            // add a space in the mp3 list of items to be played to avoid it dropping in certain cases especially with bluetooth headphones
            if (addBluetoothSpace) {
                TrackingMode awakenAudio = Announcements.getAwakenBluetoothAudio();
                // Auto adds the wake-up cue only when audio focus is enabled, On always adds it,
                // and any other mode adds nothing.
                switch (awakenAudio) {
                    case Auto:
                        if (AudioFocusHelper.isEnabled()) {
                            // audio focus is enabled; add silence so bluetooth awakes.
                            currentItem.prependAudioFile(VoiceCue.SpaceBluetooth);
                        }
                        break;

                    case On:
                        // always wake the bluetooth device
                        currentItem.prependAudioFile(VoiceCue.SpaceBluetooth);
                        break;
                }
            } else {
                // Between consecutive lists only the plain Space cue is prepended.
                currentItem.prependAudioFile(VoiceCue.Space);
            }
        }

        // play the current item
        if (currentItem != null) {
            // Each call consumes one entry. A file path takes precedence over text, and an entry
            // with both is played as a file.
            AudioEntry entry = currentItem.next();
            String filePath = entry.getFilePath();
            if (filePath != null) {
                itemPlaying = playAudioFile(filePath);
            } else {
                String text = entry.getText();
                if (text != null) {
                    // Speech entries request focus the same way as files, then replace any
                    // previous controller.
                    AudioFocusHelper.requestFocus(currentItem.isRepeat());

                    // cleanup previous instance
                    stopSpeechPlayer();

                    // start playback
                    currentSpeech = new SpeechController();
                    currentSpeech.setListener(new SpeechController.SpeechListener() {
                        // Like file completion, this posts playNext with a 0.1 delay, so playback
                        // does not re-enter playNextItem from inside the speech callback.
                        @Override
                        void onFinished(SpeechController controller) {
                            // cleanup speech object
                            stopSpeech();

                            // continue playback (ensuring we are not re-entrant)
                            speechQueue.postDelayed(0.1, new DelayedRunner.Callback() {
                                @Override
                                void invoke(Object state) {
                                    playNext();
                                }
                            });
                        }
                    });

                    currentSpeech.speak(text);
                    itemPlaying = true;
                } else {
                    // An entry with neither a path nor text ends playback for the whole queue,
                    // through stop below.
                    AppLog.logWithTag("AudioListPlayer playNextItem", "no filePath and no text");
                    itemPlaying = false;
                }
            }
        }

        // check play result
        if (itemPlaying) {
            // indicate we are playing
            timer = TimePoint.now();
        } else {
            // end the timer
            stop();
        }
    }

    static boolean isPlaying() {
        // True from the start of the first entry until stop or release nulls timer.
        return timer != null;
    }

    static void setVolume(float audioListPlaying) {
        volume = audioListPlaying;
    }

    static void stop() {
        AudioFocusHelper.scheduleAbandon();

        // SettingsHelper.reset runs only when play called SettingsHelper.init for this playback.
        if (keepAliveSilence && silenceStarted) {
            SettingsHelper.reset();
        }

        if (currentItem != null) {
            currentItem.clear();
            currentItem = null;
        }

        // Lists still waiting behind the current one are discarded too.
        queue.clear();

        stopAudioPlayer();
        stopSpeechPlayer();
        timer = null;
    }

    //endregion
}
