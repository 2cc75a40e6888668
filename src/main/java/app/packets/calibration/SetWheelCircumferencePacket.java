/*
 * Reply to TRAINER_SET_WHEEL_CIRCUMFERENCE that carries only its response code; decode16 creates
 * it.
 */
package app.packets.calibration;

public class SetWheelCircumferencePacket extends TrainerResponsePacket {

    public SetWheelCircumferencePacket(ResponseCode2 rspCode) {
        super(66, rspCode);
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetWheelCircumferencePacket [" + getResponseCode2() + "]";
    }

}
