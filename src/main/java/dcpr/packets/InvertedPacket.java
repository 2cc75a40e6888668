/*
 * Wraps a color-inversion reply holding one flag byte after the opcode and status.
 */
package dcpr.packets;

import app.codec.ByteUtils;

public class InvertedPacket extends DcprPacket
{
	private final int inverted;

	public InvertedPacket(byte[] packet, Status2 status)
	{
		super(79, status);

		if (isSuccess())
			inverted = ByteUtils.toUnsigned(packet[2]);
		else
			inverted = 0;
	}

	public boolean isInverted()
	{
		// Only exactly 1 means inverted; 2 or 255 read as not inverted.
		return inverted == 1;
	}

	@Override
	public String toString()
	{
		return "DCPR_InvertedPacket [inverted=" + inverted + ", getRspCode()=" + getStatus() + "]";
	}
}
