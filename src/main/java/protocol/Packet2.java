package protocol;

import android.util.SparseArray;

import com.ralrevio.connector.packets.Packet;

/**
 * Base of the display control point packets, whose first byte is one of the op codes below.
 */
public abstract class Packet2 extends Packet
{
	public enum OpCode
	{
		SET_BACKLIGHT(0x01),
		GET_BACKLIGHT(0x02),
		SET_COLOR_INVERTED(0x03),
		GET_COLOR_INVERTED(0x04),
		SET_PAGE(0x05),
		GET_PAGE(0x06),
		SET_DATE(0x07),
		GET_DATE(0x08),
		SET_DATE_DISPLAY_OPTIONS(0x09),
		GET_DATE_DISPLAY_OPTIONS(0x0A),
		GET_CONFIG_VERSIONS(0x0B),
		SET_AUTO_PAGE_SCROLL(0x0C),
		SET_SLEEP_ON_DISCONNECT(0x0D),
		PLAY_SOUND(0x0E),
		SET_NOTIFICATION_DISPLAY(0x0F),
		GET_NOTIFICATION_DISPLAY(0x10),
		;
		private final byte code;

		OpCode(int code)
		{
			// Every listed code fits in a byte.
			this.code = (byte) code;
		}

		/**
		 * Returns null for an op code that is not listed.
		 */
		public static OpCode fromCode(byte b)
		{
			// put and get widen the byte key to an int in the same way, so lookups match.
			return byCode.get(b);
		}

		public byte getCode()
		{
			return code;
		}

		private final static SparseArray<OpCode> byCode = new SparseArray<>();

		/**
		 * Fills the lookup table once. An enum's static fields and blocks run after its constants,
		 * in text order, so byCode already exists here.
		 */
		static
		{
			for (OpCode t : values())
				byCode.put(t.getCode(), t);
		}
	}

	protected Packet2(int packetType)
	{
		super(packetType);
	}
}
