/*
 * Holds app-wide audio focus in static state: requestFocus asks the system for transient focus
 * once and drops any pending release, and scheduleAbandon queues a single release on the
 * DelayedRunner. initAudio must create that runner before scheduleAbandon is called.
 */
package com.lanteza.meter;

import android.content.Context;
import android.media.AudioManager;

/**
 * Audio focus handling. {@link #requestFocus(boolean)} grabs focus on demand
 * (cancelling any scheduled abandon), and {@link #scheduleAbandon()}
 * releases focus five seconds later.
 * {@link #initAudio()} / {@link #releaseAudio()} manage the supporting
 * {@link DelayedRunner} scheduler.
 */
final class AudioFocusHelper {
	/**
	 * One shared listener is passed to both the request and the abandon call, because the platform
	 * matches an abandon to its request by listener.
	 */
	private static final AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener =
			new AudioManager.OnAudioFocusChangeListener() {
				@Override
				public void onAudioFocusChange(final int focusChange) {
					// Focus changes are ignored.
				}
			};

	private static boolean focusHeld;

	static void requestFocus(final boolean duckOthers) {
		if (pendingTask != null) {
			scheduler.cancelMatching(pendingTask, null);
			pendingTask = null;
		}

		// While focus is held, a repeat call does nothing, so a new duckOthers value is ignored
		// until the release has run.
		if (!focusHeld) {
			focusHeld = true;

			AudioManager am = (AudioManager)(MeterApplication.getContext().getSystemService(Context.AUDIO_SERVICE));

			if (am != null) {
				int focusType = (duckOthers ? AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
									        : AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

				am.requestAudioFocus(onAudioFocusChangeListener, AudioManager.STREAM_MUSIC, focusType);
			}
		}
	}

	private static DelayedRunner.Callback pendingTask;
	private static DelayedRunner scheduler;

	static void initAudio() {
		AppLog.logMessage("Audio init");
		scheduler = new DelayedRunner();
	}

	static void releaseAudio() {
		if (scheduler != null) {
			scheduler.cancelAll();
			scheduler = null;
		}
	}

	static void scheduleAbandon() {
		if (pendingTask == null) {
			final DelayedRunner.Callback callback = new DelayedRunner.Callback() {
				@Override
				void invoke(final Object state) {
					Context context = MeterApplication.getContext();
					
					if (context != null) {
						AudioManager am = (AudioManager)(context.getSystemService(Context.AUDIO_SERVICE));
						
						if (am != null) {
							am.abandonAudioFocus(onAudioFocusChangeListener);
						}
					}
					
					// Cleared after abandoning, so the next requestFocus asks the system again.
					focusHeld = false;
					pendingTask = null;
				}
			};
			
			pendingTask = callback;
			final double secondsDelay = 5.0;
			scheduler.postDelayed(secondsDelay, pendingTask);
		}
	}

	static boolean isEnabled() {
		return false;
	}
}
