/*
 * Packet that TrainerPacket.decode builds when TRAINER_SET_GRADE arrives outside a RESPONSE; it
 * holds no fields.
 */
package app.packets.calibration;

public class SetGradeAckPacket extends TrainerPacket {

    public SetGradeAckPacket(byte[] payload) {
        super(72);
    }

    @Override
    public String toString() {
        return "CPMCPW_SetGradePacket []";
    }

}
