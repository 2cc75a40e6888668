package handler;

import android.os.Handler;
import android.os.Looper;

/**
 * A handler on a given looper.
 */
public class LooperHandler extends Handler {

    /**
     * Messages posted here run on the thread of the given looper.
     */
    public LooperHandler(Looper looper) {
        super(looper);
    }
}
