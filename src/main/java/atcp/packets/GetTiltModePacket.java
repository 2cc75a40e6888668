/*
 * Holds a get-tilt-mode response, reading one unsigned byte and mapping it to a LockState. A code
 * with no LockState aborts construction with a PacketDecodingError.
 */
package atcp.packets;

import app.feature.LockState;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class GetTiltModePacket extends AtcpRequest {

    private final LockState tiltMode;

    protected GetTiltModePacket(int opCode, Decoder decoder) {
        super(262, opCode);
        try {
            int tiltModeCode = decoder.readUnsignedByte();
            LockState tiltMode = LockState.fromCode(tiltModeCode);
            // A null from LockState.fromCode means an unmapped code, so construction stops here
            // and no packet with a null mode is ever created.
            if (tiltMode == null)
                throw new Packet.PacketDecodingError("Invalid tiltModeCode " + tiltModeCode);
            this.tiltMode = tiltMode;
        } catch (Throwable ex) {
            // sneakyThrow throws the caught object itself, so decoder failures and the decoding
            // error above leave the constructor and decodeRequest unchanged, checked or not.
            throw sneakyThrow(ex);
        }
    }

    public static byte requestCode() {
        return (byte) OpCode.GET_TILT_MODE.getCode();
    }

    public LockState getTiltMode() {
        return tiltMode;
    }

    @Override
    public String toString() {
        return "ATCPR_GetTiltModePacket [" + tiltMode + "]";
    }

    /** Rethrows any throwable without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
