package device.parsing;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import app.logging.TagLogger;
import tyre.TyrePressurePacket;

/**
 * Parses the device-specific pages of a tyre pressure monitor. Page 1 carries the pressure in
 * millibar as an unsigned 16-bit value after the page number; 0xFFFF means no valid reading and
 * becomes a negative pressure. Other pages give null.
 */
public final class PacketParser {

    private static final TagLogger LOG = new TagLogger("TyrePressureParser");

    private PacketParser() {
    }

    public static Packet parse(Decoder data) {
        try {
            // The page number is read first; every page other than 1 gives null.
            if (data.readUnsignedByte() != 1) {
                return null;
            }
            int pressure = data.readUnsignedShort();
            // For example, 2100 stays 2100 mbar, while 0xFFFF becomes -1.
            return new TyrePressurePacket(pressure == 0xFFFF ? -1 : pressure);
        } catch (Exception e) {
            LOG.error("parse", e);
            return null;
        }
    }
}
