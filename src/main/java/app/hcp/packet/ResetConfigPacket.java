/*
 * Represents a response with op code 240 that carries no body, so the constructor accepts the
 * decoder but reads nothing from it.
 */
package app.hcp.packet;

import com.ralrevio.common.codecs.Decoder;

public class ResetConfigPacket extends ResponsePacket {

    protected ResetConfigPacket(int status, Decoder decoder) {
        super(279, status);
    }

    @Override
    public String toString() {
        return "HCPR_ResetConfigPacket []";
    }
}
