/*
 * Builds the request for the magnet status and decodes its reply. encodeGetCommand produces an
 * eight-byte page 0x01 frame with command 90 and sub-command 9. Replies arriving under command 92
 * with sub-command 9 are routed here by PpmPacket, and decode turns them into a
 * MagnetStatusGetRsp. That packet's constructor can override the received status depending on a
 * file on the SD root.
 */
package ppm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.codec.BinaryEncoder;
import app.logging.Logger;
import com.ralrevio.common.codecs.Decoder;
import sensor.pedal.MagnetStatusNames;
import util.files.FileHelper;

public class MagnetStatusCodec {

    @Nullable
    public static PpmPacket decode(@NonNull Decoder decoder, int subCommandCode) {
        if (decoder.remaining() != 5) {
            Logger.error("PPM_MagnetStatusCodec", "decode invalid packet");
            return null;
        }

        // Only sub-command 9 is handled; any other value is logged and returns null.
        switch (subCommandCode) {
            case 9:
                decoder.readUnsignedByte(); // skip one byte
                // The status is the second of the five remaining bytes, and the last three are
                // left unread.
                int status = decoder.readUnsignedByte();
                return new MagnetStatusGetRsp(status);

            default:
                Logger.errorWithValue("PPM_MagnetStatusCodec", "decodeRsp invalid subCommandCode", subCommandCode);
                return null;
        }
    }

    public static byte[] encodeGetCommand() {
        BinaryEncoder encoder = new BinaryEncoder();
        encoder.writeUint8(0x01); //page
        encoder.writeUint8(90);
        encoder.writeUint8(9);
        encoder.writeUint8(0);
        encoder.writeUint8(255);
        encoder.writeUint8(255);
        encoder.writeUint8(255);
        encoder.writeUint8(255);
        return encoder.toByteArray();
    }

    public static class MagnetStatusGetRsp extends PpmPacket {
        private int status;

        protected MagnetStatusGetRsp(int status) {
            super(295);
            // When a file with this name exists at the SD root, the received status is discarded,
            // 0 is stored instead and a warning is logged. The file check runs on every
            // construction.
            if (FileHelper.isSdRootFileExists("cfg_PPM_MagnetStatusCodec_NOT_PRESENT")) {
                Logger.warning("PPM_MagnetStatusCodec", "GetRsp cfg_PPM_MagnetStatusCodec_NOT_PRESENT");
                this.status = 0;
            } else {
                this.status = status;
            }
        }

        public int getStatus() {
            return status;
        }

        @Override
        public String toString() {
            return "PPM_MagnetStatusCodec.GetRsp ["
                    + "mStatus=" + MagnetStatusNames.describeMagnetStatus(status)
                    + "]";
        }
    }
}
