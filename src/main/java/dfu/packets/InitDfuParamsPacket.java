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
}
