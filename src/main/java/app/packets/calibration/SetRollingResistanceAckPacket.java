/*
 * Packet that TrainerPacket.decode builds for the TRAINER_SET_C opcode arriving outside a
 * RESPONSE; it holds no fields.
 */
package app.packets.calibration;

public class SetRollingResistanceAckPacket extends TrainerPacket {

    public SetRollingResistanceAckPacket(byte[] payload) {
    	super(73);
    }

    @Override
    public String toString() {
        return "CPMCPW_SetRollingResistancePacket []";
    }

}
