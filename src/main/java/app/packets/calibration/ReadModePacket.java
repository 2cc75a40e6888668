/*
 * Decodes the reply to TRAINER_READ_MODE, turning the one unsigned byte after the response header
 * into a ResistanceControl.TrainingMode through its fromCode lookup and keeping it for
 * getBikeTrainerMode.
 */
package app.packets.calibration;

import com.ralrevio.common.codecs.Decoder;

import app.feature.ResistanceControl;

public class ReadModePacket extends TrainerResponsePacket {

	private final ResistanceControl.TrainingMode bikeTrainerMode;

	public ReadModePacket(ResponseCode2 rspCode, Decoder dec) {
		super(55, rspCode);
		int trainerModeByte = dec.readUnsignedByte();
		bikeTrainerMode = ResistanceControl.TrainingMode.fromCode(trainerModeByte);
	}

	public ResistanceControl.TrainingMode getBikeTrainerMode() {
		return bikeTrainerMode;
	}
	
	@Override
	public String toString() {
		return "CPMCPWR_ReadModePacket [bikeTrainerMode=" + bikeTrainerMode
			+ ", getResponseCode()=" + getResponseCode2() + "]";
	}

}
