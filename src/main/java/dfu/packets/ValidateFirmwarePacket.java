package dfu.packets;

/**
 * DFUCPR_ValidateFirmwarePacket Packet
 * <p>
 * Validate Firmware - Response Packet
 */
public class ValidateFirmwarePacket extends ResponsePacket {

    private static final int SIZE = 12;

    public ValidateFirmwarePacket(byte[] raw) {
        super(SIZE, raw);
    }

    @Override
    public String toString() {
        return "DFUCPR_ValidateFirmwarePacket [getRspCode()=" + getRspCode() + "]";
    }

    /**
     * Must match case 4 in ResponsePacket.create.
     */
    public static byte opCode() {
        return 4;
    }

    /**
     * The request is the op code alone.
     */
    public static byte encode() {
        return opCode();
    }
}
