/*
 * A Spacer holding one double that is fixed at construction.
 */
package com.lanteza.meter;

final class FixedDoubleValue extends Spacer {
    private final double value;

    FixedDoubleValue(double value) {
        this.value = value;
    }
}
