/*
 * Decodes a calibration-in-progress page from a Decoder positioned just after the page number. The
 * constructor reads a status byte, a conditions byte, a temperature byte and two 16-bit fields, in
 * that order. A field left null means its raw value was the all-ones "no value" marker. For the
 * spin-down time, null can also mean the spin-down flag was clear. The last 16-bit field is read
 * even when that flag is clear, so the Decoder moves past it either way.
 */
package fec.packets;

import com.ralrevio.common.codecs.Decoder;

public class FecCalibrationInProgressPacket extends FecPacket {

    boolean zeroOffsetCalib = false ;
    boolean spinDownCalib   = false ;
    TemperatureCondition temperatureCondition;
    SpeedCondition       speedCondition      ;
    Double temperature; // in degC
    Double targetSpeed; // in mps
    Double targetSpinDownTime; // in ms

    protected FecCalibrationInProgressPacket(Decoder data) {
        super(237);
        final int calibProgressByte = data.readUnsignedByte() ;
        // Bit 6 flags zero-offset calibration and bit 7 flags spin-down calibration; both can be
        // set at once.
        if ((calibProgressByte & 0x40) == 0x40)
            zeroOffsetCalib = true ;
        if ((calibProgressByte & 0x80) == 0x80)
            spinDownCalib = true ;

        // The low nibble is dropped; bits 4-5 give the temperature condition and bits 6-7 the
        // speed condition. The byte cast can make the value negative, but the 0x03 masks still
        // recover each 2-bit code: 0xA0 yields temperature code 2 and speed code 2, both OK.
        final byte conditions = (byte)(data.readUnsignedByte() & 0xF0);
        temperatureCondition = TemperatureCondition.fromCode((conditions >> 4) & 0x03);
        speedCondition       = SpeedCondition.fromCode      ((conditions >> 6) & 0x03);

        final double rawTemperature = data.readUnsignedByte();
        // Half-degree steps offset by 25, computed in double: raw 100 gives 100 / 2 − 25 = 25.0
        // degC, and 0xFF leaves temperature null.
        if (rawTemperature != 0xFF)
          temperature = (rawTemperature / 2) - 25.0 ;

        final double rawSpeed = data.readUnsignedShort() ;
        // Thousandths of the unit: raw 5000 gives 5.0.
        if (rawSpeed != 0xFFFF)
          targetSpeed = rawSpeed / 1000.0 ;

        final double spinDownTime = data.readUnsignedShort() ;
        // The spin-down time is kept unscaled, and only when the spin-down flag from the first
        // byte is set.
        if (spinDownCalib)
        {
            if (spinDownTime != 0xFFFF)
                targetSpinDownTime = spinDownTime ;
        }
    }

    public Double getTargetSpeed() { return targetSpeed; }

    @Override
    public String toString() {
        return "FECCalibrationInProgressPacket [Zero Offset Calib: " + zeroOffsetCalib
                + ", Spin Down Calib: " + spinDownCalib
                + ", Temp (degC): " + temperature
                + ", Temp Condition: " + temperatureCondition
                + ", Speed Condition: " + speedCondition
                + ", Target Speed (m/s): " + targetSpeed
                + ", Target Spin Down Time (ms): " + targetSpinDownTime + "]" ;
    }
}
