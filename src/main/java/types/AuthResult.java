package types;

/**
 * The result of setting the authorisation of a share site, by the code the unit reports.
 */
public final class AuthResult {

    private final int code;

    private AuthResult(int code) {
        this.code = code;
    }

    public static AuthResult fromCode(int code) {
        // Each call makes a new object, so compare with equals, not ==.
        return new AuthResult(code);
    }

    public int getCode() {
        return code;
    }

    /**
     * @return whether the code is 0, which reports success
     */
    public boolean isSuccess() {
        return code == 0;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof AuthResult && (((AuthResult) obj).code == code);
    }

    @Override
    public int hashCode() {
        // Equal codes give equal hashes, matching equals.
        return code;
    }

    @Override
    public String toString() {
        return "AuthResult(" + code + ")";
    }
}
