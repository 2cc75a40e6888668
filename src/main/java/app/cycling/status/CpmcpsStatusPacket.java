package app.cycling.status;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Cycling Power Feature: a 32-bit little-endian bit field of what the power meter supports. Bit
 * 9 tells whether offset compensation (manual zero) is supported and bit 12 whether the crank
 * length can be adjusted.
 */
public class CpmcpsStatusPacket extends Packet {

    private final long features;

    public CpmcpsStatusPacket(Decoder decoder) {
        super(220);
        // Kept in a long so all 32 bits, bit 31 included, stay non-negative.
        features = decoder.readUnsignedInt();
    }

    /**
     * @return true when crank length adjustment is supported
     */
    public boolean isEnabled() {
        // This tests crank length adjustment (mask 0x1000), not a general enabled state.
        return (features & (1L << 12)) != 0;
    }

    /**
     * @return true when offset compensation (manual zero) is supported
     */
    public boolean isManualZero() {
        // Mask 0x200.
        return (features & (1L << 9)) != 0;
    }

    @Override
    public String toString() {
        return "CpmcpsStatusPacket [features=0x" + Long.toHexString(features) + "]";
    }
}
