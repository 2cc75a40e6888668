/*
 * Callback contract for a stream of GPS fixes that ends with a close notice.
 */
package app.feature;

public interface GpsFixListener
{
   /**
    * Receives timed GPS fixes, then onClosed when the handler closes.
    */
   void onTimedData(TimedGpsFix fix);
   void onClosed();
}
