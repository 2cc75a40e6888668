package txcp;

import androidx.annotation.Nullable;
import com.ralrevio.common.codecs.Decoder;

import app.feature.DeviceSource;

/**
 * Response to op 0x20. On success it may carry the format and summary of the stopped activity;
 * otherwise the summary is null.
 */
public class StopActivityPacket extends TxcpResponsePacket {

    @Nullable
    private final TxcpSummary summary;

    public StopActivityPacket(ResponseCode2 rspCode, Decoder decoder) {
        super(0x7A, rspCode);

        // A summary is read only on success with bytes left. Failures and empty payloads give
        // null.
        if (isSuccess() && decoder.remaining() > 0) {
            final int format = decoder.readUnsignedByte();
            // A format byte with nothing after it gives a null summary.
            this.summary = (decoder.remaining() > 0) ? TxcpSummary.decode(format, decoder) : null;
        } else {
            this.summary = null;
        }
    }

    /**
     * @return the summary of the stopped activity, or null
     */
    @Nullable
    public DeviceSource getSource() {
        return summary;
    }

    @Override
    public String toString() {
        return "TXCPR_StopActivityPacket [" + "summary=" + summary + ", getRspCode()=" + getResponseCode() + "]";
    }
}
