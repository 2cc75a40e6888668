/*
 * Decodes the reply to TRAINER_READ_BRAKE_STRENGTH_FACTOR by reading one unsigned 16-bit value
 * after the response header and scaling it to a factor.
 */
package app.packets.calibration;

import com.ralrevio.common.codecs.Decoder;

public class ReadBrakeStrengthFactorPacket extends TrainerResponsePacket {

	final double brakeStrengthFactor;

	protected ReadBrakeStrengthFactorPacket(ResponseCode2 rspCode, Decoder dec) {
		super(70, rspCode);
		int bsfint = dec.readUnsignedShort();
		// Fixed point with three decimals: a raw 1500 becomes 1.5, so the factor can range from 0
		// to 65.535.
		brakeStrengthFactor = bsfint / 1000.0;
	}

	public static byte getOpcode() {
		return TrainerPacket.OpCode.TRAINER_READ_BRAKE_STRENGTH_FACTOR.getCode();
	}

	public double getBrakeStrengthFactor() {
		return brakeStrengthFactor;
	}

	@Override
	public String toString() {
		return "CPMCPWR_ReadBrakeStrengthFactorPacket [getRspCode()=" + getResponseCode2() + ": " + brakeStrengthFactor + "]";
	}
	
}
