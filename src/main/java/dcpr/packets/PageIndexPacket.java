/*
 * Builds the set-page and get-page commands and decodes the current page index from a reply at a
 * caller-chosen offset.
 */
package dcpr.packets;

import app.codec.ByteUtils;

public class PageIndexPacket extends DcprPacket
{
    public static byte[] encodeSetPage(int pageIndex)
	{
		// Only the low 8 bits are sent, so 257 becomes page 1; a zero byte follows.
		return new byte[]{OpCode.SET_PAGE.getCode(), (byte)pageIndex, 0};
	}
	public static byte[] encodeGetPage()
	{
		return new byte[]{OpCode.GET_PAGE.getCode()};
	}
	private final int pageIndex;

	public PageIndexPacket(byte packet[], int offset, Status2 status)
	{
		super(78, status);

		if (isSuccess())
		{
			pageIndex = ByteUtils.toUnsigned(packet[offset]);
		}
		else
			pageIndex = 0;
	}

	public int getPageIndex()
	{
		return pageIndex;
	}

	@Override
	public String toString()
	{
		return "DCPR_PageIndexPacket [pageIndex=" + pageIndex + ", getRspCode()=" + getStatus()+ "]";
	}


}
