/*
 * A slot that passes start and stop straight to AbstractSlot and exposes an elapsed value; its
 * notification listener cancels and drops any RepeatingTimer when it receives the
 * application-termination key.
 */
package com.lanteza.meter;

final class ElapsedTimeTracker extends AbstractSlot {
    private double elapsed = 0.0d;
    private TimePoint timePoint = null;
    private final ValueSink notificationListener = new ValueSink() {
        @Override
        public void put(String key, Object value) {
            // The constructor's subscription delivers notifications here; only this key has an
            // effect, and any other key is ignored.
            if (key.equals("ABApplicationWillTerminateNotification")) {
                ElapsedTimeTracker.this.onAppTerminate();
            }
        }
    };
    private RepeatingTimer timer = null;

    ElapsedTimeTracker() {
        NotificationCenter.subscribe("ActivitySetSelectedActivityNotification", this.notificationListener);
    }

    private void onAppTerminate() {
        stopTimer();
    }

    private void onReset() {
    }

    /**
     * Nulls the field after cancelling, so a second call finds no timer and does nothing.
     */
    private void stopTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    @Override
    void apply(TrackPoint point, RunState state) {
        onReset();
    }

    @Override
    void start(int segment, TimePoint startTime, TimePoint resumeBefore, TimePoint now, double distance) {
        super.start(segment, startTime, resumeBefore, now, distance);
    }

    @Override
    void stop(TimePoint now) {
        super.stop(now);
    }

    double getElapsed() {
        return this.elapsed;
    }
}
