/*
 * Wraps a length in meters, with millimeter input scaled on the way in; fromMeters and ofMeters
 * build the same value, and getLength and getMeters return the same field. Ordering uses
 * Double.compare, which returns zero exactly when the bit-level equals holds, so sorted and hashed
 * collections agree on duplicates.
 */
package units;

import app.logging.CounterLogger;
import java.text.DecimalFormat;

public class Distance implements Comparable<Distance> {
  private static final DecimalFormat ONE_DECIMAL_FORMAT = new DecimalFormat("##.#");

  private static final DecimalFormat TWO_DECIMAL_FORMAT = new DecimalFormat("##.##");
  private static final DecimalFormat FORMAT = new DecimalFormat("#.00");
  private static final DecimalFormat THREE_DECIMAL_FORMAT = new DecimalFormat("##.###");
  private static final CounterLogger DIMENSION = new CounterLogger("Distance", 100);
  
  /** The length in meters. */
  private final double meters;

  /**
   * Declared after DIMENSION, so the counter already exists when this constructor call increments
   * it.
   */
  public static final Distance ZERO = ofMeters(0.0);

    private Distance(double meters) {
        DIMENSION.increment();
        this.meters = meters;
    }

  public static Distance fromMeters(final double length) {
    return new Distance(length);
  }

  public static Distance ofMeters(double meters) {
    return new Distance(meters);
  }

  public static Distance fromMillimeters(final double millimeters) {
    return new Distance(millimetersToMeters(millimeters));
  }

  public double getLength() {
     return meters;
    }

  public double getMeters() {
       return meters;
  }

  @Override
  public int compareTo(Distance o) {
    return Double.compare(meters, o.meters);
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
    Distance other = (Distance) obj;
    // Comparing raw bits makes NaN equal to itself and keeps 0.0 apart from -0.0, matching
    // compareTo.
    return Double.doubleToLongBits(this.meters) == Double.doubleToLongBits(other.meters);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    final long temp = Double.doubleToLongBits(meters);
    result = prime * result + (int)(temp ^ (temp >>> 32));
    return result;
  }

  @Override
  public String toString() {
    synchronized (FORMAT) {
      return FORMAT.format(meters) + " meters";
    }
  }

  public static double millimetersToMeters(final double millimeters) {
    // For example, 1500 millimeters gives 1.5 meters.
    return millimeters / 1000;
  }
}
