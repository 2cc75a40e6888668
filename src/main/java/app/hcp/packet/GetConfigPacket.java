/*
 * Decodes the body of a response with op code 5, reading from a decoder that
 * ResponsePacket.parseResponse has already moved past the op code and status bytes. The body is
 * read in a fixed order: four one-byte heart-rate zone values, then two-byte minimum and maximum
 * values.
 */
package app.hcp.packet;

import com.ralrevio.common.codecs.Decoder;

public class GetConfigPacket extends ResponsePacket {

    /**
     * Matches case 5 in ResponsePacket.parseResponse, the branch that constructs this class.
     */
    private static final byte OP_CODE = 5;

    public static byte getOpCode() {
        return OP_CODE;
    }

    private final int hrZone1;
    private final int hrZone2;
    private final int hrZone3;
    private final int hrZone4;
    private final int minHr;
    private final int maxHr;

    protected GetConfigPacket(int status, Decoder decoder) {
        // 277 is the packet id handed to Packet, and no other response class shown uses it.
        super(277, status);
        this.hrZone1 = decoder.readUnsignedByte();
        this.hrZone2 = decoder.readUnsignedByte();
        this.hrZone3 = decoder.readUnsignedByte();
        this.hrZone4 = decoder.readUnsignedByte();
        // The body takes 8 bytes in all, so the zone fields range from 0 to 255 and the min and
        // max fields from 0 to 65535.
        this.minHr = decoder.readUnsignedShort();
        this.maxHr = decoder.readUnsignedShort();
    }

    public int getMaxHr() {
        return this.maxHr;
    }

    public int getMinHr() {
        return this.minHr;
    }

    public int getHrZone1() {
        return this.hrZone1;
    }

    public int getHrZone2() {
        return this.hrZone2;
    }

    public int getHrZone3() {
        return this.hrZone3;
    }

    public int getHrZone4() {
        return this.hrZone4;
    }

    @Override
    public String toString() {
        return "HCPR_GetConfigPacket [" + "hr=[" + this.hrZone1 + " " + this.hrZone2 + " " + this.hrZone3 + " " + this.hrZone4 + "]" + " min=" + this.minHr + " max=" + this.maxHr + "]";
    }
}
