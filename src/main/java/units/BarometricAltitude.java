/*
 * Converts a pressure to an altitude by a power-law formula, against either a given reference
 * pressure or the fixed 101325; a pressure equal to its reference yields zero.
 */
package units;

public class BarometricAltitude {

  public static double fromPressure(double pressureValue) {
    return fromPressureWithReference(pressureValue, 101325);
  }

  public static double fromPressureWithReference(double pressureValue, double referencePressure) {

    // altitude = 45100 x (1 - (pressure/reference) ^ 0.19026420658596457)
    double pressureRatio = pressureValue / referencePressure;
    double pressureRatioExp = Math.pow(pressureRatio, 0.19026420658596457);

    double climb = -45100 * (-1 + pressureRatioExp);

    return climb;
  }
}
