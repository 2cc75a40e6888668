/*
 * Runs tasks on the main thread, one owner at a time. enqueue posts a task at once if no owner
 * holds the queue; otherwise the task waits in FIFO order until the holder calls release or the
 * queue is cleared. For example, enqueue(A, r1) posts r1 and A holds, enqueue(B, r2) waits, and
 * release(A) posts r2 so B holds.
 */
package com.lanteza.meter;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;
import java.util.Queue;

final class TaskQueue<C> {
    private final Queue<TaskQueue<C>.TaskEntry> pending = new LinkedList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private C current = null;

    private final class TaskEntry {
        private final C owner;
        private final Runnable runnable;

        TaskEntry(
                final C owner,
                final Runnable runnable) {
            this.owner = owner;
            this.runnable = runnable;
        }
    }

    // posts the next queued task once no owner holds the queue
    private void dispatchNext() {
        if (current == null) {
            while (pending.size() > 0) {
                final TaskQueue<C>.TaskEntry entry = pending.poll();
                if (entry != null) {
                    current = entry.owner;
                    handler.post(entry.runnable);
                    break;
                }
            }
        }
    }

    void enqueue(
            final C owner,
            final Runnable runnable) {
        final TaskQueue<C>.TaskEntry entry = new TaskEntry(owner, runnable);
        pending.add(entry);
        dispatchNext();
    }

    void clear() {
        // A task that was already posted still runs. clear only drops the waiting tasks and frees
        // the holder.
        pending.clear();
        current = null;
    }

    void release(final C owner) {
        // Owners are compared by reference, so only the exact holder object frees the queue; any
        // other owner is ignored.
        if (owner == current) {
            current = null;
            dispatchNext();
        }
    }
}
