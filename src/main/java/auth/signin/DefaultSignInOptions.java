/*
 * Immutable sign-in options whose constructor ignores all ten of its arguments, so every instance,
 * DEFAULT_INSTANCE included, carries the same all-false, all-null settings. equals and hashCode
 * cover the same nine fields, so objects that compare equal also hash alike. With the values
 * fixed, any two instances compare equal.
 */
package auth.signin;

import core.ObjectUtils;

public final class DefaultSignInOptions implements com.google.android.gms.common.api.Api.ApiOptions.Optional {

    private final boolean forceCodeForRefreshToken;
    private final boolean requestIdToken;
    private final boolean requestEmail;
    private final String serverClientId;
    private final String hostedDomain;
    private final Long sessionId;
    private final Long expirationTime;
        private final boolean requestServerAuthCode;
    private final String accountName;

    /**
     * Shared instance. The inline argument comments label the constructor's positional parameters,
     * and the last argument is the extension parameters, which the constructor does not keep.
     */
    public static final DefaultSignInOptions DEFAULT_INSTANCE = new DefaultSignInOptions(
          /*id_token=*/false,
          /*server_auth_code=*/false,
          /*accountName=*/null,
          /*email=*/false,
          /*client_id=*/null,
          /*hosted_domain=*/null,
          /*force_code_refresh_token*/false,
          /*session_id=*/null,
          /*expiration_time=*/null,
          /*ext_params=*/null);

    @Override
    public final boolean equals(Object other) {
      if (other == this) {
        return true;
      } else if (!(other instanceof DefaultSignInOptions)) {
        return false;
      } else {
        DefaultSignInOptions that = (DefaultSignInOptions) other;
        // Strings and Longs are compared through ObjectUtils.equal, so two null values count as
        // equal; booleans are compared by value.
        return this.forceCodeForRefreshToken == that.forceCodeForRefreshToken
            && this.requestServerAuthCode == that.requestServerAuthCode
            && ObjectUtils.equal(this.accountName, that.accountName)
            && this.requestIdToken == that.requestIdToken
            && this.requestEmail == that.requestEmail
            && ObjectUtils.equal(this.serverClientId, that.serverClientId)
            && ObjectUtils.equal(this.hostedDomain, that.hostedDomain)
            && ObjectUtils.equal(this.sessionId, that.sessionId)
            && ObjectUtils.equal(this.expirationTime, that.expirationTime);
      }
    }

    @Override
    public final int hashCode() {

      // Booleans are boxed so that all nine fields can be hashed in one call. The order differs
      // from equals, but the same fields are covered, which is all the hash contract needs.
      return ObjectUtils.hash(
          Boolean.valueOf(requestIdToken),
          Boolean.valueOf(requestServerAuthCode),
          accountName,
          Boolean.valueOf(requestEmail),
          Boolean.valueOf(forceCodeForRefreshToken),
          serverClientId,
          hostedDomain,
          sessionId,
          expirationTime);
    }

    /**
     * Package-private, so only code in auth.signin can create instances.
     */
    DefaultSignInOptions(
        boolean idToken,
        boolean serverAuthCode,
        String account,
        boolean email,
        String clientId,
        String hostedDomain,
        boolean forceCodeForRefreshToken,
        Long sessionId,
        Long expirationTime,
        com.google.android.gms.signin.zaf extensionParams) {

      // Every instance holds the default values, whatever is passed in
      requestIdToken = false;
      requestServerAuthCode = false;
      accountName = null;
      requestEmail = false;
      this.forceCodeForRefreshToken = false;
      serverClientId = null;
      this.hostedDomain = null;
      this.sessionId = null;
      this.expirationTime = null;
    }
  }
