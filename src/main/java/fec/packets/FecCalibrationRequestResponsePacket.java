/*
 * Decodes a calibration request/response page: a flags byte, a reserved byte, a temperature byte,
 * then a 16-bit zero offset and a 16-bit spin-down time. Each 16-bit value is stored raw, and only
 * when its flag is set and the value is not 0xFFFF. Both 16-bit values are read unconditionally,
 * so the Decoder always advances past the same number of bytes.
 */
package fec.packets;

import com.ralrevio.common.codecs.Decoder;

public class FecCalibrationRequestResponsePacket extends FecPacket {

    boolean zeroOffsetCalib = false ;
    boolean spinDownCalib   = false ;
    Double  temperature      ; // in degC
    Double  zeroOffset       ;
    Double  spinDownTime     ; // in ms

    protected FecCalibrationRequestResponsePacket(Decoder data) {
        super(236);
        final int calibRequestByte = data.readUnsignedByte() ;
        if ((calibRequestByte & 0x40) == 0x40)
            zeroOffsetCalib = true ;
        if ((calibRequestByte & 0x80) == 0x80)
            spinDownCalib = true ;

        data.readUnsignedByte(); // Byte 3 is reserved

        final double rawTemperature = data.readUnsignedByte();
        // Half-degree steps offset by 25: raw 90 gives 45 − 25 = 20.0 degC, and 0xFF leaves
        // temperature null.
        if (rawTemperature != 0xFF)
            temperature = rawTemperature / 2.0 - 25.0;

        final double rawZeroOffset = data.readUnsignedShort();
        // Depends on zeroOffsetCalib, which must already be set from the first byte.
        if (zeroOffsetCalib)
        {
            if (rawZeroOffset != 0xFFFF)
                zeroOffset = rawZeroOffset;
        }

        final double rawSpinDownTime = data.readUnsignedShort();
        if (spinDownCalib)
        {
            if (rawSpinDownTime != 0xFFFF)
                spinDownTime = rawSpinDownTime;
        }
    }

    public Double getSpinDownTime() { return spinDownTime; }
    public Double getTemperature () { return temperature ; }
    public Double getZeroOffset  () { return zeroOffset  ; }

    public boolean isSpinDownCalib() { return spinDownCalib; }

    @Override
    public String toString() {
        return "FECCalibrationRequestResponsePacket [Zero Offset Calib: " + zeroOffsetCalib
                + ", Spin Down Calib: " + spinDownCalib
                + ", Temp (degC): " + temperature
                + ", Zero Offset: " + zeroOffset
                + ", Spin Down Time (ms): " + spinDownTime + "]";
    }
}
