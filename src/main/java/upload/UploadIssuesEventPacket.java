/*
 * Decodes two kinds of upload-issue event. An issue-fetched event reads an issue id and parses the
 * rest of the payload into an UploadIssueInfo: a MachineIssue holding a version, ids, a category
 * derived from the issue code, and optional value or length limits. A fetching-complete event
 * reads one fetch error code. issueType is 2 for a fetched issue and otherwise holds the fetch
 * error code, which is why a code of 2 is rejected in the complete case.
 */
package upload;

import android.util.SparseArray;

import app.fitness.machine.MachineIssue;
import app.logging.TagLogger;

import com.ralrevio.common.codecs.Decoder;

import lombok.SneakyThrows;

/**
 * Packet used to pass info about upload issues found while processing an item on the peripheral
 */
public class UploadIssuesEventPacket extends UploadEventPacket {

    private final int eventCode;
    private final int issueId, issueType;
    private final MachineIssue issueInfo;

    @SneakyThrows
    public UploadIssuesEventPacket(Decoder decoder, int eventCode) {
        super(DispatchPacket.UPLOAD_ISSUES_EVENT);

        this.eventCode = eventCode;

        // Boxed so that a null left after the switch marks an event code that no case handled; the
        // check below turns that into a decoding error.
        Integer issueType = null;
        int issueId = -1;
        MachineIssue issueInfo = null;

        switch (eventCode) {
            case EventCodeNames.NONE:
            case EventCodeNames.USER_INFO_IN_EFFECT_EVENT:
            case EventCodeNames.UPLOAD_ERROR:
            case EventCodeNames.UPLOAD_PROCESSING_FINISHED:
            case EventCodeNames.UPLOAD_ITEM_PROCESSING_PROGRESS:
                throw new PacketDecodingError("GCUDCPE_UploadIssuesPacket unexpected eventCode " + eventCode);
            case EventCodeNames.UPLOAD_ISSUE_FETCHED: {
                issueType = 2;
                issueId = decoder.readUnsignedByte();
                // Everything after the issue id is the issue description, so the payload must end
                // with it.
                final byte[] bytes = decoder.readRemainingBytes();
                issueInfo = new UploadIssueInfo(bytes);
                break;
            }
            case EventCodeNames.UPLOAD_ISSUE_FETCHING_COMPLETE: {
                final int fetchErrorCode = decoder.readUnsignedByte();
                // issueType carries the fetch error code
                issueType = fetchErrorCode;
                if (issueType == 2) {
                    throw new PacketDecodingError("GCUDCPE_UploadIssuesPacket invalid fetchErrorCode "
                            + fetchErrorCode);
                }
                break;
            }
        }

        if (issueType == null) {
            throw new PacketDecodingError("GCUDCPE_UploadIssuesPacket invalid UploadIssuesPacketTypeEnum");
        }

        this.issueId = issueId;
        this.issueType = issueType;
        this.issueInfo = issueInfo;
    }

    public int getIssueType() {
        return this.issueType;
    }

    public MachineIssue getIssueInfo() {
        return issueInfo;
    }

    @Override
    public String toString() {
        return "GCUDCPE_UploadIssuesPacket []";
    }

    public enum AdditionalInfoType {
        NULL(0),
        MIN_VAL(1),
        MAX_VAL(2),
        VAL_RANGE(3),
        MIN_LEN(4),
        MAX_LEN(5),
        LEN_RANGE(6);

        /**
         * Lookup from wire code to constant, filled once in the static block. If two constants
         * share a code, the block fails class loading with an AssertionError.
         */
        private static SparseArray<AdditionalInfoType> byCode = new SparseArray<>();

        static {
            AdditionalInfoType[] types = AdditionalInfoType.values();
            for (AdditionalInfoType type : types) {
                if (byCode.indexOfKey(type.code) >= 0) {
                    throw new AssertionError("Non unique code " + type.code);
                }
                byCode.put(type.code, type);
            }
        }

        private final int code;

        AdditionalInfoType(int code) {
            this.code = code;
        }

        /**
         * Returns null for a code with no constant, such as 7; UploadIssueInfo turns that into a
         * decoding error.
         */
        public static AdditionalInfoType fromCode(int code) {
            return byCode.get(code);
        }
    }

    /**
     * Parses the issue description: a two-byte format version, an info id, an issue code and an
     * extra flag, then an optional additional-info type byte with its values.
     */
    private static class UploadIssueInfo implements MachineIssue {

        private final int formatVersion;
        private final int infoId, category;
        private final int issueCode, extraFlag;
        private final Integer minValue, maxValue;
        private final Integer minLength, maxLength;

        @SneakyThrows
        public UploadIssueInfo(byte[] bytes) {
            Decoder decoder = new Decoder(bytes);
            formatVersion = decoder.readUnsignedShort();
            infoId = decoder.readUnsignedByte();
            issueCode = decoder.readUnsignedByte();
            category = issueCategory(issueCode);
            extraFlag = decoder.readUnsignedByte();

            Integer minVal = null, maxVal = null;
            Integer minLen = null, maxLen = null;

            // The additional-info block is optional; when no bytes are left, all four limits stay
            // null.
            if (decoder.remaining() > 0) {
                final int additionalInfoType = decoder.readUnsignedByte();
                final AdditionalInfoType type = AdditionalInfoType.fromCode(additionalInfoType);
                if (type == null) {
                    throw new PacketDecodingError("GCUDCPE_UploadIssuesPacket incorrect additionalInfo "
                            + additionalInfoType);
                }
                switch (type) {
                    case MIN_VAL: {
                        final long val = decoder.readUnsignedInt();
                        // Values arrive as unsigned 32-bit numbers scaled by 1000 and are
                        // truncated by integer division, so 2500 becomes 2. Even 4294967295 / 1000
                        // fits in an int.
                        minVal = (int) (val / 1000);
                        break;
                    }
                    case MAX_VAL: {
                        final long val = decoder.readUnsignedInt();
                        maxVal = (int) (val / 1000);
                        break;
                    }
                    case VAL_RANGE: {
                        final long minValue = decoder.readUnsignedInt();
                        final long maxValue = decoder.readUnsignedInt();
                        minVal = (int) (minValue / 1000);
                        maxVal = (int) (maxValue / 1000);
                        break;
                    }
                    case NULL:
                        break;
                    case MIN_LEN: {
                        // Lengths are two-byte unsigned values and are used without scaling.
                        minLen = decoder.readUnsignedShort();
                        break;
                    }
                    case MAX_LEN: {
                        maxLen = decoder.readUnsignedShort();
                        break;
                    }
                    case LEN_RANGE: {
                        minLen = decoder.readUnsignedShort();
                        maxLen = decoder.readUnsignedShort();
                    }
                }

            }

            this.minValue = minVal;
            this.maxValue = maxVal;
            this.minLength = minLen;
            this.maxLength = maxLen;
        }
    }

    /**
     * Maps issue codes to categories in fixed groups: 0 to 0; 1 and 2 to 1; 11 to 13 to 2; 21 to
     * 24, 31 to 40 and 51 to 53 to 3. Any other code is logged and treated as 0.
     */
    private static int issueCategory(int issueCode) {
        switch (issueCode) {
            case 11:
            case 12:
            case 13:
                return 2;
            case 2:
            case 1:
                return 1;
            case 0:
                return 0;
            case 21:
            case 22:
            case 23:
            case 24:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 51:
            case 52:
            case 53:
                return 3;
        }

        TagLogger.logStatic(issueCode);

        return 0;
    }
}
