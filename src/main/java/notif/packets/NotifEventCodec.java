/*
 * Decodes notification-event traffic in two forms. decodeRequest turns a reassembled blob into a
 * Req from its blob id and a leading type byte; only type 1 is accepted. decodeReqPart wraps one
 * sequenced blob fragment, read by BlobCodec, as a ReqPart. NotifPacket.create calls
 * decodeReqPart, with more set for opcode 6. Every failure path logs and returns null.
 */
package notif.packets;

import app.logging.Logger;

import blob.BlobCodec;
import blob.BlobData;
import blob.SequencedPacket;

import com.ralrevio.common.codecs.Decoder;

/** Decodes BNotifEvent packets. */
public class NotifEventCodec {

    /**
     * Returns null when the blob has no id, when the type is not 1, or when decoding throws.
     */
    public static Req decodeRequest(BlobData blobData) {
        try {
            final Decoder decoder = new Decoder(blobData.getData());
            final int notifEventType = decoder.readUnsignedByte();

            final Integer notifEventId = blobData.getId();

            // Needed because Req takes an int id; unboxing a null Integer would throw instead.
            if (notifEventId == null) {
                Logger.info("BNotifEventCodec", "decodeReq no blobId");
                return null;
            }

            // only event type 1 is supported
            switch (notifEventType) {
                case 1:
                    return new Req(notifEventId, notifEventType);
                default:
                    Logger.error("BNotifEventCodec", "decodeReq unknown notifEventType", notifEventType);
                    return null;
            }
        } catch (Exception e) {
            Logger.error("BNotifEventCodec", "decodeReq Exception", e);
            e.printStackTrace();
        }
        return null;
    }

    public static class Req extends NotifPacket {

        private final int notifEventId;
        private final int notifEventType;

        /**
         * Built only with type 1 by decodeRequest, though the constructor accepts any value.
         */
        public Req(int notifEventId, int notifEventType) {
            super(163);
            this.notifEventId = notifEventId;
            this.notifEventType = notifEventType;
        }

        public int getNotifEventType() {
            return notifEventType;
        }

        @Override
        public String toString() {
            return "BNotifEventCodec.Req [notifEventId=" + notifEventId
                    + " notifEventType=" + notifEventType + "]";
        }
    }


    /**
     * more is passed through to BlobCodec; NotifPacket.create sets it for opcode 6 and clears it
     * for opcode 5.
     */
    public static ReqPart decodeReqPart(Decoder decoder, boolean more) {
        final SequencedPacket packet = BlobCodec.decodeBlobPacket(decoder, true, more);
        // BlobCodec signals a failed read with null, which is passed on as null.
        if (packet == null) {
            Logger.info("BNotifEventCodec", "decodeRspPart decodePacketFromRaw FAILED");
            return null;
        }

        return new ReqPart(packet);
    }

    /**
     * Lets a fragment act both as a NotifPacket for dispatch and as a SequencedPacket for
     * reassembly; each of the four getters delegates to the wrapped part.
     */
    public static class ReqPart extends NotifPacket implements SequencedPacket {

        final SequencedPacket part;

        public ReqPart(SequencedPacket part) {
            // Passes 314 to OpcodePacket, a value no other packet in these files uses.
            super(314);
            this.part = part;
        }

        @Override
        public Integer getId() {
            return part.getId();
        }

        @Override
        public byte[] getData() {
            return part.getData();
        }

        @Override
        public boolean isLast() {
            return part.isLast();
        }

        @Override
        public int getSeq() {
            return part.getSeq();
        }

        @Override
        public String toString() {
            return "BNotifEventCodec.ReqPart []";
        }
    }
}
