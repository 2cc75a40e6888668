/*
 * Reply to TRAINER_SET_SIM_MODE with no payload, created by decode16 or, with SUCCESS, by
 * TrainerPacket.decode.
 */
package app.packets.calibration;

public class SetModeSimPacket extends TrainerResponsePacket {

    public SetModeSimPacket(ResponseCode2 rspCode) {
        super(62, rspCode);
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetModeSimPacket [" + getResponseCode2() + "]";
    }

}
