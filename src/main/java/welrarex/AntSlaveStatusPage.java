/*
 * Decodes and encodes the slave status page: a page number byte, a 32-bit mask and three reserved
 * bytes. A flag counts as present when its bit is cleared in the mask, so the constructor and
 * encodeFlags apply the same inverted rule and round-trip each other.
 */
package welrarex;

import app.codec.BinaryEncoder;
import com.ralrevio.common.codecs.Decoder;

import java.util.EnumSet;
import java.util.Set;

/** Slave status page: the flags whose bits are cleared in the page's mask. */
public class AntSlaveStatusPage extends AntDataPageShim {

    /**
     * Each flag owns one bit of the mask; the values 0x08 and 0x4000 are not assigned to any flag.
     */
    public enum SlaveStatusFlag {
        BATTERY_INDICATOR(0x01),
        SYSTEM_STATUS(0x02),
        NUMBER_OF_UNITS_CONNECTED_TO_A_SWITCH(0x04),
        FRONT_SPEEDS_CURRENT(0x010),
        REAR_SPEEDS_CURRENT(0x020),
        FRONT_SPEEDS_MAX(0x040),
        REAR_SPEEDS_MAX(0x080),
        FRONT_ADJUSTMENT_CURRENT(0x0100),
        REAR_ADJUSTMENT_CURRENT(0x0200),
        FRONT_ADJUSTMENT_MAX(0x0400),
        REAR_ADJUSTMENT_MAX(0x0800),
        FRONT_ADJUSTMENT_MIN(0x01000),
        REAR_ADJUSTMENT_MIN(0x02000),
        SUSPENSION_POSITION(0x08000),
        SWITCH_COMMAND_NUMBER(0x010000),
        ;

        private final int bit;

        private SlaveStatusFlag(int bit) {
            this.bit = bit;
        }

        public int getBit() {
            return bit;
        }
    }

    /**
     * An EnumSet iterates in declaration order, which fixes the order toString lists the flags in.
     */
    private final Set<SlaveStatusFlag> flags = EnumSet.noneOf(SlaveStatusFlag.class);

    public AntSlaveStatusPage(byte[] b) {
        Decoder decoder = new Decoder(b);

        // Page number, then the flag mask
        int code = decoder.readUnsignedByte();
        long mask = decoder.readUnsignedInt();

        for (SlaveStatusFlag slaveStatusFlag : EnumSet.allOf(SlaveStatusFlag.class)) {
            int test = slaveStatusFlag.getBit();
            // With mask 0xFFFFFFFC, BATTERY_INDICATOR and SYSTEM_STATUS have cleared bits and are
            // added; every other flag has its bit set and is left out.
            if ((test & mask) == 0) {
                flags.add(slaveStatusFlag);
            }
        }

        // Reserved bytes
        int discard = decoder.readUnsignedByte();
        // Read only to move past the reserved bytes; the values are not kept.
        discard = decoder.readUnsignedByte();
        discard = decoder.readUnsignedByte();
    }

    /**
     * Starts from all bits set and clears the bit of each requested flag. For BATTERY_INDICATOR
     * and SYSTEM_STATUS the mask becomes 0xFFFFFFFC, and an empty set leaves 0xFFFFFFFF, meaning
     * no flag.
     */
    public static byte[] encodeFlags(Set<SlaveStatusFlag> flags) {
        BinaryEncoder encoder = new BinaryEncoder();
        long mask = 0xFFFFFFFFL;
        for (SlaveStatusFlag slaveStatusFlag : flags) {

            // A cleared bit marks the flag as present
            mask &= ~slaveStatusFlag.getBit();

        }
        // The 8-byte layout here matches what the constructor reads: page number, mask, three
        // reserved bytes.
        encoder.writeUint8(PageType.ANT_SLAVE_STATUS.getNumber());
        encoder.writeUint32(mask);
        // Reserved bytes
        encoder.writeUint8(0xFF);
        encoder.writeUint8(0xFF);
        encoder.writeUint8(0xFF);

        return encoder.toByteArray();
    }

    @Override
    public PageType getPageType() {
        return PageType.ANT_SLAVE_STATUS;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        for (SlaveStatusFlag slaveStatusFlag : flags) {
            s.append(slaveStatusFlag).append(" ");
        }
        return "ANTDataPageShimAntSlaveStatus [" + s.toString() + "]";
    }
}
