/*
 * Base class for receivers of metric events. A subclass must answer isActive and isReady and may
 * override any other callback; every other callback here has an empty body, so an event the
 * subclass does not handle is simply dropped. Values arrive in the type shown: int for heart rate,
 * power, cadence and step counts, long for wheel and crank revolution counts, and double for
 * times, distances and ratios. Many callbacks also take a MetricType4 naming the field, and
 * distance-based ones take a DistanceUnit2. The onEmpty variants carry no value, only their
 * context arguments.
 */
package com.lanteza.meter;

abstract class SeriesListener {
    /**
     * Abstract, so every concrete subclass must define it; nothing in this class reads it.
     */
    abstract boolean isActive();

    /**
     * Takes a MetricType4, so readiness can be answered per field.
     */
    abstract boolean isReady(MetricType4 field);

    /**
     * Overriding is optional, and calling super from an override does nothing.
     */
    void onEmptyCompetitorTime() {
    }

    void onEmptyGrade() {
    }

    void onEmptyCompetitorDistance(DistanceUnit2 units) {
    }

    void onClimbSpeedQuantum(int quantum) {
    }

    void onPeakPower(int power, MetricType4 field) {
    }

    void onTotalTime(double seconds, MetricType4 field) {
    }

    void onEmptyCalories(MetricType4 field) {
    }

    void onRoute(String routeName, boolean isPath) {
    }

    void onRange(double startSecs, double endSecs) {
    }

    void onPowerVariability(double ratio, MetricType4 field) {
    }

    void onAverage(double startSecs, MetricType4 field) {
    }

    void onHeartRate(int heartRate, MetricType4 field) {
    }

    void onGroupEnd(int value, MetricType4 field) {
    }

    void onDistance(double value, MetricType4 field) {
    }

    void onStepCadence(int cadence, MetricType4 field) {
    }

    /**
     * The unit arrives with the difference, whereas onCompetitorTime takes only an index and a
     * difference.
     */
    void onCompetitorDistance(int competitorIndex, double difference, DistanceUnit2 units) {
    }

    void onLapEnd(MetricType4 field) {
    }

    void onIndexStart(int index, MetricType4 field) {
    }

    void onScale(double scale, DistanceUnit2 units, MetricType4 point) {
    }

    void onBatteryLevel(double level) {
    }

    void onClimbSpeed(double climbSpeed, DistanceUnit2 units) {
    }

    void onWheelRpm(int rpm, MetricType4 field) {
    }

    void onMarkStart(double value) {
    }

    void onStepCount(int steps, MetricType4 field) {
    }

    /**
     * onEmptyTimeFromMark is the value-less form, with the same mode and field arguments.
     */
    void onTimeFromMark(double difference, ComparisonMode mode, MetricType4 field) {
    }

    void onEmptyTimeFromMark(ComparisonMode mode, MetricType4 field) {
    }

    void onEmptyDistanceFromMark(ComparisonMode mode, DistanceUnit2 units, MetricType4 field) {
    }

    void onScaleEnd(double segment, DistanceUnit2 distance, MetricType4 rank) {
    }

    void onDistanceFromMark(double difference, ComparisonMode mode, DistanceUnit2 units, MetricType4 field) {
    }

    void onDistanceEnd(double value, MetricType4 field) {
    }

    void onRangeStart(DistanceUnit2 distance, MetricType4 point, MetricType4 rank) {
    }

    void onRangeEnd(DistanceUnit2 distance, MetricType4 point, MetricType4 rank) {
    }

    void onOdometer(DistanceUnit2 units, MetricType4 field) {
    }

    void onGearInfo(String name, double distance, DistanceUnit2 units, MetricType4 field) {
    }

    void onText(String text, MetricType4 field) {
    }

    void onBatteryUsage(double usage) {
    }

    void onTemperature(double temperature, MetricType4 field) {
    }

    void onTimestamp(TimePoint time, MetricType4 field) {
    }

    void onStoppedTime(double seconds, MetricType4 field) {
    }

    void onValueSpan(double segment, DistanceUnit2 distance, MetricType4 active, MetricType4 rank) {
    }

    void onRemainingDistance(double distance, DistanceUnit2 units, MetricType4 field) {
    }

    void onWheelRevs(long revs, MetricType4 field) {
    }

    void onCalories(double calories, MetricType4 field) {
    }

    void onValue(double value, MetricType4 field) {
    }

    void onActivityTypeOdometer(ActivityType activityType, DistanceUnit2 units, MetricType4 field) {
    }

    void onCompetitorTime(int competitorIndex, double difference) {
    }

    void onActivityOdometer(int activityId, DistanceUnit2 units, MetricType4 field) {
    }

    void onIndexedUpdate(int index, DistanceUnit2 units, MetricType4 rank) {
    }

    void onClockTime(TimePoint time, MetricType4 field) {
    }

    void onPowerScore(int score, MetricType4 field) {
    }

    void onAverageSpan(double segment, DistanceUnit2 distance, MetricType4 active, MetricType4 rank) {
    }

    void onCrankRevs(long revs, MetricType4 field) {
    }

    void onCycleCadence(int cadence, MetricType4 field) {
    }

    void onPower(int power, MetricType4 field) {
    }

    void onDirection(RunModel.CompassDirection direction) {
    }

    void onGrade(double grade) {
    }

    void onPowerBalance(int balance, MetricType4 field) {
    }

    /**
     * Sent instead of onClimbSpeed when no climb speed is available.
     */
    void onEmptyClimbSpeed() {
    }

    /**
     * Takes no arguments, like onEmptyClimbSpeed above it.
     */
    void onEmptyClimbSpeedQuantum() {
    }

    void onBadGpsTime(double seconds) {
    }

    void onRouteOdometer(int routeId, DistanceUnit2 units, MetricType4 field) {
    }

    void onIntensity(double value, MetricType4 field) {
    }

    void onPowerOutput(double output, MetricType4 field) {
    }

    void onRemainingTime(double value, MetricType4 field) {
    }

    void onRunTime(double startSecs, double endSecs) {
    }

    void onRunTimeValue(double value, MetricType4 field) {
    }

    void onRangeUpdate2(double value, DistanceUnit2 units, MetricType4 field, MetricType4 other) {
    }
}
