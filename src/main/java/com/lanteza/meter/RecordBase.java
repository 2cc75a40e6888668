/*
 * Fixed-size binary record whose named fields are placed by a FieldLayout. Each get or put looks
 * up the field's offset and length, then reads or writes little-endian bytes in one backing array.
 * Floats and doubles travel as their raw IEEE bit patterns through the int and long paths. Unknown
 * field names give null from getters and are ignored by putters. The layout must be complete
 * before a record is built, since the array size is read from it in the constructor.
 */
package com.lanteza.meter;

import java.util.HashMap;
import java.util.Map;

class RecordBase {
	private final FieldLayout layout;
	private final byte[] data;

	RecordBase(final FieldLayout layout) {
		this.layout = layout;
		this.data = new byte[layout.getSize()];
	}

	/**
	 * Uses the given array as the backing store, without copying it or checking its length against
	 * the layout.
	 */
	RecordBase(final FieldLayout layout, final byte[] data) {
		this.layout = layout;
		this.data = data;
	}

	/**
	 * Little-endian: bytes {0x01, 0x02, 0x03, 0x04} at offset give 0x04030201. Masking each
	 * shifted byte stops a byte above 0x7F from sign-extending into the higher bits.
	 */
	static int readInt(final byte[] data, final int offset) {
		return (data[offset + 3] << 24) & 0xff000000 | (data[offset + 2] << 16) & 0x00ff0000 | (data[offset + 1] << 8) & 0x0000ff00
				| (data[offset] & 0x000000ff);
	}

	private Integer getInt(final String fieldName) {
		final FieldLayout.FieldSlot slot = layout.findSlot(fieldName);
		if (slot != null) {
			return RecordBase.readInt(data, slot.offset);
		}
		return null;
	}

	private Long getLong(final String fieldName) {
		final FieldLayout.FieldSlot slot = layout.findSlot(fieldName);
		if (slot != null) {
			// NB bytes need to be cast to long and ANDed to prevent sign extension. Failure to do this results in the
			// most significant bit from the lowest-value byte being used for subsequent bits
			return ((long) data[slot.offset + 7] << 56) & 0xff00000000000000L | ((long) data[slot.offset + 6] << 48) & 0x00ff000000000000L
					| ((long) data[slot.offset + 5] << 40) & 0x0000ff0000000000L | ((long) data[slot.offset + 4] << 32) & 0x000000ff00000000L
					| ((long) data[slot.offset + 3] << 24) & 0x00000000ff000000L | (long) (data[slot.offset + 2] << 16) & 0x0000000000ff0000L
					| (long) (data[slot.offset + 1] << 8) & 0x000000000000ff00L | data[slot.offset] & 0x00000000000000ffL;
		}
		return null;
	}

	/**
	 * Two bytes, low first: {0xFF, 0x7F} give 0x7FFF, and {0x00, 0x80} give -32768 after the cast.
	 */
	static short readShort(final byte[] data, final int offset) {
		return (short) ((data[offset + 1] << 8) & 0xff00 | data[offset] & 0x00ff);
	}

	/**
	 * Inverse of readInt: 0x12345678 is stored as 0x78, 0x56, 0x34, 0x12.
	 */
	static void writeInt(final byte[] data, final int offset, final int i) {
		data[offset] = (byte) (i & 0xff);
		data[offset + 1] = (byte) (i >> 8 & 0xff);
		data[offset + 2] = (byte) (i >> 16 & 0xff);
		data[offset + 3] = (byte) (i >> 24 & 0xff);
	}

	private void putInt(final String fieldName, final int value) {
		final FieldLayout.FieldSlot slot = layout.findSlot(fieldName);
		if (slot != null) {
			RecordBase.writeInt(data, slot.offset, value);
		}
	}

	private void putLong(final String fieldName, final long value) {
		final FieldLayout.FieldSlot slot = layout.findSlot(fieldName);
		if (slot != null) {
			data[slot.offset] = (byte) (value & 0xff);
			data[slot.offset + 1] = (byte) (value >> 8 & 0xff);
			data[slot.offset + 2] = (byte) (value >> 16 & 0xff);
			data[slot.offset + 3] = (byte) (value >> 24 & 0xff);
			data[slot.offset + 4] = (byte) (value >> 32 & 0xff);
			data[slot.offset + 5] = (byte) (value >> 40 & 0xff);
			data[slot.offset + 6] = (byte) (value >> 48 & 0xff);
			data[slot.offset + 7] = (byte) (value >> 56 & 0xff);
		}
	}

	/**
	 * Returns the backing array itself, so writes through it change the record.
	 */
	byte[] getData() {
		return data;
	}

	/**
	 * Returns a new array holding exactly slot.length bytes of the field.
	 */
	byte[] getBytes(final String fieldName) {
		final FieldLayout.FieldSlot slot = layout.findSlot(fieldName);
		if (slot != null) {
			final byte[] v = new byte[slot.length];
			System.arraycopy(data, slot.offset, v, 0, slot.length);
			return v;
		}
		return null;
	}

	int size() {
		return data.length;
	}

	int getRecordSize() {
		return size();
	}

	byte[] getBuffer() {
		return getData();
	}

	Double getDouble(final String fieldName) {
		final Long v = getLong(fieldName);
		return v != null ? Double.longBitsToDouble(v) : null;
	}

	Float getFloat(final String fieldName) {
		final Integer v = getInt(fieldName);
		return v != null ? Float.intBitsToFloat(v) : null;
	}

	Short getShort(final String fieldName) {
		final FieldLayout.FieldSlot slot = layout.findSlot(fieldName);
		if (slot != null) {
			return RecordBase.readShort(data, slot.offset);
		}
		return null;
	}

	/**
	 * Copies slot.length bytes from value, so value must hold at least that many or
	 * System.arraycopy throws.
	 */
	void putBytes(final String fieldName, final byte[] value) {
		final FieldLayout.FieldSlot slot = layout.findSlot(fieldName);
		if (slot != null) {
			System.arraycopy(value, 0, data, slot.offset, slot.length);
		}
	}

	void putDouble(final String fieldName, final double value) {
		putLong(fieldName, Double.doubleToRawLongBits(value));
	}

	void putFloat(final String fieldName, final float value) {
		putInt(fieldName, Float.floatToRawIntBits(value));
	}

	void putShort(final String fieldName, final short value) {
		final FieldLayout.FieldSlot slot = layout.findSlot(fieldName);
		if (slot != null) {
			data[slot.offset] = (byte) (value & 0xff);
			data[slot.offset + 1] = (byte) (value >> 8 & 0xff);
		}
	}

	static final class FieldLayout {
		private final Map<String, FieldSlot> slots = new HashMap<String, FieldSlot>();
		private int size = 0;

		void addLong(final String fieldName) {
			addField(fieldName, 8);
		}

		/**
		 * Offsets follow call order, each field starting where the previous one ended: addInt("a")
		 * then addShort("b") puts a at 0 and b at 4, giving size 6. Reusing a name replaces its
		 * slot, but size still grows.
		 */
		void addField(final String fieldName, final int length) {
			final FieldSlot slot = new FieldSlot(size, length);
			slots.put(fieldName, slot);
			size += length;
		}

		void addInt(final String fieldName) {
			addField(fieldName, 4);
		}

		void addShort(final String fieldName) {
			addField(fieldName, 2);
		}

		RecordBase.FieldLayout.FieldSlot findSlot(final String fieldName) {
			return slots.get(fieldName);
		}

		int getSize() {
			return size;
		}

		/**
		 * Position and byte count of one field within the record, fixed when the field is added.
		 */
		static final class FieldSlot {
			private final int offset;
			private final int length;

			FieldSlot(final int offset, final int length) {
				this.offset = offset;
				this.length = length;
			}
		}
	}
}
