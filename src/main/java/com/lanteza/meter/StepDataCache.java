package com.lanteza.meter;

/**
 * Builds cache entries for ids by loading their step data through StepRunData.
 */
final class StepDataCache extends ItemCache {
    /**
     * The entry is whatever StepRunData.load returns for the id.
     */
    @Override
    RunBase createEntry(int id) {
        return StepRunData.load(id);
    }
}
