package units;

import app.logging.CounterLogger;
import java.text.DecimalFormat;

/**
 * Represents a velocity along an angular axis.  Is represented semantically as a Revolutions Per
 * Minute, or RPM.
 */
public class AngularSpeed {
   private static final DecimalFormat FORMAT = new DecimalFormat("#.00");
   private static final CounterLogger DIMENSION = new CounterLogger("AngularSpeed", 100);

  /** The speed in Rev/min. */
  private final double rpm;

  /**
   * ZERO is built after FORMAT and DIMENSION in declaration order, so the counter exists when the
   * constructor increments it.
   */
  public static final AngularSpeed ZERO = fromRpm(0.0);

  private AngularSpeed(double rpm) {
    DIMENSION.increment();
    this.rpm = rpm;
  }

  public static AngularSpeed fromRpm(final double rpm) {
      return new AngularSpeed(rpm);
  }

  public static AngularSpeed fromRpmRaw(final double rpm) {
    return new AngularSpeed(rpm);
  }

  /**
   * Creates a new speed value based on the specified revolutions per second.
   */
  public static AngularSpeed fromRevsPerSecond(final float revs) {
    // The float argument is widened to double before scaling. For example, 2 rev/s becomes 120
    // rpm.
    return new AngularSpeed(revs * 60.0);
  }

  public double toRadiansPerSecond() {
    return rpmToRadiansPerSecond(rpm);
  }

  public double getRpm() {
        return rpm;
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
    AngularSpeed other = (AngularSpeed) obj;
    // Bit-pattern equality treats NaN as equal to itself and 0.0 as different from -0.0,
    // consistent with hashCode.
    return Double.doubleToLongBits(rpm) == Double.doubleToLongBits(other.rpm);
  }

  public boolean isPositive() {
    // Zero, negative values and NaN all return false.
    return rpm > 0.0;
  }


  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    final long temp = Double.doubleToLongBits(rpm);
    result = prime * result + (int)(temp ^ (temp >>> 32));
    return result;
  }

  @Override
  public String toString() {
    synchronized (FORMAT) {
      // The shared DecimalFormat is not thread-safe, so access to it is serialized.
      return FORMAT.format(rpm) + " rpm";
    }
  }

  /** Converts rpms to radians/sec. */
  public static double rpmToRadiansPerSecond(final double rpm) {
    // One revolution is 2π radians and one minute is 60 s, so the factor is π/30. For example, 30
    // rpm gives π rad/s.
    return (rpm * Math.PI) / 30;
  }

  /** Converts rpms to revs/sec. */
  public static double rpmToRevsPerSecond(final double rpm) {
    return rpm / 60;
  }

  /**
   *  Converts revolutions per second to radians per second.
   */
  public static double revsPerSecondToRadiansPerSecond(final double revsPerSecond) {
    // This goes through rpm: 1 rev/s becomes 60 rpm, which becomes 2π rad/s.
    return rpmToRadiansPerSecond(revsPerSecond * 60);
  }
}
