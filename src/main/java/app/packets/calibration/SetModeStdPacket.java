/*
 * Reply to TRAINER_SET_STANDARD_MODE, built by decode16 or by TrainerPacket.decode with SUCCESS,
 * with an optional one-byte level.
 */
package app.packets.calibration;

import com.ralrevio.common.codecs.Decoder;

public class SetModeStdPacket extends TrainerResponsePacket {

    private final int level;

    public SetModeStdPacket(ResponseCode2 rspCode, Decoder dec) {
        super(64, rspCode);
        
        // A present level is an unsigned byte in 0..255, so -1 cannot clash with a real value and
        // hasLevel can test for it.
        if (dec.remaining() > 0) {
            this.level = dec.readUnsignedByte();
        } else {
            this.level = -1;
        }
    }

    public int getLevel() {
        return this.level;
    }
    
    public boolean hasLevel() {
        return this.level >= 0;
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetModeStdPacket [level=" + this.level + ", getRspCode()=" + getResponseCode2() + "]";
    }

}
