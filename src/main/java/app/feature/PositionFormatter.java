/*
 * Turns the FRONT and REAR position codes into their names.
 */
package app.feature;

/**
 * Formats a position code as its name.
 */
public class PositionFormatter
{
  public interface Position
  {
    int FRONT = 0x00, REAR = 0x01;
  }

  public static String format(int position)
  {
    switch (position)
    {
      case Position.FRONT:
        return "FRONT";
      case Position.REAR:
        return "REAR";
      // Any other code keeps its number, e.g. 2 gives UNKNOWN_2.
      default:
        return "UNKNOWN_" + position;
    }
  }
}
