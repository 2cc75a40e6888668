package units;

import app.logging.CounterLogger;
import java.text.DecimalFormat;

/**
 * A representation of a pressure unit.
 */
public class Pressure {
  private static final DecimalFormat FORMAT = new DecimalFormat("#.00");
  private static final CounterLogger DIMENSION = new CounterLogger("Pressure", 100);

  /** Represents the pressure in pascals (N/m^2). */
  private final double pascals;

  /**
   * DIMENSION must be initialized before this constructor call, which its earlier declaration
   * ensures.
   */
  public static final Pressure ZERO = new Pressure(0.0);

  private Pressure(double pascals) {
    DIMENSION.increment();
    this.pascals = pascals;
  }

  @Override
  public String toString() {
    synchronized (FORMAT) {
      // Access to the shared DecimalFormat is serialized because it is not thread-safe.
      return FORMAT.format(pascals) + " N/m2";
    }
  }

  /**
   * Converts pascals to hectopascals.
   */
  public static double pascalsToHectopascals(double pascals) {
    // For example, 101325 Pa gives 1013.25 hPa.
    return pascals / 100;

  }

  /**
   * Converts hectopascals to pascals.
   */
  public static double hectopascalsToPascals(double hectopascals) {
    return hectopascals * 100;

  }
}
