/*
 * Holds a force in newtons behind a private constructor, reached through fromNewtons, and compares
 * instances by the exact bits of that value.
 */
package units;

import app.logging.CounterLogger;
import java.text.DecimalFormat;

/** A representation of a force unit. */
public class Force {
  private static final DecimalFormat FORMAT = new DecimalFormat("#.00");
  private static final CounterLogger DIMENSION = new CounterLogger("Force", 100);

  /** Force (Newtons). */
  private final double newtons;

  public static final Force ZERO = new Force(0.0);

  private Force(double newtons) {
    DIMENSION.increment();
    this.newtons = newtons;
  }

  /**
   * Gets a Force from a magnitude.
   *
   * <p>Units are in Newtons (kg m/s^2).
   */
  public static Force fromNewtons(final double newtons) {
    return new Force(newtons);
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
    Force other = (Force) obj;
    // doubleToLongBits makes NaN equal to NaN and keeps 0.0 and -0.0 apart, and the getClass check
    // above means no subclass instance equals a Force.
    return Double.doubleToLongBits(newtons) == Double.doubleToLongBits(other.newtons);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    final long temp = Double.doubleToLongBits(newtons);
    // XOR of the upper and lower 32 bits folds the whole double into the int, so values that are
    // equal under equals get the same hash.
    result = prime * result + (int)(temp ^ (temp >>> 32));
    return result;
  }

  @Override
  public String toString() {
    synchronized (FORMAT) {
      return FORMAT.format(newtons) + " N";
    }
  }
}
