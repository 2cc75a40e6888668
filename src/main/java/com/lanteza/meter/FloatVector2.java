/*
 * Mutable two-float value built only through static factories; fromDoubles narrows each double to
 * float, and isZero compares both parts exactly with zero.
 */
package com.lanteza.meter;

final class FloatVector2 {
  float x;
  float y;

  private FloatVector2() {
  }

  static FloatVector2 fromDoubles(double x, double y) {
    FloatVector2 fv = new FloatVector2();
    fv.x = (float) x;
    fv.y = (float) y;
    return fv;
  }

  static FloatVector2 of(float x, float y) {
    FloatVector2 fv = new FloatVector2();
    fv.x = x;
    fv.y = y;
    return fv;
  }

  static FloatVector2 zero() {
    return of(0.0f, 0.0f);
  }

  boolean isZero() {
    return this.x == 0.0f && this.y == 0.0f;
  }


}
