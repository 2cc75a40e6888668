/*
 * Maps the native FIT conversion's integer result to SUCCESS, FILE_ERROR or NOT_A_PLAN. A code
 * other than 0 to 2 yields null from fromCode, or the supplied default from the overload.
 * success() tests only for SUCCESS.
 */
package com.ralrevio.crux.plan;

public enum CruxPlanFitConversionResult {

    SUCCESS(0),
    FILE_ERROR(1), 
    NOT_A_PLAN(2);

    public static final CruxPlanFitConversionResult[] VALUES = CruxPlanFitConversionResult.values();

    public static CruxPlanFitConversionResult fromCode(int code) {
        for (CruxPlanFitConversionResult e : VALUES) {
            if (e.code == code) {
                return e;
            }
        }
        return null;
    }

    public static CruxPlanFitConversionResult fromCode(int code, CruxPlanFitConversionResult dft) {
        final CruxPlanFitConversionResult rv = fromCode(code);
        return rv != null ? rv : dft;
    }

    private final int code;

    private CruxPlanFitConversionResult(int code) {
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
