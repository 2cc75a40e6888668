/*
 * Maps a button flag (0, 1, 2, 4, 8 or 16) to its configured key name and turns that name into a
 * one-byte key code for serialization.
 */
package app.display;

import app.logging.TagLogger;

import java.util.Locale;

public class DisplayButtonConfig {
   private static final TagLogger logger = new TagLogger("DisplayButtonCfg");
   private String downKeyName;
   private String leftKeyName;
   private String noneKeyName;
   private String rightKeyName;
   private String upKeyName;
   private String centerKeyName;

   public String getKeyName(int button) {
      switch(button) {
         case 0: {
            return this.noneKeyName;
         }
         case 1: {
            return this.leftKeyName;
         }
         case 2: {
            return this.rightKeyName;
         }
         case 4: {
            return this.upKeyName;
         }
         case 8: {
            return this.downKeyName;
         }
         case 16: {
            return this.centerKeyName;
         }
         default: {
            // Any other value, including a combined flag such as 3, throws AssertionError.
            throw new AssertionError("Unexpected enum constant " + button);
         }
      }
   }

   public byte getKeyCode(int button) {
      String name = this.getKeyName(button);
      if(name != null) {
         // Locale.US keeps case folding independent of the device locale; with the trim, "
         // HardwarePageLeft " yields 1.
         String normalized
                 = name.toLowerCase(Locale.US).trim();
         if(normalized.equals("hardwarepageleft")) {
            return 1;
         }
         if(normalized.equals("hardwarepageright")) {
            return 2;
         }
      }
      // A null name or any other name gives 0.
      return 0;
   }
}
