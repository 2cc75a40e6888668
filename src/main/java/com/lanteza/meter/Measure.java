/*
 * Mutable holder for a single double value.
 */
package com.lanteza.meter;

final class Measure {
    double value;

    Measure(double d) {
        value = d;
    }
}
