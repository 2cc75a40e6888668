/*
 * Poller that runs one fixed Runnable on each poll; create builds one on the main looper.
 */
package app.threading;

import android.os.Looper;

/**
 * Poller that runs the given runnable on each poll.
 */
public class RunnablePoller extends Poller {

    private final Runnable task;

    public RunnablePoller(int milliseconds, Looper specifyLooper, String name, Runnable runnable) {
        super(milliseconds, specifyLooper, name);
        task = runnable;
    }

    public static RunnablePoller create(int interval, String name, Runnable runnable) {
        return new RunnablePoller(interval, Looper.getMainLooper(), name, runnable);
    }

    @Override
    protected final void onPoll() {
        // Runs on the handler's thread outside the poller's state lock, so the runnable may stop
        // or restart this poller.
        this.task.run();
    }
}
