/*
 * Immutable speed stored as metres per second. The factories convert from km/h, metres per minute,
 * or revolutions per minute times the distance per revolution. Each instance is counted in a
 * CounterLogger named "Speed". equals, hashCode and compareTo all work on the stored double, so
 * sorting and hashing agree.
 */
package units;

import app.logging.CounterLogger;
import java.text.DecimalFormat;

public class Speed implements Comparable<Speed> {
	private static final DecimalFormat mpsFormat = new DecimalFormat("#.00");
	private static final CounterLogger dimension=new CounterLogger("Speed", 100);
	/**
	 * Declared after dimension on purpose: static fields initialise in textual order, and the
	 * constructor increments dimension, so this order avoids a null counter.
	 */
	public static final Speed ZERO=Speed.fromMps(0.0);
	private final double mps;

	public double getSpeedMps() {
		return this.mps;
	}
	
	
	/** Revolutions per minute multiplied by the distance travelled per revolution, converted to a per-second value */
	public static Speed fromRatio(double rpm,double metersPerRevolution) {
		// Example: 90 rpm on a 2.1 m wheel gives 189 m/min, and 189 / 60 is 3.15 m/s.
		return Speed.fromMetersPerMinute(rpm*metersPerRevolution);
	}
	public static Speed fromAngularAndWheel(AngularSpeed as,CircleRadius wheelSize) {
		// The wheel's circumference in metres is the distance covered per revolution.
		return fromRatio(as.getRpm(),wheelSize.getCircumference().getMeters());
	}

	private Speed(final double mps) {
		dimension.increment();
		this.mps = mps;
	}

	public static Speed fromKmh(final double kmh) {
		// Example: 36 km/h divided by 3.6 is 10 m/s.
		return new Speed(kmhToMps(kmh));
	}
	
	public static Speed fromKilometresPerHour(final double kmh) {
		return new Speed(kmhToMps(kmh));
	}
	public static Speed fromMetersPerMinute(final double metersPerMinute) {
		return new Speed(metersPerMinute/60.0);
	}
	public static Speed fromMps(final double mps) {
		return new Speed(mps);
	}

	public double toKmh() {
		
		return mpsToKmh(mps);
		

	}

	

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!getClass().equals(obj.getClass()))
			return false;
		final Speed other = (Speed) obj;
		
		// Comparing bit patterns rather than using == makes NaN equal itself and 0.0 differ from
		// -0.0, which keeps equals consistent with hashCode and compareTo.
		return Double.doubleToLongBits(mps) == Double.doubleToLongBits(other.mps);
	}

	@Override
	public int compareTo(final Speed o) {
		return Double.compare(mps, o.mps);
	}

	@Override
	
	public int hashCode() {
		 
		final long temp = Double.doubleToLongBits(mps);
		// Folds the high and low halves of the 64-bit pattern into an int, offset by 31.
		return 31 + (int) (temp ^ (temp >>> 32));
	}

	

	

	static public Speed fromSpeedValue(final double speedMps) {
		return new Speed(speedMps);
	}

	public double getMps() {
		return this.mps;
	}


	public static double kmhToMps(final double kmh) {
		return kmh / 3.6;
	}

	public static double mpsToKmh(final double mps) {
		return mps * 3.6;
	}

	public static double mpsToMph(final double mps) {
		// Example: 10 m/s becomes about 22.37 mph.
		return mps * 2.23693629;
	}

	@Override

	public String toString() {

		// DecimalFormat is not thread-safe, so the shared instance is locked while it formats. The
		// pattern "#.00" gives two decimals and drops a leading zero, so 0.5 prints as ".50 mps".
		synchronized (mpsFormat) {
			StringBuilder sb=new StringBuilder();
			sb.append(mpsFormat.format(mps));
			sb.append(" mps");
		 return sb.toString();
		  }

		

	}

	

}
