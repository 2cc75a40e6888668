/*
 * Base record holding a final millisecond time. FORMAT gives subclasses a two-decimal formatter,
 * e.g. 3.14159 becomes 3.14.
 */
package app.feature;

import java.text.DecimalFormat;

public class TimedRecord implements Telemetry.Timestamped
{
   protected final static DecimalFormat FORMAT = new DecimalFormat("#.00");
   private final long timeMs;

   public TimedRecord(long timeMs)
   {
      this.timeMs = timeMs;
   }

   @Override
   public long getTimeMs()
   {
      return timeMs;
   }
}
