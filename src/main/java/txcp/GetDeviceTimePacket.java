/*
 * Response to request code 0x01; on success it reads the device clock as four-byte unsigned
 * seconds.
 */
package txcp;

import com.ralrevio.common.codecs.Decoder;
import units.TimeInstant;

public class GetDeviceTimePacket extends TxcpResponsePacket {

    private final TimeInstant deviceTime;

    public GetDeviceTimePacket(ResponseCode2 rspCode, Decoder decoder) {
        super(0x7F, rspCode);

        if (isSuccess()) {
            this.deviceTime = TimeInstant.fromSeconds(decoder.readUnsignedInt());
        } else {
            // A failed response leaves deviceTime null, and toString prints it as null.
            this.deviceTime = null;
        }
    }

    @Override
    public String toString() {
        return "TXCPR_GetDeviceTimePacket [" + "deviceTime=" + deviceTime + ", getRspCode()=" + getResponseCode() + "]";
    }

}
