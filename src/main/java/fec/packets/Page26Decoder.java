/*
 * Decodes page 26 into a CpmmPacket rather than an FecPacket. It skips the event counter, passes a
 * byte and a 16-bit value with the constants 32000 and 2048 to setWheel, and then passes a 16-bit
 * value to setTorque32 tagged as WHEEL.
 */
package fec.packets;

import com.ralrevio.common.codecs.Decoder;

import app.feature.RevSource;
import cpmm.CpmmPacket;

public class Page26Decoder {

    public static CpmmPacket parse(Decoder data) {
        CpmmPacket cpmmPkt = new CpmmPacket();

        data.readUnsignedByte(); // eventCounter

        // Java evaluates the arguments left to right, so the byte is read before the 16-bit value;
        // swapping them would change which bytes each parameter gets.
        cpmmPkt.setWheel(data.readUnsignedByte(),
                        data.readUnsignedShort(),
                        32000, 2048);

        cpmmPkt.setTorque32(data.readUnsignedShort(), RevSource.WHEEL);
        
        return cpmmPkt;
    }

}
