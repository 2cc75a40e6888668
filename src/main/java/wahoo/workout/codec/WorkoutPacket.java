/*
 * Base class for the workout packets, passing each subclass's opcode through to OpcodePacket. It
 * is also the decoding entry point: decode reads one unsigned byte as the message opcode and hands
 * the rest of the decoder to the matching codec. The codecs return null for failures they catch,
 * so decode can return null for known opcodes as well as unknown ones.
 */
package wahoo.workout.codec;

import app.logging.Logger;
import com.ralrevio.common.codecs.Decoder;

import packet.OpcodePacket;

/**
 * Base class for workout packets.
 *
 */
public abstract class WorkoutPacket extends OpcodePacket {

    public WorkoutPacket(int opcode) {
        // The stored opcode is the constant each subclass constructor passes, not the byte decode
        // read. For example, opcode byte 2 produces a packet built with 159.
        super(opcode);
    }

    // ///////////////////////////////////////////////////////////////////////
    // Codec code
    // ///////////////////////////////////////////////////////////////////////

    public static WorkoutPacket decode(Decoder decoder) {
        int opcode = decoder.readUnsignedByte();

        switch (opcode) {
            case 0:
                return WorkoutStatusCodec.decodeRsp(decoder);
            case 15:
                return WorkoutStatusCodec.decodeSetRsp(decoder);

            case 2:
                return WorkoutDataV1Codec.decodeRsp(decoder);

            case 19:
                return WorkoutDataV2ReqCodec.decodeRsp(decoder);

            // Paired opcodes share a decoder and differ only in compression: 21, 10 and 6 mean
            // compressed, while 20, 9 and 5 mean uncompressed.
            case 20:
            case 21:
                return WorkoutDataV2Codec.decodeReqPart(decoder,
                        opcode == 21);

            case 22:
                return WorkoutDataV2Codec.decodeRsp(decoder);

            case 9:
            case 10:
                return WorkoutDeletionsCodec.decodeReqPart(decoder,
                        opcode == 10);

            case 11:
                return WorkoutDeletionsCodec.decodeRsp(decoder);

            case 24:
                return RemoteWorkoutCmdCodec.decodeRsp(decoder);

            case 14:
                return WorkoutDisplayValuesCodec.decodeRsp(decoder);

            case 3:
                return WorkoutStartTransferPacket.decodeRsp(decoder);

            case 4:
                return WorkoutStopTransferPacket.decodeRsp(decoder);

            case 5:
            case 6:
                return WorkoutSamplePacketCodec.decodePart(decoder,
                        opcode == 6);

            case 16:
                return RemoteWorkoutCmdEventPacket.decodeEvent(decoder);

            // These opcodes have no decoder here, so they are logged as errors and yield null.
            // Every other unlisted value goes to logAssert instead.
            case 8:
            case 12:
            case 13:
            case 17:
            case 18:
            case 23:
                Logger.error(TAG, "create unexpected opcode", opcode);
                return null;

            default:
                Logger.logAssert(opcode);
                return null;
        }
    }

    // ///////////////////////////////////////////////////////////////////////
    // Attributes
    // ///////////////////////////////////////////////////////////////////////

    private static final String TAG = "BWorkoutPacket";
}
