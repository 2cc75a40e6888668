/*
 * Decodes a response with op code 3, whose body is a single unsigned byte mode value from 0 to
 * 255, stored under packet id 280.
 */
package app.hcp.packet;

import com.ralrevio.common.codecs.Decoder;

public class GetModePacket extends ResponsePacket {

    private final int mode;

    public GetModePacket(int status, Decoder decoder) {
        super(280, status);
        this.mode = decoder.readUnsignedByte();
    }

    public int getMode() {
        return this.mode;
    }

    @Override
    public String toString() {
        return "HCPR_GetModePacket [" + this.mode + "]";
    }
}
