package log;

import android.util.Log;

/**
 * The shared logger of the network helpers.
 */
public final class Log2 {

    private static final String TAG = "Log2";

    /**
     * One shared instance. Every message goes to the Android log at info level under one tag.
     */
    private static final Log2 logger = new Log2();

    private Log2() {}

    public static Log2 getLogger() {
        return logger;
    }

    public void i(String message) {
        Log.i(TAG, message);
    }
}
