package app.feature;

public interface SensorHandler
{
   /**
    * Receives timed energy data, then onClosed when the handler closes.
    */
   void onTimedData(TimedEnergy energy);
   void onClosed();
}
