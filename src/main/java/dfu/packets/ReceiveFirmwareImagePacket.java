package dfu.packets;

/**
 * DFUCPR_RecieveFirmwareImagePacket Packet
 * <p>
 * Receive Firmware Image - Response Packet
 */
public class ReceiveFirmwareImagePacket extends ResponsePacket {

    private static final int SIZE = 9;

    public ReceiveFirmwareImagePacket(byte[] raw) {
        super(SIZE, raw);
    }

    @Override
    public String toString() {
        return "DFUCPR_RecieveFirmwareImagePacket [getRspCode()=" + getRspCode() + "]";
    }

    /**
     * Must match case 3 in ResponsePacket.create; keep the two in step.
     */
    public static byte opCode() {
        return 3;
    }

    /**
     * The request is the op code alone.
     */
    public static byte encode() {
        return opCode();
    }
}
