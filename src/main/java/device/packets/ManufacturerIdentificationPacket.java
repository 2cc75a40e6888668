/*
 * Immutable packet holding a hardware version, a manufacturer and a model number. It is built from
 * values that are already parsed, not from a decoder, and passes 234 to the Packet constructor.
 */
package device.packets;

import com.ralrevio.connector.packets.Packet;

import ant.sensors.Manufacturer;

public class ManufacturerIdentificationPacket extends Packet {

    private final int hardwareVersion;
    private final int modelNumber;
    private final Manufacturer manufacturer;

    /**
     * Arguments come in a different order than the fields: hardware version, manufacturer, then
     * model number.
     */
    public ManufacturerIdentificationPacket(int hardwareVersion, Manufacturer manufacturer, int modelNumber) {
        super(234);
        this.hardwareVersion = hardwareVersion;
        this.manufacturer = manufacturer;
        this.modelNumber = modelNumber;
    }

    public Manufacturer getManufacturer() {
        return manufacturer;
    }

    public int getHardwareVersion() {
        return hardwareVersion;
    }

    public int getModelNumber() {
        return modelNumber;
    }

    @Override
    public String toString() {
        // The log label carries an ANT prefix that the class name lacks, so logs must be searched
        // for that label.
        return "ANTManufacturerIdentificationPacket [hw=" + hardwareVersion + " manufac=" + manufacturer + " model=" + modelNumber + "]";
    }
}
