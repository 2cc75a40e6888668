/*
 * Holds a distance together with its unit and a metric flag, and uses a dirty flag to track
 * whether any of them changed after construction. Each setter marks the object dirty, and only
 * setDirty clears it. format converts either the stored value or a given value to the current unit
 * through AppUtils, using the unit's precision adjustment.
 */
package com.lanteza.meter;

final class DistanceValue
{
    
    private boolean metric;
    private double value;
    private DistanceUnit unit;
    private boolean dirty;
    
    DistanceValue(boolean metric, double value, DistanceUnit unit) {
        this.metric = metric;
        this.value = value;
        this.unit = unit;
        dirty = false;
    }
    
    String format() {
        return format(value);
    }
    
    /**
     * The given value is formatted with this object's unit and flag rather than its stored value,
     * so callers can format other numbers the same way.
     */
    String format(double value) {
        // with the flag set the value is scaled by pi before conversion
        double userUnits = AppUtils.toDisplayDistance(metric ? value * 3.141592653589793 : value, unit);
        return AppUtils.formatDistance(userUnits, unit, getPrecisionAdjust(), true);
    }
    
    boolean isDirty() {
        return dirty;
    }
    
    /**
     * Millimeters get 4 decimals, Inches get 2, and every other unit gets 0.
     */
    int getDecimals() {
        switch (unit) {
            case Millimeters:
                return 4;
            case Inches:
                return 2;
        }
        return 0;
    }
    
    int getPrecisionAdjust() {
        switch (unit) {
            case Inches:
                return 2;
        }
        return 0;
    }
    
    void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
    
    void setMetric(boolean metric) {
        this.metric = metric;
        dirty = true;
    }
    
    boolean isMetric() {
        return metric;
    }
    
    DistanceUnit getUnit() {
        return unit;
    }
    
    void setUnit(DistanceUnit unit) {
        this.unit = unit;
        dirty = true;
    }
    
    double getValue() {
        return value;
    }
    
    void setValue(double value) {
        this.value = value;
        dirty = true;
    }
    
}
