/*
 * Answers whether a run was stopped at a given point, using the stop tiles from
 * BikeSpeedStopDetection searched by time offset. A point takes its state from the last tile at or
 * before it, and points outside the tile range take the state of the nearest end tile.
 */
package com.lanteza.meter;

final class StopStateSeries2 extends ValueSource {

    private final BikeSpeedStopDetection detector;

    static StopStateSeries2 create(final int runID) {
        if (!RunStore.isValidRunId(runID)) {
            return null;
        }
        final StopStateSeries2 sliderSeries = new StopStateSeries2(runID);
        return (sliderSeries.size2() == 0) ? null : sliderSeries;
    }

    /**
     * With zero tiles the answer is false. Between tiles the lower tile's type decides: with tiles
     * at 0 (Stop) and 50 (another type), 30 gives true and 60 gives false.
     */
    boolean isStoppedAt(double countIndex) {
        final AxisRange[] tiles = detector.getStops();
        if (tiles.length <= 0) {
            return false;
        }
        final AxisRange firstTile = tiles[0];
        if (countIndex <= firstTile.minValue) {
            return (firstTile.axis == EventType.Stop) || (firstTile.axis == EventType.AutoStop);
        }
        final AxisRange lastTile = tiles[tiles.length - 1];
        if (countIndex >= lastTile.minValue) {
            return (lastTile.axis == EventType.Stop) || (lastTile.axis == EventType.AutoStop);
        }
        final ValueSource.Bracket bracket = bracketAtTime(countIndex);
        final int index = bracket.index();
        if (index > -1) {
            return (tiles[index].axis == EventType.Stop) || (tiles[index].axis == EventType.AutoStop);
        }
        final int insertionIndex = bracket.lowerIndex();
        return (tiles[insertionIndex].axis == EventType.Stop) || (tiles[insertionIndex].axis == EventType.AutoStop);
    }

    @Override
    int size2() {
        // Zero when the detector is missing makes create return null.
        return (detector != null) ? detector.getCount() : 0;
    }

    @Override
    double timeOffsetAtIndex(final int index) {
        return detector.getStops()[index].minValue;
    }

    private StopStateSeries2(final int runID) {
        super(runID);
        detector = BikeSpeedStopDetection.getForRun(runID);
    }

}
