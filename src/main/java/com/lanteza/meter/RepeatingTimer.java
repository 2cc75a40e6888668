/*
 * Calls a listener over and over on the main thread, first after a delay and then at a fixed
 * interval. Both values are given in seconds and converted to milliseconds. Scheduling starts in
 * the constructor, and each live timer is registered in a static map under a unique id until
 * cancel removes it. cancel also sets a flag that each callback checks on the main thread, so a
 * tick already posted when cancel runs does nothing.
 */
package com.lanteza.meter;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

final class RepeatingTimer {
    /**
     * Static registry keyed by timerId; logActiveTimers is its only reader.
     */
    private static final Map<String, RepeatingTimer> activeTimers = new HashMap<>();
    private final long delayMillis;
    private final long intervalMillis;
    private final TimerListener listener;
    private final String timerId;
    private Timer timer;
    private boolean cancelled;

    static abstract class TimerListener {
        abstract void onFire(RepeatingTimer repeatingTimer);
    }

    static void logActiveTimers() {
        for (Map.Entry<String, RepeatingTimer> entry : activeTimers.entrySet()) {
            AppLog.logFormatted("NSTimer logActiveTimers", "%s", entry.getKey());
        }
    }

    RepeatingTimer(double interval, TimerListener listener2) {
        // Example: interval 0.5 becomes 500 ms, and the cast truncates any fraction of a
        // millisecond. An interval below 0.001 s becomes 0 ms, which Timer.schedule rejects with
        // IllegalArgumentException. This constructor also uses the interval as the first delay.
        this.intervalMillis = (long) (1000.0d * interval);
        this.delayMillis = this.intervalMillis;
        this.listener = listener2;
        this.timerId = AppUtils.newUniqueId();
        schedule2();
    }

    RepeatingTimer(double interval, double delay, TimerListener listener2) {
        this.intervalMillis = (long) (interval * 1000.0d);
        this.delayMillis = (long) (1000.0d * delay);
        this.listener = listener2;
        this.timerId = AppUtils.newUniqueId();
        schedule2();
    }

    private void schedule2() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        // Each new Timer starts its own background thread; schedule with a period runs at a fixed
        // delay, so late ticks push the ones after them back.
        this.timer = new Timer();
        this.timer.schedule(new TimerTask() {

            // Notifies the listener on the main thread unless the timer was cancelled.
            private final Runnable action = new Runnable() {
                public void run() {
                    synchronized (this) {
                        if (!RepeatingTimer.this.cancelled) {
                            RepeatingTimer.this.listener.onFire(RepeatingTimer.this);
                        }
                    }
                }
            };

            public void run() {
                // Runs on the Timer thread and only hands the work to the main thread.
                AppUtils.runOnMainThread(this.action);
            }
        }, this.delayMillis, this.intervalMillis);
        activeTimers.put(this.timerId, this);
    }

    private void unschedule() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        activeTimers.remove(this.timerId);
    }

    /**
     * The flag is set before unscheduling so a tick already posted to the main thread sees it and
     * skips the listener.
     */
    void cancel() {
        synchronized (this) {
            this.cancelled = true;
            unschedule();
        }
    }
}
