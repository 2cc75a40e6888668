/*
 * Callback contract through which grade values reach their consumer.
 */
package app.feature;

public interface TimedGradeListener
{
  /**
   * Called with each new timestamped grade.
   */
  void onGrade(TimedGrade grade);
}
