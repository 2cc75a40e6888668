/*
 * Item cache whose entries are per-run elevation data, expired whenever the entry's refresh
 * returns true.
 */
package com.lanteza.meter;

final class SegmentAdapter extends ItemCache {

    @Override
    RunBase createEntry(int id) {
        return ElevationData.forRun( id );
    }

    @Override
    boolean isExpired(RunBase obj) {
        ElevationData segment = (ElevationData)obj;
        return segment.refresh();
    }
}
