/*
 * Decodes replies to magnet-calibration commands and builds the command that switches that mode.
 * PpmPacket routes commands 76 and 79 with sub-command 6 here, passing enabled as true only for
 * 76. decode then reads a second sub-command byte that picks an enter, exit or get reply. Each
 * reply's status goes through CalibErrorCodes in toString. encodeEnterCommand builds an eight-byte
 * page 0x01 request and is independent of decode.
 */
package ppm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.codec.BinaryEncoder;
import app.logging.Logger;
import com.ralrevio.common.codecs.Decoder;

public class MagnetCalibModeCodec {

    @Nullable
    public static PpmPacket decode(@NonNull Decoder decoder, boolean enabled) {
        // When reached through PpmPacket, five bytes remain after page, command and first
        // sub-command; any other count returns null.
        if (decoder.remaining() != 5) {
            Logger.error("PPM_MagnetCalibModeCodec", "decode invalid packet");
            return null;
        }

        // This second sub-command byte selects the reply: 0 is enter, 1 or 2 is exit, and 3 is
        // get. Each branch then reads one more byte and leaves the last three unread.
        int subCommandCode2 = decoder.readUnsignedByte();
        switch (subCommandCode2) {
            case 0:
                int enterStatus = decoder.readUnsignedByte();
                return new MagnetCalibEnterRsp(enabled, enterStatus);

            case 1:
            case 2:
                int exitStatus = decoder.readUnsignedByte();
                // Exit sub-command 1 marks the exit as saved and 2 as not saved; both read the
                // status from the same position.
                boolean saved = subCommandCode2 == 1;
                return new MagnetCalibExitRsp(enabled, exitStatus, saved);

            case 3:
                // Only a byte equal to 1 counts as being in calibration mode; any other value,
                // such as 0 or 2, reads as false.
                boolean inMagCalMode = decoder.readUnsignedByte() == 1;
                return new MagnetCalibGetRsp(enabled, inMagCalMode);

            default:
                // Unknown second sub-commands are logged with their value and yield null.
                Logger.errorWithValueAndNote("PPM_MagnetCalibModeCodec", "decodeRsp invalid subCommandCode2",
                        subCommandCode2, "expect 0x00");
                return null;
        }
    }

    @NonNull
    public static byte[] encodeEnterCommand(boolean enable) {
        BinaryEncoder encoder = new BinaryEncoder();
        encoder.writeUint8(0x01); //page
        encoder.writeUint8(74);
        encoder.writeUint8(6);
        encoder.writeUint8(enable ? 0x01 : 0x02);
        encoder.writeUint8(255);
        encoder.writeUint8(255);
        encoder.writeUint8(255);
        encoder.writeUint8(255);
        return encoder.toByteArray();
    }

    /**
     * Reply to entering the mode; status is a calibration error code that toString renders through
     * CalibErrorCodes.
     */
    public static class MagnetCalibEnterRsp extends PpmPacket {
        private final boolean enabled;
        private final int status;

        protected MagnetCalibEnterRsp(boolean enabled, int status) {
            super(289);
            this.enabled = enabled;
            this.status = status;
        }

        public boolean getEnabled() {
            return enabled;
        }

        @Override
        public String toString() {
            return "PPM_MagnetCalibModeCodec.EnterRsp ["
                    + enabled + " " + CalibErrorCodes.errorName(status) + "]";
        }
    }

    /**
     * Reply to leaving the mode; saved records whether exit sub-command 1 (true) or 2 (false)
     * arrived.
     */
    public static class MagnetCalibExitRsp extends PpmPacket {
        private final boolean enabled;
        private final int status;
        private final boolean saved;

        protected MagnetCalibExitRsp(boolean enabled, int status, boolean saved) {
            super(290);
            this.enabled = enabled;
            this.status = status;
            this.saved = saved;
        }

        @Override
        public String toString() {
            return "PPM_MagnetCalibModeCodec.ExitRsp ["
                    + enabled + " " + CalibErrorCodes.errorName(status)
                    + " saved=" + saved
                    + "]";
        }
    }

    public static class MagnetCalibGetRsp extends PpmPacket {
        private final boolean enabled;
        private final boolean inMagCalMode;

        public MagnetCalibGetRsp(boolean enabled, boolean inMagCalMode) {
            super(291);
            this.enabled = enabled;
            this.inMagCalMode = inMagCalMode;
        }

        public boolean getInMagCalMode() {
            return inMagCalMode;
        }

        public boolean getEnabled() {
            return enabled;
        }

        @Override
        public String toString() {
            return "PPM_MagnetCalibModeCodec.GetRsp ["
                    + enabled
                    + " inMagCalMode=" + inMagCalMode
                    + "]";
        }
    }
}
