/*
 * Share packet with opcode 189 that gives one rider's position with a timestamp. decode reads, in
 * order, an unsigned short rider id, a timestamp through readSecondsAsMillis, and then latitude
 * and longitude as floats. This read order is the input layout, so reordering the reads would
 * assign bytes to the wrong fields.
 */
package share;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;

import app.logging.TagLogger;

public class SetRiderLocationPacket extends SharePacket {

    private static final TagLogger LOGGER = new TagLogger("BSetRiderLocationPacket");

    private final int riderId;
    private final long timestamp;
    private final float latitude;
    private final float longitude;

    /**
     * Private, so decode is the only way to create an instance.
     */
    private SetRiderLocationPacket(int riderId, long timestamp, float latitude, float longitude) {
        super(189);
        this.riderId = riderId;
        this.timestamp = timestamp;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Nullable
    public static SetRiderLocationPacket decode(@NonNull Decoder decoder) {
        try {
            int riderId = decoder.readUnsignedShort();
            // Kept as a long exactly as readSecondsAsMillis returns it, and getTimestamp returns
            // it unchanged.
            long timestamp = decoder.readSecondsAsMillis();
            float latitude = decoder.readFloat();
            float longitude = decoder.readFloat();

            return new SetRiderLocationPacket(riderId, timestamp, latitude, longitude);

        } catch (Exception e) {
            LOGGER.error("decodeReqRsp Exception", e);
            e.printStackTrace();
        }
        return null;
    }

    public int getRiderId() {
        return riderId;
    }

    public float getLatitude() {
        return latitude;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public float getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        // Prints the fields space-separated in read order: id, timestamp, latitude, longitude.
        return "BSetRiderLocationPacket [" + riderId + " " + timestamp + " " + latitude + " " + longitude + "]";
    }
}
