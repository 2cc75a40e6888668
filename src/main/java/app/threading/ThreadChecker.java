package app.threading;

import android.os.Looper;

import app.logging.Logger;

/**
 * Checks for the thread that the calling code runs on.
 */

public class ThreadChecker {

    /**
     * Logs a message and a stack trace when called on the main thread.
     */
    static public void ensureWorkerThread() {
        // Only logs; the caller goes on running on the main thread.
        if (isMainThread()) {
            String TAG = "ThreadChecker";
            Logger.info(TAG, "Worker function on main thread");
            Logger.logStackTrace();
        }
    }

    static public boolean isMainThread() {
        Looper looper = Looper.myLooper();
        // A thread without a looper counts as not main.
        return looper != null && looper.equals(Looper.getMainLooper());
    }
}
