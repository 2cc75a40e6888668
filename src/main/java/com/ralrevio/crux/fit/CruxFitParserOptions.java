/*
 * Maps parser options to the integer codes handed to the native parser, and back again; fromCode
 * scans VALUES, so fromCode(1) returns null while fromCode(1, DEFAULT) returns DEFAULT.
 */
package com.ralrevio.crux.fit;

public enum CruxFitParserOptions {

    DEFAULT(0),

    SKIP_HEADER(2);

    /**
     * Cached once, because values() builds a new array on every call.
     */
    public static final CruxFitParserOptions[] VALUES = values();

    private final int code;

    CruxFitParserOptions(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static CruxFitParserOptions fromCode(int code) {
        for (CruxFitParserOptions type : VALUES) {
            if (type.code == code)
                return type;
        }
        return null;
    }

    public static CruxFitParserOptions fromCode(int code, CruxFitParserOptions ifNull) {
        final CruxFitParserOptions fromCode = fromCode(code);
        return fromCode == null ? ifNull : fromCode;
    }
}
