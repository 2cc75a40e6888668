/*
 * Builds the set-auto-page-scroll command and wraps its reply, keeping only the reply status.
 */
package dcpr.packets;

public class AutoPageScrollPacket extends DcprPacket
{
	public AutoPageScrollPacket(byte[] packet, Status2 status)
	{
		super(81, status);
	}
	
	public static byte[] encodeAutoPageScroll(int pageScroll)
	{
		if (pageScroll < 0 || pageScroll > 0xFFFF)
			throw new IllegalArgumentException("arg must be between 0 and 0xFFFF");
		// The value goes low byte first, after the opcode and a zero byte: 300 gives 0x2C, then
		// 0x01.
		return new byte[]{OpCode.SET_AUTO_PAGE_SCROLL.getCode(), 0, (byte)pageScroll, (byte)(pageScroll >> 8)};
	}

	@Override
	public String toString()
	{
		return "DCPR_AutoPageScrollPacket [getRspCode()=" + getStatus() + "]";
	}
}
