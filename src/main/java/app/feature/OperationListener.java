package app.feature;

/**
 * Lifecycle callbacks for one operation: start, then complete, error or cancel, then finish.
 */
public interface OperationListener
{
   void onComplete();
   void onError(ErrorCode code);
   void onCancel();
   void onFinish();
   void onStart();
}
