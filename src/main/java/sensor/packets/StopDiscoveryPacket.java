/*
 * Reply to a stop-discovery request, opcode 1 in SensorPacket.create, carrying no fields. decode
 * reads nothing and returns a new empty response of packet type 169.
 */
package sensor.packets;

import com.ralrevio.common.codecs.Decoder;

import app.logging.TagLogger;

public abstract class StopDiscoveryPacket extends SensorPacket {
    private static final TagLogger log = new TagLogger("StopDiscoveryPacket");

    protected StopDiscoveryPacket() {
        super(169);
    }

    /**
     * The decoder is left untouched, so any payload bytes stay unread.
     */
    public static StopDiscoveryResponse decode(Decoder decoder) {
        try {
            return new StopDiscoveryResponse();
        } catch (Exception e) {
            log.error("decodeReq Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    public static class StopDiscoveryResponse extends StopDiscoveryPacket {
        @Override
        public String toString() {
            return "StopDiscoveryPacket.Rsp []";
        }
    }
}
