/*
 * Serializes a string display element into a byte layout chosen by protocol version, and encodes
 * its value compactly for update messages. toBinary sends versions 1 and 2 to the v2 layout, and 3
 * or any other version to the v3 layout. Both layouts prepend the super.toBinary output, then
 * write align, a font byte with bold in the top bit, color, a type or marker byte, a sequence or
 * zero byte, a length byte and the value bytes. Both first change the element id of a keyless or
 * constant element, so encoding mutates state. getUpdateData for version 0 writes the element id
 * followed by encodeString output.
 */
package app.display;

import app.logging.TagLogger;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

public class DisplayElementString extends DisplayElement {
  private static final TagLogger log = new TagLogger("DisplayElementString");

  private boolean bold;
  private boolean constant;
  private int align = 255;
  private int font;
  private int color;
  /**
   * Type byte written in the v3 layout only when the element is not constant.
   */
  private byte dataType = 0x12;
  private String value = "";

  @Override
  protected int getType() {
    return 4;
  }

  public DisplayElementString() {
  }

  private byte[] binaryRepresentationV2(final int version) {
    String key = this.getKey();
    // A null or empty key already makes isConstant() true, so this condition reduces to
    // isConstant(); the id is changed before super.toBinary runs.
    if (key == null || key.isEmpty() || isConstant()) {
      this.setElementId(-1);
    }

    ByteArrayOutputStream os = new ByteArrayOutputStream();

    // ByteArrayOutputStream does not actually throw here
    try {
      os.write(super.toBinary(version));

      // getBytes uses the platform default charset, so the length written below counts bytes,
      // which can exceed the character count for non-ASCII text.
      byte[] valueBytes = value.getBytes();
      os.write(this.getAlign());
      // Bold sets the top bit: font 3 with bold gives 0x80 | 3 = 131, so font values must stay
      // below 128 for that bit to mean bold alone.
      int font = (isBold() ? 0x80 : 0x00) | this.getFont();
      os.write(font);
      os.write(this.getColor());
      // fixed marker byte of the v1/v2 layout
      os.write(105);
      os.write(0);
      // write(int) keeps only the low eight bits, so this length byte agrees with the data only
      // for values up to 255 bytes.
      os.write(valueBytes.length);
      os.write(valueBytes);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }

    return os.toByteArray();
  }

  private byte[] binaryRepresentationV3(final int version) {
    String key = this.getKey();
    if (key == null || key.isEmpty() || isConstant()) {
      // Unlike the v2 layout, this stores constant = true and uses id 255; the stored flag stays
      // true afterwards, so isConstant() keeps returning true even if a key is set later.
      this.setConstant(true);
      this.setElementId(255);
    }

    ByteArrayOutputStream os = new ByteArrayOutputStream();

    try {
      os.write(super.toBinary(version));

      byte[] valueBytes = value.getBytes();
      os.write(this.getAlign());
      int font = (isBold() ? 0x80 : 0x00) | this.getFont();
      os.write(font);
      os.write(this.getColor());
      // Constant elements send type 0 here, where the v2 layout always sends its fixed marker
      // byte.
      os.write(isConstant() ? 0 : dataType);
      // The sequence takes the place of the zero byte in the v2 layout.
      os.write(this.getSequence());
      os.write(valueBytes.length);
      os.write(valueBytes);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }

    return os.toByteArray();
  }

  @Override
  public byte[] toBinary(final int version) {
    switch (version) {
      case 1:
      case 2: {
        return binaryRepresentationV2(version);
      }
      case 3: {
        return binaryRepresentationV3(version);
      }
    }

    // Unknown versions, including 0 and anything above 3, are logged and then encoded with the v3
    // layout.
    log.error("binaryRepresentationForVersion unexpected version", version, "using v3");
    return binaryRepresentationV3(version);
  }

  /**
   * Picks the shortest form: tag 10 plus one byte for whole numbers 0 to 255, tag 11 plus two
   * bytes for decimals whose parts fit, otherwise tag 0, a length byte and the string bytes.
   */
  public static byte[] encodeString(String valueType, final byte dataTypeForElement) {
    Integer whole = null;
    Float fractional = null;
    try {
      whole = Integer.parseInt(valueType);
      // Normalizes the text, so "0300" parses as 300, is out of range, and is sent in string form
      // as "300".
      valueType = "" + whole;
    } catch (NumberFormatException ignored) {
      try {
        // Only tried when integer parsing fails, so "-1" stays a whole -1 and goes to the string
        // form; "3.50" becomes 3.5 and is re-rendered as "3.5".
        fractional = Float.parseFloat(valueType);
        valueType = "" + fractional;
      } catch (NumberFormatException ignored2) {
      }
    }

    ByteArrayOutputStream os = new ByteArrayOutputStream();

    // If it's a whole number, send it as whole.
    if (whole != null && whole >= 0 && whole <= 255) {
      os.write(10);
      os.write(whole);

      log.verbose("updateDataForString WHOLE", valueType, whole);
    } else if (fractional != null) {
      // Example: "3.5" gives parts [3, 5] and writes [11, 3, 5]; "3.05" gets null and falls
      // through to the string form.
      int[] fractionalParts = toFractionalParts(fractional);
      if (fractionalParts != null) {
        os.write(11);
        os.write((byte) fractionalParts[0]);
        os.write((byte) fractionalParts[1]);

        log.verbose("updateDataForString FRACTIONAL", valueType,
          Arrays.toString(fractionalParts));
      }
    }

    // Otherwise send the value as an array of chars
    if (os.size() == 0) {
      // Reached for non-numbers, integers outside 0 to 255 and rejected decimals: "abc" writes [0,
      // 3, 97, 98, 99].
      os.write(0);
      byte[] stringBytes = valueType.getBytes();
      os.write(stringBytes.length);
      try {
        os.write(stringBytes);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }

      log.verbose("updateDataForString STRING", valueType, Arrays.toString(stringBytes));

    }

    return os.toByteArray();
  }

  @Override
  public ByteArrayOutputStream getUpdateData(int version) {
    switch (version) {
      case 0: {
        // value
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The version 0 update is the element id byte followed by the encodeString bytes for the
        // current value.
        os.write(getElementId());
        byte[] stringBytes = encodeString(value, dataType);
        try {
          os.write(stringBytes);
        } catch (IOException e) {
          throw new UncheckedIOException(e);
        }

        log.verbose("updateDataForProperty data=", Arrays.toString(os.toByteArray()));

        return os;
      }
      default:
        return super.getUpdateData(version);
    }
  }

  private static int[] toFractionalParts(final float fractional) {
    // Works on the float's decimal text: 3.25f renders as "3.25" and yields [3, 25], so the low
    // part is the digits after the point read as an integer, not a scaled fraction.
    String[] parts = ("" + fractional).split("\\.");

    // Check if valid
    if (parts.length == 2) {
      if (parts[1].length() > 1) {
        // A leading zero among several fraction digits would be lost by the integer parse, so
        // "3.05" is rejected rather than sent like "3.5"; "1.0E10" is also rejected here because
        // "0E10" starts with zero.
        if (parts[1].startsWith("0")) {
          return null;
        }
      }
      try {
        // Negative values stop here: -2.5 gives high -2, which is out of range.
        int high = Integer.parseInt(parts[0]);
        if (high >= 0 && high <= 255) {
          int low = Integer.parseInt(parts[1]);
          if (low >= 0 && low <= 255) {
            return new int[]{high, low};
          }
        }
      } catch (NumberFormatException ignored) {
      }
    }

    return null;
  }


  public int getAlign() {
    return align;
  }

  public int getColor() {
    return color;
  }

  public int getFont() {
    return font;
  }

  public boolean isBold() {
    return bold;
  }

  public boolean isConstant() {
    final String key = getKey();
    // A null or empty key forces true regardless of the stored flag.
    if (key != null && !key.isEmpty()) {
      return this.constant;
    }
    return true;
  }

  public DisplayElementString setConstant(boolean constant) {
    this.constant = constant;
    return this;
  }

  @Override
  public String toString() {
    // Prints the stored constant field, which can differ from isConstant() for a keyless element.
    return "DisplayElementString [" + "type=" + "string" + ", key=" + this.getKey() + ", bold=" + this.bold
      + ", constant=" + this.constant + ", align=" + this.align + ", font=" + this.font + ", color=" + this.color
      + ", value=" + this.value + "]";
  }
}
