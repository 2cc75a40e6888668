/*
 * Immutable torque in newton-metres, counted per instance in a "Torque" CounterLogger. A static
 * helper derives a plain Nm value from power and rotational speed. Formatting locks a shared
 * DecimalFormat.
 */
package units;

import app.logging.CounterLogger;
import java.text.DecimalFormat;

public class Torque {
	private static final DecimalFormat nmFormat = new DecimalFormat("#.00");
	private static final CounterLogger dimension=new CounterLogger("Torque", 100);
	/**
	 * Placed after dimension so the counter exists when the constructor runs during static
	 * initialisation.
	 */
	public static final Torque ZERO = new Torque(0.0);
	private final double nm;

	private Torque(final double nm) {
		dimension.increment();
		this.nm = nm;
	}

	public static Torque fromNm(final double nm) {
		return new Torque(nm);
	}

	/** Torque in Nm from power in watts and angular speed in revolutions per second */
	public static double fromPowerAndSpeed(double powerWatts,double speedRevsPerSec) {
		 // AngularSpeed converts revolutions per second to radians per second.
		 final double radianssec=AngularSpeed.revsPerSecondToRadiansPerSecond(speedRevsPerSec);
		
		
		
		// Torque is power divided by angular speed: 200 W at 20 rad/s gives 10 Nm. A zero speed
		// gives Infinity, or NaN if the power is also zero, instead of throwing.
		final double nm = powerWatts/radianssec ;
		

		return  nm;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!getClass().equals(obj.getClass()))
			return false;
		final Torque other = (Torque) obj;
		
		return Double.doubleToLongBits(nm) == Double.doubleToLongBits(other.nm);
	}

	

	

	@Override
	public int hashCode() {
		
		final long temp = Double.doubleToLongBits(nm);
		return 31 + (int) (temp ^ (temp >>> 32));
	}
	@Override

	public String toString() {

		// Locked because DecimalFormat is not thread-safe; the output is two decimals followed by
		// " Nm".
		synchronized (nmFormat) {
			return nmFormat.format(nm) + " Nm";
			

		}

	}

}
