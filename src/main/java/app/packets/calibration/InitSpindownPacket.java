/*
 * Reply to TRAINER_INIT_SPINDOWN that carries only its response code; getOpcode exposes the
 * request opcode byte for callers that build the request.
 */
package app.packets.calibration;

public class InitSpindownPacket extends TrainerResponsePacket {

	public InitSpindownPacket(ResponseCode2 rspCode) {
		super(52, rspCode);
	}

	public static byte getOpcode() {
		return TrainerPacket.OpCode.TRAINER_INIT_SPINDOWN.getCode();
	}

	@Override
	public String toString() {
		return "CPMCPWR_InitSpindownPacket [" + getResponseCode2() + "]";
	}
	
}
