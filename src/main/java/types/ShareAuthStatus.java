package types;

/**
 * The authorisation status of a share site, by the code the unit reports.
 */
public final class ShareAuthStatus {

    private final int code;

    private ShareAuthStatus(int code) {
        this.code = code;
    }

    public static ShareAuthStatus fromCode(int code) {
        // Each call makes a new object, so compare with equals, not ==.
        return new ShareAuthStatus(code);
    }

    public int getCode() {
        return code;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ShareAuthStatus && (((ShareAuthStatus) obj).code == code);
    }

    @Override
    public int hashCode() {
        // Equal codes give equal hashes, matching equals.
        return code;
    }

    @Override
    public String toString() {
        return "ShareAuthStatus(" + code + ")";
    }
}
