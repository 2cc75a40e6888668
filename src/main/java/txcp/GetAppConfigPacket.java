/*
 * Response to request code 0x33. It reads a one-byte part number whatever the response code,
 * followed on success by the rest of the packet as data.
 */
package txcp;

import androidx.annotation.Nullable;
import com.ralrevio.common.codecs.Decoder;

import java.util.Arrays;

public class GetAppConfigPacket extends TxcpResponsePacket {

    private final int part;

    @Nullable
    private final byte[] data;

    public GetAppConfigPacket(ResponseCode2 rspCode, Decoder decoder) {
        super(0x7D, rspCode);

        this.part = decoder.readUnsignedByte();
        if (isSuccess()) {
            this.data = decoder.readRemainingBytes();
        } else {
            // On failure data is null, not empty.
            this.data = null;
        }
    }

    @Override
    public String toString() {
        return "TXCPR_GetAppConfigPacket [" + "part=" + part + ", data=" + Arrays.toString(data)
                + ", getRspCode()=" + getResponseCode() + "]";
    }

}
