/*
 * Holds a power in watts and offers a static torque-and-speed formula that returns a bare double
 * in watts rather than a Power. That formula relies on AngularSpeed to turn revolutions per second
 * into radians per second before multiplying.
 */
package units;

import app.logging.CounterLogger;
import java.text.DecimalFormat;

/** A representation of a power unit. */
public class Power {
  private static final DecimalFormat FORMAT = new DecimalFormat("#.00");
  private static final CounterLogger DIMENSION = new CounterLogger("Power", 100);

  /** Power (watts). */
  private final double watts;

  public static final Power ZERO = new Power(0.0);

  private Power(double watts) {
    DIMENSION.increment();
    this.watts = watts;
  }

  /**
   * Computes power from torque (N-m) and speed (revolutions per second).
   *
   * <p>The result is in watts.
   */
  public static double powerFromTorqueAndSpeed(final double torqueNewtonMeters,
      final double speedRevsPerSecond) {
    // Power is torque times angular velocity in rad/s: 10 N·m at 2 rev/s becomes 120 rpm, then
    // 120π/30 ≈ 12.566 rad/s, giving about 125.66 W.
    return multiply(torqueNewtonMeters,
        AngularSpeed.revsPerSecondToRadiansPerSecond(speedRevsPerSecond));
  }

  public static Power fromWatts(final double watts) {
    return new Power(watts);
  }

  public double getWatts() {
    return watts;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    Power other = (Power) obj;
    return Double.doubleToLongBits(watts) == Double.doubleToLongBits(other.watts);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    final long temp = Double.doubleToLongBits(watts);
    result = prime * result + (int)(temp ^ (temp >>> 32));
    return result;
  }

  @Override
  public String toString() {
    synchronized (FORMAT) {
      // This uses the same "#.00" pattern as the other unit classes, so 1234.567 watts prints as
      // 1234.57 watts.
      return FORMAT.format(watts) + " watts";
    }
  }

  public static double multiply(double lhs, double rhs) {
    return lhs * rhs;
  }
}
