/*
 * Stand-in for the ANT radio library's com.dsi.ant.message.ChannelId (not served by any registry):
 * only the members the project calls, written from their callers.
 */
package com.dsi.ant.message;

/**
 * The id of an ANT channel: device number, device type and transmission type; zero is a wildcard.
 */
public final class ChannelId {

    private final int deviceNumber;

    private final int deviceType;

    private final int transmissionType;

    public ChannelId(int deviceNumber, int deviceType, int transmissionType) {
        this.deviceNumber = deviceNumber;
        this.deviceType = deviceType;
        this.transmissionType = transmissionType;
    }

    /**
     * @return the device number
     */
    public int a() {
        return deviceNumber;
    }

    /**
     * @return the device type
     */
    public int b() {
        return deviceType;
    }

    /**
     * @return the 4 bytes of the id as sent: device number (little-endian), device type,
     * transmission type
     */
    public byte[] c() {
        byte[] data = new byte[4];
        MessageUtils.m(deviceNumber, data, 2, 0);
        MessageUtils.l(deviceType, data, 2);
        MessageUtils.l(transmissionType, data, 3);
        return data;
    }

    /**
     * @return the transmission type
     */
    public int d() {
        return transmissionType;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ChannelId)) {
            return false;
        }
        ChannelId other = (ChannelId) obj;
        return deviceNumber == other.deviceNumber && deviceType == other.deviceType
                && transmissionType == other.transmissionType;
    }

    @Override
    public int hashCode() {
        return (deviceNumber * 31 + deviceType) * 31 + transmissionType;
    }

    @Override
    public String toString() {
        return "Channel ID: Device number=" + deviceNumber + ", Device type=" + deviceType
                + ", Transmission type=" + transmissionType;
    }
}
