package com.lanteza.meter;

/**
 * Receiver for series events. Only isActive and isReady must be implemented, and every other
 * callback does nothing unless a subclass overrides it.
 */
abstract class SeriesListener {
    abstract boolean isActive();

    /**
     * Lets the listener report, per metric, whether it can accept events yet.
     */
    abstract boolean isReady(MetricType field);

    /**
     * The default no-op bodies let subclasses override only the events they care about.
     */
    void onReset() {
    }

    void onFinish() {
    }

    void onUnitsChanged(DistanceUnit units) {
    }

    void onCode(int code) {
    }

    void onCount(int count, MetricType field) {
    }

    void onItemValue(double value, MetricType field) {
    }

    void onItem(MetricType field) {
    }

    void onLabel(String value, boolean local) {
    }

    void onRange(double startSecs, double endSecs) {
    }

    void onSpeed(double startSecs, MetricType field) {
    }

    void onAverage(double startSecs, MetricType field) {
    }

    void onGroup(int value, MetricType field) {
    }

    void onGroupEnd(int value, MetricType field) {
    }

    void onDistance(double value, MetricType field) {
    }

    void onIndexEnd(int index, MetricType field) {
    }

    void onPairUnits(int value, double unitAmount, DistanceUnit units) {
    }

    void onLapEnd(MetricType field) {
    }

    void onIndexStart(int index, MetricType field) {
    }

    void onScale(double scale, DistanceUnit units, MetricType point) {
    }

    void onMark(double value) {
    }

    void onPointUnits(double value, DistanceUnit units) {
    }

    void onPointIndex(int index, MetricType field) {
    }

    void onMarkStart(double value) {
    }

    void onMarkEnd(int index, MetricType field) {
    }

    void onSegmentRange(double value, RankMode active, MetricType mainField) {
    }

    void onSegmentEnd(RankMode field, MetricType point) {
    }

    void onSegment(RankMode field, DistanceUnit units, MetricType point) {
    }

    void onScaleEnd(double segment, DistanceUnit distance, MetricType rank) {
    }

    void onSegmentScale(double segment, RankMode active, DistanceUnit distance, MetricType rank) {
    }

    void onDistanceEnd(double value, MetricType field) {
    }

    void onRangeStart(DistanceUnit distance, MetricType point, MetricType rank) {
    }

    void onRangeEnd(DistanceUnit distance, MetricType point, MetricType rank) {
    }

    void onRangeUpdate(DistanceUnit distance, MetricType rank) {
    }

    void onNamedValue(String value, double unitAmount, DistanceUnit units, MetricType field) {
    }

    void onNamed(String active, MetricType field) {
    }

    void onTick(double rank) {
    }

    void onTickValue(double value, MetricType field) {
    }

    void onSourceEnd(TimePoint rank, MetricType point) {
    }

    void onMarkValue(double value, MetricType field) {
    }

    void onValueSpan(double segment, DistanceUnit distance, MetricType active, MetricType rank) {
    }

    void onSpeedUnits(double startSecs, DistanceUnit units, MetricType field) {
    }

    void onTime(long rank, MetricType segment) {
    }

    void onPoint(double value, MetricType field) {
    }

    void onValue(double value, MetricType field) {
    }

    void onTyped(ActivityType type, DistanceUnit units, MetricType rank) {
    }

    void onPair(int value, double unitAmount) {
    }

    void onIndexed(int index, DistanceUnit units, MetricType rank) {
    }

    void onIndexedUpdate(int index, DistanceUnit units, MetricType rank) {
    }

    void onSource(TimePoint active, MetricType rank) {
    }

    void onStepCount(int value, MetricType field) {
    }

    void onAverageSpan(double segment, DistanceUnit distance, MetricType active, MetricType rank) {
    }

    void onElapsed(long rank, MetricType active) {
    }

    void onLevel(int value, MetricType field) {
    }

    void onCountEnd(int count, MetricType field) {
    }

    void onState(RunModel.CompassDirection active) {
    }

    void onOffset(double rank) {
    }

    void onCountStart(int count, MetricType field) {
    }

    /**
     * Brackets a pass of events together with onEnd.
     */
    void onBegin() {
    }

    void onEnd() {
    }
}
