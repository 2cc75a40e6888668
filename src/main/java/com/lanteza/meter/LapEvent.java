/*
 * Names the lap events, each paired with a fixed integer code, and maps a code back to its
 * constant through a SparseArray filled once when the enum loads. fromCode returns null for a code
 * that no constant has, so Unknown comes back only for -1.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum LapEvent {
   OnStart      (0),
   OnStop       (1),
   OnContinue   (2),
   OnDone       (3),
   AtTimeInterval    (4),
   AtDistanceInterval      (5),
   EndSplit     (6),
   EndInterval  (7),
   Unknown      (-1);

   private final int code;
   private static final SparseArray<LapEvent> codeLookup = new SparseArray<>();

   static {
      for (LapEvent color : EnumSet.allOf(LapEvent.class)) {
         if (codeLookup.get(color.getCode()) == null) {
            codeLookup.put(color.getCode(), color);
         }
      }
   }

   static LapEvent fromCode(int code) {
      return codeLookup.get(code);
   }

   LapEvent(int code) {
      this.code = code;
   }

   int getCode() {
      return this.code;
   }
}
