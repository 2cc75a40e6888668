/*
 * Decodes a response body: the op code being answered, then a one-byte response code, then any
 * op-specific bytes, which the subclass constructor reads from the same decoder.
 */
package app.cycling.cpmcps;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;

public abstract class ResponsePacket extends CpmcpsPacket {

    private final int rspCode;

    public ResponsePacket(int opCode, int rspCode) {
        super(opCode);
        this.rspCode = rspCode;
    }

    public static ResponsePacket decodeResponse(@NonNull Decoder decoder) {
        OpCode opCode = OpCode.fromValue(decoder.readUnsignedByte());

        int rspCode = decoder.readUnsignedByte();

        switch (opCode) {
            case START_SENSOR_OFFSET_COMPENSATION:
                return new StartSensorOffsetPacket(rspCode, decoder);
            case SET_CRANK_LENGTH:
                return new SetCrankLengthPacket(rspCode);
            case REQUEST_CRANK_LENGTH:
                return new RequestCrankLengthPacket(rspCode, decoder);
            // Answers to any other op code give null, the same result CpmcpsPacket.decode returns
            // for an unknown op code.
            default:
                return null;
        }
    }

    public int getRspCode() {
        return rspCode;
    }

    /**
     * Any response code other than 1 counts as a failure; subclasses use this to decide whether to
     * read further bytes.
     */
    public boolean isSuccess() {
        return rspCode == 0x01;
    }

}
