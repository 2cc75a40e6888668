/*
 * Immutable power sample holding watts, energy in joules and a duration in milliseconds on top of
 * a timestamp.
 */
package app.sensor2;

import app.feature.SpeedSource;
import app.feature.TimedPower;
import app.feature.TimedRecord;

public class BikePowerData extends TimedRecord implements SpeedSource.SpeedValue, TimedPower {
	
	private final double watts;
	private final double energyJoules;
	private final long durationMs;
	
	public BikePowerData(long timestamp, double watts, double energyJoules, long durationMs) {
		super(timestamp);
		this.watts = watts;
		this.energyJoules = energyJoules;
		this.durationMs = durationMs;
	}
	
	@Override
	public String toString() {
		String s = 
			"BikePowerData [" + 
			watts + "W " + 
			energyJoules + "J " + 
			durationMs + " " +
			getTimeMs() +
			"]";
		return s;
	}

	/**
	 * Returns the watts value, so a caller reading this record as a SpeedValue gets power.
	 */
	@Override
	public double getSpeed() {
		return watts;
	}

}
