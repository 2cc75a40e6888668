/*
 * Decodes a response with op code 1 into a fan speed read as one unsigned byte. The stored double
 * therefore always holds a whole number from 0 to 255.
 */
package app.hcp.packet;

import com.ralrevio.common.codecs.Decoder;

public class GetFanSpeedPacket extends ResponsePacket {

    private final double fanSpeed;

    public GetFanSpeedPacket(int status, Decoder decoder) {
        super(275, status);
        this.fanSpeed = decoder.readUnsignedByte();
    }

    public double getFanSpeed() {
        return this.fanSpeed;
    }

    @Override
    public String toString() {
        return "HCPR_GetFanSpeedPacket [" + this.fanSpeed + "]";
    }
}
