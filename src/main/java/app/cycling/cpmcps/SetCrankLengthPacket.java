/*
 * Response to setting the crank length; it carries only the response code, so nothing past it is
 * read.
 */
package app.cycling.cpmcps;

public class SetCrankLengthPacket extends ResponsePacket {

    public SetCrankLengthPacket(int rspCode) {
        super(0x5C, rspCode);
    }

    @Override
    public String toString() {
        return "CPMCPSR_SetCrankLengthPacket [getRspCode()=" + getRspCode() + "]";
    }

}
