/*
 * Base type for every packet decoded from the sensor's eight-byte frames, and the entry point that
 * routes a frame to the matching codec. decodePacket checks the length and the first byte. Page
 * 0x01 goes to decodePage01, which branches on a command byte and, for some commands, a
 * sub-command byte; every other page is rewound and handed to PedalMonitorCodec. Each codec reads
 * on from where routing stopped, so the bytes read here fix the remaining counts each codec
 * checks.
 */
package ppm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.logging.Logger;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public abstract class PpmPacket extends Packet {

    /**
     * packetType is handed to Packet; the subclasses here each use a distinct value from 285 to
     * 299.
     */
    protected PpmPacket(int packetType) {
        super(packetType);
    }

    @Nullable
    public static PpmPacket decodePacket(@NonNull Decoder decoder) {
        if (decoder.remaining() != 8) {
            Logger.error("PPM_Packet", "decode invalid packet");
            return null;
        }

        // pages other than 0x01 are handed to the pedal monitor codec
        if (decoder.readUnsignedByte() != 0x01) {
            // Rewinds so that PedalMonitorCodec reads the type byte itself and sees the full eight
            // bytes it requires.
            decoder.reset();
            return PedalMonitorCodec.decode(decoder);
        }

        return decodePage01(decoder);
    }

    private static PpmPacket decodePage01(@NonNull Decoder decoder) {
        // After the page byte, seven bytes must remain; any other count is logged and returns
        // null.
        if (decoder.remaining() != 7) {
            Logger.error("PPM_Packet", "decodePage01 invalid packet");
            return null;
        }

        int command = decoder.readUnsignedByte();

        switch (command) {
            case 172:
            case 175:
                // Commands 172 and 175 share one decoder, and the flag tells it which of the two
                // arrived.
                return ManualZeroCodec.decode(decoder, command == 172);

            case 236:
                return ForcePreviewCodec.decode(decoder);

            case 76:
            // Both 76 and 79 carry a sub-command byte that selects sensor mode (241) or magnet
            // calibration (6); enabled is true only for 76.
            case 79: {
                final boolean enabled = command == 76;

                int subCommandCode = decoder.readUnsignedByte();
                switch (subCommandCode) {
                    case 241:
                        return SensorModeCodec.decode(decoder, enabled);

                    case 6:
                        return MagnetCalibModeCodec.decode(decoder, enabled);

                    default:
                        Logger.errorWithValue("PPM_Packet", "decodePage01 unexpected subCommandCode1", subCommandCode);
                        return null;
                }
            }

            case 92: {
                int subCommandCode = decoder.readUnsignedByte();
                switch (subCommandCode) {
                    case 12:
                    case 13:
                        // The sub-command is passed on because AutoZeroModeCodec branches on it
                        // without reading another selector byte.
                        return AutoZeroModeCodec.decode(decoder, subCommandCode);

                    case 9:
                        return MagnetStatusCodec.decode(decoder, subCommandCode);

                    default:
                        Logger.errorWithValue("PPM_Packet", "decodePage01 invalid subCommandCode", subCommandCode);
                        return null;
                }
            }

            case 220:
                return CrankLengthCodec.decode(decoder);

            default:
                Logger.errorWithValue("PPM_Packet", "decodePage01 unexpected commandCode", command);
                return null;
        }
    }
}
