/*
 * Calibration modes with integer codes. fromCode scans all values in order and returns null for an
 * unmatched code, e.g. 0x05.
 */
package app.feature;

public enum CalibrationMode
{
   FORCED(0x02), MODIFIED(0x03), NATURAL(0x01), SHUTDOWN(0x04), UNKNOWN(0x00);

   private final int code;

   public static final CalibrationMode[] VALUES = values();

   private CalibrationMode(int code)
   {
      this.code = code;
   }

   public static CalibrationMode fromCode(int code)
   {
      for (CalibrationMode value : VALUES)
      {
         if (value.code == code)
            return value;
      }
      return null;
   }
}
