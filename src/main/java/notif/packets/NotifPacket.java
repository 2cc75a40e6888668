/*
 * Base type for notification packets and the dispatcher for incoming bytes. create reads a
 * one-byte opcode and hands the remaining bytes to the matching decoder. Opcode 0 yields a request
 * response, 5 and 6 yield event request parts, and 1 to 4 or any unknown value are logged and
 * yield null.
 */
package notif.packets;

import app.logging.Logger;

import com.ralrevio.common.codecs.Decoder;

import packet.OpcodePacket;

public abstract class NotifPacket extends OpcodePacket {

    /**
     * The opcode is stored by OpcodePacket.
     */
    public NotifPacket(int opcode) {
        super(opcode);
    }

    public static NotifPacket create(Decoder decoder) {
        final int opcode = decoder.readUnsignedByte();

        switch (opcode) {
            case 0:
                return NotifReqCodec.decodeRsp(decoder);

            case 1:
            case 2:
            case 3:
            case 4:
                Logger.error("BNotifPacket", "create unexpected opcode", opcode);
                return null;

            case 5:
                return NotifEventCodec.decodeReqPart(decoder, false);
            case 6:
                return NotifEventCodec.decodeReqPart(decoder, true);

            default:
                Logger.error("BNotifPacket", "create unrecognized opcode", opcode);
                return null;
        }
    }

}
