/*
 * Keeps one shared constraint value for a set of listeners and tells them when it changes. The
 * first addListener reads the initial value and calls onStart, the last removeListener calls
 * onStop, and subclasses report changes through setState. One lock guards the listener set and the
 * state, and change notices are posted to the main-thread executor.
 */
package app.constraints;

import android.content.Context;

import androidx.work.Logger;
import androidx.work.impl.constraints.ConstraintListener;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Class to track when constraints change
 *
 * @param <T> The constraint type
 */
public abstract class ConstraintTracker<T> {

    private static final String TAG = Logger.tagWithPrefix("ConstraintTracker");

    protected final TaskExecutor taskExecutor;
    protected final Context context;

    private final Object lock = new Object();

    /**
     * Last known value, set by the first addListener and by setState.
     */
    T state;

    /**
     * Insertion-ordered and free of duplicates, so a listener added twice is stored and notified
     * once.
     */
    private final Set<ConstraintListener<T>> listeners = new LinkedHashSet<>();

    ConstraintTracker(Context context, TaskExecutor taskExecutor) {
        this.context = context.getApplicationContext();
        this.taskExecutor = taskExecutor;
    }

    public void addListener(ConstraintListener<T> listener) {
        synchronized (lock) {
            // A duplicate add returns false and does nothing; a new listener gets the current
            // state at once, on the calling thread and under the lock.
            if (listeners.add(listener)) {
                if (listeners.size() == 1) {
                    state = getInitialState();
                    Logger.get().debug(
                            TAG, String.format(
                                    "%s: initial state = %s", getClass().getSimpleName(),
                                    state));
                    onStart();
                }

                listener.onConstraintChanged(state);
            }
        }
    }

    public void removeListener(ConstraintListener<T> listener) {
        synchronized (lock) {
            // onStop runs only when a listener that was present is removed and the set becomes
            // empty; removing an unknown listener changes nothing.
            if (listeners.remove(listener) && listeners.isEmpty()) {
                onStop();
            }
        }
    }

    /**
     * @param newState The new state
     */
    public void setState(final T newState) {
        synchronized (lock) {
            // Skips the update when the value is the same object or equal to the current one; the
            // null check lets a null state be replaced without calling equals on null.
            if (state != newState && (state == null || !state.equals(newState))) {
                state = newState;

                // The copy keeps the main-thread loop apart from listeners added or removed after
                // this call.
                final List<ConstraintListener<T>> snapshot =
                        new ArrayList<>(listeners);
                taskExecutor.getMainThreadExecutor().execute(
                        new Runnable() {
                            @Override
                            public void run() {
                                for (ConstraintListener<T> listener : snapshot) {
                                    listener.onConstraintChanged(state);
                                }
                            }
                        });
            }
        }
    }

    /**
     * Gets any initial state
     *
     * @return Any initial state
     */
    public abstract T getInitialState();

    /**
     * Called when the first listener is added
     */
    public abstract void onStart();

    /**
     * Called when the last listener is removed
     */
    public abstract void onStop();

}
