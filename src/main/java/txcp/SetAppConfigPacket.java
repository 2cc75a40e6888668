package txcp;

import com.ralrevio.common.codecs.Decoder;

/**
 * Response to op 0x34. Carries only the response code, with no payload read.
 */
public class SetAppConfigPacket extends TxcpResponsePacket {

    public SetAppConfigPacket(ResponseCode2 rspCode, Decoder decoder) {
        // 0x85 is this response's packet type. The op it answers is 0x34.
        super(0x85, rspCode);
    }

    @Override
    public String toString() {
        return "TXCPR_SetAppConfigPacket [" + "getRspCode()=" + getResponseCode() + "]";
    }

}
