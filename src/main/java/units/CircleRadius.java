/*
 * Stores a circle by its radius and converts to and from circumference through 2π; the factories
 * are the only way to build one, since the constructor is private.
 */
package units;

import app.logging.CounterLogger;
import java.text.DecimalFormat;

/** A circle, stored by its radius in meters. */
public class CircleRadius {

private static final DecimalFormat FORMAT = new DecimalFormat("#.00");
/**
 * Declared before ZERO so that it is already set when ZERO's constructor calls increment; swapping
 * the two would leave it null during class initialization.
 */
private static final CounterLogger DIMENSION = new CounterLogger("Circle", 100);

  public static final CircleRadius ZERO = new CircleRadius(0.0);

  private final double radius;

  private CircleRadius(double radius) {
    DIMENSION.increment();
    this.radius = radius;
  }

  public static CircleRadius fromCircumference(Distance d) {
    return fromCircumferenceMeters(d.getLength());
  }

  public static CircleRadius fromCircumferenceMeters(double d) {
    return new CircleRadius(d / (2 * Math.PI));
  }

  public Distance getCircumference() {
    // Rounds the circumference to four decimals: radius 1 gives 6.28318... m, times 10000 is
    // 62831.85, which rounds to 62832, so the result is 6.2832 m.
    return Distance.ofMeters(Math.round(radius * (2 * Math.PI) * 10000) / 10000.0);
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
    CircleRadius other = (CircleRadius) obj;
    return Double.doubleToLongBits(radius) == Double.doubleToLongBits(other.radius);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    long temp;
    temp = Double.doubleToLongBits(radius);
    result = prime * result + (int)(temp ^ (temp >>> 32));
    return result;
  }

  @Override
  public String toString() {
    synchronized (FORMAT) {
      return FORMAT.format(radius) + " meters (radius)";
    }
  }
}
