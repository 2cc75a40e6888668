/*
 * Decodes a share auth-data response into a ShareAuthDataRsp with opcode 153. The input holds
 * three unsigned bytes in order: a site type code, an extra value kept as a raw int, and an auth
 * result code. Both codes go through their enum lookups, and an unknown value in either stops
 * decoding with a null result.
 */
package share;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;

import app.logging.TagLogger;
import types.AuthResult;
import types.ShareSiteType;

public class ShareAuthDataDecoder {

    private static final TagLogger LOGGER = new TagLogger("BShareAuthDataPacket");

    @Nullable
    public static ShareAuthDataRsp decode(@NonNull Decoder decoder) {
        try {
            int siteTypeCode = decoder.readUnsignedByte();
            ShareSiteType siteType = ShareSiteType.fromCode(siteTypeCode);
            if (siteType == null) {
                LOGGER.error("decodeRsp invalid siteTypeCode", siteTypeCode);
                return null;
            }

            // Read without validation, but it must be consumed so that the auth result byte after
            // it is read from the right position.
            int extra = decoder.readUnsignedByte();

            int authResultCode = decoder.readUnsignedByte();
            AuthResult authResult = AuthResult.fromCode(authResultCode);
            // For example, with a valid site type and an unknown result code, all three bytes are
            // consumed and null is still returned.
            if (authResult == null) {
                LOGGER.error("decodeRsp invalid authResultCode", authResultCode);
                return null;
            }

            return new ShareAuthDataRsp(siteType, extra, authResult);

        } catch (Exception e) {
            // Logs only the exception message here; the stack trace is printed on the next line.
            LOGGER.error("decodeRsp Exception", e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Response packet with opcode 153. Its private constructor lets only code inside
     * ShareAuthDataDecoder create it.
     */
    public static class ShareAuthDataRsp extends SharePacket {

        private final ShareSiteType siteType;
        private final int extra;
        private final AuthResult result;

        public AuthResult getResult() {
            return result;
        }

        public ShareSiteType getSiteType() {
            return siteType;
        }

        @Override
        public String toString() {
            // Prints the site type and result, but not extra.
            return "BShareAuthDataPacket.Rsp [siteType=" + siteType + ", result=" + result + "]";
        }

        private ShareAuthDataRsp(@NonNull ShareSiteType siteType, int extra, @NonNull AuthResult result) {
            super(153);
            this.siteType = siteType;
            this.extra = extra;
            this.result = result;
        }
    }

}
