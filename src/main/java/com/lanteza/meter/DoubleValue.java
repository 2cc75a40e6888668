/*
 * Stores a fixed height, set once at construction and returned by getHeight.
 */
package com.lanteza.meter;

final class DoubleValue extends ValueItem {
    private final double height;

    DoubleValue(double height_) {
        height = height_;
    }

    @Override
    double getHeight() {
        return height;
    }
}
