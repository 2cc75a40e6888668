/*
 * Keeps paid-status flags in a JSON object cached in memory and stored as a string under one
 * SharedPreferences key. init loads the cache, the getters read from it, save writes Ticket's
 * current values into it and persists it synchronously, and clearStored removes only the stored
 * copy. Every failure is swallowed, and the getters return false.
 */
package com.lanteza.meter;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import org.json.JSONObject;

final class PaidUserDefaults {
	/**
	 * Null before init and after clearCache. While it is null, the getters catch the resulting
	 * exception and return false.
	 */
	private static JSONObject cache;

	static void init() {
		AppLog.logMessage("PaidUserDefaults init");
		load();
	}

	static void clearCache() {
		if (cache != null) {
			cache = null;
		}
	}

	static boolean hasElite() {
		boolean result = false;

		try {
			// A missing key, a non-boolean value or a null cache all give false.
			if (cache.has("kHaveElite")) {
				result = cache.getBoolean("kHaveElite");
			}
		} catch (Exception ex) {
		}

		return result;
	}

	static boolean isFree() {
		boolean result = false;

		try {
			if (cache.has("kIsFree")) {
				result = cache.getBoolean("kIsFree");
			}
		} catch (Exception ex) {
		}

		return result;
	}

	/**
	 * Invalid stored JSON keeps whatever cache already held. Only a still-null cache is replaced
	 * by an empty object.
	 */
	private static void load() {
		SharedPreferences prefs = AppUtils.getPreferences();

		if (prefs != null) {
			String stored = prefs.getString("kUserDefaultsPaidKey", null);

			if (stored != null) {
				try {
					cache = new JSONObject(stored);
				} catch (Exception ex) {
				}
			}
		}

		if (cache == null) {
			cache = new JSONObject();
		}
	}

	@SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
	static void clearStored() {
		SharedPreferences prefs = AppUtils.getPreferences();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			// Removes only the stored string; the in-memory cache keeps its values until
			// clearCache.
			editor.remove("kUserDefaultsPaidKey");
			// commit writes synchronously, so the value is on disk once the method returns.
			editor.commit();
		}
	}

	@SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
	static void save() {
		try {
			// Writes four Ticket results into the cache before persisting. If cache is null, the
			// exception is caught and nothing is stored.
			cache.put("kHaveElite", Ticket.canUseNow());
			cache.put("kHavePro", Ticket.isRestricted());
			cache.put("kHaveRflkt", Ticket.isLimited());
			cache.put("kIsFree", Ticket.isUsable());

			SharedPreferences prefs = AppUtils.getPreferences();

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				editor.putString("kUserDefaultsPaidKey", cache.toString());
				editor.commit();
			}
		} catch (Exception ex) {
		}
	}
}
