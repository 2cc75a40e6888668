/*
 * Decodes both sides of a plan-id blob exchange: outgoing chunks that BlobCodec parses and ReqPart
 * wraps, and responses that StdBlobReceiver parses and Rsp wraps. A response may append custom
 * data whose first byte maps to a CruxPlanManagerSelectPlanResult. A missing code leaves the
 * result null, while an unknown code rejects the whole response. Every failure is logged and
 * returned as null.
 */
package app.bolt;

import app.logging.TagLogger;
import blob.BlobCodec;
import blob.SequencedPacket;
import blob.StdBlobReceiver;
import blob.StdBlobResponse;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.crux.plan.CruxPlanManager.CruxPlanManagerSelectPlanResult;

/**
 * Codec for plan-id blob packets.
 */
public class PlanIdCodec {

    private static final TagLogger log = new TagLogger("BPlanIdCodec");

    public static ReqPart decodeReqPart(Decoder decoder, boolean isSigned) {
        // Parsing and the isSigned handling are left to BlobCodec; a null from it is passed on as
        // null.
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

            // Only the first custom byte is used, and any further bytes are ignored.
            byte[] customData = sb.getCustomData();
            // Empty custom data still yields a valid Rsp, whose result is null.
            if (customData.length == 0) {
                return new Rsp(sb, null);
            } else {
                // Java bytes are signed, so a code byte of 0x80 or above is negative; 0xFF, for
                // example, is −1 both in fromCode and in the log.
                byte resultCode = customData[0];
                CruxPlanManagerSelectPlanResult result = CruxPlanManagerSelectPlanResult
                        .fromCode(resultCode);
                // An unknown code rejects the response instead of giving an Rsp with a null
                // result, which is kept for the case with no code.
                if (result == null) {
                    log.error("decodeRsp invalid resultCode", (int) resultCode);
                    return null;
                }

                return new Rsp(sb, result);
            }

        } catch (Exception e) {
            log.error("decodeRsp Exception", e);
            return null;
        }
    }

    /**
     * Wraps one parsed chunk as a CfgPacket and forwards every SequencedPacket call to it.
     */
    public static class ReqPart extends CfgPacket implements SequencedPacket {

        private final SequencedPacket packet;

        public ReqPart(SequencedPacket packet) {
            super(241);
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
            return "BPlanIdCodec.ReqPart [" + packet + "]";
        }

    }

    /**
     * Pairs the standard blob response with the optional plan-selection result.
     */
    public static class Rsp extends CfgPacket {

        private final StdBlobResponse blob;

        /**
         * Null when the response carried no custom data.
         */
        private final CruxPlanManagerSelectPlanResult result;

        /* package */Rsp(StdBlobResponse blob, CruxPlanManagerSelectPlanResult result) {
            // Its type code differs from the one ReqPart uses.
            super(242);
            this.blob = blob;
            this.result = result;
        }

        public int getReqId() {
            return blob.getResult();
        }

        public int getSeq() {
            return blob.getRequestId();
        }

        public CruxPlanManagerSelectPlanResult getResult() {
            return result;
        }

        @Override
        public String toString() {
            return "BPlanIdCodec.Rsp [" + blob + " " + result + "]";
        }
    }

}
