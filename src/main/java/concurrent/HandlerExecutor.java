package concurrent;

import handler.LooperHandler;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Executor that posts each runnable to a handler on the given looper.
 */
public class HandlerExecutor implements Executor {

    /**
     * Every runnable goes to this one handler, so tasks run in order on the looper's thread.
     */
    private final Handler handler;

    public HandlerExecutor(Looper looper) {
        this.handler = new LooperHandler(looper);
    }

    @Override
    public final void execute(Runnable runnable) {
        // The boolean from post is ignored, so a runnable posted after the looper quits is dropped
        // silently.
        this.handler.post(runnable);
    }
}
