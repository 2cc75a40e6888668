/*
 * Immutable weight in kilograms, read through getKilograms; the private constructor counts each
 * instance, ZERO included, in a "Weight" CounterLogger.
 */
package units;

import app.logging.CounterLogger;

public class Weight {
	private static final CounterLogger dimension=new CounterLogger("Weight", 100);
	public static final Weight ZERO = new Weight(0);
	public double getKilograms() {
		return kilograms;
	}

	private final double kilograms;
	private Weight(double kgs) {dimension.increment();
		kilograms=kgs;
	}

	@Override
	public String toString() {
		return "Weight [kilograms=" + kilograms + "]";
	}
	
}
