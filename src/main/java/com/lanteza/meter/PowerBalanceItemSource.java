/*
 * Cache hook that builds each run's entry with RunAltitude.create and treats an entry as expired
 * whenever its refresh() returns true.
 */
package com.lanteza.meter;

final class PowerBalanceItemSource extends ItemCache {

    @Override
    RunBase createEntry(int runId) {
        return RunAltitude.create(runId);
    }

    @Override
    boolean isExpired(RunBase cached) {
        return ((RunAltitude) cached).refresh();
    }
}
