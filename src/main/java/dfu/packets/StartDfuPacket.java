package dfu.packets;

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
}
