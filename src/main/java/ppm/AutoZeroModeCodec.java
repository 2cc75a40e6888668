/*
 * Decodes the reply to an auto-zero get or set request into a packet object, after
 * PpmPacket.decodePage01 has read the page, command and sub-command bytes and passed the
 * sub-command on. Sub-command 12 yields an AutoZeroGetRsp holding two flags read as a boolean
 * array. Sub-command 13 yields an empty AutoZeroSetRsp, and any other value is logged and gives
 * null.
 */
package ppm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.logging.Logger;
import com.ralrevio.common.codecs.Decoder;

public class AutoZeroModeCodec {

    @Nullable
    public static PpmPacket decode(@NonNull Decoder decoder, int subCommandCode) {
        // When called from PpmPacket, five bytes remain after the three header bytes, so only an
        // eight-byte frame is accepted; any other count returns null.
        if (decoder.remaining() != 5) {
            Logger.error("PPM_AutoZeroModeCodec", "decode invalid packet");
            return null;
        }

        switch (subCommandCode) {
            case 12:
                final boolean[] bits = decoder.readBooleanArray();
                // Element 0 is stored as the support flag and element 1 as the current auto-zero
                // state.
                final boolean autoZeroSupport = bits[0];
                final boolean autoZero = bits[1];
                return new AutoZeroGetRsp(autoZeroSupport, autoZero);

            case 13:
                return new AutoZeroSetRsp();

            default:
                Logger.errorWithValue("PPM_AutoZeroModeCodec", "decodeRsp invalid subCommandCode", subCommandCode);
                return null;
        }
    }

    public static class AutoZeroGetRsp extends PpmPacket {
        private final boolean autoZeroSupport;
        private final boolean autoZero;

        protected AutoZeroGetRsp(boolean autoZeroSupport, boolean autoZero) {
            super(287);
            this.autoZeroSupport = autoZeroSupport;
            this.autoZero = autoZero;
        }

        public boolean getAutoZeroSupport() {
            return autoZeroSupport;
        }

        public boolean getAutoZero() {
            return autoZero;
        }

        @Override
        public String toString() {
            return "PPM_AutoZeroModeCodec.GetRsp ["
                    + "autoZeroSupport=" + autoZeroSupport
                    + " autoZero=" + autoZero
                    + "]";
        }
    }

    public static class AutoZeroSetRsp extends PpmPacket {
        protected AutoZeroSetRsp() {
            super(288);
        }

        @Override
        public String toString() {
            return "PPM_AutoZeroModeCodec.SetRsp []";
        }
    }
}
