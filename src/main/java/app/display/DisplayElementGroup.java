/*
 * Element that holds child DisplayElements in a mutable list, reports type 0xFF and serializes to
 * null.
 */
package app.display;

import android.annotation.SuppressLint;

import app.logging.TagLogger;

import java.util.ArrayList;
import java.util.List;

public class DisplayElementGroup extends DisplayElement {


   private static final TagLogger logger2 = new TagLogger("DisplayElementGroup");
   private final List<DisplayElement> elements = new ArrayList<>();

   public List<DisplayElement> getElements() {
      // Returns the live list; callers add children through it.
      return this.elements;
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder("DisplayElementGroup [");
      builder.append("type=group");
      builder.append(", elements=");
      builder.append(this.elements);
      builder.append(", key=");
      builder.append(this.getKey());
      String s = ", frame=" + this.getFrame();
      builder.append(s);
      builder.append("]");
      return builder.toString();
   }

   @Override  // app.display.DisplayElement
   @SuppressLint("WrongConstant")
   protected int getType() {
      // 0xFF is the largest value the single type byte in DisplayElement.toBinary can carry.
      return 0xFF;
   }

   @Override
   public byte[] toBinary(int version) {
      // serializeElements drops null results, so a group in an element list adds neither bytes nor
      // count.
      return null;
   }

}
