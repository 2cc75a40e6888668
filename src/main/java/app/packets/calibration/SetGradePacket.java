/*
 * Reply to TRAINER_SET_GRADE that carries only its response code; decode16 creates it.
 */
package app.packets.calibration;

public class SetGradePacket extends TrainerResponsePacket {

    public SetGradePacket(ResponseCode2 rspCode) {
        super(59, rspCode);
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetGradePacket [" + getResponseCode2() + "]";
    }
}
