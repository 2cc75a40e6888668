package concurrent;

import android.os.Process;

/**
 * Runnable that sets the thread's priority to default before running.
 */
final class PriorityRunnable implements Runnable {

    private final Runnable delegate;

    @Override
    public final void run() {
        // Zero is the default priority; the priority argument of the constructor is never read.
        Process.setThreadPriority(0);
        this.delegate.run();
    }

    /**
     * Only the runnable is stored; the priority argument is ignored.
     */
    public PriorityRunnable(Runnable runnable, int priority) {
        delegate = runnable;
    }
}
