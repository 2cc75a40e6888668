/*
 * Builds the request for the TRAINER_INIT_BRAKE_ON_SPINDOWN command and represents its reply,
 * which TrainerResponsePacket.decode16 creates with only a response code.
 */
package app.packets.calibration;

import app.codec.BinaryEncoder;
import app.logging.TagLogger;

public class InitBrakeOnSpindownPacket extends TrainerResponsePacket {
	
	private final static TagLogger log = new TagLogger("CPMCPWR_InitSpindownBrakeOnPacket");


	protected InitBrakeOnSpindownPacket(ResponseCode2 rspCode) {
		super(194, rspCode);
	}

	public static byte[] encodeRequest(double brakeve) {
		log.error("encodeRequest: scale= " + brakeve);
		// Clamping keeps the scale in 0..1, so the inverted value below stays within 0..16383.
		if (brakeve < 0) brakeve = 0;
		if (brakeve > 1) brakeve = 1;

		// Inverts the scale: 0.25 gives (1 - 0.25) * 16383 = 12287.25, truncated to 12287; a scale
		// of 1 gives 0 and a scale of 0 gives 16383.
		int intensityInt = (int) ((1 - brakeve) * 16383);
		BinaryEncoder enc = new BinaryEncoder();
		enc.writeUint8(TrainerPacket.OpCode.TRAINER_INIT_BRAKE_ON_SPINDOWN.getCode());
		enc.writeUint16(intensityInt);
		byte[] ret = enc.toByteArray();		
		return ret;
	}

	@Override
	public String toString() {
		return "CPMCPWR_InitSpindownBrakeOnPacket [" + getResponseCode2() + "]";
	}
	
}
