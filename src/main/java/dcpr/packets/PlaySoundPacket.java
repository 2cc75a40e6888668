/*
 * Wraps a play-sound reply, decoding two unsigned bytes, a key and a source, that appear only in
 * toString.
 */
package dcpr.packets;

import app.codec.ByteUtils;

public class PlaySoundPacket extends DcprPacket
{
	public PlaySoundPacket(byte[] packet, Status2 status)
	{
		super(83, status);
		if (isSuccess())
		{
			binaryKey = ByteUtils.toUnsigned(packet[2]);
			source = ByteUtils.toUnsigned(packet[3]);
		}
		else
		{
			// A failed reply sets both to 0, so the final fields are always assigned.
			binaryKey = 0;
			source = 0;
		}
	}

	private final int binaryKey;
	private final int source;

	@Override
	public String toString()
	{
		return "DCPR_PlaySoundPacket [binaryKey=" + binaryKey + ", source=" + source + ", getRspCode()=" + getStatus() + "]";
	}
}
