/*
 * Reply to TRAINER_SET_FTP_MODE, built by decode16 or by TrainerPacket.decode with SUCCESS, which
 * may carry an FTP power and a percent.
 */
package app.packets.calibration;

import com.ralrevio.common.codecs.Decoder;

public class SetModeFtpPacket extends TrainerResponsePacket {

    private final int ftpPower;
    private final int ftpPercent;

    public SetModeFtpPacket(ResponseCode2 rspCode, Decoder dec) {
        super(185, rspCode);
        
        // When bytes remain, both unsigned 16-bit fields are read, power first; when none remain,
        // both are set to -1, which toString prints as is.
        if (dec.remaining() > 0) {
            this.ftpPower = dec.readUnsignedShort();
            this.ftpPercent = dec.readUnsignedShort();
        } else {
            this.ftpPower = -1;
            this.ftpPercent = -1;
        }
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetModeFtpPacket [ftpPower=" + this.ftpPower + ", " +
            "ftpPercent=" + this.ftpPercent + ", getRspCode()=" + getResponseCode2() + "]";
    }

}
