/*
 * Immutable value whose only behaviour is toString, which prints the address, then one space, then
 * the name.
 */
package sensor.packets;

/**
 * Bluetooth address and device name pair.
 */
public class AddressName {

    private final String address;

    private final String name;

    public AddressName(String address, String name) {
        this.address = address;
        this.name = name;
    }

    @Override
    public String toString() {
        return "AddressName [" + address + " " + name + "]";
    }
}
