package device.info;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;
import app.util.BtleConstants;
import firmware.FirmwareLocation;

/**
 * Firmware revision packet; also tells whether the A or B side of the firmware is running
 */
public class FirmwareRevisionPacket extends Packet {

    /**
     * Location of the firmware
     */
    private final FirmwareLocation location;

    private final String name;

    // Outgoing constructor
    public FirmwareRevisionPacket(String inName) {
        // Outgoing packets always report an UNKNOWN location; only decoded packets set a side.
        super(37);
        location = FirmwareLocation.UNKNOWN;
        name = inName;
    }

    /**
     * @return the firmware location; A side, B side or unknown
     */
    public FirmwareLocation getLocation() {
        return location;
    }

    /**
     * @return the name reported by the sensor, stripped of leading zeros and of a/b
     */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "FirmwareRevisionPacket [name="+name+" location=" + location + "]";
    }

    /**
     * Example: "003.b " gives B_SIDE and name "3"; "0.4.a" gives A_SIDE and name ".4" restored to
     * "0.4".
     */
    public FirmwareRevisionPacket(Decoder decoder) {
        super(37);

        // Leading zeros are dropped; a trailing ".a" or ".b" marks the firmware side
        String s = decoder.asString().trim().replaceFirst("^0*", "");

        // The suffix test ignores case, but the replacements below are case-sensitive, so "1.2.A"
        // keeps its ".A" in the name.
        String code = s.toLowerCase(BtleConstants.LOCALE);

        if (code.endsWith(".a")) {
            location = FirmwareLocation.A_SIDE;

        } else if (code.endsWith(".b")) {
            location = FirmwareLocation.B_SIDE;

        } else {
            location = FirmwareLocation.UNKNOWN;
        }

        // Because all leading zeros were removed, "0.4" becomes ".4"; the last replacement puts a
        // single zero back before a leading dot.
        name = s
                .replaceAll("\\.a$", "")
                .replaceAll("\\.b$", "")
                .replaceAll("^\\.", "0.");
    }
}
