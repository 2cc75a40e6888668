package units;

/** Kilocalorie (used in biology/nutrition). */
public class Kilocalorie {
  public static double kilocaloriesToJoules(final double kcal) {
    // For example, 2 kcal gives 8368 J.
    return kcal * 4184;
  }
}
