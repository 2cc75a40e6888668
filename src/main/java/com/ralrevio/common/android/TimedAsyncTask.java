/*
 * AsyncTask subclass that times each task and keeps per-tag counters in one static map shared by
 * all instances. Callers launch a task with start (thread pool) or startSerial (serial execute),
 * and both record the start time. doInBackground uses that time to log the queue delay, registers
 * the tag, and then calls onBackground. When the task finishes or is cancelled, the final callback
 * logs the time elapsed since start, deregisters the tag, and passes the result to onComplete with
 * a cancelled flag. dumpStats writes every tag's counters as comma-separated rows.
 */
package com.ralrevio.common.android;

import android.os.AsyncTask;

import app.logging.CounterLogger;
import app.logging.Logger;
import units.TimePeriod;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Same as AsyncTask but records how long each task takes.
 */
public abstract class TimedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private static final String TAG = "AsyncTask";

    /**
     * Counters for one tag. The methods are synchronized because start runs on worker threads,
     * while finish runs on the UI thread from AsyncTask's completion callbacks.
     */
    private static class TaskStats {

        int currentCount;

        int maxCount;

        int totalCount;

        long totalTimeMs;

        /**
         * Called when a task completes.
         */
        synchronized void finish(long took) {
            // A finish without a matching start leaves currentCount at zero instead of going
            // negative.
            if (currentCount > 0) {
                currentCount--;
            }
            totalTimeMs += took;
        }

        synchronized long getAverageMs() {
            if (totalCount == 0) {
                return 0;
            }
            // Uses integer division: 7 ms in total over 2 tasks gives 3.
            return (totalTimeMs / totalCount);
        }

        synchronized int getCurrent() {
            return currentCount;
        }

        synchronized int getMax() {
            return maxCount;
        }

        synchronized int getTotal() {
            return totalCount;
        }

        /**
         * Called when onBackground starts.
         */
        synchronized void start() {
            currentCount++;
            totalCount++;
            // maxCount keeps the highest number of tasks with this tag that were running at the
            // same time.
            if (currentCount > maxCount) {
                maxCount = currentCount;
            }
        }

    }

    /**
     * Keyed by the combined parentTag-taskName string, so every task that shares both names also
     * shares one TaskStats.
     */
    private static final ConcurrentHashMap<String, TaskStats> sStats = new ConcurrentHashMap<>();

    private static final CounterLogger sLogCounter = new CounterLogger(TAG, 20);

    public TimedAsyncTask(String parentTag, String taskName) {
        mParentTag = parentTag;
        mTaskName = taskName;
        // For parent "Sync" and task "Load", the tag is "Sync-Load".
        mTag = mParentTag + '-' + mTaskName;
    }

    /**
     * Called when a task completes.
     */
    public static void deregisterTask(String tag, long took) {
        final TaskStats ts = sStats.get(tag);
        if (ts != null) {
            ts.finish(took);
        } else {
            Logger.warn(TAG, "deregisterTask no task", tag);
        }
    }

    public static void dumpStats(StringBuilder sb) {
        sb.append("Task").append(",");
        sb.append("Current").append(",");
        sb.append("Max").append(",");
        sb.append("Total").append(",");
        sb.append("AvgMs");
        sb.append("\n");

        // Iteration over a ConcurrentHashMap is weakly consistent, so a tag registered during the
        // dump may or may not appear in it.
        for (Map.Entry<String, TaskStats> entry : sStats.entrySet()) {
            final String tag = entry.getKey();
            final TaskStats ts = entry.getValue();
            sb.append(tag).append(",");
            sb.append(ts.getCurrent()).append(",");
            sb.append(ts.getMax()).append(",");
            sb.append(ts.getTotal()).append(",");
            sb.append(ts.getAverageMs()).append(",");
            sb.append("\n");
        }
    }

    /**
     * Called when onBackground starts.
     */
    public static void registerTask(String tag) {
        // The first start for a tag creates its entry, and later starts reuse it.
        TaskStats ts = sStats.get(tag);
        if (ts == null) {
            ts = new TaskStats();
            sStats.put(tag, ts);
        }
        ts.start();
    }

    private final String mParentTag;

    private final String mTaskName;

    private final String mTag;

    private long mStartTimeMs;

    @SafeVarargs
    @Override
    protected final Result doInBackground(Params... params) {
        // Measures the time from start or startSerial until the worker thread began, which is the
        // queue delay.
        final long tookQueued = TimePeriod.elapsedSince(mStartTimeMs);
        Logger.trace(mParentTag, "<< AsyncTask", mTaskName, "onBackground", tookQueued + "ms");
        sLogCounter.increment();

        registerTask(mTag);
        return onBackground(params);
    }

    @Override
    protected final void onCancelled(Result result) {
        // A zero start time means neither start nor startSerial ran, so the elapsed time below
        // would not measure this task.
        if (mStartTimeMs == 0) {
            Logger.assertFailed("Must be started with start/startSerial");
        }

        // This value covers both the queue wait and the run time, because it is measured from the
        // start call.
        final long took = TimePeriod.elapsedSince(mStartTimeMs);
        Logger.trace(mParentTag, "<< AsyncTask", mTaskName, "onComplete (cancelled) took", took + "ms");
        deregisterTask(mTag, took);
        onComplete(result, true);
    }

    @Override
    protected final void onPostExecute(Result result) {
        if (mStartTimeMs == 0) {
            Logger.assertFailed("Must be started with start/startSerial");
        }
        final long took = TimePeriod.elapsedSince(mStartTimeMs);
        Logger.trace(mParentTag, "<< AsyncTask", mTaskName, "onComplete took", took + "ms");
        deregisterTask(mTag, took);
        onComplete(result, false);
    }

    /**
     * Runs on a background thread.
     *
     * @return the result
     */
    protected abstract Result onBackground(Params[] params);

    /**
     * Called on UI thread after background task completes.
     *
     * @param result  result of background task
     * @param cancelled true if cancel() was called
     */
    protected void onComplete(Result result, boolean cancelled) {
    }

    @SafeVarargs
    public final TimedAsyncTask<Params, Progress, Result> start(Params... params) {
        Logger.debug(mParentTag, ">> AsyncTask", mTaskName, "start");
        mStartTimeMs = TimePeriod.nowMillis();
        // THREAD_POOL_EXECUTOR lets tasks run in parallel, whereas execute in startSerial uses
        // AsyncTask's default serial executor.
        executeOnExecutor(THREAD_POOL_EXECUTOR, params);
        return this;
    }

    @SafeVarargs
    public final TimedAsyncTask<Params, Progress, Result> startSerial(Params... params) {
        Logger.debug(mParentTag, ">> AsyncTask", mTaskName, "start");
        mStartTimeMs = TimePeriod.nowMillis();
        execute(params);
        return this;
    }

    /**
     * Returns the combined parentTag-taskName tag that is used as the stats key.
     */
    protected final String TAG() {
        return mTag;
    }

}
