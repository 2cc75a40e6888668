/*
 * Platform-neutral view of a GATT characteristic, identified by a numeric id rather than a UUID.
 */
package app.ble;

public interface BleCharacteristic {

    int getCharacteristicId();

    int getProperties();

    void setWriteType(int writeType);

    byte[] getValue();

    boolean setValue(byte[] value);

    boolean isReadable();
}
