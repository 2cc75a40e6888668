/*
 * Holds a tilt-mode-changed event, reading one unsigned byte after the event code and mapping it
 * to a LockState. An unmapped code aborts construction with a PacketDecodingError.
 */
package atcp.packets;

import app.feature.LockState;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class TiltModeChangedPacket extends AtcpEvent {

    private final LockState tiltMode;

    protected TiltModeChangedPacket(Decoder decoder, EventCode2 eventCode) {
        super(269, eventCode);
        try {
            int tiltModeCode = decoder.readUnsignedByte();
            LockState tiltMode = LockState.fromCode(tiltModeCode);
            // A null from LockState.fromCode means an unmapped code, so construction stops and no
            // event with a null mode is created.
            if (tiltMode == null)
                throw new Packet.PacketDecodingError("Invalid tiltModeCode " + tiltModeCode);
            this.tiltMode = tiltMode;
        } catch (Throwable ex) {
            // sneakyThrow throws the caught object itself, so decoder failures and the decoding
            // error leave the constructor and decodeEvent unchanged.
            throw sneakyThrow(ex);
        }
    }

    public LockState getTiltMode() {
        return tiltMode;
    }

    @Override
    public String toString() {
        return "ATCPE_TiltModeChangedPacket [" + tiltMode + "]";
    }

    /** Rethrows any throwable without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
