/*
 * Receives CalibrationStatus updates through a single onEvent callback.
 */
package app.feature;

public interface TrainerEventListener
{
   void onEvent(CalibrationStatus status);
}
