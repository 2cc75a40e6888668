/*
 * Decodes route info blob exchanges: request chunks that BlobCodec parses into a ReqPart, and
 * standard blob responses from StdBlobReceiver that become an Rsp with a result type. The result
 * type is the first custom-data byte, or 7 when there is no custom data. That byte is stored as is
 * with no validation, and toString names it through CruxRouteResultType. Failures are logged and
 * return null.
 */
package app.bolt;

import app.logging.TagLogger;
import blob.BlobCodec;
import blob.SequencedPacket;
import blob.StdBlobReceiver;
import blob.StdBlobResponse;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.crux.route.CruxRouteResultType;

/**
 * Codec for route info blob packets.
 */
public class RouteInfoCodec {

    private static final TagLogger log = new TagLogger("BRouteInfoCodec");

    public static ReqPart decodeReqPart(Decoder decoder, boolean isSigned) {
        // Parsing and the isSigned handling are left to BlobCodec; a null from it is logged and
        // passed on as null.
        SequencedPacket sp = BlobCodec.decodeBlobPacket(decoder, true, isSigned);
        if (sp == null) {
            log.error("decodeReqPart decodePacketFromRaw FAILED");
            return null;
        }

        return new ReqPart(sp);
    }

    public static Rsp decodeRsp(Decoder decoder) {
        try {
            StdBlobResponse sb = StdBlobReceiver.decodeResponse(decoder);
            if (sb == null) {
                log.error("decodeRsp decodeStdBlobRsp FAILED");
                return null;
            }

            // Only the first byte counts; later bytes are dropped.
            byte[] customData = sb.getCustomData();
            if (customData.length == 0) {
                // No result code in the response, use the default result type
                return new Rsp(sb, 7);
            } else {
                // Widening to int extends the sign, so bytes 0x80 to 0xFF are stored as −128 to
                // −1; 0xFF, for example, gives −1.
                byte resultCode = customData[0];
                // No range check is made, so any byte value produces an Rsp.
                return new Rsp(sb, resultCode);
            }

        } catch (Exception e) {
            log.error("decodeRsp Exception", e);
            return null;
        }
    }

    /**
     * Wraps one parsed chunk as a CfgPacket and forwards every SequencedPacket call to it
     * unchanged.
     */
    public static class ReqPart extends CfgPacket implements SequencedPacket {

        private final SequencedPacket packet;

        public ReqPart(SequencedPacket packet) {
            super(228);
            this.packet = packet;
        }

        @Override
        public Integer getId() {
            return packet.getId();
        }

        @Override
        public byte[] getData() {
            return packet.getData();
        }

        @Override
        public boolean isLast() {
            return packet.isLast();
        }

        @Override
        public int getSeq() {
            return packet.getSeq();
        }

        @Override
        public String toString() {
            return "BRouteInfoCodec.ReqPart [" + packet + "]";
        }

    }

    /**
     * Pairs the standard blob response with the route result type taken from its custom data.
     */
    public static class Rsp extends CfgPacket {

        private final StdBlobResponse blob;

        /**
         * Either the first custom-data byte or 7 when there was none.
         */
        private final int resultType;

        /* package */Rsp(StdBlobResponse blob, int resultType) {
            super(229);
            this.blob = blob;
            this.resultType = resultType;
        }

        public int getReqId() {
            return blob.getResult();
        }

        public int getResultType() {
            return resultType;
        }

        public int getSeq() {
            return blob.getRequestId();
        }

        @Override
        public String toString() {
            return "BRouteInfoCodec.Rsp [" + blob + " "
                    + CruxRouteResultType.toString(resultType) + "]";
        }

    }

}
