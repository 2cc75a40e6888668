/*
 * OAuth parameter whose key is fixed to client_id; it encodes as client_id= followed by the
 * form-encoded value.
 */
package oauth;

public class ClientIdParam extends OAuthParam {
    public ClientIdParam(String value) {
        super("client_id", value);
    }
}
