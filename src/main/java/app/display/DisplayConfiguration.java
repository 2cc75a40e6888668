/*
 * Turns a display layout into a byte array: pages with their elements, plus a secondary element
 * list looked up in SystemStringNames and a primary list looked up in SystemSoundNames.
 * getBinaryRepresentation chooses the format. Versions 1 and 2 number pages and elements by
 * position and write the short layout, while 3 and every other value assign key-based ids and
 * write the long layout with element-list blocks appended. Assignment writes ids into the page and
 * element objects in place, so it must run before any toBinary call; both paths do this
 * themselves, and a repeated call overwrites the earlier ids.
 */
package app.display;

import app.codec.ByteEncoder;
import app.logging.TagLogger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DisplayConfiguration {

   private static final TagLogger logger = new TagLogger("DisplayConfiguration");
   /**
    * Supplies the one-byte key codes written after the id in both layouts.
    */
   private DisplayButtonConfig buttonConfig;
   /**
    * Written as its getBytes() output preceded by one length byte.
    */
   private String configId;
   private final List<DisplayPage> extraPages;
   private final List<DisplayElement2> primaryElements;
   private final List<DisplayPage> pages;
   private final List<DisplayElement2> secondaryElements;
   private String displayName = "";
   private Map<String, String> attributes;

   public DisplayConfiguration() {
      super();
      this.buttonConfig = new DisplayButtonConfig();
      this.attributes = new HashMap();
      this.pages = new ArrayList();
      this.primaryElements = new ArrayList();
      this.secondaryElements = new ArrayList();
      this.extraPages = new ArrayList();
   }

   /**
    * For list type 1 (primary, SystemSoundNames) or 2 (secondary, SystemStringNames), gives each
    * element a sequence and an id. A positive system id gives sequence 1 with that id; otherwise
    * the element gets sequence 2 with a local id counted from 1 and reused for a repeated key.
    * Returns key to local id for the non-system keys only. Example: keys a, b, a with no system
    * ids get 1, 2, 1 and the map {a=1, b=2}. Types 0, 3 and 4 throw AssertionError.
    */
   private Map<String, Integer> buildIndexMap(int listType) {
      List elements;
      switch(listType) {
         case 0: 
         case 3:
         case 4: {
            throw new AssertionError(ListTypeNames.nameOf(listType));
         }
         case 1: {
            elements = this.primaryElements;
            break;
         }
         case 2: {
            elements = this.secondaryElements;
            break;
         }
         default: {
            elements = null;
         }
      }

      Map<String, Integer> map = new HashMap<>();
      int nextId = 1;
      for(Object item : elements) {
         DisplayElement2 element = (DisplayElement2)item;
         switch(listType) {
            case 0: 
            case 3: 
            case 4: {
               throw new AssertionError(ListTypeNames.nameOf(listType));
            }
            case 1: {
               Integer soundId = SystemSoundNames.soundIdForName(element.getKey());
               if(soundId > 0) {
                  element.setSequence(1);
                  element.setElementId(soundId);
               }
               else {
                  Integer knownId = map.get(element.getKey());
                  if(knownId != null) {
                     element.setSequence(2);
                     element.setElementId(knownId);
                  }
                  else {
                     element.setSequence(2);
                     element.setElementId(nextId);
                     map.put(element.getKey(), element.getElementId());
                     ++nextId;
                  }
               }
               break;
            }
            case 2: {
               Integer stringId = SystemStringNames.stringIdForName(element.getKey());
               if(stringId > 0) {
                  element.setSequence(1);
                  element.setElementId(stringId);
               }
               else {
                  Integer knownId = map.get(element.getKey());
                  if(knownId != null) {
                     element.setSequence(2);
                     element.setElementId(knownId);
                  }
                  else {
                     element.setSequence(2);
                     element.setElementId(nextId);
                     map.put(element.getKey(), element.getElementId());
                     ++nextId;
                  }
               }
               break;
            }
            default: {
            
            }
         }
      }
      return map;
   }

   /**
    * Positional numbering for versions 1 and 2: pages get 0, 1, 2 and so on in list order, and
    * each page's flattened elements restart at 0. The counters are bytes, so the 129th item wraps
    * to -128.
    */
   private void assignElementIndexes() {
      byte b = 0;
      for(Object item : this.pages) {
          DisplayPage page = (DisplayPage)item;
          byte b1 = (byte)(b + 1);
          page.setElementId(b);
         byte b2 = 0;
         for(Object child : page.getFlatElements()) {
        	 DisplayElement element = (DisplayElement) child;
            byte b3 = (byte)(b2 + 1);
            element.setElementId(b2);
            b2 = b3;
         }
         b = b1;
      }
   }

   /**
    * Key-based numbering for version 3. Pages are numbered by position, and each header is matched
    * by page title. A system sound id gives font 1 with that id as the style, and a title found
    * among the primary element keys gives font 2 with its local id; otherwise both are set to 255.
    */
   private void assignKeyIndexes() {
      // Running both buildIndexMap calls first also stamps ids onto the secondary and primary list
      // elements, which serializeV3 writes later.
      Map<String, Integer> stringIds = this.buildIndexMap(2);
      Map<String, Integer> soundIds = this.buildIndexMap(1);
      int index = 0;
      for(Object item : this.pages) {
          DisplayPage page = (DisplayPage)item;
         int nextIndex = index + 1;
         page.setElementId(index);
         Integer soundId = SystemSoundNames.soundIdForName(page.getTitle());
         if(soundId.intValue() != 0) {
            page.setHeaderFont(1);
            page.setHeaderStyle(soundId.intValue());
         }
         else {
            Integer knownSoundId = soundIds.get(page.getTitle());
            if(knownSoundId != null) {
               page.setHeaderFont(2);
               page.setHeaderStyle(knownSoundId.intValue());
            }
            else {
               page.setHeaderFont(255);
               page.setHeaderStyle(255);
            }
         }
         List elements = page.getFlatElements();
         int elementIndex = 0;
         // Each element is matched in turn. A system string id gives sequence 1, and a
         // DisplayElementString whose key is in the secondary map gives sequence 2 with that id.
         // Anything else gets sequence 0 and a per-page counter that advances only for these.
         // Example: [system X, string s mapped to 3, plain, plain] becomes (1,X), (2,3), (0,0),
         // (0,1).
         for(Object child : elements) {
             DisplayElement element =(DisplayElement)child;
             Integer stringId = SystemStringNames.stringIdForName(element.getKey()); 
             if(stringId != 0) {
                 element.setSequence(1);
                 element.setElementId(stringId);
                 
             }
             else {
                 Integer knownStringId = null;
            	if(element instanceof DisplayElementString) {
                    knownStringId = stringIds.get(element.getKey());
                 }

            	if(knownStringId != null) {
                    element.setSequence(2);
                    element.setElementId(knownStringId.intValue());
                   
            	}
            	else {
                element.setSequence(0);
                element.setElementId(elementIndex);
                ++elementIndex;
            	}
             }
         }
         index = nextIndex;
      }
   }

   /**
    * Writes one element-list block: the list type byte, then the body length and the element count
    * via ByteEncoder.toShortBytes, then the concatenated element bytes. Elements whose toBinary
    * returns null are neither written nor counted, so elements of 3 and 5 bytes plus a null give
    * length 8 and count 2. An empty list, or a type other than 1 or 2, yields no bytes at all, so
    * the block is left out of the output.
    */
   private byte[] serializeElements(int listType, int version) {
      try {
         List elements;
         switch(listType) {
            case 2: {
               elements = this.secondaryElements;
               break;
            }
            case 1: {
               elements = this.primaryElements;
               break;
            }
            default: {
               elements = null;
            }
         }
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         if(elements != null && !elements.isEmpty()) {
            int count = 0;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for(Object item : elements) {
                 DisplayElement2 element = (DisplayElement2)item;
                byte[] bytes = element.toBinary(version);
                if(bytes != null) {
                   ++count;
                   body.write(bytes);
                }
            }
            stream.write(listType);
            stream.write(ByteEncoder.toShortBytes(body.size()));
            stream.write(ByteEncoder.toShortBytes(count));
            stream.write(body.toByteArray());
         }
         return stream.toByteArray();
      }
      catch(Throwable throwable) {
         throw rethrow(throwable);
      }
     
   }

   /**
    * Short layout: a literal 1 even when version is 2, then the id length and bytes, the count 4
    * followed by the left, right, up and down key codes, the page count as one byte, and each
    * page's own bytes in list order.
    */
   private byte[] serializeV1(int version) {
       try {
           byte[] idBytes = this.configId.getBytes();
           ByteArrayOutputStream stream = new ByteArrayOutputStream();
           stream.write(1);
           stream.write(idBytes.length);
           stream.write(idBytes);
           stream.write(4);
           stream.write(this.buttonConfig.getKeyCode(1));
           stream.write(this.buttonConfig.getKeyCode(2));
           stream.write(this.buttonConfig.getKeyCode(4));
           stream.write(this.buttonConfig.getKeyCode(8));
           stream.write(this.pages.size());
           for (@SuppressWarnings("unused") DisplayPage page : this.pages) {
               DisplayPage current = page;
               stream.write(current.toBinary(version));
           }
           return stream.toByteArray();
       }
       catch(Throwable throwable) {
           throw rethrow(throwable);
       }
   }

   private byte [] serializeV3(int version) {
      try {
         logger.debug("binaryRepresentationForVersion3");
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         // The long layout starts with the version value itself, so the fallback branch writes the
         // unrecognized number here.
         stream.write(version);
         byte[] idBytes = this.configId.getBytes();
         stream.write(idBytes.length);
         stream.write(idBytes);
         // 5 counts the key codes that follow, this time including center (flag 16).
         stream.write(new byte[]{5, this.buttonConfig.getKeyCode(1), this.buttonConfig.getKeyCode(2), this.buttonConfig.getKeyCode(4), this.buttonConfig.getKeyCode(8), this.buttonConfig.getKeyCode(16)});
         stream.write(this.pages.size());
         // The count is cast to byte for the log, matching the single byte written just above.
         logger.info("binaryRepresentationForVersion3 PAGE#", toHexString(((byte)this.pages.size())));
         for(Object item : this.pages) {
        	 DisplayPage page = (DisplayPage)item;
            stream.write(page.toBinary(version));
         }
         // Element blocks follow the pages, secondary first and then primary; an empty list leaves
         // no block.
         stream.write(this.serializeElements(2, version));
         stream.write(this.serializeElements(1, version));
         stream.write(this.serializeElements(4, version));
         return stream.toByteArray();
      }
      catch(Throwable throwable) {
         throw rethrow(throwable);
      }
   }

   private static String toHexString(byte b) {
      return String.format("%02X", b);
   }

   public byte[] getBinaryRepresentation(int version) {
      logger.info("binaryRepresentationForVersion", version);
      switch(version) {
         case 1: 
         case 2: {
            this.assignElementIndexes();
            return this.serializeV1(version);
         }
         case 3: {
            this.assignKeyIndexes();
            return this.serializeV3(version);
         }
         default: {
            // Any other version, including 0 or a negative value, falls back to the long layout.
            logger.error("binaryRepresentationForVersion unrecognized version", version, "Using version3");
            this.assignKeyIndexes();
            return this.serializeV3(version);
         }
      }
   }

   /**
    * An out-of-range or negative index logs the message and returns null instead of throwing.
    */
   public DisplayPage getPage(int index) {
      try {
         return this.pages.get(index);
      }
      catch(IndexOutOfBoundsException exception) {
         logger.error("getPage", exception.getMessage());
         exception.printStackTrace();
         return null;
      }
   }

   /**
    * Returns the live list; the pages added here are the ones both layouts number and serialize.
    */
   public List<DisplayPage> getPages() {
      return this.pages;
   }

   public List<DisplayPage> getExtraPages() {
      return this.extraPages;
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder("DisplayConfiguration [");
      builder.append("id=");
      builder.append(this.configId);
      builder.append(", pages=");
      builder.append(this.pages.size());
      builder.append("]");
      return builder.toString();
   }

   // Rethrows checked exceptions from the stream writes without declaring them.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
