/*
 * Names metric kinds with fixed numeric codes. A static table filled at class load maps each code
 * back to its constant, keeping the first on a clash. fromCode returns null for codes not listed.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

// Discriminates between typed metrics.
enum MetricKind {
  None(0),
  Time(1),
  RunTime(2),
  Distance(3);

  private final int code;

  private static final SparseArray<MetricKind> byCode = new SparseArray<>();

  static {
    for (MetricKind value : EnumSet.allOf(MetricKind.class)) {
      if (byCode.get(value.getCode()) == null) {
        byCode.put(value.getCode(), value);
      }
    }
  }

  MetricKind(int code) {
    this.code = code;
  }

  static MetricKind fromCode(int code) {
    return byCode.get(code);
  }

  int getCode() {
    return this.code;
  }

}
