package oauth;

/**
 * Builds one key=value pair for an OAuth request.
 */
public abstract class OAuthParam {
    protected String key;
    protected String value;

    public OAuthParam(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String encode() {
        return encodeValue();
    }

    /**
     * Rewrites the stored value on each call, so later calls see the already rewritten text.
     * Whitespace becomes "+" and "^" becomes "%5E".
     */
    public String encodeValue() {
        this.value = this.value.replaceAll("\\s", "+");
        this.value = this.value.replaceAll("\\^", "%5E");
        return this.key + "=" + this.value;
    }
}
