/*
 * Lists the export file formats, each with a fixed numeric code. A table built when the enum loads
 * maps a code back to its constant. fromCode returns null for unknown codes, and the first
 * constant wins if two share a code.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

// Enumerates the export file formats, keyed by numeric code.
enum ExportFormat2 {
  None(0),
  KML(1),
  GPX(2),
  CSV(3),
  TCX(4),
  FIT(5);

  private final int code;

  private static final SparseArray<ExportFormat2> byCode = new SparseArray<>();

  static {
    for (ExportFormat2 value : EnumSet.allOf(ExportFormat2.class)) {
      if (byCode.get(value.getCode()) == null) {
        byCode.put(value.getCode(), value);
      }
    }
  }

  ExportFormat2(int code) {
    this.code = code;
  }

  static ExportFormat2 fromCode(int code) {
    return byCode.get(code);
  }

  int getCode() {
    return this.code;
  }

}
