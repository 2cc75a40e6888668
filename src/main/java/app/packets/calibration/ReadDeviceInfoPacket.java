/*
 * Handles READ_DEVICE_INFO: encodeRequest builds the three-byte request, and the constructor
 * decodes the reply's serial number and ANT id, which it also exposes through ValueProvider.
 */
package app.packets.calibration;

import com.ralrevio.common.codecs.Decoder;

import app.feature.ValueProvider;

public class ReadDeviceInfoPacket extends TrainerResponsePacket implements ValueProvider{

    //Read_Device_Info 
    private final long serialNumber;
    private final int antId;
    public ReadDeviceInfoPacket(ResponseCode2 rspCode, Decoder dec) {
        super(90, rspCode);
        // The read order fixes the reply layout: a 32-bit unsigned serial number, then a 16-bit
        // unsigned id, in the Decoder's byte order.
        this.serialNumber = dec.readUnsignedInt();
        this.antId = dec.readUnsignedShort();
    }
    
    public static byte[] encodeRequest(int antId) {
    	byte[] ret = new byte[3];
        ret[0] = TrainerPacket.OpCode.READ_DEVICE_INFO.getCode();
        // Low byte first: antId 0x1234 yields {opcode, 0x34, 0x12}, and any bits above the low 16
        // are dropped.
        ret[1] = (byte) antId;
        ret[2] = (byte) (antId >> 8);
        return ret;
    }

    public long getSerialNumber() {
        return this.serialNumber;
    }
    @Override
    public int getAntId() {
        return this.antId;
    }
    @Override
    public String toString() {
        return "CPMCPWR_ReadDeviceInfoPacket [serialNumber=" + this.serialNumber + ", antId=" + antId + "]";
    }

}
