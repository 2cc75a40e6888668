/*
 * Non-negative duration in milliseconds. The constructor stores the absolute value, so a negative
 * input becomes positive. The day, hour, minute and second factories truncate fractional
 * milliseconds through a long cast. The static helpers work on raw ticks from nowMillis: capture a
 * reading, then later pass it to elapsedSince or hasElapsed. formatDuration renders milliseconds
 * as an h/m/s/ms string for toString.
 */
package units;

import app.logging.CounterLogger;

public class TimePeriod {
	private static final CounterLogger dimension=new CounterLogger("TimePeriod", 100);
	/**
	 * These constants must come after dimension, because static fields initialise in order and the
	 * constructor increments the counter.
	 */
	public static final TimePeriod ZERO=TimePeriod.ofMillis(0);
	public static final TimePeriod ONE_DAY=TimePeriod.fromDays(1.0);
	public static final TimePeriod ONE_HOUR=TimePeriod.fromHours(1.0);
	public static final TimePeriod TEN_HOURS=TimePeriod.fromHours(10.0);
	public static final TimePeriod MAX=TimePeriod.ofMillis(Long.MAX_VALUE);
	public static final TimePeriod ONE_MINUTE=TimePeriod.fromMinutes(1.0);
	public static final TimePeriod ONE_SECOND=TimePeriod.fromSeconds(1.0);
	public static TimePeriod between(long startTimeMs,long endTimeMs) {
		
		// Argument order does not matter: between(5000, 2000) and between(2000, 5000) both give
		// 3000 ms.
		return ofMillis(Math.abs(startTimeMs - endTimeMs));
	}
	public static  String formatDuration(final long millis) {
	// Negative durations are formatted by magnitude with no sign.
	final long abs = Math.abs(millis);
		long remainder = abs;

		final StringBuilder sb = new StringBuilder();
		// Trace: 3,723,004 ms becomes 1h, leaving 123,004; then 2m, leaving 3,004; then 3s,
		// leaving 4; the result is "1h2m3s4ms".
		if (remainder >= 3600000) {
			sb.append(remainder / 3600000);
			remainder = remainder % 3600000;
			sb.append("h");
		}
		if (remainder >= 60000) {
			sb.append(remainder / 60000);
			remainder = remainder % 60000;
			sb.append("m");

		}
		if (remainder >= 1000) {
			sb.append(remainder / 1000);
			remainder = remainder % 1000;
			sb.append("s");

		}

		// The millisecond part appears when it is non-zero or when nothing else was written, so 0
		// gives "0ms" and 60,000 gives "1m".
		if (remainder > 0 || sb.length()==0) {
			sb.append(remainder);
			sb.append("ms");
		}
		final String duration = sb.toString().trim();
		
		return duration;
	}
	public static TimePeriod fromDays(double days) {
		// The int product 86,400,000 fits in an int before it is widened to double; 1.5 days gives
		// 129,600,000 ms.
		final long millis = (long) (days * (1000 * 60 * 60 * 24));
		return new TimePeriod(millis);
	}
	public static TimePeriod fromHours(double hours) {
		final long millis = (long) (hours * (1000 * 60 * 60));
		return new TimePeriod(millis);
	}
	public static TimePeriod fromMillis(long timeMs) {
		return new TimePeriod(timeMs);
	}
	public static TimePeriod fromMinutes(double minutes) {
		long millis = (long) (minutes * (1000 * 60));
		return new TimePeriod(millis);
	}
	public static TimePeriod ofMillis(long millis) {
		return new TimePeriod(millis);
	}
	public static TimePeriod fromSeconds(double seconds) {
		// Truncates toward zero: 0.0015 s gives 1 ms.
		final long millis = (long) (seconds * 1000);
		return new TimePeriod(millis);
	}
	/**
	 * How much time has elapsed since the specified raw tick count.
	 */
	public static long elapsedSince(final long prevUpTimeMs) {
		final long upTimeMs = nowMillis();
		// Rejects a previous reading later than now, such as a value not taken from nowMillis.
		if (prevUpTimeMs > upTimeMs) {
			throw new IllegalArgumentException("upTimeMs=" + upTimeMs + " previousUpTimeMs=" + prevUpTimeMs);
		}
		final long diffMs = upTimeMs - prevUpTimeMs;

		return diffMs;
	}

	public static boolean hasElapsed(final long prevUpTimeMS, final long minDurationMs) {
		final long elapsedSinceMs = TimePeriod.elapsedSince(prevUpTimeMS);
		// The test is inclusive, so exactly minDurationMs counts as elapsed.
		return elapsedSinceMs >= minDurationMs;

	}

	/**
	 * Returns the current value of the running Java Virtual Machine's high-resolution time source, in milliseconds.
	 */
	public static long nowMillis() {
		final long nanoTime = System.nanoTime();
		// Integer division drops sub-millisecond nanos. The origin is arbitrary, so only
		// differences between readings carry meaning.
		return nanoTime / 1000000;
	}

	
	private final long millis;

	private TimePeriod(long millis) {
		dimension.increment();
		this.millis = Math.abs(millis);
	}
public long getMillis(){
	return millis;
}
	public long toMillis() {
		return millis;
	}
	public double toSeconds() {
		return millis / 1000.0;
	}
	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!getClass().equals(obj.getClass()))
			return false;
		final TimePeriod other = (TimePeriod) obj;
			return millis == other.millis;
	}
	@Override
	public int hashCode() {
		return 31 + (int) (millis ^ (millis >>> 32));
	}
	@Override
	public String toString() {
		return formatDuration(millis);
	}
	

}
