/*
 * Base for replies in this packet family: parse reads the opcode from byte 0 and the status from
 * byte 1, then picks the subclass that decodes the payload. Each subclass reads payload bytes only
 * when the status is SUCCESS and otherwise stores defaults, so a failed reply's payload is never
 * read.
 */
package dcpr.packets;

import android.util.SparseArray;
import app.logging.TagLogger;
import protocol.Packet2;

public abstract class DcprPacket extends Packet2
{
	private static final TagLogger LOG = new TagLogger("DCPR_Packet");
	public enum Status2
	{
		NOT_SUPPORTED(3),
		RESERVED(0),
		SUCCESS(1),
		UNKNOWN_OPCODE(2),
		UNSPECIFIED_ERROR(4),
		;
		private final byte code;
		Status2(int code)
		{
			this.code = (byte) code;
		}

		/**
		 * Unknown status bytes map to UNSPECIFIED_ERROR, so parse never passes a null status.
		 */
		public static Status2 fromCode(byte b)
		{
			Status2 result = byCode.get(b);
			if (result != null)
				return result;
			else
				return UNSPECIFIED_ERROR;
		}

		public byte getCode()
		{
			return code;
		}

		private final static SparseArray<Status2> byCode = new SparseArray<>();

		static
		{
			for (Status2 t : values())
				byCode.put(t.getCode(), t);
		}
	}

	public static DcprPacket parse(byte[] packet)
	{
		OpCode opcode = Packet2.OpCode.fromCode(packet[0]);
		Status2 status = Status2.fromCode(packet[1]);
		DcprPacket result = null;
		// The SET and GET replies of one setting decode with the same class and layout.
		switch (opcode)
		{
		case SET_BACKLIGHT:
		case GET_BACKLIGHT:
			result = new BacklightPacket(packet, status);
			break;
		case SET_COLOR_INVERTED:
		case GET_COLOR_INVERTED:
			result = new InvertedPacket(packet, status);
			break;
		case SET_PAGE:
		case GET_PAGE:
			// The page index is read at byte 2, right after the opcode and status.
			result = new PageIndexPacket(packet, 2, status);
			break;
		case SET_DATE:
		case GET_DATE:
			result = new DatePacket(packet, status);
			break;
		case SET_DATE_DISPLAY_OPTIONS:
		case GET_DATE_DISPLAY_OPTIONS:
			result = new DateDisplayOptionsPacket(packet, status);
			break;
		case GET_CONFIG_VERSIONS:
			result = new ConfigVersionsPacket(packet, status);
			break;
		case SET_AUTO_PAGE_SCROLL:
			result = new AutoPageScrollPacket(packet, status);
			break;
		case SET_SLEEP_ON_DISCONNECT:
			result = new SleepOnDisconnectPacket(packet, status);
			break;
		case PLAY_SOUND:
			result = new PlaySoundPacket(packet, status);
			break;
		case SET_NOTIFICATION_DISPLAY:
		case GET_NOTIFICATION_DISPLAY:
			result = new NotificationDisplayPacket(packet, status);
			break;
		default:
			// Any other opcode is logged and yields null, so callers must check the result.
			LOG.error("create unexpected DCPR op code", opcode);
			result = null;
		}
		
		return result;
	}


	private final Status2 status;

	protected DcprPacket(int opCode, Status2 status)
	{
		super(opCode);
		this.status = status;
	}

	public Status2 getStatus()
	{
		return status;
	}

	public boolean isSuccess()
	{
		return status == Status2.SUCCESS;
	}
}
