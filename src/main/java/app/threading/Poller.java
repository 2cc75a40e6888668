/*
 * Repeats onPoll on a NamedHandler's thread at a fixed interval until stopped, counting each poll.
 * Each run of the poll task checks the running flag under the PollerState lock, bumps the counter
 * and posts the next run, then calls onPoll outside that lock. Spacing is therefore counted from
 * when a poll begins, and onPoll may call back into this object. A static set of handler names
 * tracks running pollers for logging.
 */
package app.threading;

import android.os.Looper;

import app.logging.Logger;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Calls onPoll on a handler, rescheduling itself at the interval time until polling is stopped.
 */
public abstract class Poller {

    /**
     * Shared by all pollers and keyed by handler name, so pollers with the same name share one
     * entry.
     */
    private static final CopyOnWriteArraySet<String> activePollers = new CopyOnWriteArraySet<>();

    private final Poller.PollerState state;
    private final Runnable pollTask;
    private final NamedHandler handler;

    protected abstract void onPoll();

    public Poller(int milliseconds, Looper specifyLooper, String name) {
        state  = new Poller.PollerState();
        pollTask = new Runnable() {
            @Override
            public synchronized void run() {
                boolean hRunning;
                // Check, count and reschedule happen together so stopPolling cannot slip between
                // them; a stop landing after this block still lets the current onPoll run once.
                synchronized (Poller.this.state) {
                    hRunning = Poller.this.state.running;
                    if (hRunning) {
                        Poller.this.state.counter++;
                        Poller.this.schedule();
                    }
                }

                if (hRunning) {
                    // The counter already includes this poll, so the first onPoll sees 1.
                    Poller.this.onPoll();
                }
            }
        };
        this.state.interval = milliseconds;
        this.handler = new NamedHandler(specifyLooper, name);
    }

    private void schedule() {
        synchronized(state) {
            // Removing first keeps at most one pending poll task on the handler.
            this.handler.removeCallbacks(pollTask);
            this.handler.postDelayed(pollTask, state.interval);
        }
    }

    public Poller(int milliseconds, String name) {
        state  = new Poller.PollerState();
        pollTask = new Runnable() {
            @Override
            public synchronized void run() {
                boolean hRunning;
                synchronized (Poller.this.state) {
                    hRunning = Poller.this.state.running;
                    if (hRunning) {
                        Poller.this.state.counter++;
                        Poller.this.schedule();
                    }
                }

                if (hRunning) {
                    Poller.this.onPoll();
                }
            }
        };
        this.state.interval = milliseconds;
        this.handler = new NamedHandler(name);
    }

    public synchronized long getCounter() {
        synchronized(state) {
            return state.counter;
        }
    }

    public synchronized long getElapsedMillis() {
        synchronized (state) {
            // Derived from counts, not a clock: 5 polls at 200 ms give 1000 ms, which
            // getElapsedSeconds turns into 1.
            return state.counter * state.interval;
        }
    }

    public synchronized long getElapsedSeconds() {
        return getElapsedMillis() / 1000;
    }

    public synchronized boolean isRunning() {
        synchronized(state) {
            return state.running;
        }
    }

    public synchronized void resetCounter() {
        synchronized(state) {
            state.counter = 0L;
        }
    }

    public synchronized void stop() {
        // Goes through restart(false), so after clearing pending polls it begins polling again one
        // interval later with the counter reset to 0.
        restart(false);
    }

    public synchronized void restart(boolean now) {
        synchronized (state) {
            stopPolling();
            beginPolling(now);
        }
    }

    public synchronized void setInterval(int milliseconds) {
        synchronized (state) {
            // The stop call below restarts polling at the new interval and resets the counter,
            // even if the poller was not running.
            state.interval = milliseconds;
            stop();
        }
    }

    public synchronized boolean start() {
        return beginPolling(false);
    }

    public synchronized boolean beginPolling(boolean now) {
        String name;
        synchronized (state) {
            // When already running, returns false without touching the counter or schedule.
            if (state.running) {
                return false;
            }
            state.running = true;
            state.counter = 0L;
            if (now) {
                // With now set, the first poll runs as soon as the handler reaches it; otherwise
                // it waits one interval.
                this.handler.post(pollTask);
            }
            else {
                schedule();
            }
            name = this.handler.getName();
            CopyOnWriteArraySet<String> pollers = activePollers;
            // A name already in the set is logged as a duplicate, but polling still starts.
            if (pollers.add(name)) {
                Logger.logStarted("Poller", "start", name, pollers.size(), "pollers running");
            }
            else {
                Logger.logDuplicateStart("Poller", "start", name, "duplicate name", pollers.size(), "pollers running");
            }
            return true;
        }
    }

    public synchronized boolean stopPolling() {
        synchronized (state) {
            boolean hRunning = this.state.running;
            state.running = false;
            // Pending runs are removed either way; the name is removed and logged only when this
            // call stops a running poller, which is also when it returns true.
            this.handler.removeCallbacks(pollTask);
            if (hRunning) {
                CopyOnWriteArraySet<String> hPollers = activePollers;
                hPollers.remove(this.handler.getName());
                Logger.logStopped("Poller", "stop", hPollers.size(), "pollers running");
            }
            return hRunning;
        }
    }

    private static class PollerState {
        long counter;
        int interval;
        boolean running;

        PollerState() {
            counter = 0L;
            running = false;
        }
    }
}
