/*
 * Converts between a Calendar and the device clock, which counts seconds from 1/1/2001 plus a zone
 * offset in seconds.
 */
package dcpr.packets;

import app.codec.ByteUtils;
import java.util.Calendar;
import java.util.TimeZone;

public class DatePacket extends DcprPacket
{
    private final Calendar date;

	public DatePacket(byte[] packet, Status2 status)
	{
		super(77, status);

		if (isSuccess())
		{
			// number of seconds from 1/1/2001 00:00:00
			long millisSince2001 = ByteUtils.toUnsigned32(packet[3], packet[4], packet[5], packet[6]) * 1000L;
			// Shift by the milliseconds between the Unix epoch and 2001 to get a Unix time.
			long unixMillis = millisSince2001 + 978307200000L;
			long offset = 1000L * ByteUtils.toUnsigned32(packet[7], packet[8], packet[9], packet[10]);
			
			TimeZone tz = TimeZone.getDefault();
			// The device's offset, in milliseconds, becomes the raw offset of the Calendar's zone.
			tz.setRawOffset((int)offset);
			
			date = Calendar.getInstance(tz); 
			date.setTimeInMillis(unixMillis);
		}
		else
			date = null;
	}
	
	public static byte[] encodeSetDate(Calendar cal)
	{
		// clock begins 1/1/2001
		long secondsSince2001 = ((cal.getTimeInMillis() - 978307200000L)/1000L);
		// The offset is taken at that instant, so daylight saving is included: UTC+2 gives 7200.
		// Both values are written low byte first.
		long offset = cal.getTimeZone().getOffset(cal.getTimeInMillis()) / 1000;
		return new byte[]{OpCode.SET_DATE.getCode(), 0, (byte)secondsSince2001, (byte)(secondsSince2001 >> 8), (byte)(secondsSince2001 >> 16), (byte)(secondsSince2001 >> 24), (byte)offset, (byte)(offset >> 8), (byte)(offset >> 16), (byte)(offset >> 24) };
	}
	
	@Override
	public String toString()
	{
		return "DCPR_DatePacket [date=" + date + ", getRspCode()=" + getStatus() + "]";
	}
}
