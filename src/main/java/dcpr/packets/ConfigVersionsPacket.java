/*
 * Builds the get-config-versions request and decodes its reply into a list of version numbers, one
 * per byte.
 */
package dcpr.packets;

import app.codec.ByteUtils;
import java.util.Arrays;

public class ConfigVersionsPacket extends DcprPacket
{
	public ConfigVersionsPacket(byte[] packet, Status2 status)
	{
		super(80, status);

		if (isSuccess())
		{
			// count byte followed by one byte per version
			int idx = 2;
			int count = ByteUtils.toUnsigned(packet[idx++]);
			// Clamp the count to the bytes actually present: a 5-byte packet claiming 4 versions
			// yields 2.
			count = Math.min(count, packet.length - idx);

			versions = new int[count];
			for (int i = 0; i < count; i++)
				versions[i] = ByteUtils.toUnsigned(packet[idx++]);
		}
		else
			versions = new int[]{};
	}
	
	public static byte[] encodeGetConfigVersions()
	{
		return new byte[] {OpCode.GET_CONFIG_VERSIONS.getCode()};
	}

	private final int[] versions;

	public int[] getVersions()
	{
		// Returns a copy so callers cannot alter the stored versions; the array is empty when the
		// reply failed.
		return Arrays.copyOf(versions, versions.length);
	}

	@Override
	public String toString()
	{
		return "DCPR_ConfigVersionsPacket [versions=" + Arrays.toString(versions) + ", getRspCode()=" + getStatus() + "]";
	}




}
