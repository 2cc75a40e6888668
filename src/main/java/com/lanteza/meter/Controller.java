/*
 * Base for a controller that is bound to a TrackPoint, started and stopped, and that reports float
 * values through the Callback set with setCallback.
 */
package com.lanteza.meter;

abstract class Controller {
   private Controller.Callback callback;

   Controller.Callback getCallback() {
      return this.callback;
   }

   void setCallback(Controller.Callback callback) {
      this.callback = callback;
   }

   abstract void bind(TrackPoint point);

   abstract void start();

   abstract void stop();

   abstract static class Callback {
      abstract void onValue(Controller controller, float value);
   }
}
