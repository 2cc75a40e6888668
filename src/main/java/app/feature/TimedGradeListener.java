package app.feature;

public interface TimedGradeListener
{
  /**
   * Called with each new timestamped torque.
   */
  void onGrade(TimedGrade grade);
}
