package app.feature;

/**
 * A spindown reports onStart, then onFailure, onResult or onCancel.
 */
public interface SpinDownListener
{
   void onStart();

   void onFailure(SpinFailure error);

   void onResult(SpinDownResult result);

   void onCancel();
}
