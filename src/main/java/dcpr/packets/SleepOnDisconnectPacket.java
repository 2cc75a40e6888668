/*
 * Builds the sleep-on-disconnect command and wraps its reply, decoding the setting byte from index
 * 2.
 */
package dcpr.packets;

import app.codec.ByteUtils;

public class SleepOnDisconnectPacket extends DcprPacket
{
	public static byte[] encodeSleepOnDisconnect(boolean sleepOnDisconnect)
	{
		// The flag sits at byte 1, right after the opcode, as 1 for true and 0 for false.
		return new byte[]{OpCode.SET_SLEEP_ON_DISCONNECT.getCode(), (byte)(sleepOnDisconnect ? 1 : 0)};
	}
	public SleepOnDisconnectPacket(byte[] packet, Status2 status)
	{
		super(82, status);

		if (isSuccess())
		{
			sleepOnDisconnect = ByteUtils.toUnsigned(packet[2]);
		}
		else
			sleepOnDisconnect = 0;
	}

	private final int sleepOnDisconnect;

	@Override
	public String toString()
	{
		return "DCPR_SleepOnDisconnectPacket [sleepOnDisconnect=" + sleepOnDisconnect + ", getRspCode()=" + getStatus() + "]";
	}


}
