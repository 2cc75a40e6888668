/*
 * Callback contract through which implementers receive firmware debug values as they arrive.
 */
package app.feature;

public interface FirmwareDebugListener {
   /**
    * Receives each new TimedFirmwareDebugData value.
    */
   void onValue(TimedFirmwareDebugData data);
}
