/*
 * Speaks one text at a time through the platform text-to-speech engine. Each speak call creates a
 * fresh engine and shuts it down when the utterance ends, fails or cannot start, then tells the
 * listener. Rate and pitch are shared static settings, and init must run before use. Engine
 * availability is probed once and cached in engineState. Because the engine starts asynchronously,
 * the text stays pending until its init callback reports success.
 */
package com.lanteza.meter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

final class SpeechController {
	/**
	 * -1 means not yet probed, 0 unavailable and 1 available; resetEngineState forces unavailable
	 * without probing.
	 */
	private static int engineState;
	private static float pitch;
	private static float speechRate;

	private boolean languageChecked;
	private SpeechListener listener;
	private String pendingText;
	private boolean speaking;
	private final HashMap<String, String> paramNames = new HashMap<String, String>();
	private SpeechResult status;
	private TextToSpeech tts;

	static void init() {
		AppLog.logMessage("Speak init");
		pitch = 1.0f;
		speechRate = 1.0f;
		SpeechController.engineState = -1;
	}

	static void resetEngineState() {
		SpeechController.engineState = 0;
	}

	SpeechController() {
		this.paramNames.put("utteranceId", "utteranceID");
	}

	/**
	 * Shuts down the current engine and reports completion to the listener; stop does not notify
	 * the listener.
	 */
	private void finishSpeaking() {
		this.speaking = false;
		if (this.tts != null) {
			this.tts.stop();
			this.tts.shutdown();
		}
		if (this.listener != null) {
			this.listener.onFinished(this);
		}
	}

	static boolean isEngineAvailable() {
		// The probe constructs an engine just to list the installed engines; the result is kept
		// until init sets the state back to -1.
		if (SpeechController.engineState == -1) {
			List<TextToSpeech.EngineInfo> engines = new TextToSpeech(
					MeterApplication.getContext(), null).getEngines();
			boolean result = (engines.size() > 0);
			SpeechController.engineState = result ? 1 : 0;
		}
		return SpeechController.engineState == 1;
	}

	static float getSpeechRate() {
		return SpeechController.speechRate;
	}

	static void setSpeechRate(float rate) {
		SpeechController.speechRate = rate;
	}

	static void setPitch(float value) {
		SpeechController.pitch = value;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@SuppressLint("ObsoleteSdkInt")
	private boolean speakText(String text) {
		// The language is checked once per controller, on the first utterance.
		if (!this.languageChecked) {
			validateLanguage();
		}

		this.tts.setSpeechRate(SpeechController.speechRate);

		// QUEUE_ADD queues the text behind anything already queued on this engine; a return of 0
		// (SUCCESS) means the text was accepted.
		return this.tts.speak(text, TextToSpeech.QUEUE_ADD, null,
				"utteranceID") == 0;
	}

	private void validateLanguage() {
		String language = LocaleHelper.getLanguageIso3();
		Voice voice = null;
		try {
			voice = this.tts.getVoice();
		} catch (Exception ex) {
			AppLog.logFormatted("Speak validateLanguage",
					"getVoice, exception, %s", ex.toString());
		}
		if (voice == null) {
			try {
				voice = this.tts.getDefaultVoice();
			} catch (Exception ex) {
				AppLog.logFormatted("Speak validateLanguage",
						"getDefaultVoice, exception, %s", ex.toString());
			}
		}
		// If the voice's language, or LocaleHelper's when no voice is found, differs from the app
		// language, the engine locale is switched; languages not listed fall back to English.
		if (!(voice != null ? voice.getLocale().getISO3Language() : LocaleHelper.getIso3Language()).equalsIgnoreCase(language)) {
			switch (language) {
			case "eng":
			default:
				this.tts.setLanguage(Locale.ENGLISH);
				break;
			case "deu":
				this.tts.setLanguage(Locale.GERMAN);
				break;
			case "jpn":
				this.tts.setLanguage(Locale.JAPANESE);
				break;
			case "fra":
				this.tts.setLanguage(Locale.FRENCH);
				break;
			case "ita":
				this.tts.setLanguage(Locale.ITALIAN);
				break;
			}
		}

		this.languageChecked = true;
	}

	void setListener(SpeechListener listener) {
		this.listener = listener;
	}

	void speak(final String text) {
		if (!SpeechController.isEngineAvailable()) {
			return;
		}

		// Any earlier engine is stopped and shut down, so a new call cuts off text that is still
		// being spoken.
		if (this.tts != null) {
			this.tts.stop();
			this.tts.shutdown();
		}

		this.status = SpeechResult.None;
		this.pendingText = null;

		// Init completes asynchronously; onInit speaks the pending text on success and finishes on
		// failure.
		this.tts = new TextToSpeech(MeterApplication.getContext(),
				new TextToSpeech.OnInitListener() {
					@Override
					public void onInit(int status) {
						if (status == TextToSpeech.SUCCESS) {
							SpeechController.this.status = SpeechResult.Success;
							if (SpeechController.this.pendingText != null) {
								if (!SpeechController.this
										.speakText(SpeechController.this.pendingText)) {
									SpeechController.this.finishSpeaking();
								}
							}
						} else {
							SpeechController.this.status = SpeechResult.Error;
							if (SpeechController.this.pendingText != null) {
								SpeechController.this.finishSpeaking();
							}
						}
					}
				});

		this.tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override
			public void onStart(String utteranceId) {
			}

			@Override
			public void onError(String utteranceId) {
				SpeechController.this.finishSpeaking();
			}

			@Override
			public void onDone(String utteranceId) {
				SpeechController.this.finishSpeaking();
			}
		});

		this.speaking = true;
		// Status is normally still None right after construction, so the text waits for onInit;
		// the other branches handle an init callback that has already run.
		if (this.status == SpeechResult.None) {
			this.pendingText = text;
		} else if (this.status == SpeechResult.Success) {
			if (!this.speakText(text)) {
				this.finishSpeaking();
			}
		} else {
			this.finishSpeaking();
		}
	}

	/**
	 * Does nothing when no engine is available, and never notifies the listener.
	 */
	void stop() {
		if (!SpeechController.isEngineAvailable()) {
			return;
		}

		if (this.tts != null) {
			this.tts.stop();
			this.tts.shutdown();
		}

		this.speaking = false;
	}

	private enum SpeechResult {
		Success, Error, None
	}

	static abstract class SpeechListener {
		abstract void onFinished(SpeechController controller);
	}
}
