package dfu.packets;

import app.dfu.packet.Dfu4cpPacket;

/**
 * DFUCPR_StartDfuPacket Packet
 * <p>
 * Start DFU - Response Packet
 */
public class StartDfuPacket extends ResponsePacket {

    private static final int SIZE = 11;

    public StartDfuPacket(byte[] raw) {
        super(SIZE, raw);
    }

    @Override
    public String toString() {
        return "DFUCPR_StartDfuPacket [getRspCode()=" + getRspCode() + "]";
    }

    /**
     * Must match case 1 in ResponsePacket.create.
     */
    public static byte opCode() {
        return 1;
    }

    /**
     * Two bytes: the op code and the type of image that follows.
     */
    public static byte[] encode(Dfu4cpPacket.RequestOpCodeType imageType) {
        return new byte[] {opCode(), imageType.getCode()};
    }
}
