/*
 * Turns one FCP frame into a packet object: an op code byte, then a payload handed whole to the
 * matching subclass. Unknown op codes, and payloads too short for a subclass's fixed reads, are
 * logged and yield null, so callers must handle null.
 */
package fcp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import app.selftest.FcprPacket;

import app.logging.TagLogger;

/**
 * Base of the FCP packets; {@link #decode} creates the packet matching the op code.
 */
public abstract class ProtocolPacket extends Packet {

    private final static TagLogger LOG = new TagLogger("FCP_Packet");

    protected ProtocolPacket(int packetType) {
        super(packetType);
    }

    @Nullable
    public static ProtocolPacket decode(@NonNull Decoder decoder) {
        // Read unsigned, so values run from 0 to 255 and match the hex case labels.
        int opcode = decoder.readUnsignedByte();
        byte[] data = decoder.readRemainingBytes();

        switch (opcode) {
            case 0x01:
                return FcprPacket.parse(data);

            case 0x02:
                if (data.length < 1) {
                    LOG.error("create FCP packet too short", opcode, data.length);
                    return null;
                }
                return new FcpResponsePacket(data);

            case 0x20:
                // Offsets 0 to 11 are read unconditionally, so an 11-byte payload returns null
                // here.
                if (data.length < 12) {
                    LOG.error("create FCP packet too short", opcode, data.length);
                    return null;
                }
                return new FcpDeviceInfoPacket(data);

            case 0x31:
                // No length check, because this constructor reads nothing from the payload.
                return new FcpSelfTestPacket(data);

            default:
                LOG.error("create unexpected FCP op code", opcode);
                return null;
        }
    }

}
