/*
 * Wraps a packet whose payload is decoded as one string, the state name, which is made available
 * through getStateName and toString.
 */
package gc.packets;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class StateNamePacket extends Packet {
	private final String stateName;
	
	public StateNamePacket(Decoder decoder) {
		super(176);
		stateName = decoder.asString();
	}
	
	public String getStateName() {
		return stateName;
	}

	@Override
	public String toString() {
		return "GCStateNamePacket [stateName=" + stateName + "]";
	}

}
