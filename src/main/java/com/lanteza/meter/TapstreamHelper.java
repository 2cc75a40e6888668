/*
 * Only initTapstream does anything, logging one message; the other two methods are empty.
 */
package com.lanteza.meter;

final class TapstreamHelper {
	static void initTapstream() {
		AppLog.logMessage("Tapstream init");
	}

	static void stopTracking() {
	}

	static void logEvent(String event) {
	}
}
