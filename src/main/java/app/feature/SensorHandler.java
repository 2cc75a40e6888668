package app.feature;

public interface SensorHandler
{
   /**
    * Receives timed GPS fixes, then onClosed when the handler closes.
    */
   void onTimedData(TimedGpsFix fix);
   void onClosed();
}
