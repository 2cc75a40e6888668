/*
 * Reads a capabilities page by skipping four bytes, reading a 16-bit maximum value and then a
 * flags byte. Bits 0-2 of that flags byte set three capability booleans. toString reports none of
 * these decoded fields.
 */
package fec.packets;

import com.ralrevio.common.codecs.Decoder;

public class FecCapabilitiesPacket extends FecPacket {

    private boolean basicResistance = false;
    private boolean targetPower     = false;
    private boolean simulation      = false; 
    private Integer maxValue        = null ;

    protected FecCapabilitiesPacket(Decoder data) {
        super(239);

        data.readUnsignedByte();
        data.readUnsignedByte(); // Byte 2 Reserved
        data.readUnsignedByte(); // Byte 3 Reserved
        data.readUnsignedByte(); // Byte 4 Reserved

        final int maxSpeed = data.readUnsignedShort();
        // 0xFFFF is the "not set" marker and leaves maxValue null.
        if (maxSpeed != 0xFFFF)
            maxValue = maxSpeed;

        final int flags = data.readUnsignedByte();

        // Example: flags 0x05 sets basicResistance and simulation but leaves targetPower false.
        basicResistance = ((flags & 0x01) == 0x01);
        targetPower     = ((flags & 0x02) == 0x02);
        simulation      = ((flags & 0x04) == 0x04);
    }

    @Override
    public String toString() {
        return "FECCapabilitiesPacket []";
    }

}
