/*
 * Builds a session command page from a command and the current instant.
 */
package app.moxy;

import app.codec.BinaryEncoder;
import ant.platform.TimeCodec;
import units.TimeInstant;

public class CommandEncoder {

    public static byte[] encodeCommand(SessionCommand command, TimeInstant now) {
        final long timestamp = TimeCodec.toGarminTime(now.getMillis());
        final int flags = TimeCodec.getDurationInQuarterHours(now);

        BinaryEncoder encoder = new BinaryEncoder();
        // Layout: commands page code, command value, a 0xFF byte, a flags byte from TimeCodec,
        // then the converted timestamp as four bytes.
        encoder.writeUint8 (PageType.COMMANDS.getCode());
        encoder.writeUint8 (command.getValue());
        encoder.writeUint8 (0xFF);
        encoder.writeRawByte(flags);
        encoder.writeUint32(timestamp);
        return encoder.toByteArray();
    }
}
