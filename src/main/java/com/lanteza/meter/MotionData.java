package com.lanteza.meter;

import android.util.SparseArray;

/**
 * Motion records of a run (the motionBlob rows), cached per run ID. Only sets already in the cache
 * are returned by get; the run time end limits which records count for the run.
 */
final class MotionData {
    private static final SparseArray<MotionData> cache = new SparseArray<>();

    /**
     * Starts at -1.0 until setRunTimeEnd is called.
     */
    private double runTimeEnd = -1.0;

    /**
     * Null for a run that is not cached; get never creates an entry.
     */
    static MotionData get(int runID) {
        return cache.get(runID);
    }

    static void clearCache(int runID) {
        cache.remove(runID);
    }

    void setRunTimeEnd(double runTimeEnd) {
        this.runTimeEnd = runTimeEnd;
    }
}
