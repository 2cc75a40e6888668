/*
 * Share packet with opcode 190 that pairs a rider id with a name and a count. decode reads an
 * unsigned short id, then an unsigned byte count, then a string. The count is read before the
 * name, although the constructor takes the name first.
 */
package share;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;

import app.logging.TagLogger;

public class SetRiderNamePacket
        extends SharePacket {

    private static final TagLogger LOGGER = new TagLogger("BSetRiderLocationPacket");

    private final int riderId;
    private final String riderName;
    private final int count;

    /**
     * Private, so instances come only from decode.
     */
    private SetRiderNamePacket(int riderId, @NonNull String riderName, int count) {
        super(190);

        this.riderId = riderId;
        this.riderName = riderName;
        this.count = count;
    }

    @Nullable
    public static SetRiderNamePacket decode(@NonNull Decoder decoder) {
        try {
            int riderId = decoder.readUnsignedShort();
            int count = decoder.readUnsignedByte();
            // The name comes last in the input, after the count byte.
            String riderName = decoder.readString();

            return new SetRiderNamePacket(riderId, riderName, count);

        } catch (Exception e) {
            LOGGER.error("decodeReqRsp Exception", e);
            e.printStackTrace();
        }
        return null;
    }

    public int getCount() {
        return count;
    }

    public int getRiderId() {
        return riderId;
    }

    @NonNull
    public String getRiderName() {
        return riderName;
    }

    @Override
    public String toString() {
        // Unlike the other share packets' toString methods, this one labels each field by name.
        return "BSetRiderNamePacket [id=" + riderId + ", name=" + riderName + ", count=" + count + "]";
    }
}
