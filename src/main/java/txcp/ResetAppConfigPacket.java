/*
 * Response to request code 0x35 that carries only its response code; the decoder argument is not
 * read.
 */
package txcp;

import com.ralrevio.common.codecs.Decoder;

public class ResetAppConfigPacket extends TxcpResponsePacket {

    public ResetAppConfigPacket(ResponseCode2 rspCode, Decoder decoder) {
        super(0x82, rspCode);
    }

    @Override
    public String toString() {
        return "TXCPR_ResetAppConfigPacket [" + "getRspCode()=" + getResponseCode() + "]";
    }

}
