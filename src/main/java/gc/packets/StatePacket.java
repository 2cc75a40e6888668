/*
 * Decodes a single unsigned byte into a MachineState through MachineState.fromCode and keeps it
 * for getStateCode and toString; it holds no other payload data.
 */
package gc.packets;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import app.fitness.machine.MachineState;

public class StatePacket extends Packet {
	private final MachineState stateCode;
	
	public StatePacket(Decoder decoder) {
		super(175);
		stateCode = MachineState.fromCode(decoder.readUnsignedByte());
	}
	
	public MachineState getStateCode() {
		return stateCode;
	}

	@Override
	public String toString() {
		return "GCStatePacket [stateCode=" + stateCode.toString() + "]";
	}

}
