/*
 * Reads typed values from a byte array through a cursor that each read advances, so values must be
 * read in the order they were written. Multi-byte numbers are assembled by ByteUtils helpers.
 * Composite reads such as strings, lists, dates and periods are built on the primitive reads.
 * Reading past the end throws from array indexing, and reset and setData move the cursor back to
 * zero. A static counter logs a line for every hundredth instance created.
 */
package com.ralrevio.common.codecs;

import app.codec.ByteUtils;

import units.TimeInstant;
import units.TimePeriod;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import app.logging.Logger;

public class Decoder {

    private static final AtomicLong instanceCount = new AtomicLong(0);
    
    private byte[] data;

    private int position = 0;

    public Decoder(byte[] arr) {
        data = arr;
        
        final long l = instanceCount.incrementAndGet();
        // Logs at 100, 200, 300 instances and so on.
        if (l % 100l == 0) {
        	Logger.info("Decoder", "Decoder", l, "instances");
        }
    }

    public static boolean[] unpackBits(byte[] arr) {
        // The lowest bit of each byte comes first: 0x05 gives true, false, true, false, false,
        // false, false, false.
        boolean[] result = new boolean[arr.length * 8];

        int pos = 0;
        for (final byte b : arr) {
            result[pos++] = ((b & 0x01) > 0);
            result[pos++] = ((b & 0x02) > 0);
            result[pos++] = ((b & 0x04) > 0);
            result[pos++] = ((b & 0x08) > 0);
            result[pos++] = ((b & 0x10) > 0);
            result[pos++] = ((b & 0x20) > 0);
            result[pos++] = ((b & 0x40) > 0);
            result[pos++] = ((b & 0x80) > 0);
        }

        return result;
    }
    
    public int readUnsignedByte() {
        byte x = data[position++];
        return ByteUtils.toUnsigned(x);
    }

    public boolean readBoolean() {
        final int x = readUnsignedByte();
        // Only a byte of exactly 1 reads as true; 2 or 255 read as false.
        return (x == 1);
    }

    public int readUnsignedShort() {
        byte w = data[position++];
        byte x = data[position++];
        return ByteUtils.toUnsignedShort(w, x);
    }

    public int readShort() {
        byte w = data[position++];
        byte x = data[position++];
        return ByteUtils.toShort(w, x);
    }

    public int readInt24() {
        final byte x = data[position++];
        final byte y = data[position++];
        final byte z = data[position++];
        return ByteUtils.toUnsigned24(x, y, z);
    }

    public long readUnsignedInt() {
        final byte v = data[position++];
        final byte w = data[position++];
        final byte x = data[position++];
        final byte y = data[position++];
        return ByteUtils.toUnsigned32(v, w, x, y);
    }

    public int readInt() {
        byte v = data[position++];
        byte w = data[position++];
        byte x = data[position++];
        byte y = data[position++];
        return ByteUtils.toInt(v, w, x, y);
    }

    public long readLong48() {
        byte v = data[position++];
        byte w = data[position++];
        byte x = data[position++];
        byte y = data[position++];
        byte z = data[position++];
        byte aa = data[position++];
        return ByteUtils.toUnsigned48(v, w, x, y, z, aa);
    }

    public float readFloat() {
        return ByteUtils.toFloat(readBytes(4));
    }

    public byte[] readBytes(int len) {
        if (len < 0) {
            throw new IllegalArgumentException("Invalid length " + len);
        }

        // Arrays.copyOfRange pads with zeros when position + len runs past the end, and it throws
        // if position is already beyond the length. The cursor still advances by len.
        byte[] range = Arrays.copyOfRange(data, position, position + len);

        position = position + len;

        return range;
    }

    public byte[] getBytesRange(int start, int end) {
        // The second argument acts as a length added to start, so getBytesRange(2, 3) copies
        // indices 2 through 4. The cursor is not moved.
        return Arrays.copyOfRange(data, start, end + start);
    }

    public byte[] readRemainingBytes() {
        // The cursor stays where it is, so these bytes can still be read afterwards.
        return Arrays.copyOfRange(data, position, data.length);
    }

    @Deprecated
    public byte[] getData() {
        return data;
    }
    
    @Deprecated
    public byte firstByte() {
        return data[0];
    }

    public boolean[] readBooleanArray() {
        // Consumes one byte and expands it into bits through ByteUtils.toBits.
        return ByteUtils.toBits(new byte[]{(byte) readUnsignedByte()});
    }

    /**
     * Reads a format byte and logs a warning if it is not one of the expected formats.
     */
    public int expectFormat(int... formats) {
        // The format byte is consumed even when it is unexpected, and it is returned so callers
        // can still branch on it. With no formats passed, it always warns.
        final int format = readUnsignedByte();
        boolean contains = false;
        for (int i : formats) {
	        if (format == i) {
	        	contains = true;
	        	break;
	        }
        }
        if (!contains) {
            Logger.warn("Decoder", "format unexpected format", format);
            Logger.logStackTrace();
        }
        return format;
    }

    /**
     * @return current pos in stream
     */
    public int getPosition() {
        return position;
    }

    /**
     * @return number of remaining bytes in data to be read
     */
    public int remaining() {
        return data.length - position;
    }

    public void reset() {
        position = 0;
    }

    public void setData(byte[] data) {
        this.data = data;
        this.position = 0;
    }

    public long readSecondsAsMillis() {
        // Reads four unsigned bytes as seconds and converts them to milliseconds: 90 becomes
        // 90000.
        return 1000L * readUnsignedInt();
    }

    public TimeInstant readDate() {
        return TimeInstant.fromSeconds(readUnsignedInt());
    }

    public TimePeriod readPeriod() {
        // Reads a three-byte unsigned value as seconds.
        return TimePeriod.fromSeconds(readInt24());
    }

    public List<Integer> readIntList(int length) {
        final List<Integer> list = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            list.add(readUnsignedShort());
        }
        return list;
    }

    public List<Integer> readCountedIntList() {
        // A two-byte count comes first, followed by that many unsigned shorts; a count of 0 gives
        // an empty list.
        final int length = readUnsignedShort();
        return readIntList(length);
    }

    @Override
    public String toString() {
        return "Decoder [len=" + data.length + " pos=" + position + "]";
    }

    /**
     * @return string read from a length byte followed by that many bytes
     */
    public String readString() {
        // The one-byte length caps the string at 255 bytes, and new String decodes it with the
        // platform default charset.
        final int l = readUnsignedByte();
        final byte[] bytes = readBytes(l);
        return new String(bytes);
    }

    /**
     * @return next null terminated byte array converted to a string
     */
    public String readNullTerminatedString() {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        int pos = position;
        // Stops at the first zero byte or at the end of the array, then moves the cursor past the
        // terminator. For example, {'h','i',0,'x'} read from 0 gives "hi" with position 3. Without
        // a zero byte, position ends at data.length + 1.
        while (pos < data.length && data[pos] != 0) {
            baos.write(data[pos++]);
        }
        position = pos + 1;

        final byte[] array = baos.toByteArray();
        return new String(array);
    }

    /**
     * @return the whole data converted to a {@code String}
     */
    public String asString() {
        // Decodes the whole array, whatever the current position is.
        return new String(data);
    }

    /**
     * A checked exception whose message names the type and the integer code that could not be
     * mapped.
     */
    public static class EnumDecodingError extends Exception {

        public EnumDecodingError(String klass, int enumAsInt) {
            super("Failed to decode " + klass + " from code " + enumAsInt);
        }

    }
}
