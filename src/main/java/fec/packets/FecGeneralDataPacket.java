/*
 * Decodes a general data page: an equipment type byte, an elapsed time byte, a distance byte, a
 * 16-bit speed and a heart rate byte. Speed and heart rate become null when they hold their
 * all-ones marker. An equipment type code that FecEquipmentType does not know stops construction
 * with a PacketDecodingError, thrown through sneakyThrow.
 */
package fec.packets;

import com.ralrevio.common.codecs.Decoder;

public class FecGeneralDataPacket extends FecPacket {

    private final FecEquipmentType fecEquipmentType ;
    private final int  elapsedTime              ;
    private final int  distance                 ; // meters
    private final Double speed                  ; // m/s
    private final Integer heartRate             ; // bpm

    protected FecGeneralDataPacket(Decoder data) {
        super(235);

        final int typeCode = data.readUnsignedByte();
        FecEquipmentType _type = FecEquipmentType.fromCode(typeCode) ;
        if (_type == null)
        {
          // sneakyThrow itself throws, and the surrounding throw tells the compiler that this
          // branch ends, so the final field needs no assignment here.
          throw sneakyThrow(new PacketDecodingError("FECGeneralDataPacket Invalid fecEquipmentTypeCode " + typeCode)) ;
        }
        else
        {
          fecEquipmentType = _type ;
        }
        // Both values are stored unscaled. toString prints 4 × elapsedTime as seconds, so a raw 30
        // shows as "120sec".
        elapsedTime  = data.readUnsignedByte();
        distance     = data.readUnsignedByte();
        final int rawSpeed = data.readUnsignedShort();
        // Thousandths: raw 2500 gives 2.5 m/s.
        if (rawSpeed != 0xFFFF)
          speed = (double)rawSpeed / 1000;
        else
          speed = null;
        final int hr = data.readUnsignedByte();
        if (hr != 0xFF)
          heartRate = Integer.valueOf(hr);
        else
          heartRate = null;
    }

    public int getDistance() {
        return distance;
    }

    public int getElapsedTime() {
        return elapsedTime;
    }

    public FecEquipmentType getEquipmentType() { return fecEquipmentType; }

    public Double getSpeed() { return speed; }

    @Override
    public String toString() {
        return "FECGeneralDataPacket [" + fecEquipmentType + " " + 4 * elapsedTime + "sec " + distance + "m " + speed + "mps " + heartRate + "bpm]";
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so any Throwable escapes without a throws clause;
        // the method never returns normally.
        throw (T) thrown;
    }
}
