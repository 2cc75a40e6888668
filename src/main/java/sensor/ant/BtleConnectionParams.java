/*
 * Identifies a Bluetooth LE device by its BluetoothDeviceApi handle, on top of the name and device
 * type kept by ConnectionParams. Equality, hashing, the key and the JSON form all rest on that
 * handle or its address. The JSON constructor rebuilds the handle by looking the stored address up
 * on the current adapter. Capabilities come from ConnectionCapabilities for the preferred product
 * type, and a type derived from the name takes precedence over the device type.
 */
package sensor.ant;

import java.util.Collection;

import app.ble.AdvertisementData;
import app.ble.BluetoothAdapterFactory;
import app.ble.BluetoothDeviceApi;
import app.connection.DeviceType;
import app.connection.TransportType;
import app.feature.Telemetry;
import app.logging.TagLogger;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds data required to identify and connect to a BTLE device.
 */
public class BtleConnectionParams extends ConnectionParams {

    private static final TagLogger LOG = new TagLogger("BTLEConnectionParams");

    //
    // Instance
    //

    private final BluetoothDeviceApi bluetoothDevice;

    public BtleConnectionParams(String deviceName, BluetoothDeviceApi bluetoothDevice, DeviceType deviceType) {
        super(TransportType.BTLE, deviceType, deviceName);
        this.bluetoothDevice = bluetoothDevice;
    }

    @Override
    protected Collection<Telemetry.DataType> getFeatures() {
        // This goes through getPreferredType, so a name that maps to a product type decides the
        // capability set. The set is cached per type and shared by every connection of that type.
        return ConnectionCapabilities.getCapabilities(getPreferredType());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!super.equals(obj)) return false;
        if (getClass() != obj.getClass()) return false;
        BtleConnectionParams other = (BtleConnectionParams) obj;
        if (!bluetoothDevice.equals(other.bluetoothDevice)) return false;
        return true;
    }

    @Override
    public String getKey() {
        // The key is built from the address, so CapabilityStore keeps detected capabilities per
        // device address rather than per display name.
        return "BTLE-" + bluetoothDevice.getAddress();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // The device hash is mixed in so that objects which equals treats as equal, because it
        // also compares bluetoothDevice, get equal hashes.
        result = prime * result + bluetoothDevice.hashCode();
        return result;
    }

    @Override
    public ProductType getPreferredType() {
        ProductType newType = getNameType();
        return newType != null ? newType : getDeviceType();
    }

    @Override
    @SneakyThrows
    protected JSONObject toJson() {
        JSONObject json = super.toJson();
        // Only the address is written. The JSON constructor turns it back into a device object
        // through the adapter.
        json.put("bluetoothDevice", bluetoothDevice.getAddress());
        return json;
    }

    public BluetoothDeviceApi getBluetoothDevice() {
        return bluetoothDevice;
    }

    public String getDisplayName() {
        return getDeviceName();
    }

    @Override
    public String toString() {
        return "BTLEConnectionParams [" + super.toString() + " " + bluetoothDevice.getAddress() + "]";
    }

    private final AdvertisingHolder advHolder = new AdvertisingHolder();

    private static class AdvertisingHolder {
        AdvertisementData advData;
    }

    public void setAdvertisingData(AdvertisementData advData) {
        LOG.verbose("setAdvData", advData);
        // The lock is taken on the final holder object, so its identity cannot change between
        // writers that synchronize on it.
        synchronized (advHolder) {
            advHolder.advData = advData;
        }
    }

    //
    // Json
    //

    @SneakyThrows
    protected BtleConnectionParams(JSONObject json) throws JSONException {
        super(json);
        String address = json.getString("bluetoothDevice");
        // A null address is turned into an empty string so getDevice is never passed null.
        if (address == null) address = "";
        this.bluetoothDevice = BluetoothAdapterFactory.getAdapter().getDevice(address);
    }

}
