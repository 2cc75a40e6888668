/*
 * Wraps a backlight reply, reading the level from the byte after the opcode and status.
 */
package dcpr.packets;

import app.codec.ByteUtils;

public class BacklightPacket extends DcprPacket
{
	private final int backlightPercent;

	public BacklightPacket(byte[] packet, Status2 status)
	{
		super(75, status);
		// The byte is read unsigned, so 0xFF yields 255; a failed reply leaves 0.
		if (isSuccess())
			backlightPercent = ByteUtils.toUnsigned(packet[2]);
		else
			backlightPercent = 0;
	}

	public int getBacklightPercent()
	{
		return backlightPercent;
	}

	@Override
	public String toString()
	{
		return "DCPR_BacklightPacket [backlightPercent=" + backlightPercent + ", getRspCode()=" + getStatus() + "]";
	}
}
