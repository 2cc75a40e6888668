/*
 * Creates track records for valid run ids only and returns null otherwise. A finished track with
 * no samples reports one summary sample instead of being empty.
 */
package com.lanteza.meter;

final class OptionalSeries extends TrackRecord {

    static TrackRecord create(final int trackId) {
        return createWithCoords(trackId, -1.0, -1.0, false);
    }

    static TrackRecord createWithCoords(
            final int trackId,
            final double minLatitude,
            final double minLongitude,
            final boolean liveUpdate) {
        TrackRecord track = null;
        if (RunStore.isValidRunId(trackId)) {
            track = new OptionalSeries();
            track.init(trackId, minLatitude, minLongitude, liveUpdate);
        }
        return track;
    }

    /**
     * Live tracks keep their true count, even zero. A stored track with 0 samples reports a count
     * of 1, and index 0 yields the summary sample.
     */
    private boolean hasNoData() {
        return (!isLive()) && (super.getCount() == 0);
    }

    @Override
    int getCount() {
        return hasNoData() ? 1 : super.getCount();
    }

    @Override
    IntervalInfo getSampleAt(final int index) {
        return hasNoData() ? buildSummarySample() : super.getSampleAt(index);
    }
}
