/*
 * Packet holding a device name taken as a string from the decoder's contents, with surrounding
 * whitespace trimmed; it passes 5 to the Packet constructor.
 */
package device.packets;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class DeviceNamePacket extends Packet {

    private final String deviceName;

    public DeviceNamePacket(Decoder decoder) {
        super(5);
        deviceName = decoder.asString().trim();
    }

    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public String toString() {
        return "DeviceNamePacket [" + deviceName + "]";
    }

}
