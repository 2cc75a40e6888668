/*
 * Decodes the response that reports how many image bytes the device received, and keeps the size
 * only when the response code is SUCCESS.
 */
package dfu.packets;

import app.codec.ByteUtils;

/**
 * DFUCPR_ReportReceivedSizePacket Packet
 */
public class ReportReceivedSizePacket extends ResponsePacket {

    private static final int SIZE = 10;

    private final long reportedImageSize;

    public ReportReceivedSizePacket(byte[] raw) {
        super(SIZE, raw);
        if (isSuccess()) {
            // A long holds the value built from bytes 2 to 5, and -1 below stands for any response
            // that was not SUCCESS.
            reportedImageSize = ByteUtils.toUnsigned32(raw[2], raw[3], raw[4], raw[5]);
        } else {
            reportedImageSize = -1;
        }
    }

    @Override
    public String toString() {
        return "DFUCPR_ReportReceivedSizePacket [mReportedImageSize=" + reportedImageSize + ", getRspCode()=" + getRspCode() + "]";
    }

}
