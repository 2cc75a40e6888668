/*
 * Supplies each cache entry by loading its id through StopDetection.load.
 */
package com.lanteza.meter;

class ChartSpanProvider extends ItemCache {
    @Override
    RunBase createEntry(int id) {
        return StopDetection.load(id);
    }
}
