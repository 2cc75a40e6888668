/*
 * Wraps a run's tile list from ShoeSelection, where each tile pairs a count value (maxValue), a
 * time offset (minValue), a step and an event type, and maps between the two axes by searching and
 * linear interpolation. The factories return null for an invalid run id or when size2() is zero.
 * getDistanceAt and getCorrection go from count to time offset; getElevationAt goes from time
 * offset to step, and countAtTime turns that into a count by subtracting the step.
 */
package com.lanteza.meter;

final class AltitudeSeries6 extends ValueSource {

    private final ShoeSelection data;

    static AltitudeSeries6 create(final int runID) {
        if (!RunStore.isValidRunId(runID)) {
            return null;
        }
        final AltitudeSeries6 series = new AltitudeSeries6(runID);
        return (series.size2() == 0) ? null : series;
    }

    static AltitudeSeries6 createWith(final int runID, final boolean flag) {
        if (!RunStore.isValidRunId(runID)) {
            return null;
        }
        final AltitudeSeries6 series = new AltitudeSeries6(runID, flag);
        return (series.size2() == 0) ? null : series;
    }

    /**
     * Offset of the mapped value from the input, e.g. input 15 mapping to 18.5 gives 3.5.
     */
    double getCorrection(final double distance) {
        return getDistanceAt(distance) - distance;
    }

    /**
     * Before the first tile this returns that tile's minValue, and past the last it extends
     * one-for-one: last tile maxValue 100, minValue 120, input 130 gives 150. Between tiles it
     * interpolates: lower (maxValue 10, minValue 12), upper (20, 25) and input 15 give 12 + 0.5 ×
     * 13 = 18.5.
     */
    double getDistanceAt(final double time) {
        final ShoeSelection metrics = data;
        final AxisRange[] tiles = metrics.getTiles();
        if (tiles == null) {
            return 0d;
        }
        final int count = metrics.getCount();
        if (count <= 0) {
            return 0d;
        }
        final AxisRange firstTile = tiles[0];
        if (time <= firstTile.maxValue) {
            return firstTile.minValue;
        }
        final AxisRange lastTile = tiles[count - 1];
        if (time >= lastTile.maxValue) {
            return lastTile.minValue + time - lastTile.maxValue;
        }
        // An index above -1 means the input hit a tile exactly, so no interpolation is needed.
        final ValueSource.Bracket bracket = bracketAtCount(time);
        final int index = bracket.index();
        if (index > -1) {
            return tiles[index].minValue;
        }
        final int lowerIndex = bracket.lowerIndex();
        final int upperIndex = bracket.upperIndex();
        final AxisRange lowerTile = tiles[lowerIndex];
        final AxisRange upperTile = tiles[upperIndex];
        final double fracDist = (time - lowerTile.maxValue) /
                (upperTile.maxValue - lowerTile.maxValue);
        return lowerTile.minValue + fracDist * (upperTile.minValue - lowerTile.minValue);
    }

    /**
     * Returns a tile's step for a time offset; past the last tile the step keeps growing with time
     * only if that tile is Stop or AutoStop, otherwise it is held.
     */
    double getElevationAt(final double t) {
        final ShoeSelection data = this.data;
        if (data == null) return 0d;
        final AxisRange[] tiles = data.getTiles();
        if (tiles == null) return 0d;
        final int count = tiles.length;
        if (count <= 0) return 0d;
        final AxisRange firstTile = tiles[0];
        if (t <= firstTile.minValue) return firstTile.step;

        final AxisRange lastTile = tiles[count - 1];
        if (t >= lastTile.minValue) {
            // Given the check above, this is true only when t equals the last tile's minValue
            // exactly.
            if (t <= lastTile.minValue) return lastTile.step;
            if ((lastTile.axis == EventType.Stop) || (lastTile.axis == EventType.AutoStop)) {
                return lastTile.step + (t - lastTile.minValue);
            }
            return lastTile.step;
        }

        final ValueSource.Bracket bracket = bracketAtTime(t);
        final int index = bracket.index();
        if (index > -1) {
            return tiles[index].step;
        }
        final int lowerIndex = bracket.lowerIndex();
        final int upperIndex = bracket.upperIndex();
        final AxisRange lowerTile = tiles[lowerIndex];
        // Between tiles the step moves only when the lower tile is Stop or AutoStop: lower
        // (minValue 100, step 5, Stop) and upper (110, step 15) at t = 104 give 5 + 10 × 0.4 = 9;
        // with a non-stop lower tile the result stays 5.
        boolean lowerValid = (lowerTile.axis == EventType.Stop) || (lowerTile.axis == EventType.AutoStop);
        if (!lowerValid) return lowerTile.step;
        final AxisRange upperTile = tiles[upperIndex];
        double dist = (t - lowerTile.minValue) / (upperTile.minValue - lowerTile.minValue);
        return lowerTile.step + (upperTile.step - lowerTile.step) * dist;
    }

    @Override
    double countAtIndex(final int index) {
        final AxisRange[] tiles = data.getTiles();
        if (tiles == null) {
            return 0;
        }
        return tiles[index].maxValue;
    }

    @Override
    double countAtTime(final double t) {
        // With the example above, t = 104 gives 104 − 9 = 95.
        return t - getElevationAt(t);
    }

    @Override
    double timeOffsetAtIndex(final int index) {
        final AxisRange[] tiles = data.getTiles();
        if (tiles == null) {
            return 0;
        }
        return tiles[index].minValue;
    }

    @Override
    int size2() {
        // Both factories rely on this being zero to return null, which also covers a null data
        // object.
        return (data != null) ? data.getCount() : 0;
    }

    AltitudeSeries6(final int runID) {
        super(runID);
        data = ShoeSelection.createDefault(runID);
    }

    AltitudeSeries6(final int runID, final boolean flag) {
        super(runID);
        data = ShoeSelection.createWithOptions(runID, flag);
    }

}
