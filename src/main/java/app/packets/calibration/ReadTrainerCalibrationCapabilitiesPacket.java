/*
 * Sends the opcode-only TRAINER_READ_CALIBRATION_CAPABILITIES request and decodes the reply's two
 * 16-bit flag words. Both query methods share testFlag, which maps each CalibrationType to one
 * bit, so a given type tests the same bit position in either word.
 */
package app.packets.calibration;

import com.ralrevio.common.codecs.Decoder;

import app.codec.BinaryEncoder;
import app.feature.CalibrationStatus;
import app.feature.CalibrationType;
import app.logging.TagLogger;

public class ReadTrainerCalibrationCapabilitiesPacket extends TrainerResponsePacket implements CalibrationStatus {

    private final int capabilityFlags;
    private final int calibrationFlags;

    protected ReadTrainerCalibrationCapabilitiesPacket(ResponseCode2 responseCode, Decoder dec) {
        super(57, responseCode);
        // The read order is the wire order: capabilityFlags first, then calibrationFlags, each
        // unsigned 16-bit.
        capabilityFlags = dec.readUnsignedShort();
        calibrationFlags = dec.readUnsignedShort();
    }

    public static byte[] encodeRequest() {
    	BinaryEncoder enc = new BinaryEncoder();
        enc.writeUint8(TrainerPacket.OpCode.TRAINER_READ_CALIBRATION_CAPABILITIES.getCode());
        return enc.toByteArray();
    }

    /**
     * Each type maps to one bit, from WHEEL_CIRCUMFERENCE at 0x01 doubling up to TEMPERATURE_SLOPE
     * at 0x40; with input 0x05, WHEEL_CIRCUMFERENCE and BRAKE_STRENGTH_SPINDOWN are true and the
     * rest are false. Bits above 0x40 are never tested.
     */
    private boolean testFlag(CalibrationType calibrationType, int input) {
        switch (calibrationType) {
        case WHEEL_CIRCUMFERENCE:
            return (0x01 & input) > 0;
        case SYSTEM_DRAG_SPINDOWN:
            return (0x02 & input) > 0;
        case BRAKE_STRENGTH_SPINDOWN:
            return (0x04 & input) > 0;
        case MANUAL_ZERO:
            return (0x08 & input) > 0;
        case FACTORY_CALIBRATION:
            return (0x10 & input) > 0;
        case SLOPE:
            return (0x20 & input) > 0;
        case TEMPERATURE_SLOPE:
            return (0x40 & input) > 0;

        // Any other CalibrationType leaves the switch, is logged, and reads as false.
        default:
            break;
        }

        TagLogger.logStatic(calibrationType);
        return false;
    }

    public boolean hasCalibrationFlag(CalibrationType calibrationType) {
        return testFlag(calibrationType, calibrationFlags);
    }

    public boolean hasCapabilityFlag(CalibrationType calibrationType) {
        return testFlag(calibrationType, capabilityFlags);
    }

    @Override
    public String toString() {
        return "CPMCPWR_ReadTrainerCalibrationCapabilitiesPacket [" + getResponseCode2() + "]";
    }

}
