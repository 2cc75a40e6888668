/*
 * Abstract base for page elements on top of DisplayElement2, adding a parent group, a page, a
 * property map, and visibility and enabled flags. Subclasses supply the type byte that toBinary
 * writes first, and getUpdateData builds per-property update payloads that start with the element
 * id.
 */
package app.display;

import app.logging.TagLogger;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class DisplayElement extends DisplayElement2 {


   private int key2;
   private static final TagLogger logger = new TagLogger("DisplayElement");
   private DisplayElementGroup parent;
   private DisplayPage page;
   private Map<String, String> properties;
   private boolean visible;
   private Boolean enabled;


   public DisplayElement() {
      super();
      this.parent = null;
      this.page = null;
      this.properties = new HashMap<>();
      // enabled is a Boolean left null here, which keeps it distinct from false.
      this.enabled = null;
   }

   @Override // app.display.DisplayElement2
   public byte[] toBinary(int version) {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      stream.write(this.getType());
      stream.write(this.getElementId());
      int visibleFlag = 0;
      if(this.visible) {
         visibleFlag = 1;
      }
      stream.write(visibleFlag);
      throw null;
   }

   public int getKey2() {
      return this.key2;
   }

   public List<Integer> getFrame() {
      throw null;
   }


   public String getFullKey() {
      // Qualifies the key by one parent level only: parent key "grp" and key "btn" give "grp.btn",
      // and with no parent the plain key is returned.
      return this.parent == null ? this.getKey() : this.parent.getKey() + "." + this.getKey();
   }

   protected abstract int getType();

   public ByteArrayOutputStream getUpdateData(int property) {
      switch(property) {
         case 1: {
            logger.info("updateDataForProperty", property);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(this.getElementId());
            stream.write(property);
            throw null;
         }
         case 9: {
            logger.info("updateDataForProperty", property);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // ByteArrayOutputStream.write keeps only the low 8 bits, so an id above 255 is
            // truncated in this payload.
            stream.write(this.getElementId());
            stream.write(property);
            // Payload for property 9 is three bytes: element id, 9, then 1 if visible or 0 if not.
            stream.write(this.visible ? 1 : 0);
            return stream;
         }
         default: {
            // Properties other than 1 and 9 yield null rather than an empty stream.
            return null;
         }
      }
   }
}
