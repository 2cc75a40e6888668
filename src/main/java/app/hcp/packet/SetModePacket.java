/*
 * Decodes a response with op code 4 that carries one unsigned byte mode value, from 0 to 255,
 * under packet id 281.
 */
package app.hcp.packet;

import com.ralrevio.common.codecs.Decoder;

public class SetModePacket extends ResponsePacket {

    private final int mode;

    public SetModePacket(int status, Decoder decoder) {
        super(281, status);
        this.mode = decoder.readUnsignedByte();
    }

    public int getMode() {
        return this.mode;
    }

    @Override
    public String toString() {
        return "HCPR_SetModePacket [" + this.mode + "]";
    }
}
