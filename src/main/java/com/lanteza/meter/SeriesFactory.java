/*
 * Cache whose entries for an index are created by BikeSpeedStopDetection.load.
 */
package com.lanteza.meter;

final class SeriesFactory extends ItemCache {
    SeriesFactory() {
    }

    @Override
    RunBase createEntry(int i) {
        return BikeSpeedStopDetection.load(i);
    }
}
