/*
 * Parses the shorter record variant, with the same flag-word-then-power layout as CpmmDecoder but
 * only four optional fields on the low flag bits. Balance is always marked left, torque has an
 * unknown source, and crank uses the same 32000 and 2048 limits as wheel, where the full decoder
 * uses 64000 and 1024.
 */
package cpmm;

import com.ralrevio.common.codecs.Decoder;

import app.feature.RevSource;

public class CpmmLiteDecoder {

    public static CpmmPacket decode(Decoder decoder){
        CpmmPacket packet = new CpmmPacket();

        int flags = decoder.readUnsignedShort();

        boolean hasBalance = (flags & 0x1) > 0;
        boolean hasTorque32 = (flags & 0x2) > 0;
        boolean hasWheel = (flags & 0x4) > 0;
        boolean hasCrank = (flags & 0x8) > 0;

        packet.setPower(decoder.readShort());

        if(hasBalance){
            packet.setBalance(true, decoder.readUnsignedByte() / 2.0f);
        }
        if(hasTorque32){
            packet.setTorque32(decoder.readUnsignedShort(), RevSource.UNKNOWN);
        }
        if(hasWheel){
            packet.setWheel(decoder.readUnsignedInt(), decoder.readUnsignedShort(), 32000, 2048);
        }
        if(hasCrank){
            packet.setCrank(decoder.readUnsignedShort(), decoder.readUnsignedShort(), 32000, 2048);
        }

        return packet;
    }
}
