/*
 * Decodes the activity summary embedded in several TXCP packets and exposes its start time through
 * DeviceSource. A format byte from the caller selects a SummaryKind: decode maps 0 and 1 to the
 * two current-session layouts, and decodeSummary maps 0 to the session-summary layout. Every
 * layout shares a leading block (start time, duration, a skipped field, activity type), and kinds
 * other than CURRENT_SESSION_0 add a rate and a motion count. Decoding errors are caught and
 * returned as null.
 */
package txcp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.feature.DeviceSource;
import app.feature.DeviceType;
import app.logging.TagLogger;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;
import units.Rate;
import units.TimeInstant;
import units.TimePeriod;

public class TxcpSummary implements DeviceSource {

    private enum SummaryKind {
        SESSION_SUMMARY_0,
        CURRENT_SESSION_0,
        CURRENT_SESSION_1,
    }

    private final TimeInstant startTime;

    private final DeviceType activityType;

    private final TimePeriod duration;

    private final Rate avgHeartrate;

    private final int motionCount;

    private TxcpSummary(SummaryKind kind, Decoder decoder) throws Packet.PacketDecodingError {
        // The shared prefix is 10 bytes: four-byte unsigned seconds, a three-byte duration, two
        // skipped bytes and one type byte.
        this.startTime = TimeInstant.fromSeconds(decoder.readUnsignedInt());
        this.duration = TimePeriod.fromSeconds(decoder.readInt24());

        decoder.readUnsignedShort();        // skipped field
        int activityTypeCode = decoder.readUnsignedByte();

        DeviceType activityType = DeviceType.fromCode(activityTypeCode);
        // An unrecognised type code falls back to RUNNING instead of failing, so activityType is
        // never null.
        this.activityType = (activityType != null) ? activityType : DeviceType.RUNNING;

        switch (kind) {

            case SESSION_SUMMARY_0:
            case CURRENT_SESSION_1:
                // These kinds add four bytes, a one-byte per-minute rate and a three-byte motion
                // count, for 14 bytes in all.
                this.avgHeartrate = Rate.fromPerMinute(decoder.readUnsignedByte());
                this.motionCount = decoder.readInt24();
                break;

            case CURRENT_SESSION_0:
                // Format 0 has no trailing fields, so null and -1 mark them as absent in toString.
                this.avgHeartrate = null;
                this.motionCount = -1;
                break;

            default:
                throw new Packet.PacketDecodingError("Unexpected enum constant " + kind);

        }
    }

    @Nullable
    public static TxcpSummary decode(int format, Decoder decoder) {
        // Format 0x00 means CURRENT_SESSION_0 here but SESSION_SUMMARY_0 in decodeSummary, so
        // callers must pick the method that matches the packet they parse.
        switch (format) {
            case 0x00:
                try {
                    return new TxcpSummary(SummaryKind.CURRENT_SESSION_0, decoder);
                } catch (Packet.PacketDecodingError e) {
                    e.printStackTrace();
                    return null;
                }

            case 0x01:
                try {
                    return new TxcpSummary(SummaryKind.CURRENT_SESSION_1, decoder);
                } catch (Packet.PacketDecodingError e) {
                    e.printStackTrace();
                    return null;
                }

            default:
                return null;
        }
    }

    @Nullable
    public static TxcpSummary decodeSummary(int format, Decoder decoder) {
        switch (format) {
            case 0x00:
                try {
                    return new TxcpSummary(SummaryKind.SESSION_SUMMARY_0, decoder);
                } catch (Packet.PacketDecodingError e) {
                    e.printStackTrace();
                    return null;
                }

            default:
                TagLogger.logStatic("Unexpected session summary format " + format);
                return null;
        }
    }

    @Override
    @NonNull
    public TimeInstant getStartTime() {
        return startTime;
    }

    @Override
    public String toString() {
        return "TXCP_Summary [" + "activityType=" + activityType + ", startTime=" + startTime + ", duration=" + duration +
                ", avgHeartrate=" + avgHeartrate + ", motionCount=" + motionCount + "]";
    }
}
