/*
 * Attaches a mutable Sensor2 content reference to the timing data inherited from TimedIndex.
 */
package com.lanteza.meter;

final class ContentHolder extends TimedIndex {
    Sensor2 content;
}
