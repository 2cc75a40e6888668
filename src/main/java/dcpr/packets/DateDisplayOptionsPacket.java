/*
 * Decodes the date and time display settings reply into four enum values, one per byte from index
 * 2 to 5. Each enum maps its wire code through a lookup table filled in its static block, and the
 * constructor resolves each byte through that table. All four fields stay null when the reply
 * failed.
 */
package dcpr.packets;

import android.util.SparseArray;
import app.codec.ByteUtils;
import app.logging.TagLogger;

public class DateDisplayOptionsPacket extends DcprPacket
{
	private static final TagLogger LOG = new TagLogger("DCPR_DateDisplayOptionsPacket");
	/**
	 * Constants are listed out of code order, so the wire value is getCode(), never ordinal();
	 * YYYY_MM_DD is code 0.
	 */
	public enum DateFormat2
	{
		DD_MM_YYYY(2),
		DD_MM_YYYY_2(3),
		MM_DD_YYYY(1),
		YYYY_MM_DD(0),
		;

		/**
		 * Returns null for a code with no constant, for example 7, because the lookup table holds
		 * only the listed codes.
		 */
		public static DateFormat2 fromCode(int b)
		{
			return byCode.get(b);
		}

		private final byte code;
		DateFormat2(int code)
		{
			this.code = (byte) code;
		}

		public byte getCode()
		{
			return code;
		}
		private final static SparseArray<DateFormat2> byCode = new SparseArray<>();

		static
		{
			for (DateFormat2 f : values())
				byCode.put(f.getCode(), f);
		}

	}
	/**
	 * Codes start with Sunday as 0 and run to Saturday as 6, independent of declaration order.
	 */
	public enum DayOfWeek
	{
		FRIDAY(5),
		MONDAY(1),
		SATURDAY(6),
		SUNDAY(0),
		THURSDAY(4),
		TUESDAY(2),
		WEDNESDAY(3);

		private final byte code;
		DayOfWeek(int code)
		{
			this.code = (byte) code;
		}

		public byte getCode()
		{
			return code;
		}
		public static DayOfWeek fromCode(int b)
		{
			return byCode.get(b);
		}
		private final static SparseArray<DayOfWeek> byCode = new SparseArray<>();

		static
		{
			for (DayOfWeek d : values())
				byCode.put(d.getCode(), d);
		}
	}
	public enum TimeFormat
	{
		TWELVE_HOUR(0),
		TWENTY_FOUR_HOUR(1);

		private final byte code;
		TimeFormat(int code)
		{
			this.code = (byte) code;
		}

		public static TimeFormat fromCode(int b)
		{
			return byCode.get(b);
		}
		public byte getCode()
		{
			return code;
		}
		private final static SparseArray<TimeFormat> byCode = new SparseArray<>();

		static
		{
			for (TimeFormat t : values())
				byCode.put(t.getCode(), t);
		}
	}
	public enum WatchfaceStyle
	{
		ANALOG(1),
		DIGITAL(0),
		TRADITIONAL(2),
		;

		private final byte code;

		WatchfaceStyle(int code)
		{
			this.code = (byte) code;
		}

		public static WatchfaceStyle fromCode(int b)
		{
			return byCode.get(b);
		}
		public byte getCode()
		{
			return code;
		}
		private final static SparseArray<WatchfaceStyle> byCode = new SparseArray<>();

		static
		{
			for (WatchfaceStyle w : values())
				byCode.put(w.getCode(), w);
		}
	}

	public DateDisplayOptionsPacket(byte[] packet, Status2 status)
	{
		super(76, status);

		if (isSuccess())
		{
			DateFormat2 df = null;
			TimeFormat tf = null;
			DayOfWeek sdow = null;
			WatchfaceStyle ws = null;

			// options missing from a short packet stay null
			try
			{
				df = DateFormat2.fromCode(ByteUtils.toUnsigned(packet[2]));
				tf = TimeFormat.fromCode(ByteUtils.toUnsigned(packet[3]));
				sdow = DayOfWeek.fromCode(ByteUtils.toUnsigned(packet[4]));
				ws = WatchfaceStyle.fromCode(ByteUtils.toUnsigned(packet[5]));
			}
			catch (ArrayIndexOutOfBoundsException ex)
			{
				LOG.error(ex.getMessage());
			}
			
			// Assigned after the try so each final field is set exactly once on every path.
			dateFormat = df;
			timeFormat = tf;
			startDayOfWeek = sdow;
			watchfaceStyle = ws;
		}
		else
		{
			dateFormat = null;
			timeFormat = null;
			startDayOfWeek = null;
			watchfaceStyle = null;
		}
	}

	public DateFormat2 getDateFormat()
	{
		return dateFormat;
	}

	public DayOfWeek getStartDayOfWeek()
	{
		return startDayOfWeek;
	}

	public TimeFormat getTimeFormat()
	{
		return timeFormat;
	}

	public WatchfaceStyle getWatchfaceStyle()
	{
		return watchfaceStyle;
	}

	/**
	 * All four are null on failure, and any one may be null on success, so callers must check
	 * each.
	 */
	private final DateFormat2 dateFormat;
	private final TimeFormat timeFormat;
	private final DayOfWeek startDayOfWeek;
	private final WatchfaceStyle watchfaceStyle;

	@Override
	public String toString()
	{
		return "DCPR_DateDisplayOptionsPacket [dateFormat=" + dateFormat + ", startDayOfWeek=" + startDayOfWeek
				+ ", timeFormat=" + timeFormat + ", watchfaceStyle=" + watchfaceStyle + ", getRspCode()=" + getStatus()+ "]";
	}


}
