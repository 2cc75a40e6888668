/*
 * Mutable holder for one weather reading and a validity flag.
 */
package com.lanteza.meter;

final class TemperatureSample {
    float temperature;
    float feelsLike;
    float humidity;
    float pressure;
    boolean valid;
}
