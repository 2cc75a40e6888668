package app.feature;

/**
 * A spindown result that also carries the spindown time.
 */
public interface SpinDownResultTemp extends SpinDownResult
{
   /**
    * The time's unit is not stated by this interface.
    */
   float getTime();
}
