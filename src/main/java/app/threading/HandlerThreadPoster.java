/*
 * Owns one background HandlerThread and its Handler so callers can post runnables onto that thread
 * once start has run. A private ThreadState holds the thread, handler and an optional Poller and
 * serves as the lock for every method, so the thread and handler are always set and cleared
 * together. Posting before start or after stop logs and returns false instead of throwing;
 * repeated start or stop calls only log a warning.
 */
package app.threading;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import app.logging.Logger;

/**
 * Handler thread and handler for posting actions onto a separate thread.
 */
public class HandlerThreadPoster {

    private final ThreadState state = new HandlerThreadPoster.ThreadState();
    private final String threadName;
    private final String tag;
    private final int priority;

    public HandlerThreadPoster(String pThreadName) {
        threadName = pThreadName;
        tag = "HandlerThreadPoster-" + pThreadName;
        // Background priority by default; the two-argument constructor lets the caller choose
        // another.
        priority = Process.THREAD_PRIORITY_BACKGROUND;
    }

    public Handler getHandler() {
        synchronized (state) {
            return state.handler;
        }
    }

    public Looper getLooper() {
        synchronized (state) {
            HandlerThread hThread = state.thread;
            // Null before start and again after stop.
            return hThread != null ? hThread.getLooper() : null;
        }
    }

    public boolean post(Runnable runnable) {
        synchronized (state) {
            Handler hHandler = state.handler;
            if (hHandler != null) {
                // Returns Handler.post's result, which is false when the looper is already
                // exiting.
                return hHandler.post(runnable);
            }
            else {
                Logger.info(tag, "post no handler");
                return false;
            }
        }
    }

    public boolean postDelayed(Runnable runnable, long delayMillis) {
        synchronized (state) {
            Handler hHandler = state.handler;
            if (hHandler != null) {
                return hHandler.postDelayed(runnable, delayMillis);
            }
            else {
                Logger.info(tag, "post no handler");
                return false;
            }
        }
    }

    public HandlerThreadPoster start() {
        synchronized (state) {
            // Only the first start, or the first after a stop, creates a thread; each one is new,
            // so restarting works.
            if (state.thread == null) {
                state.thread = new HandlerThread(threadName, priority);
                state.thread.start();
                // HandlerThread.getLooper waits until the new thread has prepared its looper.
                state.handler = new Handler(state.thread.getLooper());
            }
            else {
                Logger.warn(tag, "start already started");
            }
        }
        // Returns this so start can be chained onto the constructor.
        return this;
    }

    public void stop() {
        synchronized (state) {
            // Any poller is stopped before its thread goes away.
            stopPolling();
            if (state.thread != null) {
                // quit discards runnables still waiting in the queue instead of running them.
                state.thread.quit();
                state.thread = null;
                state.handler = null;
            }
            else {
                Logger.warn(tag, "stop already stopped");
            }
        }
    }

    public void stopPolling() {
        synchronized (state) {
            Poller hPoller = state.poller;
            if (hPoller != null) {
                hPoller.stopPolling();
                state.poller = null;
            }
            else {
                Logger.debug(tag, "stopPolling already stopped");
            }
        }
    }

    public HandlerThreadPoster(String pThreadName, int pPriority) {
        threadName = pThreadName;
        tag = "HandlerThreadPoster-" + pThreadName;
        priority = pPriority;
    }

    private static class ThreadState {
        HandlerThread thread;
        Handler handler;
        Poller poller;
    }
}
