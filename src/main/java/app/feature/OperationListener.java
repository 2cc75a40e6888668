package app.feature;

/**
 * Callbacks for one serial check: it completes or fails, or asks for the brake strength, an
 * advanced spindown or the serial number from the user.
 */
public interface OperationListener
{
   void onComplete();
   void onFailed(ErrorCode code);
   void onRequireInputBrakeStrength();
   void onRequireAdvancedSpindown();
   void onRequireUserSerialInput();
}
