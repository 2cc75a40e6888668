package com.lanteza.meter;

/**
 * One zone of a zone set: its name and the value that bounds it.
 */
final class ActivityZone {
	/**
	 * Final: callers change the name through the object that getZoneStore returns, never by
	 * replacing it.
	 */
	private final LocalizedName zoneStore = new LocalizedName();
	private double zoneValue;

	LocalizedName getZoneStore() {
		return zoneStore;
	}

	double getZoneValue() {
		return zoneValue;
	}

	void setZoneValue(final double value) {
		zoneValue = value;
	}
}
