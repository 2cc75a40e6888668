/*
 * Holds the byte count reported as received, read as an unsigned 32-bit value from the first four
 * payload bytes. The parse method checks that those bytes exist.
 */
package zendevik;

import app.codec.ByteUtils;

public class ReceiptNotificationPacket extends ZendevikPacket {
	
	private final long reportedBytesReceived;

	public ReceiptNotificationPacket(byte[] pl) {
		super(6);
		reportedBytesReceived = ByteUtils.toUnsigned32(pl[0], pl[1], pl[2], pl[3]);
	}

	@Override
	public String toString() {
		return "ZENDEVIK_ReceiptNotificationPacket [mReportedBytesReceived=" + reportedBytesReceived + "]";
	}
}
