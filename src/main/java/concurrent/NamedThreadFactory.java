package concurrent;

import android.os.Process;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import com.google.android.gms.common.internal.Preconditions;

/**
 * Similar to the default thread factory but gives each thread a name and runs its tasks at default priority.
 */
public class NamedThreadFactory implements ThreadFactory {

    /**
     * The default factory creates the threads; this class only renames them and wraps each task.
     */
    private final ThreadFactory delegate = Executors.defaultThreadFactory();
    private final String name;

    public NamedThreadFactory(String name) {
        Preconditions.checkNotNull(name, "Name must not be null");
        this.name = name;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        // The wrapper sets the priority when the task runs on the new thread, not when the thread
        // is created.
        Thread result = delegate.newThread(new PriorityRunnable(runnable, Process.THREAD_PRIORITY_DEFAULT));
        // Every thread from this factory gets the same name.
        result.setName(name);
        return result;
    }
}
