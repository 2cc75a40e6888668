/*
 * Holds one sensor's decoded status as SensorStatusPacket.decodeStatus produces it. The fields are
 * final, but both lists are kept as the references passed in, so later changes to those lists show
 * through here. Only some fields have getters; the others appear only in toString.
 */
package sensor.packets;

import java.util.List;

import app.connection.ConnectionState;
import app.logging.StringFormats;
import sensor.ant.ProductType;
import protocol.status.SensorStatus;

/**
 * Implementation of SensorStatus interface containing information about a sensor.
 */
public class SensorStatusImpl implements SensorStatus {
    private final int version;

    private final ProductType productType;

    private final ConnectionState state;

    private final boolean paired;

    private final boolean available;

    /**
     * Negative dBm as set by decodeStatus; for example, wire byte 60 becomes -60.
     */
    private final int rssi;

    private final String hardwareVersion;

    private final String firmwareVersion;

    /**
     * Empty rather than null when the status record ends before the name.
     */
    private final String name;

    /**
     * Holds AntSensorIdImpl entries from decodeStatus, typed only as Object.
     */
    private final List<Object> antNetworks;

    /**
     * Holds AddressName entries, each with a hex-encoded address and a name.
     */
    private final List<Object> btleDevices;

    /**
     * Sensor class constructor.
     */
    public SensorStatusImpl(int version, ProductType productType, ConnectionState state,
            boolean paired, boolean available, int rssi, String hardwareVersion,
            String firmwareVersion, String name, List<Object> antNetworks,
            List<Object> btleDevices) {
        this.version = version;
        this.productType = productType;
        this.state = state;
        this.paired = paired;
        this.available = available;
        this.rssi = rssi;
        this.hardwareVersion = hardwareVersion;
        this.firmwareVersion = firmwareVersion;
        this.name = name;
        this.antNetworks = antNetworks;
        this.btleDevices = btleDevices;
    }

    @Override
    public boolean isPaired() {
        return paired;
    }

    public int getVersion() {
        return version;
    }

    public boolean isAvailable() {
        return available;
    }

    @Override
    public String toString() {
        // rssi is printed with a dBm suffix; name is not printed.
        return "BSensorStatusImplem [" + version + " " + productType + " " + rssi + "dBm " + state + " paired="
                + paired + " avail=" + available + " fw=" + firmwareVersion + " hw=" + hardwareVersion + " ant="
                + StringFormats.collectionToString(antNetworks) + " btle="
                + StringFormats.collectionToString(btleDevices) + "]";
    }
}
