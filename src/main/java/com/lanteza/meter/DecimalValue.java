/*
 * Holds an exact BigDecimal as a chart ValueItem; its height is that value converted to double, so
 * precision can be lost.
 */
package com.lanteza.meter;

import java.math.BigDecimal;

final class DecimalValue extends ValueItem {
    private final BigDecimal value;

    DecimalValue(BigDecimal value) {
        this.value = value;
    }

    @Override
    double getHeight() {
        return value.doubleValue();
    }

    BigDecimal getValue() { return value; }
}
