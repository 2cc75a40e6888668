/*
 * Reply to TRAINER_SET_ERG_MODE, built by decode16 or by TrainerPacket.decode with SUCCESS; the
 * watts value is optional.
 */
package app.packets.calibration;

import com.ralrevio.common.codecs.Decoder;

public class SetModeErgPacket extends TrainerResponsePacket {

    private final int ergWatts;

    public SetModeErgPacket(ResponseCode2 rspCode, Decoder dec) {
        super(58, rspCode);
        
        // When nothing remains, -1 is stored as the absent marker and hasErgWatts is false;
        // otherwise an unsigned 16-bit value in 0..65535 makes it true.
        if (dec.remaining() > 0) {
            this.ergWatts = dec.readUnsignedShort();
        } else {
            this.ergWatts = -1;
        }
    }

    public int getErgWatts() {
        return this.ergWatts;
    }

    public boolean hasErgWatts() {
        return this.ergWatts >= 0;
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetModeErgPacket [ergWatts=" + this.ergWatts + ", getRspCode()="
            + getResponseCode2() + "]";
    }

}
