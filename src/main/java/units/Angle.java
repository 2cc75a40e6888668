/*
 * Holds an immutable angle as one double and supplies static conversions among radians, degrees,
 * percent grade and semicircles; instances come only from the static factories, since the
 * constructor is private. Each construction increments the shared DIMENSION counter, and equality,
 * hashing and text output all come from the single stored value.
 */
package units;

import app.logging.CounterLogger;
import java.text.DecimalFormat;

public class Angle {
  /**
   * 2^31 semicircles make 180 degrees, so dividing by this scale converts; for example, 2^30
   * semicircles gives 90 degrees.
   */
  private static final double DEGREE_SCALE = Math.pow(2, 31) / 180.0;
  private static final DecimalFormat FORMAT = new DecimalFormat("#.00");
  private static final CounterLogger DIMENSION = new CounterLogger("Angle", 100);

  private final double radians;

  public static final Angle ZERO = new Angle(0.0);

  private Angle(double radians) {
    DIMENSION.increment();
    this.radians = radians;
  }

  /**
   * Returns the angle in degrees, corresponding to some percentage grade.  Percent grade is computed
   * based on horizontal change.  Zero degrees is 0%, 45 degrees is 100%.
   */
  public static double percentGradeToDegrees(final double pct) {
    // Grade is rise over run in percent, so its arctangent is the slope angle: 100% gives atan(1)
    // = π/4, which radiansToDegrees turns into 45.
    return radiansToDegrees(Math.atan(pct / 100));
  }

  public static Angle fromRadians(final double value) {
    return new Angle(value);
  }

  public static Angle fromPercentGrade(final double percentGrade) {
    return new Angle(percentGradeToDegrees(percentGrade));
  }

  public static double semicirclesToDegrees(final double semicircles) {
    return semicircles / DEGREE_SCALE;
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
    Angle other = (Angle) obj;
    return Double.doubleToLongBits(radians) == Double.doubleToLongBits(other.radians);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    final long temp = Double.doubleToLongBits(radians);
    result = prime * result + (int)(temp ^ (temp >>> 32));
    return result;
  }

  @Override
  public String toString() {
    synchronized (FORMAT) {
      return FORMAT.format(radians) + " deg";
    }
  }

  /** Converts an angle in radians to degrees. */
  public static double radiansToDegrees(final double rad) {
    return rad * 360 / (2 * Math.PI);
  }
}
