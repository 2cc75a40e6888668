/*
 * Share packets with opcode 156 that report the auth status of a share site. decodeRsp reads two
 * unsigned bytes in order, a site type code and then a status code, maps each through its enum
 * lookup and builds a GetShareSiteAuthStatusRsp. The outer constructor is private, so only nested
 * classes such as Rsp can extend it.
 */
package share;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;

import app.logging.TagLogger;
import types.ShareAuthStatus;
import types.ShareSiteType;

public abstract class GetShareSiteAuthStatusPacket extends SharePacket {

    private static final TagLogger LOGGER = new TagLogger("BGetShareSiteAuthStatusPacket");

    private GetShareSiteAuthStatusPacket() {
        super(156);
    }

    @Nullable
    public static GetShareSiteAuthStatusRsp decodeRsp(@NonNull Decoder decoder) {
        try {
            int typeCode = decoder.readUnsignedByte();
            ShareSiteType siteType = ShareSiteType.fromCode(typeCode);
            // A bad site type stops decoding before the status byte is read, so that byte is left
            // unread.
            if (siteType == null) {
                LOGGER.error("decodeRsp invalid typeCode", typeCode);
                return null;
            }

            int statusCode = decoder.readUnsignedByte();
            ShareAuthStatus status = ShareAuthStatus.fromCode(statusCode);
            // Returns null rather than a partial packet, so both fields of any returned Rsp are
            // non-null.
            if (status == null) {
                LOGGER.error("decodeRsp invalid statusCode", statusCode);
                return null;
            }

            return new GetShareSiteAuthStatusRsp(siteType, status);

        } catch (Exception e) {
            LOGGER.error("decodeRsp Exception", e);
            e.printStackTrace();
        }
        return null;
    }

    public static class GetShareSiteAuthStatusRsp extends GetShareSiteAuthStatusPacket {

        private final ShareSiteType siteType;
        private final ShareAuthStatus status;

        /**
         * Public, unlike the outer constructor, so an Rsp can also be built directly. It
         * implicitly calls the private outer constructor, which sets opcode 156.
         */
        public GetShareSiteAuthStatusRsp(@NonNull ShareSiteType siteType, @NonNull ShareAuthStatus status) {
            this.siteType = siteType;
            this.status = status;
        }

        @NonNull
        public ShareSiteType getSiteType() {
            return siteType;
        }

        @NonNull
        public ShareAuthStatus getStatus() {
            return status;
        }

        @Override
        public String toString() {
            return "BGetShareSiteAuthStatusPacket.Rsp [siteType=" + siteType + ", status=" + status + "]";
        }
    }

}
