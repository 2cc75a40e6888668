/*
 * Parses one power measurement record from a Decoder into a CpmmPacket. It reads a 16-bit flag
 * word first, then signed power, then each optional field whose flag bit is set, in fixed bit
 * order. A field's bytes are read only when its bit is set, so the order of the if blocks must
 * match the record layout or every later field would be misread.
 */
package cpmm;

import com.ralrevio.common.codecs.Decoder;

import app.feature.RevSource;

public class CpmmDecoder {

    public static CpmmPacket decode(Decoder decoder){
        CpmmPacket packet = new CpmmPacket();

        int flags = decoder.readUnsignedShort();

        boolean hasBalance = (flags & 0x1) > 0;
        boolean isBalanceLeft = (flags & 0x2) > 0;
        boolean hasTorque32 = (flags & 0x4) > 0;
        boolean isTorque32Crank = (flags & 0x8) > 0;
        boolean hasWheel = (flags & 0x10) > 0;
        boolean hasCrank = (flags & 0x20) > 0;
        boolean hasExtremeForce = (flags & 0x40) > 0;
        boolean hasExtremeTorque = (flags & 0x80) > 0;
        boolean hasExtremeAngle = (flags & 0x100) > 0;
        boolean hasHeartRate = (flags & 0x200) > 0;
        boolean hasCadence = (flags & 0x400) > 0;
        boolean hasKilojoules = (flags & 0x800) > 0;

        packet.setPower(decoder.readShort());

        if(hasBalance){
            // The raw byte is halved, so raw 101 becomes 50.5, and the left flag comes from bit
            // 0x2.
            packet.setBalance(isBalanceLeft, decoder.readUnsignedByte() / 2.0f);
        }
        if(hasTorque32){
            packet.setTorque32(decoder.readUnsignedShort(), isTorque32Crank ? RevSource.CRANK : RevSource.WHEEL);
        }
        if(hasWheel){
            // The first value, unsigned 32-bit, is stored as the wheel timestamp and the 16-bit
            // one as wheel revs, with rollover limits 32000 and 2048.
            packet.setWheel(decoder.readUnsignedInt(), decoder.readUnsignedShort(), 32000, 2048);
        }
        if(hasCrank){
            packet.setCrank(decoder.readUnsignedShort(), decoder.readUnsignedShort(), 64000, 1024);
        }
        if(hasExtremeForce){
            packet.setExtremeForce(decoder.readShort(), decoder.readShort());
        }
        if(hasExtremeTorque){
            // Both torque values are divided by 32, so raw 64 gives 2.0.
            packet.setExtremeTorque(decoder.readShort()/32.0,
                    decoder.readShort()/32.0);
        }
        if(hasExtremeAngle){
            // Two 12-bit angles packed into 24 bits
            final long read = decoder.readInt24();

            // The low 12 bits go to angleMax and the bits above them to angleMin, so 0x00A005
            // gives max 5 and min 10.
            packet.setExtremeAngles(
                    (int) ((read&0xfff)),
                    (int)((read>>12))
            );
        }
        if(hasHeartRate){
            packet.setHeartRate(decoder.readUnsignedShort());
        }

        if(hasCadence){
            int cadence = decoder.readUnsignedShort();
            packet.setCadence(cadence);
        }

        if(hasKilojoules){
            packet.setKilojoules(decoder.readUnsignedShort());
        }
        return packet;
    }
}
