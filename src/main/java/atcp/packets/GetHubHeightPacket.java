/*
 * Holds a get-hub-height response, whose hub height is read with readUnsignedShort once
 * decodeRequest has consumed the op code and status bytes.
 */
package atcp.packets;

import com.ralrevio.common.codecs.Decoder;

public class GetHubHeightPacket extends AtcpRequest {

    private final int hubHeight;

    protected GetHubHeightPacket(int opCode, Decoder decoder) {
        super(254, opCode);
        this.hubHeight = decoder.readUnsignedShort();
    }

    /**
     * Narrows the GET_HUB_HEIGHT op code to a byte, so only its low eight bits survive the cast.
     */
    public static byte requestCode() {
        return (byte) OpCode.GET_HUB_HEIGHT.getCode();
    }

    public int getHubHeight() {
        return hubHeight;
    }

    @Override
    public String toString() {
        return "ATCPR_GetHubHeightPacket [" + hubHeight + "]";
    }
}
