/*
 * Response to request code 0x29, which getCode also returns. On success it gives a format byte and
 * a two-byte summary count; on failure both are -1.
 */
package txcp;

import com.ralrevio.common.codecs.Decoder;

public class GetSummariesPacket extends TxcpResponsePacket {

    private final int format;

    private final int summaryCount;

    public GetSummariesPacket(ResponseCode2 rspCode, Decoder decoder) {
        super(0x79, rspCode);
        if (isSuccess()) {
            format = decoder.readUnsignedByte();
            summaryCount = decoder.readUnsignedShort();
        } else {
            // -1 lies outside both unsigned ranges, so it cannot be mistaken for a decoded value.
            format = -1;
            summaryCount = -1;
        }
    }

    public static byte getCode() {
        return 0x29;
    }

    public int getFormat() {
        return format;
    }

    public int getSummaryCount() {
        return summaryCount;
    }

    @Override
    public String toString() {
        return "TXCPR_GetSummariesPacket [format=" + format + ", summaryCount=" + summaryCount + ", getRspCode()="
                + getResponseCode() + "]";
    }

}
