/*
 * Reply that carries only a response code; decode16 creates it for
 * TRAINER_SET_CRR_ROLLING_RESISTANCE_COEF.
 */
package app.packets.calibration;

public class SetRollingResistancePacket extends TrainerResponsePacket {

    public SetRollingResistancePacket(ResponseCode2 rspCode) {
        super(61, rspCode);
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetRollingResistancePacket [" + getResponseCode2() + "]";
    }
    
}
