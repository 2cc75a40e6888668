/*
 * Immutable Celsius temperature, created through fromDegC or ZERO; each instance is counted in a
 * "Temperature" CounterLogger.
 */
package units;

import app.logging.CounterLogger;

public class Temperature {
	private static final CounterLogger dimension=new CounterLogger("Temperature", 100);
	public static final Temperature ZERO=new Temperature(0.0);
private final double degC;
	private Temperature(double degC) {
		dimension.increment();
		this.degC = degC;
	}
	public static Temperature fromDegC(double degC) {
		return new Temperature(degC);
	}
	@Override
	public String toString() {
		return "Temperature [degC=" + degC + "]";
	}
	
}
