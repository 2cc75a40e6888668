/*
 * Reply that carries only a response code, which decode16 creates for the TRAINER_SET_C opcode.
 */
package app.packets.calibration;

public class SetWindResistancePacket extends TrainerResponsePacket {

    public SetWindResistancePacket(ResponseCode2 rspCode) {
        super(67, rspCode);
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetWindResistancePacket [" + getResponseCode2() + "]";
    }
}
