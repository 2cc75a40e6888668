/*
 * Pairs a count with a timestamp; the no-argument constructor sets both to -1.
 */
package com.lanteza.meter;

class TimedValue {
    int count;
    long timestamp;

    TimedValue() {
        count = -1;
        timestamp = -1;
    }

    TimedValue(int inCount, long inTimestamp) {
        count = inCount;
        timestamp = inTimestamp;
    }
}
