/*
 * Decodes the reply to TRAINER_READ_FEATURE_ENABLED_STATE: a feature code byte followed by a
 * boolean, with the code resolved to an AntControlMode.
 */
package app.packets.calibration;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import app.feature.AntControlMode;
import lombok.SneakyThrows;

public class ReadTrainerFeatureEnabledPacket extends TrainerResponsePacket {

	private AntControlMode feature;
	private boolean enabled;

	/**
	 * Lombok's SneakyThrows lets checked exceptions thrown here escape without a throws clause, so
	 * an unknown feature code ends construction with PacketDecodingError instead of yielding a
	 * packet whose feature is null.
	 */
	@SneakyThrows
	protected ReadTrainerFeatureEnabledPacket(ResponseCode2 rspCode, Decoder dec) {
		super(197, rspCode);
		
		int featureCode = dec.readUnsignedByte();
		// Both values are read before the code is checked, so the decoder has moved past them even
		// when the code is rejected.
		enabled = dec.readBoolean();
		
        AntControlMode kf = AntControlMode.fromCode(featureCode);
        if (kf == null) throw new Packet.PacketDecodingError("Invalid kickrFeatureCode " + featureCode);
        this.feature = kf;
        return;
	}

	public AntControlMode getFeature() {
		return feature;
	}

	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public String toString() {
		return "CPMCPWR_ReadTrainerFeatureEnabledPacket [kickrFeature="
				+ feature + ", isEnabled=" + enabled
				+ "]";
	}
	
}
