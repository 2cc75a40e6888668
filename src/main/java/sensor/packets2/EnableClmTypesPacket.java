/*
 * Response to enabling CLM message types, kept as packet 316 with the sub-code that
 * WsdrPacket.decodeResponse read.
 */
package sensor.packets2;

import com.ralrevio.common.codecs.Decoder;

/**
 * Response packet for enabling CLM message types.
 */
public class EnableClmTypesPacket extends WsdrPacket {

    protected EnableClmTypesPacket(int subCode, Decoder decoder) {
        super(316, subCode);
    }

    @Override
    public String toString() {
        return "WSDR_EnableClmTypesPacket [" + getSubCode() + "]";
    }
}
