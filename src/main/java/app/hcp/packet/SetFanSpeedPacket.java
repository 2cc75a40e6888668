/*
 * Decodes a response with op code 2 that carries a fan speed as one unsigned byte widened to a
 * double. The value is always a whole number from 0 to 255.
 */
package app.hcp.packet;

import com.ralrevio.common.codecs.Decoder;

public class SetFanSpeedPacket extends ResponsePacket {

    private final double fanSpeed;

    public SetFanSpeedPacket(int status, Decoder decoder) {
        super(276, status);
        this.fanSpeed = decoder.readUnsignedByte();
    }

    public double getFanSpeed() {
        return this.fanSpeed;
    }

    @Override
    public String toString() {
        return "HCPR_SetFanSpeedPacket [" + this.fanSpeed + "]";
    }
}
