/*
 * Mutable holder for an axis's minimum, maximum, step and event type.
 */
package com.lanteza.meter;

final class AxisRange {
    float minValue;
    float maxValue;
    float step;
    EventType axis;

    AxisRange() {
    }
}
