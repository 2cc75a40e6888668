package units;

import app.logging.CounterLogger;
import java.text.DecimalFormat;

/**
 * A rate represents a number of things per unit time. Examples: a heart beats at
 * a given bpm (beats per minute) or heart rate.
 *
 */
public class Rate {
  private static final DecimalFormat FORMAT = new DecimalFormat("#.00");
  private static final CounterLogger DIMENSION = new CounterLogger("Rate", 100);

  /** The rate in pulses/sec. */
  private final double perSecond;

  /**
   * The counter declared above is already initialized when this constructor increments it.
   */
  public static final Rate ZERO = new Rate(0);

  private Rate(double perSecond) {
    DIMENSION.increment();
    this.perSecond = perSecond;
  }

  public static Rate fromPerHour(final double perHour) {
    // The rate is stored per second. For example, 7200 per hour becomes 2 per second.
    return new Rate(perHour / 3600);
  }

  public static Rate fromPerMinute(final double perMinute) {
    return new Rate(perMinute / 60);
  }

  public double getPerMinute() {
    // For example, 2 per second reads back as 120 per minute.
    return perSecond * 60;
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
    Rate other = (Rate) obj;
    return Double.doubleToLongBits(perSecond) == Double.doubleToLongBits(other.perSecond);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    final long temp = Double.doubleToLongBits(perSecond);
    result = prime * result + (int)(temp ^ (temp >>> 32));
    return result;
  }

  @Override
  public String toString() {
    synchronized (FORMAT) {
      // Both format calls run under one lock because the shared DecimalFormat is not thread-safe.
      return FORMAT.format(perSecond) + "/sec, " + FORMAT.format(getPerMinute()) + "/min";
    }
  }

  /**
   * Integrates a per-second rate that changes linearly from startRateValue to endRateValue
   * over millisElapsed milliseconds.
   */
  public static double trapezoidalIntegral(
      double startRateValue, double endRateValue, double millisElapsed) {
    double secondsElapsed = millisElapsed / 1000;
    // This is the area of a trapezoid. For example, going from 2/s to 4/s over 1000 ms gives 4·1 +
    // (2−4)·1/2 = 3, the mean rate times the elapsed time.
    return endRateValue * secondsElapsed
        + (startRateValue - endRateValue) * secondsElapsed / 2;
  }
}
