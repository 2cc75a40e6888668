/*
 * Watches the current distance split with a static 5-second repeating timer and fires
 * RunSplitCompletedNotification whenever the split count grows beyond the last one seen. All state
 * is static; start creates the timer only if none exists, and stop or cancel ends it.
 */
package com.lanteza.meter;

final class RunSplitTracker {
    private static RepeatingTimer timer;
    private static int lastSplitCount;

    static void tick() {
        pollSplit();
    }

    static void reset() {
        AppLog.logMessage("RunSplit init");
        timer = null;
        lastSplitCount = 0;
    }

    static void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private static void checkSplitCompleted() {
        RunModel.DistanceSplit split = RunModel.getDistanceSplitCurrent();
        int splitCount = split.getCount();
        // One notification per poll even if several splits finished: a jump from 2 to 4 fires once
        // and stores 4.
        if (splitCount > lastSplitCount) {
            lastSplitCount = splitCount;
            NotificationCenter.fire("RunSplitCompletedNotification");
        }
    }

    static void start(boolean continuing) {
        if (timer == null) {
            timer = new RepeatingTimer(5.0, new RepeatingTimer.TimerListener() {
                @Override
                void onFire(RepeatingTimer timer) {
                    RunSplitTracker.tick();
                }
            });

        }
        // Seeding from the current count on a continued run keeps already finished splits from
        // firing again.
        if (continuing) {
            RunModel.DistanceSplit split = RunModel.getDistanceSplitCurrent();
            lastSplitCount = split.getCount();
        } else
            lastSplitCount = 0;
    }

    static void cancel() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private static void pollSplit() {
        checkSplitCompleted();
    }
}
