/*
 * Decodes a map status report into a MapStatus value: a time, a zoom level, a source id, a
 * percentage and an optional map age. The age is read only when bytes remain after the fixed
 * seven-byte part, and any read error is logged and yields null.
 */
package app.bolt;

import app.logging.TagLogger;
import cfg.MapStatus;
import com.ralrevio.common.codecs.Decoder;

/**
 * Reports the current status of the map.
 */
public class MapStatusCfgPacket extends CfgPacket {

    private static final TagLogger log = new TagLogger("BMapStatusCfgPacket");

    private final MapStatus status;

    protected MapStatusCfgPacket(long time, int zoomLevel, int hipsterPct, byte sourceId,
            Long mapAgeS) {
        super(213);

        // The constructor lists hipsterPct before sourceId, while on the wire sourceId comes
        // first; decode reorders them, so keep both sides in step when editing.
        status = new MapStatus(time, zoomLevel, hipsterPct, sourceId, mapAgeS);
    }

    public static MapStatusCfgPacket decode(Decoder decoder) {
        try {
            long time = decoder.readUnsignedInt();
            int zoomLevel = decoder.readUnsignedByte();
            // Narrowing to byte keeps the bit pattern, so ids from 128 to 255 come out negative;
            // for example, 200 becomes −56.
            byte sourceId = (byte) decoder.readUnsignedByte();
            int hipsterPct = decoder.readUnsignedByte();
            Long mapAgeS = null;

            // mapAgeS is optional
            if (decoder.remaining() > 0) {
                // When absent it stays null, which is distinct from an age of 0.
                mapAgeS = decoder.readUnsignedInt();
            }

            return new MapStatusCfgPacket(time, zoomLevel, hipsterPct, sourceId, mapAgeS);

        } catch (Exception e) {
            log.error("decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    public MapStatus getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "BMapStatusCfgPacket [" + status + "]";
    }

}
