/*
 * Base of the event packets. decode reads a one-byte event code and builds the matching subclass,
 * which then reads the remaining payload. EventCodeNames holds the codes and maps them to names
 * for diagnostics.
 */
package upload;

import app.logging.TagLogger;

import com.ralrevio.common.codecs.Decoder;

import lombok.SneakyThrows;

/**
 * Packet used to pass info regarding upload processing on the peripheral
 */
public abstract class UploadEventPacket extends DispatchPacket {

    protected UploadEventPacket(int type) {
        super(type);
    }

    @SneakyThrows
    public static UploadEventPacket decode(Decoder decoder) {
        final int eventCode = decoder.readUnsignedByte();

        switch (eventCode) {
            case EventCodeNames.NONE:
                // NONE is a known code but is never a valid event.
                throw new PacketDecodingError("GCUDCPE_Packet unexpected eventCode " + eventCode);
            case EventCodeNames.USER_INFO_IN_EFFECT_EVENT:
                return new UserInfoInEffectEventPacket(decoder);
            case EventCodeNames.UPLOAD_ISSUE_FETCHED:
            case EventCodeNames.UPLOAD_ISSUE_FETCHING_COMPLETE:
                return new UploadIssuesEventPacket(decoder, eventCode);
            case EventCodeNames.UPLOAD_ERROR:
            case EventCodeNames.UPLOAD_PROCESSING_FINISHED:
            case EventCodeNames.UPLOAD_ITEM_PROCESSING_PROGRESS:
                return new ItemUploadEventPacket(decoder, eventCode);
        }

        // Codes that match no case end here. The error message is the code's name, which nameOf
        // returns as an empty string for unknown codes after logging them.
        throw new AssertionError(EventCodeNames.nameOf(eventCode));
    }

    /**
     * The constants are package-private so that the event subclasses in this package switch on the
     * same values.
     */
    public static class EventCodeNames {
        static final int NONE = 0x00;
        static final int USER_INFO_IN_EFFECT_EVENT = 0x01;
        static final int UPLOAD_ERROR = 0x0B;
        static final int UPLOAD_PROCESSING_FINISHED = 0x0C;
        static final int UPLOAD_ITEM_PROCESSING_PROGRESS = 0x0D;
        static final int UPLOAD_ISSUE_FETCHED = 0x29;
        static final int UPLOAD_ISSUE_FETCHING_COMPLETE = 0x2A;

        public static String nameOf(int code) {
            switch (code) {
                case NONE: return "NONE";
                case USER_INFO_IN_EFFECT_EVENT: return "USER_INFO_IN_EFFECT_EVENT";
                case UPLOAD_ERROR: return "UPLOAD_ERROR";
                case UPLOAD_PROCESSING_FINISHED: return "UPLOAD_PROCESSING_FINISHED";
                case UPLOAD_ITEM_PROCESSING_PROGRESS: return "UPLOAD_ITEM_PROCESSING_PROGRESS";
                case UPLOAD_ISSUE_FETCHED: return "UPLOAD_ISSUE_FETCHED";
                case UPLOAD_ISSUE_FETCHING_COMPLETE: return "UPLOAD_ISSUE_FETCHING_COMPLETE";
            }

            // Reached only for codes outside the seven constants.
            TagLogger.logStatic(code);

            return "";
        }
    }
}
