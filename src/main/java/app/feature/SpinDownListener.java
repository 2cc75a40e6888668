package app.feature;

/**
 * A spindown reports onStart, onStateChanged once the target speed is reached, then onFailure
 * or onResult.
 */
public interface SpinDownListener
{
   void onStart();

   void onFailure(SpinFailure error);

   void onResult(SpinDownResult result);

   void onStateChanged();
}
