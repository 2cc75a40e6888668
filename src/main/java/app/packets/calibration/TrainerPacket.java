/*
 * Entry point for decoding the trainer's control messages. decode reads one opcode byte and either
 * hands RESPONSE messages to TrainerResponsePacket.decode16 or builds the matching packet directly
 * from the bytes that follow. OpCode supplies the byte values used both for that dispatch and by
 * the request encoders in this package. Mode-change opcodes seen outside a RESPONSE are treated as
 * successful replies.
 */
package app.packets.calibration;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import app.logging.TagLogger;

/**
 * Base of every packet here; the int given to the constructor is forwarded unchanged to Packet.
 */
public abstract class TrainerPacket extends Packet {
    private static final TagLogger log = new TagLogger("CPMCPW_Packet");

    protected TrainerPacket(int expPayLen) {
        super(expPayLen);
    }

    /**
     * Top-level dispatch. The payload bytes are taken only by the cases that need them, so
     * RESPONSE and mode cases read the decoder from just after the opcode.
     */
    public static TrainerPacket decode(Decoder dec) {
        // fromCode never returns null, so an unknown byte becomes NULL and ends in the default
        // branch instead of failing the switch.
        OpCode opCode = OpCode.fromCode(dec.readUnsignedByte());
        switch (opCode) {
            case RESPONSE:
                return TrainerResponsePacket.decode16(dec);
            case TRAINER_SPINDOWN_RESULT:
                // The spindown result and the two ack cases receive dec.readRemainingBytes() as
                // their payload array instead of the decoder.
                return new SpindownResultPacket(dec.readRemainingBytes());
            case TRAINER_SET_GRADE:
                return new SetGradeAckPacket(dec.readRemainingBytes());
            case TRAINER_SET_C:
                return new SetRollingResistanceAckPacket(dec.readRemainingBytes());
            case TRAINER_SET_STANDARD_MODE:
                // Mode cases keep reading the decoder right after the opcode, where no response
                // code byte exists, so each is given SUCCESS.
                return new SetModeStdPacket(TrainerResponsePacket.ResponseCode2.SUCCESS, dec);
            case TRAINER_SET_SIM_MODE:
                return new SetModeSimPacket(TrainerResponsePacket.ResponseCode2.SUCCESS);
            case TRAINER_SET_ERG_MODE:
                return new SetModeErgPacket(TrainerResponsePacket.ResponseCode2.SUCCESS, dec);
            case TRAINER_SET_RESISTANCE_MODE:
                return new SetModeResPacket(TrainerResponsePacket.ResponseCode2.SUCCESS, dec);
            case TRAINER_SET_FTP_MODE:
                return new SetModeFtpPacket(TrainerResponsePacket.ResponseCode2.SUCCESS, dec);
            default:
                // Unknown or unhandled opcodes are logged and yield null, so callers must check
                // the result for null.
                log.error("create unrecognized op code", opCode);
                return null;
        }
    }

    /**
     * The constructor narrows each code to a byte, so codes from 0x80 up are held as negative
     * values (0x80 as -128, 0xFF as -1), and codeMap is keyed by those byte values.
     */
    public static enum OpCode {
        RESPONSE(0x01),
        RESERVED_02(0x02),
        FACTORY_CALIBRATE(0x03),
        SET_SLOPE(0x04),
        SET_TEMP_SLOPE(0x05),
        ENABLE_ANT_RADIO(0x06),
        ASSIGN_DEVICE_INFO(0x07),
        READ_TEMPERATURE(0x08),
        READ_CALIBRATION(0x09),
        READ_DEVICE_INFO(0x0A),
        SET_DEVICE_CAPABILITIES(0x0B),
        READ_DEVICE_CAPABILITIES(0x0C),
        RESERVED_20(0x20),
        READ_ACCELEROMETER(0x21),
        TRAINER_SET_RESISTANCE_MODE(0x40),
        TRAINER_SET_STANDARD_MODE(0x41),
        TRAINER_SET_ERG_MODE(0x42),
        TRAINER_SET_SIM_MODE(0x43),
        TRAINER_SET_CRR_ROLLING_RESISTANCE_COEF(0x44),
        TRAINER_SET_C(0x45),
        TRAINER_SET_GRADE(0x46),
        TRAINER_SET_WIND_SPEED(0x47),
        TRAINER_SET_WHEEL_CIRCUMFERENCE(0x48),
        TRAINER_INIT_SPINDOWN(0x49),
        TRAINER_READ_MODE(0x4A),
        TRAINER_SET_FTP_MODE(0x4B),
        TRAINER_CONNECT_ANT_SENSOR(0x4F),
        TRAINER_TEST_OP(0x50),
        TRAINER_SET_CONTROL_PASSCODE(0x51),
        TRAINER_RESET_CONTROL_PASSCODE(0x52),
        TRAINER_ENABLE_CONTROL(0x53),
        TRAINER_SET_FEATURE_ENABLED_STATE(0x54),
        TRAINER_READ_FEATURE_ENABLED_STATE(0x55),
        TRAINER_SPINDOWN_RESULT(0x5A),
        TRAINER_SET_BRAKE_STRENGTH_FACTOR(0x5B),
        TRAINER_INIT_BRAKE_ON_SPINDOWN(0x5C),
        TRAINER_READ_BRAKE_STRENGTH_FACTOR(0x5D),
        TRAINER_READ_CALIBRATION_CAPABILITIES(0x5E),
        TRAINER_READ_MODEL_BRAKE_STRENGTH(0x5F),
        KURT_SET_DRIVE_CIRCUMFERENCE(0x80),
        KURT_SET_SPINDOWN_PARAMS(0x81),
        KURT_SET_DRAG_PARAMS(0x82),
        KURT_SET_MOMENT_OF_INERTIA(0x83),
        KURT_SPINDOWN_RESULT(0x8A),
        NULL(0xFF);
        /**
         * Shared static lookup from code to constant, filled once by the static block below.
         */
        private static SparseArray<OpCode> codeMap = new SparseArray<>();
        public static final OpCode[] VALUES = values();
        private final byte code;

        static {
            // Java runs static initializers in textual order, so codeMap and VALUES are already
            // set when this loop reads them.
            OpCode[] values = VALUES;
            int length = values.length;

            for (int index = 0; index < length; ++index) {
                OpCode opCode = values[index];
                // A later constant with the same code would replace an earlier one in the map; all
                // codes listed here are distinct.
                codeMap.put(opCode.getCode(), opCode);
            }

        }

        private OpCode(int code) {
            this.code = (byte)code;
        }

        /**
         * Looks the code up in codeMap and falls back to NULL instead of returning null, so switch
         * statements over the result never see null.
         */
        public static OpCode fromCode(int code) {
            OpCode rc = codeMap.get(code);
            return rc != null?rc:NULL;
        }

        public byte getCode() {
            return this.code;
        }
    }
}
