/*
 * Maps the integer result of the native ERG/MRC conversion to named outcomes. fromCode scans the
 * constants and returns null for an unknown code, and the two-argument form substitutes a default.
 * These codes apply only to this enum: NOT_A_PLAN is 3 here but 2 in the FIT result.
 */
package com.ralrevio.crux.plan;

public enum CruxPlanErgMrcConversionResult {

    SUCCESS(0),
    FILE_ERROR(1), 
    MEMORY_ALLOCATION_FAILED(2),
    NOT_A_PLAN(3);

    public static final CruxPlanErgMrcConversionResult[] VALUES = CruxPlanErgMrcConversionResult.values();

    public static CruxPlanErgMrcConversionResult fromCode(int code) {
        for (CruxPlanErgMrcConversionResult e : VALUES) {
            // Linear scan over four constants. The first constant with a matching code wins, and a
            // code such as 7 falls through to null.
            if (e.code == code) {
                return e;
            }
        }
        return null;
    }

    public static CruxPlanErgMrcConversionResult fromCode(int code, CruxPlanErgMrcConversionResult dft) {
        final CruxPlanErgMrcConversionResult rv = fromCode(code);
        return rv != null ? rv : dft;
    }

    private final int code;

    private CruxPlanErgMrcConversionResult(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    // Utility Methods

    public boolean success() {
        return this == SUCCESS;
    }

}
