/*
 * Wraps a packet whose whole payload is decoded as a single string, the program name, which
 * getProgramName and toString expose.
 */
package gc.packets;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class ProgramNamePacket extends Packet {
	private final String programName;
	
	public ProgramNamePacket(Decoder decoder) {
		super(177);
		programName = decoder.asString();
	}
	
	public String getProgramName() {
		return programName;
	}

	@Override
	public String toString() {
		return "GCProgramNamePacket [programName=" + programName + "]";
	}

}
