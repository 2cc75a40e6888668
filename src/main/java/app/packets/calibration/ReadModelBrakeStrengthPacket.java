/*
 * Builds the TRAINER_READ_MODEL_BRAKE_STRENGTH request from a key and decodes the reply, a 32-bit
 * unsigned value scaled to a double.
 */
package app.packets.calibration;

import com.ralrevio.common.codecs.Decoder;

import app.codec.BinaryEncoder;
import app.logging.TagLogger;

public class ReadModelBrakeStrengthPacket extends TrainerResponsePacket {

	private final static TagLogger log11 = new TagLogger("CPMCPWR_ReadModelBrakeStrengthPacket");

	private final double modelBrakeStrength;

	protected ReadModelBrakeStrengthPacket(ResponseCode2 rspCode, Decoder dec) {
		super(195, rspCode);
		long msbint = dec.readUnsignedInt();
		// Six decimal places: a raw 2500000 becomes 2.5.
		modelBrakeStrength = msbint / 1e6;
	}

	public static byte[] encodeRequest(int key) {
		log11.info("encodeRequest",key);
		BinaryEncoder enc = new BinaryEncoder();
		enc.writeUint8(TrainerPacket.OpCode.TRAINER_READ_MODEL_BRAKE_STRENGTH.getCode());
		// The key goes out as the single byte after the opcode, so the request is two bytes long.
		enc.writeUint8(key);
		return enc.toByteArray();		
	}

	public double getModelBrakeStrength() {
		return modelBrakeStrength;
	}

	@Override
	public String toString() {
		return "CPMCPWR_ReadModelBrakeStrengthPacket [" + getResponseCode2() + "]";
	}

}
