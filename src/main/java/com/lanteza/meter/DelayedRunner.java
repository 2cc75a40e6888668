/*
 * Runs callbacks on the main thread after a delay in seconds. Each scheduled task is kept in a
 * list so it can be cancelled by callback or data, or all at once, and a task removes itself from
 * the list once it has run.
 */
package com.lanteza.meter;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

final class DelayedRunner {
    private final Handler handler = new Handler(Looper.getMainLooper());

    private static final class PendingTask {
        private Runnable runnable;
        private Callback callback;
        private Object data;
    }

    private final ArrayList<PendingTask> pendingTasks = new ArrayList<>();

    abstract static class Callback {
        abstract void invoke(Object data);
    }

    /**
     * Drops each pending task that meets any of three tests: its callback equals the given one; or
     * data is non-null, equals the task's data, and the task has a callback; or data is null and
     * the task has no callback. The given callback must not be null, because equals is called on
     * it.
     */
    void cancelMatching(Callback callback, Object data) {
        int pos = 0;
        while (pos < pendingTasks.size()) {
            PendingTask task = pendingTasks.get(pos);
            if (callback.equals(task.callback) || (data != null && task.callback != null && data.equals(task.data)) || (data == null && task.callback == null)) {
                handler.removeCallbacks(task.runnable);
                pendingTasks.remove(pos);
            } else {
                // The index only moves on when nothing was removed, because a removal shifts the
                // next task into this slot.
                ++pos;
            }
        }
    }

    void cancelAll() {
        for (PendingTask pt : pendingTasks) {
            handler.removeCallbacks(pt.runnable);
        }
        pendingTasks.clear();
    }

    void postDelayed(double dt, Callback callback) {
        postDelayedWithData(dt, null, callback);
    }

    void postDelayedWithData(double dt, Object data, Callback callback) {
        final PendingTask task = new PendingTask();
        task.callback = callback;
        task.data = data;
        task.runnable = new Runnable() {
            @Override
            public void run() {
                task.callback.invoke(task.data);
                pendingTasks.remove(task);
            }
        };
        pendingTasks.add(task);
        // Seconds are truncated to whole milliseconds, so 1.5 gives 1500 and 0.0009 gives 0.
        handler.postDelayed(task.runnable, (long)(dt * 1000.0));
    }
}
