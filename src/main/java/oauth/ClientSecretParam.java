/*
 * OAuth parameter whose key is fixed to client_secret; it encodes as client_secret= followed by
 * the form-encoded value.
 */
package oauth;

public class ClientSecretParam extends OAuthParam {
    public ClientSecretParam(String value) {
        super("client_secret", value);
    }
}
