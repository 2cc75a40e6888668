/*
 * Cache whose entries for an index are created by StepRunData.load and count as expired when their
 * refresh call returns true.
 */
package com.lanteza.meter;

final class SelectableSeriesFactory extends ItemCache {
    SelectableSeriesFactory() {
    }

    @Override
    RunBase createEntry(int i) {
        return StepRunData.load(i);
    }

    @Override
    boolean isExpired(RunBase runBase) {
        // The cast assumes every entry came from createEntry above.
        return ((StepRunData) runBase).refresh();
    }
}
