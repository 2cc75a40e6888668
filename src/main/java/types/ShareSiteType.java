package types;

/**
 * A share site of a head unit, by the code the unit uses.
 */
public final class ShareSiteType {

    private final int code;

    private ShareSiteType(int code) {
        this.code = code;
    }

    public static ShareSiteType fromCode(int code) {
        // Each call makes a new object, so compare with equals, not ==.
        return new ShareSiteType(code);
    }

    public int getCode() {
        return code;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ShareSiteType && (((ShareSiteType) obj).code == code);
    }

    @Override
    public int hashCode() {
        // Equal codes give equal hashes, matching equals.
        return code;
    }

    @Override
    public String toString() {
        return "ShareSiteType(" + code + ")";
    }
}
