/*
 * Supplies an ItemCache with per-run ElevationData entries, treating one as expired whenever its
 * refresh() returns true.
 */
package com.lanteza.meter;

final class ChannelProvider extends ItemCache {
    @Override
    boolean isExpired(RunBase entry) {
        return ((ElevationData) entry).refresh();
    }

    @Override
    ElevationData createEntry(int runId) {
        return ElevationData.forRunWithFlag(runId);
    }
}
