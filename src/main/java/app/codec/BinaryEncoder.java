package app.codec;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.List;

import units.TimeInstant;
import units.TimePeriod;

/**
 * Writes values little-endian into a growing byte array; the counterpart of
 * com.ralrevio.common.codecs.Decoder.
 */
public class BinaryEncoder {

    /**
     * ByteArrayOutputStream writes never throw IOException, so no method declares one.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public byte[] toByteArray() {
        return out.toByteArray();
    }

    /**
     * Keeps only the low 8 bits: 256 writes 0, -1 writes 255.
     */
    public BinaryEncoder writeByte(int value) {
        out.write(value);
        return this;
    }

    public BinaryEncoder writeRawByte(int value) {
        out.write(value);
        return this;
    }

    /**
     * Writes values outside 0..255 as the nearest end of that range.
     */
    public BinaryEncoder writeClampedByte(int value) {
        out.write(Math.max(0, Math.min(255, value)));
        return this;
    }

    public BinaryEncoder writeUint8(int value) {
        out.write(value);
        return this;
    }

    public BinaryEncoder writeBoolean(boolean value) {
        out.write(value ? 1 : 0);
        return this;
    }

    /**
     * Low byte first; higher bits are dropped, so 0x12345 writes 45 23.
     */
    public BinaryEncoder writeUint16(int value) {
        out.write(value);
        out.write(value >> 8);
        return this;
    }

    public BinaryEncoder writeUint24(int value) {
        out.write(value);
        out.write(value >> 8);
        out.write(value >> 16);
        return this;
    }

    public BinaryEncoder writeUint32(long value) {
        out.write((int) value);
        out.write((int) (value >> 8));
        out.write((int) (value >> 16));
        out.write((int) (value >> 24));
        return this;
    }

    public BinaryEncoder writeFloat(float value) {
        // The raw IEEE 754 bits, low byte first; 1.0f writes 00 00 80 3F.
        return writeUint32(Float.floatToIntBits(value) & 0xFFFFFFFFL);
    }

    public BinaryEncoder writeBytes(byte[] bytes) {
        out.write(bytes, 0, bytes.length);
        return this;
    }

    /**
     * A length byte followed by the bytes of the string, as Decoder.readString reads it.
     */
    public BinaryEncoder writeString(String value) {
        // The length counts bytes of the default charset, not chars, and must stay within 255.
        final byte[] bytes = value.getBytes();
        writeUint8(bytes.length);
        out.write(bytes, 0, bytes.length);
        return this;
    }

    /**
     * The bytes of the string followed by a zero byte, as Decoder.readNullTerminatedString reads it.
     */
    public BinaryEncoder writeTerminatedString(String value) {
        // The string must not hold a zero byte, since zero marks its end.
        writeBytes(value.getBytes());
        out.write(0);
        return this;
    }

    /**
     * Seconds in three bytes, as Decoder.readPeriod reads it.
     */
    public BinaryEncoder writeTime(TimePeriod period) {
        // Fractions are cut off; three bytes hold at most 16777215 s, about 194 days.
        return writeUint24((int) period.toSeconds());
    }

    /**
     * Seconds since the epoch in four bytes, as Decoder.readDate reads it.
     */
    public BinaryEncoder writeDate(TimeInstant instant) {
        return writeUint32((long) instant.getSeconds());
    }

    /**
     * Two bytes per item, with no count.
     */
    public BinaryEncoder writeUint16Items(Collection<Integer> values) {
        for (Integer value : values) {
            writeUint16(value);
        }
        return this;
    }

    /**
     * A two-byte count followed by the items, as Decoder.readCountedIntList reads it.
     */
    public BinaryEncoder writeUint16List(List<Integer> values) {
        // The count takes two bytes, so lists must hold at most 65535 items.
        writeUint16(values.size());
        return writeUint16Items(values);
    }
}
