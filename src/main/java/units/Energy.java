/*
 * Holds an energy in joules, with kilojoule input multiplied by 1000 on creation; equality and
 * hashing use the raw bits of that one double.
 */
package units;

import app.logging.CounterLogger;
import java.text.DecimalFormat;

/**
 * A representation of an energy unit.
 */
public class Energy {
  private static final DecimalFormat FORMAT = new DecimalFormat("#.00");
  private static final CounterLogger DIMENSION = new CounterLogger("Energy", 100);

  /** Energy (Joules) */
  private final double joules;

  public static final Energy ZERO = new Energy(0);

  private Energy(double joules) {
    DIMENSION.increment();
    this.joules = joules;
  }

  public static Energy fromJoules(final double joules) {
    return new Energy(joules);
  }

  public static Energy fromKilojoules(final double joules) {
    // The parameter holds kilojoules despite its name: 2.5 gives 2500 joules.
    return new Energy(joules * 1000);
  }

  /** Returns energy in joules. */
  public double getJoules() {
    return joules;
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
    Energy other = (Energy) obj;
    return Double.doubleToLongBits(joules) == Double.doubleToLongBits(other.joules);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    final long temp = Double.doubleToLongBits(joules);
    result = prime * result + (int)(temp ^ (temp >>> 32));
    return result;
  }

  @Override
  public String toString() {
    // The "#.00" pattern keeps two decimals but forces no integer digit, so 0.5 joules prints as
    // ".50 joules"; the lock on FORMAT is held because DecimalFormat is not synchronized.
    synchronized (FORMAT) {
      return FORMAT.format(joules) + " joules";
    }
  }
}
