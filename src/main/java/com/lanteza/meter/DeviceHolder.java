package com.lanteza.meter;

// Index range that also carries a sensor's settings.
final class DeviceHolder extends IndexRange {
  // The device associated with the index range.
  Sensor2 device;
  // True when the power of a one-sided sensor was doubled.
  boolean dual;
}
