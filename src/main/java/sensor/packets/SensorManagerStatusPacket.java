/*
 * Decodes the sensor manager status reply, opcode 5 in SensorPacket.create, into BTLE and ANT
 * hardware states plus one discovery flag for each radio. Three unsigned bytes are read in order:
 * a flag byte, the BTLE state code and the ANT state code. Both state codes must map through
 * HardwareState.fromCode. If either does not, or a read throws, the error is logged and null is
 * returned.
 */
package sensor.packets;

import com.ralrevio.common.codecs.Decoder;

import app.connection.HardwareState;
import app.logging.TagLogger;
import protocol.status.SensorManagerStatus;

/**
 * Sensor manager status: BTLE and ANT hardware states and discovery flags.
 */
public abstract class SensorManagerStatusPacket extends SensorPacket {
    private static final TagLogger log = new TagLogger("BSensorManagerStatusPacket");

    protected SensorManagerStatusPacket() {
        super(172);
    }

    public static SensorManagerStatusResponse decode(Decoder decoder) {
        try {
            int flagBits = decoder.readUnsignedByte();
            int btleStateCode = decoder.readUnsignedByte();
            int antStateCode = decoder.readUnsignedByte();

            // Bit 0 marks BTLE discovery and bit 1 marks ANT discovery, and all other bits are
            // ignored. For example, 0x03 sets both flags, while 0x02 sets only the ANT flag.
            boolean btleDiscovering = (flagBits & 0x01) > 0;
            boolean antDiscovering = (flagBits & 0x02) > 0;

            // The BTLE code is checked first, so when both codes are invalid only the BTLE one is
            // logged.
            HardwareState btleState = HardwareState.fromCode(btleStateCode);

            if (btleState == null) {
                log.error("decodeRsp invalid btleStateCode", btleStateCode);
                return null;
            }

            HardwareState antState = HardwareState.fromCode(antStateCode);

            if (antState == null) {
                log.error("decodeRsp invalid antStateCode", antStateCode);
                return null;
            }

            return new SensorManagerStatusResponse(btleState, btleDiscovering, antState, antDiscovering);
        } catch (Exception e) {
            log.error("decodeRsp Exception", e);
            return null;
        }
    }

    public static class SensorManagerStatusResponse extends SensorManagerStatusPacket
            implements SensorManagerStatus {

        private final HardwareState btleState;

        /**
         * Unlike the states, the discovery flags are package-private and not final, so code in
         * this package can change them after construction.
         */
        boolean btleDiscovering;

        private final HardwareState antState;

        boolean antDiscovering;

        public SensorManagerStatusResponse(HardwareState btleState, boolean btleDiscovering, HardwareState antState,
                boolean antDiscovering) {
            this.btleState = btleState;
            this.btleDiscovering = btleDiscovering;
            this.antState = antState;
            this.antDiscovering = antDiscovering;
        }

        public boolean isAntDiscovering() {
            return antDiscovering;
        }

        public boolean isBtleDiscovering() {
            return btleDiscovering;
        }

        @Override
        public String toString() {
            return "BSensorManagerStatusPacket.Rsp [btleState=" + btleState + ", isBtleDiscovering=" + btleDiscovering
                    + ", antState=" + antState + ", isAntDiscovering=" + antDiscovering + "]";
        }
    }
}
