/*
 * Decodes the reply to a start-discovery request, opcode 0 in SensorPacket.create, into a
 * Discovery built from two one-byte result codes, BTLE first and then ANT. An unmapped code or a
 * read exception is logged and returns null.
 */
package sensor.packets;

import com.ralrevio.common.codecs.Decoder;

import discovery.Discovery;
import app.logging.TagLogger;

/**
 * Start Discovery.
 */
public abstract class StartDiscoveryPacket extends SensorPacket {
    private static final TagLogger log = new TagLogger("BStartDiscoveryPacket");

    protected StartDiscoveryPacket() {
        super(168);
    }

    public static StartDiscoveryResponse decode(Decoder decoder) {
        try {
            int btleResultCode = decoder.readUnsignedByte();
            Discovery.ResultCode btleResult = Discovery.ResultCode.fromCode(btleResultCode);

            if (btleResult == null) {
                log.error("decodeRsp invalid btleResultCode", btleResultCode);
                return null;
            }

            // The ANT byte is read only after the BTLE code is valid, so an invalid BTLE code
            // leaves it unread.
            int antResultCode = decoder.readUnsignedByte();
            Discovery.ResultCode antResult = Discovery.ResultCode.fromCode(antResultCode);

            if (antResult == null) {
                log.error("decodeRsp invalid antResultCode", antResultCode);
                return null;
            }

            // Discovery receives the BTLE result first, matching the wire order.
            Discovery discovery = new Discovery(btleResult, antResult);

            return new StartDiscoveryResponse(discovery);
        } catch (Exception e) {
            log.error("decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    public static class StartDiscoveryResponse extends StartDiscoveryPacket {
        private final Discovery result;

        public StartDiscoveryResponse(Discovery result) {
            this.result = result;
        }

        /**
         * Holds both radio results; a response built by decode never holds null here.
         */
        public Discovery getResult() {
            return result;
        }

        @Override
        public String toString() {
            return "BStartDiscoveryPacket.Rsp [result=" + result + "]";
        }
    }
}
