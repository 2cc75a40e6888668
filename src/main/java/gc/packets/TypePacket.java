/*
 * Builds a packet that carries a MachineType, either directly from a known type or by decoding one
 * unsigned byte through MachineType.fromCode.
 */
package gc.packets;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import app.fitness.machine.MachineType;

public class TypePacket extends Packet {
	private final MachineType type;

	public TypePacket(MachineType type) {
		super(174);
		this.type = type;
	}

    /**
     * Returns null instead of a packet when the byte has no matching MachineType, so callers must
     * check the result.
     */
    public static TypePacket decode(Decoder decoder){
        MachineType type = MachineType.fromCode(decoder.readUnsignedByte());
        if(type == null){
            return null;
        }
        return new TypePacket(type);
    }

	public MachineType getMachineType() {
		return type;
	}

	@Override
	public String toString() {
		return "GCTypePacket [typeCode=" + type.toString() + "]";
	}

}
