/*
 * Result for DTCP op code 10, stored as packet type 84; only the result code is kept.
 */
package app.cylalia;

public class ConfigHashPacket extends DtcpPacket {

    public ConfigHashPacket(byte[] data, ResultCode resultCode) {
        super(84, resultCode);
    }

    @Override
    public String toString() {
        return "DTCPR_ConfigHashPacket [getRspCode()=" + getStatus() + "]";
    }

}
