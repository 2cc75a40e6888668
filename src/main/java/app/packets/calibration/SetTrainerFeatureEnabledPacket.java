/*
 * Decodes the reply to TRAINER_SET_FEATURE_ENABLED_STATE, which echoes a feature code byte and its
 * boolean state; the code must resolve through AntControlMode.fromCode.
 */
package app.packets.calibration;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import app.feature.AntControlMode;
import lombok.SneakyThrows;

public class SetTrainerFeatureEnabledPacket extends TrainerResponsePacket {

	private final AntControlMode feature;
	private final boolean enabled;

	/**
	 * Through Lombok's SneakyThrows, a failed lookup surfaces as PacketDecodingError from the
	 * constructor without a declared throws, so no packet is built for an unknown code.
	 */
	@SneakyThrows
	protected SetTrainerFeatureEnabledPacket(ResponseCode2 rspCode, Decoder dec) {
		super(196, rspCode);
		
		int featureCode = dec.readUnsignedByte();
		// The boolean is read before the code is validated, so the decoder has advanced past both
		// bytes either way.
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
		return "CPMCPWR_SetTrainerFeatureEnabledPacket [kickrFeature="
				+ feature + ", isEnabled=" + enabled
				+ "]";
	}
	
}
