/*
 * Wraps one Android MediaPlayer that plays a sound file from the app's assets. The static create
 * method opens the asset, prepares the player synchronously and returns null if any step throws
 * IOException. Playback completion and errors are forwarded to an optional AudioPlayerListener.
 * The caller must call release when done; after release, play, setVolume and stop do nothing
 * because both handles are null.
 */
package com.lanteza.meter;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

final class AudioPlayer {
    private AssetFileDescriptor fileDescriptor;
    private MediaPlayer mediaPlayer;
    private AudioPlayerListener listener;

    /**
     * Opens the asset descriptor and hands its offset and length to the player, because an asset
     * can sit inside a larger packed file. The listeners are attached before prepare so no
     * callback is missed. Returns false on IOException; the caller then drops the instance.
     */
    private boolean load(String fileName) {
        boolean result = true;
        try {
            fileDescriptor = MeterApplication.getContext().getAssets().openFd(fileName);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (listener != null) {
                        listener.onPlaybackComplete(AudioPlayer.this);
                    }
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    if (listener != null) {
                        listener.onPlaybackError(AudioPlayer.this);
                    }
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // call the completion listener for the same failure.
                    return true;
                }
            });
            mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
            mediaPlayer.prepare();
        }
        catch (IOException ex) {
            AppLog.logFormatted("AudioPlayer init", "exception, %s", ex.toString());
            result = false;
        }
        return result;
    }

    /**
     * Private so instances come only through create, which guarantees a prepared player or null.
     */
    private AudioPlayer() {
    }

    static AudioPlayer create(String fileName) {
        AudioPlayer player = new AudioPlayer();
        if (!player.load(fileName)) {
            player = null;
        }
        return player;
    }

    void play() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    /**
     * Closes the descriptor first and then releases the player, nulling each so a second call is a
     * no-op. A close failure is logged and does not stop the player from being released.
     */
    void release() {
        if (fileDescriptor != null) {
            try {
                fileDescriptor.close();
            }
            catch (IOException ignored) {
                AppLog.logFormatted("AudioPlayer release", "exception, %s", ignored.toString());
            }
            fileDescriptor = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    void setListener(AudioPlayerListener listener) {
        this.listener = listener;
    }

    void setVolume(float volume) {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    /**
     * Checks isPlaying first, so a player that is idle or has completed is not stopped.
     */
    void stop() {
        if ((mediaPlayer != null) && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    abstract static class AudioPlayerListener {
        abstract void onPlaybackComplete(AudioPlayer player);
        abstract void onPlaybackError(AudioPlayer player);
    }
}
