/*
 * Decodes a response with op code 6, using the same layout as GetConfigPacket: four one-byte
 * heart-rate zones followed by two-byte minimum and maximum values.
 */
package app.hcp.packet;

import com.ralrevio.common.codecs.Decoder;

public class SetConfigPacket extends ResponsePacket {

    private final int hrZone1;
    private final int hrZone2;
    private final int hrZone3;
    private final int hrZone4;
    private final int minHr;
    private final int maxHr;

    protected SetConfigPacket(int status, Decoder decoder) {
        // Packet id 278 differs from the 277 that GetConfigPacket uses, so the two classes share a
        // layout but not an id.
        super(278, status);
        this.hrZone1 = decoder.readUnsignedByte();
        this.hrZone2 = decoder.readUnsignedByte();
        this.hrZone3 = decoder.readUnsignedByte();
        this.hrZone4 = decoder.readUnsignedByte();
        // The reads must follow the wire order; swapping the minHr and maxHr lines would silently
        // exchange the two values.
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
        return "HCPR_SetConfigPacket [" + "hr=[" + this.hrZone1 + " " + this.hrZone2 + " " + this.hrZone3 + " " + this.hrZone4 + "]" + " min=" + this.minHr + " max=" + this.maxHr + "]";
    }
}
