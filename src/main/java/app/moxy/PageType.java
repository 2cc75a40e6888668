/*
 * Maps measurement page numbers to page kinds by linear search.
 */
package app.moxy;

public enum PageType {
    MEASUREMENT (0x01),
    COMMANDS    (0x10),
    UNKNOWN     (0xFF),
    ;

    private static final PageType[] all = PageType.values();
    private final int code;

    PageType(int code) {
        this.code = code;
    }

    private boolean matchesCode(int code){
        return code == this.code;
    }

    /**
     * An unmatched code yields UNKNOWN, the same as code 0xFF itself, so callers cannot tell the
     * two apart.
     */
    public static PageType fromCode(int code) {
        PageType result = UNKNOWN;
        for (PageType p : all) {
            if (p.matchesCode(code)) {
                result = p;
                break;
            }
        }
        return result;
    }

    public int getCode() {
        return code;
    }
}
