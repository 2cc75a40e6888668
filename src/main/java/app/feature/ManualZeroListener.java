/*
 * Callback contract reporting a manual zero outcome paired with a marker.
 */
package app.feature;

public interface ManualZeroListener
{
   /**
    * Reports a change for the given Marker.
    */
   void onChange(boolean success, Marker marker);
}
