/*
 * Timed value that also carries a Sensor2 settings object.
 */
package com.lanteza.meter;

final class ConfigHolder extends TimedValue {

    Sensor2 settings;
}
