/*
 * Reads the byte count the device reports receiving from the first four payload bytes as an
 * unsigned 32-bit value; parse ensures four bytes exist.
 */
package app.dfu.packet;

import app.codec.ByteUtils;

public class ReceiptNotificationPacket extends Dfu4cpPacket {
    private final long mReportedBytesReceived;

    public ReceiptNotificationPacket(byte[] data) {
        super(13);
        this.mReportedBytesReceived = ByteUtils.toUnsigned32(data[0], data[1], data[2], data[3]);
    }

    @Override
    public String toString() {
        return "DFU4CP_ReceiptNotificationPacket [mReportedBytesReceived=" + this.mReportedBytesReceived + "]";
    }
}
