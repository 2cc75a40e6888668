package oauth;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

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
     * Form-encodes the value, so a space becomes "+" and "^", "+", "&", "=" or "%" become their
     * %XX escapes. The stored value is left as given.
     */
    public String encodeValue() {
        try {
            return this.key + "=" + URLEncoder.encode(this.value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }
}
