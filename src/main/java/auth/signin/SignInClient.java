/*
 * Api client that connects and signs in, reporting to the callbacks set on it.
 */
package auth.signin;

import signin.SignInCallbacks;

public interface SignInClient extends com.google.android.gms.common.api.Api.Client {
  void connectAndSignIn();
  void setSignInCallback(SignInCallbacks callback);
}
