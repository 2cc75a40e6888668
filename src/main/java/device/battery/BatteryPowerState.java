/*
 * Decodes one status byte into four battery fields and holds them in final fields. Each field is
 * packed as a 2-bit code: bits 0-1 for present, 2-3 for discharge, 4-5 for charge and 6-7 for
 * critical level. Each code maps through its enum's fromCode. The no-argument constructor sets all
 * four fields to UNKNOWN.
 */
package device.battery;

/**
 * An immutable object that represents the current battery state
 */
public class BatteryPowerState {
    
    /**
     * Each fromCode scans VALUES and falls back to UNKNOWN. The byte constructor only passes 2-bit
     * values 0 to 3, all of which have a match, so that fallback is not reached from there.
     */
    public enum PresentState    { UNKNOWN(0), NOT_SUPPORTED(1), NOT_PRESENT(2), PRESENT(3);         private static final PresentState[] VALUES = values(); private final int code; PresentState(int code) { this.code = code; } public static PresentState fromCode(int code) { for (PresentState value : VALUES) if (value.getCode() == code) return value; return UNKNOWN; } public int getCode() { return code; } }
    public enum DischargeState  { UNKNOWN(0), NOT_SUPPORTED(1), NOT_DISCHARGING(2), DISCHARGING(3);  private static final DischargeState[] VALUES = values(); private final int code; DischargeState(int code) { this.code = code; } public static DischargeState fromCode(int code) { for (DischargeState value : VALUES) if (value.getCode() == code) return value; return UNKNOWN; } public int getCode() { return code; } }
    public enum ChargeState     { UNKNOWN(0), NOT_CHARGEABLE(1), NOT_CHARGING(2), CHARGING(3);      private static final ChargeState[] VALUES = values(); private final int code; ChargeState(int code) { this.code = code; } public static ChargeState fromCode(int code) { for (ChargeState value : VALUES) if (value.getCode() == code) return value; return UNKNOWN; } public int getCode() { return code; } }

    public enum CriticalLevel   {
        UNKNOWN((byte) 0),
        NOT_SUPPORTED((byte) 1),
        GOOD_LEVEL ((byte) 2),
        CRITICALLY_LOW_LEVEL ((byte) 3);

        private static final CriticalLevel[] VALUES = values(); private final int code; CriticalLevel(int code) { this.code = code; } public static CriticalLevel fromCode(int code) { for (CriticalLevel value : VALUES) if (value.getCode() == code) return value; return UNKNOWN;  } public int getCode() { return code; }
    }

    protected final PresentState present;
    protected final DischargeState discharging;
    protected final ChargeState charging;
    protected final CriticalLevel critical;

    public BatteryPowerState(byte code) {
        // Worked example for 0xB6 (10110110): present gets 2 (NOT_PRESENT), discharge 1
        // (NOT_SUPPORTED), charge 3 (CHARGING) and critical 2 (GOOD_LEVEL).
        present = PresentState.fromCode((code & 0x03));
        discharging = DischargeState.fromCode((code >> 2) & (0x03));
        charging = ChargeState.fromCode((code >> 4) & 0x03);
        // The byte is signed, so shifting a negative value fills the high bits with ones; the 0x03
        // mask discards them and leaves only bits 6-7.
        critical = CriticalLevel.fromCode((code >> 6) & 0x03);
    }

    @Override
    public String toString() {
        return "BTLEBatteryPowerState [present=" + present + ", charging=" + charging + ", discharging=" + discharging + ", critical="+critical+"]";
    }

    /**
     * Lets subclasses supply already-decoded states directly, without a status byte.
     */
    protected BatteryPowerState(PresentState present, DischargeState discharging, ChargeState charging, CriticalLevel critical) {
        this.present = present;
        this.discharging = discharging;
        this.charging = charging;
        this.critical = critical;
    }

    public BatteryPowerState() {
        this(PresentState.UNKNOWN, DischargeState.UNKNOWN, ChargeState.UNKNOWN, CriticalLevel.UNKNOWN);
    }
}
