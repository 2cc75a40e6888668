/*
 * Encodes the TRAINER_SET_BRAKE_STRENGTH_FACTOR request and decodes its reply; both carry the
 * factor times 1000 as an unsigned 16-bit integer.
 */
package app.packets.calibration;

import com.ralrevio.common.codecs.Decoder;

import app.codec.BinaryEncoder;

public class SetBrakeStrengthFactorPacket extends TrainerResponsePacket {

	final double brakeStrengthFactor;

	public SetBrakeStrengthFactorPacket(ResponseCode2 rspCode, Decoder dec) {
		super(0x35, rspCode);
		int bsfint = dec.readUnsignedShort();
		brakeStrengthFactor = bsfint / 1000.0;
	}

	public static byte[] encodeRequest(double bsf) {
		BinaryEncoder enc = new BinaryEncoder();
		enc.writeUint8(TrainerPacket.OpCode.TRAINER_SET_BRAKE_STRENGTH_FACTOR.getCode());
		// Truncates toward zero: 1.2345 becomes 1234, and a reply of 1234 decodes back to 1.234.
		int intensityInt = (int) (bsf * 1000);
		enc.writeUint16(intensityInt);
		return enc.toByteArray();
	}

	@Override
	public String toString() {
		return "CPMCPWR_SetBrakeStrengthFactorPacket [getRspCode()=" + getResponseCode2() + ": " + brakeStrengthFactor + "]";
	}
	
}
