/*
 * Plain mutable holder for one sample's geometry and metrics, with package-visible fields and no
 * behavior.
 */
package com.lanteza.meter;

final class SampleRecord {

  float    startX;
  float    startY;
  float    endX;
  float    endY;
  float    width;
  float    height;
  float    speed;
  float    pace;
  int      count;
  int      index;
  short    heartRate;
  short    cadence;
  short    power;
  short    altitude;
  short    temperature;
  boolean  isPaused;
}
