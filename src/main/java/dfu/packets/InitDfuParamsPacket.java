package dfu.packets;

/**
 * DFUCPR_InitDfuParamsPacket Packet
 * <p>
 * Init DFU Parameters - Response Packet
 */
public class InitDfuParamsPacket extends ResponsePacket {

    /**
     * Passed to ZendevikPacket as the packet size.
     */
    private static final int SIZE = 8;

    public InitDfuParamsPacket(byte[] raw) {
        super(SIZE, raw);
    }

    @Override
    public String toString() {
        return "DFUCPR_InitDfuParamsPacket [getRspCode()=" + getRspCode() + "]";
    }

    /**
     * Must match case 2 in ResponsePacket.create.
     */
    public static byte opCode() {
        return 2;
    }

    /**
     * Two bytes: the op code and the control value, 0 to start sending the init parameters and 1
     * once they are complete.
     */
    public static byte[] encode(byte control) {
        return new byte[] {opCode(), control};
    }
}
