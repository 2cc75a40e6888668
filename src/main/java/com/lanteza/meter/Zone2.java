package com.lanteza.meter;

/**
 * Names of the heart-rate zones, looked up by the zone's own name as the text key.
 */
final class Zone2 {
	private Zone2() {
	}

	/**
	 * Returns the localized name for the zone, or null for None or no zone.
	 */
	static String zoneName(HeartRateZone zone) {
		// None is handled like no zone, so it never gets a label.
		if (zone == null || zone == HeartRateZone.None) {
			return null;
		}
		// The enum constant's name is the text key, so renaming a constant changes its label.
		return AppUtils.localize(zone.name());
	}
}
