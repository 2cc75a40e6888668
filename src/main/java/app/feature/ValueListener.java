package app.feature;

public interface ValueListener {
   /**
    * Receives each new TimedFirmwareDebugData value.
    */
   void onValue(TimedFirmwareDebugData data);
}
