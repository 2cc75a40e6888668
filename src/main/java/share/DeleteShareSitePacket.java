/*
 * Share packet with opcode 154 that names one ShareSiteType, decoded from a single unsigned byte.
 * decode logs and returns null when the byte matches no site type or when reading throws.
 */
package share;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;

import app.logging.TagLogger;
import types.ShareSiteType;

public class DeleteShareSitePacket
        extends SharePacket {

    private static final TagLogger LOGGER = new TagLogger("BDeleteShareSitePacket");

    private final ShareSiteType siteType;

    /**
     * Private, so instances come only from decode, which passes in a site type that it has already
     * checked is non-null.
     */
    private DeleteShareSitePacket(@NonNull ShareSiteType siteType) {
        super(154);
        this.siteType = siteType;
    }

    @Nullable
    public static DeleteShareSitePacket decode(@NonNull Decoder decoder) {
        try {
            int siteTypeCode = decoder.readUnsignedByte();
            ShareSiteType siteType = ShareSiteType.fromCode(siteTypeCode);

            // An unknown code gives null rather than a packet with no site type.
            if (siteType == null) {
                LOGGER.error("decodeReqRsp failed to decode BShareSiteType", siteTypeCode);
                return null;
            }

            return new DeleteShareSitePacket(siteType);
        } catch (Exception e) {
            LOGGER.error("decodeReqRsp Exception", e);
            e.printStackTrace();
        }
        return null;
    }

    @NonNull
    public ShareSiteType getSiteType() {
        return siteType;
    }

    @Override
    public String toString() {
        return "BDeleteShareSitePacket [" + siteType + "]";
    }
}
