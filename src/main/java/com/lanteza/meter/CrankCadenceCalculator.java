/*
 * Turns cumulative crank revolution counts and wrapping crank event times into a cadence in
 * revolutions per minute, with -1 meaning no cadence yet; each update compares against the sample
 * stored by the previous call.
 */
package com.lanteza.meter;

final class CrankCadenceCalculator {
	private int cadenceRpm;
	private short lastCrankTime;
	private int lastCrankRevs;
	private double lastUpdateTime;
	private boolean primed;
	boolean hasData;

	CrankCadenceCalculator() {
		this.primed = false;
		this.cadenceRpm = -1;
		this.lastCrankRevs = 0;
		this.lastUpdateTime = -1;
	}

	int getCrankRevs() {
		return this.lastCrankRevs;
	}

	int getCadence() {
		return this.cadenceRpm;
	}

	// units is the number of crank time ticks per second
	void update(short crankRevs, short crankTime, int units, double interval) {
		double now = TimePoint.nowSeconds();
		// Only a sample within interval seconds of lastUpdateTime, which moves on a reset or a
		// computed cadence, is measured; otherwise cadence returns to -1. After a reset the next
		// sample with advancing time only primes.
		if ((this.lastUpdateTime >= 0) && ((now - this.lastUpdateTime) < interval)) {
			// the crank time wraps around, so the difference is taken as a short
			short ticks = (short)(crankTime - this.lastCrankTime);
			if (ticks > 0) {
				if (this.primed) {
					int revs = crankRevs - this.lastCrankRevs;
					double seconds = ticks / ((double)units);
					// Example: units 1024 and times 1000 then 2024 give 1024 ticks, one second; 2
					// more revolutions give 120 rpm.
					this.cadenceRpm = (revs > 0) ? ((int)Math.round((revs / seconds) * 60)) : 0;
					this.lastUpdateTime = now;
				} else {
					this.primed = true;
				}
			}
		} else {
			this.primed = false;
			this.cadenceRpm = -1;
			this.lastUpdateTime = now;
		}

		this.lastCrankRevs = crankRevs;
		this.lastCrankTime = crankTime;
	}

	double getLastUpdateTime() {
		return this.lastUpdateTime;
	}

	@Override
	public String toString() {
		return AppUtils.format("accumCrankRevs=%d(0x%x), crankTime=%d(0x%x), instantCrankRPM=%d, updateTime=%s",
				lastCrankRevs, lastCrankRevs,
				lastCrankTime, lastCrankTime,
				cadenceRpm,
				AppUtils.formatDate(TimePoint.ofSeconds(lastUpdateTime), true)
		);
	}
}
