package com.lanteza.meter;

/**
 * A bike's wheel size: the diameter in meters, the unit it is shown in, and whether it is shown
 * as a circumference (the metric flag).
 */
final class WheelSize {
    private boolean metric;
    private double value;
    private DistanceUnit unit;
    /**
     * Set by every setter but not by the constructor; only setDirty clears it.
     */
    private boolean dirty;

    WheelSize(boolean metric, double value, DistanceUnit unit) {
        this.metric = metric;
        this.value = value;
        this.unit = unit;
    }

    boolean isMetric() {
        return metric;
    }

    void setMetric(boolean metric) {
        this.metric = metric;
        this.dirty = true;
    }

    double getValue() {
        return value;
    }

    void setValue(double value) {
        this.value = value;
        this.dirty = true;
    }

    DistanceUnit getUnit() {
        return unit;
    }

    void setUnit(DistanceUnit unit) {
        this.unit = unit;
        this.dirty = true;
    }

    boolean isDirty() {
        return dirty;
    }

    void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Digits before the point when entering a size: millimeters reach four, inches three.
     */
    int getDecimals() {
        // The millimeter input allows one more digit than inches.
        return (unit == DistanceUnit.Millimeters) ? 4 : 3;
    }

    /**
     * Digits after the point when entering or showing a size.
     */
    int getPrecisionAdjust() {
        return (unit == DistanceUnit.Millimeters) ? 1 : 2;
    }

    /**
     * A diameter in meters as text in this unit, times π when shown as a circumference.
     */
    String formatSize(double size) {
        // For example, a 0.7 m diameter with the metric flag set is shown as about 2.199 m before
        // unit conversion.
        double shown = metric ? size * Math.PI : size;
        // The unit's precision is passed here, so input and display keep the same number of
        // decimals.
        return AppUtils.formatDistance(AppUtils.toDisplayDistance(shown, unit), unit, getPrecisionAdjust(), true);
    }

    String format() {
        return formatSize(value);
    }
}
