/*
 * Decodes the force-preview reply (command 236 on page 0x01) into a ForcePreviewRsp holding two
 * values, each scaled by one tenth.
 */
package ppm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.logging.Logger;
import com.ralrevio.common.codecs.Decoder;

public class ForcePreviewCodec {

    @Nullable
    public static ForcePreviewRsp decode(@NonNull Decoder decoder) {
        if (decoder.remaining() != 6) {
            Logger.error("PPM_ForcePreviewCodec", "decode invalid packet");
            return null;
        }

        // Two leading bytes are skipped, and the four that follow form two unsigned 16-bit values.
        decoder.readUnsignedByte();
        decoder.readUnsignedByte();
        double radians = decoder.readUnsignedShort();
        double vector = decoder.readUnsignedShort();

        // The value 0xFFFF is treated as absent and mapped to 0. Any other raw value is divided by
        // ten, so 123 becomes 12.3.
        if (radians != 0xFFFF) radians = radians / 10.0;
        else radians = 0;

        if (vector != 0xFFFF) vector = vector / 10.0;
        else vector = 0;

        return new ForcePreviewRsp(radians, vector);
    }

    public static class ForcePreviewRsp extends PpmPacket {
        private final double radians;
        private final double tangent;

        /**
         * The second decoded value, called vector in decode, is stored here as tangent.
         */
        protected ForcePreviewRsp(double radians, double tangent) {
            super(286);
            this.radians = radians;
            this.tangent = tangent;
        }

        @Override
        public String toString() {
            return "PPM_ForcePreviewCodec.Rsp ["
                    + " rad=" + radians
                    + " tan=" + tangent
                    + "]";
        }
    }
}
