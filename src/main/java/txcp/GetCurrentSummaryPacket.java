/*
 * Response to request code 0x1F. On success it reads a format byte, then, if any bytes remain, a
 * TxcpSummary decoded in that format.
 */
package txcp;

import androidx.annotation.Nullable;
import com.ralrevio.common.codecs.Decoder;

public class GetCurrentSummaryPacket extends TxcpResponsePacket {

    private final int format;

    @Nullable
    private final TxcpSummary summary;

    public GetCurrentSummaryPacket(ResponseCode2 rspCode, Decoder decoder) {
        super(0x7E, rspCode);

        if (isSuccess()) {
            this.format = decoder.readUnsignedByte();
            if (decoder.remaining() > 0) {
                // decode returns null for an unknown format or a decoding error, so getSummary is
                // null on failure, on no trailing bytes, or on an undecodable summary.
                this.summary = TxcpSummary.decode(format, decoder);
            } else {
                this.summary = null;
            }
        } else {
            this.format = -1;
            this.summary = null;
        }
    }

    @Nullable
    public TxcpSummary getSummary() {
        return summary;
    }

    @Override
    public String toString() {
        return "TXCPR_GetCurrentSummaryPacket [" + "format=" + format + ", summary=" + summary
                + ", getRspCode()=" + getResponseCode() + "]";
    }

}
