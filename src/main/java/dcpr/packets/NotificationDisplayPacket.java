/*
 * Wraps a notification-display reply with one enable byte after the opcode and status.
 */
package dcpr.packets;

public class NotificationDisplayPacket extends DcprPacket
{
	public NotificationDisplayPacket(byte[] packet, Status2 status)
	{
		super(192, status);

		if (isSuccess())
			enabled = packet[2];
		else
			enabled = 0;
	}

	public boolean isEnabled()
	{
		// Any nonzero byte, including negative raw values, counts as enabled.
		return enabled != 0;
	}

	private final byte enabled;


	@Override
	public String toString()
	{
		return "DCPR_NotificationDisplayPacket [enabled=" + enabled + ", getRspCode()=" + getStatus() + "]";
	}
}
