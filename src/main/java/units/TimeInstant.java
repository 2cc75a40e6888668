/*
 * Immutable instant held as Unix epoch milliseconds, with factories from Date, millis, seconds or
 * the current clock. Formatting and parsing use SimpleDateFormat. now() reads currentMillis, which
 * returns wall-clock time unless clockOverride is non-zero. In that case it adds the override to
 * TimePeriod.nowMillis, the nanoTime-based reading. Equality, hashing and ordering use millis
 * alone.
 */
package units;

import app.logging.CounterLogger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

public class TimeInstant implements Comparable<TimeInstant> {
	private static final SimpleDateFormat dateTimeFormat;
	/**
	 * Zero means no override; currentMillis treats any other value as an offset.
	 */
	private static final AtomicLong clockOverride = new AtomicLong(0);

	private static final CounterLogger dimension=new CounterLogger("TimeInstant", 100);
	public static final TimeInstant EPOCH = new TimeInstant(0L);

	static {
		// This shared formatter uses the US locale and the default time zone. Only toString uses
		// it, and it locks the formatter because SimpleDateFormat is not thread-safe.
		dateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
	}

	private final long millis;

	private TimeInstant(final long millis) {
		dimension.increment();
		this.millis = millis;
	}

	public static TimeInstant fromDate(final Date date) {
		return fromMillis(date.getTime());
	}

	public static TimeInstant fromMillis(final long millis) {
		return new TimeInstant(millis);
	}
	/** Unix epoch time */
	public static TimeInstant fromSeconds(final long seconds) {
		// Example: 1,700 seconds becomes 1,700,000 ms.
		return new TimeInstant(seconds * 1000L);
	}
	public long getMillis() {
		return this.millis;
	}
	public double getSeconds() {
		// Example: 1,500 ms gives 1.5.
		return this.millis / 1000.0;
	}

	@Override
	public int compareTo(final TimeInstant other) {
		return Long.compare(millis, other.millis);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final TimeInstant other = (TimeInstant) obj;
		

		return millis == other.millis;

	}

	public String formatPattern(final String fmt) {
		// Builds a fresh formatter per call, so there is no shared state. It uses the default
		// locale and the default time zone.
		return new SimpleDateFormat(fmt, Locale.getDefault()).format(new Date(millis));
	}
/** Convert to date-time string according to some time zone */
	public String formatInZone(final String fmt, final TimeZone tz) {
		final DateFormat dateTimeFormat = new SimpleDateFormat(fmt, Locale.getDefault());
		dateTimeFormat.setTimeZone(tz);
		return dateTimeFormat.format(new Date(millis));
	}
	public String formatWithFormat(final SimpleDateFormat fmt ) {
		// No lock is taken here, so a caller passing a shared formatter must guard it.
		return fmt.format(new Date(millis));
	
	}

	@Override
	public int hashCode() {
		return 31 + (int) (millis ^ (millis >>> 32));
	}

	/** Parse a date-time string in the given time zone; null if it cannot be parsed */
public static TimeInstant parse(String fmt,String text,TimeZone tz) {
	// The US locale makes month and day names parse the same way whatever the default locale is.
	final SimpleDateFormat dateTimeFormat = new SimpleDateFormat(fmt, Locale.US);
	dateTimeFormat.setTimeZone(tz);
	return parseWith(dateTimeFormat,text);
}
public static TimeInstant parseWith(SimpleDateFormat fmt,String text) {
	try {
		Date date = fmt.parse(text);
		return TimeInstant.fromDate(date);

	} catch (Exception e) {
		// Any exception from parsing, such as a ParseException, becomes null, so callers must
		// check the result.
		return null;
	}
		
	}
	public static TimeInstant now() {
		return new TimeInstant(currentMillis());
	}
public static long currentMillis() {
				// Without an override the wall clock is used; otherwise the override is added to the monotonic clock
				final long clockOverrideMillis = clockOverride.get();
				if (clockOverrideMillis == 0) {
					return System.currentTimeMillis();
				} else {
					// nanoTime has an arbitrary origin, so the override alone places this reading
					// on a timeline.
					return clockOverrideMillis + TimePeriod.nowMillis();
				}

	}
	public int getOffsetSeconds() {

		final TimeZone tz = TimeZone.getDefault();

		// getOffset returns milliseconds, daylight saving included, for this instant; 3,600,000
		// becomes 3,600 seconds.
		return tz.getOffset(getMillis()) / 1000;
	}

	/** Combined Date & Time in system default timezone */
	@Override

	public String toString() {


		synchronized (dateTimeFormat) {
			// Appends the raw millis in parentheses after the formatted date and time.
			return formatWithFormat(dateTimeFormat) + " (" + (millis) + ")";
		}

	
	}
	/** Converts seconds since 1989-12-31 00:00 UTC to Unix epoch milliseconds */
	public static long gpsToMillis(long seconds) {
		// Adds the fixed offset in seconds, then scales to milliseconds.
		return (seconds + 631065600L) * 1000L;
	}
}
