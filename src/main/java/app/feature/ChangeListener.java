package app.feature;

public interface ChangeListener
{
   /**
    * Reports a change for the given Marker.
    */
   void onChange(boolean success, Marker marker);
}
