package com.lanteza.meter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * App events by name. Each logged event is written to the app log and remembered in the
 * preferences, so one-time screens and hints can ask whether it has happened.
 */
final class Analytics {
	private static final String PREFIX = "kAnalytics.";

	private static SharedPreferences getPreferences() {
		Context context = MeterApplication.getContext();
		// Without an app context, events are only logged, nothing is stored, and isFlagSet reports
		// false.
		return (context != null) ? PreferenceManager.getDefaultSharedPreferences(context) : null;
	}

	static void logEvent(String name) {
		AppLog.logWithTag("Analytics", name);
		SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			// apply() writes in the background, but the in-memory preferences change at once, so
			// isFlagSet sees the flag immediately.
			prefs.edit().putBoolean(PREFIX + name, true).apply();
		}
	}

	static void logEventWithParams(String name, Bundle params) {
		AppLog.logFormatted("Analytics", "%s, %s", name, params);
		// logEvent logs the name a second time and sets the same flag as a plain event.
		logEvent(name);
	}

	static boolean isFlagSet(String name) {
		SharedPreferences prefs = getPreferences();
		return prefs != null && prefs.getBoolean(PREFIX + name, false);
	}

	static void removeKey(String name) {
		SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			prefs.edit().remove(PREFIX + name).apply();
		}
	}
}
