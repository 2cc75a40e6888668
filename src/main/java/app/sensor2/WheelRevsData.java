package app.sensor2;

import app.feature.TimedRecord;
import app.feature.PowerConfigSource;
import units.AngularSpeed;

class WheelRevsData extends TimedRecord implements PowerConfigSource.PowerConfig {
	
	private final long deviceRevs;
	private final AngularSpeed wheelSpeed;
	private final long revs;
	private final long accumPeriodMs;
	
	public WheelRevsData(long timestamp, long deviceRevs, AngularSpeed wheelSpeed, long revs, long accumPeriodMs) {
		super(timestamp);
		this.deviceRevs = deviceRevs;
		this.wheelSpeed = wheelSpeed;
		this.revs = revs;
		this.accumPeriodMs = accumPeriodMs;
	}
	
	/**
	 * Build a copy with updated timestamp. The accumPeriod changes only if accum is true.
	 * 
	 * @param timestamp The new timestamp.
	 * @param accum whether or not to add the period between previous time stamp and new timestamp
	 * to the accumPeriod.
	 * @param stopped is so the new speed is set to ZERO.
	 * @return the copy
	 */
	public WheelRevsData advance(long timestamp, boolean accum, boolean stopped) {
		// Device revs and revs are carried over unchanged; only time, speed and accumulated period
		// move.
		AngularSpeed wheelSpeed = getUnit();
		if (stopped) {
			wheelSpeed = AngularSpeed.ZERO;
		}

		long accumPeriodMs = this.accumPeriodMs;

		if (accum) {
			// Adds the elapsed time since this record, e.g. accumPeriodMs 500, old time 1000 and
			// new time 1250 gives 750. An earlier timestamp would shrink the period.
			accumPeriodMs += (timestamp - getTimeMs());
		}

		// NB we don't change the delta revs.
		return new WheelRevsData(timestamp, deviceRevs, wheelSpeed, revs, accumPeriodMs);
	}

	public long getAccumPeriodMs() {
		return accumPeriodMs;
	}

	@Override
	public AngularSpeed getUnit() {
		return wheelSpeed;
	}

	@Override
	public double getFactor() {
		return revs;
	}

	@Override
	public String toString() {
		return "WheelRevs.Data [revs=" + revs + " accumPeriodMs=" + accumPeriodMs + " devRevs=" + deviceRevs + " wheelSpd=" + wheelSpeed + " " + getTimeMs() + "]";
	}

}
