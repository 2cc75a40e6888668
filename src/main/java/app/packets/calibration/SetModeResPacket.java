/*
 * Encodes the TRAINER_SET_RESISTANCE_MODE request and decodes its reply, both mapping a resistance
 * fraction to an inverted intensity in 0..16383, where resistance 1.0 is intensity 0 and 0.0 is
 * 16383. The reply's value is optional.
 */
package app.packets.calibration;

import com.ralrevio.common.codecs.Decoder;

import app.device.UnsignedShorts;

public class SetModeResPacket extends TrainerResponsePacket {

    private final float resistance;

    public SetModeResPacket(ResponseCode2 rspCode, Decoder dec) {
        super(60, rspCode);
        
        if (dec.remaining() > 0) {
            int intensityInt = dec.readUnsignedShort();
            // Inverse of encodeRequest: intensity 12287 gives 1 - 12287/16383, about 0.25, and
            // 16383 gives 0.0.
            this.resistance = 1.0f - (float) intensityInt / 16383.0f;
        } else {
            // -1 marks a reply without a value, which hasResistance tests for.
            this.resistance = -1;
        }
    }

    public static byte[] encodeRequest(float res) {
    	float intensity = 1 - res;
        // res is not clamped here: 0.25 gives 0.75 * 16383 = 12287.25, truncated to 12287, while
        // values outside 0..1 leave the 0..16383 range before the 16-bit conversion.
        int intensityInt = (int) (intensity * 16383);

        int firmIntensityInt = intensityInt;

        firmIntensityInt = UnsignedShorts.toUnsigned16(firmIntensityInt);
        byte[] ret = new byte[3];
        ret[0] = TrainerPacket.OpCode.TRAINER_SET_RESISTANCE_MODE.getCode();
        // Low byte first, then high byte: 12287 (0x2FFF) is sent as {opcode, 0xFF, 0x2F}.
        ret[1] = (byte) firmIntensityInt;
        ret[2] = (byte) (firmIntensityInt >> 8);
        return ret;
    }


    public float getResistance() {
		return resistance;
	}

	/** Resistance is optional in the response packet */
    public boolean hasResistance() {
        return this.resistance >= 0;
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetModeResPacket [resistance=" + resistance + ", getRspCode()=" + getResponseCode2() + "]";
    }

}
