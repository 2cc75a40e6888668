/*
 * Response to request code 0x21 that carries only its response code; the decoder argument is not
 * read.
 */
package txcp;

import com.ralrevio.common.codecs.Decoder;

public class EraseActivitiesPacket extends TxcpResponsePacket {

    public EraseActivitiesPacket(ResponseCode2 rspCode, Decoder decoder) {
        super(0x77, rspCode);
    }

    @Override
    public String toString() {
        return "TXCPR_EraseActivitiesPacket [" + "getRspCode()=" + getResponseCode() + "]";
    }
}
