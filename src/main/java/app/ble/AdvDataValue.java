/*
 * Pairs one kind of advertised fitness-equipment attribute with its decoded value, which in the
 * shown parser is a Byte, a Boolean or null, and prints both for debug logs.
 */
package app.ble;

public class AdvDataValue {

    public enum AdvDataType {
        FITNESS_EQUIP_TYPE,
        FITNESS_EQUIP_QR_CODE_COMPATIBLE,
        FITNESS_EQUIP_SOLICITED_ADVERTISE
    }

    private final AdvDataType type;

    private final Object value;

    public AdvDataValue(AdvDataType type,
                        Object value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public String toString() {
        return "BTLEAdvDataValue [" + type + " " + value + "]";
    }

}
