/*
 * Response to a crank length request: on success one unsigned short is read and halved; otherwise
 * no bytes are read.
 */
package app.cycling.cpmcps;

import com.ralrevio.common.codecs.Decoder;

public class RequestCrankLengthPacket extends ResponsePacket {

    private final double crankLengthMm;

    public RequestCrankLengthPacket(int rspCode, Decoder decoder) {
        super(0x5D, rspCode);
        if (isSuccess()) {
            // Value arrives in half-millimetre units: 345 gives 172.5 mm.
            this.crankLengthMm = decoder.readUnsignedShort() / 2.0;
        } else {
            // -1 marks a failed response.
            this.crankLengthMm = -1;
        }
    }

    public double getCrankLengthMm() {
        return crankLengthMm;
    }

    @Override
    public String toString() {
        return "CPMCPSR_RequestCrankLengthPacket [crankLengthMm=" + crankLengthMm + " rspCode=" + getRspCode() + "]";
    }

}
