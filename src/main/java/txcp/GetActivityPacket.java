/*
 * Requests an activity by its start time and decodes the response. The response always begins with
 * a four-byte start time; format and size follow only on success and are both -1 otherwise.
 */
package txcp;

import androidx.annotation.NonNull;
import app.feature.DeviceSource;
import com.ralrevio.common.codecs.Decoder;
import units.TimeInstant;

public class GetActivityPacket extends TxcpResponsePacket {

    private final TimeInstant startTime;

    private final int format;

    private final long size;

    public GetActivityPacket(ResponseCode2 rspCode, Decoder decoder) {
        super(0x78, rspCode);

        this.startTime = TimeInstant.fromSeconds(decoder.readUnsignedInt());
        if (isSuccess()) {
            this.format = decoder.readUnsignedByte();
            this.size = decoder.readUnsignedInt();
        } else {
            this.format = -1;
            this.size = -1;
        }
    }

    public static byte[] encodeRequest(@NonNull DeviceSource summary) {
        // Only the low 32 bits of this seconds value are sent.
        long startTimeS = (long) summary.getStartTime().getSeconds();
        // The request is code 0x2A followed by the start time, little-endian with the low byte
        // first. For example, 0x12345678 seconds becomes 0x2A, 0x78, 0x56, 0x34, 0x12.
        byte[] request = {0x2A,
                (byte) startTimeS,
                (byte) (startTimeS >> 8),
                (byte) (startTimeS >> 16),
                (byte) (startTimeS >> 24),
        };
        return request;
    }

    public int getFormat() {
        return format;
    }

    public long getSize() {
        return size;
    }

    public TimeInstant getStartTime() {
        return startTime;
    }

    @Override
    public String toString() {
        return "TXCPR_GetActivityPacket [" + "startTime=" + startTime + ", format=" + format + ", size=" + size
                + ", getRspCode()=" + getResponseCode() + "]";
    }

}
