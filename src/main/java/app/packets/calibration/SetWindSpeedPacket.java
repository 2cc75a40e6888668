/*
 * Reply to TRAINER_SET_WIND_SPEED that carries only its response code, created by decode16.
 */
package app.packets.calibration;

import app.logging.TagLogger;

public class SetWindSpeedPacket extends TrainerResponsePacket {
    
    private final static TagLogger log12 = new TagLogger("CPMCPWR_SetWindSpeedPacket");
	
    public SetWindSpeedPacket(ResponseCode2 rspCode) {
        super(68, rspCode);        
    }
    
    @Override
    public String toString() {
        return "CPMCPWR_SetWindSpeedPacket [" + getResponseCode2() + "]";
    }
}
