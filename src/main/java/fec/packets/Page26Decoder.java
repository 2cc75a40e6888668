package fec.packets;

import com.ralrevio.common.codecs.Decoder;

import app.feature.RevSource;
import cpmm.CpmmPacket;

public class Page26Decoder {

    public static CpmmPacket parse(Decoder data) {
        CpmmPacket cpmmPkt = new CpmmPacket();

        // Event counter is read only to advance the decoder.
        data.B(); // eventCounter

        // Wheel fields are read in order: a byte then a 16-bit value, with fixed scaling
        // constants.
        cpmmPkt.setWheel(data.B(),
                        data.v(),
                        32000, 2048);

        cpmmPkt.setTorque32(data.v(), RevSource.WHEEL);
        
        return cpmmPkt;
    }

}
