/*
 * Maps auto-pause settings to their stored integers and back; fromValue looks the integer up in a
 * table built once when the enum loads.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;
import java.util.Iterator;

enum AutoPauseMode {
   Off(0),
   OnIPodPause(1),
   OnEveryClick(2);

   private static final SparseArray<AutoPauseMode> lookup;
   private final int value;

   static {
      lookup = new SparseArray();
      Iterator iterator = EnumSet.allOf(AutoPauseMode.class).iterator();

      while(iterator.hasNext()) {
         AutoPauseMode mode = (AutoPauseMode)iterator.next();
         if (lookup.get(mode.getValue()) == null) {
            lookup.put(mode.getValue(), mode);
         }
      }

   }

   private AutoPauseMode(int value) {
      this.value = value;
   }

   /**
    * Returns null for any value other than 0, 1 or 2, because SparseArray.get yields null for a
    * missing key.
    */
   static AutoPauseMode fromValue(int value) {
      return (AutoPauseMode)lookup.get(value);
   }

   int getValue() {
      return this.value;
   }
}
