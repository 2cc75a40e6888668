/*
 * Decodes event code 1, where two unsigned bytes follow the event code. The first byte is stored
 * as a double value and the second as flags, under packet id 302.
 */
package app.hcp.packet;

import com.ralrevio.common.codecs.Decoder;

public class SettingsPacket extends EventPacket {
    private final double value;
    private final int flags;

    protected SettingsPacket(int eventCode, Decoder decoder) {
        super(302, eventCode);
        this.value = decoder.readUnsignedByte();
        this.flags = decoder.readUnsignedByte();
    }

    public double getValue() {
        return this.value;
    }

    public int getFlags() {
        return this.flags;
    }

    @Override
    public String toString() {
        return "HCPE_SettingsPacket [" + this.value + " " + this.flags + "]";
    }
}
