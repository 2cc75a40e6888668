/*
 * Fixed set of colour choices, each carrying a numeric code from 0 to 25 that fromValue maps back
 * to its constant. The lookup table is filled once in declaration order and keeps the first
 * constant for each code.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum ThemeColor {
   None(0),
   SystemGray(1),
   SystemPink(2),
   SystemRed(3),
   SystemRedMusic(4),
   SystemOrange(5),
   SystemYellow(6),
   SystemGreen(7),
   SystemBlue(8),
   SystemBlue220(9),
   SystemBlue250(10),
   SystemPurple(11),
   AppRedOnBlack(12),
   AppRedOnWhite(13),
   AppOrangeOnBlack(14),
   AppOrangeOnWhite(15),
   AppYellowOnBlack(16),
   AppYellowOnWhite(17),
   AppGreenOnBlack(18),
   AppGreenOnWhite(19),
   AppBlueOnBlack(20),
   AppBlueOnWhite(21),
   AppPurpleOnBlack(22),
   AppPurpleOnWhite(23),
   AppWhiteOnBlack(24),
   AppBlackOnWhite(25);

   private final int value;

   ThemeColor(int value) {
      this.value = value;
   }

   int getValue() {
      return value;
   }

   /**
    * Filled after the constants exist, since enum constants are initialised before later static
    * fields and blocks.
    */
   private static final SparseArray<ThemeColor> byValue = new SparseArray<>();

   static {
      for (ThemeColor type : EnumSet.allOf(ThemeColor.class)) {
         if (byValue.get(type.getValue()) == null) {
            byValue.put(type.getValue(), type);
         }
      }
   }

   /**
    * Returns null for an unknown code; e.g. 7 gives SystemGreen, 26 gives null.
    */
   static ThemeColor fromValue(int value) {
      return byValue.get(value);
   }
}
